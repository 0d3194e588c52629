/*
 * Robolectric tests reach DeviceSettingsActivity the way the user does, through the settings icon
 * of the device's row in MainActivity. They then exercise its preference pages, its Bluetooth
 * tools against shadow GATT peers, and its network features against a Volley queue whose HTTP
 * stack the test scripts. setUp grants permissions, binds the service and records one seen device.
 * open() starts both screens, and page() and pref() read whichever preference page currently fills
 * flMain. Work queued on AppExecutors.diskIo is waited for by queuing a latch behind it. tearDown
 * waits the same way, then clears the static state held by the activity, NetworkManager, the
 * database and DeviceManager.
 */
package com.talrobex.mijiabt.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaygoo.widget.RangeSeekBar;
import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.App;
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
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.ble.BleUuids;
import app.ble2.DeviceManager;
import app.device.db.DeviceRecord;
import app.devices.DevicesFragment;
import app.util2.NetworkManager;
import core.AppExecutors;

/**
 * The device settings screen as the user opens it: the settings icon of a row in MainActivity's
 * device list, then the items of its home, alert, ThingSpeak and database pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {
    /**
     * The device every test opens. The colon-free form A4C138010203 appears in keys and names
     * checked below.
     */
    static final String MAC = "A4:C1:38:01:02:03";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private RecyclerView list;
    private ActivityController<DeviceSettingsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Granted up front, so the screen's and service's permission checks pass for scanning,
        // connecting, location and notifications.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AndroidStart.boundService();
        DeviceRecord r = new DeviceRecord();
        r.mac = MAC;
        r.name = "Kitchen";
        // The seen reading is 21.5 °C, 45 % and 80 %, which the offset and alert tests build on.
        AndroidStart.seen(r, new SensorReading(21.5f, 45f, 80f));
    }

    @After
    public void tearDown() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.diskIo.execute(done::countDown);
        // Fails the teardown if the latch has not run within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        DeviceSettingsActivity.device = null;
        DeviceSettingsActivity.activityRef = null;
        // These statics outlive the activity instance, so they are cleared to keep one test's
        // device and screen from reaching the next.
        DeviceSettingsActivity.resumedMac.set(null);
        // Dropping NetworkManager's instance also drops any queue a test put in through serve().
        NetworkManager.instance = null;
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
        DeviceManager.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the device in MainActivity's list, laid out as the screen shows it. */
    private View row() {
        idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Returns null when the list has no rows, which the deletion test waits for.
        return list.getChildCount() == 0 ? null : list.getChildAt(0);
    }

    /** The row once the list has caught up with the database (Room refreshes it off the main thread). */
    private View rowWhen(Predicate<View> ready) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, and returns the last row even if ready never
        // held, so the caller's assertion reports the failure. The predicate receives null while
        // the list is empty.
        View row = row();
        for (int i = 0; i < 100 && !ready.test(row); i++) {
            Thread.sleep(50);
            row = row();
        }
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Starts the app, taps the settings icon of the row and starts the screen it asks for. */
    private DeviceSettingsActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = ((DevicesFragment) main.getSupportFragmentManager().findFragmentById(R.id.flMain)).recyclerView;
        // Clears activities started earlier, so the next one taken is the settings screen started
        // by the icon.
        shadowOf(main).clearNextStartedActivities();
        row().findViewById(R.id.ivSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The controller is kept for page() and for pausing and destroying the screen later.
        controller = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private PreferenceFragmentCompat page() {
        idle();
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(R.id.flMain);
        // The cast throws ClassCastException if flMain holds a page that is not a preference page.
        // The KWGT page is read through the fragment manager instead.
        return (PreferenceFragmentCompat) f;
    }

    private <T extends Preference> T pref(int key) {
        // Turns a key resource into its string and looks it up on the current page. The result is
        // null if the page lacks it, and the type is only checked when the caller assigns it.
        return page().findPreference(app.getString(key));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        // Returns null for dialogs without a message view, such as list dialogs.
        return m == null ? null : m.getText().toString();
    }

    /** The app's requests go to the given stack through a started queue. */
    private RequestQueue serve(BaseHttpStack stack) {
        // One network thread and no cache, with responses delivered on the main looper. That way
        // idle() delivers them and every request reaches the stack.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(stack), 1,
                new ExecutorDelivery(new Handler(Looper.getMainLooper())));
        queue.start();
        // Replaces NetworkManager's queue, so the app's requests go to the given stack.
        NetworkManager.getInstance(app).requestQueue = queue;
        return queue;
    }

    private static DeviceRecord stored() {
        return AppDatabaseRoom.getInstance(App.getApp()).deviceDao().findByMac(MAC);
    }

    private static int historyRows() {
        // Counts the rows of the device's own history table, named by App.buildDeviceId.
        try (Cursor c = AppDatabaseRoom.getInstance(App.getApp()).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM " + App.buildDeviceId(MAC))) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The ATC advertisement of the device: 21.5 °C, 45 %, 80 %. */
    private ScanResult advert() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Values above 127 are written as value - 256, so they fit a byte array literal without
        // casts.
        byte[] data = {0xA4 - 256, 0xC1 - 256, 0x38, 0x01, 0x02, 0x03, 0x00, 0xD7 - 256, 0x2D, 0x50, 0x0B, 0xB8 - 256, 0x01};
        byte[] record = new byte[7 + data.length];
        // The header's length byte is 3 + data.length, so the parsed record spans exactly the
        // appended payload.
        System.arraycopy(new byte[]{2, 1, 6, (byte) (3 + data.length), 0x16, 0x1A, 0x18}, 0, record, 0, 7);
        System.arraycopy(data, 0, record, 7, data.length);
        return new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** MyService started with the device's advertisement on the air. */
    private void monitorOnce() throws Exception {
        // Location and Bluetooth are turned on and the advert queued before the service is
        // created, so its first scan finds the device.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert());
        Robolectric.buildService(MyService.class).create();
        idle();
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.diskIo.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // A second idle delivers to the main thread whatever the disk work posted.
        idle();
    }

    @Test
    public void renameAndHomeSwitchesAreStoredTheListShowsTheNameAndABlankNameFallsBack() throws Exception {
        DeviceSettingsActivity a = open();
        assertEquals(MAC, a.getSupportActionBar().getSubtitle().toString());
        Preference name = pref(R.string.key_pref_devicesettings_name);
        assertEquals("Kitchen", name.getSummary().toString());

        // A padded name is stored and shown trimmed.
        assertTrue(name.callChangeListener("  Den "));
        assertEquals("Den", stored().name);
        assertEquals("Den", name.getSummary().toString());
        assertEquals("Den", text(rowWhen(r -> text(r, R.id.tvName).equals("Den")), R.id.tvName));

        shadowOf(a.bluetoothDevice).setName("LYWSD03MMC");
        // A blank name falls back to the Bluetooth device's own name, set just above.
        assertTrue(name.callChangeListener("   "));
        assertEquals("LYWSD03MMC", stored().name);

        // the switches of the home page are stored as they are flipped
        pref(R.string.key_pref_devicesettings_visibility).performClick();
        pref(R.string.key_pref_devicesettings_advert_monitoring).performClick();
        assertTrue(stored().hidden);
        // One click each sets the record's hidden flag and turns off its background advertising
        // check.
        assertFalse(stored().gson.isBackgroundAdvertiseCheck());
    }

    @Test
    public void deviceInformationIsReadOverGattWithItsFirmwareWarningAndBackReturnsHome() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is on before the screen opens, so the information page can connect.
        shadowOf(adapter).setEnabled(true);
        DeviceSettingsActivity a = open();
        pref(R.string.key_pref_devicesettings_devinfo).performClick();
        idle();
        assertTrue(page() instanceof app.devices.DeviceSettingsFragment);

        // the sensor's Device Information service: an LYWSD03MMC on firmware older than 1.0.0_0109
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        // The last GATT of the device is the connection the information page just opened.
        ShadowBluetoothGatt peer = shadowOf(gatts.get(gatts.size() - 1));
        BluetoothGattService info = new BluetoothGattService(BleUuids.deviceInfoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each pair is a characteristic UUID string and the ASCII text the peer returns when it is
        // read.
        for (String[] c : new String[][]{{BleUuids.modelNumberString, "LYWSD03MMC"}, {BleUuids.firmwareRevisionString, "1.0.0_0106"}}) {
            BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(UUID.fromString(c[0]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            chr.setValue(c[1].getBytes(StandardCharsets.US_ASCII));
            info.addCharacteristic(chr);
        }
        peer.addDiscoverableService(info);
        peer.notifyConnection(MAC);
        // Waits up to 200 rounds of 10 ms for the app to close the connection, after which the
        // read values are on the page.
        for (int i = 0; i < 200 && !peer.isClosed(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        Preference firmware = page().findPreference(BleUuids.firmwareRevisionString);
        assertEquals("LYWSD03MMC", page().findPreference(BleUuids.modelNumberString).getSummary().toString());
        assertEquals("1.0.0_0106", firmware.getSummary().toString());
        // The icon marks the firmware entry as outdated, and tapping it shows the warning.
        assertNotNull(firmware.getIcon());
        firmware.performClick();
        assertEquals(a.getString(R.string.warn_new_firmware), message(dialog()));

        a.onBackPressed();
        idle();
        assertTrue(page() instanceof DeviceSettingsActivity.HomeSettingsFragment);
        // KWGT: free users are warned in the summary; the page names the sensor's variables
        Preference kwgt = pref(R.string.key_pref_devicesettings_kwgt);
        assertEquals(a.getString(R.string.warn_kwgt), kwgt.getSummary().toString());
        kwgt.performClick();
        idle();
        Fragment page = a.getSupportFragmentManager().findFragmentById(R.id.flMain);
        // The page names the sensor's variables with the MAC's colons removed.
        assertTrue(text(page.getView(), R.id.tvKwgt).contains("dev_A4C138010203"));
    }

    @Test
    public void batteryServiceSwitchIsOnlyForLywsd02AndNeedsSensorConnections() {
        open();
        // With the device's default id, the battery switch is not offered at all.
        assertNull(pref(R.string.key_pref_devicesettings_battery_service));
        // The first screen is destroyed before the device is changed and opened again.
        controller.pause().stop().destroy();

        DeviceRecord r = stored();
        r.setDevId(0x045B); // LYWSD02
        AppDatabaseRoom.getInstance(app).deviceDao().updateDevice(r);
        // Clearing the static device makes the reopened screen read the updated record.
        DeviceSettingsActivity.device = null;
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_pref_thb_gatt), false).apply();
        DeviceSettingsActivity a = open();
        TwoStatePreference battery = pref(R.string.key_pref_devicesettings_battery_service);
        battery.performClick();
        // With sensor connections off, the click only warns. The switch stays off and battCheck
        // stays unset.
        assertEquals(a.getString(R.string.warn_conn_disabled), message(dialog()));
        assertFalse(battery.isChecked());
        assertNull(stored().gson.battCheck);

        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_pref_thb_gatt), true).apply();
        // With connections on, the same click checks the switch and stores true.
        battery.performClick();
        assertTrue(battery.isChecked());
        assertTrue(stored().gson.battCheck);
    }

    @Test
    public void offsetsFromTheDialogAreStoredAndCorrectTheList() throws Exception {
        open();
        pref(R.string.key_pref_devicesettings_offsets).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.edtOffsetTemp)).setText("1,5");
        ((EditText) d.findViewById(R.id.edtOffsetHum)).setText("-2");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1.5f, stored().offsetTemp, 0.001f);
        assertEquals(-2f, stored().offsetHum, 0.001f);
        // Worked case: humidity 45 - 2 shows as 43.0%, and temperature 21.5 + 1.5 starts with
        // 23.0.
        View row = rowWhen(r -> text(r, R.id.tvHum).equals("43.0%"));
        assertTrue(text(row, R.id.tvTemp).startsWith("23.0"));
        assertEquals("43.0%", text(row, R.id.tvHum));
    }

    @Test
    public void thresholdFromTheRangeDialogRaisesTheNotificationAlertOnlyWithPro() throws Exception {
        DeviceSettingsActivity a = open();
        pref(R.string.key_pref_devicesettings_notif).performClick();
        Preference enable = pref(R.string.key_pref_devicesettings_alert_enable);
        // The email category is not part of the notification page.
        assertNull(pref(R.string.key_pref_cat_email));

        // unpaid: the alert stays off
        assertFalse(enable.callChangeListener(true));
        // The toast names the Pro upgrade as what is needed.
        assertEquals(a.getString(R.string.needed, a.getString(R.string.sku_title_pro)), ShadowToast.getTextOfLatestToast());
        assertFalse(stored().gson.alertNotif.enable);

        AndroidStart.buyPro();
        assertTrue(enable.callChangeListener(true));
        assertTrue(pref(R.string.key_pref_devicesettings_alert_temp_enable).callChangeListener(true));

        pref(R.string.key_pref_devicesettings_alert_temp_values).performClick();
        AlertDialog d = dialog();
        RangeSeekBar bar = d.findViewById(R.id.seekbar0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Sets the lower bound to -25 and the upper to 20. The summary then shows only the upper
        // limit.
        bar.setProgress(-25f, 20f);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DeviceRecord r = stored();
        assertTrue(r.gson.alertNotif.enable);
        assertEquals(-25, (int) r.gson.alertNotif.temp_min);
        assertEquals(20, (int) r.gson.alertNotif.temp_max);
        assertEquals(a.getString(R.string.alertif) + " >20" + App.getTemperatureUnit(),
                pref(R.string.key_pref_devicesettings_alert_temp_values).getSummary().toString());

        // left the screen: MyService hears the device at 21.5 °C, above the limit
        controller.pause().stop().destroy();
        monitorOnce();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert is expected under notification id 5, since 21.5 °C exceeds the 20 limit.
        assertNotNull(shadowOf(nm).getNotification(5));
    }

    @Test
    public void emailAlertRefusesAnInvalidAddressAndReportsAFailedSignIn() throws Exception {
        DeviceSettingsActivity a = open();
        pref(R.string.key_pref_devicesettings_email).performClick();
        Preference receiver = pref(R.string.key_pref_devicesettings_email_receiver);

        receiver.callChangeListener("not an address");
        // An invalid receiver address is not stored.
        assertNull(stored().gson.alertEmail.toAddress);
        pref(R.string.key_pref_devicesettings_alert_email_test).performClick();
        // The test button then reports the sender as wrong, since none has been chosen yet.
        assertEquals(a.getString(R.string.warn_wrong, a.getString(R.string.title_pref_devicesettings_email_sender).toLowerCase()),
                ShadowToast.getTextOfLatestToast());

        // the sender is a Google account: the picker, then the token request, which cannot sign in here
        pref(R.string.key_pref_devicesettings_email_sender).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // The account picker answers with the chosen account name in the authAccount extra.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "me@gmail.com"));
        for (int i = 0; i < 100 && !app.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // The failed token request leaves no sender stored.
        assertNull(stored().gson.alertEmail.fromAddress);

        receiver.callChangeListener("me@example.com");
        assertEquals("me@example.com", stored().gson.alertEmail.toAddress);
        assertEquals("me@example.com", receiver.getSummary().toString());
    }

    @Test
    public void thingSpeakRefusesAShortKeyAndStoresTheCheckedOne() throws Exception {
        List<String> urls = Collections.synchronizedList(new ArrayList<>());
        // Records each requested URL and answers 200 with a channel whose id is 12345.
        BaseHttpStack stack = new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) {
                urls.add(request.getUrl());
                byte[] body = "{\"channel\":{\"id\":12345}}".getBytes(StandardCharsets.UTF_8);
                return new HttpResponse(200, Collections.<Header>emptyList(), body.length, new ByteArrayInputStream(body));
            }
        };
        RequestQueue queue = serve(stack);

        DeviceSettingsActivity a = open();
        pref(R.string.key_pref_devicesettings_thingspeak).performClick();
        Preference key = pref(R.string.key_pref_devicesettings_thingspeak_key);
        // An eight-character key is refused with a dialog. The 16-character key below is accepted.
        key.callChangeListener("SHORTKEY");
        assertEquals(app.getString(R.string.error_thingspeak_key), message(dialog()));

        // The channel id is set before the key, so the key check can build its status URL from
        // both.
        pref(R.string.key_pref_devicesettings_thingspeak_channel_id).callChangeListener("12345");
        key.callChangeListener("ABCDEFGHIJKLMNOP");
        // Waits up to about 5 s for the answer to the check to enable the upload.
        for (int i = 0; i < 100 && !stored().gson.getThingSpeak().isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The queue is stopped before the assertions, so no further requests reach the stack.
        queue.stop();
        // Exactly one request was made: the channel's status, with the key as api_key.
        assertEquals(Collections.singletonList("https://api.thingspeak.com/channels/12345/status.json?api_key=ABCDEFGHIJKLMNOP"), urls);
        DeviceRecord r = stored();
        assertTrue(r.gson.getThingSpeak().isEnabled());
        assertEquals("ABCDEFGHIJKLMNOP", r.gson.getThingSpeak().writeKey);
        assertEquals("12345", r.gson.getThingSpeak().channelId);
        TwoStatePreference enable = pref(R.string.key_pref_devicesettings_thingspeak_enable);
        assertTrue(enable.isChecked());

        // switched off by hand, then on again while offline: the notice, and the upload stays off
        enable.performClick();
        assertFalse(stored().gson.getThingSpeak().isEnabled());
        // No active network makes the app treat itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enable.performClick();
        idle();
        TextView snack = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.no_internet_for, app.getString(R.string.thingspeak)), snack.getText().toString());
        assertFalse(enable.isChecked());
        // Turned on while offline, the switch springs back and the record stays disabled.
        assertFalse(stored().gson.getThingSpeak().isEnabled());
    }

    @Test
    public void resetEmptiesTheHistoryAndDeleteRemovesTheDeviceAndItsMonitoring() throws Exception {
        ContentValues row = new ContentValues();
        row.put("time", 1700000000000L);
        row.put("value", 1L);
        // One history row is stored for the device before the screen opens.
        MyService.insertRecord(MAC, row);
        DeviceSettingsActivity a = open();
        pref(R.string.key_pref_database).performClick();

        pref(R.string.key_pref_db_reset).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Reset empties the history table but keeps the device record.
        assertEquals(0, historyRows());
        assertNotNull(stored());

        pref(R.string.key_pref_device_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(stored());
        assertNull(DeviceManager.getInstance().getDevice(MAC));
        assertTrue(a.isFinishing());
        // Waits until the main list has no row left for the device.
        assertNull(rowWhen(r -> r == null));

        monitorOnce();
        // After deletion, the service hearing the device's advert adds no history and does not add
        // the device back.
        assertEquals(0, historyRows());
        assertNull(DeviceManager.getInstance().getDevice(MAC));

        // the screen opened again for the deleted device says so and closes
        DeviceSettingsActivity again = Robolectric.buildActivity(DeviceSettingsActivity.class, a.getIntent()).setup().get();
        assertEquals(app.getString(R.string.error_device_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    /** An LYWSD03MMC (its model has the clock and history tools) and its peer's clock service. */
    private BluetoothGattService clockService() {
        // Setting id 0x055B makes the stored device an LYWSD03MMC, so the clock and history items
        // appear.
        DeviceRecord r = stored();
        r.setDevId(0x055B);
        AppDatabaseRoom.getInstance(app).deviceDao().updateDevice(r);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BluetoothGattService s = new BluetoothGattService(UUID.fromString("ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("ebe0ccb7-7a0a-4b0c-8a1a-6ff2997da3a6"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("ebe0ccba-7a0a-4b0c-8a1a-6ff2997da3a6"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The history characteristic only notifies. Its descriptor uses the standard client
        // characteristic configuration UUID, so the app can turn notifications on.
        BluetoothGattCharacteristic history = new BluetoothGattCharacteristic(UUID.fromString("ebe0ccbc-7a0a-4b0c-8a1a-6ff2997da3a6"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        history.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(history);
        return s;
    }

    /** The connection the app has just started. */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        // The newest GATT in the list belongs to the tool that started last.
        return gatts.get(gatts.size() - 1);
    }

    /** The sensor answering the connection the app has just started. */
    private ShadowBluetoothGatt peer(BluetoothGattService service) {
        idle();
        ShadowBluetoothGatt peer = shadowOf(gatt());
        peer.addDiscoverableService(service);
        // Only the history characteristic is allowed to notify. The connection is then reported
        // and the looper idled so discovery and the tool's writes run.
        peer.allowCharacteristicNotification(service.getCharacteristic(UUID.fromString("ebe0ccbc-7a0a-4b0c-8a1a-6ff2997da3a6")));
        peer.notifyConnection(MAC);
        idle();
        return peer;
    }

    /** The dialog shown last (the progress dialog stays the latest one after its dismissal). */
    private static Dialog lastShown() {
        // Uses the shown-dialogs list rather than the latest dialog, as the doc comment notes.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void clockSyncWritesTheTimeAndZoneHoursOnceFreeThenFoldsAHalfHourZoneWithPro() throws Exception {
        BluetoothGattService service = clockService();
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            // Every sync below runs in a fixed zone, and the finally block restores the real one.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+03:00"));
            DeviceSettingsActivity a = open();
            long before = System.currentTimeMillis() / 1000;
            pref(R.string.key_pref_devicesettings_clock_sync).performClick();
            ShadowBluetoothGatt peer = peer(service);
            byte[] written = peer.getLatestWrittenBytes();
            // The first four bytes hold epoch seconds in little-endian order.
            int seconds = java.nio.ByteBuffer.wrap(written).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(0);
            assertEquals(5, written.length);
            assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
            // Worked case: GMT+03:00 puts 3 in the fifth byte.
            assertEquals(3, written[4]);
            // After the free sync, the key ts_A4C138010203 holds 1.
            assertEquals(1L, androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getLong("ts_A4C138010203", 0));
            assertTrue(peer.isClosed());
            assertEquals(a.getString(android.R.string.ok), message(lastShown()));

            // the first sync of a device is free: unpaid, the next one is locked (the home page built anew)
            pref(R.string.key_pref_database).performClick();
            // Opening the database page and going back rebuilds the home page, which reads the
            // lock again.
            a.onBackPressed();
            pref(R.string.key_pref_devicesettings_clock_sync).performClick();
            assertEquals(a.getString(R.string.warn_pro), message(lastShown()));

            // with Pro, a zone of whole hours and a half goes into the seconds, the hours byte is 0
            AndroidStart.buyPro();
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+05:30"));
            pref(R.string.key_pref_database).performClick();
            a.onBackPressed();
            pref(R.string.key_pref_devicesettings_clock_sync).performClick();
            written = peer(service).getLatestWrittenBytes();
            seconds = java.nio.ByteBuffer.wrap(written).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Worked case: 5.5 hours times 3600 is 19800 seconds, added to the clock time, with 2
            // s of tolerance for the time elapsed.
            assertEquals(19800, seconds - System.currentTimeMillis() / 1000, 2);
            assertEquals(0, written[4]);
        } finally {
            // Restores the default zone even if an assertion failed, so later tests run in the
            // real zone.
            java.util.TimeZone.setDefault(zone);
        }
    }

    /** The sensor answering the connection just started, the app's callback reached through answer. */
    private ShadowBluetoothGatt peerAnswering(BluetoothGattService service, BluetoothGattCallback answer) {
        idle();
        ShadowBluetoothGatt peer = shadowOf(gatt());
        // A non-null answer replaces the app's callback, so the test decides what the app is told.
        // No notifications are allowed on this peer.
        if (answer != null) peer.setGattCallback(answer);
        peer.addDiscoverableService(service);
        peer.notifyConnection(MAC);
        idle();
        return peer;
    }

    @Test
    public void clockSyncEndsTheConnectionWhenTheSensorLacksTheClockServiceOrFailsItsDiscovery() throws Exception {
        BluetoothGattService clock = clockService();
        AndroidStart.buyPro();
        DeviceSettingsActivity a = open();
        pref(R.string.key_pref_devicesettings_clock_sync).performClick();
        // A peer with only the information service lacks the clock service. The app closes the
        // link and dismisses its progress dialog.
        ShadowBluetoothGatt peer = peerAnswering(new BluetoothGattService(BleUuids.deviceInfoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY), null);
        assertTrue(peer.isClosed());
        assertFalse(((DeviceSettingsActivity.HomeSettingsFragment) page()).progressDialog.isShowing());

        // the sensor has the clock service, but answers the discovery with a failure
        pref(R.string.key_pref_devicesettings_clock_sync).performClick();
        idle();
        // The app's callback is captured first, so the wrapper can forward connection changes
        // unchanged while reporting discovery as GATT_FAILURE.
        BluetoothGattCallback appCallback = shadowOf(gatt()).getGattCallback();
        peer = peerAnswering(clock, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                appCallback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                appCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
            }
        });
        assertTrue(peer.isClosed());
        // The failed discovery leaves nothing written.
        assertNull(peer.getLatestWrittenBytes());
        assertFalse(((DeviceSettingsActivity.HomeSettingsFragment) page()).progressDialog.isShowing());
    }

    @Test
    public void customClockSyncStillWritesWhenTheScreenIsLeftBeforeTheSensorAnswers() throws Exception {
        BluetoothGattService service = clockService();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_pref_custom_sync), true).apply();
        // Earlier events are cleared, so the count below holds only this sync's event.
        FirebaseAnalytics.getInstance(app).events.clear();
        open();
        pref(R.string.key_pref_devicesettings_clock_sync).performClick();
        idle();
        ShadowBluetoothGatt peer = shadowOf(gatt());
        peer.addDiscoverableService(service);
        // connected: the discovery is posted, then the user leaves before it runs
        peer.notifyConnection(MAC);
        // The screen is destroyed before idle() runs the posted discovery, so the write happens
        // with the screen gone.
        controller.pause().stop().destroy();
        idle();
        assertEquals(5, peer.getLatestWrittenBytes().length);
        assertTrue(peer.isClosed());
        // Exactly one event, named for the custom sync.
        assertEquals(1, FirebaseAnalytics.getInstance(app).events.size());
        assertTrue(FirebaseAnalytics.getInstance(app).events.get(0).startsWith("custom_sync"));
    }

    @Test
    public void clockReadShowsTheTimeOnTheSensor() throws Exception {
        BluetoothGattService service = clockService();
        // 1700000000 s is 2023-11-14 22:13:20 UTC; the sensor is set to UTC+3
        service.getCharacteristic(UUID.fromString("ebe0ccb7-7a0a-4b0c-8a1a-6ff2997da3a6")).setValue(new byte[]{0x00, (byte) 0xF1, 0x53, 0x65, 3});
        AndroidStart.buyPro();
        DeviceSettingsActivity a = open();
        pref(R.string.key_pref_devicesettings_clock_read).performClick();
        ShadowBluetoothGatt peer = peer(service);
        idle();
        // The shown time applies the sensor's zone: 22:13:20 plus 3 hours rolls over to 01:13:20
        // the next day.
        assertEquals(a.getString(R.string.title_pref_devicesettings_clock_read) + ": 2023-11-15 01:13:20", message(lastShown()));
        assertTrue(peer.isClosed());
    }

    /** A history record: index, epoch seconds, two temperature (0.1 °C) and humidity pairs. */
    private static byte[] record(int index, int seconds, int temp1, int hum1, int temp2, int hum2) {
        // Each record is 14 little-endian bytes: 4 of index, 4 of seconds, then a 2-byte
        // temperature and 1-byte humidity, twice.
        return java.nio.ByteBuffer.allocate(14).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(index).putInt(seconds)
                .putShort((short) temp1).put((byte) hum1).putShort((short) temp2).put((byte) hum2).array();
    }

    /** Taps the history item; the sensor sends the records, then goes quiet until the link ends. */
    private void syncHistory(BluetoothGattService service, byte[]... records) throws Exception {
        pref(R.string.key_pref_devicesettings_history).performClick();
        ShadowBluetoothGatt peer = peer(service);
        BluetoothGattCharacteristic history = service.getCharacteristic(UUID.fromString("ebe0ccbc-7a0a-4b0c-8a1a-6ff2997da3a6"));
        for (byte[] r : records) {
            history.setValue(r);
            // Each record reaches the app's callback as a notification, with the looper idled
            // between them.
            peer.getGattCallback().onCharacteristicChanged(gatt(), history, r);
            idle();
        }
        // Four seconds of looper time pass without records, which the doc comment says ends the
        // link.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.diskIo.execute(done::countDown);
        // Waits for the rows to be written before the caller counts them.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(peer.isClosed());
    }

    @Test
    public void historySyncStoresEachValidRecordOnceAndMarksThemOnTheSensor() throws Exception {
        BluetoothGattService service = clockService();
        AndroidStart.buyPro();
        DeviceSettingsActivity a = open();
        byte[][] records = {record(1, 1700000000, 230, 40, 240, 42), record(2, 1700000600, 231, 41, 231, 41),
                record(3, 1700001200, 232, 42, 232, 42)};
        List<String> leaked = Collections.synchronizedList(new ArrayList<>());
        // Leaked SQLite objects are reported to the listener, which runs on the reporting thread
        // and collects their messages.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, v -> leaked.add(v.getMessage())).build());
        // a record dated before 2015 is not stored and counts as nok
        syncHistory(service, records[0], records[1], record(4, 1000, 200, 40, 200, 40), records[2]);
        // Of four records, three are stored and the one dated 1000 s is rejected.
        assertEquals(3, historyRows());
        // the duplicate checks close their cursors
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals(Collections.emptyList(), leaked);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The summary is the second-to-last dialog, because the mark question is shown after it.
        assertEquals("Ok: 3, nok: 1", message(shown.get(shown.size() - 2)));
        // Record seconds become milliseconds in the table: 1700000000 is stored at time
        // 1700000000000.
        try (Cursor c = AppDatabaseRoom.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT value FROM " + App.buildDeviceId(MAC) + " WHERE time = 1700000000000")) {
            assertTrue(c.moveToFirst());
            SensorReading first = new SensorReading(c.getLong(0));
            // 235 is the mean of 230 and 240, and 410 is ten times the mean humidity of 40 and 42.
            assertEquals(235, (int) first.temperature);
            assertEquals(410, (int) first.humidity);
        }

        // yes to the mark question: the last record's index goes back to the sensor
        AlertDialog mark = dialog();
        assertEquals(a.getString(R.string.data_sync_mark), message(mark));
        mark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowBluetoothGatt peer = peer(service);
        // The last record's index, 3, is written as four little-endian bytes.
        assertArrayEquals(new byte[]{3, 0, 0, 0}, peer.getLatestWrittenBytes());
        assertEquals(a.getString(R.string.data_cleared), message(lastShown()));

        // the same records again add no rows
        syncHistory(service, records);
        // The same three records again leave the count at three, so duplicates are not inserted.
        assertEquals(3, historyRows());
    }

    @Test
    public void keyEditorSavesTheTypedKeyAndTheCloudFetchStopsWithItsError() throws Exception {
        List<String> urls = Collections.synchronizedList(new ArrayList<>());
        // Every request fails with an IOException after its URL is recorded.
        BaseHttpStack offline = new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws java.io.IOException {
                urls.add(request.getUrl());
                throw new java.io.IOException("offline");
            }
        };
        RequestQueue queue = serve(offline);
        DeviceRecord r = stored();
        r.setDevId(0x055B); // LYWSD03MMC: encrypted adverts, so the screen offers the key editor
        AppDatabaseRoom.getInstance(app).deviceDao().updateDevice(r);
        DeviceSettingsActivity a = open();
        pref(R.string.key_pref_devicesettings_mikey).performClick();
        idle();
        AlertDialog editor = dialog();
        View fetch = editor.getButton(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) editor.findViewById(R.id.etU)).setText("me@example.com");
        ((EditText) editor.findViewById(R.id.etP)).setText("x");
        // With the one-character password the fetch button stays disabled, and "secret" enables
        // it.
        assertFalse(fetch.isEnabled());
        ((EditText) editor.findViewById(R.id.etP)).setText("secret");
        assertTrue(fetch.isEnabled());

        // unpaid: the fetch needs Pro
        fetch.performClick();
        assertEquals(a.getString(R.string.needed, a.getString(R.string.sku_title_pro)), message(dialog()));
        // The Pro check stops the fetch before any request is made.
        assertTrue(urls.isEmpty());

        // with the test's own purchase the login starts, but its addresses stay unresolved: the error
        AndroidStart.buyPro();
        fetch.performClick();
        // The button is disabled while a fetch runs. The loop waits up to about 5 s for it to be
        // enabled again when the fetch ends.
        assertFalse(fetch.isEnabled());
        for (int i = 0; i < 100 && !fetch.isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        queue.stop();
        assertEquals(app.getString(R.string.key_fetch_failed), ShadowToast.getTextOfLatestToast());
        // The single recorded request reported a null URL.
        assertEquals(Collections.singletonList((String) null), urls);

        // the typed key is stored and shown, the account kept for the next fetch
        ((EditText) editor.findViewById(R.id.etK)).setText("00112233445566778899aabbccddeeff");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("00112233445566778899aabbccddeeff", stored().gson.bindKey);
        assertEquals("00112233445566778899aabbccddeeff", pref(R.string.key_pref_devicesettings_mikey).getSummary().toString());
        // The account name is kept in the default preferences under "usr".
        assertEquals("me@example.com", androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("usr", null));
    }

    @Test
    public void cloudKeyFetchAnsweredWithAPageWithoutJsonEndsWithItsError() throws Exception {
        // the first login answers an error page; the next one a _sign, whose second step answers one
        List<String> answers = Collections.synchronizedList(new ArrayList<>(java.util.Arrays.asList(
                "<html>Service unavailable</html>", "&&&START&&&{\"_sign\":\"s1\"}", "<html>Service unavailable</html>")));
        BaseHttpStack pages = new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) {
                byte[] body = answers.remove(0).getBytes(StandardCharsets.UTF_8);
                return new HttpResponse(200, Collections.<Header>emptyList(), body.length, new ByteArrayInputStream(body));
            }
        };
        RequestQueue queue = serve(pages);
        DeviceRecord r = stored();
        r.setDevId(0x055B);
        AppDatabaseRoom.getInstance(app).deviceDao().updateDevice(r);
        AndroidStart.buyPro();
        open();
        pref(R.string.key_pref_devicesettings_mikey).performClick();
        idle();
        AlertDialog editor = dialog();
        View fetch = editor.getButton(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) editor.findViewById(R.id.etU)).setText("me@example.com");
        ((EditText) editor.findViewById(R.id.etP)).setText("secret");
        for (int round = 0; round < 2; round++) {
            fetch.performClick();
            for (int i = 0; i < 100 && !fetch.isEnabled(); i++) {
                Thread.sleep(50);
                idle();
            }
            // Each round must end with the button enabled again and the failure toast shown.
            assertTrue(fetch.isEnabled());
            assertEquals(app.getString(R.string.key_fetch_failed), ShadowToast.getTextOfLatestToast());
        }
        queue.stop();
        assertTrue(answers.isEmpty());
    }

    /** The Pro upgrade bought by the test's own call, then the home page shown again (its locks are set when it is made). */
    private void buyProAndShowHome(DeviceSettingsActivity a) {
        // Buying Pro alone does not unlock the page. It only takes effect once the home page is
        // built again through the database page and back.
        AndroidStart.buyPro();
        pref(R.string.key_pref_database).performClick();
        a.onBackPressed();
        idle();
    }

    /** An LYWSD03MMC on custom firmware (service 1F10, notify 1F1F) with the Telink OTA characteristic, which records what is written. */
    private static ShadowBluetoothGatt customFirmwarePeer(BluetoothAdapter adapter, List<String> written) {
        // Answers the connection the flashing tool just started.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        ShadowBluetoothGatt peer = shadowOf(gatts.get(gatts.size() - 1));
        BluetoothGattService custom = new BluetoothGattService(BleUuids.serviceUuid1f10, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.serviceUuid1f1f,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleUuids.clientCharacteristicConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        custom.addCharacteristic(notify);
        peer.allowCharacteristicNotification(notify);
        BluetoothGattService ota = new BluetoothGattService(BleUuids.commandUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.responseUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(Hex.toHexString(value));
                return super.setValue(value);
            }
        });
        peer.addDiscoverableService(custom);
        peer.addDiscoverableService(ota);
        // The connection is reported at once, so the tool starts discovery as soon as the looper
        // runs.
        peer.notifyConnection(MAC);
        return peer;
    }

    /** Runs the main looper until the result message of the device tool shows. */
    private static String resultMessage() throws InterruptedException {
        // Runs up to 300 rounds of 10 ms until the latest dialog is an AlertDialog with a message,
        // then returns that message, which may still be null if none came.
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && message(dialog()) != null); i++) {
            idle();
            Thread.sleep(10);
        }
        return message(dialog());
    }

    /** Flash, the last entry ("load from storage"), and the file the picker answers with. */
    private void pickFirmwareFromStorage(DeviceSettingsActivity a, Uri file) {
        pref(R.string.key_pref_devicesettings_flash).performClick();
        AlertDialog list = dialog();
        // The last entry of the flash list opens the system file picker.
        list.getListView().performItemClick(null, list.getListView().getCount() - 1, 0);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker answers with the registered file's Uri as its data.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        idle();
    }

    private DeviceSettingsActivity openLywsd03mmcWithPro() {
        DeviceRecord r = stored();
        r.setDevId(0x055B); // LYWSD03MMC
        AppDatabaseRoom.getInstance(app).deviceDao().updateDevice(r);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        DeviceSettingsActivity a = open();
        // The device is an LYWSD03MMC with Bluetooth on and Pro active on a rebuilt home page.
        buyProAndShowHome(a);
        return a;
    }

    @Test
    public void firmwareWithAWrongHeaderIsRefusedAndAGoodOneFromStorageIsFlashedFrameByFrame() throws Exception {
        DeviceSettingsActivity a = openLywsd03mmcWithPro();
        String refused = a.getString(R.string.warn_wrong, a.getString(R.string.file));
        // the bundled images are empty placeholders: refused
        pref(R.string.key_pref_devicesettings_flash).performClick();
        // The first bundled image is refused with the wrong-file toast.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        // "load from storage": a file without the KNLT magic, then a good one of 40 bytes
        byte[] good = Hex.decode("00010203040506074b4e4c540c0d0e0f1011121314151617280000001c1d1e1f2021222324252627");
        byte[] wrongMagic = good.clone();
        // Changing byte 8 alone is enough for the file to be refused.
        wrongMagic[8] = 'X';
        Uri bad = Uri.parse("content://files/bad.bin");
        Uri fine = Uri.parse("content://files/good.bin");
        // The content resolver hands these streams back when the app opens either Uri.
        shadowOf(app.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream(wrongMagic));
        shadowOf(app.getContentResolver()).registerInputStream(fine, new ByteArrayInputStream(good));
        ShadowToast.reset();
        pickFirmwareFromStorage(a, bad);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        pickFirmwareFromStorage(a, fine);
        // The good file raises no toast, only the flashing warning, which is then confirmed.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.warn_flashing), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the OTA start frame, three 20-byte frames (LE index, 16 bytes padded with FF, CRC-16/Modbus), the end frame
        List<String> written = Collections.synchronizedList(new ArrayList<>());
        customFirmwarePeer(app.getSystemService(BluetoothManager.class).getAdapter(), written);
        assertEquals(a.getString(android.R.string.ok), resultMessage());
        // Worked case: 40 bytes make three 16-byte frames, the last holding 8 bytes plus padding.
        // The start and end frames come before and after them.
        assertEquals(List.of("00ff",
                "000000010203040506074b4e4c540c0d0e0f9279",
                "01001011121314151617280000001c1d1e1f769f",
                "02002021222324252627ffffffffffffffffa561",
                "02ff0200feff"), written);
    }

    @Test
    public void activationOnCustomFirmwareEndsAtOnceWithSuccess() throws Exception {
        DeviceSettingsActivity a = openLywsd03mmcWithPro();
        pref(R.string.key_pref_devicesettings_activate).performClick();
        // Activation first asks for confirmation with its warning.
        assertEquals(a.getString(R.string.warn_key_activate), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<String> written = Collections.synchronizedList(new ArrayList<>());
        customFirmwarePeer(app.getSystemService(BluetoothManager.class).getAdapter(), written);
        assertEquals(a.getString(android.R.string.ok), resultMessage());
        // On custom firmware the activation reports success without writing anything to the OTA
        // characteristic.
        assertTrue(written.isEmpty());
    }
}
