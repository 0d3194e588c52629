/*
 * Hosts the settings screens for one Bluetooth sensor record, chosen by the "mac" intent extra and
 * loaded from the Room database into the static device field. Every nested fragment reads and
 * writes that field. The activity swaps four preference fragments into one container: a home
 * screen, database storage options, alert channels and ThingSpeak upload. Each change is made in
 * place on device, mostly on its gson part, and then persisted through saveDevice. Device actions
 * such as clock sync, history sync, key activation and firmware flashing open BLE connections
 * through BleManager or DeviceManager and hand off to callback classes. Static helpers also build
 * headers, cookies and Hkdf output used by a cloud login flow whose URLs the home fragment stores
 * on the activity.
 */
package com.talrobex.mijiabt.ui.activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.clj.fastble.BleManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaygoo.widget.RangeSeekBar;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.Step2Answer;
import com.talrobex.mijiabt.data.model.gson.GsonAlert;
import com.talrobex.mijiabt.data.model.gson.GsonAlertEmail;
import com.talrobex.mijiabt.data.model.gson.GsonAlertNotif;
import com.talrobex.mijiabt.data.model.gson.GsonAlertPushbullet;
import com.talrobex.mijiabt.data.model.gson.GsonAlertPushover;
import com.talrobex.mijiabt.data.model.gson.GsonAlertSms;
import com.talrobex.mijiabt.data.model.gson.GsonDatabaseSettings;
import com.talrobex.mijiabt.data.model.gson.GsonDb;
import com.talrobex.mijiabt.receiver.MyAppWidgetProvider;
import com.talrobex.mijiabt.service.MyService;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

import app.billing.PaymentStatus;
import app.ble.AppLog;
import app.ble.BleUuids;
import app.ble2.DeviceManager;
import app.ble2.GattSession;
import app.bluetooth.ui.LoginCallback;
import app.bluetooth.ui.LoginLocationListener;
import app.bluetooth.ui.AdActivity;
import app.bluetooth.ui.BatteryCheckListener;
import app.bluetooth.ui.BlockChecksumTask;
import app.bluetooth.ui.DeleteDeviceListener;
import app.bluetooth.ui.DialogClickHandler;
import app.bluetooth.ui.DialogShowListener;
import app.bluetooth.ui.PermissionChecker;
import app.bluetooth.ui.SaveCredentialsClickListener;
import app.bluetooth.ui.SettingsBleCallback;
import app.bluetooth.ui.ThingSpeakStatusCallback;
import app.device.db.DeviceRecord;
import sensor.DeviceModel;
import app.devices.DeviceSettingsFragment;
import app.devices.KwgtFragment;
import app.dialog.Dialogs;
import app.fetch.AdvertCheckChangeListener;
import app.ble3.EmailSendTask;
import app.ota.OtaStatus;
import app.util2.Hkdf;
import app.util2.NetworkManager;
import app.util2.Preferences;
import app.util2.RemoteConfigManager;
import network.NetworkUtils;

public class DeviceSettingsActivity extends AdActivity {

    /**
     * Shared by every fragment. loadDeviceFromIntent sets it, and the settings handlers change it
     * in place before saveDevice writes it back.
     */
    public static DeviceRecord device;
    /**
     * A weak reference lets static helpers and fragments reach the live activity without keeping
     * it alive. onCreate replaces it for each new instance, and ensureActivityRef fills it if a
     * fragment is created while it is still null.
     */
    public static WeakReference<DeviceSettingsActivity> activityRef;
    /**
     * Holds the MAC of the device whose settings screen is in the foreground: onResume sets it and
     * onPause clears it to null. The atomic holder makes the value readable from other threads.
     */
    public static final AtomicReference<String> resumedMac = new AtomicReference<>();

    public String cloudUser;
    /**
     * The MAC read from the intent extras; the toolbar subtitle and bluetoothDevice are derived
     * from it.
     */
    public String mac;
    public String cloudPassword;
    public String cloudRegion;
    /**
     * Remote device for mac, created in onCreate. History sync and onDeviceTaskFinished connect or
     * disconnect through it rather than through device.getMacUpper().
     */
    public BluetoothDevice bluetoothDevice;
    /**
     * Filled by HomeSettingsFragment.onCreatePreferences from a remote-config value passed through
     * PaymentStatus.resolve, as is loginUrl below.
     */
    public String loginAuthUrl;
    public Response.Listener<String> pendingRequest;
    public String loginUrl;

    /**
     * Deletes every row of the table named by App.buildDeviceId(mac), because a null where clause
     * matches all rows. It then drops the cached session from DeviceManager and refreshes the UI.
     * Any exception shows a generic error toast, and steps that already ran are not rolled back.
     */
    public static void removeDevice(final Activity activity, final String mac) {
        try {
            AppDatabaseRoom.getInstance(activity).getOpenHelper().getWritableDatabase().delete(App.buildDeviceId(mac), null, null);
            DeviceManager.getInstance().devices.remove(mac);
            Dialogs.refresh(activity);
        } catch (final Exception e) {
            Dialogs.makeToast(0, activity, activity.getString(R.string.unknown_error)).show();
        }
    }

