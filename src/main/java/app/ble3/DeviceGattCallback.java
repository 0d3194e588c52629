/*
 * Drives one BLE connection to a temperature and humidity sensor. On connect it starts service
 * discovery once, with a delay for bonded devices on Android 7.0 and older, then subscribes to the
 * sensor characteristic of one of two known service layouts. Each notification becomes a
 * SensorReading for MyService.processDeviceData. If a battery value is due, a battery read is
 * queued; otherwise, or after a successful battery read, the device is disconnected. GATT commands
 * run one at a time from commandQueue on service.mainHandler. A 60-second Timer disconnects a
 * stalled connection, and cleanupGatt runs on a disconnected state or a failed connection status.
 */
package app.ble3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import app.ble.AppLog;
import app.ble.BleUuids;
import app.ble2.DeviceManager;
import app.ble2.DeviceParser;
import app.ble2.GattSession;
import app.util2.Preferences;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The callback class of the GATT connection. It discovers the services, subscribes to the sensor characteristic,
 * reads the battery level and stores the received values.
 */
@SuppressWarnings("MissingPermission")
public final class DeviceGattCallback extends BluetoothGattCallback {

    private static final String TAG = "MyService";
    // Client characteristic configuration descriptor
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final MyService service;
    /**
     * Used only to log the device as unknown when discovery finds neither known sensor
     * characteristic.
     */
    private final ScanResult scanResult; // To notify it failed right after connecting
    /**
     * Holds GATT commands waiting to run. The running command stays at the head and is removed
     * only by onCommandDone, which then starts the next one.
     */
    private final ArrayDeque<Runnable> commandQueue;
    // Set while a queued command is running, cleared when the command is done.
    private boolean busy;

    /**
     * Incremented on every connected event. A delayed discovery task runs only if no newer
     * connected event arrived during its delay.
     */
    private final AtomicInteger connectSequence = new AtomicInteger(0);
    /**
     * Stays -1 until the first discovery starts, then holds the elapsedRealtime of that start. It
     * is never reset, so discovery runs at most once per callback instance.
     */
    private final AtomicLong connectStartTime = new AtomicLong(-1);
    /**
     * Used only for getProductId, which is stored as the device id on each parsed reading.
     */
    private final DeviceParser parser;
    private Timer timeoutTimer = new Timer(false);
    // NOTE: Do not reuse Timer because "Tasks scheduled for execution after timer cancellation are immediately discarded."

