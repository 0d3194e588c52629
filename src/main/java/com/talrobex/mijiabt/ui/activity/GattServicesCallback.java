/*
 * Runs one clock-sync session with a sensor over a raw GATT connection. A connected event
 * schedules service discovery. Discovery publishes the service list to the shared GattSession for
 * that address and writes a five-byte time value. The write callback counts successes per device,
 * disconnects and reports the status to the UI thread. The disconnected event closes the
 * connection and dismisses the fragment's progress dialog, and every UI step first checks that the
 * fragment is still added.
 */
package com.talrobex.mijiabt.ui.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import callbacks.ResultRunnable;
import app.ble2.DeviceManager;
import app.ble2.GattSession;
import app.ble.AppLog;
import app.util2.Preferences;

public final class GattServicesCallback extends BluetoothGattCallback {
    public final DeviceSettingsActivity.HomeSettingsFragment fragment;
    /**
     * Only ever set to null by the constructor, so onServicesDiscovered always falls back to
     * Calendar.getInstance(), the current time in the default zone.
     */
    public final Calendar calendar;

    public GattServicesCallback(DeviceSettingsActivity.HomeSettingsFragment fragment) {
        this.fragment = fragment;
        this.calendar = null;
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);

        // Status 0 is GATT success; the per-device counter reads as 0 when absent, so the first
        // successful write stores 1.
        if (status == 0) {
            // Example: address AA:BB:CC:DD:EE:FF gives the key ts_AABBCCDDEEFF.
            String tsKey = "ts_" + bluetoothGatt.getDevice().getAddress().replaceAll(":", "");
            SharedPreferences.Editor editor = Preferences.getDefaultPreferences().edit();
            editor.putLong(tsKey, Preferences.getDefaultPreferences().getLong(tsKey, 0) + 1);
            editor.apply();
        }
        // Disconnects whatever the status; the resulting disconnected event then closes the
        // connection and dismisses the dialog.
        bluetoothGatt.disconnect();

        if (fragment.isAdded()) {
            // Hands the write status to the UI thread through a ResultRunnable bound to this
            // callback.
            fragment.requireActivity().runOnUiThread(new ResultRunnable(status, 2, this));
        }
    }

    @Override
    public final void onConnectionStateChange(final BluetoothGatt bluetoothGatt, int status, int newState) {
        // A failed status, on connect or on disconnect, ends the session at once, closing without
        // waiting for a disconnect event.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (fragment.isAdded()) {
                fragment.progressDialog.dismiss();
            }
            bluetoothGatt.close();
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            int bondState = bluetoothGatt.getDevice().getBondState();
            // While bonding is still in progress, nothing is scheduled.
            if (bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDED) {
                // Only bonded devices on API 24 or lower wait: bonded on API 23 gives 1000 ms,
                // while an unbonded device on any API gives 0.
                int bondedDelay = Build.VERSION.SDK_INT <= 24 ? 1000 : 0;
                int delay = bondState == BluetoothDevice.BOND_BONDED ? bondedDelay : 0;

                final Runnable discover = new Runnable() {
                    @Override
                    public final void run() {
                        BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
                        bluetoothDevice.getAddress();
                        bluetoothDevice.getName();
                        // A failure to start discovery is only logged, and the connection stays
                        // open.
                        if (!bluetoothGatt.discoverServices()) {
                            AppLog.error("DeviceSettingsActivity$\u15a5", "discoverServices failed to start", null);
                        }
                    }
                };

                if (fragment.isAdded()) {
                    // Posted on the fragment's view, so discovery starts from the main thread
                    // after the delay.
                    fragment.requireView().postDelayed(discover, (long) delay);
                }
                else {
                    bluetoothGatt.close();
                }
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            bluetoothGatt.close();
            if (fragment.isAdded()) {
                fragment.progressDialog.dismiss();
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            AppLog.error("DeviceSettingsActivity$\u15a5", "onServicesDiscovered", null);
            // The disconnected branch of onConnectionStateChange closes the link and the dialog.
            bluetoothGatt.disconnect();
            return;
        }
        GattSession session = DeviceManager.getInstance().getOrAddDevice(bluetoothGatt.getDevice().getAddress());

        // Synchronizes on the per-address session shared through DeviceManager before publishing
        // the discovered services.
        synchronized (session) {
            session.services.postValue(bluetoothGatt.getServices());
        }

        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6"));

        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        if (service == null) {
            AppLog.error("DeviceSettingsActivity$\u15a5", "onServicesDiscovered: service not found", null);
            DeviceSettingsActivity.HomeSettingsFragment.logSensorError(null, "serive not found");
            // The link is dropped here instead; the disconnected branch then closes it.
            bluetoothGatt.disconnect();

        } else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("ebe0ccb7-7a0a-4b0c-8a1a-6ff2997da3a6"));

            // Payload: 4 bytes little-endian seconds, 1 byte hour offset
            ByteBuffer byteBuffer = ByteBuffer.allocate(5);

            Calendar instance = calendar;
            if (instance == null) {
                instance = Calendar.getInstance();
            }

            // Zone plus DST offset in ms, then in whole minutes: UTC+5:30 gives 19,800,000 ms and
            // 330 minutes.
            int timeZoneOffset = instance.get(Calendar.ZONE_OFFSET) + instance.get(Calendar.DST_OFFSET);
            int timeZoneOffsetInMinutes = timeZoneOffset / 60000;

            // Whole-hour offsets go into the last byte; otherwise the offset is folded into the timestamp
            boolean sendTimeZone = !(Preferences.getBoolean(App.getApp().getString(R.string.key_pref_custom_sync), false) || (timeZoneOffsetInMinutes % 60 != 0));

            // The offset byte is used only when custom sync is off and the offset is a whole
            // number of hours. UTC+3 (180 min) sends raw UTC seconds and 3, while UTC+5:30 (330
            // min) adds 330 minutes to the time and sends 0.
            long timeInMillis = instance.getTimeInMillis();

            timeInMillis = !sendTimeZone ? timeInMillis + TimeUnit.MINUTES.toMillis(timeZoneOffsetInMinutes) : timeInMillis;
            ByteBuffer wrap2 = ByteBuffer.allocate(4);
            wrap2.order(ByteOrder.LITTLE_ENDIAN);
            // The (int) cast keeps the low 32 bits of the seconds count, written least significant
            // byte first.
            wrap2.putInt((int) TimeUnit.MILLISECONDS.toSeconds(timeInMillis));

            byte[] array = wrap2.array();

            // Fills bytes 0 to 3, leaving byte 4 for the hour offset.
            byteBuffer.put(array);
            byte[] array2 = byteBuffer.array();

            if (sendTimeZone) {
                // Zones west of UTC store a negative byte: -300 minutes gives -5.
                array2[4] = (byte) (timeZoneOffsetInMinutes / 60);
            } else {
                array2[4] = 0;
            }

            characteristic.setValue(array2);
            // The return value is ignored; completion, with its status, arrives in
            // onCharacteristicWrite.
            bluetoothGatt.writeCharacteristic(characteristic);

            // Logs the minute offset to Firebase only when custom sync is enabled.
            if (Preferences.getBoolean(App.getApp().getString(R.string.key_pref_custom_sync), false)) {
                Bundle bundle = new Bundle();
                bundle.putInt("offset", timeZoneOffsetInMinutes);

                FirebaseAnalytics.getInstance(App.getApp()).logEvent("custom_sync", bundle);
            }
        }
    }
}
