/*
 * Receives Firebase Cloud Messaging pushes and turns them into a notification, a scheduled version
 * check or a Remote Config refresh. onMessageReceived first checks the optional targeting keys in
 * the data payload ("did", "faid", "lang", "con") against this device, and drops the whole message
 * on any mismatch. It then builds the tap intent, which is the app's launch intent or a URL view
 * intent, and hands it with a NotificationMessage to showNotification. showNotification posts on
 * the default channel, creating that channel on API 26 and above.
 */
package com.talrobex.mijiabt.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.NotificationMessage;

import java.util.Locale;
import java.util.Map;

import app.ble.AppLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public final void onDeletedMessages() {
	}

	/**
	 * Posts a notification whose tap fires the given intent and auto-cancels it; the default
	 * notification sound and the launcher icon as large icon are applied on every call.
	 */
	public final void showNotification(Intent intent, NotificationMessage data) {
		String channelId = getString(R.string.default_notification_channel_id);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
		// Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier PendingIntent has its
		// extras replaced by this intent's; FLAG_IMMUTABLE keeps receivers from altering it.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		notificationBuilder.setSmallIcon(R.drawable.ic_notif);
		notificationBuilder.setLargeIcon(icon);
		notificationBuilder.setContentTitle(data.title);
		notificationBuilder.setContentText(data.body);
		notificationBuilder.setTicker(data.title);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound(defaultSoundUri);
		notificationBuilder.setContentIntent(pending);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		// Channels exist only from API 26; creating an already existing channel id is allowed and
		// keeps the user's settings for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
																  "Fejlesztői üzenetek",
																  NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("A fejlesztő által közvetlenül küldött üzenetek csatornája");
			notificationManager.createNotificationChannel(channel);
		}
		// Tag null and id 0 are fixed, so each new message replaces the previously shown
		// notification instead of stacking.
		notificationManager.notify(null, 0, notificationBuilder.build());
	}

	@Override
	public final void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> messageData = remoteMessage.getData();
		// CLEAR_TOP makes a tap on the notification return to an existing instance of the launch
		// activity rather than stacking a new one on top.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Check if message contains a data payload.
		if (messageData.size() > 0) {
			// Each targeting key restricts only when present and must match exactly; for example
			// "lang"="de" passes only where the default locale language is "de".
			if (messageData.containsKey("did")) {
				String target = messageData.getOrDefault("did", null);
				if (!TextUtils.equals(App.getAndroidIdHash(), target)) {
					return;
				}
			}
			if (messageData.containsKey("faid")) {
				String target = messageData.getOrDefault("faid", null);
				if (!TextUtils.equals(App.getApp().uid, target)) {
					return;
				}
			}
			if (messageData.containsKey("lang")) {
				String target = messageData.getOrDefault("lang", null);
				if (!TextUtils.equals(Locale.getDefault().getLanguage(), target)) {
					return;
				}
			}
			// Both sides are lowercased, so "HU" in the payload matches a "hu" or "HU" locale
			// country.
			if (messageData.containsKey("con")) {
				String target = messageData.getOrDefault("con", null).toLowerCase();
				if (!TextUtils.equals(Locale.getDefault().getCountry().toLowerCase(), target)) {
					return;
				}
			}

			NotificationMessage notificationData;
			// "notif" carries JSON that Gson maps onto NotificationMessage; without it
			// notificationData stays null and only the message's own notification part, if any, is
			// shown below.
			if (messageData.containsKey("notif")) {
				notificationData = new Gson().fromJson(messageData.getOrDefault("notif", null), NotificationMessage.class);
			} else {
				notificationData = null;
			}

			// A "url" replaces the launch intent, so the tap opens that URI with whatever handles
			// ACTION_VIEW.
			if (messageData.containsKey("url")) {
				intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(messageData.getOrDefault("url", null)));
			}

			if (messageData.containsKey("newver")) {
				Context applicationContext = getApplicationContext();
				NotificationManagerCompat versionNotifications = NotificationManagerCompat.from(applicationContext);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					versionNotifications.deleteNotificationChannel("version");
				}
				String newVersion = messageData.getOrDefault("newver", null);
				if (newVersion instanceof String) {
					try {
						// The value is split on non-digits, so "12.345" gives major 12 and 345L. A
						// value with fewer than two numeric parts or an unparsable number throws
						// here; it is logged and no check is scheduled.
						VersionWorker.scheduleOneTimeCheck(1L, Integer.parseInt(newVersion.split("\\D")[0]),
								Long.parseLong(newVersion.split("\\D")[1]));
					} catch (Exception e) {
						AppLog.logException(e);
					}
				} else {
					VersionWorker.scheduleOneTimeCheck(1L, 1, 0L);
				}
			}

			if (messageData.containsKey("reffbc")) {
				// Fetch remote config, honouring the stored minimum fetch interval
				FirebaseRemoteConfig.getInstance().fetchAndActivate();
			}
			// A parsed "notif" payload takes precedence and returns, so the raw notification part
			// is not shown as well.
			if (notificationData != null) {
				showNotification(intent, notificationData);
				return;
			}
		}
		// The notification is built from the raw bundle when it carries notification fields, so
		// these messages still get shown here.
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// Reached for messages without data, or with data that passed the filters but carried no
		// "notif".
		if (notification != null) {
			showNotification(intent, new NotificationMessage(notification));
		}
	}
}
