/*
 * Turns an alert from the AlertCallback interface into a system notification on the "alarm"
 * channel. The service is used as the Context, the title comes from MyService.getAlertTitle and
 * the alert message is the text. Tapping the notification opens the app's launch activity.
 */
package app.ble3;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.service.MyService;

import app.alert.AlertCallback;
import app.model.AlertType;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.util2.Notifications;
import app.util2.Preferences;

public final class AlarmNotifier implements AlertCallback {

    private final MyService service;

    public AlarmNotifier(MyService service) {
        this.service = service;
    }

    @Override
    public void onAlert(AlertType type, String message) {
        String alertTitle = MyService.getAlertTitle(service, type);

        // Stores the current time under "fat" only while the stored value is 0. The first alert
        // that finds it unset records its time, and later alerts leave it unchanged.
        long fat = Preferences.getDefaultPreferences().getLong("fat", 0);
        if (fat == 0) {
            Preferences.getDefaultPreferences().edit().putLong("fat", App.getCurrentTime()).apply();
        }

        Context context = service;

        // Build + show notification
        PackageManager packageManager = context.getPackageManager();
        // This can be null if the package has no launcher activity; it is passed on unchanged to
        // Notifications.createPendingActivity.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarm");
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
            R.mipmap.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setContentTitle(alertTitle);
        builder.setContentText(message);
        builder.setAutoCancel(true); // Dismiss the notification when it is tapped

        builder.setPriority(Preferences.getServiceNotifPriority());
        builder.setContentIntent(Notifications.createPendingActivity(intent, 0));
        builder.setDefaults(24);
        builder.setShowWhen(true);

        Notification popup = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed id 5 means each new alert replaces the previous alert notification instead of
        // adding another one.
        notificationManager.notify(5, popup);
    }
}
