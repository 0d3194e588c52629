/*
 * Deletes one stored sensor when the user confirms a dialog. The click uses the activity and MAC
 * captured at construction: it first deletes the database row by that MAC, then passes both to
 * DeviceSettingsActivity.removeDevice. The button index is ignored, so any button wired to this
 * listener deletes.
 */
package app.bluetooth.ui;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

/**
 * Confirm handler of "Delete device": removes the device's row, then its history and its session
 * (DeviceSettingsActivity.removeDevice).
 */
public final class DeleteDeviceListener implements DialogInterface.OnClickListener {
    public final FragmentActivity activity;
    public final String mac;

    public DeleteDeviceListener(FragmentActivity activity, String mac) {
        this.activity = activity;
        this.mac = mac;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppDatabaseRoom.getInstance(activity).deviceDao().deleteByMac(mac);
        DeviceSettingsActivity.removeDevice(activity, mac);
    }
}
