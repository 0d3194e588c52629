/*
 * Runs a sticky, bindable Android service that scans over Bluetooth LE for sensors advertising one
 * device name and processes each packet that carries temperature/humidity or battery data.
 * Per-address state lives in the App's shared map. New addresses get a device row and their own
 * readings table. Readings are stored at throttled intervals, matching home-screen widgets are
 * redrawn, the foreground notification text is refreshed, and values go to a ThingSpeak channel
 * when a device's settings enable it. Scanning starts in onCreate and restarts when Bluetooth or
 * location providers change. Bound clients can attach a ScanCallback and a DeviceListener that see
 * each result after the service has handled it.
 */
package com.talrobex.mijiabt.sevice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talrobex.common.ConnectivityReceiver;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.AppLog;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.listener.DeviceListener;
import com.talrobex.mijiabt.util.RequestQueueHolder;
import com.talrobex.mijiabt.util.Settings;
import com.talrobex.mijiabt.util.SyncTask;
import com.talrobex.mijiabt.data.entity.DeviceInfo;
import com.talrobex.mijiabt.data.model.AdvertisementParser;
import com.talrobex.mijiabt.data.model.DeviceState;
import com.talrobex.mijiabt.data.model.gson.GsonThingSpeakChannel;
import com.talrobex.mijiabt.receiver.MyAppWidgetProvider;
import com.talrobex.mijiabt.ui.activity.MainActivity;
import com.talrobex.mijiabt.ui.activity.PurchaseActivity;
import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements the connectivity listener so a restored network can clear the no-internet
 * notification and its flag.
 */
public class MyService extends Service implements ConnectivityReceiver.ConnectivityListener {

