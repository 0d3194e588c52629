/*
 * Runs MyService under Robolectric with granted location and Bluetooth permissions, location on,
 * an enabled adapter, a clock moved two days ahead and two sensors stored in Room. Tests queue
 * hand-built advertisement records on the shadow scanner and start the service. They wait for
 * AppExecutors.diskIo, then read results from per-device history tables, the DeviceManager
 * singleton, local broadcasts and the foreground notification. GATT tests find the connection
 * opened with a DeviceGattCallback, give its shadow peer discoverable services and push values
 * through that callback. MyServiceSendTest reuses the fixture and static helpers. tearDown drains
 * disk work before closing the database and clears the singletons, so each test starts fresh.
 */
package com.talrobex.mijiabt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.ble.BleUuids;
import app.ble2.DeviceManager;
import app.ble3.DeviceGattCallback;
import app.device.db.DeviceRecord;
import core.AppExecutors;

/**
 * The monitoring service as Android starts it, with Robolectric's Bluetooth shadows as the radio:
 * advertisements of stored sensors become history rows and live readings, a sensor that is not
 * stored is not listened to, a GATT peer's notification is stored, and what is missing for a scan
 * is shown in the foreground notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * MAC of the stored Kitchen sensor, heard through its 0x181A advertisement. MyServiceSendTest
     * uses it too.
     */
    static final String ATC = "A4:C1:38:01:02:03";
    /**
     * MAC of the stored Bedroom sensor. It is heard through encrypted 0xFE95 frames and then read
     * over GATT.
     */
    static final String LYWSD03 = "A4:C1:38:0A:0B:0C";

    final App app = App.getApp();
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // With these three permissions granted and location enabled, only the adapter state can
        // hold back a scan, which the Bluetooth-off test relies on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the phone has been up for two days: the save intervals (1 min, battery 1 day) have passed
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        store(ATC, "Kitchen");
        store(LYWSD03, "Bedroom");
    }

    @After
    public void tearDown() throws Exception {
        // Pending disk tasks run before the database is closed, so none of them writes to a closed
        // or cleared instance.
        drainDiskIo();
        // Nulling the singletons makes the next test's getInstance calls build a new DeviceManager
        // and database.
        DeviceManager.instance = null;
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
    }


    static void store(String mac, String name) {
        // The row gets an empty GsonDb, so no alert, upload or key is set until a test edits it.
        DeviceRecord r = new DeviceRecord();
        r.mac = mac;
        r.name = name;
        r.gson = new GsonDb();
        AppDatabaseRoom.getInstance(App.getApp()).deviceDao().insertDevice(r);
    }

    static void drainDiskIo() throws InterruptedException {
        // Queues a latch countdown on diskIo and waits up to 10 s for it to run, failing the test
        // otherwise. Idling the main looper afterwards runs what the disk tasks posted there. A
        // task queued by a disk task may still be pending after one call, which is why hear()
        // calls this twice.
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.diskIo.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    MyService startService() {
        // create() runs onCreate, and idling the main looper runs what onCreate posted. Scans and
        // the foreground notification therefore exist when this returns.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** An advertisement as the radio hears it: flags, then the service data of a 16-bit UUID. */
    ScanResult advert(String mac, int uuid, byte... serviceData) {
        // Sizes the record as 3 bytes of flags, a 4-byte service-data header, then the data. For
        // the 13-byte ATC frame that is 20 bytes, with record[3] = 16.
        byte[] record = new byte[3 + 4 + serviceData.length];
        // The first AD structure is length 2, type 1 (flags), value 6. The second has type 0x16,
        // service data for a 16-bit UUID.
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = (byte) (3 + serviceData.length);
        record[4] = 0x16;
        // The UUID is written low byte first, so 0x181A becomes 1A 18.
        record[5] = (byte) uuid;
        record[6] = (byte) (uuid >> 8);
        System.arraycopy(serviceData, 0, record, 7, serviceData.length);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // Wraps the bytes with RSSI -60 and the current elapsed-realtime timestamp. Because the
        // device comes from this adapter, tests can later reach its GATT connections through its
        // shadow.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Narrows each int to a byte so frames can be written as 0x.. values without casts. For
     * example, 0xD7 becomes -41.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Reads the raw value column of the device's history table, whose name comes from
     * App.buildDeviceId. SensorReading decodes each long.
     */
    static List<Long> history(String mac) {
        List<Long> values = new ArrayList<>();
        try (Cursor c = AppDatabaseRoom.getInstance(App.getApp()).getOpenHelper().getReadableDatabase()
                .query("SELECT value FROM " + App.buildDeviceId(mac))) {
            while (c.moveToNext()) {
                values.add(c.getLong(0));
            }
        }
        return values;
    }

    static String notificationText(MyService service) {
        // Reads the notification the service last gave startForeground, which carries both
        // readings and messages about what is missing.
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void advertisementOfStoredSensorIsStoredShownAndBroadcast() throws Exception {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        List<BleDevice> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add((BleDevice) intent.getSerializableExtra("packet"));
            }
        }, new IntentFilter("ACTION_NEW_DATA"));

        // ATC custom firmware (UUID 0x181A): MAC, 21.5 °C, 55 %, 80 %, 3000 mV, counter
        scanner.addScanResult(advert(ATC, 0x181A, bytes(0xA4, 0xC1, 0x38, 0x01, 0x02, 0x03, 0x00, 0xD7, 0x37, 0x50, 0x0B, 0xB8, 0x01)));
        MyService service = startService();
        // With two sensors stored in setUp, the active scan is expected to carry two filters.
        assertEquals(2, scanner.getActiveScans().get(0).scanFilters().size());
        drainDiskIo();

        List<Long> rows = history(ATC);
        assertEquals(1, rows.size());
        // SensorReading decodes the stored long. In the frame, 0x00D7 = 215 tenths gives 21.5 °C,
        // 0x37 = 55 % and 0x50 = 80 %.
        SensorReading stored = new SensorReading(rows.get(0));
        assertEquals(21.5f, stored.getTemperature(), 0.01f);
        assertEquals(55f, stored.getHumidity(), 0.01f);
        assertEquals(80, (int) stored.battery_level);

        // The same reading must reach the live device in DeviceManager and exactly one
        // ACTION_NEW_DATA local broadcast. That broadcast's "packet" extra is the BleDevice.
        BleDevice live = DeviceManager.getInstance().getDevice(ATC).device;
        assertEquals(21.5f, live.getTempValues().getTemperature(), 0.01f);
        assertEquals(1, broadcast.size());
        assertEquals(55f, broadcast.get(0).getTempValues().getHumidity(), 0.01f);
        // The foreground notification shows the stored name followed by the temperature.
        assertTrue(notificationText(service), notificationText(service).startsWith("Kitchen: 21.5"));
    }

    @Test
    public void qingpingAdvertisementOnFff9IsStored() throws Exception {
        String qingping = "58:2D:34:01:02:03";
        // The sensor is stored inside the test, so the 0xFFF9 frame comes from a known device.
        store(qingping, "Hall");
        // Qingping (UUID 0xFFF9): MAC, 2 bytes, 21.5 °C, 55.4 %, battery 80 %
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(qingping, 0xFFF9, bytes(0x58, 0x2D, 0x34, 0x01, 0x02, 0x03,
                0x00, 0x00, 0x01, 0x04, 0xD7, 0x00, 0x2A, 0x02, 0x02, 0x01, 0x50)));
        startService();
        drainDiskIo();

        List<Long> rows = history(qingping);
        assertEquals(1, rows.size());
        assertEquals(21.5f, new SensorReading(rows.get(0)).getTemperature(), 0.01f);
    }

    @Test
    public void sensorThatIsNotStoredIsIgnored() throws Exception {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        String other = "A4:C1:38:09:09:09";
        scanner.addScanResult(advert(other, 0x181A, bytes(0xA4, 0xC1, 0x38, 0x09, 0x09, 0x09, 0x00, 0xD7, 0x37, 0x50, 0x0B, 0xB8, 0x01)));
        startService();
        drainDiskIo();

        // Nothing about an unknown sensor is kept: no live device, no device row, and no table
        // named for it in sqlite_master.
        assertNull(DeviceManager.getInstance().getDevice(other));
        assertNull(AppDatabaseRoom.getInstance(app).deviceDao().findByMac(other));
        try (Cursor c = AppDatabaseRoom.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT name FROM sqlite_master WHERE name = ?", new Object[]{App.buildDeviceId(other)})) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test
    public void encryptedAdvertWithoutKeyIsReadOverGatt() throws Exception {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // MiBeacon v5, encrypted (frame control 0x5858), LYWSD03MMC (0x055B), no bind key stored
        scanner.addScanResult(advert(LYWSD03, 0xFE95, bytes(0x58, 0x58, 0x5B, 0x05, 0x01, 0x0C, 0x0B, 0x0A, 0x38, 0xC1, 0xA4,
                0x11, 0x22, 0x33, 0x44, 0x55, 0x00, 0x00, 0x00, 0x66, 0x77, 0x88, 0x99)));
        MyService service = startService();
        // An entry in connectingTimes shows the service started a connection because it could not
        // decode the frame without a bind key.
        assertTrue(service.connectingTimes.containsKey(LYWSD03));

        // the sensor's GATT side: the data service with its notifying and battery characteristics
        BluetoothGatt gatt = null;
        // The device may hold several GATT objects. The last one whose callback is a
        // DeviceGattCallback is taken as the service's connection.
        for (BluetoothGatt g : shadowOf(adapter.getRemoteDevice(LYWSD03)).getBluetoothGatts()) {
            if (shadowOf(g).getGattCallback() instanceof DeviceGattCallback) {
                gatt = g;
            }
        }
        assertNotNull(gatt);
        ShadowBluetoothGatt peer = shadowOf(gatt);
        // The peer offers the data service with a notifying reading characteristic that carries a
        // CCC descriptor (0x2902), and a readable battery characteristic preset to 77.
        BluetoothGattService data = new BluetoothGattService(UUID.fromString("ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic reading = new BluetoothGattCharacteristic(UUID.fromString("ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        reading.addDescriptor(ccc);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(UUID.fromString("ebe0ccc4-7a0a-4b0c-8a1a-6ff2997da3a6"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        battery.setValue(bytes(77));
        data.addCharacteristic(reading);
        data.addCharacteristic(battery);
        peer.addDiscoverableService(data);

        // notifyConnection reports the link as up. Idling lets the callback discover the services
        // and write the CCC descriptor.
        peer.notifyConnection(LYWSD03);
        shadowOf(Looper.getMainLooper()).idle();
        // subscribed: notifications on, CCCD written 01 00
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0], ccc.getValue()[0]);

        // the sensor notifies 21.5 °C, 55 %, 3000 mV
        byte[] value = bytes(0x66, 0x08, 0x37, 0xB8, 0x0B);
        // The bytes are read low byte first: 0x66 0x08 is 0x0866 = 2150 hundredths, 21.5 °C; 0x37
        // is 55; and 0xB8 0x0B is 3000.
        reading.setValue(value);
        // The value is pushed straight into the service's callback, the way a notification from
        // the sensor would arrive.
        peer.getGattCallback().onCharacteristicChanged(gatt, reading, value);
        // history rows are keyed by the wall-clock ms: the battery answer comes later, as over the air
        Thread.sleep(5);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        drainDiskIo();

        List<Long> rows = history(LYWSD03);
        // Two rows are expected: the notified reading first, then the battery value read after it.
        assertEquals(2, rows.size());
        SensorReading th = new SensorReading(rows.get(0));
        assertEquals(21.5f, th.getTemperature(), 0.01f);
        assertEquals(55f, th.getHumidity(), 0.01f);
        // then the battery was read, stored, and the connection closed and released
        assertEquals(77, (int) new SensorReading(rows.get(1)).battery_level);
        assertTrue(peer.isClosed());
        assertFalse(service.connectingTimes.containsKey(LYWSD03));
    }

    @Test
    public void textSensorReadingEndsTheConnectionWhenNoBatteryReadIsDue() throws Exception {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(LYWSD03, 0xFE95, bytes(0x58, 0x58, 0x5B, 0x05, 0x01, 0x0C, 0x0B, 0x0A, 0x38, 0xC1, 0xA4,
                0x11, 0x22, 0x33, 0x44, 0x55, 0x00, 0x00, 0x00, 0x66, 0x77, 0x88, 0x99)));
        MyService service = startService();
        BluetoothGatt gatt = null;
        for (BluetoothGatt g : shadowOf(adapter.getRemoteDevice(LYWSD03)).getBluetoothGatts()) {
            if (shadowOf(g).getGattCallback() instanceof DeviceGattCallback) {
                gatt = g;
            }
        }
        // This test finds the connection the same way as the encrypted-advert test above.
        ShadowBluetoothGatt peer = shadowOf(gatt);
        // a sensor on text firmware: one notifying characteristic, "T=15.20 H=57.70"
        BluetoothGattService data = new BluetoothGattService(UUID.fromString("226c0000-6476-4566-7562-66734470666d"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic reading = new BluetoothGattCharacteristic(UUID.fromString("226caa55-6476-4566-7562-66734470666d"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addCharacteristic(reading);
        peer.addDiscoverableService(data);
        peer.notifyConnection(LYWSD03);
        shadowOf(Looper.getMainLooper()).idle();

        // the battery was saved just now, so after the reading the connection ends and is released
        DeviceManager.getInstance().getDevice(LYWSD03).device.markBattSaved();
        // The text payload goes through the same callback, and "T=15.20" must be stored as 15.2
        // °C.
        byte[] value = "T=15.20 H=57.70".getBytes();
        reading.setValue(value);
        peer.getGattCallback().onCharacteristicChanged(gatt, reading, value);
        shadowOf(Looper.getMainLooper()).idle();
        drainDiskIo();
        assertEquals(15.2f, new SensorReading(history(LYWSD03).get(0)).getTemperature(), 0.01f);
        assertTrue(peer.isClosed());
        assertFalse(service.connectingTimes.containsKey(LYWSD03));
    }

    @Test
    public void notificationSaysWhatIsMissingUntilBluetoothIsOn() {
        // With the adapter off at start, the foreground notice asks for Bluetooth, is ongoing, and
        // no scan runs. The scanner may be null while the adapter is off, so both outcomes are
        // accepted.
        shadowOf(adapter).setEnabled(false);
        MyService service = startService();
        assertEquals(app.getString(R.string.request_bt_enable), notificationText(service));
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()) == null
                || shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        shadowOf(adapter).setEnabled(true);
        // The service learns of the change from the ACTION_STATE_CHANGED broadcast with STATE_ON.
        // Once idling delivers it, the notice reads "running" and exactly one scan callback is
        // registered.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.running), notificationText(service));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void destroyStopsTheScanAndItsPendingStart() {
        ServiceController<MyService> scanning = Robolectric.buildService(MyService.class).create();
        ServiceController<MyService> restarting = Robolectric.buildService(MyService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Each created service registers its own scan callback, which gives two.
        assertEquals(2, scanner.getScanCallbacks().size());

        // one is destroyed while scanning, the other while its restart waits on the handler
        restarting.get().startScanning(5000);
        scanning.destroy();
        restarting.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    /** Both GATT relay services: a connection is broadcast and its services discovered, a failed read is not parsed. */
    @Test
    public void gattRelayBroadcastsTheConnectionAndSkipsAFailedRead() throws Exception {
        // The same checks run on both BluetoothLeService classes: the one in this package and the
        // one in com.talrobex.mijiabt.sevice.
        for (Class<? extends Service> type : Arrays.asList(BluetoothLeService.class, com.talrobex.mijiabt.sevice.BluetoothLeService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            // The callback is read from the private gattCallback field by reflection, so the GATT
            // connection reports to the service's own relay.
            Field relay = type.getDeclaredField("gattCallback");
            relay.setAccessible(true);
            BluetoothGatt gatt = adapter.getRemoteDevice(ATC).connectGatt(service, false, (BluetoothGattCallback) relay.get(service));
            BluetoothGattService battery = new BluetoothGattService(BleUuids.batteryServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleUuids.batteryLevelUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            battery.addCharacteristic(level);
            shadowOf(gatt).addDiscoverableService(battery);
            // Earlier broadcasts are cleared, leaving only those caused by the connection and the
            // read.
            shadowOf(app).clearBroadcastIntents();

            shadowOf(gatt).notifyConnection(ATC);
            // the battery read failed: no value came
            shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, level, BluetoothGatt.GATT_FAILURE);
            List<String> actions = new ArrayList<>();
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                actions.add(i.getAction());
            }
            // Exactly the connected and services-discovered broadcasts must appear, in that order,
            // using BluetoothLeService's action names for both classes. A broadcast from parsing
            // the failed read would add a third.
            assertEquals(type.getName(), Arrays.asList(BluetoothLeService.ACTION_GATT_CONNECTED, BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED), actions);
        }
    }
}
