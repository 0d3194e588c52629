/*
 * Builds and posts the app's notifications and registers the channels they post to. Posting
 * methods share createNotification, which fixes the icons, app-name title, auto-cancel, priority
 * and defaults, while each caller supplies the text, an optional tap intent and a channel id. A
 * post only lands on a channel that exists, so "alarm" (used by showNoInternet and
 * showPeriodExpired) must be registered first by createAlarmChannel, while showNewVersion
 * registers its own "version" channel itself. Every PendingIntent built here takes its flags from
 * getPendingIntentFlags.
 */
package app.util2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.PurchaseActivity;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class Notifications {
    /**
     * Used as the request code for the launcher PendingIntent in showNewVersion.
     */
    public final static int DEFAULT_VALUE = 0;
    /**
     * Wraps the intent against the application object rather than a caller context; a different
     * requestCode keeps PendingIntents for equal intents apart, since the system otherwise reuses
     * the existing one and, with FLAG_UPDATE_CURRENT, overwrites its extras.
     */
    public static PendingIntent createPendingActivity(final Intent intent, final int requestCode) {
        return PendingIntent.getActivity(
                App.getApp(),
                requestCode,
                intent,
                getPendingIntentFlags()
        );
    }
    /**
     * FLAG_IMMUTABLE only exists from API 23, so it is added only there: on SDK 31 the result is
     * UPDATE_CURRENT|IMMUTABLE, on SDK 22 UPDATE_CURRENT alone.
     */
    public static int getPendingIntentFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;
    }
    /**
     * Once a channel id exists, Android keeps the user's settings for it and ignores later
     * importance, light or vibration changes made here, so editing these values affects only fresh
     * installs.
     */
    public static void createAlarmChannel(final Context context) {
        final String name = "Alarm";
        final String id = "alarm";
        final NotificationChannel ch =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        ch.setLightColor(Color.RED);
        ch.setShowBadge(false);
        ch.enableVibration(true);
        // Private visibility hides the notification body on a secure lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManagerCompat.from(context).createNotificationChannel(ch);
    }
    public static void createHighPriorityChannel(final Context context) {
        final String name = context.getString(R.string.notification_channel_high_priority_name);
        final String id = "info";
        final NotificationChannel ch =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        NotificationManagerCompat.from(context).createNotificationChannel(ch);
    }
    public static void createServiceChannel(final Context context) {
        // Fixed id and display name; posts to this channel must use "my_service".
        createServiceChannel(context, "my_service", "TempService");
    }
    private static void createServiceChannel(final Context context, final String id, final String name) {
        final NotificationChannel ch =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        ch.setLightColor(Color.BLUE);
        ch.setShowBadge(false);
        ch.enableVibration(false);
        ch.setVibrationPattern(new long[]{0L});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManagerCompat.from(context).createNotificationChannel(ch);
    }
    public static void createUpgradeChannel() {
        // Reads its name and context from the App singleton instead of a parameter, so it needs
        // that object initialised.
        final String name = App.getApp().getString(R.string.channel_name_upgrade);
        final String id = "upgrade";
        final NotificationChannel ch =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        final Context context = App.getApp();
        NotificationManagerCompat.from(context).createNotificationChannel(ch);
    }
    public static void showNewVersion(final Context context) {
        final Context appCtx = context.getApplicationContext();
        // NotificationChannel exists only from API 26; on older versions the builder ignores the
        // channel id, so no channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createCheckerChannel(appCtx);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        DEFAULT_VALUE,
                        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                        getPendingIntentFlags()
                );
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "version");
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setContentTitle(context.getString(R.string.new_version_on_play));
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(24);
        builder.setShowWhen(true);
        final Notification notification = builder.build();
        // Id 7 is fixed, so a later call replaces the earlier version notice instead of stacking a
        // second one.
        NotificationManagerCompat.from(context).notify(7, notification);
    }
    private static void createCheckerChannel(final Context context) {
        final String name = "Version checker";
        final String id = "version";
        final NotificationChannel ch =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        ch.setShowBadge(false);
        ch.enableVibration(false);
        ch.setVibrationPattern(new long[]{0L});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManagerCompat.from(context).createNotificationChannel(ch);
    }
    /**
     * Shared builder for the app-titled notifications; pendingIntent may be null, leaving the
     * notification without a tap action.
     */
    private static Notification createNotification(
            final Context context,
            final String msg,
            final PendingIntent pendingIntent,
            final String channelId) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        final Bitmap bMap =
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(bMap);
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(msg);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(24);
        builder.setShowWhen(true);
        return builder.build();
    }
    public static void showNoInternet(final Context context) {
        // The message is a formatted string resource with another string resource passed in as its
        // argument.
        final String msg = context.getString(R.string.no_internet_for, context.getString(R.string.thingspeak));
        final Notification notification =
                createNotification(context, msg, null, "alarm");
        NotificationManagerCompat.from(context).notify(4, notification);
    }
    public static void showPeriodExpired(final Context context, final String period) {
        // The caller's period text is prefixed with one space before the resource text, e.g.
        // "Monthly" becomes "Monthly " followed by it.
        final String msg = period + " " + context.getString(R.string.notif_period_expired);
        final Intent intent = new Intent(context, PurchaseActivity.class);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        3,
                        intent,
                        getPendingIntentFlags()
                );
        final Notification notification =
                createNotification(
                        context,
                        msg,
                        pendingIntent,
                        "alarm"
                );
        // Id 3 means a repeated expiry notice replaces the previous one.
        NotificationManagerCompat.from(context).notify(3, notification);
    }
}