    public DeviceGattCallback(MyService service, ScanResult scanResult, DeviceParser parser) {
        this.commandQueue = new ArrayDeque<Runnable>();
        this.busy = false;
        this.service = service;
        this.scanResult = scanResult;
        this.parser = parser;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        // Any non-success status ends the session, whatever newState is: the GATT is closed and
        // per-connection state is reset.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            cleanupGatt(gatt);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            int bondstate = gatt.getDevice().getBondState();

            // Take action depending on the bond state
            if (bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {

                // Bonded devices on Android 7.0 and older start the service discovery after a delay
                int delayMillis = 0;
                // Example: on Android 7.0 (SDK 24) a bonded device waits 1000 ms before discovery,
                // while newer versions and BOND_NONE use 0. A device in BOND_BONDING passes
                // neither check, so discovery is not started here.
                if (bondstate == BluetoothDevice.BOND_BONDED) {
                    delayMillis = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N ? 1000 : 0;
                }
                // Example: two connected events in a row give sequences 1 and 2. The task holding
                // 1 reads 2 as the current value and returns, so only the latest task goes on.
                final int sameConnectSequence = this.connectSequence.incrementAndGet();
                service.mainHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            int lastConnectSequence = connectSequence.get();
                            if (sameConnectSequence != lastConnectSequence) {
                                AppLog.info(TAG, "skip. counter diff");
                                return;
                            }
                            // Service discovery is started only once per callback
                            if (connectStartTime.compareAndSet(-1, SystemClock.elapsedRealtime())) {
                                // Disconnect if the connection does not finish in time
                                timeoutTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Fires 60 000 ms (1000 * 60) after discovery starts
                                        // unless cleanupGatt cancels the timer first. It runs on
                                        // the Timer thread, not on service.mainHandler.
                                        AppLog.error(TAG, "Seems to be stuck", null);
                                        commandQueue.clear();
                                        AppLog.logException(new RuntimeException("Timer for disconnecting"));
                                        gatt.disconnect();
                                    }
                                }, 1000 * 60);
                                // A false return is only logged; the timeout scheduled above is
                                // what disconnects if discovery never completes.
                                if (!gatt.discoverServices()) {
                                    AppLog.error(TAG, "discoverServices failed to start", null);
                                }
                            } else {
                                // Reached when a later connected event passes the sequence check
                                // after discovery already ran. The message holds the ms elapsed
                                // since that first start.
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Prevent reschedule: " + (SystemClock.elapsedRealtime() - connectStartTime.get())));
                            }
                        }
                    }, delayMillis);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Disconnects requested by gatt.disconnect elsewhere in this class also end in this
            // cleanup.
            cleanupGatt(gatt);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyService.logBytes(characteristic.getValue());

        // Note: onCharacteristicChanged is for notifications/indications, onCharacteristicRead is for pull reads
        SensorReading sensorReading = new SensorReading();

        // Fill up values from cache via the address
        String deviceAddress = gatt.getDevice().getAddress();
        // The session is looked up by address. A BleDevice created below when session.device is
        // null is not written back into the session in this method.
        GattSession session = DeviceManager.getInstance().getDevice(deviceAddress);
        BleDevice bleDevice = session.device;

        if ("ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6".equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] raw_data = characteristic.getValue();
            // Bytes 0 and 1 form a little-endian signed 16-bit value that is divided by 10.
            // Example: E5 00 gives 229, then 229 / 10.0 = 22.9, and the int cast keeps 22; FF FF
            // gives -1, then -0.1, then 0.
            short intTemp = (short) ((raw_data[0] & 0xff) | (raw_data[1] & 0xff) << 8);
            sensorReading.temperature = (short) (int) (intTemp / 10.0F);
            sensorReading.setHumidity(raw_data[2]);

            if (bleDevice == null) {
                bleDevice = new BleDevice(deviceAddress, gatt.getDevice().getName());
            }
            bleDevice.updateLastSeen();
            bleDevice.mergeTempValues(sensorReading);
            bleDevice.setDeviceId(this.parser.getProductId());

            MyService.processDeviceData(service, gatt.getDevice().getAddress(), bleDevice, sensorReading, App.getCurrentTime());
            // A battery read is due when no battery time is stored yet or more than
            // getDbSavePeriod seconds have passed since it. Example: with a period of 300 s, 400
            // 000 ms elapsed is over 300 000, so a read is queued; with 200 000 ms it disconnects
            // instead.
            if (bleDevice.getBattSaveTime() == 0
                || SystemClock.elapsedRealtime() - bleDevice.getBattSaveTime() > TimeUnit.SECONDS.toMillis(Preferences.getDbSavePeriod())) {
                // Battery value timer expired
                BluetoothGattService batteryService = gatt.getService(UUID.fromString(BleUuids.batteryServiceString));
                // Prefers the standard battery service, and otherwise reads the vendor
                // characteristic in the same service that carries the sensor values. If
                // enqueueRead queues nothing, this path does not disconnect, and the 60-second
                // timer ends the connection.
                if (batteryService != null) {
                    enqueueRead(gatt, batteryService, UUID.fromString(BleUuids.batteryLevelString));
                } else {
                    batteryService = gatt.getService(UUID.fromString("ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6"));
                    enqueueRead(gatt, batteryService, UUID.fromString("ebe0ccc4-7a0a-4b0c-8a1a-6ff2997da3a6"));
                }
            } else {
                gatt.disconnect();
            }

        } else if ("226caa55-6476-4566-7562-66734470666d".equalsIgnoreCase(characteristic.getUuid().toString())) {
            // Data format for this firmware: T=15.20 H=57.70
            String rawData = new String(characteristic.getValue());
            // A value without a decimal point, such as T=15, does not match, and the notification
            // is then ignored without disconnecting.
            Matcher match = Pattern.compile("T=(\\d+\\.\\d+) H=(\\d+\\.\\d+)").matcher(rawData);
            if (match.find()) {
                sensorReading.setTemperature(Float.parseFloat(match.group(1)));
                sensorReading.setHumidity(Float.parseFloat(match.group(2)));

                if (bleDevice == null) {
                    bleDevice = new BleDevice(deviceAddress, gatt.getDevice().getName());
                }
                bleDevice.updateLastSeen();
                bleDevice.mergeTempValues(sensorReading);
                bleDevice.setDeviceId(this.parser.getProductId());

                MyService.processDeviceData(service, gatt.getDevice().getAddress(), bleDevice, sensorReading, App.getCurrentTime());
                // This is the same due check as the branch above, inverted. When no battery read
                // is due, it disconnects; the disconnect callback then cleans up.
                if (bleDevice.getBattSaveTime() != 0
                    && SystemClock.elapsedRealtime() - bleDevice.getBattSaveTime() <= TimeUnit.SECONDS.toMillis(Preferences.getDbSavePeriod())) {
                    gatt.disconnect();
                } else {
                    // Battery value timer expired
                    BluetoothGattService gattService = gatt.getService(UUID.fromString(BleUuids.batteryServiceString));
                    // Unlike the branch above there is no fallback service, so if the standard
                    // battery service is absent, enqueueRead queues nothing.
                    enqueueRead(gatt, gattService, UUID.fromString(BleUuids.batteryLevelString));
                }
            }

        } else {
            // Notifications from any other characteristic are only logged.
            AppLog.error(TAG, "onCharacteristicChanged: " + characteristic.getUuid(), null);
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        // A failed discovery disconnects, and the cleanup then runs in onConnectionStateChange.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt.disconnect();
            return;
        }

        List<BluetoothGattService> services = gatt.getServices();
        // The discovered services are published to this device's session while holding the
        // session's lock.
        GattSession session = DeviceManager.getInstance().getOrAddDevice(gatt.getDevice().getAddress());
        synchronized (session) {
            session.services.postValue(services);
        }
        BluetoothGattCharacteristic notifyCharacteristic = null;

        // Look for the characteristic that delivers the sensor values
        for (BluetoothGattService service : services) {
            if (service.getUuid().toString().equalsIgnoreCase("226c0000-6476-4566-7562-66734470666d")) {
                notifyCharacteristic = service.getCharacteristic(UUID.fromString("226caa55-6476-4566-7562-66734470666d"));
            } else if (service.getUuid().toString().equalsIgnoreCase("ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6")) {
                notifyCharacteristic = service.getCharacteristic(UUID.fromString("ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6"));
            }
        }

        if (notifyCharacteristic == null) {
            // Skipped if a failure is already stored for this device
            String lastError = Preferences.getString("PROCESSFAIL_" + gatt.getDevice().getAddress().replaceAll(":", ""), null);
            if (lastError == null) {
                for (BluetoothGattService gattService : services) {
                    FirebaseCrashlytics.getInstance().log("Service: " + gattService.getUuid().toString());
                }
                MyService.logUnknownDevice(scanResult, "PROCESS FAILED");
            }
            gatt.disconnect();
            return;
        }

        final BluetoothGattCharacteristic characteristic = notifyCharacteristic;
        // Subscribing goes through the queue so that it does not overlap another queued GATT
        // operation.
        if (commandQueue.add(() -> {
            // Subscribe to the sensor values
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
            if (descriptor != null) {
                // Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor is what
                // makes the peripheral send values; setCharacteristicNotification only enables
                // local delivery.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Called right after the write is started, not in onDescriptorWrite, so the next
            // queued command may start before the descriptor write completes.
            onCommandDone();
        })) {
            processQueue();
        } else {
            AppLog.error(TAG, "onServicesDiscovered: failed to add humbat command", null);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
        // A failed read still completes the queued command so the queue can move on; no disconnect
        // happens here.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            AppLog.debug(TAG, "onCharacteristicRead");
            onCommandDone();
            return;
        }

        FirebaseCrashlytics.getInstance().log("onCharacteristicRead: " + gatt.getDevice().getName());

        boolean wrongValue = false;
        final byte[] value = characteristic.getValue();
        // Null or empty values skip the store but still reach onCommandDone below and are
        // reported.
        if (value == null || value.length == 0) {
            wrongValue = true;
        }

        if (!wrongValue && (BleUuids.batteryLevelString.equalsIgnoreCase(characteristic.getUuid().toString())
            || "ebe0ccc4-7a0a-4b0c-8a1a-6ff2997da3a6".equalsIgnoreCase(characteristic.getUuid().toString()))) {

            String deviceAddress = gatt.getDevice().getAddress();
            BleDevice device = DeviceManager.getInstance().getDevice(deviceAddress).device;
            final SensorReading reading = new SensorReading();
            // Only the first byte is used, as a signed Java byte; e.g. 0x5A gives 90.
            reading.battery_level = value[0];

            // Unlike onCharacteristicChanged, a BleDevice created here is stored into the session
            // while holding its lock.
            if (device != null) {
                device.updateLastSeen();
            } else {
                device = new BleDevice(deviceAddress, gatt.getDevice().getName());
                GattSession session = DeviceManager.getInstance().getDevice(deviceAddress);
                synchronized (session) {
                    session.device = device;
                }
            }
            device.updateLastSeen();
            device.mergeTempValues(reading);
            MyService.processDeviceData(service, deviceAddress, device, reading, App.getCurrentTime());

            // Done with this device after the battery read
            gatt.disconnect();
        }

        FirebaseCrashlytics.getInstance().log("onCharacteristicRead: " + characteristic.getUuid());
        FirebaseCrashlytics.getInstance().log("onCharacteristicRead: " + "dev=" + gatt.getDevice().getAddress());

        if (wrongValue) {
            Exception ex = new RuntimeException("Wrong data value: " + value);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // Runs for every successful read, whether the characteristic matched or not, so the read
        // command leaves the queue head.
        this.onCommandDone();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        AppLog.debug(TAG, "onCharacteristicWrite");
        // Clears busy and removes whatever command is at the head of the queue, then starts the
        // next one.
        onCommandDone();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }
    /*
     * Private methods
     */

    private void processQueue() {
        // Only one command runs at a time. A call while busy returns, and the next command is
        // started later by onCommandDone.
        if (busy) {
            return;
        }
        if (commandQueue.size() > 0) {
            // Uses peek, not poll: the command stays at the head while running so onCommandDone
            // can remove it afterwards.
            final Runnable runnable = commandQueue.peek();
            busy = true;
            // The command runs later on service.mainHandler, not on the calling thread.
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception ex) {
                        AppLog.error(TAG, "ERROR: Command exception for device " , ex);
                    }
                }
            });
        }
    }

    /**
     * Must be called once per started command, either by the command itself or by the GATT
     * callback it waits for. Each call removes the head, so an extra call would drop a command
     * that never ran.
     */
    private void onCommandDone() {
        busy = false;
        // Remove runnable
        commandQueue.poll();
        processQueue();
    }

    /**
     * Queues a read only if the service exists, has the characteristic, and the characteristic has
     * the read property; otherwise it returns without queuing or logging.
     */
    private void enqueueRead(final BluetoothGatt gatt, BluetoothGattService gattService, UUID characteristicUUID) {
        if (gattService == null) {
            return;
        }
        final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return;
        }
        if (commandQueue.add(() -> {
            // A read that fails to start completes the command at once, since no
            // onCharacteristicRead follows it.
            if (!gatt.readCharacteristic(characteristic)) {
                AppLog.error(TAG, String.format("ERROR: readCharacteristic failed for: %s", characteristic.getUuid()), null);
                onCommandDone();
            }
        })) {
            processQueue();
        } else {
            AppLog.error(TAG, "ERROR: Could not enqueue read characteristic command", null);
        }
    }

    private void cleanupGatt(final BluetoothGatt gatt) {
        // Cleanup
        try {
            // Stops any pending 60-second timeout for this connection.
            timeoutTimer.cancel();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Releases the Android GATT client for this connection.
        gatt.close();
        commandQueue.clear();
        service.connectingTimes.remove(gatt.getDevice().getAddress());
        timeoutTimer = new Timer(false);
    }
}