    private static final String TAG = MyService.class.getSimpleName();
    /**
     * Returned from every onBind call; clients reach this service instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();
    private List<ScanFilter> scanFilters = new ArrayList<>();
    private ScanSettings scanSettings;
    private Handler handler;
    private Map<String, Long> lastSeenTimes;
    private PendingIntent contentIntent;
    private BroadcastReceiver stateReceiver;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Set to true once the no-internet notification has been shown while offline. This stops it
     * from being posted again for every packet. It is cleared when a send finds the network up or
     * when onConnectionRestored runs.
     */
    private boolean awaitingNetwork;
    /**
     * Set by setScanListener and given the raw ScanResult after the service's own handling; null
     * means no external callback.
     */
    private ScanCallback externalScanCallback;
    private DeviceListener deviceListener;
    /**
     * True after startForegroundNotification actually entered the foreground, false after
     * stopForegroundNotification.
     */
    private boolean foregroundActive;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Becomes true only after startScan succeeds. startScanning uses it to stop a running scan
     * before starting again, and onDestroy uses it to decide whether to stop the scan.
     */
    public boolean isScanning;
    /**
     * The same callback instance is passed to both startScan and stopScan, since a scan is stopped
     * by the callback it was started with.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            AppLog.debug(TAG, "onScanResult");

            // Only results of callback type ALL_MATCHES are processed; any other callback type is
            // logged and dropped.
            if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                AppLog.error(TAG, "onScanResult: LE Scan has already started");
                return;
            }
            final ScanRecord sr = result.getScanRecord();
            if (sr == null) {
                AppLog.error(TAG, "onScanResult: null record");
                return;
            }

            // Packets with neither temperature/humidity nor battery data are dropped before any
            // state is touched, so a device sending only such packets is never registered.
            AdvertisementParser parser = new AdvertisementParser(sr.getBytes());
            if (!parser.hasTempHum() && !parser.hasBattery()) {
                AppLog.debug(TAG, "onScanResult: skip this packet. no batt and no temp&hum info");
                return;
            }

            // The insert rows use this wall-clock time, while the throttling below compares the
            // state's own last-result and saved times.
            final long now = System.currentTimeMillis();
            final String address = result.getDevice().getAddress();
            final HashMap<String, DeviceState> deviceStates = App.getInstance().getDeviceStates();
            DeviceState deviceState;
            // For a known address the existing state is refreshed. For a new one, the state is
            // created and stored, a device row and readings table are created, and the device list
            // is reloaded. That reload lets saveDeviceStates and sendToThingSpeak find the new
            // device.
            if (deviceStates.containsKey(address)) {
                deviceState = deviceStates.get(address);
                deviceState.markSeen();
                deviceState.updateResult(result);
            } else {
                deviceState = new DeviceState(result);
                deviceStates.put(address, deviceState);

                // register new device in database with 'last result' time
                registerDevice(result);
                // reload the list of devices after the change in db
                App.getInstance().getDeviceList().reload();

                // The new-device notification is posted only while MainActivity is not active.
                if (!MainActivity.isActive()) {
                    showNewDeviceNotification();
                }
            }
            // Attaching the parser makes the widget, notification and listeners below read this
            // packet's values.
            deviceState.setData(parser);

            boolean updated = false;
            if (Settings.isSaveTempHumEnabled() && parser.hasTempHum()) {
                // A reading is saved when at least the configured interval has passed since the
                // last save, or when the delta is negative. Example: interval 300 s, last save at
                // 1,000,000 ms, result at 1,299,000 ms gives 299,000 < 300,000, so nothing is
                // saved. A result at 1,300,000 ms is saved.
                long deltaMsTimeResultSaved = deviceState.getLastResultTime() - deviceState.getTempHumSavedTime();
                if (deltaMsTimeResultSaved < 0 ||
                    deltaMsTimeResultSaved >= TimeUnit.SECONDS.toMillis(Settings.getSaveIntervalSec())) {

                    ContentValues cv = new ContentValues();
                    cv.put("time", now);
                    cv.put("value", parser.getDbValue());

                    // If the insert fails, the saved time is not advanced, so the next qualifying
                    // packet tries again.
                    boolean success = saveReading(result.getDevice().getAddress(), cv);

                    if (success) {
                        deviceState.markTempHumSaved();
                        updated = true;
                    } else {
                        AppLog.error(TAG, "onScanResult: save to db error (temp&hum)");
                    }
                }
            }

            // Battery readings are throttled to at most one per day, measured the same way as
            // temperature/humidity, with a negative delta also forcing a save.
            if (Settings.isSaveBatteryEnabled() && parser.hasBattery()) {
                long deltaMsTimeBatterySaved = deviceState.getLastResultTime() - deviceState.getBatterySavedTime();
                if ((deltaMsTimeBatterySaved < 0 ||  deltaMsTimeBatterySaved >= TimeUnit.DAYS.toMillis(1)) ) {

                    ContentValues cv1 = new ContentValues();
                    cv1.put("time", now);
                    cv1.put("value", parser.getDbValue());

                    boolean success1 = saveReading(result.getDevice().getAddress(), cv1);
                    if (success1) {
                        deviceState.markBatterySaved();
                        updated = true;
                    } else {
                        AppLog.error(TAG, "onScanResult: save to db error (batt)");
                    }
                }
            }

            // Device records are written back only when a row was stored, so the saved times
            // persist and throttling survives a restart.
            if (updated) {
                saveDeviceStates();
            }

            // Update widgets
            AppWidgetManager wm = AppWidgetManager.getInstance(MyService.this);
            // Each widget of this provider whose stored address matches is redrawn when more than
            // the refresh interval has passed since its last update, or when that time lies in the
            // future. The update time is saved before redrawing. Example: refresh 60 s, last
            // update 59,000 ms ago, so no redraw.
            int[] wids = wm.getAppWidgetIds(new ComponentName(MyService.this, MyAppWidgetProvider.class));
            for (int wid : wids) {
                String macWidget = WidgetConfigureActivity.loadDeviceAddress(MyService.this, wid);
                AppLog.debug(TAG, "onScanResult: wid=" + wid + ", " + macWidget);
                if (address.equals(macWidget)) {
                    long lastWidgetUpdateTime = WidgetConfigureActivity.loadUpdateTime(MyService.this, wid);
                    long delta = deviceState.getLastResultTime() - lastWidgetUpdateTime;
                    if (delta < 0 || delta > TimeUnit.SECONDS.toMillis(Settings.getWidgetRefreshSec())) {
                        AppLog.debug(TAG, "onScanResult: need to refresh. wid=" + wid + ", " + macWidget);
                        WidgetConfigureActivity.saveUpdateTime(MyService.this, wid);
                        new SyncTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, "fwid");
                        Settings.countWidgetRefresh();
                        MyAppWidgetProvider.updateAppWidget(MyService.this, wm, wid, deviceState);
                    }
                }
            }

            // At the lowest notification priority (-2) the foreground text is not refreshed per
            // packet. Otherwise it shows the label, the corrected temperature and humidity, and an
            // optional battery percentage, with the first character uppercased. The ": " separator
            // keeps the string non-empty for substring.
            if (Settings.getNotificationPriority() > -2) {
                DeviceInfo di = App.getInstance().getDeviceInfo(address);
                String shortDescr = App.getDeviceLabel(deviceState.getAddress()) + ": " +
                        App.formatTemperature(deviceState.getData(), di.tempCorrection) + "  " +
                        App.formatHumidity(deviceState.getData(), di.humCorrection);
                if (deviceState.getData().hasBattery()) {
                    shortDescr += " (" + getString(R.string.short_batt) + deviceState.getData().getBattery() + "%)";
                }
                shortDescr = shortDescr.substring(0, 1).toUpperCase() +
                        shortDescr.substring(1);
                startForegroundNotification(false, shortDescr);
            }

            // Called for every processed packet; the per-field time checks inside decide whether
            // anything is sent.
            sendToThingSpeak(address, deviceState.getData());

            // External listeners run last, so they see the state after saving, widget and
            // notification updates.
            if (MyService.this.externalScanCallback != null) {
                MyService.this.externalScanCallback.onScanResult(callbackType, result);
            }
            if (deviceListener != null) {
                deviceListener.onDeviceUpdate(deviceState);
            }
        }
    };
    /**
     * Gives clients in the same process direct access to this running service.
     */
    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    @Override
    public void onCreate() {
        // Created before super.onCreate.
        lastSeenTimes = new HashMap<>();

        super.onCreate();

        handler = new Handler();

        // Tapping the foreground or new-device notification opens the app's launch activity.
        // FLAG_IMMUTABLE keeps the intent from being altered by the receiver.
        contentIntent = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // With inBackground false, this enters the foreground only if App.isForegroundEnabled.
        startForegroundNotification(false);

        // Both receivers are registered before the adapter lookup, so they exist even when
        // BluetoothManager is null, matching the unconditional unregister in onDestroy.
        stateReceiver = new BluetoothStateReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(stateReceiver, filter);

        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setListener(this);
        registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Gets the Bluetooth adapter through the BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // If BluetoothManager is null, bluetoothAdapter stays null, and later startScanning calls
        // from the receiver return at their first check.
        if (bluetoothManager == null) {
            AppLog.error(TAG, "startScanning: bt error");
            return;
        }
        // The adapter must be set before startScanning, which returns early when it is null.
        bluetoothAdapter = bluetoothManager.getAdapter();

        startScanning();
    }

