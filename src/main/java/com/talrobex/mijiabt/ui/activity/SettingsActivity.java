/*
 * A settings screen that shows one preference page at a time in a single container and swaps pages
 * through showFragment, with back and the up arrow always returning to the home page. The static
 * weak reference set in onCreate is how the static nested pages reach the running activity for its
 * action bar, its bound service and its Drive calls, so onCreate must run before any page uses it.
 * The database page resets the Room tables or starts a Drive backup or restore; both first make
 * sure of a Google sign-in with the Drive file scope, and finish through onActivityResult under
 * request codes 100 and 102, which retry the same action. onActivityResult also handles codes 103
 * and 104, which re-enable the backup entry and open a chosen Drive file. The background page
 * passes its switch changes to the bound service and keeps several summaries up to date while it
 * is visible.
 */
package com.talrobex.mijiabt.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rarepebble.colorpicker.ColorPreference;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.service.JobTrueTime;
import com.talrobex.mijiabt.service.MyService;

import app.bluetooth.ui.AdActivity;
import app.bluetooth.ui.DriveBackupHandler;
import app.bluetooth.ui.SettingsChangeListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import callback.PreferenceListener;
import app.ble.AppLog;
import app.util2.Preferences;
import androidx.core.content.ContextCompat;
import network.NetworkUtils;
import util.AutoStartHelper;
import util.AutoStartSettingsListener;
import app.dialog.Dialogs;
import util.SkipAutoStartListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class SettingsActivity extends AdActivity {

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; BackgroundFragment reads it
     * to act on switch changes, so it is null until the binding completes.
     */
    public MyService service;
    /**
     * The page last passed to showFragment. It is not restored when the activity is recreated with
     * saved state, so it stays null then; null is not a HomeFragment, so a back press shows a new
     * home page instead of leaving.
     */
    public Fragment currentFragment;
    /**
     * Assigned in onCreate; the nested pages call get() on it, and only BackgroundFragment checks
     * the result for null.
     */
    public static WeakReference<SettingsActivity> instance;

    /**
     * Both Drive clients stay null until initDriveClients runs after a successful sign-in check.
     */
    public DriveClient driveClient;
    public DriveResourceClient driveResourceClient;

    /**
     * Entry page whose rows open the four sub-pages.
     */
    public static class HomeFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_home);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Each key opens its sub-page and returns true to consume the click; any other key
            // returns false so the default handling runs.
            if (preference.getKey().equals(getString(R.string.key_pref_appearance))) {
                instance.get().showFragment(new AppearanceFragment());
                return true;
            }
            if (preference.getKey().equals(getString(R.string.key_pref_background))) {
                instance.get().showFragment(new BackgroundFragment());
                return true;
            }
            if (preference.getKey().equals(getString(R.string.key_pref_database))) {
                instance.get().showFragment(new DatabaseFragment());
                return true;
            }
            if (preference.getKey().equals(getString(R.string.key_pref_other))) {
                instance.get().showFragment(new OtherFragment());
                return true;
            }
            return false;
        }
    }

    /**
     * Colour and theme choices, which are locked when the app is not the pro version.
     */
    public static class AppearanceFragment extends PreferenceFragmentCompat {

        public ColorPreference temperaturePreference;
        public ColorPreference humidityPreference;
        public ColorPreference batteryColorPreference;

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The three color fields are assigned in onCreatePreferences, which must have run
            // before this method, or the calls below fail on null.
            if (!App.isProVersion()) {
                // The theme and hidden FAB rows are looked up here, while the three colour rows
                // reuse the fields assigned in onCreatePreferences.
                Preference theme = findPreference(getString(R.string.key_pref_theme));
                theme.setEnabled(false);
                temperaturePreference.setEnabled(false);
                humidityPreference.setEnabled(false);
                batteryColorPreference.setEnabled(false);
                theme.setIcon(R.drawable.ic_lock_24dp);
                temperaturePreference.setIcon(R.drawable.ic_lock_24dp);
                humidityPreference.setIcon(R.drawable.ic_lock_24dp);
                batteryColorPreference.setIcon(R.drawable.ic_lock_24dp);

                Preference hiddenFabPref = findPreference(getString(R.string.key_pref_hidden_fab));
                hiddenFabPref.setEnabled(false);
                hiddenFabPref.setIcon(R.drawable.ic_lock_24dp);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_appearance);
            // The casts need these keys to map to ColorPreference entries in the XML, or a
            // ClassCastException is thrown.
            temperaturePreference = (ColorPreference) findPreference(getString(R.string.key_pref_color_temperatue));
            humidityPreference = (ColorPreference) findPreference(getString(R.string.key_pref_color_humidity));
            batteryColorPreference = (ColorPreference) findPreference(getString(R.string.key_pref_color_battery));

            // Each picker's default is taken from the colour currently stored through Preferences.
            temperaturePreference.setDefaultValue(Preferences.getTemperatureColor());
            humidityPreference.setDefaultValue(Preferences.getHumidityColor());
            batteryColorPreference.setDefaultValue(Preferences.getBatteryColor());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each page sets its own subtitle on resume, so the subtitle always matches the
            // visible page.
            instance.get().getSupportActionBar().setSubtitle(R.string.title_pref_appearance);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // ColorPreference rows are sent to the library's own dialog; every other preference
            // gets the standard handling.
            if (preference instanceof ColorPreference) {
                // Opens the colour picker dialog of the preference.
                ((ColorPreference) preference).showDialog(this, 0);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Database reset, backup and restore actions.
     */
    public static class DatabaseFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_database);
        }

        @Override
        public void onResume() {
            super.onResume();
            instance.get().getSupportActionBar().setSubtitle(R.string.title_pref_backup_restore);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // The resource string is put first, so a preference with a null key simply fails the
            // comparison.
            if (getString(R.string.key_pref_db_reset).equals(preference.getKey())) {
                // The reset runs only after the user confirms with OK; cancel closes the dialog
                // and changes nothing.
                new AlertDialog.Builder(instance.get())
                        .setTitle(R.string.title_db_reset)
                        .setMessage(R.string.msg_sure)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppLog.warn("SettingsActivity", "db reset");
                                FirebaseCrashlytics.getInstance().log("db cleanup");
                                // The tables are cleared before the "dbr" broadcast below, so
                                // local receivers that reload on it already see the empty
                                // database.
                                AppDatabaseRoom.getInstance(requireActivity()).clearAllTables();
                                Dialogs.showDone(getActivity());
                                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("dbr"));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            } else if (getString(R.string.key_pref_db_backup).equals(preference.getKey())) {
                // Disabled to block repeated backups; it is re-enabled only in onActivityResult
                // for request code 103 or a failed sign-in, and only when the database page is the
                // current fragment.
                preference.setEnabled(false);
                // Sign-in and upload continue in the activity; the page keeps no state of its own
                // about the backup.
                instance.get().backupToDrive();
                return true;
            } else if (getString(R.string.key_pref_db_restore).equals(preference.getKey())) {
                // Unlike backup, the restore entry stays enabled while the restore runs.
                instance.get().restoreFromDrive();
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Miscellaneous settings whose only reaction is to the custom sync key.
     */
    public static class OtherFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_other);
            // The listener is registered here and removed in onDestroy, so it follows the
            // fragment's lifetime rather than its visibility.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            instance.get().getSupportActionBar().setSubtitle(R.string.title_pref_other);
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (getString(R.string.key_pref_custom_sync).equals(key)) {
                // A change to the custom sync setting only shows a hint to run a sync; nothing is
                // changed here.
                Dialogs.showMessage(requireActivity(), R.string.info_do_a_sync);
            }
        }
    }

    /**
     * Background operation settings: battery optimization, autostart, service notification, time
     * sync, scan mode and permission auto-revoke.
     */
    public static class BackgroundFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        public SwitchPreference truetimePreference;
        /**
         * Posted to handler in onResume and removed in onPause, so it runs only while the page is
         * visible.
         */
        public TimeDisplayUpdater refreshRunnable;
        public Handler handler;
        public Preference batteryPreference;
        public Preference autostartPreference;
        public Preference autoRevokePreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_background);

            batteryPreference = findPreference(getString(R.string.key_pref_battery));
            // The battery optimization entry is removed below API 23, which has no such setting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                getPreferenceScreen().removePreference(batteryPreference);
            }

            autostartPreference = findPreference(getString(R.string.key_pref_autostart));

            // The autostart entry is kept only when AutoStartHelper returns an intent; in that
            // case the boot row warns that an autostart permission is needed.
            if (AutoStartHelper.getAutoStartIntent(getActivity()) == null) {
                getPreferenceScreen().removePreference(autostartPreference);
            } else {
                Preference bootPreference = findPreference(getString(R.string.key_pref_start_on_boot));
                bootPreference.setSummary(R.string.warn_autostart_permission);
            }

            truetimePreference = (SwitchPreference) findPreference(getString(R.string.key_pref_truetime));
            refreshRunnable = new TimeDisplayUpdater(this);
            handler = new Handler();

            autoRevokePreference = findPreference(getString(R.string.key_pref_auto_revoke_permissions));
            autoRevokePreference.setOnPreferenceClickListener(new PreferenceListener(this, 22));
        }

        @Override
        public void onResume() {
            super.onResume();
            instance.get().getSupportActionBar().setSubtitle(R.string.title_pref_operation);
            // Registered on resume and removed on pause, so only the visible page reacts to
            // changes.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Guarded by the same API 23 check that removed batteryPreference in
            // onCreatePreferences, so the summary is never set on a preference that has been
            // taken out of the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setErrorSummary(instance.get(), batteryPreference, App.isBatteryOptimized(requireContext()),
                                R.string.summary_pref_battery_en, R.string.summary_pref_battery_dis);
            }

            // Starts the periodic display refresh; onPause removes the callback again.
            handler.post(refreshRunnable);

            // Visible only on API 30 and higher when the app is not exempt from permission
            // auto-revoke. Example: on API 29 shouldEnable stays false, so the row is hidden and
            // its summary shows the disabled text.
            boolean shouldEnable = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PackageManager packageManager =
                        requireActivity().getApplicationContext().getPackageManager();
                if (!packageManager.isAutoRevokeWhitelisted()) {
                    shouldEnable = true;
                }
            }
            // Update the preference's visibility and let the list adapter refresh
            autoRevokePreference.setVisible(shouldEnable);
            // shouldEnable doubles as the error flag, so a visible row is always shown in the
            // error style.
            setErrorSummary(instance.get(), autoRevokePreference, shouldEnable,
                    R.string.summary_pref_auto_revoke_permissions, R.string.disabled);
        }

        @Override
        public void onPause() {
            // The pending refresh is removed before pausing, so it cannot run while the page is
            // hidden.
            handler.removeCallbacks(refreshRunnable);
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {
            // A null or empty key carries no single setting to act on.
            if (TextUtils.isEmpty(key)) return;
            // Until the service is bound, and after it went away, the switches below that reach it
            // are only stored; the service reads them again when it starts.
            if (instance.get() != null && instance.get().service == null
                    && !key.equals(getString(R.string.key_pref_truetime))) return;

            // If the activity is gone the service is started instead; otherwise the bound service
            // rebuilds its foreground notification.
            if (key.equals(getString(R.string.key_pref_service_notif_prio))) {
                if (instance.get() == null) {
                    App.startKeepAliveService(requireActivity(), false);
                } else {
                    instance.get().service.showForegroundNotification(true);
                }
            } else if (key.equals(getString(R.string.key_pref_keep_service_alive))) {
                // The absent-key default is true, so the notification stays on unless the switch
                // is stored as false.
                if (prefs.getBoolean(key, true)) {
                    instance.get().service.showForegroundNotification(true);
                } else {
                    instance.get().service.stopForeground(true);
                }
            } else if (key.equals(getString(R.string.key_pref_working_background))) {
                if (prefs.getBoolean(key, true)) {
                    instance.get().service.showForegroundNotification(false);
                } else {
                    instance.get().service.stopForeground(true);
                }
            } else if (key.equals(getString(R.string.key_pref_truetime))) {
                // The time-sync job is queued only when the switch turns on; turning it off queues
                // nothing.
                if (prefs.getBoolean(key, false)) {
                    JobTrueTime.enqueue();
                }
            } else if (key.equals(getString(R.string.key_pref_bt_scan_mode))) {
                // getAndSet atomically stops a running scan and flags a restart. Example: scanning
                // true becomes false and restartScan is set; scanning false leaves both flags
                // unchanged.
                if (instance.get().service.scanning.getAndSet(false)) {
                    instance.get().service.restartScan.set(true);
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Both rows are consumed here; any other key gets the default handling.
            if (getString(R.string.key_pref_battery).equals(preference.getKey())) {
                App.requestIgnoreBatteryOptimizations(requireActivity());
                return true;
            } else if (getString(R.string.key_pref_autostart).equals(preference.getKey())) {
                FragmentActivity activity = requireActivity();
                List<Intent> autoStartIntents = AutoStartHelper.INTENTS;
                // Private preference file holding the "do not show again" flag; the dialog appears
                // only when the flag is unset and the helper returns an intent.
                SharedPreferences autoStartPrefs = activity.getSharedPreferences("AutoStartHelper", 0);
                if (!autoStartPrefs.getBoolean("skipAutoStartAppCheck", false)) {
                    SharedPreferences.Editor editor = autoStartPrefs.edit();
                    Intent intent = AutoStartHelper.getAutoStartIntent(activity);
                    if (intent != null) {
                        AppCompatCheckBox doNotShowAgain = new AppCompatCheckBox(activity, null);
                        doNotShowAgain.setText("Do not show again");
                        doNotShowAgain.setOnCheckedChangeListener(new SkipAutoStartListener(editor));
                        androidx.appcompat.app.AlertDialog.Builder builder =
                                new androidx.appcompat.app.AlertDialog.Builder(activity);
                        // The title is built from the device manufacturer name.
                        String title = Build.MANUFACTURER + " Protected App";
                        builder.setTitle(title)
                                .setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly",
                                        activity.getString(R.string.app_name)))
                                .setView(doNotShowAgain);
                        builder.setPositiveButton("Go to settings", new AutoStartSettingsListener(activity, intent));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.create().show();
                    }
                }
                // The click is consumed even when no dialog was shown.
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * The binding callbacks from the base class keep service in step with the connection.
     */
    @Override
    public void onServiceConnected(MyService service) {
        this.service = service;
    }

    @Override
    public void onServiceDisconnected() {
        this.service = null;
    }

    /**
     * Back from any sub-page clears the subtitle and returns home; from the home page it falls
     * through to the default behavior.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof HomeFragment) {
            super.onBackPressed();
        } else {
            getSupportActionBar().setSubtitle(null);
            HomeFragment frag = new HomeFragment();
            showFragment(frag);
        }
    }

    /**
     * The toolbar up arrow behaves the same as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The views are looked up right after super.onCreate, so the base class must already have set
     * a layout containing drawer_layout, toolbar and flMain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any page is created, because the pages call instance.get() from their own
        // callbacks.
        instance = new WeakReference<>(this);
        final DrawerLayout mDrawer = findViewById(R.id.drawer_layout);
        // The drawer is locked closed so it cannot be opened on this screen.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
        // A page is added only on first creation; after recreation the fragment manager restores
        // the visible page itself.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }
    }

    /**
     * Pages replace one another without a back stack, so navigating back is handled by
     * onBackPressed; currentFragment is updated at once, even though the commit runs later.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.flMain, fragment).commit();
        currentFragment = fragment;
    }

    /** Shows the error message in the error color with an error widget, or the plain message otherwise. */
    public static void setErrorSummary(SettingsActivity settingsActivity, Preference preference,
                                        boolean setError, int errorMsg, int successMsg) {
        CharSequence summary;
        if (setError) {
            summary = new SpannableString(settingsActivity.getString(errorMsg));
            ((Spannable) summary)
                    .setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                                    settingsActivity, R.color.error_color)), 0, summary.length(), 0);
        } else {
            summary = settingsActivity.getString(successMsg);
        }
        preference.setSummary(summary);
        preference.setWidgetLayoutResource(setError ? R.layout.preference_widget_error : 0);
    }

    /**
     * Device data and refresh events from the base class are not used on this screen.
     */
    @Override
    public void onDeviceDataChanged(BleDevice newDevice) {}

    @Override
    public void onRefresh() {}

    /**
     * When requestSignIn returns false, the sign-in activity has been started with code 100 and
     * onActivityResult calls this method again after a successful sign-in.
     */
    public void backupToDrive() {
        if (!requestSignIn(100)) return;
        if (null == driveResourceClient) {
            AppLog.error(tag, "saveFileToDrive: error", null);
            return;
        }

        // Creating empty contents starts the upload; DriveBackupHandler receives mode 1 on success
        // and mode 2 on failure.
        driveResourceClient.createContents()
                .addOnSuccessListener(new DriveBackupHandler(this, 1))
                .addOnFailureListener(new DriveBackupHandler(this, 2));
    }

    public void restoreFromDrive() {
        // Same sign-in flow as backup, but with request code 102 so the restore is retried.
        if (!requestSignIn(102)) return;
        if (driveResourceClient == null) {
            AppLog.error(tag, "saveFileToDrive: error", null);
            return;
        }

        // Selection filter: mime type "application/octet-stream" and title "MijiaDB"
        Filter selectionFilter = Filters.and(
                Filters.eq(SearchableField.MIME_TYPE, "application/octet-stream"),
                Filters.eq(SearchableField.TITLE, "MijiaDB"));
        OpenFileActivityOptions openOptions = new OpenFileActivityOptions.Builder()
                .setSelectionFilter(selectionFilter)
                .setActivityTitle("MijiaDB")
                .build();
        // Only the success path is handled here; DriveBackupHandler receives the picker intent
        // sender in mode 0.
        driveClient.newOpenFileActivityIntentSender(openOptions)
                .addOnSuccessListener(new DriveBackupHandler(this, 0));
    }

    /**
     * Both clients are built from the same account with the application context, so they do not
     * hold the activity.
     */
    public void initDriveClients(GoogleSignInAccount signInAccount) {
        driveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
    }

    /**
     * Returns true after initializing the Drive clients when the last signed-in account already
     * has the Drive file scope; otherwise it launches the sign-in activity with requestCode and
     * returns false, leaving the result to onActivityResult.
     */
    public boolean requestSignIn(final int requestCode) {
        AppLog.debug(tag, "signIn " + requestCode);

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && GoogleSignIn.hasPermissions(signInAccount, Drive.SCOPE_FILE)) {
            initDriveClients(signInAccount);
            return true;
        }

        // The Drive scope is the only scope added to the sign-in request.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(googleSignInClient.getSignInIntent(), requestCode);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Copies the activity's tag into a local for the logging below.
        final String tag = this.tag;
        AppLog.debug(tag, "onActivityResult " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Re-enables the backup entry, but only if the database page is still showing.
            case 103:
                String keyBackup = getString(R.string.key_pref_db_backup);
                if (currentFragment instanceof DatabaseFragment) {
                    Preference backupPref =
                            ((DatabaseFragment) currentFragment).findPreference(keyBackup);
                    backupPref.setEnabled(true);
                }
                break;

            case 100:
            case 102:
                // After a successful sign-in the clients are rebuilt from the new account, and the
                // original action is retried; it now passes requestSignIn.
                if (resultCode == RESULT_OK) {
                    initDriveClients(GoogleSignIn.getLastSignedInAccount(this));
                    if (requestCode == 100) {
                        backupToDrive();
                    } else if (requestCode == 102) {
                        restoreFromDrive();
                    }
                } else {
                    // A failed or cancelled sign-in for a backup ends it, so its entry is enabled again.
                    if (requestCode == 100 && currentFragment instanceof DatabaseFragment) {
                        ((DatabaseFragment) currentFragment).findPreference(getString(R.string.key_pref_db_backup)).setEnabled(true);
                    }
                    // A failed sign-in shows a generic error when the device is online, and a
                    // no-internet message for backup and restore when it is not.
                    if (NetworkUtils.isOnline(this)) {
                        AppLog.error(tag, "error", null);
                        Dialogs.warn(0,
                                this, getString(R.string.unknown_error)).show();
                    } else {
                        Dialogs.warn(0,
                                this,
                                getString(R.string.no_internet_for,
                                        getString(R.string.title_pref_backup_restore)
                                )
                        ).show();
                    }
                }
                break;

            case 104:
                // Only a confirmed pick is handled; the file is opened read-only, with
                // DriveBackupHandler mode 3 on success and a SettingsChangeListener on failure.
                if (resultCode == RESULT_OK) {
                    final DriveId driveId = data.getParcelableExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
                    driveResourceClient
                            .openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY)
                            .addOnSuccessListener(new DriveBackupHandler(this, 3))
                            .addOnFailureListener(new SettingsChangeListener());
                }
                break;
        }
    }
}
