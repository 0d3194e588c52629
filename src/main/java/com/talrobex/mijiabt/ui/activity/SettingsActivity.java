/*
 * Hosts the app's settings screens and the cloud backup and restore of its database. A home
 * preference list swaps in appearance, background, database and other sub-screens inside
 * R.id.flMain. The static weak instance set in onCreate is how the nested fragments reach the
 * activity, its bound MyService and its action bar. Backup and restore first call requestSignIn.
 * When no cached account already grants the Drive scope, requestSignIn launches sign-in, and the
 * flow resumes in onActivityResult under request code 100 or 102. Code 104 delivers a picked
 * file's DriveId for restore, and code 103 re-enables the backup preference.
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
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.SwitchPreference;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbm;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.internal.zzb;
import com.google.android.gms.drive.query.internal.zzk;
import com.google.android.gms.drive.query.internal.zzr;
import com.google.android.gms.drive.query.internal.zzx;
import com.google.android.gms.internal.drive.zzbb;
import com.google.android.gms.internal.drive.zzbn;
import com.google.android.gms.internal.drive.zzch;
import com.google.android.gms.internal.drive.zzhx;
import com.google.android.gms.internal.drive.zzib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rarepebble.colorpicker.ColorPreference;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.service.MyService;

import app.bluetooth.ui.AdActivity;
import app.bluetooth.ui.DriveBackupHandler;
import app.bluetooth.ui.SettingsChangeListener;
import broadcast.LocalBroadcaster;
import callback.PreferenceListener;
import dialog.ColorPreferenceDialog;
import app.ble.AppLog;
import app.util2.Preferences;
import res.ColorResolver;
import util.AndroidUtils;
import util.AutoStartHelper;
import util.AutoStartSettingsListener;
import util.Dialogs;
import util.SkipAutoStartListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SettingsActivity extends AdActivity {

    /**
     * Set by onServiceConnected and cleared to null by onServiceDisconnected; the background
     * fragment dereferences it when service-related preferences change.
     */
    public MyService service;
    /**
     * Updated by every showFragment call; onBackPressed and onActivityResult inspect its type to
     * decide what to do.
     */
    public Fragment currentFragment;
    /**
     * Assigned in onCreate; the static nested fragments have no outer reference, so they reach the
     * activity through this. Being weak, it does not by itself keep a finished activity alive.
     */
    public static WeakReference<SettingsActivity> instance;

    /**
     * Both Drive clients stay null until initDriveClients builds them from an account holding the
     * Drive scope; driveClient opens the restore picker, driveResourceClient runs the backup and
     * reads the picked file.
     */
    public zzbb driveClient;
    public zzch driveResourceClient;

    /**
     * Root list; a click on one of four category keys replaces the screen with a fresh instance of
     * the matching sub-fragment.
     */
    public static class HomeFragment extends PreferenceFragmentCompat {

        /**
         * Loads the home preference XML; rootKey is not used.
         */
        @Override
        public void 㼵(String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_home);
        }

        /**
         * Compares 㼵's loaded preferences by their 㼼 value against each category key; true marks
         * the click as handled, and any other key returns false so it is not consumed.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (preference.㼼.equals(getString(R.string.key_pref_appearance))) {
                instance.get().showFragment(new AppearanceFragment());
                return true;
            }
            if (preference.㼼.equals(getString(R.string.key_pref_background))) {
                instance.get().showFragment(new BackgroundFragment());
                return true;
            }
            if (preference.㼼.equals(getString(R.string.key_pref_database))) {
                instance.get().showFragment(new DatabaseFragment());
                return true;
            }
            if (preference.㼼.equals(getString(R.string.key_pref_other))) {
                instance.get().showFragment(new OtherFragment());
                return true;
            }
            return false;
        }
    }

    /**
     * In the non-pro version, the theme, the three color pickers and the key_pref_hidden_fab
     * preference are disabled and given a lock icon.
     */
    public static class AppearanceFragment extends PreferenceFragmentCompat {

        public ColorPreference temperaturePreference;
        public ColorPreference humidityPreference;
        public ColorPreference batteryColorPreference;

        /**
         * Expects the three color fields to have been filled when the preference XML was loaded in
         * 㼵 below, since they are used directly here.
         */
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (!App.isProVersion()) {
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

        /**
         * Loads the appearance XML, looks up the three ColorPreference entries by key and seeds
         * each through 㯟 with the color currently stored in Preferences.
         */
        @Override
        public void 㼵(String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_appearance);
            temperaturePreference = (ColorPreference) 㵡.Ᏻ.findPreference(getString(R.string.key_pref_color_temperatue));
            humidityPreference = (ColorPreference) 㵡.Ᏻ.findPreference(getString(R.string.key_pref_color_humidity));
            batteryColorPreference = (ColorPreference) 㵡.Ᏻ.findPreference(getString(R.string.key_pref_color_battery));

            temperaturePreference.㯟(Preferences.getTemperatureColor());
            humidityPreference.㯟(Preferences.getHumidityColor());
            batteryColorPreference.㯟(Preferences.getBatteryColor());
        }

        /**
         * All sub-screens share the activity toolbar, so each one sets its own title whenever it
         * resumes.
         */
        @Override
        public void onResume() {
            super.onResume();
            instance.get().getSupportActionBar().ε(R.string.title_pref_appearance);
        }

        /**
         * Color preferences get a ColorPreferenceDialog whose "key" argument and fragment tag are
         * both the preference's 㼼 value; every other preference type keeps the standard dialog.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof ColorPreference) {
                Preference colorPreference = (ColorPreference) preference;
                ColorPreferenceDialog dialog = new ColorPreferenceDialog();
                Bundle arguments = new Bundle(1);
                arguments.putString("key", colorPreference.㼼);
                dialog.setArguments(arguments);
                dialog.setTargetFragment(this, 0);
                FragmentManager manager = getFragmentManager();
                // With no fragment manager, for example once the fragment is detached, no dialog
                // is shown.
                if (manager != null) {
                    dialog.show(manager, colorPreference.㼼);
                    // Keeps the soft keyboard hidden while the color dialog is up.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Database maintenance screen: wipes all tables after confirmation, or hands backup and
     * restore over to the activity.
     */
    public static class DatabaseFragment extends PreferenceFragmentCompat {

        @Override
        public void 㼵(String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_database);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Uses the same title string as the background screen.
            instance.get().getSupportActionBar().ε(R.string.title_pref_operation);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Reset asks for confirmation first; cancelling clears nothing.
            if (getString(R.string.key_pref_db_reset).equals(preference.㼼)) {
                new AlertDialog.Builder(instance.get())
                        .setTitle(R.string.title_db_reset)
                        .setMessage(R.string.msg_sure)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppLog.warn("SettingsActivity", "db reset");
                                FirebaseCrashlytics.getInstance().log("db cleanup");
                                // Clears every Room table, then shows a done dialog and broadcasts
                                // the local "dbr" action so receivers in the app can react to the
                                // emptied database.
                                AppDatabaseRoom.getInstance(requireActivity()).clearAllTables();
                                Dialogs.showDone(getActivity());
                                LocalBroadcaster.getInstance(requireActivity()).sendBroadcast(new Intent("dbr"));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            } else if (getString(R.string.key_pref_db_backup).equals(preference.㼼)) {
                // Disabled against repeated taps while a backup runs; onActivityResult re-enables
                // it on request code 103, but only if this screen is still the current fragment.
                preference.setEnabled(false);
                instance.get().backupToDrive();
                return true;
            } else if (getString(R.string.key_pref_db_restore).equals(preference.㼼)) {
                // Restore may first launch sign-in, in which case it continues from
                // onActivityResult.
                instance.get().restoreFromDrive();
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Whenever the custom sync preference changes, shows an info dialog asking the user to run a
     * sync.
     */
    public static class OtherFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void 㼵(String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_other);
            // Registered when preferences load and removed in onDestroy, so the listener stays
            // active across pause and resume.
            㵡.Ᏻ.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            instance.get().getSupportActionBar().ε(R.string.title_pref_other);
        }

        @Override
        public void onDestroy() {
            㵡.Ᏻ.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Calling equals on the constant key keeps a null key harmless.
            if (getString(R.string.key_pref_custom_sync).equals(key)) {
                Dialogs.showInfo(requireActivity(), R.string.info_do_a_sync);
            }
        }
    }

    /**
     * Background operation settings: battery optimization, autostart, automatic permission
     * revocation and the foreground service switches, with changes pushed to MyService as they
     * happen.
     */
    public static class BackgroundFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        public SwitchPreference truetimePreference;
        /**
         * Posted on every resume and removed on pause.
         */
        public TimeDisplayUpdater refreshRunnable;
        public Handler handler;
        public Preference batteryPreference;
        public Preference autostartPreference;
        public Preference autoRevokePreference;

        public static final int initialValue = 0;

        /**
         * Loads the XML, then drops options that do not apply. The battery entry goes below API
         * 23, and the autostart entry goes when AutoStartHelper returns no intent; when it does
         * return one, the boot preference gets a warning through 㑹. Also creates the updater with
         * its Handler and attaches a PreferenceListener to the auto-revoke preference.
         */
        @Override
        public void 㼵(String rootKey) {
            addPreferencesFromResource(R.xml.preferences_settings_background);

            batteryPreference = 㵡.Ᏻ.findPreference(getString(R.string.key_pref_battery));
            // Battery optimization exemption exists only from API 23 (M) on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                㵡.Ᏻ.removePreference(batteryPreference);
            }

            autostartPreference = findPreference(getString(R.string.key_pref_autostart));

            if (AutoStartHelper.getAutoStartIntent(getActivity()) == null) {
                㵡.Ᏻ.removePreference(autostartPreference);
            } else {
                Preference bootPreference = 㵡.Ᏻ.findPreference(getString(R.string.key_pref_start_on_boot));
                bootPreference.㑹(R.string.warn_autostart_permission);
            }

            truetimePreference = (SwitchPreference) findPreference(getString(R.string.key_pref_truetime));
            refreshRunnable = new TimeDisplayUpdater(this);
            // The no-argument Handler binds to the creating thread's looper, here the main thread.
            handler = new Handler();

            autoRevokePreference = 㵡.Ᏻ.findPreference(getString(R.string.key_pref_auto_revoke_permissions));
            autoRevokePreference.ข = new PreferenceListener(this, 22);
        }

        /**
         * Refreshes state that can change while the screen is away, such as after a return from a
         * system settings page: the battery summary, the auto-revoke flag and summary, and a fresh
         * post of the updater. The shared-preference listener lives only between here and onPause.
         */
        @Override
        public void onResume() {
            super.onResume();
            instance.get().getSupportActionBar().ε(R.string.title_pref_operation);
            㵡.Ᏻ.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A battery-optimized app gets the error-colored summary.
                setErrorSummary(instance.get(), batteryPreference, App.isBatteryOptimized(requireContext()),
                                R.string.summary_pref_battery_en, R.string.summary_pref_battery_dis);
            }

            handler.post(refreshRunnable);

            // shouldEnable is true only on API 30 (R) and later when the package is not
            // whitelisted from automatic permission revocation; below R it stays false.
            boolean shouldEnable = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PackageManager packageManager =
                        requireActivity().getApplicationContext().getPackageManager();
                if (!packageManager.isAutoRevokeWhitelisted()) {
                    shouldEnable = true;
                }
            }
            // Update the preference's visibility and let the list adapter refresh
            if (autoRevokePreference.㙎 != shouldEnable) {
                // Only a real flip touches the adapter; its sync runnable is removed before being
                // reposted, so at most one copy stays queued.
                autoRevokePreference.㙎 = shouldEnable;
                Preference.OnPreferenceChangeInternalListener changeListener = autoRevokePreference.ᵞ;
                if (changeListener != null) {
                    PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) changeListener;
                    Handler adapterHandler = adapter.㗉;
                    Runnable syncRunnable = adapter.ᕝ;
                    adapterHandler.removeCallbacks(syncRunnable);
                    adapterHandler.post(syncRunnable);
                }
            }
            // The same flag drives the summary: true gives the error-colored hint, false the plain
            // "disabled" text.
            setErrorSummary(instance.get(), autoRevokePreference, shouldEnable,
                    R.string.summary_pref_auto_revoke_permissions, R.string.disabled);
        }

        @Override
        public void onPause() {
            // Removing the callbacks stops the updater before the screen pauses.
            handler.removeCallbacks(refreshRunnable);
            㵡.Ᏻ.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Notification priority re-shows the foreground notification, and the keep-alive and
         * background switches show it or drop it. A scan mode change stops a running scan and
         * flags it for restart.
         */
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {
            // Empty or null keys are ignored.
            if (TextUtils.isEmpty(key)) return;

            if (key.equals(getString(R.string.key_pref_service_notif_prio))) {
                if (instance.get() == null) {
                    // With no activity instance, the keep-alive service is started instead of
                    // calling the bound service.
                    App.startKeepAliveService(requireActivity(), false);
                } else {
                    instance.get().service.showForegroundNotification(true);
                }
            } else if (key.equals(getString(R.string.key_pref_keep_service_alive))) {
                // A missing value counts as on, since the getBoolean default is true.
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
            } else if (key.equals(getString(R.string.key_pref_bt_scan_mode))) {
                // getAndSet(false) both clears the scanning flag and reports whether a scan was
                // running; only in that case is restartScan set, so an idle service stays idle.
                if (instance.get().service.scanning.getAndSet(false)) {
                    instance.get().service.restartScan.set(true);
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (getString(R.string.key_pref_battery).equals(preference.㼼)) {
                App.requestIgnoreBatteryOptimizations(requireActivity());
                return true;
            } else if (getString(R.string.key_pref_autostart).equals(preference.㼼)) {
                // Once the skipAutoStartAppCheck flag in the AutoStartHelper preferences file is
                // true, no dialog appears, yet the click is still reported as handled.
                FragmentActivity activity = requireActivity();
                List<Intent> autoStartIntents = AutoStartHelper.INTENTS;
                SharedPreferences autoStartPrefs = activity.getSharedPreferences("AutoStartHelper", 0);
                if (!autoStartPrefs.getBoolean("skipAutoStartAppCheck", false)) {
                    // The editor goes to the checkbox's SkipAutoStartListener, which is what can
                    // record the skip flag.
                    SharedPreferences.Editor editor = autoStartPrefs.edit();
                    Intent intent = AutoStartHelper.getAutoStartIntent(activity);
                    // A null intent means no dialog at all.
                    if (intent != null) {
                        AppCompatCheckBox doNotShowAgain = new AppCompatCheckBox(activity, null);
                        doNotShowAgain.setText("Do not show again");
                        doNotShowAgain.setOnCheckedChangeListener(new SkipAutoStartListener(editor));
                        androidx.appcompat.app.AlertDialog.Builder builder =
                                new androidx.appcompat.app.AlertDialog.Builder(activity);
                        String title = Build.MANUFACTURER + " Protected App";
                        // Title, message and the checkbox are written directly into the builder's
                        // AlertParams fields 㿥, ㄕ and ⱁ.
                        AlertController.AlertParams params = builder.ⲭ;
                        params.㿥 = title;
                        params.ㄕ = String.format("%s requires to be enabled in 'Protected Apps' to function properly",
                                activity.getString(R.string.app_name));
                        params.ⱁ = doNotShowAgain;
                        // The positive button's listener receives the resolved autostart intent.
                        builder.setPositiveButton("Go to settings", new AutoStartSettingsListener(activity, intent));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.create().show();
                    }
                }
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }

    @Override
    public void onServiceConnected(MyService service) {
        this.service = service;
    }

    @Override
    public void onServiceDisconnected() {
        this.service = null;
    }

    /**
     * From any sub-screen, Back shows a fresh home list instead of leaving; only on the home list
     * does it fall through to the default behavior.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof HomeFragment) {
            super.onBackPressed();
        } else {
            getSupportActionBar().㓚(null);
            HomeFragment frag = new HomeFragment();
            showFragment(frag);
        }
    }

    /**
     * The toolbar's home button behaves exactly like Back.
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
     * Publishes the weak instance first so the fragments can use it, and locks the drawer closed
     * on this screen. The home list is added only on a fresh start, because a restored state
     * brings back its own fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        final DrawerLayout mDrawer = findViewById(R.id.drawer_layout);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().ݷ(true);
        getSupportActionBar().ⱁ(R.string.settings);
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }
    }

    /**
     * Places the fragment into R.id.flMain through a BackStackRecord on the support manager and
     * records it in currentFragment, which Back handling and activity results depend on.
     */
    public void showFragment(Fragment fragment) {
        BackStackRecord transaction = new BackStackRecord(getSupportFragmentManager());
        transaction.㿥(fragment, R.id.flMain);
        transaction.㗉(false);
        currentFragment = fragment;
    }

    /** Shows the error message in the error color with an error widget, or the plain message otherwise. */
    public static void setErrorSummary(SettingsActivity settingsActivity, Preference preference,
                                        boolean setError, int errorMsg, int successMsg) {
        // Example: with setError true, the errorMsg text is wrapped in a SpannableString whose
        // foreground color span covers index 0 to its full length, and 㠡 gets the error widget
        // layout; with false, the plain successMsg text is set and 㠡 becomes 0.
        CharSequence summary;
        if (setError) {
            summary = new SpannableString(settingsActivity.getString(errorMsg));
            ((Spannable) summary)
                    .setSpan(new ForegroundColorSpan(ColorResolver.getColor(
                                    settingsActivity, R.color.error_color)), 0, summary.length(), 0);
        } else {
            summary = settingsActivity.getString(successMsg);
        }
        preference.setSummary(summary);
        preference.㠡 = (setError ? R.layout.preference_widget_error : 0);
    }

    /**
     * No-op; these screens do not react to device data or refresh events.
     */
    @Override
    public void onDeviceDataChanged(BleDevice newDevice) {}

    @Override
    public void onRefresh() {}

    /**
     * Returns at once when requestSignIn had to launch sign-in, because onActivityResult calls
     * this again under code 100 after a successful sign-in. Otherwise it starts ㄕ() on the
     * resource client and attaches DriveBackupHandler instances built with 1 and 2 to the returned
     * task.
     */
    public void backupToDrive() {
        if (!requestSignIn(100)) return;
        // Covers the case where the sign-in check passed but no resource client was built.
        if (null == driveResourceClient) {
            AppLog.error(tag, "saveFileToDrive: error", null);
            return;
        }

        driveResourceClient.ㄕ()
                .Ẓ(new DriveBackupHandler(this, 1))
                .ᖥ(new DriveBackupHandler(this, 2));
    }

    /**
     * Opens the file picker limited to files whose MIME type is application/octet-stream and whose
     * title matches the fixed database name. DriveBackupHandler with 0 receives the result of the
     * picker call.
     */
    public void restoreFromDrive() {
        if (!requestSignIn(102)) return;
        if (driveResourceClient == null) {
            AppLog.error(tag, "saveFileToDrive: error", null);
            return;
        }

        // Selection filter: mime type "application/octet-stream" and title "MijiaDB"
        zzhx mimeTypeField = SearchableField.ࠂ;
        // Each searchable field is checked for null before it goes into a metadata bundle.
        Preconditions.ᕝ(mimeTypeField, "Field may not be null.");
        zzx equalsOperator = zzx.㵡;
        MetadataBundle mimeTypeBundle = new MetadataBundle(new Bundle());
        mimeTypeBundle.અ(mimeTypeField, "application/octet-stream");
        zzb mimeTypeFilter = new zzb<>(equalsOperator, mimeTypeBundle);
        Filter[] otherFilters = new Filter[1];
        zzib titleField = SearchableField.ⲭ;
        Preconditions.ᕝ(titleField, "Field may not be null.");
        MetadataBundle titleBundle = new MetadataBundle(new Bundle());
        titleBundle.અ(titleField, "MijiaDB");
        otherFilters[0] = new zzb<>(equalsOperator, titleBundle);
        zzx andOperator = zzx.ε;
        // Joins the MIME equality filter and the title equality filter with the and operator.
        zzr selectionFilter = new zzr(andOperator, mimeTypeFilter, otherFilters);

        OpenFileActivityBuilder openBuilder = new OpenFileActivityOptions.Builder().ⲭ;
        // A full-text search filter may not serve as a selection filter, so this throws if one
        // slipped in.
        Preconditions.ⲭ("FullTextSearchFilter cannot be used as a selection filter", !zzk.Ᏻ(selectionFilter));
        openBuilder.㓰 = selectionFilter;
        openBuilder.ⲭ = "MijiaDB";
        // A null MIME list becomes empty, so the check below passes; a non-empty MIME list
        // together with a selection filter would throw.
        if (openBuilder.ࠂ == null) {
            openBuilder.ࠂ = new String[0];
        }
        String[] mimeTypes = openBuilder.ࠂ;
        if (mimeTypes.length > 0 && openBuilder.㓰 != null) {
            throw new IllegalStateException("Cannot use a selection filter and set mimetypes simultaneously");
        }
        String activityTitle = openBuilder.ⲭ;
        Filter filter = openBuilder.㓰;
        OpenFileActivityOptions openOptions = new OpenFileActivityOptions(activityTitle, mimeTypes, filter);
        driveClient.Ᏻ(openOptions)
                .㾉(new DriveBackupHandler(this, 0));
    }

    /**
     * Builds both clients from the same account against the application context rather than the
     * activity; it runs after every successful scope check or sign-in.
     */
    public void initDriveClients(GoogleSignInAccount signInAccount) {
        Context applicationContext = getApplicationContext();
        Drive.ⲭ(signInAccount);
        driveClient = new zzbb(applicationContext, new Drive.zza(signInAccount));
        Context resourceContext = getApplicationContext();
        Drive.ⲭ(signInAccount);
        driveResourceClient = new zzch(resourceContext, new Drive.zza(signInAccount));
    }

    /**
     * Returns true, with the clients built, when the account cached in signInStorage already holds
     * the Drive scope. Otherwise it builds sign-in options with the Drive scope, starts sign-in
     * under requestCode and returns false, so the caller stops and resumes from onActivityResult.
     */
    public boolean requestSignIn(final int requestCode) {
        AppLog.debug(tag, "signIn " + requestCode);

        HashSet<Scope> requiredScopes = new HashSet<>();
        Scope driveScope = Drive.ⲭ;
        requiredScopes.add(driveScope);
        zbn signInStorage = zbn.ⲭ(this);
        GoogleSignInAccount signInAccount;
        // The cached account is read while holding the storage object's lock.
        synchronized (signInStorage) {
            signInAccount = signInStorage.ࠂ;
        }
        // The account's granted scopes in ሓ are copied into a HashSet so containsAll can check
        // that the Drive scope is among them.
        if (signInAccount != null && new HashSet<>(signInAccount.ሓ).containsAll(requiredScopes)) {
            initDriveClients(signInAccount);
            return true;
        }

        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.㼼);
        Scope[] extraScopes = new Scope[0];
        HashSet<Scope> builderScopes = optionsBuilder.ⲭ;
        builderScopes.add(driveScope);
        builderScopes.addAll(Arrays.asList(extraScopes));
        GoogleSignInOptions signInOptions = optionsBuilder.build();
        GoogleSignInClient googleSignInClient = new GoogleSignInClient(this, signInOptions);

        // Build the sign-in intent for the available sign-in implementation
        int implementation = googleSignInClient.ㄕ();
        // Example: implementation 3 gives mode 2 and the APPAUTH_SIGN_IN action; 4 gives mode 3
        // and the intent as built; any other nonzero value gets the NO_IMPL action.
        int mode = implementation - 1;
        if (implementation == 0) {
            throw null;
        }
        Api.ApiOptions apiOptions = googleSignInClient.㿥;
        Context clientContext = googleSignInClient.ⲭ;
        Intent signInIntent;
        if (mode != 2) {
            if (mode != 3) {
                GoogleSignInOptions noImplOptions = (GoogleSignInOptions) apiOptions;
                zbm.ⲭ.ⲭ("getNoImplementationSignInIntent()");
                signInIntent = zbm.ⲭ(clientContext, noImplOptions);
                signInIntent.setAction("com.google.android.gms.auth.NO_IMPL");
            } else {
                signInIntent = zbm.ⲭ(clientContext, (GoogleSignInOptions) apiOptions);
            }
        } else {
            GoogleSignInOptions fallbackOptions = (GoogleSignInOptions) apiOptions;
            zbm.ⲭ.ⲭ("getFallbackSignInIntent()");
            signInIntent = zbm.ⲭ(clientContext, fallbackOptions);
            signInIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
        }
        // The result arrives in onActivityResult under the same request code; false tells the
        // caller to stop for now.
        startActivityForResult(signInIntent, requestCode);
        return false;
    }

    /**
     * Dispatches on the request code: 103 re-enables the backup preference, 100 and 102 finish
     * sign-in and retry the operation, and 104 reads the picked file for restore. Other codes do
     * nothing beyond the base class call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final String tag = this.tag;
        AppLog.debug(tag, "onActivityResult " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 103:
                String keyBackup = getString(R.string.key_pref_db_backup);
                // The user may have left the database screen, in which case there is no preference
                // to re-enable.
                if (currentFragment instanceof DatabaseFragment) {
                    Preference backupPref =
                            ((DatabaseFragment) currentFragment).findPreference(keyBackup);
                    backupPref.setEnabled(true);
                }
                break;

            case 100:
            case 102:
                if (resultCode == RESULT_OK) {
                    // After sign-in succeeds, the account is read again from the cached storage
                    // rather than from the returned intent.
                    zbn signInStorage = zbn.ⲭ(this);
                    GoogleSignInAccount account;
                    synchronized (signInStorage) {
                        account = signInStorage.ࠂ;
                    }
                    initDriveClients(account);
                    // The retry calls requestSignIn again, which returns true once the cached
                    // account holds the Drive scope, so the operation proceeds.
                    if (requestCode == 100) {
                        backupToDrive();
                    } else if (requestCode == 102) {
                        restoreFromDrive();
                    }
                } else {
                    // The failure message depends on connectivity: online it is a generic error,
                    // offline it is a no-internet message naming backup and restore.
                    if (AndroidUtils.hasInternetConnection(this)) {
                        AppLog.error(tag, "error", null);
                        Dialogs.showMessage(0,
                                this, getString(R.string.unknown_error));
                    } else {
                        Dialogs.showMessage(0,
                                this,
                                getString(R.string.no_internet_for,
                                        getString(R.string.title_pref_backup_restore)
                                )
                        );
                    }
                }
                break;

            case 104:
                if (resultCode == RESULT_OK) {
                    // The picked file's id arrives in the "response_drive_id" extra.
                    final DriveId driveId = data.getParcelableExtra("response_drive_id");
                    zzch resourceClient = driveResourceClient;
                    // A folder id is refused, since restore needs a file.
                    if (driveId.㓚 == 1) {
                        throw new IllegalStateException("This DriveId corresponds to a folder. Call asDriveFolder instead.");
                    }
                    // Reads the file through zzbn, passes the result to DriveBackupHandler with 3
                    // and attaches a SettingsChangeListener as the second callback.
                    resourceClient
                            .㗉(new zzbn(driveId))
                            .Ẓ(new DriveBackupHandler(this, 3))
                            .ᖥ(new SettingsChangeListener());
                }
                break;
        }
    }
}
