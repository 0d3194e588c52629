/*
 * Handles two broadcasts and returns at once on any other action. After a boot, it may start the
 * background service. After a package replacement, it clears stored UI and log state, creates
 * notification channels on Android 8 and later, restarts the service and the periodic version
 * check, and then reads a stored changelog version. A version of 0 or less ends the work.
 * Otherwise it tries a promotion for the first listed app that is not installed, and if it posts
 * none, it posts an upgrade note whose text depends on that version.
 */
package com.talrobex.mijiabt.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.talrobex.houseads.AdUtils;
import com.talrobex.houseads.HouseAd;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.service.VersionWorker;
import com.talrobex.mijiabt.ui.activity.MainActivity;
import com.talrobex.mijiabt.utils.ServiceStarter;

import java.util.List;
import java.util.stream.Collectors;

import app.changelog.core.ChangelogBuilder;

import app.util2.Notifications;
import app.util2.Preferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import filters.ChangelogFilter;

import androidx.core.text.HtmlCompat;

import app.notification.NotificationHelper;

/**
 * Runs after this app is updated (and after a boot, see onReceive). It resets stored state, recreates channels, restarts background
 * work, then posts at most one notification: a promotion or an upgrade note.
 */
public class AppUpdateReceiver extends BroadcastReceiver {

