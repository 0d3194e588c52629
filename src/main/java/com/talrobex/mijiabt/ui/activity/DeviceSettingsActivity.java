/*
 * Hosts the per-device settings screens for one stored BLE sensor record. The record is chosen by
 * the "mac" intent extra and held in the static device field, which every nested preference
 * fragment reads and writes back through saveDevice. onCreate must run loadDeviceFromIntent before
 * any fragment is shown, and each fragment's 㼵 setup calls ensureActivityRef, which reloads the
 * record if the static state was lost. The home fragment drives Bluetooth work (clock sync and
 * read, history sync or clear, firmware flashing) through GattConnector and DeviceManager. It also
 * swaps in sub-screens for alert channels, ThingSpeak upload and database storage with
 * showFragment, and back navigation returns to it.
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

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.zzl;
import com.google.android.gms.common.AccountPicker;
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
import java.util.Objects;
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
import app.ble.holder.BluetoothDeviceHolder;
import app.ble2.DeviceManager;
import app.ble2.GattSession;
import app.bluetooth.ui.ActivityErrorListener;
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
import app.color.ColorResolver;
import app.device.db.DeviceRecord;
import sensor.DeviceModel;
import app.devices.DeviceSettingsFragment;
import app.devices.KwgtFragment;
import app.dialog.Dialogs;
import app.dialog.NetworkUtils;
import app.fetch.FetchSuccessListener;
import app.gatt.GattConnector;
import app.ble3.EmailSendTask;
import app.ota.OtaStatus;
import app.release.Releasable;
import app.release.ReleasableFactory;
import app.text.HtmlUtils;
import app.util2.MacCipher;
import app.util2.NetworkManager;
import app.util2.Preferences;
import app.util2.RemoteConfigManager;

/**
 * Uses members it does not declare, such as bluetoothAdapter, bluetoothManager, tag, fragment and
 * getRootView, which come from AdActivity or above. Fragments, listeners and callbacks reach the
 * current record and activity through the static fields rather than through a held reference.
 */
public class DeviceSettingsActivity extends AdActivity {

    /**
     * The record being edited, shared by all nested fragments and static helpers here. Each
     * loadDeviceFromIntent call that finds a record replaces it, a failed lookup sets it to null,
     * and an empty mac extra leaves its old value.
     */
    public static DeviceRecord device;
    /**
     * Weak handle to the live activity, set in onCreate and, if still null, by ensureActivityRef.
     * Callers dereference get() directly, so they assume the activity is still alive.
     */
    public static WeakReference<DeviceSettingsActivity> activityRef;
    /**
     * MAC of the settings screen currently resumed, or null while it is paused; an AtomicReference
     * so other threads can read it without locking.
     */
    public static final AtomicReference<String> resumedMac = new AtomicReference<>();

    public String lastSeenMac;
    public String mac;
    public String pendingMac;
    public String pendingName;
    public BluetoothDevice bluetoothDevice;
    public String authToken2;
    public u17a9.u315b_2.u802_2<FirmwareOption> pendingRequest;
    public String authToken1;

    /**
     * Deletes every row of the table whose name App.buildDeviceId derives from the MAC, drops the
     * in-memory session from DeviceManager and refreshes through Dialogs.refresh. The same mac
     * string serves as table source and map key, so it must match the form DeviceManager stores.
     * Any exception, such as an unknown table, skips the remaining steps and ends in the
     * unknown_error toast path.
     */
    public static void removeDevice(final Activity activity, final String mac) {
        try {
            AppDatabaseRoom.getInstance(activity).getOpenHelper().getWritableDatabase().delete(App.buildDeviceId(mac), null, null);
            DeviceManager.getInstance().devices.remove(mac);
            Dialogs.refresh(activity);
        } catch (final Exception e) {
            Dialogs.makeToast(0, activity, activity.getString(R.string.unknown_error));
        }
    }

