/*
 * Connection callback for a single clock read in the device settings. On connect it reads one
 * characteristic through BleManager, disconnects however the read ends, and reports to the
 * settings fragment. Success and failure both dismiss the fragment's progress dialog, then show
 * either the formatted time or a generic error, and only while the fragment is still added.
 */
package app.bluetooth.ui;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.ble.exception.BleException;
import app.dialog.Dialogs;
import transport.GattListener;
import transport.PacketSink;

/**
 * Clock read: once connected, reads the sensor's clock (ebe0ccb7: LE int32 epoch seconds, then
 * the signed time-zone hours) and shows the time the sensor displays; the link is then closed.
 */
public final class SettingsBleCallback extends GattListener {
    public final DeviceSettingsActivity activity;
    public final DeviceSettingsActivity.HomeSettingsFragment fragment;

    public SettingsBleCallback(DeviceSettingsActivity activity, BatteryCheckListener listener) {
        this.activity = activity;
        this.fragment = listener.fragment;
    }

    @Override
    public void onConnectSuccess(final BleDevice device, BluetoothGatt gatt) {
        BleManager.getInstance().read(device, "ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6",
                "ebe0ccb7-7a0a-4b0c-8a1a-6ff2997da3a6", new PacketSink() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        BleManager.getInstance().disconnect(device);
                        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                        // Epoch seconds are read unsigned, and the zone byte is added as signed
                        // hours. For example, 1,700,000,000 with byte 2 gives 1,700,007,200, which
                        // is the sensor's local wall time.
                        long seconds = (buffer.getInt(0) & 0xFFFFFFFFL) + data[4] * 3600L;
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        // Formatting in UTC keeps the hour offset already added from being shifted
                        // again by the phone's own zone.
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        show(format.format(new Date(seconds * 1000L)));
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        BleManager.getInstance().disconnect(device);
                        // Read errors reuse the connect-failure path, so the user sees the same
                        // generic error.
                        onConnectFail(exception);
                    }
                });
    }

    private void show(String time) {
        // The answer can arrive after the user has left the settings page; a detached fragment is
        // skipped.
        if (fragment.isAdded()) {
            fragment.progressDialog.dismiss();
            Dialogs.warn(0, activity, activity.getString(R.string.title_pref_devicesettings_clock_read) + ": " + time).show();
        }
    }

    @Override
    public void onConnectFail(BleException exception) {
        if (fragment.isAdded()) {
            fragment.progressDialog.dismiss();
            Dialogs.showMessage(activity, R.string.unknown_error);
        }
    }

    @Override
    public void onDisConnected() {
    }

    @Override
    public void onStartConnect() {
    }
}