    public static final int DEFAULT_CODE = 0;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // After a boot the service is started only when the start-on-boot switch is on.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (Preferences.getBoolean(context.getString(R.string.key_pref_start_on_boot), false) && Preferences.isWorkingInBackground())
                ServiceStarter.start(context, 1L);
            return;
        }
        // From here on, only the package-replaced broadcast is handled.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
            return;

        final SharedPreferences pref = App.getApp().getSharedPreferences("uiState", Context.MODE_PRIVATE);
        // Only one key is dropped from the UI state, while the log preferences below are wiped
        // entirely.
        pref.edit().remove("latestTimeCancelled").apply();
        final SharedPreferences preferences = App.getApp().getSharedPreferences("logthisdev", Context.MODE_PRIVATE);
        preferences.edit().clear().apply();

        // Channels exist only from Android 8. The upgrade channel is recreated on every update.
        // The service and alarm channels are created only when the stored version is 17 or less,
        // which includes -1 when nothing is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notifications.createUpgradeChannel();

            final SharedPreferences sp = context.getSharedPreferences(
                    ChangelogBuilder.class.getPackage().getName(), Context.MODE_PRIVATE);
            final int version = sp.getInt("changelogVersion", -1);
            if (version <= 17) {
                Notifications.createServiceChannel(context);
                Notifications.createAlarmChannel(context);
            }
        }

        if (Preferences.isWorkingInBackground())
            ServiceStarter.start(context, 1L);
        // Scheduled again after each update, using the worker's own interval constant.
        VersionWorker.schedulePeriodicCheck(VersionWorker.CHECK_INTERVAL_MILLIS);

        final SharedPreferences sp = context.getSharedPreferences(
                "com.michaelflisar.changelog", Context.MODE_PRIVATE);
        // A missing value reads as -1, so the check below posts no notification at all when no
        // version has been stored in this file.
        final int version = sp.getInt("changelogVersion", -1);
        if (version <= 0)
            return;
        final long myAppShown = Preferences.getDefaultPreferences().getLong("myapps", 0);
        // The counter is only read here. While it stays below 2, the promotion path is tried
        // before the upgrade note.
        if (myAppShown < 2) {
            final List<HouseAd> ads = AdUtils.readAdsFromRaw(R.raw.myapps, context);
            // first advertised app that is not installed yet
            final HouseAd notInstalledApp = ads.stream().filter(ad -> {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so the filter keeps exactly those apps. findFirst follows the order of the raw
                // list and yields null if the list is empty or every app is installed.
                try {
                    final String pack = ad.getPackageName();
                    final PackageManager pm = context.getPackageManager();
                    pm.getPackageInfo(pack, 0);
                    return false;
                } catch (PackageManager.NameNotFoundException ignored) {
                    return true;
                }
            }).findFirst().orElse(null);
            // With no candidate, control falls through to the upgrade notification.
            if (notInstalledApp != null) {
                final String pack = notInstalledApp.getPackageName();
                boolean isAppInstalled;
                try {
                    final PackageManager pm = context.getPackageManager();
                    pm.getPackageInfo(pack, 0);
                    isAppInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                    isAppInstalled = false;
                }
                if (!isAppInstalled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        NotificationHelper.createPromoChannel(context);
                    // A percent-encoded referrer is appended to the store link, with dots in this
                    // app's package name turned into underscores. For a package a.b the suffix
                    // reads &referrer=utm_source%3Da_b%26utm_medium%3Dnotif.
                    final String campaign = "&referrer=utm_source%3D" + context.getPackageName().replace('.', '_') + "%26utm_medium%3Dnotif";
                    String appId = notInstalledApp.getPackageName();
                    String url;
                    Intent goIntent;
                    final String marketUrl = "market://details?id=" + appId + campaign;
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.setPackage("com.android.vending");

                    final PackageManager pm = context.getPackageManager();
                    // If the store app can handle the market link, the notification opens it
                    // there. Otherwise it uses an https link with no target package, so any app
                    // that handles the link may open it.
                    final boolean hasVendingApp = pm.resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;
                    if (hasVendingApp) {
                        url = "market://details?id=" + appId + campaign;
                        goIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        goIntent.setPackage("com.android.vending");
                    } else {
                        url = "https://play.google.com/store/apps/details?id=" + appId + campaign;
                        goIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // The short description is treated as HTML, so its markup becomes styled text.
                    final Spanned text = HtmlCompat.fromHtml(notInstalledApp.getAppShortDescription(),
                            Html.FROM_HTML_MODE_COMPACT);
                    // On Android 12 and later a PendingIntent must state whether it is mutable, so
                    // FLAG_IMMUTABLE is chosen there; older versions use FLAG_UPDATE_CURRENT.
                    final int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_IMMUTABLE :
                            PendingIntent.FLAG_UPDATE_CURRENT;
                    final PendingIntent pi = PendingIntent.getActivity(context, 786, goIntent, flag);
                    final String drawableName = AdUtils.getUnderscoredPackageName(notInstalledApp);
                    // The icon is looked up as a drawable named after the underscored package
                    // name. A result of 0 means none was found, and the large icon is left null.
                    final int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                    final Bitmap icon = resId != 0 ? BitmapFactory.decodeResource(context.getResources(), resId) : null;
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "myapp_promo");
                    builder.setSmallIcon(R.drawable.ic_notif);
                    builder.setLargeIcon(icon);
                    builder.setContentTitle(context.getString(R.string.title_my_app));
                    builder.setContentText(text);
                    final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(text);
                    builder.setStyle(style);
                    builder.setOnlyAlertOnce(false);
                    builder.setShowWhen(true);
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pi);
                    builder.setCategory(Notification.CATEGORY_EVENT);
                    // Tag and id together identify this notification, so a later promotion with
                    // the same pair replaces it. The return skips the upgrade note.
                    NotificationManagerCompat.from(context).notify("myapp_promo", 1, builder.build());
                    return;
                }
            }
        }
        final String desc;
        // Stored versions below 3010000 get a fixed title string. Otherwise, on Android versions
        // above N, the changelog entries are read with the builder's version set to 3050100,
        // filtered, and their texts joined with <br> so each entry shows on its own line after
        // HTML parsing. On Android N and earlier, a generic upgrade text is used.
        if (version < 3010000) {
            desc = context.getString(R.string.title_flash);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            final ChangelogBuilder changelog = new ChangelogBuilder();
            changelog.version = 3050100;
            final List<String> entries = changelog.getEntries(context)
                    .stream().filter(new ChangelogFilter())
                    .map(row -> row.getItem())
                    .map(item -> item.getText(context))
                    .collect(Collectors.toList());
            desc = TextUtils.join("<br>", entries);
        } else {
            desc = context.getString(R.string.desc_upgraded);
        }
        final App app = App.getApp();
        final NotificationManagerCompat helper = NotificationManagerCompat.from(app);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            helper.getNotificationChannel("upgrade");
        }
        final Intent intentMain = new Intent(app, MainActivity.class);
        final Spanned text = HtmlCompat.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT);
        // Uses the upgrade channel created above on Android 8 and later.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "upgrade");
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setContentTitle(app.getString(R.string.title_upgraded));
        builder.setContentText(text);
        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        // The priority matters only before Android 8; from then on, the channel's importance
        // decides how the notification alerts.
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setOnlyAlertOnce(false);
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        builder.setContentIntent(Notifications.createPendingActivity(intentMain, 1));
        builder.setCategory(Notification.CATEGORY_EVENT);
        // It uses id 8 with no tag, so it cannot replace the promotion, which is posted under its
        // own tag and id 1.
        NotificationManagerCompat.from(app).notify(8, builder.build());
    }
}