    /**
     * Returns the two headers for the login request in followLoginLocation: a User-Agent encoding
     * the platform release, maker, model and build, and a form-encoded content type.
     */
    public static HashMap<String, String> buildHeaders(final DeviceSettingsActivity activity) {
        final HashMap<String, String> headers = new HashMap<>();
        final StringBuilder userAgent = new StringBuilder("Android-");
        final String version;
        // Maps the API level to a release string. Levels 21, 22, 23 and 25 each cover several
        // point releases, so the build timestamp Build.TIME is compared against fixed thresholds
        // to pick one.
        switch (Build.VERSION.SDK_INT) {
            case 21: {
                final long time = Build.TIME;
                // Build.TIME below the first threshold gives "5.0", above the second gives
                // "5.0.2", anything in between gives "5.0.1"; the level 25 branch uses the same
                // three-way pattern.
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
            // Covers every level not listed, including 30, anything above 31 and anything below
            // 21; all of them report "11".
            default:
                version = "11";
                break;
        }
        // Example: on API 29 with maker X, model Y and incremental Z the value starts
        // "Android-10-1.0.0-X-Y-Z", followed by a fixed app name and version suffix.
        headers.put("User-Agent",
                userAgent.append(version).append("-1.0.0-").append(Build.MANUFACTURER).append("-").append(Build.MODEL)
                        .append("-").append(Build.VERSION.INCREMENTAL).append(" APP/xiaomi.smarthome APPV/62704").toString());
        // The request body is expected as form-encoded key/value text.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    /**
     * Drains the stream fully into a byte array. A null stream and any IOException both yield an
     * empty array rather than null, so confirmFirmware receives a zero-length image and rejects it
     * on its length check.
     */
    public static byte[] readBytes(final InputStream stream) {
        if (stream == null) {
            return new byte[0];
        }
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Copies in 16 KiB chunks; read returns -1 only at end of stream, and each partial
            // read writes just the bytes it actually filled.
            final byte[] buffer = new byte[16384];
            while (true) {
                final int read = stream.read(buffer, 0, 16384);
                if (read == -1) {
                    return output.toByteArray();
                }
                output.write(buffer, 0, read);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Joins the pairs as key=value with a semicolon after every pair, the last one included. Both
     * token keys carry the same serviceToken, and the locale, time zone, daylight and channel
     * values are fixed.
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
        // HashMap iteration order is unspecified, so the pair order in the cookie string can
        // differ from the insertion order above.
        for (final Map.Entry<String, String> entry : values.entrySet()) {
            cookie.append(entry.getKey());
            cookie.append("=");
            cookie.append(entry.getValue());
            cookie.append(";");
        }
        return cookie.toString();
    }

    /**
     * Called from every fragment's 㼵 setup before it reads device. The fragment must be attached
     * to a DeviceSettingsActivity or the cast fails, and an existing activityRef is kept as it is.
     */
    public static void ensureActivityRef(final Fragment fragment) {
        if (activityRef == null) {
            activityRef = new WeakReference<>((DeviceSettingsActivity) fragment.requireActivity());
        }
        // A null device, for instance after the process was recreated, is reloaded from the
        // activity's own intent extras.
        if (device == null) {
            activityRef.get().loadDeviceFromIntent();
        }
    }

    /**
     * Writes the whole record back through the Room DAO. Every settings change in the fragments
     * below ends here, so in-memory edits to device or its gson reach the database only when this
     * runs.
     */
    public static void saveDevice(final DeviceRecord record) {
        AppDatabaseRoom.getInstance(App.getApp()).deviceDao().updateDevice(record);
    }

    /**
     * On a sub-screen, back opens a new HomeSettingsFragment instead of leaving; only from the
     * home screen does the default back behaviour run.
     */
    @Override
    public final void onBackPressed() {
        if (fragment instanceof HomeSettingsFragment) {
            super.onBackPressed();
        } else {
            getSupportActionBar().㓚(null);
            showFragment(new HomeSettingsFragment());
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so fragments and callbacks created from here on resolve this instance
        // through the static handle.
        DeviceSettingsActivity.activityRef = new WeakReference<>(this);
        ((DrawerLayout) findViewById(R.id.drawer_layout))
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().ݷ(true);

        // Fills mac and the static device before either is used below.
        loadDeviceFromIntent();
        getSupportActionBar().㓚(mac);
        // Only a fresh start picks the first screen; after recreation the fragment manager
        // restores the earlier one. A missing record is shown as a toast, reported to Crashlytics,
        // and the activity finishes.
        if (savedInstanceState == null) {
            if (device == null) {
                Dialogs.makeToast(1, this, getString(R.string.error_device_not_found));
                final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                final String log = AppLog.buffer.toString();
                // Keeps at most the last 1000 characters of the app log: a 1500-character buffer
                // is cut with substring(500), and a shorter one is sent whole.
                crashlytics.setCustomKey("myLog", log.length() >= 1000 ? log.substring(log.length() - 1000) : log);
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("itemnotfound"));
                finish();
            } else {
                FirebaseCrashlytics.getInstance().ࠂ("savedInstanceState");
                showFragment(new HomeSettingsFragment());
            }
        }

        // finish() above does not return, so this check still runs when the record was missing.
        // Without an adapter the activity finishes here too.
        final BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            AppLog.error(tag, "Unable to obtain a BluetoothAdapter", null);
            finish();
            return;
        }

        // Resolves the BluetoothDevice for mac once; the history path and onClockSyncFinished use
        // this object.
        bluetoothDevice = adapter.getRemoteDevice(this.mac);
    }

    @Override
    public final void onPause() {
        // resumedMac is non-null only between onResume and onPause of this screen.
        resumedMac.set(null);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumedMac.set(this.mac);
    }

    /**
     * Replaces the content of the flMain container with the given fragment through a new
     * transaction, then records it in the inherited fragment field that onBackPressed checks.
     */
    public final void showFragment(final Fragment fragment) {
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final androidx.fragment.app.u2cad_2 transaction = new androidx.fragment.app.u2cad_2(fragmentManager);
        transaction.㿥(fragment, R.id.flMain);
        transaction.㗉(false);
        this.fragment = fragment;
    }

    /**
     * Sends a request to the location carried by a login step answer. The success listener
     * receives this activity and the answer, and failures go to ActivityErrorListener with code 4.
     */
    public final void followLoginLocation(final Step2Answer answer) {
        final u1628.u1e92_2 request = new u1628.u1e92_2(0, answer.location,
                new androidx.privacysandbox.ads.adservices.java.internal.u2cad_2(8, this, answer),
                new ActivityErrorListener(this, 4)) {
            @Override
            public final Map<String, String> 㼵() throws u17a9.u2cad_2 {
                return DeviceSettingsActivity.buildHeaders(DeviceSettingsActivity.this);
            }
        };
        NetworkManager.getInstance(this).requestQueue.ⲭ(request);
    }

    /**
     * Reads the "mac" extra and loads the matching record into the static device. Missing extras
     * finish the activity. An empty mac logs an error and leaves device unchanged. An unknown MAC
     * logs an error and leaves device null.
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
        if ((device = AppDatabaseRoom.getInstance(this).deviceDao().findByMac(mac)) == null) {
            AppLog.error(logTag, "getItem: item error", null);
            return;
        }
        final DeviceRecord record = device;
        // Gives the record an empty settings object, so later code can read device.gson fields
        // without first checking gson for null.
        if (record.gson == null) {
            record.gson = new GsonDb();
        }
        // Repair records whose stored id carries extra high bits
        if (DeviceModel.fromId(device.getDevId()) == DeviceModel.UNKNOWN) {
            // A stored id that maps to UNKNOWN gets a second try with only its low 16 bits.
            // Example: stored id 66907 (65536 + 1371) is tried as 1371. It is written back only if
            // that value names a known model; otherwise the record stays untouched.
            final Integer rawId = device.devId;
            if (rawId != null) {
                final Integer maskedId = rawId.intValue() & 0xffff;
                if (DeviceModel.fromId(maskedId) != DeviceModel.UNKNOWN) {
                    device.setDevId(maskedId);
                    AppDatabaseRoom.getInstance(this).deviceDao().updateDevice(device);
                }
            }
        }
    }

    /**
     * Empty: incoming device data does not update these screens.
     */
    @Override
    public final void onDeviceDataChanged(final BleDevice bleDevice) {
    }

    @Override
    public final void applyProFeatures() {
    }

    /**
     * Top-level settings screen for the record. Its 㼵 setup decides which entries exist for the
     * model, ᕝ handles entry clicks by opening dialogs or sub-screens, and ᖥ saves the name,
     * visibility and dew-point entries. Long Bluetooth jobs show progressDialog;
     * onClockSyncFinished dismisses it for clock sync.
     */
    public static class HomeSettingsFragment extends PreferenceFragmentCompat
            implements Preference.u3fe5_2 {

        /**
         * Zero offset, meaning no correction; the offsets dialog leaves a field empty when its
         * offset equals this.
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
         * Four worker threads that compute the per-block checksum tasks submitted by
         * startFlashing; the resulting futures go to FlashCallback.
         */
        public final ExecutorService executor = Executors.newFixedThreadPool(4);

        /**
         * Reports a model mismatch to Crashlytics. It attaches the stored devId, or "Null" when no
         * record is loaded. If DeviceManager has no session for the device's address, it adds the
         * scanned id and service type; otherwise session.logState() adds its output. It then
         * records a RuntimeException carrying errorText, and a null bleDevice skips the middle
         * part.
         */
        public static void logSensorError(final BleDevice bleDevice, final String errorText) {
            final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            final DeviceRecord record = DeviceSettingsActivity.device;
            crashlytics.ࠂ("i sen=" + (record == null ? "Null" : record.devId));

            if (bleDevice != null) {
                final GattSession session = DeviceManager.getInstance().getDevice(bleDevice.getAddress());
                if (session == null) {
                    FirebaseCrashlytics.getInstance().ࠂ("p sen=" + bleDevice.getDeviceId());
                    FirebaseCrashlytics.getInstance().ࠂ("serv=" + bleDevice.getServiceType());
                } else {
                    session.logState();
                }
            }

            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(errorText));
        }

        /**
         * Finishes a clock sync. It releases and disconnects the GATT link for the activity's
         * bluetoothDevice whether or not an error occurred. Only an attached fragment touches its
         * dialog and message, since the fragment may be gone by then. A null error counts as
         * success.
         */
        public static void onClockSyncFinished(final HomeSettingsFragment fragment, final Object error) {
            Objects.toString(error);
            final BluetoothDeviceHolder holder = new BluetoothDeviceHolder(DeviceSettingsActivity.activityRef.get().bluetoothDevice);
            final GattConnector connector = GattConnector.Holder.INSTANCE;
            final ReleasableFactory factory = connector.releasableFactory;
            final Releasable releasable;
            // The connector's factory may be absent; when present, the Releasable it creates for
            // this holder is released before disconnecting.
            if (factory != null) {
                releasable = factory.create(holder);
            } else {
                releasable = null;
            }
            if (releasable != null) {
                releasable.release();
            }
            connector.disconnect(holder);
            if (fragment.isAdded()) {
                fragment.progressDialog.dismiss();
                Dialogs.showMessage(fragment.requireActivity(), error == null ? android.R.string.ok : R.string.unknown_error);
            }
            // On success the cached session is dropped and, only if one existed, replaced through
            // getOrCreateDevice, so later reads go to a new session rather than the one used for
            // the sync.
            if (error == null) {
                final DeviceManager deviceManager = DeviceManager.getInstance();
                final String deviceMac = DeviceSettingsActivity.device.getMacUpper();
                if (deviceManager.devices.remove(deviceMac) != null) {
                    DeviceManager.getInstance().getOrCreateDevice(DeviceSettingsActivity.device.getMacUpper());
                }
            }
        }

        /**
         * True only when data has at least two bytes, the first equal to first and the second
         * zero. Example: {5, 0, 9} with first 5 gives true; {5, 1} or a one-byte array gives
         * false.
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
         * Formats the value as four lowercase hex digits and swaps the two byte pairs. Example:
         * 0x1234 gives "1234" and returns "3412"; 0x0a gives "000a" and returns "0a00". Longer
         * strings, from values above 0xffff or from negative values, are cut to their first four
         * digits before the swap.
         */
        public static String toLittleEndianHex(final int value) {
            final String hex = String.format("%04x", Integer.valueOf(value));
            return hex.substring(2, 4) + hex.substring(0, 2);
        }

        /**
         * Returns a 64-byte buffer filled by MacCipher from key, salt and input, or null when the
         * platform lacks the algorithm. The algorithm name is built from a byte array, and a
         * ShortBufferException is rethrown unchecked.
         */
        public static byte[] computeHmac(final HomeSettingsFragment fragment, final byte[] key, final byte[] salt, final byte[] input) {
            byte[] result;
            try {
                final String algorithm = new String(new byte[]{72, 109, 97, 99, 83, 72, 65, 50, 53, 54});
                // The result is discarded; the call only makes a missing algorithm raise
                // NoSuchAlgorithmException before MacCipher is built.
                Mac.getInstance(algorithm);
                final MacCipher cipher = new MacCipher(algorithm);
                cipher.init(key, salt);
                result = new byte[64];
                try {
                    cipher.doFinal(input, result);
                } catch (final ShortBufferException e) {
                    throw new RuntimeException(e);
                }
            } catch (final NoSuchAlgorithmException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Reads a signed little-endian 16-bit value from the first two bytes and scales it:
         * divided by 100 for LYWSD02, by 10 for every other model. Example: bytes E9 00 give 233,
         * which is 2.33 on LYWSD02 and 23.3 otherwise; FF FF gives -1, which is -0.01 or -0.1.
         * Needs at least two bytes and a loaded device.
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
            // Request code 9 returns a content Uri picked by the user; its bytes are read and
            // passed to confirmFirmware. Other codes, cancelled picks and null data do nothing,
            // and a Uri that cannot be opened is only logged.
            if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
                final Uri uri = data.getData();
                try {
                    confirmFirmware(requireActivity(),
                            DeviceSettingsActivity.readBytes(requireActivity().getContentResolver().openInputStream(uri)));
                } catch (final FileNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        }

        /**
         * Builds the offsets summary from the non-zero offsets, each with two decimals in the
         * default locale. Example: temperature 0.5 and humidity -2 give "Temperature: 0.50,
         * Humidity: -2.00" in an English locale. When both are zero, the summary_offset resource
         * is used instead.
         */
        public final void updateOffsetSummary() {
            final StringBuilder summary = new StringBuilder();
            if (device.getOffsetTemp() != 0.0) {
                summary.append(getString(R.string.temperature)).append(": ").
                        append(String.format(Locale.getDefault(), "%.2f", device.offsetTemp));
            }
            if (device.getOffsetHum() != 0.0) {
                if (summary.length() > 0) {
                    summary.append(", ");
                }
                summary.append(getString(R.string.humidity)).append(": ").
                        append(String.format(Locale.getDefault(), "%.2f", device.offsetHum));
            }

            if (summary.length() == 0) {
                offsetsPref.㑹(R.string.summary_offset);
            } else {
                offsetsPref.Ƕ(summary.toString());
            }
        }

        /**
         * Click handler for home-screen entries. It matches each preference's 㼼 value against
         * resource keys or against the stored preference objects. It returns true for every branch
         * it handles and false only for an entry it does not know.
         */
        @Override
        public final boolean ᕝ(final Preference preference) {
            if (preference.㼼.equals(getString(R.string.key_pref_devicesettings_offsets))) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.ݷ(R.string.title_pref_devicesettings_offsets);
                final View content = View.inflate(getActivity(), R.layout.dialog_device_settings_offset, null);
                final EditText offsetTempEdt = content.findViewById(R.id.edtOffsetTemp);
                final EditText offsetHumEdt = content.findViewById(R.id.edtOffsetHum);
                // A zero offset leaves its field empty rather than showing 0.00.
                if (device.getOffsetTemp() != UNSET_VALUE) {
                    offsetTempEdt.setText(String.format(Locale.getDefault(), "%.2f", device.offsetTemp));
                }
                if (device.getOffsetHum() != UNSET_VALUE) {
                    offsetHumEdt.setText(String.format(Locale.getDefault(), "%.2f", device.offsetHum));
                }
                builder.ⲭ.ⱁ = content;
                builder.ㄕ(R.string.cancel, null);
                // RangeInputClickListener, paired with the ok label, receives both edit fields.
                // The summary below is redrawn from the values stored so far, when the dialog
                // opens.
                builder.㾉(android.R.string.ok, new RangeInputClickListener(offsetTempEdt, offsetHumEdt));
                builder.ⲭ().show();
                updateOffsetSummary();
            } else if (preference.㼼.equals(getString(R.string.key_pref_devicesettings_devinfo))) {
                // Device info opens when Bluetooth is on or the session already holds cached
                // characteristic values. It opens DeviceSettingsFragment with the upper-case MAC
                // as its "mac" argument.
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
            } else if (preference.㼼.equals(thingspeakPref.㼼)) {
                // Each external-service entry opens its sub-screen only when
                // RemoteConfigManager.isBelowMinVersion returns true for its remote key (minTS,
                // minEmail, minNotif, minSms, minPo, minPb); otherwise the function_disbled
                // message is shown. The alert channels share AlertSettingsFragment and are told
                // which channel by the clicked key.
                if (RemoteConfigManager.isBelowMinVersion("minTS")) {
                    activityRef.get().showFragment(new ThingSpeakSettingsFragment());
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.㼼.equals(emailPref.㼼)) {
                if (RemoteConfigManager.isBelowMinVersion("minEmail")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.㼼));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.㼼.equals(notifPref.㼼)) {
                if (RemoteConfigManager.isBelowMinVersion("minNotif")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.㼼));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.㼼.equals(smsPref.㼼)) {
                if (RemoteConfigManager.isBelowMinVersion("minSms")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.㼼));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.㼼.equals(pushoverPref.㼼)) {
                if (RemoteConfigManager.isBelowMinVersion("minPo")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.㼼));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.㼼.equals(pushbulletPref.㼼)) {
                if (RemoteConfigManager.isBelowMinVersion("minPb")) {
                    activityRef.get().showFragment(AlertSettingsFragment.newInstance(preference.㼼));
                } else {
                    Dialogs.showMessage(activityRef.get(), R.string.function_disbled);
                }
            } else if (preference.㼼.equals(getString(R.string.key_pref_database))) {
                activityRef.get().showFragment(new DatabaseSettingsFragment());
            } else if (preference.㼼.equals(clockSyncPref.㼼)) {
                // The paid features below run only when the entry's ᖥ() returns null; otherwise
                // the warn_pro message appears. Clock sync also stops with an unknown_error toast
                // unless the system reports the sensor as disconnected from GATT.
                if (clockSyncPref.ᖥ() == null) {
                    final BluetoothDevice bluetoothDevice = activityRef.get().bluetoothAdapter
                            .getRemoteDevice(device.getMacUpper());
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
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    // The connection uses the application context rather than the activity, and
                    // GattServicesCallback holds this fragment.
                    DeviceManager.connectGatt(App.getApp(), new GattServicesCallback(this), bluetoothDevice);
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.㼼.equals(clockReadPref.㼼)) {
                // Clock read connects by upper-case MAC through the shared GattConnector, with a
                // callback that wraps a BatteryCheckListener tied to this fragment.
                if (clockReadPref.ᖥ() == null) {
                    progressDialog = ProgressDialog.show(
                            requireActivity(),
                            getString(R.string.title_pref_devicesettings_clock_read),
                            getString(R.string.loading), true);
                    progressDialog.show();
                    final DeviceSettingsActivity activity = activityRef.get();
                    final BatteryCheckListener listener = new BatteryCheckListener(this);
                    GattConnector.Holder.INSTANCE.connect(device.getMacUpper(), new SettingsBleCallback(activity, listener));
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.㼼.equals(historyPref.㼼) ||
                    preference.㼼.equals(historyClearPref.㼼)) {
                // History sync and history clear share one path, and both are gated on
                // historyPref's ᖥ(). sync is true only for the sync entry and picks the dialog
                // title. The dialog cannot be cancelled, and the callback gets a main-looper
                // Handler plus the same device holder passed to fetchData.
                if (historyPref.ᖥ() == null) {
                    final boolean sync = preference.㼼.equals(historyPref.㼼);
                    progressDialog = ProgressDialog.show(
                            requireActivity(),
                            getString(sync ? R.string.data_sync : R.string.clear_history),
                            getString(R.string.loading), true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    final BluetoothDevice device = activityRef.get().bluetoothDevice;
                    final BluetoothDeviceHolder holder = new BluetoothDeviceHolder(device);
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    GattConnector.Holder.INSTANCE.fetchData(holder, new DataSyncCallback(this, mainHandler, sync, holder));
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.㼼.equals(getString(R.string.key_pref_devicesettings_kwgt))) {
                // The widget sub-screen receives the upper-case MAC as its "mac" argument, as the
                // device-info screen does.
                final DeviceSettingsActivity activity = activityRef.get();
                final String deviceMac = device.getMacUpper();
                final Fragment fragment = new KwgtFragment();
                final Bundle args = new Bundle();
                args.putString("mac", deviceMac);
                fragment.setArguments(args);
                activity.showFragment(fragment);
            } else if (preference.㼼.equals(getString(R.string.key_pref_devicesettings_activate))) {
                // Activation needs Bluetooth on and a confirmation; the confirmation calls
                // flashFirmware with true and no image.
                if (activatePref.ᖥ() == null) {
                    if (activityRef.get().bluetoothAdapter.isEnabled()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.ݷ(R.string.warning);
                        builder.㓰(R.string.warn_key_activate);
                        builder.ㄕ(R.string.cancel, null);
                        builder.㾉(android.R.string.yes, (dialog, which) -> {
        final DeviceSettingsActivity.HomeSettingsFragment fragment2 = this;
        fragment2.flashFirmware(true, null);
                        });
                        builder.ⲭ().show();
                    } else {
                        Dialogs.showMessage(requireActivity(), R.string.request_bt_enable);
                    }
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.㼼.equals(getString(R.string.key_pref_devicesettings_flash))) {
                // Flashing offers the bundled images for the record's model plus a storage option.
                // A model without a branch returns true with no dialog, and XMWSDJ04MMC gets only
                // the storage option. DialogClickHandler with code 2 receives the list and handles
                // the chosen row.
                if (flashPref.ᖥ() == null) {
                    if (activityRef.get().bluetoothAdapter.isEnabled()) {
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
                            items.add(new FirmwareItem(R.raw.d_43, "Custom v4.2 (03.14.2023)\nCGDK2"));
                            items.add(new FirmwareItem(R.raw.d_43, "Custom v4.3 (06.19.2023)\nCGDK2"));
                        } else if (DeviceModel.fromId(device.getDevId()) == DeviceModel.MJWSD05MMC) {
                            items.add(new FirmwareItem(R.raw.e_0026, "Original OTA v2.0.0 0026\nHW: V2.3"));
                            items.add(new FirmwareItem(R.raw.e_43, "Custom v4.3 (06.19.2023)\nMJWSD05MMC"));
                        } else return true;

                        // rawResId 0 marks the storage entry, which has no bundled resource; it is
                        // always added last.
                        items.add(new FirmwareItem(0, getString(R.string.load_from_storage)));

                        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.ㄕ(android.R.string.cancel, null);
                        // DeviceListAdapter draws the rows; adapter and click handler are set
                        // directly on the builder's ⲭ object.
                        final DeviceListAdapter adapter = new DeviceListAdapter(this, items);
                        final DialogClickHandler clickHandler = new DialogClickHandler(2, this, items);
                        final AlertController.u802_2 params = builder.ⲭ;
                        params.ε = adapter;
                        params.㓚 = clickHandler;
                        builder.ⲭ().show();
                    } else {
                        Dialogs.showMessage(requireActivity(), R.string.request_bt_enable);
                    }
                } else {
                    Dialogs.showMessage(requireActivity(), R.string.warn_pro);
                }
            } else if (preference.㼼.equals(mikeyPref.㼼)) {
                // Key editor with three fields (etU, etP, etK) and a spinner. The value returned
                // by mikeyPref.ݷ() is copied into etK only when it contains no space.
                // updateKeySummary sets that value either to the stored bind key or to a resource
                // string.
                final View content = getLayoutInflater().inflate(R.layout.key_editor, null);
                final EditText editText1 = content.findViewById(R.id.etU);
                final EditText editText2 = content.findViewById(R.id.etP);
                final EditText editText3 = content.findViewById(R.id.etK);
                if (!mikeyPref.ݷ().toString().contains(" ")) {
                    editText3.setText(mikeyPref.ݷ());
                }

                final Spinner spinner = content.findViewById(R.id.spinner);

                final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.ݷ(R.string.title_pref_devicesettings_key);
                builder.ⲭ.ⱁ = content;
                // The fetch label is given no listener here; DialogShowListener receives the
                // dialog, the fields, the preference and the spinner once the dialog is shown.
                // SaveCredentialsClickListener, paired with the ok label, gets etK, etU and etP in
                // that order.
                builder.㗉(R.string.fetch, null);
                builder.ㄕ(android.R.string.cancel, null);
                builder.㾉(android.R.string.ok,
                        new SaveCredentialsClickListener(this, preference, editText3, editText1, editText2));
                final AlertDialog dialog = builder.ⲭ();
                dialog.setOnShowListener(new DialogShowListener(this, dialog, editText2, editText1, preference, editText3, spinner));
                dialog.show();
            } else return false;

            return true;
        }

        /**
         * Change handler for the name, visibility and dew-point entries. Each handled change is
         * saved through saveDevice and reported as true; any other entry returns false without
         * saving.
         */
        @Override
        public final boolean ᖥ(final Preference preference, final Serializable newValue) {
            if (preference.㼼.equals(namePref.㼼)) {
                // Input is trimmed, and a blank name falls back to the system Bluetooth name.
                // Example: "  Kitchen " is stored as "Kitchen". If both are empty the record is
                // unchanged, yet it is still saved and true is returned.
                String name = ((String) newValue).trim();
                if (TextUtils.isEmpty(name)) {
                    name = activityRef.get().bluetoothDevice.getName();
                }
                if (!TextUtils.isEmpty(name)) {
                    // The new name also goes onto the live session's BleDevice, so readers of
                    // DeviceManager see it without a reload.
                    device.name = name;
                    DeviceManager.getInstance().getDevice(device.getMacUpper()).device.setName(device.name);
                    updateNameSummary();
                    final Context context = activityRef.get();
                    final String deviceMac = device.getMacUpper();
                    final ComponentName provider = new ComponentName(context, MyAppWidgetProvider.class);
                    final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                    final int[] appWidgetIds = widgetManager.getAppWidgetIds(provider);
                    AppLog.debug(context.getClass().getSimpleName(), "oks. size=" + appWidgetIds.length);
                    // Every app widget of MyAppWidgetProvider is checked; only those whose stored
                    // MAC equals this record's upper-case MAC are redrawn with the session's
                    // device.
                    for (final int widgetId : appWidgetIds) {
                        final String widgetMac = WidgetConfigureActivity.loadWidgetMac(context, widgetId);
                        AppLog.debug(context.getClass().getSimpleName(), "onClick: wid=" + widgetId + ", " + widgetMac);
                        if (deviceMac.equals(widgetMac)) {
                            MyAppWidgetProvider.updateAppWidget(context, widgetManager, widgetId,
                                    DeviceManager.getInstance().getDevice(deviceMac).device);
                        }
                    }
                }
            } else if (preference.㼼.equals(visibilityPref.㼼)) {
                // The switch shows visibility while the record stores the opposite flag, so
                // checked means hidden is false.
                device.hidden = !(Boolean) newValue;
            } else if (preference.㼼.equals(dewPointPref.㼼)) {
                // Stored in gson as drewPointVisible, and read back by isDrewPointVisible in 㼵.
                device.gson.drewPointVisible = ((Boolean) newValue).booleanValue();
            } else {
                return false;
            }
            saveDevice(device);
            return true;
        }

        /**
         * Shows the bind key itself when one is stored, otherwise the placeholder resource; a
         * missing gson counts as no key.
         */
        public final void updateKeySummary() {
            final GsonDb gson = device.gson;
            if (gson != null && !TextUtils.isEmpty(gson.bindKey)) {
                mikeyPref.Ƕ(device.gson.bindKey);
            } else {
                mikeyPref.㑹(R.string.summary_pref_devicesettings_key);
            }
        }

        public final void updateNameSummary() {
            if (TextUtils.isEmpty(device.name)) {
                namePref.㑹(R.string.summary_device_name);
            } else {
                namePref.Ƕ(device.name);
            }
        }

        /**
         * Shows progress and starts a flash over GATT. A null image means no block work, so the
         * dialog is indeterminate and cancellable. Otherwise the image is split into 16-byte
         * blocks whose checksum tasks run on executor while the connection opens. FlashCallback
         * receives the flag, the block count and the futures.
         */
        public final void startFlashing(final boolean flag, final byte[] firmware) {
            final int blocks;
            if (firmware == null) {
                blocks = 0;
            } else {
                // Whole blocks only: a 1000-byte image gives floor(62.5) = 62 blocks, and an image
                // under 16 bytes gives 0, taking the no-image path.
                blocks = (int) Math.floor(firmware.length / 16.0F);
            }
            (progressDialog = new ProgressDialog(getActivity())).setIndeterminate(blocks == 0);
            progressDialog.setCancelable(blocks == 0);
            final List<Future<?>> checksumTasks = new LinkedList<>();
            if (blocks > 0) {
                progressDialog.setTitle(R.string.loading);
                // Style 1 is the horizontal bar, with progress counted from 0 to 100.
                progressDialog.setProgressStyle(1);
                progressDialog.setMax(100);
                SystemClock.elapsedRealtime();
                // The loop runs from 0 through blocks + 1 inclusive, so it submits blocks + 2
                // tasks; 62 blocks give 64 futures, kept in submission order.
                for (int block = 0; block <= blocks + 1; block++) {
                    checksumTasks.add(executor.submit(new BlockChecksumTask(this, firmware, block, blocks)));
                }
            } else {
                progressDialog.setMessage(getString(R.string.loading));
            }
            progressDialog.show();
            final GattConnector connector = GattConnector.Holder.INSTANCE;
            // The shared cancel flag is reset before connecting, so a flag left over from an
            // earlier cancelled flash does not stop this one.
            OtaStatus.cancelled = false;
            // Twenty minutes is 1200000 ms. The 100 ms fallback applies only to a non-positive
            // value, which this constant never is.
            final long timeout = TimeUnit.MINUTES.toMillis(20L);
            connector.timeoutMs = timeout <= 0L ? 100L : timeout;
            connector.connect(device.getMacUpper(), new FlashCallback(this, flag, blocks, checksumTasks));
        }

        /**
         * Accepts an image only when all three checks pass: it is at least 28 bytes long, bytes 8
         * to 11 equal a fixed four-byte signature, and the little-endian int in bytes 24 to 27
         * equals the file length. Any failure shows the warn_wrong toast for a file. A passing
         * image needs user confirmation before DialogClickHandler with code 0 receives it.
         */
        public final void confirmFirmware(final FragmentActivity activity, final byte[] firmware) {
            // Accept only images with the expected header whose declared size matches the file
            if (firmware != null && firmware.length >= 28
                    && Arrays.equals(Arrays.copyOfRange(firmware, 8, 12), new byte[]{75, 78, 76, 84})) {
                // Example: a 65536-byte image must carry 00 00 01 00 in bytes 24 to 27; a file one
                // byte longer or shorter fails the comparison.
                final int declaredSize = ByteBuffer.wrap(Arrays.copyOfRange(firmware, 24, 28)).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (firmware.length != declaredSize) {
                    Dialogs.makeToast(1, activity, activity.getString(R.string.warn_wrong, activity.getString(R.string.file)));
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.ݷ(R.string.warning);
                builder.㓰(R.string.warn_flashing);
                builder.ㄕ(android.R.string.cancel, null);
                builder.㾉(android.R.string.ok, new DialogClickHandler(0, this, firmware));
                builder.ⲭ().show();
                return;
            }
            Dialogs.makeToast(1, activity, activity.getString(R.string.warn_wrong, activity.getString(R.string.file)));
        }

        /**
         * Setup for the home screen. It inflates the entries, then fills values from the record,
         * wires this fragment as listener, and passes entries the model or firmware cannot use to
         * 㵡.Ᏻ.ᠯ. ensureActivityRef must run before the first read of device.
         */
        @Override
        public final void 㼵(final String rootKey) {
            ݷ(R.xml.preferences_devicesettings_home, rootKey);
            DeviceSettingsActivity.ensureActivityRef(this);

            namePref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_name));
            namePref.ⱁ = this;
            if (!TextUtils.isEmpty(device.name)) {
                namePref.㯪(device.name);
            }
            updateNameSummary();
            visibilityPref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_visibility));
            visibilityPref.㯪(!device.isHidden());
            visibilityPref.ⱁ = this;
            offsetsPref = ⲭ(getString(R.string.key_pref_devicesettings_offsets));
            ⲭ(getString(R.string.key_pref_devicesettings_devinfo));
            updateOffsetSummary();
            kwgtPref = ⲭ(getString(R.string.key_pref_devicesettings_kwgt));
            if (!App.isProVersion()) {
                kwgtPref.㑹(R.string.warn_kwgt);
            }

            // The model id comes from the record. A zero stored id falls back to the id reported
            // by the live session's BleDevice, and dev stays null in every other case.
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
            // A still-zero id is reported with the MAC and, when available, the live device's
            // name, id and address. Setup then goes on with the model given by fromId(0).
            if (devId == 0 && device != null) {
                FirebaseCrashlytics.getInstance().ࠂ("imac=" + device.getMacUpper());
                if (dev != null) {
                    FirebaseCrashlytics.getInstance().ࠂ("pmac=" + dev.getName());
                    FirebaseCrashlytics.getInstance().ࠂ("pid=" + dev.getDeviceId());
                    FirebaseCrashlytics.getInstance().ࠂ("pmac=" + dev.getAddress());
                }
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Wrong id"));
            }

            dewPointPref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_dewpoint));

