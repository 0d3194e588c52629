/*
 * Bound Android service whose GATT callback turns BLE events into app-wide broadcasts. A
 * connection broadcasts ACTION_GATT_CONNECTED and starts service discovery, and a successful
 * discovery broadcasts ACTION_GATT_SERVICES_DISCOVERED. Characteristic notifications and
 * successful reads both pass through broadcastUpdate, which packs the value into EXTRA_DATA of an
 * ACTION_DATA_AVAILABLE broadcast. Reads of recognised characteristics are also logged, while
 * writes and descriptor writes are only logged. onBind returns one LocalBinder that is created
 * with the service.
 */
package com.talrobex.mijiabt.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

import app.ble.AppLog;
import app.ble.BleUuids;

public class BluetoothLeService extends Service {

    public final static String ACTION_GATT_CONNECTED = "com.talrobex.mijiabt.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.talrobex.mijiabt.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.talrobex.mijiabt.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.talrobex.mijiabt.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.talrobex.mijiabt.EXTRA_DATA";
    public static final int STATE_DISCONNECTED = 0;
    /**
     * The tag comes from the runtime class, so a subclass logs under its own name.
     */
    public final String TAG = getClass().getSimpleName();
    public final LocalBinder binder;
    /**
     * The callback is built once in the constructor; it only receives events for GATT connections
     * opened with it.
     */
    public final BluetoothGattCallback gattCallback;

    public BluetoothLeService() {
        gattCallback = new BluetoothGattCallback() {
            @Override
            public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                AppLog.debug(BluetoothLeService.this.TAG, "onCharacteristicChanged");
                broadcastUpdate(BluetoothLeService.this, ch);
            }

            @Override
            public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                BluetoothLeService service = BluetoothLeService.this;
                // Data is broadcast and the UUID checks below run only on success.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(service, characteristic);
                } else {
                    return;
                }
                // The UUIDs are read only after a successful read, so a failed read ends with
                // neither a broadcast nor a log entry.
                UUID charaUuid = characteristic.getUuid();
                UUID serviceUuid = characteristic.getService().getUuid();
                if (serviceUuid == null) {
                    AppLog.error(BluetoothLeService.this.TAG, "onCharacteristicRead get serviceUuid null", null);
                    return;
                }
                if (charaUuid == null) {
                    AppLog.error(BluetoothLeService.this.TAG, "onCharacteristicRead get charUuid null", null);
                    return;
                }
                if (serviceUuid.equals(BleUuids.batteryServiceUuid) && charaUuid.equals(BleUuids.batteryLevelUuid)) {
                    // FORMAT_UINT8 reads the first byte as unsigned, so a byte of 0xFF is logged
                    // as 255 rather than -1.
                    int battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    AppLog.info(BluetoothLeService.this.TAG, "onCharacteristicRead read battery: " + battery);
                } else if (charaUuid.equals(BleUuids.auxServiceUuid)) {
                    int bindTag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    AppLog.info(BluetoothLeService.this.TAG, "onCharacteristicRead read bind tag: " + bindTag);
                } else if (charaUuid.equals(BleUuids.secondaryServiceUuid)) {
                    // The raw first byte is signed, so here 0xFF would be logged as -1.
                    byte ver = characteristic.getValue()[0];
                    AppLog.info(BluetoothLeService.this.TAG, "onCharacteristicRead read version: " + ver);
                } else {
                    // Any other service and characteristic pair is logged at error level; its data
                    // has already been broadcast above.
                    AppLog.error(BluetoothLeService.this.TAG, String.format("onCharacteristicRead read an unknown srv(%s) and chara(%s)", serviceUuid.toString(), charaUuid.toString()), null);
                }
            }

            @Override
            public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                AppLog.debug(BluetoothLeService.this.TAG, "onCharacteristicWrite");
                UUID serviceUuid = characteristic.getService().getUuid();
                UUID charaUuid = characteristic.getUuid();
                if (serviceUuid == null) {
                    AppLog.error(BluetoothLeService.this.TAG, "onCharacteristicWrite: service uuid null", null);
                } else if (charaUuid == null) {
                    AppLog.error(BluetoothLeService.this.TAG, "onCharacteristicWrite: char uuid null", null);
                } else {
                    // No characteristic is matched here, so every write with both UUIDs present is
                    // logged as unknown.
                    AppLog.error(BluetoothLeService.this.TAG, String.format("onCharacteristicWrite write an unknown srv(%s) and chara(%s)", serviceUuid.toString(), charaUuid.toString()), null);
                }
            }

            @Override
            public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                BluetoothLeService service = BluetoothLeService.this;
                // Connecting and disconnecting states are ignored; only a full disconnect sends a
                // broadcast.
                if (newState != BluetoothProfile.STATE_CONNECTED) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        AppLog.info(BluetoothLeService.this.TAG, "Disconnected from GATT server");
                        service.sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                    }
                    return;
                }
                // Listeners hear about the connection before discovery starts, and the discovery
                // result arrives later in onServicesDiscovered.
                service.sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                AppLog.info(BluetoothLeService.this.TAG, "Connected to GATT server");
                gatt.discoverServices();
            }

            @Override
            public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                AppLog.debug(BluetoothLeService.this.TAG, "onDescriptorWrite");
                // The characteristic UUID is checked for null, and nothing else is done with the
                // descriptor.
                UUID charUuid = descriptor.getCharacteristic().getUuid();
                if (charUuid == null) {
                    AppLog.error(BluetoothLeService.this.TAG, "onCharacteristicWrite: get serviceUuid null", null);
                    return;
                }
            }

            @Override
            public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothLeService service = BluetoothLeService.this;
                // A failed discovery only logs a warning, so no discovery broadcast is sent for
                // that attempt.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    AppLog.warn(BluetoothLeService.this.TAG, "onServicesDiscovered received: " + status);
                    return;
                }
                AppLog.debug(BluetoothLeService.this.TAG, "onServicesDiscovered");
                service.sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        };
        binder = new LocalBinder();
    }

    public final class LocalBinder extends Binder {
    }

    /**
     * Static so that both callback paths share it; the service is passed in only to send the
     * broadcast.
     */
    public static void broadcastUpdate(BluetoothLeService service, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        byte[] data = characteristic.getValue();
        // A null or empty value still sends the broadcast, just without EXTRA_DATA.
        if (data != null && data.length > 0) {
            StringBuilder builder = new StringBuilder(data.length);
            int length = data.length;
            for (int i = 0; i < length; i = i + 1) {
                // Each byte becomes two hex digits and a space; the builder's initial capacity of
                // one char per byte simply grows as needed.
                builder.append(String.format("%02X ", data[i]));
            }
            // Example: bytes 0x41 0x42 give "AB\n41 42 ", with the text half decoded using the
            // platform default charset.
            intent.putExtra(EXTRA_DATA, new String(data) + "\n" + builder.toString());
        }
        service.sendBroadcast(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Every bind receives the same binder instance.
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