    /**
     * Builds headers for the cloud login requests. The User-Agent has the form
     * "Android-<version>-1.0.0-<manufacturer>-<model>-<incremental>" followed by a fixed app tag,
     * and the body type is form-encoded. The activity argument is not read.
     */
    public static HashMap<String, String> buildHeaders(final DeviceSettingsActivity activity) {
        final HashMap<String, String> headers = new HashMap<>();
        final StringBuilder userAgent = new StringBuilder("Android-");
        final String version;
        // Maps the API level to a release name. Levels 21, 22, 23 and 25 also compare Build.TIME
        // with fixed build timestamps to pick the point release. Any level not listed, such as 30
        // or 33, falls to "11". For example, API 28 with incremental "V1" gives
        // "Android-9-1.0.0-<manufacturer>-<model>-V1" plus the app tag.
        switch (Build.VERSION.SDK_INT) {
            case 21: {
                final long time = Build.TIME;
                // This is a three-way choice. A build time before the first threshold gives "5.0",
                // after the second gives "5.0.2", and anything in between gives "5.0.1".
                version = time < 1417474800000L ? "5.0" : time > 1418943600000L ? "5.0.2" : "5.0.1";
                break;
            }
            case 22:
                version = Build.TIME < 1429567200000L ? "5.1" : "5.1.1";
                break;
            case 23:
                version = Build.TIME < 1449442800000L ? "6.0" : "6.0.1";
                break;
            case 24:
                version = "7.0";
                break;
            case 25: {
                final long time = Build.TIME;
                // Same three-way scheme as level 21, giving "7.1", "7.1.2" or "7.1.1".
                version = time < 1480892400000L ? "7.1" : time > 1491256800000L ? "7.1.2" : "7.1.1";
                break;
            }
            case 26:
                version = "8.0";
                break;
            case 27:
                version = "8.1.0";
                break;
            case 28:
                version = "9";
                break;
            case 29:
                version = "10";
                break;
            case 31:
                version = "12";
                break;
            default:
                version = "11";
                break;
        }
        headers.put("User-Agent",
                userAgent.append(version).append("-1.0.0-").append(Build.MANUFACTURER).append("-").append(Build.MODEL)
                        .append("-").append(Build.VERSION.INCREMENTAL).append(" APP/xiaomi.smarthome APPV/62704").toString());
        // Every request that uses these headers posts a form-encoded body.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    /**
     * Reads until the end of the stream in 16 KB chunks. A null stream gives an empty array, and
     * an IOException discards anything read so far and also gives an empty array. The stream is
     * closed at the end.
     */
    public static byte[] readBytes(final InputStream stream) {
        if (stream == null) {
            return new byte[0];
        }
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[16384];
            while (true) {
                // A read may return fewer than 16384 bytes, so only read bytes are copied. A
                // return of -1 marks the end of the stream.
                final int read = stream.read(buffer, 0, 16384);
                if (read == -1) {
                    return output.toByteArray();
                }
                output.write(buffer, 0, read);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            try {
                stream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the cookie values into "key=value;" pairs, and the last pair also ends in a semicolon.
     * The same serviceToken fills two keys. Pair order follows HashMap iteration, not insertion
     * order. Locale, time zone, DST offset and channel are constants, and the activity argument is
     * not read.
     */
    public static String buildCookie(final DeviceSettingsActivity activity, final String userId, final String serviceToken) {
        final StringBuilder cookie = new StringBuilder();
        final HashMap<String, String> values = new HashMap<>();
        values.put("userId", userId);
        values.put("yetAnotherServiceToken", serviceToken);
        values.put("serviceToken", serviceToken);
        values.put("locale", "en_GB");
        values.put("timezone", "GMT+02:00");
        values.put("is_daylight", "1");
        values.put("dst_offset", "3600000");
        values.put("channel", "MI_APP_STORE");
        for (final Map.Entry<String, String> entry : values.entrySet()) {
            cookie.append(entry.getKey());
            cookie.append("=");
            cookie.append(entry.getValue());
            cookie.append(";");
        }
        return cookie.toString();
    }

    /**
     * Recovers shared state for a fragment created while activityRef is null, for example after
     * the system recreated the fragment. It takes the fragment's host as the activity and reloads
     * device from that activity's intent when device is null. requireActivity throws if the
     * fragment is not attached.
     */
    public static void ensureActivityRef(final Fragment fragment) {
        if (activityRef == null) {
            activityRef = new WeakReference<>((DeviceSettingsActivity) fragment.requireActivity());
        }
        if (device == null) {
            activityRef.get().loadDeviceFromIntent();
        }
    }

    /**
     * Writes the record through the device DAO using the application context, so fragments and
     * static callers can use it alike. Callers change device first, then call this.
     */
    public static void saveDevice(final DeviceRecord record) {
        AppDatabaseRoom.getInstance(App.getApp()).deviceDao().updateDevice(record);
    }

    @Override
    public final void onBackPressed() {
        // showFragment adds no back-stack entries. Back from any sub-screen therefore returns to a
        // fresh home fragment and clears the subtitle, and only Back on the home screen leaves the
        // activity.
        if (currentFragment instanceof HomeSettingsFragment) {
            super.onBackPressed();
        } else {
            getSupportActionBar().setSubtitle(null);
            showFragment(new HomeSettingsFragment());
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so fragments created during this onCreate can reach the
        // activity. The drawer from the shared layout is then locked closed, because this screen
        // does not use it.
        DeviceSettingsActivity.activityRef = new WeakReference<>(this);
        ((DrawerLayout) findViewById(R.id.drawer_layout))
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the subtitle is set, because it fills mac.
        loadDeviceFromIntent();
        getSupportActionBar().setSubtitle(mac);
        // Runs only on a fresh start. After recreation the fragment manager restores the fragments
        // that were shown before.
        if (savedInstanceState == null) {
            if (device == null) {
                Dialogs.makeToast(1, this, getString(R.string.error_device_not_found)).show();
                final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                final String log = AppLog.recentLogs.toString();
                // Only the last 1000 characters of the recent log go into the crash key. For
                // example, a 2500-character log keeps characters 1500 to 2499.
                crashlytics.setCustomKey("myLog", log.length() >= 1000 ? log.substring(log.length() - 1000) : log);
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("itemnotfound"));
                finish();
            } else {
                FirebaseCrashlytics.getInstance().log("savedInstanceState");
                showFragment(new HomeSettingsFragment());
            }
        }

        // bluetoothAdapter comes from the parent class. Without it no device action on these
        // screens can work, so the activity closes.
        final BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            AppLog.error(tag, "Unable to obtain a BluetoothAdapter", null);
            finish();
            return;
        }

        // getRemoteDevice needs a valid MAC string, so this relies on loadDeviceFromIntent having
        // set mac.
        bluetoothDevice = adapter.getRemoteDevice(this.mac);
    }

    @Override
    public final void onPause() {
        // Cleared before the superclass pause, so readers never see this MAC as foreground once
        // pausing starts.
        resumedMac.set(null);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set only after the superclass resume has completed.
        resumedMac.set(this.mac);
    }

    public final void showFragment(final Fragment fragment) {
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replaces whatever fragment sits in the flMain container. Because nothing is added to the
        // back stack, navigation back is handled by onBackPressed.
        transaction.replace(R.id.flMain, fragment);
        transaction.commit();
        // commit runs later, but currentFragment is updated at once, so onBackPressed already sees
        // the new screen.
        this.currentFragment = fragment;
    }

    public final void followLoginLocation(final Step2Answer answer) {
        // Follows the login answer's location with the same headers built by buildHeaders. Errors
        // go to LoginCallback.
        final StringRequest request = new StringRequest(0, answer.location,
                new LoginLocationListener(8, this, answer),
                new LoginCallback(this, 4)) {
            @Override
            public final Map<String, String> getHeaders() throws AuthFailureError {
                return DeviceSettingsActivity.buildHeaders(DeviceSettingsActivity.this);
            }
        };
        // The request is queued on the app-wide Volley queue, and the listeners run when the
        // response or error arrives.
        NetworkManager.getInstance(this).requestQueue.add(request);
    }

    /**
     * Reads mac from the intent extras, loads the matching record into the static device and
     * normalises it. Missing extras finish the activity. An empty mac or an unknown MAC only logs,
     * and onCreate then reports "not found" if device is null.
     */
    public final void loadDeviceFromIntent() {
        final BaseBundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        mac = extras.getString("mac");
        final String message = "getItem: mac=" + mac + "'";
        final String logTag = tag;
        AppLog.debug(logTag, message);
        if (TextUtils.isEmpty(mac)) {
            AppLog.error(logTag, "getItem: mac error", null);
            return;
        }
        // The assignment replaces the shared device even when it yields null, so a stale record
        // from an earlier screen cannot remain after a failed lookup.
        if ((device = AppDatabaseRoom.getInstance(this).deviceDao().findByMac(mac)) == null) {
            AppLog.error(logTag, "getItem: item error", null);
            return;
        }
        final DeviceRecord record = device;
        if (record.gson == null) {
            // Gives later code a non-null gson to read. The new object is persisted only when a
            // later change calls saveDevice.
            record.gson = new GsonDb();
        }
        // Repair records whose stored id carries extra high bits
        if (DeviceModel.fromId(device.getDevId()) == DeviceModel.UNKNOWN) {
            final Integer rawId = device.devId;
            if (rawId != null) {
                // For example, a stored id equal to 0x10000 plus n, where n is a known model id,
                // becomes n and is written to the database at once. If the masked id is still
                // unknown, the record is left untouched.
                final Integer maskedId = rawId.intValue() & 0xffff;
                if (DeviceModel.fromId(maskedId) != DeviceModel.UNKNOWN) {
                    device.setDevId(maskedId);
                    AppDatabaseRoom.getInstance(this).deviceDao().updateDevice(device);
                }
            }
        }
    }

    @Override
    public final void onDeviceDataChanged(final BleDevice bleDevice) {
    }

    @Override
    public final void applyProFeatures() {
    }

    /**
     * The first screen. It shows name, visibility, offsets and alert summaries, removes rows the
     * device model cannot use, and routes taps to sub-screens or BLE actions. Free users see a
     * lock icon on pro-only actions, and each action checks for a null icon before it runs.
     */
    public static class HomeSettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceChangeListener {

        /**
         * Offsets equal to this value count as unset, so the offsets dialog leaves their fields
         * empty.
         */
        public static final int UNSET_VALUE = 0;

        public SwitchPreferenceCompat dewPointPref;
        public Preference clockReadPref;
        public Preference smsPref;
        public Preference emailPref;
        public Preference mikeyPref;
        public Preference pushoverPref;
        public Preference notifPref;
        public EditTextPreference namePref;
        public SwitchPreferenceCompat visibilityPref;
        /**
         * Shared by every long BLE action started here. onDeviceTaskFinished or the action's
         * callback dismisses it.
         */
        public ProgressDialog progressDialog;
        public Preference clockSyncPref;
        public Preference pushbulletPref;
        public Preference activatePref;
        public Preference thingspeakPref;
        public Preference kwgtPref;
        public Preference historyPref;
        public Preference historyClearPref;
        public Preference offsetsPref;
        public Preference flashPref;
        public final Object lock = new Object();
        /**
         * Runs the BlockChecksumTask jobs that startFlashing submits, with up to four at a time.
         * onDestroy shuts it down.
         */
        public final ExecutorService executor = Executors.newFixedThreadPool(4);

        /**
         * Adds diagnostic context to the crash report before recording errorText as a non-fatal
         * exception. It logs the stored device id, then either the live GATT session's own state
         * dump or, when no session exists, the advertised id and service type.
         */
        public static void logSensorError(final BleDevice bleDevice, final String errorText) {
            final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            final DeviceRecord record = DeviceSettingsActivity.device;
            crashlytics.log("i sen=" + (record == null ? "Null" : record.devId));

            if (bleDevice != null) {
                final GattSession session = DeviceManager.getInstance().getDevice(bleDevice.getAddress());
                if (session == null) {
                    FirebaseCrashlytics.getInstance().log("p sen=" + bleDevice.getDeviceId());
                    FirebaseCrashlytics.getInstance().log("serv=" + bleDevice.getServiceType());
                } else {
                    session.logState();
                }
            }

            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(errorText));
        }

        /**
         * Common end point for device tasks, where error == null means success. It detaches the
         * callback and disconnects the fastble connection for the activity's device, then reports
         * the outcome if the fragment is still attached. After a success it rebuilds the cached
         * session.
         */
        public static void onDeviceTaskFinished(final HomeSettingsFragment fragment, final Object error) {
            // The fastble holder is rebuilt from the activity's BluetoothDevice, so this needs
            // activityRef to still hold the activity.
            final com.clj.fastble.data.BleDevice holder = new com.clj.fastble.data.BleDevice(DeviceSettingsActivity.activityRef.get().bluetoothDevice);
            final BleManager connector = BleManager.getInstance();
            connector.removeConnectGattCallback(holder);
            connector.disconnect(holder);
            // requireActivity throws once the fragment is detached, so the dialog and message are
            // skipped in that case.
            if (fragment.isAdded()) {
                fragment.progressDialog.dismiss();
                Dialogs.showMessage(fragment.requireActivity(), error == null ? android.R.string.ok : R.string.unknown_error);
            }
            if (error == null) {
                final DeviceManager deviceManager = DeviceManager.getInstance();
                final String deviceMac = DeviceSettingsActivity.device.getMacUpper();
                // The session is rebuilt only if one was cached. Removing it and calling
                // getOrAddDevice gives the MAC a fresh GattSession, so state gathered before the
                // task is dropped.
                if (deviceManager.devices.remove(deviceMac) != null) {
                    DeviceManager.getInstance().getOrAddDevice(DeviceSettingsActivity.device.getMacUpper());
                }
            }
        }

        /**
         * Returns true only when data has at least two bytes, the first equals first and the
         * second is zero. For example, {5, 0, 9} with first 5 gives true, {5, 1} gives false, and
         * the one-byte {5} gives false.
         */
        public static boolean startsWithByte(final byte[] data, final byte first) {
            final byte[] prefix = new byte[2];
            prefix[0] = first;
            prefix[1] = 0;
            if (2 <= data.length) {
                for (int i = 0; i < 2; i++) {
                    if (data[i] != prefix[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Swaps the two bytes of a 16-bit value as hex text. For example, 0x1234 is formatted as
         * "1234" and returned as "3412". The result is exact for values 0 to 65535, which always
         * format to four digits.
         */
        public static String toLittleEndianHex(final int value) {
            final String hex = String.format("%04x", Integer.valueOf(value));
            return hex.substring(2, 4) + hex.substring(0, 2);
        }

        /**
         * Derives 64 bytes from key, salt and input through Hkdf, using the algorithm named by the
         * byte array below. It returns null when that algorithm is unavailable. The fragment
         * parameter is not read.
         */
        public static byte[] computeHmac(final HomeSettingsFragment fragment, final byte[] key, final byte[] salt, final byte[] input) {
            byte[] result;
            try {
                final String algorithm = new String(new byte[]{72, 109, 97, 99, 83, 72, 65, 50, 53, 54});
                // Looking the algorithm up first makes an unavailable provider surface as
                // NoSuchAlgorithmException, which yields null instead of a failure inside
                // Hkdf.
                Mac.getInstance(algorithm);
                // init takes the key first and the salt second. doFinal then writes the derived
                // bytes for input into the 64-byte result.
                final Hkdf hkdf = new Hkdf(algorithm);
                hkdf.init(key, salt);
                result = new byte[64];
                try {
                    hkdf.doFinal(input, result);
                } catch (final ShortBufferException e) {
                    // Turns the checked buffer error into an unchecked one, so it is not caught by
                    // the NoSuchAlgorithmException handler below.
                    throw new RuntimeException(e);
                }
            } catch (final NoSuchAlgorithmException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Reads a signed little-endian 16-bit value from bytes 0 and 1 and scales it by model.
         * LYWSD02 readings are hundredths and all others tenths. For example, bytes E6 00 give
         * 230, which is 2.30 on LYWSD02 and 23.0 elsewhere. It needs at least two bytes and a
         * loaded device.
         */
        public static double parseTemperature(final byte[] data) {
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            return buffer.getShort(0)
                    / (DeviceModel.fromId(DeviceSettingsActivity.device.getDevId()) == DeviceModel.LYWSD02 ? 100.0 : 10.0);
        }

        @Override
        public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 9 carries a chosen firmware file URI. Other results and cancelled picks
            // are ignored.
            if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
                final Uri uri = data.getData();
                try {
                    // openInputStream may return null. readBytes turns that into an empty array,
                    // which confirmFirmware rejects as too short.
                    confirmFirmware(requireActivity(),
                            DeviceSettingsActivity.readBytes(requireActivity().getContentResolver().openInputStream(uri)));
                } catch (final FileNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        }

        @Override
        public final void onDestroy() {
            // Tasks already queued still run; the pool's threads end once they are done.
            executor.shutdown();
            super.onDestroy();
        }

        /**
         * Builds a summary only from non-zero offsets, formatted with two decimals in the default
         * locale. For example, a temperature offset of 0.5 with zero humidity gives "<temperature
         * label>: 0.50". Both offsets at zero fall back to the default summary text.
         */
        public final void updateOffsetSummary() {
            final StringBuilder summary = new StringBuilder();
            if (device.getOffsetTemp() != 0.0) {
                summary.append(getString(R.string.temperature)).append(": ").
                        append(String.format(Locale.getDefault(), "%.2f", device.offsetTemp));
            }
            if (device.getOffsetHum() != 0.0) {
                // The separator is added only when the temperature part came first.
                if (summary.length() > 0) {
                    summary.append(", ");
                }
                summary.append(getString(R.string.humidity)).append(": ").
                        append(String.format(Locale.getDefault(), "%.2f", device.offsetHum));
            }

            if (summary.length() == 0) {
                offsetsPref.setSummary(R.string.summary_offset);
            } else {
                offsetsPref.setSummary(summary.toString());
            }
        }

        /**
         * Dispatches taps by preference key. Sub-screens open through the activity's showFragment,
         * and device actions start BLE work behind a progress dialog. Returning false for unknown
         * keys hands them to the default handling.
         */
        @Override
        public final boolean onPreferenceTreeClick(final Preference preference) {
            if (preference.getKey().equals(getString(R.string.key_pref_devicesettings_offsets))) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.title_pref_devicesettings_offsets);
                final View content = View.inflate(getActivity(), R.layout.dialog_device_settings_offset, null);
                final EditText offsetTempEdt = content.findViewById(R.id.edtOffsetTemp);
                final EditText offsetHumEdt = content.findViewById(R.id.edtOffsetHum);
                // Only offsets that are set pre-fill the fields, so an unset offset shows an empty
                // box rather than "0.00".
                if (device.getOffsetTemp() != UNSET_VALUE) {
                    offsetTempEdt.setText(String.format(Locale.getDefault(), "%.2f", device.offsetTemp));
                }
                if (device.getOffsetHum() != UNSET_VALUE) {
                    offsetHumEdt.setText(String.format(Locale.getDefault(), "%.2f", device.offsetHum));
                }
                builder.setView(content);
                builder.setNegativeButton(R.string.cancel, null);
                // The OK handler receives both text fields and applies whatever they hold when the
                // user confirms.
                builder.setPositiveButton(android.R.string.ok, new RangeInputClickListener(offsetTempEdt, offsetHumEdt));
                builder.create().show();
                // Runs as soon as the dialog is shown, before any input, so it shows the offsets
                // stored at that moment.
                updateOffsetSummary();
            } else if (preference.getKey().equals(getString(R.string.key_pref_devicesettings_devinfo))) {
                // Device info opens when Bluetooth is on or when the live session already has
                // cached characteristic values to show. Otherwise the user is asked to enable
                // Bluetooth.
                if (!(activityRef.get().bluetoothAdapter.isEnabled() || DeviceManager.getInstance()
                        .getDevice(device.getMacUpper()).hasCharacteristicValues())) {
                    Dialogs.showMessage(requireActivity(), R.string.request_bt_enable);
                } else {
                    final DeviceSettingsActivity activity = activityRef.get();
                    final String deviceMac = device.getMacUpper();
                    final Fragment fragment = new DeviceSettingsFragment();
                    final Bundle args = new Bundle();
                    args.putString("mac", deviceMac);
                    fragment.setArguments(args);
                    activity.showFragment(fragment);
                }
            } else if (preference.getKey().equals(thingspeakPref.getKey())) {
                // Each alert and ThingSpeak screen is gated by a remote-config key. A true result
                // opens the screen, while false shows the "function disabled" message.
                if (RemoteConfigManager.isBelowMinVersion("minTS")) {
                    activityRef.get().showFragment(new ThingSpeakSettingsFragment());
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.getKey().equals(emailPref.getKey())) {
                if (RemoteConfigManager.isBelowMinVersion("minEmail")) {
                    // The preference key itself becomes the fragment's argument, and
                    // AlertSettingsFragment.onCreatePreferences uses it to pick the alert type.
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.getKey()));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.getKey().equals(notifPref.getKey())) {
                if (RemoteConfigManager.isBelowMinVersion("minNotif")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.getKey()));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.getKey().equals(smsPref.getKey())) {
                if (RemoteConfigManager.isBelowMinVersion("minSms")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.getKey()));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.getKey().equals(pushoverPref.getKey())) {
                if (RemoteConfigManager.isBelowMinVersion("minPo")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.getKey()));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.getKey().equals(pushbulletPref.getKey())) {
                if (RemoteConfigManager.isBelowMinVersion("minPb")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.getKey()));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.getKey().equals(getString(R.string.key_pref_database))) {
                activityRef.get().showFragment(new DatabaseSettingsFragment());
            } else if (preference.getKey().equals(clockSyncPref.getKey())) {
                // The action runs only when getIcon() returns null. Otherwise the pro warning is shown;
                // the same pattern is used for clock read, history, activation and flashing.
                if (clockSyncPref.getIcon() == null) {
                    final BluetoothDevice bluetoothDevice = activityRef.get().bluetoothAdapter
                            .getRemoteDevice(device.getMacUpper());
                    // Any GATT state other than disconnected, including connecting, aborts with an
                    // error toast. This keeps a second connection to the sensor from starting.
                    if (activityRef.get().bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)
                            != BluetoothProfile.STATE_DISCONNECTED) {
                        final Context context = requireActivity();
                        Dialogs.makeToast(0, context, context.getString(R.string.unknown_error)).show();
                        return true;
                    }
                    progressDialog = ProgressDialog.show(
                            requireActivity(),
                            "",
                            getString(R.string.loading),
                            true);
                    // Unlike the other actions, the clock-sync dialog may be cancelled by the
                    // user.
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    // GattServicesCallback receives this fragment, so it can reach progressDialog
                    // and report the outcome.
                    DeviceManager.connectGatt(App.getApp(), new GattServicesCallback(this), bluetoothDevice);
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.getKey().equals(clockReadPref.getKey())) {
                if (clockReadPref.getIcon() == null) {
                    progressDialog = ProgressDialog.show(
                            requireActivity(),
                            getString(R.string.title_pref_devicesettings_clock_read),
                            getString(R.string.loading), true);
                    progressDialog.show();
                    final DeviceSettingsActivity activity = activityRef.get();
                    final BatteryCheckListener listener = new BatteryCheckListener(this);
                    // Connects by MAC, and the result is handed to SettingsBleCallback along with
                    // a BatteryCheckListener for this fragment.
                    BleManager.getInstance().connect(device.getMacUpper(), new SettingsBleCallback(activity, listener));
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.getKey().equals(historyPref.getKey()) ||
                    preference.getKey().equals(historyClearPref.getKey())) {
                // Sync and clear share one branch and one lock check, because onCreatePreferences
                // locks both rows together. sync is true for the history row and false for the
                // clear row.
                if (historyPref.getIcon() == null) {
                    final boolean sync = preference.getKey().equals(historyPref.getKey());
                    progressDialog = ProgressDialog.show(
                            requireActivity(),
                            getString(sync ? R.string.data_sync : R.string.clear_history),
                            getString(R.string.loading), true);
                    // Not cancellable, so the user cannot leave while the device is being read or
                    // cleared.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    final BluetoothDevice device = activityRef.get().bluetoothDevice;
                    final com.clj.fastble.data.BleDevice holder = new com.clj.fastble.data.BleDevice(device);
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    // The callback is given a main-thread Handler, so it can post UI updates from
                    // BLE threads.
                    BleManager.getInstance().connect(holder, new DataSyncCallback(this, mainHandler, sync, holder));
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.getKey().equals(getString(R.string.key_pref_devicesettings_kwgt))) {
                // The KWGT screen opens for every user. Free users only see a warning summary, set
                // in onCreatePreferences.
                final DeviceSettingsActivity activity = activityRef.get();
                final String deviceMac = device.getMacUpper();
                final Fragment fragment = new KwgtFragment();
                final Bundle args = new Bundle();
                args.putString("mac", deviceMac);
                fragment.setArguments(args);
                activity.showFragment(fragment);
            } else if (preference.getKey().equals(getString(R.string.key_pref_devicesettings_activate))) {
                if (activatePref.getIcon() == null) {
                    if (activityRef.get().bluetoothAdapter.isEnabled()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.warn_key_activate);
                        builder.setNegativeButton(R.string.cancel, null);
                        // Confirming starts an activation-only session: startFlashing with no
                        // image sets up no blocks or checksum tasks.
                        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            startFlashing(true, null);
                        });
                        builder.create().show();
                    } else {
                        Dialogs.showMessage(requireActivity(), R.string.request_bt_enable);
                    }
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.getKey().equals(getString(R.string.key_pref_devicesettings_flash))) {
                if (flashPref.getIcon() == null) {
                    if (activityRef.get().bluetoothAdapter.isEnabled()) {
                        // Builds the list of bundled firmware images for the device model. Each
                        // item pairs a raw resource with the label shown in the list.
                        final List<FirmwareItem> items = new ArrayList<>();
                        if (DeviceModel.fromId(device.getDevId()) == DeviceModel.LYWSD03MMC) {
                            items.add(new FirmwareItem(R.raw.a_0106, "Original OTA v1.0.0_0106\nHW: B1.4"));
                            items.add(new FirmwareItem(R.raw.a_0109, "Original OTA v1.0.0_0109\nHW: B1.4"));
                            items.add(new FirmwareItem(R.raw.a_0130, "Original OTA v1.0.0_0130\nHW: B1.4/B1.6/B1.9"));
                            items.add(new FirmwareItem(R.raw.atc_42, "Custom v4.2 (03.14.2023)\nHW: B1.4/B1.5/B1.6/B1.7/B1.9/B2.0"));
                            items.add(new FirmwareItem(R.raw.atc_43, "Custom v4.3 (06.19.2023)\nHW: B1.4/B1.5/B1.6/B1.7/B1.9/B2.0"));
                        } else if (DeviceModel.fromId(device.getDevId()) == DeviceModel.MHO_C401) {
                            items.add(new FirmwareItem(R.raw.b_0010, "Original OTA v1.0.0_0010\nOnly for Xiaomi devices"));
                            items.add(new FirmwareItem(R.raw.b_az_16, "Original OTA v1.0.0_0016\nXiaomi and Azarton devices"));
                            items.add(new FirmwareItem(R.raw.b_43, "Custom v4.3 (06.19.2023)\nOnly devices made by Xiaomi"));
                            items.add(new FirmwareItem(R.raw.bx_43, "Custom v4.3 (06.19.2023)\nFor Xiaomi and Azarton devices"));
                        } else if (DeviceModel.fromId(device.getDevId()) == DeviceModel.CGG1 ||
                                DeviceModel.fromId(device.getDevId()) == DeviceModel.QINGPING_CGG1) {
                            items.add(new FirmwareItem(R.raw.c_0093, "Original OTA CGG1 2020-2021 v1.0.1_0093"));
                            items.add(new FirmwareItem(R.raw.cm_22_221, "Custom v3.8 (08.29.2022)\nCGG1 2022 v2.2.1"));
                            items.add(new FirmwareItem(R.raw.c20_43, "Custom v4.3 (06.19.2023)\nCGG1 2020-21"));
                            items.add(new FirmwareItem(R.raw.c22_43, "Custom v4.3 (06.19.2023)\nCGG1 2022"));
                        } else if (DeviceModel.fromId(device.getDevId()) == DeviceModel.XMWSDJ04MMC) {
                            // No bundled images: only loading from storage is offered
                        } else if (DeviceModel.fromId(device.getDevId()) == DeviceModel.CGDK2) {
                            items.add(new FirmwareItem(R.raw.d_0210, "Original OTA v1.1.1_0210"));
                            items.add(new FirmwareItem(R.raw.d_0217, "Original OTA v1.1.1_0217"));
                            items.add(new FirmwareItem(R.raw.d_0223, "Original OTA v1.1.1_0223"));
                            items.add(new FirmwareItem(R.raw.d_42, "Custom v4.2 (03.14.2023)\nCGDK2"));
                            items.add(new FirmwareItem(R.raw.d_43, "Custom v4.3 (06.19.2023)\nCGDK2"));
                        } else if (DeviceModel.fromId(device.getDevId()) == DeviceModel.MJWSD05MMC) {
                            items.add(new FirmwareItem(R.raw.e_0026, "Original OTA v2.0.0 0026\nHW: V2.3"));
                            items.add(new FirmwareItem(R.raw.e_43, "Custom v4.3 (06.19.2023)\nMJWSD05MMC"));
                        } else return true;

                        // The storage entry uses resource id 0, which is never a valid resource
                        // id, so it is distinct from the bundled images.
                        items.add(new FirmwareItem(0, getString(R.string.load_from_storage)));

                        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setNegativeButton(android.R.string.cancel, null);
                        final FirmwareListAdapter adapter = new FirmwareListAdapter(this, items);
                        // The click handler receives the same list, so a tapped position maps to
                        // its FirmwareItem.
                        final DialogClickHandler clickHandler = new DialogClickHandler(2, this, items);
                        builder.setAdapter(adapter, clickHandler);
                        builder.create().show();
                    } else {
                        Dialogs.showMessage(requireActivity(), R.string.request_bt_enable);
                    }
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.getKey().equals(mikeyPref.getKey())) {
                final View content = getLayoutInflater().inflate(R.layout.key_editor, null);
                final EditText userField = content.findViewById(R.id.etU);
                final EditText passwordField = content.findViewById(R.id.etP);
                final EditText keyField = content.findViewById(R.id.etK);
                // The summary is either the stored bind key or the default text (see
                // updateKeySummary). A summary containing a space is taken to be the default text
                // and is not copied into the key field.
                if (!mikeyPref.getSummary().toString().contains(" ")) {
                    keyField.setText(mikeyPref.getSummary());
                }

                final Spinner spinner = content.findViewById(R.id.spinner);

                final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.title_pref_devicesettings_key);
                builder.setView(content);
                // No listener is set on the Fetch button here. AlertDialog buttons exist only once
                // the dialog is shown, which is when DialogShowListener runs with the dialog,
                // spinner and all fields.
                builder.setNeutralButton(R.string.fetch, null);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok,
                        new SaveCredentialsClickListener(this, preference, keyField, userField, passwordField));
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogShowListener(this, dialog, passwordField, userField, preference, keyField, spinner));
                dialog.show();
            } else return false;

            return true;
        }

        @Override
        public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (preference.getKey().equals(namePref.getKey())) {
                // The name is trimmed, and a blank name falls back to the name the Bluetooth
                // device reports.
                String name = ((String) newValue).trim();
                if (TextUtils.isEmpty(name)) {
                    name = activityRef.get().bluetoothDevice.getName();
                }
                // When both are empty the record's name is kept, but the record is still saved and
                // the change accepted.
                if (!TextUtils.isEmpty(name)) {
                    device.name = name;
                    // Also renames the live session's BleDevice, so views that read from
                    // DeviceManager show the new name without reloading.
                    DeviceManager.getInstance().getDevice(device.getMacUpper()).device.setName(device.name);
                    updateNameSummary();
                    final Context context = activityRef.get();
                    final String deviceMac = device.getMacUpper();
                    final ComponentName provider = new ComponentName(context, MyAppWidgetProvider.class);
                    final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                    // Redraws every home-screen widget whose configured MAC equals this device's
                    // upper-case MAC, skipping widgets bound to other devices.
                    final int[] appWidgetIds = widgetManager.getAppWidgetIds(provider);
                    AppLog.debug(context.getClass().getSimpleName(), "oks. size=" + appWidgetIds.length);
                    for (final int widgetId : appWidgetIds) {
                        final String widgetMac = WidgetConfigureActivity.getDeviceMac(context, widgetId);
                        AppLog.debug(context.getClass().getSimpleName(), "onClick: wid=" + widgetId + ", " + widgetMac);
                        if (deviceMac.equals(widgetMac)) {
                            MyAppWidgetProvider.updateAppWidget(context, widgetManager, widgetId,
                                    DeviceManager.getInstance().getDevice(deviceMac).device);
                        }
                    }
                }
            } else if (preference.getKey().equals(visibilityPref.getKey())) {
                // The switch is on when the device is visible, so hidden stores the inverse.
                device.hidden = !(Boolean) newValue;
            } else if (preference.getKey().equals(dewPointPref.getKey())) {
                device.gson.drewPointVisible = ((Boolean) newValue).booleanValue();
            } else {
                return false;
            }
            // Shared by all three branches; unknown keys have already returned false.
            saveDevice(device);
            return true;
        }

        /**
         * Shows the stored bind key as the summary, or the default text when there is no gson or
         * no key.
         */
        public final void updateKeySummary() {
            final GsonDb gson = device.gson;
            if (gson != null && !TextUtils.isEmpty(gson.bindKey)) {
                mikeyPref.setSummary(device.gson.bindKey);
            } else {
                mikeyPref.setSummary(R.string.summary_pref_devicesettings_key);
            }
        }

        /**
         * Shows the custom name, or the default hint when the name is empty.
         */
        public final void updateNameSummary() {
            if (TextUtils.isEmpty(device.name)) {
                namePref.setSummary(R.string.summary_device_name);
            } else {
                namePref.setSummary(device.name);
            }
        }

        /**
         * Starts an activation (firmware null) or a flash of the given image. It sets up the
         * progress dialog, submits per-block checksum work for flashing, then connects to the
         * device with EcdhHandshakeCallback.
         */
        public final void startFlashing(final boolean activateOnly, final byte[] firmware) {
            final int blocks;
            if (firmware == null) {
                blocks = 0;
            } else {
                // One block is 16 bytes, and a trailing partial block is not counted. For example,
                // a 65,540-byte image gives floor(4096.25) = 4096.
                blocks = (int) Math.floor(firmware.length / 16.0F);
            }
            (progressDialog = new ProgressDialog(getActivity())).setIndeterminate(blocks == 0);
            progressDialog.setCancelable(blocks == 0);
            final List<Future<?>> checksumTasks = new LinkedList<>();
            if (blocks > 0) {
                progressDialog.setTitle(R.string.loading);
                progressDialog.setProgressStyle(1);
                progressDialog.setMax(100);
                SystemClock.elapsedRealtime();
                // Submits blocks + 2 tasks, with indexes 0 to blocks + 1; for 4096 blocks that is
                // 4098 tasks. The futures are kept in submission order for the handshake callback.
                for (int block = 0; block <= blocks + 1; block++) {
                    checksumTasks.add(executor.submit(new BlockChecksumTask(this, firmware, block, blocks)));
                }
            } else {
                progressDialog.setMessage(getString(R.string.loading));
            }
            progressDialog.show();
            final BleManager connector = BleManager.getInstance();
            // Reset before connecting, so a cancel from an earlier session does not affect this
            // one.
            OtaStatus.cancelled = false;
            // 20 minutes is 1,200,000 ms, set as the connect timeout before connecting.
            final long timeout = TimeUnit.MINUTES.toMillis(20L);
            connector.setConnectOverTime(timeout <= 0L ? 100L : timeout);
            // The callback receives the mode, the block count and the checksum futures.
            connector.connect(device.getMacUpper(), new EcdhHandshakeCallback(this, activateOnly, blocks, checksumTasks));
        }

        /**
         * Validates a candidate image before asking the user to confirm flashing. Both kinds of
         * rejection show the same "wrong file" toast.
         */
        public final void confirmFirmware(final FragmentActivity activity, final byte[] firmware) {
            // Accept only images with the expected header whose declared size matches the file
            if (firmware != null && firmware.length >= 28
                    && Arrays.equals(Arrays.copyOfRange(firmware, 8, 12), new byte[]{75, 78, 76, 84})) {
                // The size field is a little-endian int at bytes 24–27. For example, a 65,536-byte
                // file needs those bytes to be 00 00 01 00.
                final int declaredSize = ByteBuffer.wrap(Arrays.copyOfRange(firmware, 24, 28)).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (firmware.length != declaredSize) {
                    Dialogs.makeToast(1, activity, activity.getString(R.string.warn_wrong, activity.getString(R.string.file))).show();
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.warn_flashing);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Confirming hands the validated image to DialogClickHandler in mode 0.
                builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(0, this, firmware));
                builder.create().show();
                return;
            }
            Dialogs.makeToast(1, activity, activity.getString(R.string.warn_wrong, activity.getString(R.string.file))).show();
        }

