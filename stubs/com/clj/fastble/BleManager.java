/*
 * Stand-in for FastBle's com.clj.fastble.BleManager (Jasonchenlijian/FastBle is not served by
 * Maven Central), written on android.bluetooth: connect to a MAC (then discover the services),
 * read a characteristic, disconnect. Its callback types are FastBle's own pieces that the app
 * holds under other names: transport.GattListener (BleGattCallback), transport.PacketSink
 * (BleReadCallback) and app.ble.exception (BleException and its subclasses). As in FastBle, the
 * callbacks run on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.ble.exception.GattException;
import app.ble.exception.TimeoutException;
import transport.GattListener;
import transport.PacketSink;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final long OPERATE_TIMEOUT_MS = 5000;

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Open connections by upper-case MAC. */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    /** Reads waiting for their answer, by MAC and characteristic UUID. */
    private final Map<String, PacketSink> reads = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BluetoothGatt connect(String mac, GattListener callback) {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A disabled adapter is reported here as a TimeoutException posted to the listener, while
        // FastBle reports it to the connect-failure callback as an OtherException.
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            handler.post(() -> callback.onPacket(new TimeoutException("Bluetooth not enabled or wrong address")));
            return null;
        }
        final BleDevice bleDevice = new BleDevice(adapter.getRemoteDevice(mac));
        callback.onConnected();
        // This stub sets no connect timeout and has no reconnect setting, unlike FastBle, which
        // fails an attempt that runs past its connect-over time and can retry a set number of
        // times.
        return bleDevice.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            private boolean connected;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    gatts.put(key(mac), gatt);
                    handler.post(gatt::discoverServices);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    gatts.remove(key(mac));
                    gatt.close();
                    handler.post(() -> {
                        if (connected) {
                            callback.onDisconnected();
                        } else {
                            callback.onPacket(new GattException(status));
                        }
                    });
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onDeviceReady(bleDevice, gatt);
                    } else {
                        gatt.disconnect();
                    }
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                PacketSink sink = reads.remove(key(mac) + characteristic.getUuid());
                if (sink == null) {
                    return;
                }
                byte[] value = characteristic.getValue();
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        sink.write(value);
                    } else {
                        sink.send(new GattException(status));
                    }
                });
            }
        }, BluetoothDevice.TRANSPORT_LE);
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, PacketSink callback) {
        BluetoothGatt gatt = gatts.get(key(bleDevice.getMac()));
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuidRead));
        // A characteristic without the read property and a refused readCharacteristic both give a
        // TimeoutException in this stub, whereas FastBle reports these same messages as an
        // OtherException.
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            handler.post(() -> callback.send(new TimeoutException("this characteristic not support read!")));
            return;
        }
        final String readKey = key(bleDevice.getMac()) + characteristic.getUuid();
        reads.put(readKey, callback);
        if (!gatt.readCharacteristic(characteristic)) {
            reads.remove(readKey);
            handler.post(() -> callback.send(new TimeoutException("gatt readCharacteristic fail")));
            return;
        }
        handler.postDelayed(() -> {
            if (reads.remove(readKey, callback)) {
                callback.send(new TimeoutException());
            }
        }, OPERATE_TIMEOUT_MS);
    }

    public void disconnect(BleDevice bleDevice) {
        BluetoothGatt gatt = bleDevice == null ? null : gatts.get(key(bleDevice.getMac()));
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    private static String key(String mac) {
        return mac.toUpperCase();
    }
}
