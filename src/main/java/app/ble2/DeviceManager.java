/*
 * Keeps one process-wide map of GattSession objects keyed by MAC string. The map is seeded from
 * the device records in the Room database when the singleton is first built through getInstance,
 * so the first caller pays for that read on its own thread. Callers then look sessions up with
 * getDevice, or create them on demand with getOrAddDevice, which admits only well-formed MAC
 * strings. connectGatt opens an LE GATT connection with the richest overload the running API level
 * offers.
 */
package app.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import app.device.db.DeviceRecord;

public final class DeviceManager {
    public static DeviceManager instance = null;
    /**
     * Keys match exactly, case included. The constructor stores them via getMacUpper, so a
     * lower-case MAC misses a preloaded session and getOrAddDevice adds a second one.
     */
    public final HashMap<String, GattSession> devices = new HashMap<>();
    public final BluetoothAdapter adapter;

    public static void connectGatt(ContextWrapper context, BluetoothGattCallback callback, BluetoothDevice device) {
        device.getAddress();
        device.getType();
        // autoConnect is false in every branch, so each call asks for a direct connection. From
        // API 26 the main-looper Handler delivers GATT callbacks on the main thread, and from API
        // 23 TRANSPORT_LE keeps the link on LE for dual-mode devices.
        if (Build.VERSION.SDK_INT >= 26) {
            device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, new Handler(Looper.getMainLooper()));
        } else if (Build.VERSION.SDK_INT >= 23) {
            device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            // Older platforms: use the hidden transport overload when available
            try {
                Method method = device.getClass().getMethod("connectGatt", Context.class, Boolean.TYPE, BluetoothGattCallback.class, Integer.TYPE);
                try {
                    // The literal 2 equals BluetoothDevice.TRANSPORT_LE. On success the method
                    // returns; a missing method or a failed invoke drops through to the
                    // three-argument overload below.
                    method.invoke(device, context, Boolean.FALSE, callback, 2);
                    return;
                } catch (IllegalAccessException | InvocationTargetException e) {
                }
            } catch (NoSuchMethodException e2) {
            }
            device.connectGatt(context, false, callback);
        }
    }

    public DeviceManager() {
        this.adapter = ContextCompat.getSystemService(App.getApp(), BluetoothManager.class).getAdapter();
        try {
            // Duplicate MACs among the records keep the first session. If the query or a record
            // throws, sessions added so far stay and the rest are skipped, with the count logged
            // to Crashlytics.
            for (DeviceRecord deviceRecord : AppDatabaseRoom.getInstance(App.getApp()).deviceDao().getAll()) {
                if (!this.devices.containsKey(deviceRecord.getMacUpper())) {
                    GattSession session = new GattSession(deviceRecord.getMacUpper());
                    BleDevice bleDevice = new BleDevice(deviceRecord);
                    synchronized (session) {
                        session.device = bleDevice;
                    }
                    this.devices.put(deviceRecord.getMacUpper(), session);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("null exception inFlow CursorList. Continue with " + this.devices.size() + " element list");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static synchronized DeviceManager getInstance() {
        DeviceManager deviceManager;
        synchronized (DeviceManager.class) {
            // Creation happens under the class lock, so concurrent first calls build a single
            // manager.
            if (instance == null) {
                instance = new DeviceManager();
            }
            deviceManager = instance;
        }
        return deviceManager;
    }

    public final GattSession getDevice(String mac) {
        return this.devices.get(mac);
    }

    public final GattSession getOrAddDevice(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        if (this.devices.containsKey(mac)) {
            return getDevice(mac);
        }
        // Accepts six colon-separated hex pairs in either case, e.g. "AA:BB:CC:DD:EE:FF". Any
        // other non-empty string throws a RuntimeException instead of returning null.
        if (mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            GattSession session = new GattSession(mac);
            this.devices.put(mac, session);
            return session;
        }
        throw new RuntimeException("Wrong mac: " + mac);
    }

}
