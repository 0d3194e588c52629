/*
 * Runs an Android foreground service that scans for BLE sensor advertisements, decodes them, and
 * sends each reading on to storage, widgets, notifications, ThingSpeak and alert channels.
 * onCreate registers the Bluetooth/location and connectivity receivers, fetches the adapter and
 * calls startScanning. startScanning rebuilds address filters from the device table and starts the
 * scan from a handler task. scanCallback picks a parser from the service-data UUIDs, may open a
 * GATT connection for thermometers, and passes decoded readings to processDeviceData.
 * processResult writes timestamped rows into a per-device SQLite table, refreshes matching
 * widgets, posts the ThingSpeak update and runs checkAlert for each configured channel; alert
 * throttling uses per-type timestamps held by this service instance.
 */
package com.talrobex.mijiabt.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.SensorData;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.data.model.gson.GsonAlert;
import com.talrobex.mijiabt.data.model.gson.GsonAlertEmail;
import com.talrobex.mijiabt.data.model.gson.GsonAlertPushbullet;
import com.talrobex.mijiabt.data.model.gson.GsonAlertPushover;
import com.talrobex.mijiabt.data.model.gson.GsonThingSpeakChannel;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;
import com.talrobex.mijiabt.ui.activity.MainActivity;
import com.talrobex.mijiabt.receiver.AlarmReceiver;
import com.talrobex.mijiabt.receiver.MyAppWidgetProvider;
import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import app.alert.AlertCallback;
import app.ble.AppLog;
import app.ble.BleUuids;
import cache.SdkCache;
import app.ble3.AlarmNotifier;
import app.ble3.DeviceGattCallback;
import app.ble3.EmailNotifier;
import app.ble3.ErrorReporter;
import app.ble3.PushbulletNotifier;
import app.ble3.PushoverNotifier;
import app.ble3.DeviceSaver;
import app.ble3.SmsNotifier;
import app.ble3.ThingSpeakCallback;
import core.AppExecutors;
import core.ConnectivityReceiver;
import app.model.AlertType;
import sensor.DeviceModel;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.ble2.DeviceManager;
import app.ble2.DeviceParser;
import app.ble2.Frame16Parser;
import app.ble2.Frame17Parser;
import app.ble2.GattSession;
import app.ble2.LegacyMiParser;
import app.ble2.ThermometerParser;
import app.ble2.TlvMiParser;
import app.bluetooth.ui.PermissionChecker;
import app.device.db.DeviceRecord;
import app.util2.AdvertisingIdTask;
import app.util2.NetworkManager;
import app.util2.Notifications;
import app.util2.Preferences;
import app.util2.RemoteConfigManager;

/**
 * Implements ConnectivityListener so that the receiver created in onCreate can report network
 * changes through onConnected and onDisconnected.
 */
public class MyService extends Service implements ConnectivityReceiver.ConnectivityListener {

    /**
     * Set when processResult finds no network for a ThingSpeak upload, so the no-internet
     * notification is shown once per outage. onConnected clears it, and so does a later upload
     * attempt that finds the network up.
     */
    public boolean waitingForNetwork;
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreate, which is the main thread for a service.
     */
    public Handler mainHandler;
    /**
     * Stays null until onCreate gets a BluetoothManager. startScanning and checkPrerequisites
     * treat null as Bluetooth being unavailable.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched again from the adapter on each startScanning call. stopScanning and the restart path
     * in scanCallback use whichever instance was fetched last.
     */
    public BluetoothLeScanner leScanner;
    /**
     * Queried in scanCallback for the GATT connection state before a connection is opened.
     */
    public BluetoothManager bluetoothManager;
    /**
     * Rebuilt by startScanning with one address filter per stored device. The delayed start task
     * passes this same list object to startScan, which is why a running scan is stopped before the
     * list is cleared.
     */
    public final ArrayList<ScanFilter> monitorFilters = new ArrayList<>();
    public ConnectivityReceiver connectivityReceiver;

    /**
     * Registered in onCreate for adapter state and location provider changes, and unregistered in
     * onDestroy.
     */
    public BluetoothStateReceiver stateReceiver;
    /**
     * Binding hands out the running service through LocalBinder.getService().
     */
    public final LocalBinder binder = new LocalBinder();

    /**
     * Becomes true only when the posted startScan task has run. stopScanning and the failure paths
     * in startScanning reset it. A true value makes startScanning stop the previous scan first.
     */
    public final AtomicBoolean scanning = new AtomicBoolean(false);

    /**
     * Static, so any code can request a restart. The next scan result consumes it with
     * getAndSet(false), so one request gives exactly one stop, flush and start cycle, however many
     * results arrive.
     */
    public static final AtomicBoolean restartScan = new AtomicBoolean(false);

    /**
     * Holds the delayed startScan tasks. onDestroy drops pending ones with
     * removeCallbacksAndMessages(null), so a queued start cannot fire after the service is
     * destroyed.
     */
    public final Handler scanHandler = new Handler();
    /**
     * Maps an address to the elapsedRealtime at which scanCallback started a GATT connection.
     * While an address is present, no further connection is started for it. Here the entry is
     * removed only when the device turns out not to be disconnected.
     */
    public final ConcurrentHashMap<String, Long> connectingTimes = new ConcurrentHashMap<>();
    /**
     * Matched by findMatchingPattern with String.matches, so each pattern must cover the whole
     * advertised name; a match makes scanCallback drop the result. Example: "Mi Smart Band 4"
     * matches "^Mi (Smart )?Band .+$", and "MiKettle" matches only that exact name even without
     * anchors.
     */
    public static final String[] SCAN_NAME_PATTERNS = new String[]{
            "^SMI-.*",
            "^Amazfit.*",
            "MiKettle",
            "^MIScooter.*",
            "^ROIDMI.*",
            "^mi_mtk$",
            "^Car Air Purifier$",
            "^YUNMAI.*$",
            "^Mi[_\\s]Watch.*$",
            "^MI[_\\s]SCALE\\d?$",
            "^[TV] Samsung.+$",
            "^lime-\\d+$",
            "SumUp \\d+$",
            "^Galaxy Watch.*$",
            "^Mi Color .+$",
            "^Mesh Mi Switch.*$",
            "^Mi (Smart )?Band .+$",
            "^Oclean.X.*$",
            "^Hue Hue$",
            "^LG HBS.+$",
            "^HUAWEI.*(WATCH|Band|Buds).*$",
            "^LE_WH.+$",
            "^Galaxy Watch.*$",
            "^JBL\\s.+$",
            "^iHunt.+$",
            "^v\u00edvoactive\\d$",
            "^Forerunner.+$",
            "^Echo Dot.+$",
            "^MED-LINK$"
    };

