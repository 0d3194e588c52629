/*
 * Registers the notification channel that promotional notifications are posted to, using a fixed
 * id and a name read from string resources.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.talrobex.mijiabt.R;

import androidx.core.app.NotificationManagerCompat;

/**
 * Helper class that encapsulates Notification Channel Creation
 */
public final class NotificationHelper {

  /**
   * Creates promo notification channel
   *
   * @param context context
   */
  public static void createPromoChannel(Context context) {
    // The channel id is hard-coded, so every call describes the same channel and default
    // importance lets it make sound without a heads-up alert.
    NotificationChannel notificationChannel = new NotificationChannel("myapp_promo",
        context.getString(R.string.channel_name_promo), NotificationManager.IMPORTANCE_DEFAULT);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

    // Creating a channel whose id already exists does not add a second channel.
    notificationManager.createNotificationChannel(notificationChannel);
  }
}