            // These three models have the dew-point switch passed to 㵡.Ᏻ.ᠯ. All others get its
            // checked state from gson and this fragment as listener.
            if (DeviceModel.fromId(devId) == DeviceModel.HHCCJCY01 ||
                    DeviceModel.fromId(devId) == DeviceModel.HHCCPOT002 ||
                    DeviceModel.fromId(devId) == DeviceModel.GCLS002) {
                㵡.Ᏻ.ᠯ(dewPointPref);
            } else {
                dewPointPref.㯪(device.gson != null && device.gson.isDrewPointVisible());
                dewPointPref.ⱁ = this;
            }

            thingspeakPref = ⲭ(getString(R.string.key_pref_devicesettings_thingspeak));
            // Each service summary shows the enabled or disabled resource, taken from that
            // channel's stored flag; a null gson counts as disabled.
            final boolean isThSEnabled = device.gson != null && device.gson.getThingSpeak().isEnabled();
            thingspeakPref.㑹(isThSEnabled ? R.string.enabled : R.string.disabled);
            emailPref = ⲭ(getString(R.string.key_pref_devicesettings_email));
            final boolean isEmailEnabled = device.gson != null && device.gson.alertEmail.enable;
            emailPref.㑹(isEmailEnabled ? R.string.enabled : R.string.disabled);
            notifPref = ⲭ(getString(R.string.key_pref_devicesettings_notif));
            final boolean isNotifEnabled = device.gson != null && device.gson.alertNotif.enable;
            notifPref.㑹(isNotifEnabled ? R.string.enabled : R.string.disabled);
            pushoverPref = ⲭ(getString(R.string.key_pref_devicesettings_pushover));
            final boolean isPOEnabled = device.gson != null && device.gson.alertPushover.enable;
            pushoverPref.㑹(isPOEnabled ? R.string.enabled : R.string.disabled);
            pushbulletPref = ⲭ(getString(R.string.key_pref_devicesettings_pushbullet));
            final boolean isPBEnabled = device.gson != null && device.gson.alertPushbullet.enable;
            pushbulletPref.㑹(isPBEnabled ? R.string.enabled : R.string.disabled);
            smsPref = ⲭ(getString(R.string.key_pref_devicesettings_sms));
            // The SMS entry gets 㱗(false) and a fixed policy message as summary, whatever the
            // stored alertSms state.
            smsPref.㱗(false);
            smsPref.Ƕ("Disabled due to Google policy changes");
            mikeyPref = ⲭ(getString(R.string.key_pref_devicesettings_mikey));
            updateKeySummary();
            // The bind-key entry stays only for the eight listed models, or when the live device
            // reports itself encrypted; every other case passes it to 㵡.Ᏻ.ᠯ.
            if (DeviceModel.fromId(devId) != DeviceModel.LYWSD03MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.XMWSDJ04MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.MJWSD05MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.MHO_C401 &&
                    DeviceModel.fromId(devId) != DeviceModel.CGG1_ENCRYPTED &&
                    DeviceModel.fromId(devId) != DeviceModel.CGG1 &&
                    DeviceModel.fromId(devId) != DeviceModel.QINGPING_CGG1 &&
                    DeviceModel.fromId(devId) != DeviceModel.CGDK2 &&
                    (dev == null || !dev.isEncrypted())) {
                㵡.Ᏻ.ᠯ(mikeyPref);
            }

