/*
 * Feeds Firebase-style RECEIVE intents straight into MyFirebaseMessagingService.handleIntent and
 * checks what the service makes of their extras. A message whose "lang" is not the default
 * locale's language must post nothing. One that matches must post notification 0, with its title
 * and text taken from the "notif" JSON and a tap that opens "url". Its "newver" extra must leave
 * exactly one WorkInfo under the unique work name "VWO".
 */
package com.talrobex.mijiabt.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talrobex.mijiabt.AndroidStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

/** Push messages as Firebase hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent from alternating key/value strings, so ("lang", "xx") becomes the extra
     * lang=xx. An odd number of arguments makes the last key read past the end of the array and
     * throw.
     */
    private static Intent message(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    @Test
    public void aMessageForAnotherLanguageIsDroppedAndOneWithNotifJsonIsShown() throws Exception {
        AndroidStart.providers();
        // create() runs onCreate first, so handleIntent meets a service that has been set up as
        // Android would set it up.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String notif = "{\"title\":\"Hello\",\"body\":\"A new sensor is supported\"}";

        // "xx" is not the default locale's language, so this message has to be dropped before
        // anything is posted.
        service.handleIntent(message("lang", "xx", "notif", notif));
        assertEquals(0, shadowOf(manager).size());

        service.handleIntent(message("lang", Locale.getDefault().getLanguage(), "notif", notif,
                "url", "https://example.com/news", "newver", "3060000.5"));
        // The matching message must post under tag null and id 0. Its title and text come from the
        // JSON's title and body fields.
        Notification shown = shadowOf(manager).getNotification(null, 0);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new sensor is supported", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/news", tap.getDataString());
        // "newver" asks for VersionWorker's one-time check with the version and period it names.
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> check = WorkManager.getInstance(app).getWorkInfosForUniqueWork("VWO").get();
        assertEquals(1, check.size());
    }
}
