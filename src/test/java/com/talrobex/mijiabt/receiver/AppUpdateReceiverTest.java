/*
 * Robolectric tests of what follows an app update or a boot. After an update the receiver must
 * restart the monitoring service and post a notification. That notification is the upgrade note,
 * or a promotion when myapps is not stored. Boot must start the service only when the matching
 * preference is on.
 */
package com.talrobex.mijiabt.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;


import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** After the app is updated the monitoring service comes back, and the update is announced. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateReceiverTest {
    /**
     * Taken once per test instance, from the Application Robolectric made for that test.
     */
    final App app = App.getApp();

    @Test
    public void updateRestartsTheServiceAndAnnouncesTheChanges() throws Exception {
        AndroidStart.providers();
        // The changelog version is stored before the receiver runs, so the update path finds it in
        // place.
        app.getSharedPreferences("com.michaelflisar.changelog", 0).edit().putInt("changelogVersion", 3050000).apply();
        // Unlike the promotion test, this one stores myapps, and the upgrade note is expected
        // instead of the promotion.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putLong("myapps", 2).apply();

        new AppUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Nothing is started during onReceive itself. The service start only shows up after the
        // main looper runs for a second.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());

        // Looked up by id 8 with no tag, while the promotion uses a tag and id 1.
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8);
        assertEquals(app.getString(R.string.title_upgraded), note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The changelog entries are joined with newlines, in this order.
        assertEquals("Asks for the notification permission on Android 13 and later\nAsks for exact alarms on Android 12 and later\nFixes readings shown with a wrong age",
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void promotionOpensTheStoreThroughAnIntentNoOneCanFillIn() throws Exception {
        AndroidStart.providers();
        app.getSharedPreferences("com.michaelflisar.changelog", 0).edit().putInt("changelogVersion", 3050000).apply();

        // the advertised app is not installed, so it is promoted instead of the upgrade note
        new AppUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // This test leaves myapps unset, and the promotion is expected under its own tag instead
        // of the upgrade note.
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("myapp_promo", 1);
        assertEquals(app.getString(R.string.title_my_app), note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The PendingIntent must be immutable, so whoever receives it cannot change the intent it
        // fires.
        assertTrue(note.contentIntent.isImmutable());
    }

    @Test
    public void bootStartsTheServiceOnlyWithTheSwitchOn() {
        // Sent through the system rather than by calling the receiver directly, so the manifest
        // registration is part of the test. The looper is idled for delivery.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedService());

        // With the start-on-boot key true, the same broadcast must now start the service.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean(app.getString(R.string.key_pref_start_on_boot), true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
    }
}
