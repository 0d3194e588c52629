/*
 * Drives SettingsActivity, opened from MainActivity's settings drawer item while MyService is
 * bound. It covers the home page and the appearance, background, database and other sub-pages. The
 * helpers find preferences by string-resource key on the page currently in flMain, click them or
 * pick list values as their dialog would, and drain the main looper after each step. Other helpers
 * find shown dialogs by message text, press buttons on either AlertDialog class and search view
 * trees by type. The database tests store a device with one history row and count rows with raw
 * SQL; backup and restore also run the Drive activity.
 */
package com.talrobex.mijiabt.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveActivity;
import com.instacart.library.truetime.TrueTime;
import com.rarepebble.colorpicker.ColorPickerView;
import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.gson.GsonDb;
import com.talrobex.mijiabt.service.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.List;

import app.ble2.DeviceManager;
import app.device.db.DeviceRecord;
import app.util2.Preferences;

/** The app settings as the drawer opens them, with MyService bound. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The history table is named from this address through App.buildDeviceId, so storing and
     * counting rows must use the same constant.
     */
    static final String MAC = "A4:C1:38:01:02:03";
    final App app = App.getApp();
    final SharedPreferences prefs = Preferences.getDefaultPreferences();
    /**
     * This is the instance the activities bind to, so tests can inspect its foreground state and
     * scan flags directly.
     */
    MyService service;
    /**
     * The controller is kept because the theme test checks that MainActivity was recreated.
     */
    ActivityController<MainActivity> main;
    SettingsActivity a;

    @Before
    public void bindableService() throws Exception {
        service = AndroidStart.boundService();
    }

    @After
    public void reset() {
        zbn.zbc(app).zbd();
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
        DeviceManager.instance = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void open() {
        // A stored "lst" of 0 keeps the intro from starting. The queue is cleared so the only
        // activity left is the one the settings item starts, and SettingsActivity is built from
        // that intent.
        prefs.edit().putInt("lst", 0).apply();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf(main.get()).clearNextStartedActivities();
        main.get().selectNavItem(R.id.nav_settings);
        a = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        idle();
    }

    PreferenceFragmentCompat page() {
        // Each sub-page replaces the fragment in flMain, so this always returns the page on
        // screen.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.flMain);
    }

    <T extends Preference> T find(int key) {
        // The caller's variable type sets T, so a key naming a different preference type throws
        // ClassCastException at the assignment.
        return page().findPreference(a.getString(key));
    }

    void click(int key) {
        find(key).performClick();
        idle();
    }

    /** A list entry picked as its dialog does it. */
    void pick(int key, String value) {
        ListPreference list = find(key);
        // As in the list dialog, the value is stored only when the change listener accepts it; a
        // refused value leaves the old one in place.
        if (list.callChangeListener(value)) list.setValue(value);
        idle();
    }

    static android.app.Dialog dialogSaying(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            // Unlike the main screen's helper, this accepts any dialog class but skips dialogs
            // without a standard message view.
            if (d.isShowing() && m != null && m.getText().toString().contains(text)) return d;
        }
        return null;
    }

    static void press(android.app.Dialog d, int button) {
        // Settings pages show both the AppCompat and the framework AlertDialog, so both are
        // handled. Any other dialog class throws ClassCastException.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        else ((android.app.AlertDialog) d).getButton(button).performClick();
        idle();
    }

    /**
     * Depth-first search that checks the root first. It returns the first view of the type, or
     * null when the tree has none.
     */
    static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    void storeDeviceWithHistory() {
        DeviceRecord r = new DeviceRecord();
        r.mac = MAC;
        r.name = "Kitchen";
        // The record gets an empty GsonDb, and its log table is created before a row is inserted
        // into it.
        r.gson = new GsonDb();
        AppDatabaseRoom.getInstance(app).deviceDao().insertDevice(r);
        MyService.createLogTable(App.buildDeviceId(MAC));
        ContentValues row = new ContentValues();
        // One row at time 1000 with value 215 gives historyRows() a count of 1 to compare.
        row.put("time", 1000L);
        row.put("value", 215L);
        MyService.insertRecord(MAC, row);
    }

    int historyRows() {
        // try-with-resources closes the cursor even when the query throws.
        try (android.database.Cursor c = AppDatabaseRoom.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM " + App.buildDeviceId(MAC))) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void eachPageOpensAndBackOrUpReturnsHome() {
        open();
        assertTrue(page() instanceof SettingsActivity.HomeFragment);
        assertEquals(a.getString(R.string.settings), a.getSupportActionBar().getTitle().toString());
        // Each row pairs a page key with its expected subtitle, and types holds the fragment class
        // at the same index.
        int[][] pages = {{R.string.key_pref_appearance, R.string.title_pref_appearance},
                {R.string.key_pref_background, R.string.title_pref_operation},
                {R.string.key_pref_database, R.string.title_pref_backup_restore},
                {R.string.key_pref_other, R.string.title_pref_other}};
        Class<?>[] types = {SettingsActivity.AppearanceFragment.class, SettingsActivity.BackgroundFragment.class,
                SettingsActivity.DatabaseFragment.class, SettingsActivity.OtherFragment.class};
        for (int i = 0; i < pages.length; i++) {
            click(pages[i][0]);
            assertSame(types[i], page().getClass());
            assertEquals(a.getString(pages[i][1]), a.getSupportActionBar().getSubtitle().toString());
            // The first page leaves through the up button and the rest through back; both must
            // return home and clear the subtitle.
            if (i == 0) shadowOf(a).clickMenuItem(android.R.id.home);
            else a.onBackPressed();
            idle();
            assertTrue(page() instanceof SettingsActivity.HomeFragment);
            assertNull(a.getSupportActionBar().getSubtitle());
        }
        // Back on the home page finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void appearanceIsLockedUnpaidAndOnceBoughtItsThemeAndColoursApply() {
        open();
        click(R.string.key_pref_appearance);
        for (int key : new int[]{R.string.key_pref_theme, R.string.key_pref_color_temperatue, R.string.key_pref_color_humidity,
                R.string.key_pref_color_battery, R.string.key_pref_hidden_fab}) {
            // While unpaid, all five appearance entries are disabled.
            assertFalse(find(key).isEnabled());
        }
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        click(R.string.key_pref_color_temperatue);
        // Clicking a disabled entry opens no dialog, so the latest dialog is still the earlier
        // one.
        assertSame(shown, ShadowDialog.getLatestDialog());

        AndroidStart.buyPro();
        // After buying Pro, the page is left and opened again so it is rebuilt with the entries
        // enabled.
        a.onBackPressed();
        idle();
        click(R.string.key_pref_appearance);
        assertTrue(find(R.string.key_pref_theme).isEnabled());

        click(R.string.key_pref_color_temperatue);
        android.app.Dialog colours = ShadowDialog.getLatestDialog();
        // The picker colour is set directly, and OK stores it as the temperature colour.
        findView(colours.getWindow().getDecorView(), ColorPickerView.class).setColor(Color.MAGENTA);
        press(colours, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.MAGENTA, Preferences.getTemperatureColor());

        MainActivity before = main.get();
        // The theme change recreates the MainActivity behind settings, so main.get() returns a new
        // instance.
        pick(R.string.key_pref_theme, "dark");
        assertNotSame(before, main.get());
        assertEquals("dark", prefs.getString(a.getString(R.string.key_pref_theme), null));
    }

    @Test
    public void backgroundEntriesOpenTheirSystemScreensAndTheAutostartDialog() {
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // An activity is registered under another package so the autostart entry has a screen it
        // can start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        open();
        click(R.string.key_pref_background);
        assertEquals(a.getString(R.string.warn_autostart_permission), find(R.string.key_pref_start_on_boot).getSummary().toString());
        assertEquals(a.getString(R.string.summary_pref_battery_en), find(R.string.key_pref_battery).getSummary().toString());
        // The battery entry shows the enabled summary with the error widget.
        assertEquals(R.layout.preference_widget_error, find(R.string.key_pref_battery).getWidgetLayoutResource());
        shadowOf(a).clearNextStartedActivities();
        click(R.string.key_pref_battery);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        Preference revoke = find(R.string.key_pref_auto_revoke_permissions);
        assertTrue(revoke.isVisible());
        click(R.string.key_pref_auto_revoke_permissions);
        // The revoke screen is started through the application context, so it is read from the
        // application's queue, not the activity's.
        Intent revokeScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, revokeScreen.getAction());
        assertEquals("package:" + app.getPackageName(), revokeScreen.getDataString());

        click(R.string.key_pref_autostart);
        android.app.Dialog dialog = dialogSaying("Protected Apps");
        // Checking the box before OK stores skipAutoStartAppCheck. After ShadowDialog.reset(), the
        // second click therefore shows no dialog.
        findView(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(autostart, shadowOf(a).getNextStartedActivity().getComponent());
        assertTrue(app.getSharedPreferences("AutoStartHelper", 0).getBoolean("skipAutoStartAppCheck", false));
        ShadowDialog.reset();
        click(R.string.key_pref_autostart);
        assertNull(dialogSaying("Protected Apps"));
    }

    @Test
    public void backgroundSwitchesReachTheRunningService() {
        open();
        click(R.string.key_pref_background);
        // The first click stops the foreground service and the second puts it back.
        click(R.string.key_pref_working_background);
        assertTrue(shadowOf(service).isForegroundStopped());
        click(R.string.key_pref_working_background);
        assertFalse(shadowOf(service).isForegroundStopped());

        pick(R.string.key_pref_service_notif_prio, "2");
        // The picked priority is applied to the service's foreground notification.
        assertEquals(2, shadowOf(service).getLastForegroundNotification().priority);

        // Setting these flags first shows that a scan-mode change stops the running scan and asks
        // for a restart.
        service.scanning.set(true);
        MyService.restartScan.set(false);
        pick(R.string.key_pref_bt_scan_mode, "2");
        assertFalse(service.scanning.get());
        assertTrue(MyService.restartScan.get());
    }

    @Test
    public void backgroundSwitchesAreKeptWhileTheServiceIsGone() {
        open();
        click(R.string.key_pref_background);
        // the service went away (its process died): the system tells the connection
        a.serviceConnector.connection.onServiceDisconnected(new ComponentName(app, MyService.class));
        click(R.string.key_pref_keep_service_alive);
        click(R.string.key_pref_working_background);
        pick(R.string.key_pref_bt_scan_mode, "2");
        assertFalse(prefs.getBoolean(a.getString(R.string.key_pref_keep_service_alive), true));
        assertFalse(prefs.getBoolean(a.getString(R.string.key_pref_working_background), true));
        assertEquals("2", prefs.getString(a.getString(R.string.key_pref_bt_scan_mode), null));
    }

    @Test
    public void networkTimeSwitchRunsTheWorkerWhichFailsWhenNoServerAnswers() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network reports validated internet access so the network-time worker gets to
        // run.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        open();
        click(R.string.key_pref_background);
        CharSequence summary = find(R.string.key_pref_truetime).getSummary();
        click(R.string.key_pref_truetime);
        WorkInfo.State state = null;
        // The test polls up to 200 times, 50 ms apart, about 10 seconds in all, until the unique
        // work "JTT" reaches a finished state.
        for (int i = 0; i < 200 && (state == null || !state.isFinished()); i++) {
            idle();
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("JTT").get();
            state = infos.isEmpty() ? null : infos.get(0).getState();
            Thread.sleep(50);
        }
        assertEquals(WorkInfo.State.FAILED, state);
        assertFalse(TrueTime.isInitialized());
        // Two more seconds of looper time let the summary go back to its text from before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(summary, find(R.string.key_pref_truetime).getSummary());
        // After the failure, the current time still comes within one second of the system clock.
        assertTrue(Math.abs(App.getCurrentTime() - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void databaseResetEmptiesTheDevicesAndTheirHistory() {
        storeDeviceWithHistory();
        // The counter is a one-element array so the anonymous receiver can change it; exactly one
        // "dbr" broadcast is expected.
        final int[] resets = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resets[0]++;
            }
        }, new IntentFilter("dbr"));
        open();
        click(R.string.key_pref_database);
        click(R.string.key_pref_db_reset);
        // The reset happens only after the confirmation dialog's positive button. It must empty
        // both the device table and the history table, and then show the done dialog.
        press(dialogSaying(a.getString(R.string.msg_sure)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDatabaseRoom.getInstance(app).deviceDao().getAll().isEmpty());
        assertEquals(0, historyRows());
        assertNotNull(dialogSaying(a.getString(R.string.done)));
        assertEquals(1, resets[0]);
    }

    /** The Drive screen the app starts through an IntentSender, run as Android runs it. */
    Intent driveScreen(int requestCode, int row) {
        // Checks the request code of the last IntentSender request, sends it and builds the
        // started Drive activity. A row of 0 or more clicks that list entry, while -1 clicks
        // nothing. The result must be RESULT_OK, and its intent is returned for the caller to pass
        // to onActivityResult.
        ShadowActivity.IntentSenderRequest request = shadowOf(a).getLastIntentSenderRequest();
        assertEquals(requestCode, request.requestCode);
        request.send();
        ActivityController<DriveActivity> drive = Robolectric.buildActivity(DriveActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        if (row >= 0) {
            ListView list = findView(drive.get().getWindow().getDecorView(), ListView.class);
            list.performItemClick(list.getChildAt(row), row, row);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(drive.get()).getResultCode());
        return shadowOf(drive.get()).getResultIntent();
    }

    @Test
    public void backupThenRestoreGivesBackADeletedRow() {
        storeDeviceWithHistory();
        open();
        click(R.string.key_pref_database);
        click(R.string.key_pref_db_backup);
        // The backup entry stays disabled until the backup ends; with no sign-in it first starts
        // the sign-in screen under code 100.
        assertFalse(find(R.string.key_pref_db_backup).isEnabled());
        // Not signed in: the sign-in screen is asked for; the user signs in there.
        assertEquals(100, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // What the sign-in screen stores (the library's own, obfuscated, members): an account granted Drive.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", null, "user@example.com", null, null, null, null,
                Long.MAX_VALUE / 1000, "1", Collections.singleton(Drive.SCOPE_FILE));
        // zbe is given the default sign-in options and an account that holds the Drive file scope.
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // The sign-in result leads on to the Drive create screen under code 103, and that screen's
        // result enables backup again.
        a.onActivityResult(100, Activity.RESULT_OK, new Intent());
        idle();
        a.onActivityResult(103, Activity.RESULT_OK, driveScreen(103, -1));
        assertTrue(find(R.string.key_pref_db_backup).isEnabled());

        // The row is deleted after the backup, so the restore under code 104, picking the first
        // list row, must bring back the device and its one history row.
        AppDatabaseRoom.getInstance(app).deviceDao().deleteByMac(MAC);
        assertNull(AppDatabaseRoom.getInstance(app).deviceDao().findByMac(MAC));
        click(R.string.key_pref_db_restore);
        a.onActivityResult(104, Activity.RESULT_OK, driveScreen(104, 0));
        idle();
        assertEquals("Kitchen", AppDatabaseRoom.getInstance(app).deviceDao().findByMac(MAC).name);
        assertEquals(1, historyRows());
        assertNotNull(dialogSaying(a.getString(R.string.done)));
    }

    @Test
    public void customSyncChangeAsksForASync() {
        open();
        click(R.string.key_pref_other);
        // Changing custom sync shows a dialog asking the user to run a sync.
        click(R.string.key_pref_custom_sync);
        assertNotNull(dialogSaying(a.getString(R.string.info_do_a_sync)));
    }
}
