/*
 * Runs as a bound Android service that holds one BluetoothGatt handle and turns GATT callbacks
 * into local Intent broadcasts. When a connection is reported, it stores the handle, broadcasts
 * the connect action and starts service discovery; a successful discovery then broadcasts its own
 * action. Successful characteristic reads and change notifications broadcast the value as text
 * plus hex, and reads are also logged by UUID. Writes are only logged. Unbinding calls close,
 * which releases the stored handle.
 */
package com.talrobex.mijiabt.sevice;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.ble.AppLog;
import app.ble.BleUuids;

import java.util.UUID;

public class BluetoothLeService extends Service {

    /**
     * Passed through getTag as the first argument of every AppLog call.
     */
    private static final String logTag = "BluetoothLeService";

    /**
     * Set to 2 on connect and to 0 on disconnect by the callback below.
     */
    private int connectionState = STATE_DISCONNECTED;

    /**
     * These values equal BluetoothProfile's STATE_DISCONNECTED and STATE_CONNECTED, so the field
     * mirrors the platform's numbering.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    /**
     * Receivers must filter on these exact strings, since they are the only Intent actions this
     * service sends.
     */
    public static final String ACTION_GATT_CONNECTED = "com.talrobex.mijiabt.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.talrobex.mijiabt.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.talrobex.mijiabt.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.talrobex.mijiabt.ACTION_DATA_AVAILABLE";

    /**
     * The extra is present only when the characteristic value is non-empty.
     */
    public static final String EXTRA_DATA = "com.talrobex.mijiabt.EXTRA_DATA";

    /**
     * Assigned only when a connection is reported and cleared only by close, so it survives a
     * disconnect.
     */
    private BluetoothGatt bluetoothGatt;

    static String getTag(){
        return logTag;
    }

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * For a value of bytes 0x41 0x42, the extra is "AB\n41 42 " (the default-charset text, a
     * newline, then each byte as two hex digits and a space). A null or empty value sends the
     * Intent without the extra.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            // There is data
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            // Each byte prints as exactly two digits because Formatter treats a negative Byte as
            // unsigned, so 0xFF prints as "FF", not a sign-extended value.
            for (final Byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));

            intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
        }

        sendBroadcast(intent);
    }


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            String intentAction;
            // Only the connected and disconnected states are handled; connecting and disconnecting
            // send nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                connectionState = STATE_CONNECTED;
                bluetoothGatt = gatt;
                // Listeners hear about the connection before discovery; the discovery result
                // arrives later through onServicesDiscovered.
                broadcastAction(intentAction);
                final String deviceDescrString = getTag();
                AppLog.info(deviceDescrString, "Connected to GATT server");
                // A false result means discovery did not start, so no onServicesDiscovered
                // follows; this is only logged.
                boolean res = bluetoothGatt.discoverServices();
                AppLog.info(deviceDescrString, "Attempting to start service discovery. Started=" + res);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                // The handle is kept, so close is still required to release it after a disconnect.
                connectionState = STATE_DISCONNECTED;
                final String deviceDescrString = getTag();
                AppLog.info(deviceDescrString, "Disconnected from GATT server");
                broadcastAction(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                AppLog.debug(getTag(), "onServicesDiscovered");
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                // A failed discovery sends no broadcast, so listeners waiting for the discovered
                // action hear nothing.
                AppLog.warn(getTag(), "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            // Only successful reads are broadcast and reach the UUID checks below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The broadcast happens before the UUID checks, so listeners get every successful
                // value whichever branch follows.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            } else {
                return;
            }

            final UUID charUuid = characteristic.getUuid();
            final UUID serviceUuid = characteristic.getService().getUuid();

            if (serviceUuid == null) {
                AppLog.error(getTag(), "onCharacteristicRead get serviceUuid null", null);
            } else if (charUuid == null) {
                AppLog.error(getTag(), "onCharacteristicRead get charUuid null", null);
            } else if (serviceUuid.equals(BleUuids.batteryServiceUuid) && charUuid.equals(BleUuids.batteryLevelUuid)) {
                // The first byte is read as unsigned, so 0x64 logs 100.
                final int battery = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                AppLog.info(getTag(), "onCharacteristicRead read battery: " + battery);
            } else if (charUuid.equals(BleUuids.auxServiceUuid)) {
                final int bindTag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                AppLog.info(getTag(), "onCharacteristicRead read bind tag: " + bindTag);
            } else if (charUuid.equals(BleUuids.secondaryServiceUuid)) {
                // This reads a signed byte straight from the array, so 0xFF logs -1, unlike the
                // uint8 reads above that give 255.
                final byte version = characteristic.getValue()[0];

                AppLog.info(getTag(), "onCharacteristicRead read version: " + version);
            } else {
                AppLog.error(getTag(), String.format("onCharacteristicRead read an unknown srv(%s) and chara(%s)",
                    serviceUuid.toString(), charUuid.toString()), null);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            AppLog.debug(getTag(), "onCharacteristicWrite");

            final UUID serviceUuid = characteristic.getService().getUuid();
            final UUID charUuid = characteristic.getUuid();

            if (serviceUuid == null) {
                AppLog.error(getTag(), "onCharacteristicWrite: service uuid null", null);
            } else if (charUuid == null) {
                AppLog.error(getTag(), "onCharacteristicWrite: char uuid null", null);
            } else {
                // No UUID is matched here, so every write with non-null UUIDs reaches this error
                // log.
                AppLog.error(getTag(), String.format("onCharacteristicWrite write an unknown srv(%s) and chara(%s)",
                    serviceUuid.toString(), charUuid.toString()), null);
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            AppLog.debug(getTag(), "onDescriptorWrite");

            // This holds the UUID of the descriptor's characteristic; it is only null-checked.
            UUID serviceUuid = descriptor.getCharacteristic().getUuid();
            if (serviceUuid == null) {
                AppLog.error(getTag(), "onCharacteristicWrite: get serviceUuid null", null);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            AppLog.debug(getTag(), "onCharacteristicChanged");

            // Notifications carry no status, so they are broadcast unconditionally, in the same
            // text-plus-hex format as reads.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    // Binding to Service
    public class LocalBinder extends Binder {}

    /**
     * The same instance is returned to every client; it exposes nothing beyond Binder itself.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Releasing the handle here means that when clients unbind, the GATT connection goes with
        // them.
        close();
        return super.onUnbind(intent);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released properly.
     */
    public void close() {
        // Repeated calls are harmless; once the handle is cleared, later calls return here.
        if (bluetoothGatt == null)
            return;

        bluetoothGatt.close();
        // Nulling the handle stops a closed handle from being closed again or reused.
        bluetoothGatt = null;
    }
}
