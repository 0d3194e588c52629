/*
 * Starts MainActivity under Robolectric after AndroidStart.boundService has made MyService
 * bindable. The tests cover the first-start dialogs and intro, the Pro title, the device list, the
 * drawer items, back handling, push intents, the changelog, and recreation after a theme or
 * language change. Shared static state is put back after every test so no test sees another's
 * data: the Room instance, DeviceManager.instance, the default locale and the remote-config
 * country list. start() returns the activity only after the main looper is drained, so dialogs and
 * fragments posted at start-up already exist.
 */
package com.talrobex.mijiabt.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

import app.ble2.DeviceManager;
import app.changelog.ChangelogDialogFragment;
import app.device.db.DeviceRecord;
import app.devices.DevicesFragment;
import app.util2.RemoteConfigManager;

/** The main screen as Android starts it: the App first, then MainActivity with MyService bound. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;

    @Before
    public void bindableService() throws Exception {
        // This runs before every test because MainActivity binds MyService during setup, and the
        // bind needs a service to answer.
        AndroidStart.boundService();
    }

    @After
    public void reset() {
        // The database is closed and the field nulled so the next getInstance builds a fresh one
        // instead of reusing this test's data.
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
        DeviceManager.instance = null;
        // The language test switches the default locale to Arabic, so it is set back here.
        Locale.setDefault(Locale.US);
        // The drawer test sets a country list, so the default goes back to empty here.
        RemoteConfigManager.getRemoteConfig().setDefaultsAsync(Collections.singletonMap("ssrc_countries", ""));
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Returns null for dialogs without a standard message view, such as list or custom-layout
     * dialogs.
     */
    private static CharSequence message(android.app.Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText();
    }

    private static AlertDialog dialogSaying(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into "null", so contains never throws. The
            // first showing AlertDialog that matches wins, and null means none matched.
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(message(d)).contains(text)) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * Builds a device record with the given visibility and passes it to AndroidStart.seen together
     * with one reading. Callers run it before start(), so the stored devices are there when the
     * screen loads.
     */
    private void store(String mac, String name, boolean hidden, Float temp, Float hum, Float bat) {
        DeviceRecord r = new DeviceRecord();
        r.mac = mac;
        r.name = name;
        r.hidden = hidden;
        AndroidStart.seen(r, new SensorReading(temp, hum, bat));
    }

    @Test
    public void firstStartRunsTheChecksStartsTheIntroAndBindsTheService() {
        // No "lst" is stored in this test, so start-up treats it as a first run and starts the
        // intro.
        MainActivity a = start();
        Intent intro = shadowOf(a).getNextStartedActivity();
        assertEquals("com.talrobex.mijiabt.ui.activity.IntroActivity", intro.getComponent().getClassName());
        AlertDialog piracy = dialogSaying("could not be verified");
        assertNotNull("the signature check refuses", piracy);
        AlertDialog expired = dialogSaying(a.getString(R.string.expired_please_refresh));
        assertNotNull(expired);
        assertEquals(a.getString(R.string.app_name), a.toolbar.getTitle().toString());
        assertNotNull(a.service);
        // After the first start, "lst" holds the value this assertion expects instead of the
        // intro's -1.
        assertEquals(3050100, prefs.getInt("lst", 0));
        // Setting the live value straight away changes the toolbar title, which shows that the
        // activity observes the billing state.
        com.talrobex.mijiabt.App.getApp().billingViewModel.proUpgraded.setValue(true);
        assertEquals(a.getString(R.string.app_name) + " Pro", a.toolbar.getTitle().toString());
        // Accepting the notification prompt leads to a permission request with request code 10.
        dialogSaying(a.getString(R.string.message_pref_post_notification)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);
        // The negative button of the expiry dialog closes the app.
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPurchaseAnsweredWhilePausedGivesTheProTitleOnResume() {
        MainActivity a = start();
        controller.pause();
        // The purchase result arrives while the activity is paused. The Pro title must still be
        // there once it resumes and the looper drains.
        shadowOf(a).callOnActivityResult(32459, android.app.Activity.RESULT_OK, AndroidStart.proBought());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.app_name) + " Pro", a.toolbar.getTitle().toString());
    }

    @Test
    public void deviceListShowsStoredDevicesWithReadingsAndOpensTheirScreens() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        // With device visibility off, a hidden device keeps its row but the row is not shown.
        prefs.edit().putBoolean(app.getString(R.string.key_pref_device_vis), false).apply();
        store("A4:C1:38:00:00:01", "Kitchen", false, 21.5f, 45f, 80f);
        store("A4:C1:38:00:00:02", "Cellar", true, 9f, 70f, 10f);
        MainActivity a = start();
        DevicesFragment f = (DevicesFragment) a.getSupportFragmentManager().findFragmentById(R.id.flMain);
        RecyclerView list = f.recyclerView;
        // RecyclerView creates child views only during measure and layout, so without these calls
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View kitchen = list.getChildAt(0), cellar = list.getChildAt(1);
        assertEquals("Kitchen", ((TextView) kitchen.findViewById(R.id.tvName)).getText().toString());
        // The temperature is only prefix-checked because more text follows the number. Humidity is
        // shown with one decimal and "%", and battery as a whole percentage.
        assertTrue(((TextView) kitchen.findViewById(R.id.tvTemp)).getText().toString().startsWith("21.5"));
        assertEquals("45.0%", ((TextView) kitchen.findViewById(R.id.tvHum)).getText().toString());
        assertEquals("80%", ((TextView) kitchen.findViewById(R.id.tvBat)).getText().toString());
        // The hidden device's row is GONE rather than removed, so index 1 still exists for the
        // later check.
        assertEquals(View.GONE, cellar.getVisibility());

        // The visibility menu item shows a toast. The list is laid out again so the rebuilt rows
        // can be read.
        shadowOf(a).clickMenuItem(R.id.action_visibility);
        assertEquals(a.getString(R.string.info_visible_all), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(View.VISIBLE, list.getChildAt(1).getVisibility());

        kitchen.performClick();
        Intent chart = shadowOf(a).getNextStartedActivity();
        while (chart != null && !chart.getComponent().getClassName().endsWith("ChartActivity")) chart = shadowOf(a).getNextStartedActivity();
        assertEquals("A4:C1:38:00:00:01", chart.getStringExtra("mac"));
        kitchen.findViewById(R.id.ivSettings).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity", settings.getComponent().getClassName());
        assertEquals("A4:C1:38:00:00:01", settings.getStringExtra("mac"));

        // Without the service the search only warns; from the third try on with the details too.
        a.serviceConnector.connection.onServiceDisconnected(new ComponentName(app, MyService.class));
        for (int i = 0; i < 3; i++) f.fab.performClick();
        assertEquals(a.getString(R.string.warn_service_not_running), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialogSaying(a.getString(R.string.warn_service_not_running_details)));
    }

    @Test
    public void drawerItemsDoTheirOwnThing() {
        // A stored "lst" of 0 keeps start-up from launching the intro, so the started-activity
        // queue holds only what the drawer opens.
        prefs.edit().putInt("lst", 0).apply();
        // A country list as Remote Config serves it: the device's country (US) is in it.
        RemoteConfigManager.getRemoteConfig().setDefaultsAsync(Collections.singletonMap("ssrc_countries", "DE,US"));
        MainActivity a = start();
        // The queue is cleared so each drawer selection below is checked against exactly the
        // activity it starts.
        shadowOf(a).clearNextStartedActivities();
        String[][] screens = {{"nav_settings", "SettingsActivity"}, {"nav_about", "AboutActivity"}, {"nav_purchase", "PurchaseActivity"}};
        for (String[] s : screens) {
            // The three screen ids are looked up by name from the resources; each item must start
            // the activity of the same name.
            a.selectNavItem(a.getResources().getIdentifier(s[0], "id", a.getPackageName()));
            assertEquals("com.talrobex.mijiabt.ui.activity." + s[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.selectNavItem(R.id.nav_translate);
        // The translate and dontkillmyapp items open URLs: the first is the one stored in a string
        // resource, the second is a fixed one with an app parameter.
        assertEquals(a.getString(R.string.url_github), shadowOf(a).getNextStartedActivity().getDataString());
        a.selectNavItem(R.id.nav_dontkill);
        assertEquals("https://dontkillmyapp.com?app=MijiaTemp", shadowOf(a).getNextStartedActivity().getDataString());

        a.selectNavItem(R.id.nav_testing);
        AlertDialog alpha = (AlertDialog) ShadowDialog.getLatestDialog();
        // The testing item first shows a dialog, and its positive button opens the app's testing
        // URL.
        alpha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("apps/testing/com.talrobex.mijiabt"));

        // Before the apps item is opened its badge reads "new". Opening it shows a two-entry list
        // and stores 3 under "myapps".
        TextView badge = (TextView) a.navigationView.getMenu().findItem(R.id.nav_myapps).getActionView();
        assertEquals(a.getString(R.string.title_new), badge.getText().toString());
        a.selectNavItem(R.id.nav_myapps);
        RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.rv);
        assertEquals(2, apps.getAdapter().getItemCount()); // myapps_ext
        assertEquals(3L, prefs.getLong("myapps", 0));

        // The first back press only shows a toast; a second one in a row finishes the activity.
        a.onBackPressed();
        assertEquals(a.getString(R.string.double_press), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aTappedPushMessageOpensTheStore() {
        Intent push = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN).putExtra("click_action", "open_store");
        controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        Intent started;
        // do-while reads at least one started activity and stops at PurchaseActivity, or at null
        // if it never started.
        do started = shadowOf(controller.get()).getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().endsWith("PurchaseActivity"));
        assertNotNull("PurchaseActivity started", started);
    }

    @Test
    public void changelogShowsAfterAnUpgradeAndIsStoredOnDismiss() {
        prefs.edit().putInt("lst", 0).apply();
        // Storing an older changelog version makes start-up show the changelog. The "logthisdev"
        // entry is expected to be emptied by start-up.
        app.getSharedPreferences("com.michaelflisar.changelog", 0).edit().putInt("changelogVersion", 3040000).apply();
        app.getSharedPreferences("logthisdev", 0).edit().putBoolean("x", true).apply();
        MainActivity a = start();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(ChangelogDialogFragment.class.getName());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = f.getDialog().findViewById(R.id.rvChangelog);
        assertEquals(5, rows.getAdapter().getItemCount()); // 3.5.1 header + 3 rows + "more" for 3.5.0
        assertTrue(app.getSharedPreferences("logthisdev", 0).getAll().isEmpty());
        // Dismissing the dialog stores the version the test expects, so the changelog is not shown
        // again.
        f.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3050100, app.getSharedPreferences("com.michaelflisar.changelog", 0).getInt("changelogVersion", 0));
    }

    @Test
    public void themeAndLanguageChangesRecreateTheActivity() {
        prefs.edit().putInt("lst", 0).apply();
        MainActivity first = start();
        // Changing the theme preference recreates the activity: controller.get() then returns a
        // new instance, whose background is not opaque white.
        prefs.edit().putString(app.getString(R.string.key_pref_theme), "dark").apply();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity dark = controller.get();
        assertNotSame(first, dark);
        assertNotEquals(0xffffffff, ((ColorDrawable) dark.findViewById(R.id.drawer_layout).getBackground()).getColor());
        // Changing the language also sets the JVM default locale, which is why reset() restores
        // it. The recreated activity lays out right to left and shows the translation dialog.
        prefs.edit().putString(app.getString(R.string.key_pref_language), "ar").apply();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity arabic = controller.get();
        assertNotSame(dark, arabic);
        assertEquals("ar", Locale.getDefault().getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());
        assertNotNull(dialogSaying(arabic.getString(R.string.message_translate)));
    }
}