    // Clients bind to the service and get a reference to it through the returned binder.
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Have the system restart the service if it gets killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(TAG, "onDestroy");

        handler.removeCallbacks(null);
        // The scanner is fetched fresh because getBluetoothLeScanner returns null while Bluetooth
        // is off. In that case stopScan is skipped.
        if (isScanning && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }

        unregisterReceiver(stateReceiver);
        unregisterReceiver(connectivityReceiver);

        // In-memory times are persisted last, after scanning has stopped, so no further scan
        // results arrive during this write.
        saveDeviceStates();

        super.onDestroy();
    }

    /**
     * Copies the last-result, temp/hum-saved and battery-saved times from the state map, keyed by
     * address, into every device record and updates each record through the DAO.
     */
    private void saveDeviceStates() {
        Iterator iterator = App.getInstance().getDeviceList().iterator();
        while (iterator.hasNext()) {
            DeviceInfo di = (DeviceInfo) iterator.next();
            DeviceState ds = App.getInstance().getDeviceStates().get(di.address);
            di.lastResultTime = ds.getLastResultTime();
            di.tempHumSavedTime = ds.getTempHumSavedTime();
            di.batterySavedTime = ds.getBatterySavedTime();
            App.getInstance().getDeviceDao().updateDevice(di);
        }
    }

    /**
     * Replaces both listeners at once; passing null removes them. A non-null DeviceListener gets
     * one immediate call with a null state before any real update.
     */
    public void setScanListener(ScanCallback scanCallback, DeviceListener deviceListener) {
        externalScanCallback = scanCallback;

        this.deviceListener = deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceUpdate(null);
        }
    }

    @Override
    public void onConnectionLost() {
    }

    /**
     * Cancels notification 4, the no-internet notice. Clearing the flag lets that notice appear
     * again on a later outage.
     */
    @Override
    public void onConnectionRestored() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(4);
        awaitingNetwork = false;
    }

    /**
     * inBackground forces foreground mode regardless of the app setting. The first vararg becomes
     * the text, and with no text the default "running" string is used. Id 1 is reused, so each
     * call replaces the same notification.
     */
    public void startForegroundNotification(boolean inBackground, String... text) {
        if (inBackground || App.isForegroundEnabled()) {
            foregroundActive = true;
            startForeground(1,
                    buildForegroundNotification(text.length == 0 ? null : text[0]));
        }
    }

    /**
     * On Android O and later the channel is created or reused first. Before O the empty channel id
     * is passed and the builder does not use it.
     */
    private Notification buildForegroundNotification(String text) {
        Notification notification;

        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? createNotificationChannel() : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        notification = builder.setSmallIcon(R.drawable.ic_notif_mijia)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(TextUtils.isEmpty(text) ? getString(R.string.running) : text)
                .setPriority(Settings.getNotificationPriority())
                .setContentIntent(contentIntent)
                .setShowWhen(true)
                .build();

        return notification;
    }

    /**
     * Runs on every foreground build; re-registering an existing channel id leaves that channel in
     * place. IMPORTANCE_NONE keeps the persistent notice silent.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "my_service";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        assert service != null;
        service.createNotificationChannel(chan);
        return NOTIFICATION_CHANNEL_ID;
    }

    public void stopForegroundNotification() {
        foregroundActive = false;
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    // Starts a BLE scan for the sensors; a running scan is stopped and started again.
    public void startScanning() {
        // A null adapter or scanner clears isScanning. A failed prerequisite check leaves it
        // unchanged but replaces the notification text with the reason.
        if (bluetoothAdapter == null) {
            AppLog.error(TAG, "startScanning: adapter null");
            isScanning = false;
            return;
        }

        if (checkScanPrerequisites()) {
            AppLog.error(TAG, "startScanning: something missing");
            return;
        }

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            AppLog.error(TAG, "startScanning: scanner error");
            isScanning = false;
            return;
        }

        // do not scan when bt disabled
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }

        // The previous scan is stopped with the same callback before a new one starts, so the
        // filters or scan mode can change on restart.
        if (isScanning) {
            AppLog.warn(TAG, "startScanning: already scanning. stop prev.");
            scanner.stopScan(scanCallback);
        }

        // Devices are matched only by their advertised name.
        final ScanFilter filter = new ScanFilter.Builder()
                .setDeviceName("MJ_HT_V1")
                .build();
        scanFilters.add(filter);
        scanFilters.add(filter);

        // A report delay of 0 delivers each result at once instead of in batches. The scan mode
        // comes from the user settings.
        scanSettings = new ScanSettings.Builder().setScanMode(Settings.getScanMode()).setReportDelay(0).build();

        scanner.startScan(scanFilters, scanSettings, scanCallback);
        isScanning = true;
    }

    // Sends temperature, humidity and battery values of the device to its ThingSpeak channel.
    private void sendToThingSpeak(String address, AdvertisementParser value) {
        for (Iterator<DeviceInfo> iterator = App.getInstance().getDeviceList().iterator(); iterator.hasNext(); ) {
            DeviceInfo di = iterator.next();
            if (!address.equals(di.address)) {
                continue;
            }
            if (di.settings == null) {
                AppLog.error(TAG, "thingSpeak: gson error / not initialized");
                break;
            }
            final GsonThingSpeakChannel channel = di.settings.getThingSpeak();
            if (!channel.isEnabled()) {
                AppLog.debug(TAG, "thingSpeak: disabled");
                break;
            }
            if (!channel.hasChannel()) {
                AppLog.debug(TAG, "thingSpeak: unavailable channel info");
                break;
            }
            if (!channel.hasKey()) {
                AppLog.debug(TAG, "thingSpeak: unavailable channel key");
                break;
            }
            final ContentValues cv = new ContentValues();
            cv.put("api_key", channel.getWriteKey());
            // Field names are "field" plus the configured id, for example id 2 gives "field2".
            // Fields without an id stay empty strings and are never sent.
            final String fieldTemp = channel.hasTempFieldId() ? "field" + channel.fieldIdTemp : "";
            final String fieldHum = channel.hasHumFieldId() ? "field" + channel.fieldIdHum : "";
            final String fieldBat = channel.hasBatFieldId() ? "field" + channel.fieldIdBat : "";
            if (value.hasTemperature() && channel.hasTempFieldId()) {
                if (channel.ellapsedEnoughTimeTemp()) {
                    cv.put(fieldTemp, value.getTemperature() + (channel.isCorrection() ? di.tempCorrection : 0));
                }
            }
            if (value.hasHumidity() && channel.hasHumFieldId()) {
                if (channel.ellapsedEnoughTimeHum()) {
                    cv.put(fieldHum, value.getHumidity() + (channel.isCorrection() ? di.humCorrection : 0));
                }
            }
            if (value.hasBattery() && channel.hasBatFieldId()) {
                if (channel.ellapsedEnoughTimeBat()) {
                    cv.put(fieldBat, value.getBattery());
                }
            }
            try {
                final String uri = buildQueryString(cv);
                // With no field parameters added, the query holds only api_key, so nothing is
                // sent.
                if (!uri.contains("field")) {
                    AppLog.debug(TAG, "thingSpeak: not enough time ellapsed");
                    break;
                }

                // Without the "thingspeak" purchase, uploads are allowed only within one day of
                // the trial start. Example: start at 0 and now at 86,400,001 ms exceeds
                // INTERVAL_DAY (86,400,000), so the trial has ended. A clock set before the start
                // also ends the trial. The channel is then disabled on this settings object, so
                // later packets stop at the isEnabled check.
                if (!App.getInstance().getPurchases().isPurchased("thingspeak") &&
                        (System.currentTimeMillis() - Settings.getThingSpeakTrialStart() > AlarmManager.INTERVAL_DAY ||
                                System.currentTimeMillis() < Settings.getThingSpeakTrialStart())) {
                    showThingSpeakNotification();
                    di.settings.getThingSpeak().enabled = false;
                    break;
                }

                // The no-internet notification is shown only while awaitingNetwork is false. Offline,
                // nothing is queued; online, the flag is cleared and the request is queued.
                // onConnectionRestored also clears the flag.
                if (!ConnectivityReceiver.isConnected(this)) {
                    if (!awaitingNetwork) {
                        awaitingNetwork = true;
                        showNoInternetNotification();
                    }
                    break;
                } else {
                    awaitingNetwork = false;
                }

                // The lambda keeps the field names and the query, so the response handler can tell
                // which fields were sent.
                final Response.Listener<String> listener =
                        response -> handleThingSpeakResponse(fieldTemp, uri, channel,
                                fieldHum, fieldBat, response);

                // Failures are only logged. Because the per-field times stay unchanged, the same
                // fields qualify again on a later packet.
                StringRequest req = new StringRequest("https://api.thingspeak.com/update?" + uri,
                        listener, MyService::logThingSpeakError);
                RequestQueueHolder.getInstance(this).addToRequestQueue(req);

            } catch (UnsupportedEncodingException e) {
                AppLog.exception(TAG, "thingSpeak", e);
            }
            break;
        }
    }

    // Marks the fields that were part of the sent query as updated.
    private void handleThingSpeakResponse(String fieldTemp, String query,
                                          GsonThingSpeakChannel channel, String fieldHum, String fieldBat,
                                          String response) {
        if (!TextUtils.isEmpty(fieldTemp) && query.contains(fieldTemp)) {
            channel.setLastTimeTemp();
        }
        if (!TextUtils.isEmpty(fieldHum) && query.contains(fieldHum)) {
            channel.setLastTimeHum();
        }
        if (!TextUtils.isEmpty(fieldBat) && query.contains(fieldBat)) {
            channel.setLastTimeBat();
        }
        AppLog.debug(TAG, "thingSpeak: resp ok");
        Settings.countThingSpeakUpload();
        new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "fts");

        // At most once every 7 days (604,800,000 ms) after a successful upload, the reminder time
        // is stored and the purchase notification is shown again.
        if (System.currentTimeMillis() - Settings.getThingSpeakReminderTime() > AlarmManager.INTERVAL_DAY * 7) {
            Settings.setThingSpeakReminderTime();
            showThingSpeakNotification();
        }
    }

    private static void logThingSpeakError(VolleyError error) {
        AppLog.error(TAG, "thingSpeak: resp=" + error);
    }

    /**
     * Uses id 3, so repeated calls replace one notification. Tapping it opens PurchaseActivity,
     * and it is dismissed on tap.
     */
    private void showThingSpeakNotification() {
        String PACKAGE_NAME = getPackageName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PACKAGE_NAME)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notif_mijia)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notif_thingspeak))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(this, 3,
                        new Intent(this, PurchaseActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setDefaults(24)
                .setShowWhen(true);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(3, notification);
    }

    /**
     * Uses id 2, so several new devices share one notification.
     */
    private void showNewDeviceNotification() {
        final String PACKAGE_NAME = getPackageName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PACKAGE_NAME)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notif_mijia)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notif_new_device))
                .setAutoCancel(true)
                .setPriority(Settings.getNotificationPriority())
                .setContentIntent(contentIntent)
                .setDefaults(24)
                .setShowWhen(true);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(2, notification);
    }

    /**
     * Uses id 4, which onConnectionRestored cancels. It has no tap action.
     */
    private void showNoInternetNotification() {
        final String PACKAGE_NAME = getPackageName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PACKAGE_NAME)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notif_mijia)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.no_internet_for, getString(R.string.thingspeak)))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH).
                setDefaults(24)
                .setShowWhen(true);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(4, notification);
    }

    /**
     * The device row stores the current time as its last result time. IF NOT EXISTS keeps an
     * existing readings table and its rows when an address is registered again. The time column is
     * unique, so each timestamp holds at most one reading per device.
     */
    private void registerDevice(ScanResult result) {
        final DeviceInfo di = new DeviceInfo();
        di.address = result.getDevice().getAddress();
        di.lastResultTime = System.currentTimeMillis();
        App.getInstance().getDeviceDao().insertDevice(di);
        StringBuilder sb = new StringBuilder();
        String SQLITE_TABLE = String.format(
                "CREATE TABLE IF NOT EXISTS %s",
                tableNameFor(result));
        sb.append(SQLITE_TABLE).append(" (");
        sb.append("_id").append(" INTEGER PRIMARY KEY autoincrement,");
        sb.append("time").append(" INTEGER unique,");
        sb.append("value").append(" INTEGER);");
        App.getDatabaseHelper().getDatabase().execSQL(sb.toString());
    }

    private String tableNameFor(ScanResult result) {
        return App.getTableName(result.getDevice().getAddress());
    }

    /**
     * True when the insert returns a row id. With CONFLICT_IGNORE, a row whose time already exists
     * is skipped, and the insert returns -1, which gives false.
     */
    private boolean saveReading(String deviceMac, ContentValues cv) {
        final String TABLE_NAME = App.getTableName(deviceMac);
        return (-1 != App.getDatabaseHelper().getDatabase().insertWithOnConflict(TABLE_NAME, null, cv,
                SQLiteDatabase.CONFLICT_IGNORE));
    }

    // Returns true when location, bluetooth or the location permission is missing for scanning.
    @SuppressLint("MissingPermission")
    private boolean checkScanPrerequisites() {
        // The location check applies only from Android M. The first missing condition sets the
        // foreground text, so when several are missing, only the location-enable request shows.
        // Passing all checks resets the text to the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !App.isLocationEnabled(this)) {
            startForegroundNotification(false, getString(R.string.request_location_enable));
            return true;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            startForegroundNotification(false, getString(R.string.request_bt_enable));
            return true;
        }

        if (!App.hasLocationPermission(this)) {
            startForegroundNotification(false, getString(R.string.request_location_permission));
            return true;
        }

        startForegroundNotification(false);
        return false;
    }

    /**
     * Joins the entries as key=value pairs separated by "&", in valueSet iteration order, with
     * both key and value URL-encoded as UTF-8. Example: api_key=K and field1=21.5 give
     * "api_key=K&field1=21.5". Empty values give an empty string.
     */
    public String buildQueryString(ContentValues cv) throws UnsupportedEncodingException {
        boolean firstParam = true;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> nv : cv.valueSet()) {

            if (firstParam) {
                firstParam = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(nv.getKey(), "UTF-8")).
                    append("=").append(URLEncoder.encode(nv.getValue().toString(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Registered in onCreate for Bluetooth adapter state changes and location provider changes.
     */
    public class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                AppLog.error(TAG, "onReceive: action null");
                return;
            }

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    AppLog.debug(TAG, "onReceive: bt state=" + state);
                    // STATE_OFF runs the prerequisite check only to show the enable-Bluetooth
                    // text. With the fall-through, STATE_ON calls startScanning twice, and the
                    // second call stops the scan the first one started and starts it again.
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            startScanning();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            checkScanPrerequisites();
                            break;
                    }
                    // falls through: scanning is restarted on every adapter state change

                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    // Re-running startScanning restarts scanning once location comes back. If
                    // location is turned off, it shows the request text.
                    startScanning();
                    break;
            }
        }
    }
}