    /**
     * STATE_OFF re-runs checkPrerequisites, which switches the foreground notification to the
     * enable-Bluetooth prompt. Every adapter state and every provider change then reaches the
     * startScanning call after the switch. That call returns early while a prerequisite is
     * missing.
     */
    public final class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A broadcast with no action carries nothing to act on, so it is logged and ignored.
            if (action == null) {
                AppLog.error("MyService", "onReceive: action null", null);
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra gives BluetoothAdapter.ERROR, which matches neither case, so
                    // only the trailing startScanning runs.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    AppLog.debug("MyService", "onReceive: bt state=" + state);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            checkPrerequisites();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            startScanning();
                            break;
                    }
                    break;
                // Location provider changes need no handling of their own; breaking out of the
                // switch leads to startScanning, which rechecks whether location is enabled.
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    break;
                default:
                    // Returning here keeps unrelated actions from restarting the scan.
                    return;
            }
            startScanning();
        }
    }

    /**
     * For each match, drops filtered-out results and picks a parser from the service-data UUIDs.
     * It then sets the device's service type and parses with the stored bind key. Thermometers may
     * get a GATT connection. Decoded readings end in processDeviceData. Results for addresses
     * without a GattSession in DeviceManager stop before any parsing is stored.
     */
    public final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public final void onScanResult(final int callbackType, final ScanResult result) {
            // The restart runs before this result is handled, so the current result is still
            // processed normally afterwards.
            if (restartScan.getAndSet(false)) {
                AppLog.debug("MyService", "onScanResult: restart");
                stopScanning();
                // Asks the scanner to deliver any batched results it still holds for this
                // callback, so that none are left over across the restart.
                leScanner.flushPendingScanResults(this);
                startScanning();
            }
            // While DeviceSettingsActivity.resumedMac holds this address, its advertisements are
            // ignored here.
            if (result.getDevice().getAddress().equals(DeviceSettingsActivity.resumedMac.get())) {
                return;
            }
            AppLog.debug("MyService", "onScanResult");
            // Only CALLBACK_TYPE_ALL_MATCHES is processed; first-match and match-lost callbacks
            // are logged and dropped.
            if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                AppLog.error("MyService", "onScanResult: LE Scan has already started", null);
                return;
            }
            final ScanRecord record = result.getScanRecord();
            if (record == null) {
                AppLog.debug("MyService", "onScanResult: null record");
                return;
            }
            final Map<ParcelUuid, byte[]> serviceData = record.getServiceData();
            // Every supported format is read from service data, so a record without any is useless
            // here.
            if (serviceData == null) {
                return;
            }
            // A name matching one of SCAN_NAME_PATTERNS ends handling before any parser is built.
            if (MyService.findMatchingPattern(record) != null) {
                return;
            }
            // The raw record bytes are needed only for the LegacyMiParser encryption test below.
            final byte[] recordBytes = record.getBytes();
            final String address = result.getDevice().getAddress();
            DeviceParser parser = null;
            // Tries each service-data UUID in the map's iteration order. A parser whose
            // isSupported is true stops the loop. Otherwise the unknown-device logging below runs
            // for that UUID and the loop moves on. parser keeps its previous value when a later
            // UUID matches none of the branches.
            for (final ParcelUuid uuid : serviceData.keySet()) {
                final String id = uuid.toString();
                final byte[] input = record.getServiceData().get(uuid);
                if (BleUuids.vendorServiceString.equalsIgnoreCase(id)) {
                    parser = new ThermometerParser(input);
                } else if (BleUuids.environmentServiceString.equalsIgnoreCase(id)) {
                    // encrypted is true only when the first two raw advertisement bytes both equal
                    // 0x16. The flag is passed to LegacyMiParser and also picks the log key below.
                    boolean encrypted = recordBytes[1] == 0x16 && recordBytes[0] == 0x16;
                    parser = new LegacyMiParser(input, address, encrypted);
                    if (encrypted) {
                        MyService.logUnknownDevice(result, "LONG_ATC");
                    } else {
                        MyService.logUnknownDevice(result, "Unknown ATC");
                    }
                } else if (BleUuids.vendorCharacteristicString.equalsIgnoreCase(id)) {
                    final Frame17Parser frame17Parser = new Frame17Parser(address, input);
                    parser = frame17Parser;
                    // isDefaultId makes the address get logged once under the "unknow qp" key;
                    // parsing still uses this parser.
                    if (frame17Parser.isDefaultId) {
                        MyService.logUnknownDevice(result, "unknow qp");
                    }
                } else if (BleUuids.alertServiceString.equalsIgnoreCase(id)) {
                    // This parser reads the service data for its UUID, which starts with the MAC.
                    parser = new Frame16Parser(address, input);
                    if (parser.isSupported()) {
                        MyService.logUnknownDevice(result, "goose");
                    }
                } else if (BleUuids.userDataServiceString.equalsIgnoreCase(id)) {
                    parser = new TlvMiParser(input);
                }
                // Only a supported parser ends the search; an unsupported one falls through to the
                // logging below.
                if (parser != null && parser.isSupported()) {
                    break;
                }
                // An unsupported LegacyMiParser ends handling of the whole result instead of
                // trying the remaining UUIDs.
                if (parser instanceof LegacyMiParser) {
                    AppLog.warn("MyService", "atc?");
                    return;
                }
                // Both a missing name and the literal text "null" are logged under the same key.
                // logUnknownDevice records each key and address pair only once.
                final String deviceName = result.getScanRecord().getDeviceName();
                if (TextUtils.equals(deviceName, "null") || TextUtils.equals(deviceName, null)) {
                    MyService.logUnknownDevice(result, "UNKNOWN DEVICE NULL");
                } else if (TextUtils.equals(deviceName, "XMWSDJ04MMC")) {
                    MyService.logUnknownDevice(result, "XMWSDJ04MMC");
                } else {
                    MyService.logUnknownDevice(result, "UNKNOWN DEVICE");
                }
            }
            // Still null only when no UUID in the record matched any known service.
            if (parser == null) {
                AppLog.debug("MyService", "onScanResult: magic error");
                return;
            }
            // Only addresses that DeviceManager already tracks are handled further.
            GattSession session = DeviceManager.getInstance().getDevice(address);
            if (session == null) {
                return;
            }
            // The session's device is reused so that its stored state carries over; a fresh
            // BleDevice is built only when the session has none yet.
            BleDevice device = session.device;
            if (device == null) {
                device = new BleDevice(result);
            }
            // One letter per parser class is recorded as the service type; any other parser class
            // gets "?".
            if (parser instanceof ThermometerParser) {
                device.setServiceType("X");
            } else if (parser instanceof Frame17Parser) {
                device.setServiceType("Q");
            } else if (parser instanceof Frame16Parser) {
                device.setServiceType("C");
                MyService.logUnknownDevice(result, "goose");
            } else if (parser instanceof LegacyMiParser) {
                device.setServiceType("A");
            } else {
                device.setServiceType("?");
            }
            // Only a device already marked encrypted has its flag refreshed from the parser here.
            // An unencrypted device keeps false until the ThermometerParser branch below or the
            // new-device path near the end sets it.
            if (device.isEncrypted()) {
                device.setEncrypted(parser.isEncrypted());
            }
            SensorReading data;

            if (parser.isSupported()) {
                try {
                    device.setDeviceId(parser.getProductId());
                    // The stored record supplies the bind key for decryption and, when its device
                    // id is unset, receives the parser's product id.
                    final DeviceRecord storedRecord = AppDatabaseRoom.getInstance(MyService.this).deviceDao().findByMac(address);
                    // replace an unset device id
                    if (storedRecord != null && (storedRecord.getDevId() == 0 || storedRecord.getDevId() == 0x123457) && parser.getProductId() != 0) {
                        AppLog.warn("MyService", "processResult: update did with " + parser.getProductId());
                        storedRecord.setDevId(parser.getProductId());
                        AppDatabaseRoom.getInstance(MyService.this).deviceDao().updateDevice(storedRecord);
                    }
                    // With no stored record or no gson settings, the parser gets a null bind key.
                    final String bindKey = storedRecord != null && storedRecord.gson != null ? storedRecord.gson.bindKey : null;
                    parser.bindKey = bindKey;
                    final AlertType[] atypes;
                    // On success, atypes is set to a one-element BAT array only for these three
                    // models with the battery-check-with-service setting on. For any other
                    // successful parse it stays null, which keeps the GATT block below from
                    // running.
                    if (parser.parse()) {
                        data = parser.getData();
                        if ((parser.getDeviceType() == DeviceModel.LYWSD02 || parser.getDeviceType() == DeviceModel.HHCCJCY01 || parser.getDeviceType() == DeviceModel.CGD1)
                                && storedRecord != null && storedRecord.gson != null && storedRecord.gson.isBattCheckWithService()) {
                            atypes = new AlertType[]{AlertType.BAT};
                        } else {
                            atypes = null;
                        }
                    } else {
                        // A failed parse ends handling for every parser except ThermometerParser,
                        // which may still need a GATT connection.
                        if (!(parser instanceof ThermometerParser)) {
                            return;
                        }
                        // The empty array marks this failed-parse path; connect reason 1 below
                        // requires atypes.length == 0.
                        atypes = new AlertType[0];
                        // bits 2-3 of the second byte mark the device as encrypted
                        if ((byte) (((ThermometerParser) parser).serviceData[1] >> 2 & 3) != 0) {
                            device.setEncrypted(true);
                            // The updated device is written into the session under that session's
                            // monitor, so other code locking the same GattSession sees it
                            // consistently.
                            final GattSession current = DeviceManager.getInstance().getDevice(address);
                            synchronized (current) {
                                current.device = device;
                            }
                        }
                        // When this returns, handling ends. Otherwise data is null, so after the
                        // GATT check the method logs the packet and stops.
                        if (device.isEncrypted() && parser.acceptsBindKey(bindKey)) {
                            return;
                        }
                        data = null;
                    }
                    // The GATT path runs only with the preference on, a ThermometerParser, and a
                    // non-null atypes (a battery-check model or a failed parse).
                    if (Preferences.isThbGattEnabled() && parser instanceof ThermometerParser && atypes != null) {
                        // any positive value starts a GATT connection
                        final int connectReason;
                        // Reasons are checked in order. A session without a device, a resumed
                        // MainActivity, or no stored record connects at once. A hidden record
                        // never connects. Otherwise reason 1 needs a failed parse and an elapsed
                        // temperature interval; reason 2 needs a day since the last battery save.
                        // Example: battery saved 25 h ago gives 90,000,000 ms ≥ 86,400,000, so
                        // reason 2 applies.
                        if (session.device == null) {
                            connectReason = 10;
                        } else if (MainActivity.isResumed) {
                            connectReason = 11;
                        } else if (storedRecord == null) {
                            connectReason = 12;
                        } else if (storedRecord.isHidden()) {
                            connectReason = -1;
                        } else {
                            // A negative difference counts as elapsed in isIntervalElapsed, so a
                            // save time in the future still allows a connection.
                            final long elapsedTempHumTime = SystemClock.elapsedRealtime() - device.getTempHumSaveTime();
                            if (atypes.length == 0 && MyService.isIntervalElapsed(elapsedTempHumTime, storedRecord, AlertType.TEMP)) {
                                connectReason = 1;
                            } else if (MyService.isIntervalElapsed(SystemClock.elapsedRealtime() - device.getBattSaveTime(), storedRecord, AlertType.BAT)) {
                                connectReason = 2;
                            } else {
                                connectReason = -1;
                            }
                        }
                        // The timestamp is stored before connecting, so further results for the
                        // same address cannot start a second connection while this one is pending.
                        if (connectReason > 0 && !connectingTimes.containsKey(address)) {
                            connectingTimes.put(address, SystemClock.elapsedRealtime());
                            // Any state other than disconnected (connecting, connected,
                            // disconnecting) takes the else branch, which records a non-fatal
                            // exception and frees the address again.
                            if (bluetoothManager.getConnectionState(result.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
                                DeviceManager.connectGatt(MyService.this, new DeviceGattCallback(MyService.this, result, parser), result.getDevice());
                            } else {
                                AppLog.error("MyService", "Connecting when connected", null);
                                AppLog.logException(new RuntimeException("Connecting when connected"));
                                connectingTimes.remove(address);
                            }
                        }
                    }
                } catch (final Exception e) {
                    AppLog.warn("MyService", "PROCESS EXCEPTION - " + result.getScanRecord().getDeviceName() + " : " + result.getDevice().getName());
                    AppLog.error("MyService", "onScanResult: process exception", e);
                    MyService.logUnknownDevice(result, "PROCESS_EXCEPT");
                    return;
                }
            } else {
                // An unsupported parser yields no data; its product id is logged in hex, and the
                // null data below ends handling.
                AppLog.error("MyService", "onScanResult: unknown device: " + Integer.toHexString(parser.getProductId()), null);
                data = null;
            }
            // Reached for unsupported parsers and for thermometer packets that failed to parse;
            // the raw record is logged as colon-separated hex.
            if (data == null) {
                AppLog.debug("MyService", "onScanResult: skip this packet. no any useful data in it");
                AppLog.debug("MyService", "onScanResult: data=" + MyService.bytesToHex(record.getBytes()));
                return;
            }

            // The record is read again here because earlier branches may have returned before it
            // was loaded; hidden devices get no further processing.
            final DeviceRecord deviceRecord = AppDatabaseRoom.getInstance(MyService.this).deviceDao().findByMac(address);
            if (deviceRecord != null && deviceRecord.isHidden()) {
                return;
            }
            // This timestamp is passed on unchanged to processDeviceData and the task it queues.
            final long currentTime = App.getCurrentTime();
            // A session without a device gets a new BleDevice built from this result and carrying
            // the parser's encryption flag. An existing device gets its last-seen time and scan
            // record refreshed instead.
            if (session.device == null) {
                device = new BleDevice(result);
                device.setEncrypted(parser.isEncrypted());
            } else {
                device.updateLastSeen();
                device.storeScanRecord(result);
            }
            device.setName(record.getDeviceName());
            device.setDeviceId(parser.getProductId());
            // The reading is kept on the device before processDeviceData runs, so later steps can
            // read it through getTempValues.
            device.setLastTempValues(data);
            processDeviceData(MyService.this, address, device, data, currentTime);
        }
    };

    /**
     * Returns the first pattern the whole advertised name matches, or null when the name is null,
     * empty or matches nothing. Example: "MI SCALE2" matches "^MI[_\\s]SCALE\\d?$" because \d?
     * allows one trailing digit.
     */
    public static String findMatchingPattern(final ScanRecord record) {
        for (final String pattern : MyService.SCAN_NAME_PATTERNS) {
            if (!TextUtils.isEmpty(record.getDeviceName()) && record.getDeviceName().matches(pattern)) {
                return pattern;
            }
        }
        return null;
    }

    /**
     * Only the first element of delayMillis is used, and it defaults to 0 when none is given. The
     * checks run in order: adapter present, prerequisites (which also update the foreground
     * notification), scanner available, adapter enabled. Any failure returns without posting a
     * start task.
     */
    public final void startScanning(final int... delayMillis) {
        if (bluetoothAdapter == null) {
            AppLog.error("MyService", "startScanning: adapter null", null);
            scanning.set(false);
            return;
        }
        // checkPrerequisites returns true when something is missing, so true here means stop.
        if (checkPrerequisites()) {
            AppLog.warn("MyService", "startScanning: something (bt, permission, etc) missing to start");
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, which is why the scanner is
        // fetched again on each call.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner == null) {
            AppLog.error("MyService", "startScanning: scanner error", null);
            scanning.set(false);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        if (scanning.get()) {
            AppLog.warn("MyService", "startScanning: already scanning. stop prev.");
            leScanner.stopScan(scanCallback);
        }
        // Filters come from the current device table, so a device added or edited since the last
        // call is picked up only by a new startScanning.
        monitorFilters.clear();
        for (final DeviceRecord device : AppDatabaseRoom.getInstance(this).deviceDao().getAll()) {
            // Add a filter for all devices where "Advertise" is ticked
            if (device.gson != null && !device.gson.isBackgroundAdvertiseCheck()) {
                continue;
            }
            // A record with null gson also gets a filter. Filters use the upper-case MAC string
            // that setDeviceAddress expects.
            monitorFilters.add(new ScanFilter.Builder().setDeviceAddress(device.getMacUpper()).build());
        }
        if (monitorFilters.isEmpty()) {
            AppLog.warn("MyService", "There is nothing to monitor");
        }

        // The scan mode preference is stored as text and parsed as a ScanSettings scan-mode
        // constant; a non-numeric value throws NumberFormatException.
        final ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(Integer.parseInt(Preferences.getString(App.getApp().getString(R.string.key_pref_bt_scan_mode), "1")));
        // Callback type and match mode can only be set from API 23; older versions keep the
        // builder's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        // scanning is set only inside the task, after startScan has been called.
        scanHandler.postDelayed(() -> {
            leScanner.startScan(monitorFilters, builder.build(), scanCallback);
            scanning.set(true);
        }, delayMillis.length == 0 ? 0L : delayMillis[0]);
    }

    public static boolean insertRecord(final String deviceAddress, final ContentValues values) throws SQLiteException {
        // Each device has its own table, named by App.buildDeviceId from the address.
        final String table = App.buildDeviceId(deviceAddress);
        // Created before the insert: this runs on diskIo already, so a task queued there would
        // only run after the insert had failed on a missing table.
        createLogTable(table);
        // With CONFLICT_IGNORE, a row whose unique time already exists is skipped and -1 is
        // returned, so a second sample with the same millis makes this method return false instead
        // of throwing.
        final long id = AppDatabaseRoom.getInstance(App.getApp()).getOpenHelper().getWritableDatabase()
                .insert(table, SQLiteDatabase.CONFLICT_IGNORE, values);
        return -1 != id;
    }

    /**
     * Joins the entries in valueSet iteration order with "&", each as URL-encoded key and
     * toString() of the value in UTF-8. Example: api_key=abc and field1 = 21.5 give
     * "api_key=abc&field1=21.5", and a space becomes "+". Empty input gives "", and a null value
     * throws NullPointerException.
     */
    public static String encodeParams(final ContentValues params) throws UnsupportedEncodingException {
        final StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<String, Object> entry : params.valueSet()) {
            if (isFirst) isFirst = false;
            else sb.append("&");
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * table is concatenated into the SQL unquoted, so it must be a plain identifier. The unique time
     * column allows one row per timestamp.
     */
    public static void createLogTable(final String table) {
        // IF NOT EXISTS makes repeated calls harmless, which insertRecord relies on because it
        // calls this before every insert.
        AppDatabaseRoom.getInstance(App.getApp()).getOpenHelper().getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY autoincrement," + "time INTEGER unique," + "value INTEGER);");
    }

    /**
     * Maps TEMP, HUM and BAT to their settings titles; any other AlertType value returns null.
     */
    public static String getAlertTitle(final Context context, final AlertType alertType) {
        String title = null;
        switch (alertType) {
            case TEMP:
                title = context.getString(R.string.title_pref_devicesettings_alert_temp_enable);
                break;
            case HUM:
                title = context.getString(R.string.title_pref_devicesettings_alert_hum_enable);
                break;
            case BAT:
                title = context.getString(R.string.title_pref_devicesettings_alert_bat_enable);
                break;
        }
        return title;
    }

    /**
     * The time of the first occurrence is stored under event (while that key is 0 or absent). The
     * task runs on every call.
     */
    public static void reportEvent(final String event) {
        if (Preferences.getDefaultPreferences().getLong(event, 0L) == 0L) {
            Preferences.getDefaultPreferences().edit().putLong(event, App.getCurrentTime()).apply();
        }
        // The task receives the event name on the shared thread pool, so it runs off the calling
        // thread.
        new AdvertisingIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
    }

    /**
     * Decides whether readings of a type may be stored. A null record, gson or dbSettings means
     * enabled, and a null Boolean also means enabled, so only an explicit false disables. TEMP and
     * HUM share the tempAndHum flag. Any other type throws, but only when dbSettings exists.
     */
    public static boolean isAlertEnabled(final AlertType alertType, final DeviceRecord r) {
        if (r != null && r.gson != null && r.gson.dbSettings != null) {
            switch (alertType) {
                case TEMP:
                case HUM:
                    final Boolean tempAndHum = r.gson.dbSettings.tempAndHum;
                    return tempAndHum == null || tempAndHum;
                case BAT:
                    final Boolean bat = r.gson.dbSettings.bat;
                    return bat == null || bat;
                default:
                    throw new RuntimeException("missing type");
            }
        }
        return true;
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // Binding always returns the same LocalBinder, so every client gets this service instance.
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notifications.createServiceChannel(this);
            Notifications.createAlarmChannel(this);
        }
        mainHandler = new Handler();
        // Returns at once unless keep-alive is on, because force is false.
        showForegroundNotification(false);

        stateReceiver = new BluetoothStateReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(stateReceiver, intentFilter);

        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.listeners.add(this);
        // The receiver's current connected value is read before registration; it may still be
        // null, in which case onConnected is not called here.
        final Boolean connected = connectivityReceiver.connected;
        if (connected != null && connected) {
            onConnected();
        }
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        bluetoothManager = ContextCompat.getSystemService(this, BluetoothManager.class);
        if (bluetoothManager == null) {
            AppLog.error("MyService", "startScanning: bt error", null);
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        startScanning();
        // With keep-alive on, the next wake-up alarm is scheduled so that the service is started
        // again.
        if (App.isKeepServiceAlive()) {
            AlarmReceiver.scheduleNextAlarm(false);
        }
    }

    @Override
    public final void onDisconnected() {
    }

    @Override
    public final void onConnected() {
        // Cancels notification id 4 and clears waitingForNetwork, so the next offline ThingSpeak
        // attempt shows the no-internet notice again.
        NotificationManagerCompat.from(this).cancel(4);
        waitingForNetwork = false;
    }

    /**
     * Compares one reading with a channel's min/max bounds and battery floor, with the record's
     * offsets added, and reports through callback. setStateTemp, setStateHum and setStateBat
     * return whether the stored BELOW/NORMAL/ABOVE state changed. An alert fires only together
     * with a change, so a persisting out-of-range value does not repeat. r must be non-null
     * because its name is logged first.
     */
    public final void checkAlert(final String title, final GsonAlert alert, final DeviceRecord r, final SensorReading data, final AlertCallback callback, final boolean singleCallPerSession) {
        AppLog.debug("MyService", "checkAlert: " + title + " for " + r.name);
        // Skips the whole check only while all three throttle windows are running. A type that has
        // never alerted has a null timestamp, which counts as elapsed.
        if (!isThresholdElapsed(AlertType.TEMP) && !isThresholdElapsed(AlertType.HUM) && !isThresholdElapsed(AlertType.BAT)) {
            AppLog.warn("MyService", "checkAlert: skip checking due to threshold limit");
            return;
        }
        // Wraps callback with per-type throttling, alert counting and saving. With
        // singleCallPerSession, once hadTooMuchAlert is true, one ongoing notification with id 6
        // is shown instead and callback is not called. The type's timestamp is then left
        // unchanged.
        AlertCallback wrapped = new AlertCallback() {
            @Override
            public final void onAlert(AlertType type, final String message) {
                if (!isThresholdElapsed(type)) {
                    AppLog.warn("MyService", "checkAlert: skip due to threshold limit");
                    return;
                }
                // Each alert that gets past the throttle is counted and r is saved on diskIo
                // through DeviceSaver with argument 1.
                alert.countAlert();
                AppExecutors.diskIo.execute(new DeviceSaver(r, 1));

                if (singleCallPerSession && alert.hadTooMuchAlert()) {
                    final String tooMuchAlerts = getString(R.string.too_much_alert, title);
                    AppLog.error("\u3115", "notifTooMuchAlert: " + tooMuchAlerts, null);
                    final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(MyService.this, "alarm");
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                    builder.setSmallIcon(R.drawable.ic_notif);
                    builder.setContentTitle(getString(R.string.app_name));
                    builder.setContentText(tooMuchAlerts);
                    builder.setAutoCancel(true);
                    builder.setPriority(Preferences.getServiceNotifPriority());
                    builder.setContentIntent(Notifications.createPendingActivity(launchIntent, 0));
                    builder.setDefaults(24);
                    builder.setOngoing(true);
                    final Notification notification = builder.build();
                    NotificationManagerCompat.from(MyService.this).notify(6, notification);
                    return;
                }
                // Timestamps use elapsedRealtimeNanos, matching the clock isThresholdElapsed
                // compares against.
                switch (type) {
                    case TEMP:
                        tempAlertTime = SystemClock.elapsedRealtimeNanos();
                        break;
                    case HUM:
                        humAlertTime = SystemClock.elapsedRealtimeNanos();
                        break;
                    case BAT:
                        batAlertTime = SystemClock.elapsedRealtimeNanos();
                        break;
                }
                // The device name is prefixed to the message so that one callback can serve alerts
                // from several devices.
                callback.onAlert(type, r.name + ": " + message);
            }
        };
        // stateChanged accumulates state changes across all checks in this call. Once any change happens,
        // later out-of-range checks also fire their alert.
        boolean stateChanged;
        // A null alert skips all checks and leaves stateChanged false, so nothing is saved; a
        // disabled alert returns before the final save.
        if (alert == null) {
            AppLog.warn("MyService", "checkAlert: not initialized");
            stateChanged = false;
        } else if (!alert.enable) {
            AppLog.warn("MyService", "alert: email alert disabled");
            return;
        } else {
            AppLog.debug("MyService", "checkAlert: alert enabled");
            stateChanged = false;
            // A reading strictly between the bounds is reset to NORMAL by both checks, and a
            // reading equal to one bound by the other check. Example: min 18, max 26, offset +0.5:
            // raw 17.0 gives 17.5 < 18, so BELOW; raw 25.5 gives 26.0, not above 26 but above 18,
            // so NORMAL.
            if (alert.enable_temp) {
                if (alert.hasTempAlert()) {
                    if (data.hasTemperature()) {
                        AppLog.debug("MyService", "checkAlert: temp alert enabled");
                        // The offset is added before comparing, and the same offset is passed to
                        // the message formatter, so the alert shows the corrected value.
                        float temp = data.getTemperature() + r.getOffsetTemp();
                        if (alert.temp_min != null) {
                            if (temp < alert.temp_min) {
                                stateChanged |= alert.setStateTemp(GsonAlert.State.BELOW);
                                if (stateChanged) {
                                    wrapped.onAlert(AlertType.TEMP, App.formatTemperatureReading(data, r.getOffsetTemp()));
                                }
                            } else if (alert.temp_max == null || temp < alert.temp_max) {
                                stateChanged |= alert.setStateTemp(GsonAlert.State.NORMAL);
                            }
                        }
                        if (alert.temp_max != null) {
                            if (temp > alert.temp_max) {
                                stateChanged |= alert.setStateTemp(GsonAlert.State.ABOVE);
                                if (stateChanged) {
                                    wrapped.onAlert(AlertType.TEMP, App.formatTemperatureReading(data, r.getOffsetTemp()));
                                }
                            } else if (alert.temp_min == null || temp > alert.temp_min) {
                                stateChanged |= alert.setStateTemp(GsonAlert.State.NORMAL);
                            }
                        }
                    } else {
                        AppLog.debug("MyService", "checkAlert: temp alert enabled but no temp. data for " + r.name);
                    }
                } else {
                    AppLog.warn("MyService", "checkAlert: temp alert enabled but not set for " + r.name);
                }
            } else {
                AppLog.warn("MyService", "checkAlert: temp alert disabled for " + r.name);
            }
            // Humidity repeats the temperature logic with its own offset and bounds. Example of
            // the shared flag: temperature moving back to NORMAL sets stateChanged, so a humidity
            // value that is still ABOVE alerts again in the same call.
            if (alert.enable_hum) {
                if (alert.hasHumAlert()) {
                    if (data.hasHumidity()) {
                        AppLog.debug("MyService", "checkAlert: hum alert enabled for " + r.name);
                        float hum = data.getHumidity() + r.getOffsetHum();
                        if (alert.hum_min != null) {
                            if (hum < alert.hum_min) {
                                stateChanged |= alert.setStateHum(GsonAlert.State.BELOW);
                                if (stateChanged) {
                                    wrapped.onAlert(AlertType.HUM, App.formatPercent(data, r.getOffsetHum()));
                                }
                            } else if (alert.hum_max == null || hum < alert.hum_max) {
                                stateChanged |= alert.setStateHum(GsonAlert.State.NORMAL);
                            }
                        }
                        if (alert.hum_max != null) {
                            if (hum > alert.hum_max) {
                                stateChanged |= alert.setStateHum(GsonAlert.State.ABOVE);
                                if (stateChanged) {
                                    wrapped.onAlert(AlertType.HUM, App.formatPercent(data, r.getOffsetHum()));
                                } else {
                                    AppLog.debug("MyService", "checkAlert: hum error 1");
                                }
                            } else if (alert.hum_min == null || hum > alert.hum_min) {
                                stateChanged |= alert.setStateHum(GsonAlert.State.NORMAL);
                            }
                        }
                    } else {
                        AppLog.debug("MyService", "checkAlert: hum alert enabled but no hum data");
                    }
                } else {
                    AppLog.warn("MyService", "checkAlert: hum alert enabled but not set for " + r.name);
                }
            } else {
                AppLog.warn("MyService", "checkAlert: hum alert disabled");
            }
            // A floor of 0 turns the battery check off. battery_level is compared without any
            // offset, and a level equal to the floor counts as NORMAL. Example: floor 20, level 19
            // gives BELOW, level 20 gives NORMAL.
            if (alert.enable_bat && alert.bat != 0) {
                if (data.hasBattery()) {
                    AppLog.debug("MyService", "checkAlert: bat alert enabled");
                    if (data.battery_level < alert.bat) {
                        stateChanged |= alert.setStateBat(GsonAlert.State.BELOW);
                        if (stateChanged) {
                            wrapped.onAlert(AlertType.BAT, data.battery_level + "%");
                        }
                    } else {
                        stateChanged |= alert.setStateBat(GsonAlert.State.NORMAL);
                    }
                } else {
                    AppLog.warn("MyService", "checkAlert: bat alert disabled");
                }
            }
        }
        // The record is saved with argument 0 when any state changed, even if no alert passed the
        // throttle.
        if (stateChanged) {
            AppLog.debug("MyService", "checkAlert: changed!");
            AppExecutors.diskIo.execute(new DeviceSaver(r, 0));
        }
    }

    /**
     * elapsedRealtimeNanos of the last alert passed on for each type. They are shared by all
     * channels and devices of this service instance and are null until the first alert, so a new
     * service never throttles.
     */
    public Long humAlertTime;
    public Long tempAlertTime;
    public Long batAlertTime;

    /**
     * The window comes from the alert threshold preference, in seconds, defaulting to "300".
     * Example: last TEMP alert 301 s ago gives true; 300 s gives false because the comparison is
     * strict. A non-numeric preference throws NumberFormatException.
     */
    public final boolean isThresholdElapsed(final AlertType alertType) {
        Long prev = null;
        switch (alertType) {
            case TEMP:
                prev = tempAlertTime;
                break;
            case HUM:
                prev = humAlertTime;
                break;
            case BAT:
                prev = batAlertTime;
                break;
        }
        return prev == null || SystemClock.elapsedRealtimeNanos() - prev > TimeUnit.SECONDS.toNanos(Long.parseLong(Preferences.getString(App.getApp().getString(R.string.key_pref_alert_threshold), "300")));
    }

    /**
     * Pipeline for one reading: store temp/hum and battery rows when their intervals allow,
     * refresh widgets bound to this address, update the foreground text, upload to ThingSpeak,
     * check the alert channels, and broadcast ACTION_NEW_DATA locally. data must be non-null, and
     * a SQLiteException from insertRecord propagates to the caller.
     */
    public final void processResult(final String deviceAddress, final BleDevice device, final SensorReading data, final long millis) throws Exception {
        if (device == null) {
            AppLog.error("MyService", "processResult: null packet", null);
            return;
        }
        DeviceRecord r = AppDatabaseRoom.getInstance(MyService.this).deviceDao().findByMac(deviceAddress);
        // Storage needs the store preference (default on), temperature or humidity present,
        // storage enabled for TEMP, and an elapsed interval. Example: interval 600000 ms and
        // lastSeen - tempHumSaveTime = 650000 lets the row be stored.
        if (Preferences.getBoolean(App.getApp().getString(R.string.key_pref_store), true) && data.hasTempOrHumidity() && isAlertEnabled(AlertType.TEMP, r) && isIntervalElapsed(device.getLastSeen() - device.getTempHumSaveTime(), r, AlertType.TEMP)) {
            final ContentValues values = new ContentValues();
            values.put("time", millis);
            // When the reading has only one of temperature and humidity, the device's accumulated
            // last values are encoded instead, so the row still carries both.
            if (data.hasTemperature() && data.hasHumidity()) {
                values.put("value", data.encode());
            } else {
                AppLog.warn("MyService", "processResult: " + "t&h " + data);
                values.put("value", device.getTempValues().encode());
            }
            // The save time moves only on a successful insert, so a skipped or failed row is tried
            // again at the next reading.
            if (insertRecord(deviceAddress, values)) {
                device.updateTempHumTime();
            } else {
                AppLog.error("MyService", "processResult: " + "save to db error (temp&hum)", null);
            }
        }
        // Battery rows have their own preference and the once-a-day interval from
        // isIntervalElapsed, and go into the same per-device table.
        if (Preferences.getBoolean(App.getApp().getString(R.string.key_pref_store_batt), true) && data.hasBattery() && isAlertEnabled(AlertType.BAT, r) && isIntervalElapsed(device.getLastSeen() - device.getBattSaveTime(), r, AlertType.BAT)) {
            final ContentValues battValues = new ContentValues();
            battValues.put("time", millis);
            battValues.put("value", data.encode());
            if (insertRecord(deviceAddress, battValues)) {
                device.markBattSaved();
            } else {
                AppLog.error("MyService", "processResult: save to db error (bat)", null);
            }
        }
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);

        // Each widget configured for this MAC is refreshed when the gap since its stored time is
        // negative or exceeds the refresh period preference, in seconds (default "60"). Example:
        // 60 gives 60000 ms, so a gap of 61000 refreshes.
        for (final int widgetId : widgetManager.getAppWidgetIds(new ComponentName(this, MyAppWidgetProvider.class))) {
            final String mac = WidgetConfigureActivity.getDeviceMac(this, widgetId);
            AppLog.debug("MyService", "processResult: wid=" + widgetId + ", " + mac);
            if (deviceAddress.equals(mac)) {
                final long lastUpdateTime = getSharedPreferences("WidgetConfig", 0).getLong(WidgetConfigureActivity.getKeyPrefix(widgetId) + "time", 0L);
                long sinceWidgetUpdate = device.getLastSeen() - lastUpdateTime;
                if (sinceWidgetUpdate < 0L || sinceWidgetUpdate > TimeUnit.SECONDS.toMillis(Long.parseLong(Preferences.getString(App.getApp().getString(R.string.key_pref_widget_refresh_period), "60")))) {
                    AppLog.debug("MyService", "processResult: need to refresh. wid=" + widgetId + ", " + mac);
                    long tStamp = SystemClock.elapsedRealtime();
                    // The new time is stored before updating, so readings arriving during the
                    // update do not trigger another refresh.
                    getSharedPreferences("WidgetConfig", 0).edit().putLong(WidgetConfigureActivity.getKeyPrefix(widgetId) + "time", tStamp).apply();
                    // Same bookkeeping as reportEvent("fwid"), except that the task is started
                    // before the first-time key is written.
                    new AdvertisingIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "fwid");
                    if (Preferences.getDefaultPreferences().getLong("fwid", 0) == 0) {
                        Preferences.getDefaultPreferences().edit().putLong("fwid", App.getCurrentTime()).apply();
                    }
                    MyAppWidgetProvider.updateAppWidget(this, widgetManager, widgetId, device);
                }
            }
        }

        if (r != null) {
            // The notification text changes only when the service priority is above PRIORITY_MIN
            // (-2).
            if (Preferences.getServiceNotifPriority() > -2) {
                String infoText = App.getDeviceName(r, device) + ": " + App.formatTemperatureReading(device.getTempValues(), r.getOffsetTemp()) + "  " + App.formatPercent(device.getTempValues(), r.getOffsetHum());
                if (device.getTempValues().hasBattery()) {
                    infoText += " (\uD83D\uDD0B" + device.getTempValues().battery_level + "%)";
                }
                // infoText always contains ": ", so it is never empty and the substring calls are
                // valid.
                showForegroundNotification(false, infoText.substring(0, 1).toUpperCase() + infoText.substring(1));
            }
        }
        final SensorData tempValues = device.getTempValues();

        // The upload is skipped as remotely disabled when isBelowMinVersion("minTS") is false.
        if (RemoteConfigManager.isBelowMinVersion("minTS")) {
            DeviceRecord deviceRecord = AppDatabaseRoom.getInstance(MyService.this).deviceDao().findByMac(deviceAddress);
            if (deviceRecord == null) {
                AppLog.warn("MyService", "thingSpeak: device not found in db");
            } else if (deviceRecord.gson == null) {
                AppLog.error("MyService", "thingSpeak: gson error / not initialized", null);
            } else {
                GsonThingSpeakChannel c = deviceRecord.gson.getThingSpeak();
                if (!c.isEnabled()) {
                    AppLog.debug("MyService", "thingSpeak: disabled");
                } else if (!c.hasChannel()) {
                    AppLog.debug("MyService", "thingSpeak: unavailable channel info");
                } else if (!c.hasKey()) {
                    AppLog.debug("MyService", "thingSpeak: unavailable channel key");
                } else {
                    // A field is added only when the reading has that value, the channel has a
                    // field id for it, and its own send interval has passed. Offsets are added
                    // only with correction on.
                    ContentValues values = new ContentValues();
                    values.put("api_key", c.getWriteKey());
                    // Field ids become ThingSpeak parameter names. Example: fieldIdTemp 1 gives
                    // "field1"; an unset id gives an empty name that is never used.
                    final String tempField = (c.hasTempFieldId() ? "field" + c.fieldIdTemp : "");
                    final String humField = (c.hasHumFieldId() ? "field" + c.fieldIdHum : "");
                    final String batField = (c.hasBatFieldId() ? "field" + c.fieldIdBat : "");
                    if (tempValues.hasTemperature()) {
                        if (c.hasTempFieldId()) {
                            if (c.ellapsedEnoughTimeTemp()) {
                                values.put(tempField, tempValues.getTemperature() + (c.isCorrection() ? deviceRecord.getOffsetTemp() : 0));
                            }
                        }
                    }
                    if (tempValues.hasHumidity()) {
                        if (c.hasHumFieldId()) {
                            if (c.ellapsedEnoughTimeHum()) {
                                values.put(humField, tempValues.getHumidity() + (c.isCorrection() ? deviceRecord.getOffsetHum() : 0));
                            }
                        }
                    }
                    if (tempValues.hasBattery()) {
                        if (c.hasBatFieldId()) {
                            if (c.ellapsedEnoughTimeBat()) {
                                values.put(batField, tempValues.battery_level);
                            }
                        }
                    }
                    try {
                        String params = encodeParams(values);
                        // Without any "field" key the query holds only the api key, so no request
                        // is sent.
                        if (!params.contains("field")) {
                            AppLog.debug("MyService", "thingSpeak: not enough time ellapsed");
                        } else {
                            // Without a "thingspeak" entry, uploads are allowed for one day after
                            // the "tsn" time. A missing "tsn" defaults to now, which gives a
                            // difference of 0. Example: tsn 25 h ago counts as expired, and so
                            // does a clock earlier than tsn. Expiry shows a notice and sets
                            // enabled false on the loaded settings object.
                            final SdkCache cache = App.getApp().sdk;
                            cache.refresh();
                            final boolean hasThingSpeak = cache.entries.containsKey("thingspeak");
                            if (!hasThingSpeak && (App.getCurrentTime() - Preferences.getDefaultPreferences().getLong("tsn", App.getCurrentTime()) > TimeUnit.DAYS.toMillis(1) ||
                                    App.getCurrentTime() < Preferences.getDefaultPreferences().getLong("tsn", App.getCurrentTime()))) {
                                Notifications.showPeriodExpired(this, getString(R.string.thingspeak));
                                deviceRecord.gson.getThingSpeak().enabled = false;
                            } else if (!ConnectivityReceiver.isConnected(this)) {
                                // The no-internet notice is shown once until the network comes
                                // back.
                                if (!waitingForNetwork) {
                                    waitingForNetwork = true;
                                    Notifications.showNoInternet(this);
                                }
                            } else {
                                waitingForNetwork = false;
                                // Sent as a GET through the shared request queue;
                                // ThingSpeakCallback gets the field names and params for handling
                                // the response.
                                NetworkManager.getInstance(this).addRequest(new StringRequest(Request.Method.GET,
                                        "https://api.thingspeak.com/update?".concat(params),
                                        new ThingSpeakCallback(this, tempField, params, c, humField, batField),
                                        error -> AppLog.error("MyService", "thingSpeak: resp=" + error, null)));
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        AppLog.error("MyService", "thingSpeak", e);
                    }
                }
            }
        } else {
            AppLog.warn("MyService", "thingSpeak: remotely disabled");
        }
        // Alerts check the device's accumulated values, not just the fields present in this
        // packet.
        SensorReading values = device.getTempValues();
        if (!App.isProVersion()) {
            AppLog.debug("MyService", "alert: expired");
        } else {
            DeviceRecord find = AppDatabaseRoom.getInstance(MyService.this).deviceDao().findByMac(deviceAddress);
            if (find == null) {
                AppLog.warn("MyService", "alert: device not found in db");
            } else {
                if (find.gson == null) {
                    AppLog.error("MyService", "alert: gson error / not initialized", null);
                } else {
                    // Each channel has its own remote gate and required settings. Email, SMS,
                    // Pushover and Pushbullet pass singleCallPerSession true; the notification
                    // channel passes false, so it is never replaced by the too-many-alerts notice.
                    if (RemoteConfigManager.isBelowMinVersion("minEmail")) {
                        GsonAlertEmail alertEmail = find.gson.alertEmail;
                        String from = alertEmail.fromAddress;
                        String to = alertEmail.toAddress;
                        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
                            checkAlert(getString(R.string.email), find.gson.alertEmail, find, values, new EmailNotifier(this, find), true);
                        } else {
                            AppLog.warn("MyService", "checkEmail: sender/receiver email address not set for " + find.name);
                        }
                    }
                    if (RemoteConfigManager.isBelowMinVersion("minNotif")) {
                        checkAlert(getString(R.string.notification), find.gson.alertNotif, find, values, new AlarmNotifier(this), false);
                    }
                    if (RemoteConfigManager.isBelowMinVersion("minSms")) {
                        String to = find.gson.alertSms.toNumber;
                        if (TextUtils.isEmpty(to)) {
                            AppLog.warn("MyService", "checkSms: receiver email address not set for " + find.name);
                        } else {
                            // The SMS permission is checked against PermissionChecker's context;
                            // without it the SMS channel is skipped.
                            boolean canSendSms = ContextCompat.checkSelfPermission(PermissionChecker.InstanceHolder.INSTANCE.context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
                            if (!canSendSms) {
                                AppLog.error("MyService", "checkSms: no sms permission", null);
                            } else {
                                checkAlert(getString(R.string.sms), find.gson.alertSms, find, values, new SmsNotifier(this, to), true);
                            }
                        }
                    }
                    if (RemoteConfigManager.isBelowMinVersion("minPo")) {
                        GsonAlertPushover alertPushover = find.gson.alertPushover;
                        String token = alertPushover.token;
                        String user = alertPushover.user;
                        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(user)) {
                            checkAlert(getString(R.string.pushover), find.gson.alertPushover, find, values, new PushoverNotifier(this, token, user), true);
                        } else {
                            AppLog.warn("MyService", "checkPushover: token/key not set for " + find.name);
                        }
                    }
                    if (RemoteConfigManager.isBelowMinVersion("minPb")) {
                        GsonAlertPushbullet alertPushbullet = find.gson.alertPushbullet;
                        String channel = alertPushbullet.channel;
                        String apiKey = alertPushbullet.apiKey;
                        if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(apiKey)) {
                            checkAlert(getString(R.string.pushbullet), find.gson.alertPushbullet, find, values, new PushbulletNotifier(this, channel, apiKey), true);
                        } else {
                            AppLog.warn("MyService", "checkPushbullet: api key/channel not set for " + find.name);
                        }
                    }
                }
            }
        }
        // Local listeners get the updated device as the "packet" extra after all other steps have
        // run.
        final Intent intent = new Intent("ACTION_NEW_DATA");
        intent.putExtra("packet", device);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public final void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (App.isKeepServiceAlive()) {
            AlarmReceiver.scheduleNextAlarm(false);
        }
        // START_STICKY asks the system to recreate the service after it kills it; each start also
        // schedules the keep-alive alarm.
        return Service.START_STICKY;
    }

    @Override
    public final void onDestroy() {
        AppLog.debug("MyService", "onDestroy");
        mainHandler.removeCallbacks(null);
        // Pending start tasks are removed before the scan is stopped, so a delayed task cannot
        // restart scanning after destruction.
        scanHandler.removeCallbacksAndMessages(null);
        stopScanning();
        // Both receivers are registered in onCreate before its possible early return, so both can
        // be unregistered here.
        unregisterReceiver(stateReceiver);
        unregisterReceiver(connectivityReceiver);
        if (App.isKeepServiceAlive()) {
            AlarmReceiver.scheduleNextAlarm(true);
        }
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public final void onTrimMemory(final int level) {
        // Under memory pressure the keep-alive service is started again when background work is
        // enabled, and the alarm is rescheduled.
        if (Preferences.isWorkingInBackground()) {
            App.startKeepAliveService(this, true);
        }
        if (App.isKeepServiceAlive()) {
            AlarmReceiver.scheduleNextAlarm(false);
        }
        super.onTrimMemory(level);
    }

    public final class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Returns true when scanning cannot start. The checks run in order: location services (API
     * 23+), Bluetooth on, fine location permission, scan permission, connect permission. The first
     * failing check's prompt becomes the foreground text; when all pass, the text returns to the
     * default. The text is shown only with keep-alive on.
     */
    public final boolean checkPrerequisites() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionChecker.isLocationEnabled(this)) {
            showForegroundNotification(false, getString(R.string.request_location_enable));
            return true;
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            showForegroundNotification(false, getString(R.string.request_bt_enable));
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showForegroundNotification(false, getString(R.string.request_location_permission));
            return true;
        }
        if (!PermissionChecker.canScanBluetooth(this)) {
            showForegroundNotification(false, getString(R.string.request_bt_scan_permission));
            return true;
        }
        if (!PermissionChecker.canConnectBluetooth(this)) {
            showForegroundNotification(false, getString(R.string.request_bt_connect_permission));
            return true;
        }
        showForegroundNotification(false);
        return false;
    }

    /**
     * Posts or replaces foreground notification 1 on the "my_service" channel. Without force it
     * does nothing while keep-alive is off. On API 23+ a process below foreground importance is
     * only logged, and startForeground is still called. The first element of texts is used, and a
     * missing or empty text shows the running text.
     */
    public final void showForegroundNotification(final boolean force, final String... texts) {
        if (!force && !App.isKeepServiceAlive()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean ok = false;
            for (ActivityManager.RunningAppProcessInfo runningAppProcess : getSystemService(ActivityManager.class).getRunningAppProcesses()) {
                if (runningAppProcess.pid == android.os.Process.myPid()
                        && runningAppProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                AppLog.error("MyService", "Not foreground!!!", null);
            }
        }
        final Intent intent = new Intent(this, MainActivity.class);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_service");
        builder.setSmallIcon(R.drawable.ic_notif);

        builder.setContentTitle(getString(R.string.app_name));
        String text = texts.length == 0 ? null : texts[0];

        builder.setContentText(TextUtils.isEmpty(text) ? getString(R.string.running) : text);
        builder.setPriority(Preferences.getServiceNotifPriority());
        builder.setContentIntent(Notifications.createPendingActivity(intent, 0));

        // hide vibrate
        builder.setVibrate(new long[]{0});

        builder.setOngoing(true);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        final Notification notification = builder.build();

        // From API 29 the location foreground service type is passed, as background BLE scanning
        // needs location access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(1, notification);
        }
    }

    /**
     * Logs a device once per key and address. The preference key is the key upper-cased with
     * whitespace turned into underscores, followed by the MAC without colons. Example: "unknow qp"
     * and 11:22:33:44:55:66 give "UNKNOW_QP112233445566". Only the first time are the names,
     * address and raw record logged, plus a non-fatal exception whose message is the key.
     */
    public static void logUnknownDevice(ScanResult result, String key) {
        String logged = key.toUpperCase().replaceAll("\\s", "_") + result.getDevice().getAddress().replaceAll(":", "");
        if (!App.getApp().getSharedPreferences("logthisdev", 0).contains(logged)) {
            App.getApp().getSharedPreferences("logthisdev", 0).edit().putString(logged, "").apply();
            FirebaseCrashlytics.getInstance().log("Device name (scanrecord): " + result.getScanRecord().getDeviceName());
            FirebaseCrashlytics.getInstance().log("Device name (result) : " + result.getDevice().getName());
            FirebaseCrashlytics.getInstance().log("Device address (result) : " + result.getDevice().getAddress());
            FirebaseCrashlytics.getInstance().log("Scanrecord: " + MyService.bytesToHex(result.getScanRecord().getBytes()));
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(key));
        }
    }

    /**
     * When the org.kustom.widget package is installed, as shown by getPackageInfo not throwing
     * NameNotFoundException, each present value is broadcast as a variable under "dev_" plus the
     * MAC without colons. ErrorReporter is then queued on diskIo with the same arguments whether
     * or not the package exists.
     */
    public static void processDeviceData(final MyService service, final String deviceId, final BleDevice device, final SensorReading data, final long currentTime) {
        boolean installed;
        PackageManager pm = service.getPackageManager();
        try {
            pm.getPackageInfo("org.kustom.widget", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (installed) {
            final Intent intent = new Intent("org.kustom.action.SEND_VAR");
            intent.putExtra("org.kustom.action.EXT_NAME", "dev_" + (deviceId == null ? null : deviceId.replaceAll(":", "")));
            final ArrayList<String> names = new ArrayList<>();
            final ArrayList<Object> values = new ArrayList<>();
            names.add("time");
            values.add(currentTime);
            final DeviceRecord record = AppDatabaseRoom.getInstance(App.getApp()).deviceDao().findByMac(deviceId);
            if (data.hasTemperature()) {
                names.add("temp");
                values.add(data.getTemperature());
                sendKustomNumber(deviceId, "temp", data.getTemperature());
                // The offset applies only to the formatted text variable; the numeric "temp"
                // variable is sent raw.
                sendKustomString(deviceId, "tempt", App.formatTemperatureReading(data, record != null && record.getOffsetTemp() != 0.0F ? record.offsetTemp.floatValue() : 0.0F));
            }
            if (data.hasHumidity()) {
                names.add("hum");
                values.add(data.getHumidity());
                sendKustomNumber(deviceId, "hum", data.getHumidity());
                sendKustomString(deviceId, "humt", App.formatPercent(data, record != null && record.getOffsetHum() != 0.0F ? record.offsetHum.floatValue() : 0.0F));
            }
            if (data.hasBattery()) {
                names.add("bat");
                values.add(data.battery_level);
                sendKustomNumber(deviceId, "bat", data.battery_level);
            }
            if (data.hasMoisture()) {
                names.add("moi");
                values.add(data.moisture);
                sendKustomNumber(deviceId, "moi", data.moisture);
            }
            if (data.hasIlluminance()) {
                names.add("ill");
                values.add(data.illuminance);
                sendKustomNumber(deviceId, "ill", data.illuminance);
            }
            if (data.hasConductivity()) {
                names.add("con");
                values.add(data.getConductivity());
                sendKustomNumber(deviceId, "con", data.getConductivity());
            }
        }
        AppExecutors.diskIo.execute(new ErrorReporter(service, deviceId, device, data, currentTime));
    }

    /**
     * Without pro, the number is replaced by a string call, which then sends "pro", so non-pro
     * users see "pro" for every variable.
     */
    public static void sendKustomNumber(final String deviceId, final String key, final Number value) {
        if (!App.isProVersion()) {
            sendKustomString(deviceId, key, "");
            return;
        }
        final Intent intent = new Intent("org.kustom.action.SEND_VAR");
        // setPackage restricts the broadcast to that one package.
        intent.setPackage("org.kustom.widget");
        intent.putExtra("org.kustom.action.EXT_NAME", "dev_" + (deviceId == null ? null : deviceId.replaceAll(":", "")));
        intent.putExtra("org.kustom.action.VAR_NAME", key);
        intent.putExtra("org.kustom.action.VAR_VALUE", value);
        App.getApp().sendBroadcast(intent);
    }

    public static void sendKustomString(final String deviceId, final String key, String value) {
        boolean pro = App.isProVersion();
        final Intent intent = new Intent("org.kustom.action.SEND_VAR");
        intent.setPackage("org.kustom.widget");
        intent.putExtra("org.kustom.action.EXT_NAME", "dev_" + (deviceId == null ? null : deviceId.replaceAll(":", "")));
        intent.putExtra("org.kustom.action.VAR_NAME", key);
        // Without pro, every text value is replaced by "pro".
        value = pro ? value : "pro";
        intent.putExtra("org.kustom.action.VAR_VALUE", value);
        App.getApp().sendBroadcast(intent);
    }

    private void stopScanning() {
        AppLog.debug("MyService", "stopScanning");
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
        // scanning is cleared even when no scanner was ever fetched.
        scanning.set(false);
    }

    /**
     * Logs a received value as hex (GATT notifications and replies).
     */
    public static void logBytes(final byte[] bytes) {
        AppLog.debug("MyService", "data: " + bytesToHex(bytes));
    }

    /**
     * Two lower-case hex digits per byte joined with ':'. Byte arguments format as unsigned, so
     * {0x0A, (byte) 0xFF} gives "0a:ff". Null or empty input gives "". The trailing ':' is
     * trimmed.
     */
    public static String bytesToHex(final byte[] bytes) {
        if (bytes == null || bytes.length < 1) {
            return "";
        }
        final StringBuilder data = new StringBuilder(bytes.length * 3);
        for (final byte b : bytes) {
            data.append(String.format("%02x", b));
            data.append(":");
        }
        return data.length() > 1 ? data.substring(0, data.length() - 1) : data.toString();
    }

    /**
     * A negative elapsed time counts as elapsed. BAT always uses one day. Other types use
     * dbSettings.interval, compared as milliseconds, or the global save period converted from
     * seconds. Example: no interval and a 300 s period give 300000 ms, so 299999 is false and
     * 300000 is true.
     */
    public static boolean isIntervalElapsed(final long elapsedTime, final DeviceRecord record, final AlertType alertType) {
        if (elapsedTime < 0) {
            return true;
        }
        long deltaMillis;
        if (alertType == AlertType.BAT) {
            deltaMillis = TimeUnit.DAYS.toMillis(1);
        } else {
            deltaMillis = record != null && record.gson != null && record.gson.dbSettings != null && record.gson.dbSettings.interval != null
                    ? record.gson.dbSettings.interval : TimeUnit.SECONDS.toMillis(Preferences.getDbSavePeriod());
        }
        return elapsedTime >= deltaMillis;
    }

    /**
     * The raw MIME bytes are base64url-encoded in one line, as the Gmail API's raw field wants. "me"
     * is the Gmail API alias for the signed-in user.
     */
    public static void sendEmail(final Gmail gmail, final MimeMessage email) throws MessagingException, IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        final byte[] bytes = buffer.toByteArray();
        // NO_WRAP keeps the encoded text on one line.
        final String encodedEmail = new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP));
        final Message message = new Message();
        message.setRaw(encodedEmail);
        final Message sent = gmail.users().messages().send("me", message).execute();
        AppLog.debug("MyService", "sendMessage: Message id: " + sent.getId());
        AppLog.debug("MyService", "sendMessage: " + sent.getLabelIds());
    }

    public static MimeMessage createEmail(final String to, final String from, final String subject, final String bodyText) throws MessagingException {
        final Properties properties = new Properties();
        // getDefaultInstance returns the process-wide default Session, so the properties of the
        // first call are the ones kept.
        final Session session = Session.getDefaultInstance(properties, null);
        final MimeMessage email = new MimeMessage(session);
        // A malformed address makes InternetAddress throw AddressException, a MessagingException
        // subclass. The message is only built here, and sendEmail does the sending.
        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);
        email.setText(bodyText);
        return email;
    }
}
