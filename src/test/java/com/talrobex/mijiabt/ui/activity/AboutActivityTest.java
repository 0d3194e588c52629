/*
 * Robolectric tests open the About screen, tap its rows and check the intent each one starts, then
 * check the help list built from a Firestore document. start() builds and resumes the activity,
 * then idles the main looper so work the screen posted has run. click() taps a row, idles, and
 * takes the next started activity, so successive calls see the screen's intents in the order they
 * were started. reset() runs after each test and releases the database and device-manager
 * singletons that the screen creates through DeviceManager.
 */
package com.talrobex.mijiabt.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.HelpItemPojo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ble2.DeviceManager;
import app.bluetooth.ui.InviteShareTask;

/** The About screen as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Application context, used here only to build the intent that launches the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // The screen asks DeviceManager for the known devices, which opens the database.
        AppDatabaseRoom.INSTANCE.close();
        // Clearing the static fields after closing drops this test's instances, so they are not
        // handed to the next test.
        AppDatabaseRoom.INSTANCE = null;
        DeviceManager.instance = null;
    }

    private AboutActivity start() {
        // setup() drives the activity through create, start and resume before it is returned.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        // Runs work the screen posted during setup, such as loading the devices, before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Intent click(AboutActivity a, int row) {
        a.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the intent it returns, and returns null if the tap started nothing, so a later
        // call never sees the same intent twice.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser) {
        // Feedback and share rows wrap their intent in a chooser, so this checks the wrapper and
        // returns the inner intent from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void rowsEachStartTheirIntent() {
        AboutActivity a = start();
        TextView version = a.findViewById(R.id.tvVersion);
        version.performClick();
        version.performClick();
        // After two taps the label must read the version string with the version code 3050100 in
        // parentheses.
        assertEquals(a.getString(R.string.about_version) + " (3050100)", version.getText().toString());

        assertEquals("https://github.com/example-dev/example-app/wiki", click(a, R.id.view_about_tv_wiki).getDataString());
        assertEquals(a.getString(R.string.url_twitter), click(a, R.id.view_about_tv_twitter_project).getDataString());
        assertEquals("https://twitter.com/hashtag/MijiaTemp", click(a, R.id.view_about_tv_twitter_tag).getDataString());
        assertEquals("https://discord.gg/example", click(a, R.id.view_about_tv_discord_join).getDataString());
        // The Play row uses the market scheme with this app's own package name, not a fixed id.
        assertEquals("market://details?id=" + a.getPackageName(), click(a, R.id.view_about_tv_play).getDataString());

        Intent mail = chosen(click(a, R.id.view_about_tv_feedback));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{a.getString(R.string.project_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject must match exactly: app name, version name and code, and a trailing space.
        assertEquals(a.getString(R.string.app_name) + " v3.5.1 (3050100) ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the tail of the body is fixed; the text before it is not checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nV : F"));

        Intent share = chosen(click(a, R.id.view_about_tv_share));
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + a.getPackageName()));

        // The invitation once the advertising id is known; its result thanks the user.
        new InviteShareTask(a).onPostExecute("ad-id");
        Intent invite = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());
        // The deep link is compared as a Uri, so the aid query, including its trailing newline,
        // must match character for character.
        assertEquals(Uri.parse(a.getString(R.string.invitation_deep_link) + "?aid=YWQtaWQ=\n"),
                invite.getParcelableExtra("com.google.android.gms.appinvite.DEEP_LINK_URL"));
        // Feeding back RESULT_OK with one invitation id makes the screen show the thanks dialog
        // read below.
        shadowOf(a).receiveResult(invite, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"i1"}));
        TextView sent = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.invitation_sent), sent.getText().toString());
    }

    /**
     * Builds one help entry: the title, then the fields as alternating key and value. An odd
     * number of fields throws ArrayIndexOutOfBoundsException on the last key, and a non-String key
     * throws ClassCastException.
     */
    private static Map<String, Object> item(String title, Object... fields) {
        Map<String, Object> m = new HashMap<>();
        m.put("title", title);
        for (int i = 0; i < fields.length; i += 2) m.put((String) fields[i], fields[i + 1]);
        return m;
    }

    @Test
    public void helpListShowsOnlyTheItemsForThisVersionInTheirOrder() {
        // With version code 3050100, Old's maxVer and Future's minVer lie outside it, while
        // Widgets' equal bounds include it. The assertion expects only Widgets and Pairing,
        // ordered by pos 1 then 2.
        List<Map<String, Object>> items = Arrays.asList(
                item("Pairing", "pos", 2),
                item("Old", "maxVer", 3049999),
                item("Future", "minVer", 3050101),
                item("Other store", "appType", "amazon"),
                item("Widgets", "pos", 1, "appType", "google", "minVer", 3050100, "maxVer", 3050100),
                item("Off", "disabled", true));
        Map<String, Object> doc = new HashMap<>();
        doc.put("items", items);
        // The document is written before the screen starts, so it is already there when the help
        // row is tapped.
        FirebaseFirestore.getInstance().collection("help").document("help").set(doc);

        AboutActivity a = start();
        click(a, R.id.view_about_tv_help);
        // The adapter's items are the HelpItemPojo entries the dialog lists.
        ListAdapter list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(((HelpItemPojo) list.getItem(i)).title);
        assertEquals(Arrays.asList("Widgets", "Pairing"), titles);
    }
}