            activatePref = ⲭ(getString(R.string.key_pref_devicesettings_activate));
            if (!App.isProVersion()) {
                activatePref.㾬(R.drawable.ic_lock_24dp);
            }
            flashPref = ⲭ(getString(R.string.key_pref_devicesettings_flash));
            if (!App.isProVersion()) {
                flashPref.㾬(R.drawable.ic_lock_24dp);
            }

            // Activation and flashing stay only for these six models; for non-pro users both carry
            // ic_lock_24dp through 㾬.
            if (DeviceModel.fromId(devId) != DeviceModel.LYWSD03MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.XMWSDJ04MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.MJWSD05MMC &&
                    DeviceModel.fromId(devId) != DeviceModel.MHO_C401 &&
                    DeviceModel.fromId(devId) != DeviceModel.CGG1 &&
                    DeviceModel.fromId(devId) != DeviceModel.QINGPING_CGG1) {
                㵡.Ᏻ.ᠯ(activatePref);
                㵡.Ᏻ.ᠯ(flashPref);
            }

            clockSyncPref = ⲭ(getString(R.string.key_pref_devicesettings_clock_sync));
            clockReadPref = ⲭ(getString(R.string.key_pref_devicesettings_clock_read));

            if (device != null) {
                // Clock entries need either hasCharacteristic to report the ebe0ccb7 UUID on the
                // session or a model whose isTimeSyncSupported is true. With neither, both entries
                // go to 㵡.Ᏻ.ᠯ.
                final boolean noTimeSync = !DeviceManager.getInstance()
                        .getOrCreateDevice(device.getMacUpper())
                        .hasCharacteristic("ebe0ccb7-7a0a-4b0c-8a1a-6ff2997da3a6")
                        && !DeviceModel.fromId(devId).isTimeSyncSupported();
                if (noTimeSync) {
                    㵡.Ᏻ.ᠯ(clockSyncPref);
                    㵡.Ᏻ.ᠯ(clockReadPref);
                } else {
                    // Per-device key in the default preferences: MAC 11:22:33:44:55:66 gives
                    // "ts_112233445566". A positive long there marks an earlier sync, after which
                    // non-pro users see clock sync with the lock icon.
                    final String clockSyncSummaryKey = "ts_" + device.getMacUpper().replaceAll(":", "");
                    final boolean synced = Preferences.getDefaultPreferences().getLong(clockSyncSummaryKey, 0L) > 0L;
                    if (!App.isProVersion() && synced) {
                        clockSyncPref.㾬(R.drawable.ic_lock_24dp);
                    }
                    // A known model that does not declare time sync but still exposes the
                    // characteristic is reported through logSensorError.
                    if (!DeviceModel.fromId(devId).isTimeSyncSupported() && devId != 0) {
                        logSensorError(dev, "Time sync seems to be supported");
                    }
                }
            }

