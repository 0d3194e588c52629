/*
 * Stand-in for FastBle's com.clj.fastble.BleManager (Jasonchenlijian/FastBle is not served by
 * Maven Central), written on android.bluetooth: connect to a MAC (then discover the services),
 * read, write and subscribe to a characteristic, disconnect. Its callback types are FastBle's own
 * pieces that the app holds under other names, with FastBle's method names: transport.GattListener
 * (BleGattCallback), transport.PacketSink (BleReadCallback), transport.ByteChannel
 * (BleNotifyCallback), transport.FrameReader (BleWriteCallback) and app.ble.exception (BleException
 * and its subclasses). As in FastBle, the callbacks run on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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
import transport.ByteChannel;
import transport.FrameReader;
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
    /** Writes waiting for their answer, by MAC and characteristic UUID. */
    private final Map<String, FrameReader> writes = new ConcurrentHashMap<>();
    /** Subscriptions: waiting for the descriptor write, then receiving notifications. */
    private final Map<String, ByteChannel> notifies = new ConcurrentHashMap<>();
    /** The connect callback of each connection, by MAC; removed callbacks hear nothing more. */
    private final Map<String, GattListener> gattCallbacks = new ConcurrentHashMap<>();
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private long connectOverTime = 10000;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time <= 0 ? 100 : time;
        return this;
    }

    public BluetoothGatt connect(String mac, GattListener callback) {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            handler.post(() -> callback.onConnectFail(new TimeoutException("Bluetooth not enabled or wrong address")));
            return null;
        }
        return connect(new BleDevice(adapter.getRemoteDevice(mac)), callback);
    }

    public BluetoothGatt connect(final BleDevice bleDevice, GattListener callback) {
        final String mac = key(bleDevice.getMac());
        gattCallbacks.put(mac, callback);
        callback.onStartConnect();
        final boolean[] connected = new boolean[1];
        BluetoothGatt started = bleDevice.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected[0] = true;
                    gatts.put(mac, gatt);
                    handler.post(gatt::discoverServices);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    gatts.remove(mac, gatt);
                    gatt.close();
                    handler.post(() -> {
                        if (!gattCallbacks.remove(mac, callback)) {
                            return;
                        }
                        if (connected[0]) {
                            callback.onDisConnected();
                        } else {
                            callback.onConnectFail(new GattException(status));
                        }
                    });
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (gattCallbacks.get(mac) == callback) {
                            callback.onConnectSuccess(bleDevice, gatt);
                        }
                    } else {
                        gatt.disconnect();
                    }
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                PacketSink sink = reads.remove(mac + characteristic.getUuid());
                if (sink == null) {
                    return;
                }
                byte[] value = characteristic.getValue();
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        sink.onReadSuccess(value);
                    } else {
                        sink.onReadFailure(new GattException(status));
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                FrameReader reader = writes.remove(mac + characteristic.getUuid());
                if (reader == null) {
                    return;
                }
                byte[] value = characteristic.getValue();
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        reader.onWriteSuccess(1, 1, value);
                    } else {
                        reader.onWriteFailure(new GattException(status));
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                ByteChannel channel = notifies.get(mac + descriptor.getCharacteristic().getUuid());
                if (channel != null) {
                    handler.post(() -> {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            channel.onNotifySuccess();
                        } else {
                            channel.onNotifyFailure(new GattException(status));
                        }
                    });
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                ByteChannel channel = notifies.get(mac + characteristic.getUuid());
                if (channel != null) {
                    byte[] value = characteristic.getValue();
                    handler.post(() -> channel.onCharacteristicChanged(value));
                }
            }
        }, BluetoothDevice.TRANSPORT_LE);
        handler.postDelayed(() -> {
            if (!connected[0] && gattCallbacks.remove(mac, callback)) {
                if (started != null) {
                    started.close();
                }
                callback.onConnectFail(new TimeoutException());
            }
        }, connectOverTime);
        return started;
    }

    /** Subscribes to notifications: onNotifySuccess() once the device has taken the subscription, then onCharacteristicChanged() per value. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, ByteChannel callback) {
        BluetoothGatt gatt = gatts.get(key(bleDevice.getMac()));
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuidService, uuidNotify);
        if (characteristic == null || (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            handler.post(() -> callback.onNotifyFailure(new TimeoutException("this characteristic not support notify!")));
            return;
        }
        String notifyKey = key(bleDevice.getMac()) + characteristic.getUuid();
        notifies.put(notifyKey, callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            notifies.remove(notifyKey);
            handler.post(() -> callback.onNotifyFailure(new TimeoutException("gatt setCharacteristicNotification fail")));
            return;
        }
        // FastBle's notify accepts only characteristics with the notify property and enables
        // notifications, leaving indications to its separate indicate call; this stub also accepts
        // an indicate-only characteristic and writes the indication value for it.
        descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            notifies.remove(notifyKey);
            handler.post(() -> callback.onNotifyFailure(new TimeoutException("gatt writeDescriptor fail")));
        }
    }

    /** Writes data (one packet); onWriteSuccess(1, 1, data) when the device confirms it. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, FrameReader callback) {
        BluetoothGatt gatt = gatts.get(key(bleDevice.getMac()));
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuidService, uuidWrite);
        if (characteristic == null || (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            // FastBle reports an unsupported characteristic through an OtherException; this stub
            // passes a TimeoutException instead, here and in notify and read.
            handler.post(() -> callback.onWriteFailure(new TimeoutException("this characteristic not support write!")));
            return;
        }
        String writeKey = key(bleDevice.getMac()) + characteristic.getUuid();
        writes.put(writeKey, callback);
        characteristic.setValue(data);
        // FastBle fails a write that gets no answer within its operate timeout with a
        // TimeoutException; this stub starts no timer here or in notify, so an unanswered write or
        // subscription keeps its callback waiting.
        if (!gatt.writeCharacteristic(characteristic)) {
            writes.remove(writeKey);
            handler.post(() -> callback.onWriteFailure(new TimeoutException("gatt writeCharacteristic fail")));
        }
    }

    /** The connect callback of this device hears nothing more. */
    public void removeConnectGattCallback(BleDevice bleDevice) {
        if (bleDevice != null && bleDevice.getMac() != null) {
            gattCallbacks.remove(key(bleDevice.getMac()));
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuidService, String uuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, PacketSink callback) {
        BluetoothGatt gatt = gatts.get(key(bleDevice.getMac()));
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuidService, uuidRead);
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            handler.post(() -> callback.onReadFailure(new TimeoutException("this characteristic not support read!")));
            return;
        }
        final String readKey = key(bleDevice.getMac()) + characteristic.getUuid();
        reads.put(readKey, callback);
        if (!gatt.readCharacteristic(characteristic)) {
            reads.remove(readKey);
            handler.post(() -> callback.onReadFailure(new TimeoutException("gatt readCharacteristic fail")));
            return;
        }
        handler.postDelayed(() -> {
            if (reads.remove(readKey, callback)) {
                callback.onReadFailure(new TimeoutException());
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