        @Override
        public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            setPreferencesFromResource(R.xml.preferences_devicesettings_home, rootKey);
            // Must run before any use of device, because this fragment may be created before the
            // activity has loaded it.
            DeviceSettingsActivity.ensureActivityRef(this);

            namePref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_name));
            namePref.setOnPreferenceChangeListener(this);
            if (!TextUtils.isEmpty(device.name)) {
                namePref.setText(device.name);
            }
            updateNameSummary();
            visibilityPref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_visibility));
            visibilityPref.setChecked(!device.isHidden());
            visibilityPref.setOnPreferenceChangeListener(this);
            offsetsPref = findPreference(getString(R.string.key_pref_devicesettings_offsets));
            findPreference(getString(R.string.key_pref_devicesettings_devinfo));
            updateOffsetSummary();
            kwgtPref = findPreference(getString(R.string.key_pref_devicesettings_kwgt));
            // Only the summary changes for free users; the KWGT row itself stays usable.
            if (!App.isProVersion()) {
                kwgtPref.setSummary(R.string.warn_kwgt);
            }

            // The model id comes from the stored record. If the record has 0, it falls back to the
            // device seen by the live session.
            int devId = device == null ? 0 : device.getDevId();
            final BleDevice dev;
            if (devId == 0 && device != null) {
                dev = DeviceManager.getInstance().getDevice(device.getMacUpper()).device;
                if (dev != null) {
                    devId = dev.getDeviceId();
                }
            } else {
                dev = null;
            }
            // An id still 0 after the fallback is reported with the stored MAC and, when present,
            // the live device's name, id and address.
            if (devId == 0 && device != null) {
                FirebaseCrashlytics.getInstance().log("imac=" + device.getMacUpper());
                if (dev != null) {
                    FirebaseCrashlytics.getInstance().log("pmac=" + dev.getName());
                    FirebaseCrashlytics.getInstance().log("pid=" + dev.getDeviceId());
                    FirebaseCrashlytics.getInstance().log("pmac=" + dev.getAddress());
                }
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Wrong id"));
            }

            dewPointPref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_dewpoint));

            // The listed models lose the dew-point row; the others show the stored flag and report
            // changes here.
            if (DeviceModel.fromId(devId) == DeviceModel.HHCCJCY01 ||
                    DeviceModel.fromId(devId) == DeviceModel.HHCCPOT002 ||
                    DeviceModel.fromId(devId) == DeviceModel.GCLS002) {
                getPreferenceScreen().removePreference(dewPointPref);
            } else {
                dewPointPref.setChecked(device.gson != null && device.gson.isDrewPointVisible());
                dewPointPref.setOnPreferenceChangeListener(this);
            }

            thingspeakPref = findPreference(getString(R.string.key_pref_devicesettings_thingspeak));
            // Each service summary reads only its enable flag; a missing gson shows "disabled".
            final boolean isThSEnabled = device.gson != null && device.gson.getThingSpeak().isEnabled();
            thingspeakPref.setSummary(isThSEnabled ? R.string.enabled : R.string.disabled);
            emailPref = findPreference(getString(R.string.key_pref_devicesettings_email));
            final boolean isEmailEnabled = device.gson != null && device.gson.alertEmail.enable;
            emailPref.setSummary(isEmailEnabled ? R.string.enabled : R.string.disabled);
            notifPref = findPreference(getString(R.string.key_pref_devicesettings_notif));
            final boolean isNotifEnabled = device.gson != null && device.gson.alertNotif.enable;
            notifPref.setSummary(isNotifEnabled ? R.string.enabled : R.string.disabled);
            pushoverPref = findPreference(getString(R.string.key_pref_devicesettings_pushover));
            final boolean isPOEnabled = device.gson != null && device.gson.alertPushover.enable;
            pushoverPref.setSummary(isPOEnabled ? R.string.enabled : R.string.disabled);
            pushbulletPref = findPreference(getString(R.string.key_pref_devicesettings_pushbullet));
            final boolean isPBEnabled = device.gson != null && device.gson.alertPushbullet.enable;
            pushbulletPref.setSummary(isPBEnabled ? R.string.enabled : R.string.disabled);
            smsPref = findPreference(getString(R.string.key_pref_devicesettings_sms));
            smsPref.setEnabled(false);
            // SMS alerts are switched off for everyone here, whatever the stored settings say.
            smsPref.setSummary("Disabled due to Google policy changes");
            mikeyPref = findPreference(getString(R.string.key_pref_devicesettings_mikey));
            updateKeySummary();
            // The key row stays only for the listed models, or when the live device reports
            // encrypted data.
            if (DeviceModel.fromId(devId) != DeviceModel.LYWSD03MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.XMWSDJ04MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.MJWSD05MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.MHO_C401 &&
                    DeviceModel.fromId(devId) != DeviceModel.CGG1_ENCRYPTED &&
                    DeviceModel.fromId(devId) != DeviceModel.CGG1 &&
                    DeviceModel.fromId(devId) != DeviceModel.QINGPING_CGG1 &&
                    DeviceModel.fromId(devId) != DeviceModel.CGDK2 &&
                    (dev == null || !dev.isEncrypted())) {
                getPreferenceScreen().removePreference(mikeyPref);
            }

            activatePref = findPreference(getString(R.string.key_pref_devicesettings_activate));
            // A lock icon marks these actions as pro-only. onPreferenceTreeClick checks for a null
            // icon before running them.
            if (!App.isProVersion()) {
                activatePref.setIcon(R.drawable.ic_lock_24dp);
            }
            flashPref = findPreference(getString(R.string.key_pref_devicesettings_flash));
            if (!App.isProVersion()) {
                flashPref.setIcon(R.drawable.ic_lock_24dp);
            }

            // Activation and flashing are offered only for the six models listed here.
            if (DeviceModel.fromId(devId) != DeviceModel.LYWSD03MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.XMWSDJ04MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.MJWSD05MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.MHO_C401 &&
                    DeviceModel.fromId(devId) != DeviceModel.CGG1 &&
                    DeviceModel.fromId(devId) != DeviceModel.QINGPING_CGG1) {
                getPreferenceScreen().removePreference(activatePref);
                getPreferenceScreen().removePreference(flashPref);
            }

            clockSyncPref = findPreference(getString(R.string.key_pref_devicesettings_clock_sync));
            clockReadPref = findPreference(getString(R.string.key_pref_devicesettings_clock_read));

            if (device != null) {
                // Clock rows are removed when the live session lacks the clock characteristic and
                // the model does not declare time sync support.
                final boolean noTimeSync = !DeviceManager.getInstance()
                        .getOrAddDevice(device.getMacUpper())
                        .hasCharacteristic("ebe0ccb7-7a0a-4b0c-8a1a-6ff2997da3a6")
                        && !DeviceModel.fromId(devId).isTimeSyncSupported();
                if (noTimeSync) {
                    getPreferenceScreen().removePreference(clockSyncPref);
                    getPreferenceScreen().removePreference(clockReadPref);
                } else {
                    // The key is "ts_" plus the MAC without colons; for example, AA:BB:CC:DD:EE:FF
                    // gives "ts_AABBCCDDEEFF".
                    final String clockSyncSummaryKey = "ts_" + device.getMacUpper().replaceAll(":", "");
                    // A positive stored value means a sync has already happened, and only then is
                    // clock sync locked for free users.
                    final boolean synced = Preferences.getDefaultPreferences().getLong(clockSyncSummaryKey, 0L) > 0L;
                    if (!App.isProVersion() && synced) {
                        clockSyncPref.setIcon(R.drawable.ic_lock_24dp);
                    }
                    // The characteristic was found although the model says time sync is
                    // unsupported, so the mismatch is reported to the crash log.
                    if (!DeviceModel.fromId(devId).isTimeSyncSupported() && devId != 0) {
                        logSensorError(dev, "Time sync seems to be supported");
                    }
                }
            }

            historyPref = findPreference(getString(R.string.key_pref_devicesettings_history));
            historyClearPref = findPreference(getString(R.string.key_pref_devicesettings_history_clear));
            // History rows appear when the session has the history characteristic or the model
            // supports time sync. Free users see both rows locked.
            if (device != null && (DeviceManager.getInstance().getOrAddDevice(device.getMacUpper())
                    .hasCharacteristic("EBE0CCBC-7A0A-4B0C-8A1A-6FF2997DA3A6") ||
                    DeviceModel.fromId(devId).isTimeSyncSupported())) {
                if (!App.isProVersion()) {
                    historyPref.setIcon(R.drawable.ic_lock_24dp);
                    historyClearPref.setIcon(R.drawable.ic_lock_24dp);
                }
                if (!DeviceModel.fromId(devId).isTimeSyncSupported() && devId != 0) {
                    // Reports the same characteristic-versus-model mismatch as for the clock rows.
                    logSensorError(dev, "History sync seems to be supported");
                }
            } else {
                getPreferenceScreen().removePreference(historyPref);
                getPreferenceScreen().removePreference(historyClearPref);
            }

            // Background advert monitoring reflects the stored flag. Changes go to
            // AdvertCheckChangeListener, not to this fragment.
            final SwitchPreferenceCompat advertPref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_advert_monitoring));
            advertPref.setChecked(device.gson.isBackgroundAdvertiseCheck());
            advertPref.setOnPreferenceChangeListener(new AdvertCheckChangeListener(28));

            final SwitchPreferenceCompat batteryCheckPref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_battery_service));
            final GattSession gattSession = DeviceManager.getInstance().getOrAddDevice(device.getMacUpper());
            final int recordDevId = device.getDevId();
            final BleDevice sessionDevice = gattSession.device;
            final DeviceModel sessionModel = DeviceModel.fromId(sessionDevice == null ? 0 : sessionDevice.getDeviceId());
            // Battery service is offered only on LYWSD02 with a recent enough firmware revision
            final boolean batteryServiceSupported;
            // The model is matched against both the live session device and the stored record.
            if (sessionModel == DeviceModel.LYWSD02 || recordDevId == DeviceModel.LYWSD02.getId()) {
                // With no cached values yet the row is offered. With cached values but no firmware
                // revision it is hidden. Otherwise the version check decides, and an inconclusive
                // (null) result also allows it.
                if (gattSession.hasCharacteristicValues()) {
                    final boolean hasValues = gattSession.hasCharacteristicValues();
                    final LiveData values = gattSession.characteristicValues;
                    if (!(hasValues && ((HashMap) values.getValue()).containsKey(BleUuids.firmwareRevisionString))) {
                        batteryServiceSupported = false;
                    } else {
                        final Boolean versionOk = GattSession.isVersionOlderThan(1001200085,
                                new String((byte[]) ((HashMap) values.getValue()).get(BleUuids.firmwareRevisionString)));
                        batteryServiceSupported = versionOk == null || versionOk;
                    }
                } else {
                    batteryServiceSupported = true;
                }
            } else {
                batteryServiceSupported = false;
            }

            if (device != null) {
                if (batteryServiceSupported) {
                    // With the global GATT option off, the switch shows off whatever the device's
                    // own setting is.
                    if (Preferences.isThbGattEnabled()) {
                        final GsonDb gson = device.gson;
                        batteryCheckPref.setChecked(gson != null && gson.isBattCheckWithService());
                    } else {
                        batteryCheckPref.setChecked(false);
                    }
                    batteryCheckPref.setOnPreferenceChangeListener(new BatteryCheckListener(this));
                } else {
                    getPreferenceScreen().removePreference(batteryCheckPref);
                    final GsonDb gson = device.gson;
                    if (gson != null) {
                        // Clears the stored battery-check choice for devices without the service.
                        // Only a later saveDevice persists this.
                        gson.battCheck = null;
                    }
                }
            } else {
                getPreferenceScreen().removePreference(batteryCheckPref);
            }

            // Both login URLs come from remote config and pass through PaymentStatus.resolve. They
            // are stored on the activity for the login requests.
            activityRef.get().loginUrl = RemoteConfigManager.getString("xau1");
            activityRef.get().loginUrl = PaymentStatus.resolve(activityRef.get().loginUrl);
            activityRef.get().loginAuthUrl = RemoteConfigManager.getString("xau2");
            activityRef.get().loginAuthUrl = PaymentStatus.resolve(activityRef.get().loginAuthUrl);
        }

        /**
         * Entry in the firmware picker: a raw resource holding the image, or 0 for "load from
         * storage", plus its list label.
         */
        public static final class FirmwareItem {
            public final int rawResId;
            public final String label;

            public FirmwareItem(final int rawResId, final String label) {
                this.rawResId = rawResId;
                this.label = label;
            }
        }
    }

    /**
     * Per-device storage options (readings, battery, save period) with database reset and device
     * deletion. Values are kept in device.gson.dbSettings, which is created the first time one
     * changes.
     */
    public static class DatabaseSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        public SwitchPreferenceCompat storePref;
        public SwitchPreferenceCompat storeBattPref;
        public ListPreference savePeriodPref;

        /**
         * Sets both switches on as a default, disables each one whose global storage option is
         * off, then applies the device's own non-null settings. For example, with no dbSettings
         * both switches show on and the period keeps its stored value.
         */
        public final void refreshSettings() {
            storePref.setChecked(true);
            storeBattPref.setChecked(true);
            storePref.setEnabled(Preferences.getBoolean(App.getApp().getString(R.string.key_pref_store), true));
            storeBattPref.setEnabled(Preferences.getBoolean(App.getApp().getString(R.string.key_pref_store_batt), true));

            final GsonDatabaseSettings dbSettings = device.gson.dbSettings;
            if (dbSettings == null) {
                return;
            }
            final Boolean tempAndHum = dbSettings.tempAndHum;
            if (tempAndHum != null) {
                storePref.setChecked(tempAndHum);
            }
            final Boolean bat = device.gson.dbSettings.bat;
            if (bat != null) {
                storeBattPref.setChecked(bat);
            }
            final Long interval = device.gson.dbSettings.interval;
            if (interval != null) {
                // The list stores values as strings, so the interval is matched by its text.
                savePeriodPref.setValue(String.valueOf(interval));
            }
        }

        @Override
        public final boolean onPreferenceTreeClick(final Preference preference) {
            // Reset and delete each ask for confirmation. The listeners run only on OK, and the
            // tap is reported as handled.
            if (preference.getKey().equals(getString(R.string.key_pref_db_reset))) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.title_db_reset);
                builder.setMessage(R.string.summary_db_reset_for_device);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new DatabaseResetClickListener(this));
                builder.create().show();
                return true;
            }
            if (preference.getKey().equals(getString(R.string.key_pref_device_delete))) {
                final FragmentActivity activity = requireActivity();
                final String deviceMac = DeviceSettingsActivity.device.getMacUpper();
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.title_device_delete);
                builder.setMessage(R.string.summary_device_delete);
                builder.setNegativeButton(R.string.cancel, null);
                // Deletion receives the activity and the upper-case MAC, read when the dialog
                // opens.
                builder.setPositiveButton(android.R.string.ok, new DeleteDeviceListener(activity, deviceMac));
                builder.create().show();
                return true;
            }

            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (preference.getKey().equals(storePref.getKey())) {
                if (device.gson.dbSettings == null) {
                    device.gson.dbSettings = new GsonDatabaseSettings();
                }
                device.gson.dbSettings.tempAndHum = (Boolean) newValue;
                saveDevice(device);
                refreshSettings();
                return true;
            } else if (preference.getKey().equals(storeBattPref.getKey())) {
                if (device.gson.dbSettings == null) {
                    device.gson.dbSettings = new GsonDatabaseSettings();
                }
                device.gson.dbSettings.bat = (Boolean) newValue;
                saveDevice(device);
                refreshSettings();
                return true;
            } else if (preference.getKey().equals(savePeriodPref.getKey())) {
                if (device.gson.dbSettings == null) {
                    device.gson.dbSettings = new GsonDatabaseSettings();
                }
                // The list values must parse as whole numbers, or Long.valueOf throws.
                device.gson.dbSettings.interval = Long.valueOf((String) newValue);
                saveDevice(device);
                refreshSettings();
                return true;
            }
            return false;
        }

        @Override
        public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            setPreferencesFromResource(R.xml.preferences_devicesettings_database, rootKey);

            // Restores activity and device state before refreshSettings reads device.gson.
            DeviceSettingsActivity.ensureActivityRef(this);

            storePref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_store));
            storeBattPref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_store_batt));
            savePeriodPref = (ListPreference) findPreference(getString(R.string.key_pref_db_save_period));

            refreshSettings();

            // Listeners are attached after the initial refresh, so setting initial values does not
            // trigger saves.
            storePref.setOnPreferenceChangeListener(this);
            storeBattPref.setOnPreferenceChangeListener(this);
            savePeriodPref.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Edits one alert channel for the device: email, app notification, SMS, Pushover or
     * Pushbullet, chosen by the "key" argument. Shared switches and threshold dialogs write to the
     * chosen GsonAlert, and channel-only categories for the other types are removed.
     */
    public static class AlertSettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        public static final String TAG = DeviceSettingsActivity.ThingSpeakSettingsFragment.class.getSimpleName();

        public Preference emailSenderPref;
        /**
         * The GsonAlert object inside device.gson that this screen edits. Changes here change the
         * record directly and are then saved.
         */
        public GsonAlert alert;
        public Preference humValuesPref;
        public Preference emailTestPref;
        public float minValue;
        public SwitchPreferenceCompat enablePref;
        public Preference batValuePref;
        public SwitchPreferenceCompat tempEnablePref;
        public SwitchPreferenceCompat humEnablePref;
        public EditTextPreference emailReceiverPref;
        /**
         * Google account chosen in the picker. AuthTokenTask copies it into the alert's sender
         * address once a token is obtained.
         */
        public String authAccount;
        public float maxValue;
        public EditTextPreference pushbulletChannelPref;
        public Preference tempValuesPref;
        public EditTextPreference pushoverUserPref;
        public EditTextPreference smsReceiverPref;
        public EditTextPreference pushoverTokenPref;
        public SwitchPreferenceCompat batEnablePref;
        public EditTextPreference pushbulletKeyPref;

        /**
         * The key must be one of the alert preference keys; onCreatePreferences matches it against
         * them to pick the alert.
         */
        public static AlertSettingsFragment newInstance(final String key) {
            final AlertSettingsFragment fragment = new AlertSettingsFragment();
            final Bundle args = new Bundle();
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            // Cancelled or failed results only log and skip the superclass call.
            if (resultCode != Activity.RESULT_OK) {
                AppLog.error(TAG, "onActivityResult rc=" + requestCode + ", result=" + resultCode, null);
                return;
            }
            AppLog.debug(TAG, "onActivityResult rc=" + requestCode + ", result=" + resultCode);
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 5:
                    // The picker returns the chosen name in the "authAccount" extra. Case 5 then
                    // falls through to case 8, so both a new pick and a returned consent screen
                    // start token retrieval.
                    this.authAccount = data.getStringExtra("authAccount");
                case 8:
                    // Token retrieval only happens for an email alert.
                    if (alert instanceof GsonAlertEmail) {
                        new AuthTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authAccount);
                    }
                    break;
                default:
                    AppLog.debug(TAG, "onActivityResult: unknown code");
            }
        }

        @Override
        public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            inflater.inflate(R.menu.menu_help, menu);
        }

        @Override
        public final boolean onOptionsItemSelected(final MenuItem item) {
            // Shows help text for the current alert type as HTML with clickable links. An alert of
            // no known type records a non-fatal error and shows an empty dialog.
            if (item.getItemId() == R.id.action_help) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View content = View.inflate(getActivity(), R.layout.dialog_device_settings_help, null);
                final TextView textView = content.findViewById(R.id.text);
                final String text;
                if (alert instanceof GsonAlertPushover) {
                    text = getString(R.string.help_pushover);
                } else if (alert instanceof GsonAlertPushbullet) {
                    text = getString(R.string.help_pushbullet);
                } else if (alert instanceof GsonAlertEmail) {
                    text = getString(R.string.help_email);
                } else if (alert instanceof GsonAlertSms) {
                    text = getString(R.string.help_sms);
                } else if (alert instanceof GsonAlertNotif) {
                    text = getString(R.string.help_notif);
                } else {
                    final RuntimeException e = new RuntimeException("no help");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    text = "";
                }
                final Spanned helpText;
                // HtmlCompat with legacy mode is used from API 24; older releases fall back to
                // Html.fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    helpText = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
                } else {
                    helpText = Html.fromHtml(text);
                }
                textView.setText(helpText);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setTitle(R.string.help);
                builder.setView(content);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public final void onRequestPermissionsResult(
                final int requestCode,
                final String[] permissions,
                final int[] grantResults
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Code 6 is the SMS permission request; when it is granted (result 0), the enable
            // switch is turned on.
            if (requestCode == 6 && grantResults.length > 0 && grantResults[0] == 0) {
                enablePref.setChecked(true);
            }
        }

        @Override
        public final void onResume() {
            super.onResume();

            // The subtitle names the alert type; 0 is the fallback when the alert matches none of
            // the five types.
            final int title = alert instanceof GsonAlertEmail ? R.string.email
                    : alert instanceof GsonAlertNotif ? R.string.notification
                    : alert instanceof GsonAlertPushbullet ? R.string.pushbullet
                    : alert instanceof GsonAlertPushover ? R.string.pushover
                    : alert instanceof GsonAlertSms ? R.string.sms : 0;
            ((DeviceSettingsActivity) requireActivity()).getSupportActionBar().setSubtitle(title);
        }

        /**
         * Shows the SMS number, or "not set" when it is empty.
         */
        public final void updateSmsSummary() {
            if (TextUtils.isEmpty(device.gson.alertSms.toNumber)) {
                smsReceiverPref.setSummary(R.string.notset);
            } else {
                smsReceiverPref.setSummary(device.gson.alertSms.toNumber);
            }
        }

        /**
         * Builds "alert if" text from the humidity bounds, leaving out 0 and 100 because those
         * mean no bound. For example, 30 and 70 give "<30% <and> >70%", while 30 and 100 give only
         * "<30%".
         */
        public final void updateHumSummary() {
            final StringBuilder summary = new StringBuilder();
            if (alert != null && alert.hasHumAlert()) {
                if (alert.hum_min != 0) {
                    summary.append("<").append(alert.hum_min).append("%");
                }
                if (alert.hum_max != 100) {
                    if (summary.length() > 0) {
                        summary.append(" ").append(getString(R.string.text_and)).append(" ");
                    }
                    summary.append(">").append(alert.hum_max).append("%");
                }
            }

            if (summary.length() > 0) {
                humValuesPref.setSummary(String.format("%s %s", getString(R.string.alertif), summary));
            } else {
                humValuesPref.setSummary(getString(R.string.notset));
            }
        }

        @Override
        public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (preference.getKey().equals(enablePref.getKey())) {
                final boolean enable = (Boolean) newValue;
                if (enable) {
                    if (!App.isProVersion()) {
                        final String message = getString(R.string.needed, getString(R.string.sku_title_pro));
                        Dialogs.makeToast(0, preference.getContext(), message).show();
                        enablePref.setChecked(false);
                        return false;
                    }
                    if ((alert instanceof GsonAlertSms) && ContextCompat.checkSelfPermission(
                            PermissionChecker.InstanceHolder.INSTANCE.context,
                            "android.permission.SEND_SMS") != 0) {
                        enablePref.setChecked(false);
                        return false;
                    }
                }
                // Disabling is always accepted; enabling gets here only after the checks above.
                alert.enable = enable;
                saveDevice(device);
                return true;
            } else if (preference.getKey().equals(tempEnablePref.getKey())) {
                alert.enable_temp = (Boolean) newValue;
                saveDevice(device);
                return true;
            } else if (preference.getKey().equals(humEnablePref.getKey())) {
                alert.enable_hum = (Boolean) newValue;
                saveDevice(device);
                return true;
            } else if (preference.getKey().equals(batEnablePref.getKey())) {
                alert.enable_bat = (Boolean) newValue;
                saveDevice(device);
                return true;
            } else if (preference.getKey().equals(emailReceiverPref.getKey())) {
                final String value = (String) newValue;
                // An address that fails the pattern is not stored, but true is still returned. The
                // text field keeps what was typed, while the alert and summary stay unchanged.
                if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    if (alert instanceof GsonAlertEmail) {
                        final GsonAlertEmail alertEmail = (GsonAlertEmail) alert;
                        alertEmail.toAddress = value;
                        emailReceiverPref.setSummary(value);
                        saveDevice(device);
                    }
                }
                return true;
            } else if (preference.getKey().equals(smsReceiverPref.getKey())) {
                final String value = (String) newValue;
                // The direct cast holds because this listener is registered only when the alert is
                // the SMS type.
                final GsonAlertSms alertSms = (GsonAlertSms) alert;
                alertSms.toNumber = value;
                saveDevice(device);
                updateSmsSummary();
                return true;
            } else if (preference.getKey().equals(pushoverTokenPref.getKey())) {
                final String value = (String) newValue;
                if (alert instanceof GsonAlertPushover) {
                    final GsonAlertPushover alertPushover = (GsonAlertPushover) alert;
                    alertPushover.token = value;
                    pushoverTokenPref.setSummary(value);
                    saveDevice(device);
                }
                return true;
            } else if (preference.getKey().equals(pushoverUserPref.getKey())) {
                final String value = (String) newValue;
                if (alert instanceof GsonAlertPushover) {
                    final GsonAlertPushover alertPushover = (GsonAlertPushover) alert;
                    alertPushover.user = value;
                    pushoverUserPref.setSummary(value);
                    saveDevice(device);
                }
                return true;
            } else if (preference.getKey().equals(pushbulletKeyPref.getKey())) {
                final String value = (String) newValue;
                if (alert instanceof GsonAlertPushbullet) {
                    final GsonAlertPushbullet alertPushbullet = (GsonAlertPushbullet) alert;
                    alertPushbullet.apiKey = value;
                    pushbulletKeyPref.setSummary(value);
                    saveDevice(device);
                }
                return true;
            } else if (preference.getKey().equals(pushbulletChannelPref.getKey())) {
                final String value = (String) newValue;
                if (alert instanceof GsonAlertPushbullet) {
                    final GsonAlertPushbullet alertPushbullet = (GsonAlertPushbullet) alert;
                    alertPushbullet.channel = value;
                    pushbulletChannelPref.setSummary(value);
                    saveDevice(device);
                }
                return true;
            }
            return false;
        }

        /**
         * A battery threshold of 0 means unset. For example, 20 gives "<alert if> <20%".
         */
        public final void updateBatSummary() {
            if (alert == null || alert.bat == 0) {
                batValuePref.setSummary(getString(R.string.notset));
            } else {
                final StringBuilder summary = new StringBuilder(getString(R.string.alertif));
                summary.append(" <").append(alert.bat).append("%");
                batValuePref.setSummary(summary);
            }
        }

        @Override
        public final boolean onPreferenceClick(final Preference preference) {
            if (preference.getKey().equals(emailSenderPref.getKey())) {
                // Limiting the type to "com.google" lists only Google accounts, and the picker
                // shows even when there is just one. Request code 5 returns through
                // onActivityResult.
                final List<String> accountTypes = Collections.singletonList("com.google");
                final AccountPicker.AccountChooserOptions options = new AccountPicker.AccountChooserOptions.Builder()
                        .setAllowableAccountsTypes(accountTypes)
                        .setAlwaysShowAccountPicker(true)
                        .build();
                final Intent intent = AccountPicker.newChooseAccountIntent(options);
                startActivityForResult(intent, 5);
            } else if (preference.getKey().equals(emailTestPref.getKey())) {
                String error = null;
                // Summaries hold the addresses or the "not set" text, which fails the pattern.
                // Both must be valid before sending.
                if (!Patterns.EMAIL_ADDRESS.matcher(emailSenderPref.getSummary()).matches()) {
                    error = getString(R.string.warn_wrong, getString(R.string.title_pref_devicesettings_email_sender).toLowerCase());
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailReceiverPref.getSummary()).matches()) {
                    error = getString(R.string.warn_wrong, getString(R.string.title_pref_devicesettings_email_receiver).toLowerCase());
                }
                if (error != null) {
                    Dialogs.makeToast(0, requireActivity(), error).show();
                    return true;
                }
                final FragmentActivity activity = getActivity();
                final DeviceRecord record = device;
                final String subject = getString(R.string.app_name) + " email test subject";
                final String text = "" + new Date();
                final CrashHandler crashHandler = new CrashHandler(this);
                final String[] alertTypes = MyService.SCAN_NAME_PATTERNS;
                // The test email is sent on its own thread with the current date as its text. The
                // crash handler is set before start, so an uncaught error goes to CrashHandler
                // instead of the default handler.
                final Thread emailSendThread = new EmailSendTask(record, activity, subject, text);
                emailSendThread.setUncaughtExceptionHandler(crashHandler);
                emailSendThread.start();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View content = View.inflate(getActivity(), R.layout.dialog_device_settings_range, null);
                final RangeSeekBar seekBar;
                // Battery uses its own seek bar, while temperature and humidity share the other.
                if (preference.getKey().equals(batValuePref.getKey())) {
                    seekBar = content.findViewById(R.id.seekbar1);
                } else {
                    seekBar = content.findViewById(R.id.seekbar0);
                }
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setIndicatorTextDecimalFormat("0");
                if (preference.getKey().equals(tempValuesPref.getKey())) {
                    builder.setTitle(R.string.title_pref_devicesettings_alert_temp);
                    // Mode 2 gives two thumbs for a range, and mode 1 below gives a single thumb.
                    seekBar.setSeekBarMode(2);
                    // Temperature spans −25 to 100. Missing bounds start at those ends, which
                    // updateTempSummary treats as no bound.
                    seekBar.setRange(-25f, 100f, seekBar.getMinInterval());
                    final float tempMin = alert.temp_min != null ? alert.temp_min : -25f;
                    final float tempMax = alert.temp_max != null ? alert.temp_max : 100f;
                    seekBar.setProgress(tempMin, tempMax);
                } else if (preference.getKey().equals(humValuesPref.getKey())) {
                    builder.setTitle(R.string.title_pref_devicesettings_alert_hum);
                    seekBar.setSeekBarMode(2);
                    seekBar.setRange(0f, 100f, seekBar.getMinInterval());
                    final float humMin = alert.hum_min != null ? alert.hum_min : 0f;
                    final float humMax = alert.hum_max != null ? alert.hum_max : 100f;
                    seekBar.setProgress(humMin, humMax);
                } else {
                    builder.setTitle(R.string.title_pref_devicesettings_alert_bat);
                    seekBar.setSeekBarMode(1);
                    seekBar.setRange(0f, 100f, seekBar.getMinInterval());
                    seekBar.setProgress(alert.bat);
                }
                builder.setView(content);
                builder.setNegativeButton(R.string.cancel, null);
                seekBar.setOnRangeChangedListener(new ThresholdRangeListener(this));
                // The range listener tracks thumb moves, and the OK listener applies them for the
                // tapped preference.
                builder.setPositiveButton(android.R.string.ok, new PreferenceRangeClickListener(this, preference));
                builder.create().show();
            }
            return true;
        }

        /**
         * Same scheme as updateHumSummary, with −25 and 100 as the no-bound ends and the app's
         * temperature unit as the suffix. For example, min 5 and max 100 give only the lower-bound
         * part.
         */
        public final void updateTempSummary() {
            final StringBuilder summary = new StringBuilder();
            if (alert != null && alert.hasTempAlert()) {
                if (alert.temp_min != -25) {
                    summary.append("<").append(alert.temp_min).append(App.getTemperatureUnit());
                }
                if (alert.temp_max != 100) {
                    if (summary.length() > 0) {
                        summary.append(" ").append(getString(R.string.text_and)).append(" ");
                    }
                    summary.append(">").append(alert.temp_max).append(App.getTemperatureUnit());
                }
            }

            if (summary.length() > 0) {
                tempValuesPref.setSummary(String.format("%s %s", getString(R.string.alertif), summary));
            } else {
                tempValuesPref.setSummary(getString(R.string.notset));
            }
        }

        @Override
        public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            setPreferencesFromResource(R.xml.preferences_devicesettings_alert, rootKey);

            // Restores device before any device.gson access below.
            DeviceSettingsActivity.ensureActivityRef(this);

            final PreferenceCategory catEmail = (PreferenceCategory) findPreference(getString(R.string.key_pref_cat_email));
            final PreferenceCategory catSms = (PreferenceCategory) findPreference(getString(R.string.key_pref_cat_sms));
            final PreferenceCategory catPushover = (PreferenceCategory) findPreference(getString(R.string.key_pref_cat_pushover));
            final PreferenceCategory catPushbullet = (PreferenceCategory) findPreference(getString(R.string.key_pref_cat_pushbullet));
            enablePref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_alert_enable));
            emailSenderPref = findPreference(getString(R.string.key_pref_devicesettings_email_sender));
            emailReceiverPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_email_receiver));
            smsReceiverPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_sms_receiver));
            pushoverTokenPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_pushover_token));
            pushoverUserPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_pushover_user));
            pushbulletKeyPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_pushbullet_apikey));
            pushbulletChannelPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_pushbullet_channel));
            emailTestPref = findPreference(getString(R.string.key_pref_devicesettings_alert_email_test));
            emailTestPref.setOnPreferenceClickListener(this);
            if (getArguments() != null) {
                final String key = getArguments().getString("key");
                if (getString(R.string.key_pref_devicesettings_email).equals(key)) {
                    if (!App.isProVersion()) {
                        enablePref.setIcon(R.drawable.ic_lock_24dp);
                    }
                    alert = device.gson.alertEmail;
                    emailSenderPref.setOnPreferenceClickListener(this);
                    if (TextUtils.isEmpty(device.gson.alertEmail.fromAddress)) {
                        emailSenderPref.setSummary(R.string.notset);
                    } else {
                        emailSenderPref.setSummary(device.gson.alertEmail.fromAddress);
                    }
                    if (TextUtils.isEmpty(device.gson.alertEmail.toAddress)) {
                        emailReceiverPref.setSummary(R.string.notset);
                    } else {
                        emailReceiverPref.setSummary(device.gson.alertEmail.toAddress);
                    }

                    // Each channel wires only its own fields, so the receiver listeners run only
                    // for a matching alert type.
                    emailReceiverPref.setOnPreferenceChangeListener(this);
                } else if (getString(R.string.key_pref_devicesettings_notif).equals(key)) {
                    alert = device.gson.alertNotif;
                } else if (getString(R.string.key_pref_devicesettings_sms).equals(key)) {
                    if (!App.isProVersion()) {
                        enablePref.setIcon(R.drawable.ic_lock_24dp);
                    }
                    alert = device.gson.alertSms;
                    updateSmsSummary();
                    smsReceiverPref.setOnPreferenceChangeListener(this);
                } else if (getString(R.string.key_pref_devicesettings_pushover).equals(key)) {
                    if (!App.isProVersion()) {
                        enablePref.setIcon(R.drawable.ic_lock_24dp);
                    }
                    alert = device.gson.alertPushover;
                    if (TextUtils.isEmpty(device.gson.alertPushover.token)) {
                        pushoverTokenPref.setSummary(R.string.notset);
                    } else {
                        pushoverTokenPref.setSummary(device.gson.alertPushover.token);
                    }
                    if (TextUtils.isEmpty(device.gson.alertPushover.user)) {
                        pushoverUserPref.setSummary(R.string.notset);
                    } else {
                        pushoverUserPref.setSummary(device.gson.alertPushover.user);
                    }

                    pushoverTokenPref.setOnPreferenceChangeListener(this);
                    pushoverUserPref.setOnPreferenceChangeListener(this);
                } else if (getString(R.string.key_pref_devicesettings_pushbullet).equals(key)) {
                    if (!App.isProVersion()) {
                        enablePref.setIcon(R.drawable.ic_lock_24dp);
                    }
                    alert = device.gson.alertPushbullet;
                    if (TextUtils.isEmpty(device.gson.alertPushbullet.apiKey)) {
                        pushbulletKeyPref.setSummary(R.string.notset);
                    } else {
                        pushbulletKeyPref.setSummary(device.gson.alertPushbullet.apiKey);
                    }
                    if (TextUtils.isEmpty(device.gson.alertPushbullet.channel)) {
                        pushbulletChannelPref.setSummary(R.string.notset);
                    } else {
                        pushbulletChannelPref.setSummary(device.gson.alertPushbullet.channel);
                    }

                    pushbulletKeyPref.setOnPreferenceChangeListener(this);
                    pushbulletChannelPref.setOnPreferenceChangeListener(this);
                } else
                    AppLog.error(TAG, "key_pref_devicesettings_notif: key error", null);
            }

            // Categories belonging to other alert types are removed, so only the chosen channel's
            // fields remain.
            if (!(alert instanceof GsonAlertEmail)) {
                getPreferenceScreen().removePreference(catEmail);
            }
            if (!(alert instanceof GsonAlertSms)) {
                getPreferenceScreen().removePreference(catSms);
            }
            if (!(alert instanceof GsonAlertPushover)) {
                getPreferenceScreen().removePreference(catPushover);
            }
            if (!(alert instanceof GsonAlertPushbullet)) {
                getPreferenceScreen().removePreference(catPushbullet);
            }

            tempEnablePref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_alert_temp_enable));
            humEnablePref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_alert_hum_enable));
            batEnablePref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_alert_bat_enable));

            // The switches show the stored flags before listeners are attached, so the initial
            // values cause no save.
            enablePref.setChecked(alert.enable);
            tempEnablePref.setChecked(alert.enable_temp);
            humEnablePref.setChecked(alert.enable_hum);
            batEnablePref.setChecked(alert.enable_bat);

            enablePref.setOnPreferenceChangeListener(this);
            tempEnablePref.setOnPreferenceChangeListener(this);
            humEnablePref.setOnPreferenceChangeListener(this);
            batEnablePref.setOnPreferenceChangeListener(this);

            tempValuesPref = findPreference(getString(R.string.key_pref_devicesettings_alert_temp_values));
            humValuesPref = findPreference(getString(R.string.key_pref_devicesettings_alert_hum_values));
            batValuePref = findPreference(getString(R.string.key_pref_devicesettings_alert_bat_value));

            tempValuesPref.setOnPreferenceClickListener(this);
            humValuesPref.setOnPreferenceClickListener(this);
            batValuePref.setOnPreferenceClickListener(this);

            updateTempSummary();
            updateHumSummary();
            updateBatSummary();

            setHasOptionsMenu(true);
        }

        /**
         * Fetches an OAuth token with the mail-send scope for the chosen account, off the main
         * thread. If the user must grant consent, it starts the consent screen with code 8, and
         * onActivityResult runs the task again.
         */
        public class AuthTokenTask extends AsyncTask<String, Void, String> {
            public final AlertSettingsFragment fragment = AlertSettingsFragment.this;

            @Override
            public final String doInBackground(final String... accounts) {
                String token;
                try {
                    final Account account = new Account(accounts[0], "com.google");
                    final FragmentActivity activity = requireActivity();
                    final Bundle options = new Bundle();
                    // The options bundle is empty. A token is returned only when the account has
                    // already granted this scope.
                    token = GoogleAuthUtil.getToken(activity, account, "oauth2:https://www.googleapis.com/auth/gmail.send", options);
                } catch (final Exception e) {
                    if (e instanceof UserRecoverableAuthException) {
                        startActivityForResult(((UserRecoverableAuthException) e).getIntent(), 8);
                    } else {
                        AppLog.error(TAG, "getAuthToken", e);
                        // Other failures log and, while the fragment is attached, show an error
                        // toast on the UI thread.
                        if (isAdded() && TextUtils.isEmpty(null)) {
                            getActivity().runOnUiThread(new ErrorToastRunnable(this));
                        }
                    }
                    token = null;
                }
                return token;
            }

            @Override
            protected final void onPostExecute(final String s) {
                super.onPostExecute(s);
                // Only a non-empty token counts as success. The token itself is dropped, and the
                // account name is stored as the sender, shown and saved.
                if (!TextUtils.isEmpty(s)) {
                    String authAccount = ((GsonAlertEmail) fragment.alert).fromAddress = fragment.authAccount;
                    fragment.emailSenderPref.setSummary(authAccount);
                    DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
                }
            }
        }
    }

    /**
     * Edits the device's ThingSpeak upload: write key, channel id, field ids, per-reading
     * intervals and correction. Key and channel changes trigger a status request to check access,
     * and the other values go straight into the stored settings.
     */
    public static class ThingSpeakSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        public static final int DEFAULT_ID = 0;

        public EditTextPreference channelIdPref;
        public EditTextPreference fieldBatPref;
        public EditTextPreference fieldTempPref;
        public EditTextPreference intervalTempPref;
        /**
         * Held in the fragment for checkKey. The key and channelId below are not written to
         * device.gson in this class.
         */
        public String writeKey;
        public EditTextPreference fieldHumPref;
        public String channelId;
        public SwitchPreferenceCompat enablePref;
        public boolean enabled;
        public EditTextPreference intervalBatPref;
        public EditTextPreference intervalHumPref;
        public EditTextPreference writeKeyPref;
        public SwitchPreferenceCompat correctionPref;

        @Override
        public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            inflater.inflate(R.menu.menu_help, menu);
        }

        @Override
        public final boolean onOptionsItemSelected(final MenuItem item) {
            // Shows the ThingSpeak help text as HTML with clickable links.
            if (item.getItemId() == R.id.action_help) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View content = View.inflate(getActivity(), R.layout.dialog_device_settings_help, null);
                final TextView textView = content.findViewById(R.id.text);
                final String text = getString(R.string.help_thingspeak);
                final Spanned helpText;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    helpText = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
                } else {
                    helpText = Html.fromHtml(text);
                }
                textView.setText(helpText);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setTitle(R.string.help);
                builder.setView(content);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public final void onResume() {
            super.onResume();
            ((DeviceSettingsActivity) requireActivity()).getSupportActionBar().setSubtitle(R.string.thingspeak);
        }

        /**
         * Intervals are stored in milliseconds and shown in minutes; for example, 900,000 ms shows
         * as "15". Summaries are cleared when there is no gson.
         */
        public final void updateIntervals() {
            intervalTempPref.setSummary(device.gson == null ? null : Long.toString(
                    TimeUnit.MILLISECONDS.toMinutes(device.gson.getThingSpeak().getIntervalTempMs())));
            intervalHumPref.setSummary(device.gson == null ? null : Long.toString(
                    TimeUnit.MILLISECONDS.toMinutes(device.gson.getThingSpeak().getIntervalHumMs())));
            intervalBatPref.setSummary(device.gson == null ? null : Long.toString(
                    TimeUnit.MILLISECONDS.toMinutes(device.gson.getThingSpeak().getIntervalBatMs())));
        }

        /**
         * Checks the key and channel against the ThingSpeak status endpoint. Offline, or with
         * either value missing, nothing is sent and a snackbar explains why, but only when
         * showMessages is true.
         */
        public final void checkKey(final boolean showMessages) {
            if (!NetworkUtils.isOnline(activityRef.get())) {
                if (showMessages) {
                    Snackbar.make(activityRef.get().getRootView(),
                            getString(R.string.no_internet_for, getString(R.string.thingspeak)),
                            Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
            if (!TextUtils.isEmpty(writeKey) && !TextUtils.isEmpty(channelId)) {
                // A GET with the channel id in the path and the write key as a query parameter.
                // Success and error both go to ThingSpeakStatusCallback.
                final String url = String.format("https://api.thingspeak.com/channels/%s/status.json?api_key=%s",
                        channelId, writeKey);
                NetworkManager.getInstance(getActivity())
                        .addRequest(new StringRequest(0, url, new ThingSpeakStatusCallback(this),
                                new ThingSpeakStatusCallback(this)));
                return;
            }
            AppLog.info("DeviceSettingsActivity$\u3115", "checkKey: skip");
            if (showMessages) {
                Snackbar.make(activityRef.get().getRootView(),
                        R.string.thingspeak_set, Snackbar.LENGTH_SHORT)
                        .show();
            }
        }

        /**
         * Keeps the stored write key in the field for checkKey and shows it. An empty key leaves
         * the XML summary.
         */
        public final void loadWriteKey() {
            writeKey = device.gson == null ? null : device.gson.getThingSpeak().writeKey;
            if (!TextUtils.isEmpty(writeKey)) {
                writeKeyPref.setSummary(writeKey);
            }
        }

        @Override
        public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (preference.getKey().equals(correctionPref.getKey())) {
                device.gson.getThingSpeak().setCorrection((Boolean) newValue);
            } else if (preference.getKey().equals(writeKeyPref.getKey())) {
                final String value = (String) newValue;
                // A write key must be exactly 16 characters; for example, a 15-character key is
                // refused with a message.
                if (!TextUtils.isEmpty(value) && value.length() == 16) {
                    writeKey = value;
                    // Changing the key or channel turns upload off until the user enables it
                    // again.
                    enabled = false;
                    enablePref.setChecked(false);
                    checkKey(false);
                    return true;
                }
                Dialogs.showMessage(getActivity(), R.string.error_thingspeak_key);
                return true;
            } else if (preference.getKey().equals(channelIdPref.getKey())) {
                final String value = (String) newValue;
                if (TextUtils.isEmpty(value)) {
                    Dialogs.showMessage(getActivity(), R.string.error_thingspeak_key);
                    return true;
                }
                channelId = value;
                enabled = false;
                enablePref.setChecked(false);
                checkKey(false);
                return true;
            } else if (preference.getKey().equals(fieldTempPref.getKey())) {
                device.gson.getThingSpeak().fieldIdTemp = (String) newValue;
                updateFieldSummaries();
            } else if (preference.getKey().equals(fieldHumPref.getKey())) {
                device.gson.getThingSpeak().fieldIdHum = (String) newValue;
                updateFieldSummaries();
            } else if (preference.getKey().equals(fieldBatPref.getKey())) {
                device.gson.getThingSpeak().fieldIdBat = (String) newValue;
                updateFieldSummaries();
            } else if (preference.getKey().equals(intervalTempPref.getKey())) {
                // The value arrives as minute text from the field; setIntervalMinuteTemp converts
                // it for storage, and updateIntervals shows it back in minutes.
                device.gson.getThingSpeak().setIntervalMinuteTemp((String) newValue);
                updateIntervals();
            } else if (preference.getKey().equals(intervalHumPref.getKey())) {
                device.gson.getThingSpeak().setIntervalMinuteHum((String) newValue);
                updateIntervals();
            } else if (preference.getKey().equals(intervalBatPref.getKey())) {
                device.gson.getThingSpeak().setIntervalMinuteBat((String) newValue);
                updateIntervals();
            } else return false;
            // Shared by the correction, field and interval branches; the key and channel branches
            // have already returned.
            saveDevice(device);
            return true;
        }

        /**
         * Keeps the stored channel id for checkKey and shows it. An empty id leaves the XML
         * summary.
         */
        public final void loadChannelId() {
            channelId = device.gson == null ? null : device.gson.getThingSpeak().channelId;
            if (!TextUtils.isEmpty(channelId)) {
                channelIdPref.setSummary(channelId);
            }
        }

        /**
         * Each field shows its stored id, or the default-field text when none is set, and is
         * cleared when there is no gson.
         */
        public final void updateFieldSummaries() {
            fieldTempPref.setSummary(device.gson == null ? null
                    : device.gson.getThingSpeak().hasTempFieldId() ? device.gson.getThingSpeak().getFieldIdTemp()
                    : getString(R.string.default_field));
            fieldHumPref.setSummary(device.gson == null ? null
                    : device.gson.getThingSpeak().hasHumFieldId() ? device.gson.getThingSpeak().getFieldIdHum()
                    : getString(R.string.default_field));
            fieldBatPref.setSummary(device.gson == null ? null
                    : device.gson.getThingSpeak().hasBatFieldId() ? device.gson.getThingSpeak().getFieldIdBat()
                    : getString(R.string.default_field));
        }

        @Override
        public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            setPreferencesFromResource(R.xml.preferences_devicesettings_thingspeak, rootKey);
            setHasOptionsMenu(true);

            // Restores device before the device.gson reads below.
            DeviceSettingsActivity.ensureActivityRef(this);

            correctionPref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_correction));
            correctionPref.setChecked(device.gson != null && device.gson.getThingSpeak().isCorrection());
            correctionPref.setOnPreferenceChangeListener(this);
            enablePref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_enable));
            enabled = device.gson != null && device.gson.getThingSpeak().isEnabled();
            enablePref.setChecked(enabled);
            // The enable switch uses a click listener, not this fragment's change listener, so
            // ThingSpeakPreferenceListener decides what happens on toggle.
            enablePref.setOnPreferenceClickListener(new ThingSpeakPreferenceListener(this));
            writeKeyPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_key));
            loadWriteKey();
            writeKeyPref.setOnPreferenceChangeListener(this);
            channelIdPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_channel_id));
            loadChannelId();
            channelIdPref.setOnPreferenceChangeListener(this);
            fieldTempPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_field_temp));
            fieldHumPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_field_hum));
            fieldBatPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_field_bat));
            intervalTempPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_interval_temp));
            intervalHumPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_interval_hum));
            intervalBatPref = (EditTextPreference) findPreference(getString(R.string.key_pref_devicesettings_thingspeak_interval_bat));

            updateFieldSummaries();
            updateIntervals();

            fieldTempPref.setOnPreferenceChangeListener(this);
            fieldHumPref.setOnPreferenceChangeListener(this);
            fieldBatPref.setOnPreferenceChangeListener(this);
            intervalTempPref.setOnPreferenceChangeListener(this);
            intervalHumPref.setOnPreferenceChangeListener(this);
            intervalBatPref.setOnPreferenceChangeListener(this);
        }
    }
}