            historyPref = ⲭ(getString(R.string.key_pref_devicesettings_history));
            historyClearPref = ⲭ(getString(R.string.key_pref_devicesettings_history_clear));
            // History entries follow the same rule as the clock entries, testing the ebe0ccbc
            // characteristic, and lock for non-pro users.
            if (device != null && (DeviceManager.getInstance().getOrCreateDevice(device.getMacUpper())
                    .hasCharacteristic("EBE0CCBC-7A0A-4B0C-8A1A-6FF2997DA3A6") ||
                    DeviceModel.fromId(devId).isTimeSyncSupported())) {
                if (!App.isProVersion()) {
                    historyPref.㾬(R.drawable.ic_lock_24dp);
                    historyClearPref.㾬(R.drawable.ic_lock_24dp);
                }
                if (!DeviceModel.fromId(devId).isTimeSyncSupported() && devId != 0) {
                    logSensorError(dev, "History sync seems to be supported");
                }
            } else {
                㵡.Ᏻ.ᠯ(historyPref);
                㵡.Ᏻ.ᠯ(historyClearPref);
            }

            final SwitchPreferenceCompat advertPref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_advert_monitoring));
            // gson is non-null here because loadDeviceFromIntent creates it. FetchSuccessListener
            // with code 28 handles changes to this switch.
            advertPref.㯪(device.gson.isBackgroundAdvertiseCheck());
            advertPref.ⱁ = new FetchSuccessListener(28);

            final SwitchPreferenceCompat batteryCheckPref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_battery_service));
            final GattSession gattSession = DeviceManager.getInstance().getOrCreateDevice(device.getMacUpper());
            final int recordDevId = device.getDevId();
            final BleDevice sessionDevice = gattSession.device;
            final DeviceModel sessionModel = DeviceModel.fromId(sessionDevice == null ? 0 : sessionDevice.getDeviceId());
            // Battery service is offered only on LYWSD02 with a recent enough firmware revision
            final boolean batteryServiceSupported;
            // The battery-service switch applies only to LYWSD02, judged by the live session's
            // model or by the stored id. With no cached characteristic values, support is assumed.
            // With values but no firmware revision, it is denied. Otherwise
            // GattSession.isVersionOlderThan compares the revision text against 1001200085, and a
            // true or null answer allows it.
            if (sessionModel == DeviceModel.LYWSD02 || recordDevId == DeviceModel.LYWSD02.getId()) {
                if (gattSession.hasCharacteristicValues()) {
                    final boolean hasValues = gattSession.hasCharacteristicValues();
                    final LiveData values = gattSession.characteristicValues;
                    if (!(hasValues && ((HashMap) values.㿥()).containsKey(BleUuids.firmwareRevisionString))) {
                        batteryServiceSupported = false;
                    } else {
                        final Boolean versionOk = GattSession.isVersionOlderThan(1001200085,
                                new String((byte[]) ((HashMap) values.㿥()).get(BleUuids.firmwareRevisionString)));
                        batteryServiceSupported = versionOk == null || versionOk;
                    }
                } else {
                    batteryServiceSupported = true;
                }
            } else {
                batteryServiceSupported = false;
            }

            // When supported, the switch is checked only if Preferences.isThbGattEnabled is on and
            // gson asks for service-based battery checks. When unsupported, the switch goes to
            // 㵡.Ᏻ.ᠯ and the in-memory battCheck is cleared. That change reaches the database only
            // with a later saveDevice.
            if (device != null) {
                if (batteryServiceSupported) {
                    if (Preferences.isThbGattEnabled()) {
                        final GsonDb gson = device.gson;
                        batteryCheckPref.㯪(gson != null && gson.isBattCheckWithService());
                    } else {
                        batteryCheckPref.㯪(false);
                    }
                    batteryCheckPref.ⱁ = new BatteryCheckListener(this);
                } else {
                    㵡.Ᏻ.ᠯ(batteryCheckPref);
                    final GsonDb gson = device.gson;
                    if (gson != null) {
                        gson.battCheck = null;
                    }
                }
            } else {
                㵡.Ᏻ.ᠯ(batteryCheckPref);
            }

            // Both values come from remote config keys xau1 and xau2 and pass through
            // PaymentStatus.resolve before being stored on the activity.
            activityRef.get().authToken1 = RemoteConfigManager.getInstance().getString("xau1");
            activityRef.get().authToken1 = PaymentStatus.resolve(activityRef.get().authToken1);
            activityRef.get().authToken2 = RemoteConfigManager.getInstance().getString("xau2");
            activityRef.get().authToken2 = PaymentStatus.resolve(activityRef.get().authToken2);
        }

        /**
         * One row of the firmware chooser: a raw resource holding a bundled image, or 0 for
         * loading from storage, plus its display label.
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

    public final class FirmwareOption {
        public FirmwareOption() {
            throw null;
        }
    }

    /**
     * Storage options for this record, kept per device in gson.dbSettings. Every change creates
     * dbSettings if needed, saves the record and redraws the switches.
     */
    public static class DatabaseSettingsFragment extends PreferenceFragmentCompat implements Preference.u3fe5_2 {

        public SwitchPreferenceCompat storePref;
        public SwitchPreferenceCompat storeBattPref;
        public ListPreference savePeriodPref;

        /**
         * Sets both switches to true, passes each global store option (default true) to 㱗, then
         * applies any per-device values. Without dbSettings it stops after the global part and
         * leaves the save-period list as it was. A null field likewise leaves its switch at true.
         */
        public final void refreshSettings() {
            storePref.㯪(true);
            storeBattPref.㯪(true);
            storePref.㱗(Preferences.getBoolean2(App.getApp().getString(R.string.key_pref_store), true));
            storeBattPref.㱗(Preferences.getBoolean2(App.getApp().getString(R.string.key_pref_store_batt), true));

            // device.gson is expected to exist here, as loadDeviceFromIntent creates it.
            final GsonDatabaseSettings dbSettings = device.gson.dbSettings;
            if (dbSettings == null) {
                return;
            }
            final Boolean tempAndHum = dbSettings.tempAndHum;
            if (tempAndHum != null) {
                storePref.㯪(tempAndHum);
            }
            final Boolean bat = device.gson.dbSettings.bat;
            if (bat != null) {
                storeBattPref.㯪(bat);
            }
            final Long interval = device.gson.dbSettings.interval;
            if (interval != null) {
                // The list holds string values, so the stored interval goes back as decimal text;
                // for example, 60 becomes "60".
                savePeriodPref.Ⲅ(String.valueOf(interval));
            }
        }

        /**
         * Database reset and device deletion each open a confirmation dialog whose ok label is
         * paired with the listener that does the work. The deletion listener gets the activity and
         * the record's upper-case MAC. Other entries go to the superclass.
         */
        @Override
        public final boolean ᕝ(final Preference preference) {
            if (preference.㼼.equals(getString(R.string.key_pref_db_reset))) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.ݷ(R.string.title_db_reset);
                builder.㓰(R.string.summary_db_reset_for_device);
                builder.ㄕ(R.string.cancel, null);
                builder.㾉(android.R.string.ok, new DatabaseResetClickListener(this));
                builder.ⲭ().show();
                return true;
            }
            if (preference.㼼.equals(getString(R.string.key_pref_device_delete))) {
                final FragmentActivity activity = requireActivity();
                final String deviceMac = DeviceSettingsActivity.device.getMacUpper();
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.ݷ(R.string.title_device_delete);
                builder.㓰(R.string.summary_device_delete);
                builder.ㄕ(R.string.cancel, null);
                builder.㾉(android.R.string.ok, new DeleteDeviceListener(activity, deviceMac));
                builder.ⲭ().show();
                return true;
            }

            return super.ᕝ(preference);
        }

        /**
         * Handles the two store switches and the save period. A null dbSettings is created on the
         * first change. The period arrives as a string and must be decimal, since Long.valueOf
         * throws otherwise.
         */
        @Override
        public final boolean ᖥ(final Preference preference, final Serializable newValue) {
            if (preference.㼼.equals(storePref.㼼)) {
                if (device.gson.dbSettings == null) {
                    device.gson.dbSettings = new GsonDatabaseSettings();
                }
                device.gson.dbSettings.tempAndHum = (Boolean) newValue;
                saveDevice(device);
                refreshSettings();
                return true;
            } else if (preference.㼼.equals(storeBattPref.㼼)) {
                if (device.gson.dbSettings == null) {
                    device.gson.dbSettings = new GsonDatabaseSettings();
                }
                device.gson.dbSettings.bat = (Boolean) newValue;
                saveDevice(device);
                refreshSettings();
                return true;
            } else if (preference.㼼.equals(savePeriodPref.㼼)) {
                if (device.gson.dbSettings == null) {
                    device.gson.dbSettings = new GsonDatabaseSettings();
                }
                device.gson.dbSettings.interval = Long.valueOf((String) newValue);
                saveDevice(device);
                refreshSettings();
                return true;
            }
            return false;
        }

        @Override
        public final void 㼵(final String rootKey) {
            ݷ(R.xml.preferences_devicesettings_database, rootKey);

            DeviceSettingsActivity.ensureActivityRef(this);

            storePref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_store));
            storeBattPref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_store_batt));
            savePeriodPref = (ListPreference) ⲭ(getString(R.string.key_pref_db_save_period));

            refreshSettings();

            // Listeners are attached only after refreshSettings has set the initial states.
            storePref.ⱁ = this;
            storeBattPref.ⱁ = this;
            savePeriodPref.ⱁ = this;
        }
    }

    /**
     * Settings for one alert channel of the record: email, notification, SMS, Pushover or
     * Pushbullet, chosen by the "key" argument from newInstance. 㼵 binds alert to the matching
     * GsonAlert inside device.gson, so every edit below changes that object in place and then
     * saves the record. Email also goes through a Google account pick and a token fetch, via
     * onActivityResult and AuthTokenTask.
     */
    public static class AlertSettingsFragment extends PreferenceFragmentCompat
            implements Preference.u15a5_2, Preference.u3fe5_2 {

        public static final String TAG = DeviceSettingsActivity.ThingSpeakSettingsFragment.class.getSimpleName();

        public Preference emailSenderPref;
        /**
         * The channel's alert object inside device.gson, shared by reference with the record; null
         * until 㼵 recognises the key.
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
         * Account name from the account chooser, reused when a recoverable auth error sends the
         * user through request 8.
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
         * The key must be one of the home screen's channel entry keys, since 㼵 compares it with
         * those resources.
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
            // Non-OK results are only logged and skip super.onActivityResult.
            if (resultCode != Activity.RESULT_OK) {
                AppLog.error(TAG, "onActivityResult rc=" + requestCode + ", result=" + resultCode, null);
                return;
            }
            AppLog.debug(TAG, "onActivityResult rc=" + requestCode + ", result=" + resultCode);
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                // Case 5 has no break. After storing the picked account it also runs the case 8
                // code, so both codes start AuthTokenTask for that account, but only for the email
                // channel.
                case 5:
                    this.authAccount = data.getStringExtra("authAccount");
                case 8:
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
            // The help text depends on the alert's type; an unknown type records a Crashlytics
            // exception and shows an empty dialog. The text is HTML, read through HtmlUtils on API
            // 24 and later, and LinkMovementMethod makes its links tappable.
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    helpText = HtmlUtils.fromHtml(text);
                } else {
                    helpText = Html.fromHtml(text);
                }
                textView.setText(helpText);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.ݷ(R.string.help);
                builder.ⲭ.ⱁ = content;
                builder.㾉(android.R.string.ok, null);
                builder.ⲭ().show();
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
            // Request 6 with the first result granted (0) turns the enable switch on.
            if (requestCode == 6 && grantResults[0] == 0) {
                enablePref.㯪(true);
            }
        }

        @Override
        public final void onResume() {
            super.onResume();

            // Picks the action bar resource by the alert's type; 0 when alert is null or of
            // another type.
            final int title = alert instanceof GsonAlertEmail ? R.string.email
                    : alert instanceof GsonAlertNotif ? R.string.notification
                    : alert instanceof GsonAlertPushbullet ? R.string.pushbullet
                    : alert instanceof GsonAlertPushover ? R.string.pushover
                    : alert instanceof GsonAlertSms ? R.string.sms : 0;
            ((DeviceSettingsActivity) requireActivity()).getSupportActionBar().ε(title);
        }

        public final void updateSmsSummary() {
            if (TextUtils.isEmpty(device.gson.alertSms.toNumber)) {
                smsReceiverPref.㑹(R.string.notset);
            } else {
                smsReceiverPref.Ƕ(device.gson.alertSms.toNumber);
            }
        }

        public final void updateHumSummary() {
            final StringBuilder summary = new StringBuilder();
            // Humidity bounds at the slider ends, 0 and 100, mean no limit and are left out.
            // Example: min 30 and max 70 give "<30% and >70%" after the alertif text, and min 0
            // with max 80 gives ">80%" only. No alert, or both bounds at the ends, gives notset.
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
                humValuesPref.Ƕ(String.format("%s %s", getString(R.string.alertif), summary));
            } else {
                humValuesPref.Ƕ(getString(R.string.notset));
            }
        }

        /**
         * Change handler for the alert switches and channel fields. Each accepted change writes
         * into the shared alert object and saves the whole record. The field branches return true
         * even when they ignore the value.
         */
        @Override
        public final boolean ᖥ(final Preference preference, final Serializable newValue) {
            if (preference.㼼.equals(enablePref.㼼)) {
                final boolean enable = (Boolean) newValue;
                // Turning alerts on needs the pro version and, for SMS, the SEND_SMS permission (a
                // checkPermission result of 0 means granted). A refusal forces the switch off and
                // returns false; turning alerts off is never blocked.
                if (enable) {
                    if (!App.isProVersion()) {
                        final String message = getString(R.string.needed, getString(R.string.sku_title_pro));
                        Dialogs.makeToast(0, preference.ബ, message);
                        enablePref.㯪(false);
                        return false;
                    }
                    if ((alert instanceof GsonAlertSms) && ColorResolver.checkPermission(
                            PermissionChecker.InstanceHolder.INSTANCE.context,
                            "android.permission.SEND_SMS") != 0) {
                        enablePref.㯪(false);
                        return false;
                    }
                }
                alert.enable = enable;
                saveDevice(device);
                return true;
            } else if (preference.㼼.equals(tempEnablePref.㼼)) {
                alert.enable_temp = (Boolean) newValue;
                saveDevice(device);
                return true;
            } else if (preference.㼼.equals(humEnablePref.㼼)) {
                alert.enable_hum = (Boolean) newValue;
                saveDevice(device);
                return true;
            } else if (preference.㼼.equals(batEnablePref.㼼)) {
                alert.enable_bat = (Boolean) newValue;
                saveDevice(device);
                return true;
            } else if (preference.㼼.equals(emailReceiverPref.㼼)) {
                final String value = (String) newValue;
                // An address that fails Patterns.EMAIL_ADDRESS, or a non-email alert, leaves
                // everything unchanged.
                if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    if (alert instanceof GsonAlertEmail) {
                        final GsonAlertEmail alertEmail = (GsonAlertEmail) alert;
                        alertEmail.toAddress = value;
                        emailReceiverPref.Ƕ(value);
                        saveDevice(device);
                    }
                }
                return true;
            } else if (preference.㼼.equals(smsReceiverPref.㼼)) {
                final String value = (String) newValue;
                // The cast assumes the SMS alert; 㼵 passes the SMS category to 㵡.Ᏻ.ᠯ for every
                // other channel.
                final GsonAlertSms alertSms = (GsonAlertSms) alert;
                alertSms.toNumber = value;
                saveDevice(device);
                updateSmsSummary();
                return true;
            } else if (preference.㼼.equals(pushoverTokenPref.㼼)) {
                final String value = (String) newValue;
                if (alert instanceof GsonAlertPushover) {
                    final GsonAlertPushover alertPushover = (GsonAlertPushover) alert;
                    alertPushover.token = value;
                    pushoverTokenPref.Ƕ(value);
                    saveDevice(device);
                }
                return true;
            } else if (preference.㼼.equals(pushoverUserPref.㼼)) {
                final String value = (String) newValue;
                if (alert instanceof GsonAlertPushover) {
                    final GsonAlertPushover alertPushover = (GsonAlertPushover) alert;
                    alertPushover.user = value;
                    pushoverUserPref.Ƕ(value);
                    saveDevice(device);
                }
                return true;
            } else if (preference.㼼.equals(pushbulletKeyPref.㼼)) {
                final String value = (String) newValue;
                if (alert instanceof GsonAlertPushbullet) {
                    final GsonAlertPushbullet alertPushbullet = (GsonAlertPushbullet) alert;
                    alertPushbullet.apiKey = value;
                    pushbulletKeyPref.Ƕ(value);
                    saveDevice(device);
                }
                return true;
            } else if (preference.㼼.equals(pushbulletChannelPref.㼼)) {
                final String value = (String) newValue;
                if (alert instanceof GsonAlertPushbullet) {
                    final GsonAlertPushbullet alertPushbullet = (GsonAlertPushbullet) alert;
                    alertPushbullet.channel = value;
                    pushbulletChannelPref.Ƕ(value);
                    saveDevice(device);
                }
                return true;
            }
            return false;
        }

        public final void updateBatSummary() {
            // A battery level of 0 means no alert. Example: bat 15 gives the alertif text followed
            // by " <15%".
            if (alert == null || alert.bat == 0) {
                batValuePref.Ƕ(getString(R.string.notset));
            } else {
                final StringBuilder summary = new StringBuilder(getString(R.string.alertif));
                summary.append(" <").append(alert.bat).append("%");
                batValuePref.Ƕ(summary);
            }
        }

        /**
         * Handles clicks on the email sender, the email test and the three value entries. The
         * sender entry starts the Google account chooser, restricted to com.google accounts and
         * always prompting, with request code 5 so the result reaches onActivityResult.
         */
        @Override
        public final void 㗉(final Preference preference) {
            if (preference.㼼.equals(emailSenderPref.㼼)) {
                final AccountPicker.AccountChooserOptions.Builder optionsBuilder = new AccountPicker.AccountChooserOptions.Builder();
                final List<String> accountTypes = Collections.singletonList("com.google");
                optionsBuilder.ⲭ = accountTypes == null ? null : new ArrayList<>(accountTypes);
                optionsBuilder.ࠂ = true;
                final AccountPicker.AccountChooserOptions options = new AccountPicker.AccountChooserOptions();
                options.㓰 = optionsBuilder.ⲭ;
                options.ࠂ = null;
                options.㿥 = optionsBuilder.ࠂ;
                options.ㄕ = null;
                options.ⲭ = null;
                options.ᖥ = null;
                final Intent intent = new Intent();
                intent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
                intent.setPackage("com.google.android.gms");
                intent.putExtra("allowableAccounts", options.ࠂ);
                final ArrayList allowedTypes = options.㓰;
                if (allowedTypes != null) {
                    intent.putExtra("allowableAccountTypes", (String[]) allowedTypes.toArray(new String[0]));
                }
                intent.putExtra("addAccountOptions", options.ㄕ);
                intent.putExtra("selectedAccount", options.ⲭ);
                intent.putExtra("selectedAccountIsNotClickable", false);
                intent.putExtra("alwaysPromptForAccount", options.㿥);
                intent.putExtra("descriptionTextOverride", options.ᖥ);
                intent.putExtra("setGmsCoreAccount", false);
                intent.putExtra("realClientPackage", (String) null);
                intent.putExtra("overrideTheme", 0);
                intent.putExtra("overrideCustomTheme", 0);
                intent.putExtra("hostedDomainFilter", (String) null);
                final Bundle firstPartyOptions = new Bundle();
                if (!firstPartyOptions.isEmpty()) {
                    intent.putExtra("first_party_options_bundle", firstPartyOptions);
                }
                startActivityForResult(intent, 5);
            } else if (preference.㼼.equals(emailTestPref.㼼)) {
                // The test mail needs valid sender and receiver addresses, checked in that order,
                // and the first failure is shown as a toast. The mail goes out on an EmailSendTask
                // thread with the current date as body, and CrashHandler takes anything that
                // thread throws.
                String error = null;
                if (!Patterns.EMAIL_ADDRESS.matcher(emailSenderPref.ݷ()).matches()) {
                    error = getString(R.string.warn_wrong, getString(R.string.title_pref_devicesettings_email_sender).toLowerCase());
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailReceiverPref.ݷ()).matches()) {
                    error = getString(R.string.warn_wrong, getString(R.string.title_pref_devicesettings_email_receiver).toLowerCase());
                }
                if (error != null) {
                    Dialogs.makeToast(0, requireActivity(), error);
                    return;
                }
                final FragmentActivity activity = getActivity();
                final DeviceRecord record = device;
                final String subject = getString(R.string.app_name) + " email test subject";
                final String text = "" + new Date();
                final CrashHandler crashHandler = new CrashHandler(this);
                final String[] alertTypes = MyService.SCAN_NAME_PATTERNS;
                final Thread emailSendThread = new EmailSendTask(record, activity, subject, text);
                emailSendThread.setUncaughtExceptionHandler(crashHandler);
                emailSendThread.start();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View content = View.inflate(getActivity(), R.layout.dialog_device_settings_range, null);
                final RangeSeekBar seekBar;
                // Battery uses seekbar1; temperature and humidity use seekbar0. Temperature spans
                // -25 to 100 and humidity 0 to 100, each with a min/max pair that defaults to the
                // range ends when unset. Battery spans 0 to 100 with one value from alert.bat.
                if (preference.㼼.equals(batValuePref.㼼)) {
                    seekBar = content.findViewById(R.id.seekbar1);
                } else {
                    seekBar = content.findViewById(R.id.seekbar0);
                }
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setIndicatorTextDecimalFormat("0");
                if (preference.㼼.equals(tempValuesPref.㼼)) {
                    builder.ݷ(R.string.title_pref_devicesettings_alert_temp);
                    seekBar.setSeekBarMode(2);
                    seekBar.㗉(-25f, 100f, seekBar.ᱼ);
                    final float tempMin = alert.temp_min != null ? alert.temp_min : -25f;
                    final float tempMax = alert.temp_max != null ? alert.temp_max : 100f;
                    seekBar.Ᏻ(tempMin, tempMax);
                } else if (preference.㼼.equals(humValuesPref.㼼)) {
                    builder.ݷ(R.string.title_pref_devicesettings_alert_hum);
                    seekBar.setSeekBarMode(2);
                    seekBar.㗉(0f, 100f, seekBar.ᱼ);
                    final float humMin = alert.hum_min != null ? alert.hum_min : 0f;
                    final float humMax = alert.hum_max != null ? alert.hum_max : 100f;
                    seekBar.Ᏻ(humMin, humMax);
                } else {
                    builder.ݷ(R.string.title_pref_devicesettings_alert_bat);
                    seekBar.setSeekBarMode(1);
                    seekBar.㗉(0f, 100f, seekBar.ᱼ);
                    seekBar.setProgress(alert.bat);
                }
                builder.ⲭ.ⱁ = content;
                builder.ㄕ(R.string.cancel, null);
                // OwnerHolder follows slider changes for this fragment.
                // PreferenceRangeClickListener, paired with the ok label, receives the fragment
                // and the clicked preference.
                seekBar.setOnRangeChangedListener(new OwnerHolder(this));
                builder.㾉(android.R.string.ok, new PreferenceRangeClickListener(this, preference));
                builder.ⲭ().show();
            }
        }

        /**
         * Same pattern as updateHumSummary, with -25 and 100 as the no-limit ends. Example: min
         * 5.0 and max 30.0 give "<5.0" and ">30.0", each followed by App.getTemperatureUnit() and
         * joined by the text_and word.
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
                tempValuesPref.Ƕ(String.format("%s %s", getString(R.string.alertif), summary));
            } else {
                tempValuesPref.Ƕ(getString(R.string.notset));
            }
        }

        /**
         * Setup: finds all channel entries, then binds alert from the "key" argument and fills
         * that channel's summaries. Only the matching channel's fields get this fragment as
         * listener. Email, SMS, Pushover and Pushbullet lock the enable switch for non-pro users;
         * notifications do not.
         */
        @Override
        public final void 㼵(final String rootKey) {
            ݷ(R.xml.preferences_devicesettings_alert, rootKey);

            DeviceSettingsActivity.ensureActivityRef(this);

            final PreferenceCategory catEmail = (PreferenceCategory) ⲭ(getString(R.string.key_pref_cat_email));
            final PreferenceCategory catSms = (PreferenceCategory) ⲭ(getString(R.string.key_pref_cat_sms));
            final PreferenceCategory catPushover = (PreferenceCategory) ⲭ(getString(R.string.key_pref_cat_pushover));
            final PreferenceCategory catPushbullet = (PreferenceCategory) ⲭ(getString(R.string.key_pref_cat_pushbullet));
            enablePref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_alert_enable));
            emailSenderPref = ⲭ(getString(R.string.key_pref_devicesettings_email_sender));
            emailReceiverPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_email_receiver));
            smsReceiverPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_sms_receiver));
            pushoverTokenPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_pushover_token));
            pushoverUserPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_pushover_user));
            pushbulletKeyPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_pushbullet_apikey));
            pushbulletChannelPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_pushbullet_channel));
            emailTestPref = ⲭ(getString(R.string.key_pref_devicesettings_alert_email_test));
            emailTestPref.ข = this;
            if (getArguments() != null) {
                final String key = getArguments().getString("key");
                if (getString(R.string.key_pref_devicesettings_email).equals(key)) {
                    if (!App.isProVersion()) {
                        enablePref.㾬(R.drawable.ic_lock_24dp);
                    }
                    alert = device.gson.alertEmail;
                    emailSenderPref.ข = this;
                    if (TextUtils.isEmpty(device.gson.alertEmail.fromAddress)) {
                        emailSenderPref.㑹(R.string.notset);
                    } else {
                        emailSenderPref.Ƕ(device.gson.alertEmail.fromAddress);
                    }
                    if (TextUtils.isEmpty(device.gson.alertEmail.toAddress)) {
                        emailReceiverPref.㑹(R.string.notset);
                    } else {
                        emailReceiverPref.Ƕ(device.gson.alertEmail.toAddress);
                    }

                    emailReceiverPref.ⱁ = this;
                } else if (getString(R.string.key_pref_devicesettings_notif).equals(key)) {
                    alert = device.gson.alertNotif;
                } else if (getString(R.string.key_pref_devicesettings_sms).equals(key)) {
                    if (!App.isProVersion()) {
                        enablePref.㾬(R.drawable.ic_lock_24dp);
                    }
                    alert = device.gson.alertSms;
                    updateSmsSummary();
                    smsReceiverPref.ⱁ = this;
                } else if (getString(R.string.key_pref_devicesettings_pushover).equals(key)) {
                    if (!App.isProVersion()) {
                        enablePref.㾬(R.drawable.ic_lock_24dp);
                    }
                    alert = device.gson.alertPushover;
                    if (TextUtils.isEmpty(device.gson.alertPushover.token)) {
                        pushoverTokenPref.㑹(R.string.notset);
                    } else {
                        pushoverTokenPref.Ƕ(device.gson.alertPushover.token);
                    }
                    if (TextUtils.isEmpty(device.gson.alertPushover.user)) {
                        pushoverUserPref.㑹(R.string.notset);
                    } else {
                        pushoverUserPref.Ƕ(device.gson.alertPushover.user);
                    }

                    pushoverTokenPref.ⱁ = this;
                    pushoverUserPref.ⱁ = this;
                } else if (getString(R.string.key_pref_devicesettings_pushbullet).equals(key)) {
                    if (!App.isProVersion()) {
                        enablePref.㾬(R.drawable.ic_lock_24dp);
                    }
                    alert = device.gson.alertPushbullet;
                    if (TextUtils.isEmpty(device.gson.alertPushbullet.apiKey)) {
                        pushbulletKeyPref.㑹(R.string.notset);
                    } else {
                        pushbulletKeyPref.Ƕ(device.gson.alertPushbullet.apiKey);
                    }
                    if (TextUtils.isEmpty(device.gson.alertPushbullet.channel)) {
                        pushbulletChannelPref.㑹(R.string.notset);
                    } else {
                        pushbulletChannelPref.Ƕ(device.gson.alertPushbullet.channel);
                    }

                    pushbulletKeyPref.ⱁ = this;
                    pushbulletChannelPref.ⱁ = this;
                } else
                    AppLog.error(TAG, "key_pref_devicesettings_notif: key error", null);
            }

            // Categories of the other channels go to 㵡.Ᏻ.ᠯ, keeping only the one for this alert's
            // type; notifications keep none of the four.
            if (!(alert instanceof GsonAlertEmail)) {
                㵡.Ᏻ.ᠯ(catEmail);
            }
            if (!(alert instanceof GsonAlertSms)) {
                㵡.Ᏻ.ᠯ(catSms);
            }
            if (!(alert instanceof GsonAlertPushover)) {
                㵡.Ᏻ.ᠯ(catPushover);
            }
            if (!(alert instanceof GsonAlertPushbullet)) {
                㵡.Ᏻ.ᠯ(catPushbullet);
            }

            tempEnablePref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_alert_temp_enable));
            humEnablePref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_alert_hum_enable));
            batEnablePref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_alert_bat_enable));

            // The shared switches below read alert directly, so the arguments must hold one of the
            // five recognised keys.
            enablePref.㯪(alert.enable);
            tempEnablePref.㯪(alert.enable_temp);
            humEnablePref.㯪(alert.enable_hum);
            batEnablePref.㯪(alert.enable_bat);

            enablePref.ⱁ = this;
            tempEnablePref.ⱁ = this;
            humEnablePref.ⱁ = this;
            batEnablePref.ⱁ = this;

            tempValuesPref = ⲭ(getString(R.string.key_pref_devicesettings_alert_temp_values));
            humValuesPref = ⲭ(getString(R.string.key_pref_devicesettings_alert_hum_values));
            batValuePref = ⲭ(getString(R.string.key_pref_devicesettings_alert_bat_value));

            tempValuesPref.ข = this;
            humValuesPref.ข = this;
            batValuePref.ข = this;

            updateTempSummary();
            updateHumSummary();
            updateBatSummary();

            setHasOptionsMenu(true);
        }

        /**
         * Fetches an auth token for the picked Google account off the main thread. A
         * UserRecoverableAuthException starts its recovery intent with request 8, which
         * onActivityResult answers with a new task for the same account. Other failures are
         * logged, and ErrorToastRunnable runs on the UI thread if the fragment is still attached.
         * Every failure returns null.
         */
        public class AuthTokenTask extends AsyncTask<String, Void, String> {

            @Override
            public final String doInBackground(final String... accounts) {
                String token;
                try {
                    final Account account = new Account(accounts[0], "com.google");
                    final FragmentActivity activity = requireActivity();
                    final int authUtilFlag = GoogleAuthUtil.㿥;
                    final Bundle options = new Bundle();
                    zzl.ᖥ(account);
                    token = zzl.ⲭ(activity, account, options).㵡;
                } catch (final Exception e) {
                    if (e instanceof UserRecoverableAuthException) {
                        startActivityForResult(((UserRecoverableAuthException) e).ⲭ(), 8);
                    } else {
                        AppLog.error(TAG, "getAuthToken", e);
                        if (isAdded() && TextUtils.isEmpty(null)) {
                            getActivity().runOnUiThread(new ErrorToastRunnable(this));
                        }
                    }
                    token = null;
                }
                return token;
            }
        }
    }

    /**
     * ThingSpeak upload settings for the record. Field ids, intervals and the correction switch
     * are saved at once. A new write key or channel id is only held in fields, the enable switch
     * is turned off, and checkKey verifies the pair with the service.
     */
    public static class ThingSpeakSettingsFragment extends PreferenceFragmentCompat implements Preference.u3fe5_2 {

        public static final int DEFAULT_ID = 0;

        public EditTextPreference channelIdPref;
        public EditTextPreference fieldBatPref;
        public EditTextPreference fieldTempPref;
        public EditTextPreference intervalTempPref;
        /**
         * Pending write key, loaded from gson by loadWriteKey and replaced by a valid entry in ᖥ.
         */
        public String writeKey;
        public EditTextPreference fieldHumPref;
        /**
         * Pending channel id, loaded from gson by loadChannelId and replaced by any non-empty
         * entry in ᖥ.
         */
        public String channelId;
        public SwitchPreferenceCompat enablePref;
        /**
         * Local copy of the enable state, cleared whenever the key or channel changes.
         */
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
            if (item.getItemId() == R.id.action_help) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View content = View.inflate(getActivity(), R.layout.dialog_device_settings_help, null);
                final TextView textView = content.findViewById(R.id.text);
                final String text = getString(R.string.help_thingspeak);
                final Spanned helpText;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    helpText = HtmlUtils.fromHtml(text);
                } else {
                    helpText = Html.fromHtml(text);
                }
                textView.setText(helpText);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.ݷ(R.string.help);
                builder.ⲭ.ⱁ = content;
                builder.㾉(android.R.string.ok, null);
                builder.ⲭ().show();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public final void onResume() {
            super.onResume();
            ((DeviceSettingsActivity) requireActivity()).getSupportActionBar().ε(R.string.thingspeak);
        }

        /**
         * Summaries show each stored interval in whole minutes, truncated: 900000 ms gives "15"
         * and 90000 ms gives "1". A null gson passes null instead.
         */
        public final void updateIntervals() {
            intervalTempPref.Ƕ(device.gson == null ? null : Long.toString(
                    TimeUnit.MILLISECONDS.toMinutes(device.gson.getThingSpeak().getIntervalTempMs())));
            intervalHumPref.Ƕ(device.gson == null ? null : Long.toString(
                    TimeUnit.MILLISECONDS.toMinutes(device.gson.getThingSpeak().getIntervalHumMs())));
            intervalBatPref.Ƕ(device.gson == null ? null : Long.toString(
                    TimeUnit.MILLISECONDS.toMinutes(device.gson.getThingSpeak().getIntervalBatMs())));
        }

        /**
         * Checks the current key and channel by requesting the channel status with them. Offline,
         * or with either value empty, no request is sent, and a snackbar says why only when
         * showMessages is true. ThingSpeakStatusCallback handles both the answer and the error.
         */
        public final void checkKey(final boolean showMessages) {
            if (!NetworkUtils.isOnline(activityRef.get())) {
                if (showMessages) {
                    Snackbar.make(activityRef.get().getRootView(),
                            getString(R.string.no_internet_for, getString(R.string.thingspeak)),
                            Snackbar.LENGTH_SHORT).Ẓ();
                }
                return;
            }
            if (!TextUtils.isEmpty(writeKey) && !TextUtils.isEmpty(channelId)) {
                final String url = String.format("https://api.thingspeak.com/channels/%s/status.json?api_key=%s",
                        channelId, writeKey);
                NetworkManager.getInstance(getActivity())
                        .addToRequestQueue(new u1628.u1e92_2(0, url, new ThingSpeakStatusCallback(this),
                                new ThingSpeakStatusCallback(this)));
                return;
            }
            AppLog.info("DeviceSettingsActivity$\u3115", "checkKey: skip");
            if (showMessages) {
                Snackbar.make(activityRef.get().getRootView(),
                        R.string.thingspeak_set, Snackbar.LENGTH_SHORT)
                        .Ẓ();
            }
        }

        public final void loadWriteKey() {
            writeKey = device.gson == null ? null : device.gson.getThingSpeak().writeKey;
            if (!TextUtils.isEmpty(writeKey)) {
                writeKeyPref.Ƕ(writeKey);
            }
        }

        @Override
        public final boolean ᖥ(final Preference preference, final Serializable newValue) {
            if (preference.㼼.equals(correctionPref.㼼)) {
                device.gson.getThingSpeak().setCorrection((Boolean) newValue);
            } else if (preference.㼼.equals(writeKeyPref.㼼)) {
                final String value = (String) newValue;
                // A write key must be exactly 16 characters. A valid one resets the enable state
                // and is re-checked silently; an invalid one shows error_thingspeak_key. Both
                // cases return true without reaching saveDevice.
                if (!TextUtils.isEmpty(value) && value.length() == 16) {
                    writeKey = value;
                    enabled = false;
                    enablePref.㯪(false);
                    checkKey(false);
                    return true;
                }
                Dialogs.showMessage(getActivity(), R.string.error_thingspeak_key);
                return true;
            } else if (preference.㼼.equals(channelIdPref.㼼)) {
                final String value = (String) newValue;
                if (TextUtils.isEmpty(value)) {
                    Dialogs.showMessage(getActivity(), R.string.error_thingspeak_key);
                    return true;
                }
                // Any non-empty channel id is accepted and handled like a new key.
                channelId = value;
                enabled = false;
                enablePref.㯪(false);
                checkKey(false);
                return true;
            } else if (preference.㼼.equals(fieldTempPref.㼼)) {
                // Field ids are stored as typed and intervals go to setters that take minute text;
                // each branch redraws its summaries before the shared save.
                device.gson.getThingSpeak().fieldIdTemp = (String) newValue;
                updateFieldSummaries();
            } else if (preference.㼼.equals(fieldHumPref.㼼)) {
                device.gson.getThingSpeak().fieldIdHum = (String) newValue;
                updateFieldSummaries();
            } else if (preference.㼼.equals(fieldBatPref.㼼)) {
                device.gson.getThingSpeak().fieldIdBat = (String) newValue;
                updateFieldSummaries();
            } else if (preference.㼼.equals(intervalTempPref.㼼)) {
                device.gson.getThingSpeak().setIntervalMinuteTemp((String) newValue);
                updateIntervals();
            } else if (preference.㼼.equals(intervalHumPref.㼼)) {
                device.gson.getThingSpeak().setIntervalMinuteHum((String) newValue);
                updateIntervals();
            } else if (preference.㼼.equals(intervalBatPref.㼼)) {
                device.gson.getThingSpeak().setIntervalMinuteBat((String) newValue);
                updateIntervals();
            } else return false;
            // Reached only by the correction, field and interval branches.
            saveDevice(device);
            return true;
        }

        public final void loadChannelId() {
            channelId = device.gson == null ? null : device.gson.getThingSpeak().channelId;
            if (!TextUtils.isEmpty(channelId)) {
                channelIdPref.Ƕ(channelId);
            }
        }

        /**
         * Each field summary shows the custom id when one is set, otherwise the default_field
         * text; a null gson passes null.
         */
        public final void updateFieldSummaries() {
            fieldTempPref.Ƕ(device.gson == null ? null
                    : device.gson.getThingSpeak().hasTempFieldId() ? device.gson.getThingSpeak().getFieldIdTemp()
                    : getString(R.string.default_field));
            fieldHumPref.Ƕ(device.gson == null ? null
                    : device.gson.getThingSpeak().hasHumFieldId() ? device.gson.getThingSpeak().getFieldIdHum()
                    : getString(R.string.default_field));
            fieldBatPref.Ƕ(device.gson == null ? null
                    : device.gson.getThingSpeak().hasBatFieldId() ? device.gson.getThingSpeak().getFieldIdBat()
                    : getString(R.string.default_field));
        }

        /**
         * Setup: enables the help menu, makes sure the activity and record are loaded, then fills
         * each entry from gson.getThingSpeak() and gives it this fragment as listener. Only the
         * enable switch gets a ThingSpeakPreferenceListener instead, through ข.
         */
        @Override
        public final void 㼵(final String rootKey) {
            ݷ(R.xml.preferences_devicesettings_thingspeak, rootKey);
            setHasOptionsMenu(true);

            DeviceSettingsActivity.ensureActivityRef(this);

            correctionPref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_correction));
            correctionPref.㯪(device.gson != null && device.gson.getThingSpeak().isCorrection());
            correctionPref.ⱁ = this;
            enablePref = (SwitchPreferenceCompat) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_enable));
            enabled = device.gson != null && device.gson.getThingSpeak().isEnabled();
            enablePref.㯪(enabled);
            enablePref.ข = new ThingSpeakPreferenceListener(this);
            writeKeyPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_key));
            loadWriteKey();
            writeKeyPref.ⱁ = this;
            channelIdPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_channel_id));
            loadChannelId();
            channelIdPref.ⱁ = this;
            fieldTempPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_field_temp));
            fieldHumPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_field_hum));
            fieldBatPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_field_bat));
            intervalTempPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_interval_temp));
            intervalHumPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_interval_hum));
            intervalBatPref = (EditTextPreference) ⲭ(getString(R.string.key_pref_devicesettings_thingspeak_interval_bat));

            updateFieldSummaries();
            updateIntervals();

            fieldTempPref.ⱁ = this;
            fieldHumPref.ⱁ = this;
            fieldBatPref.ⱁ = this;
            intervalTempPref.ⱁ = this;
            intervalHumPref.ⱁ = this;
            intervalBatPref.ⱁ = this;
        }
    }
}
