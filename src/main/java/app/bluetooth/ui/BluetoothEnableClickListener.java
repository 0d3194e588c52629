/*
 * Handles two Bluetooth-screen buttons by action code. Code 0 asks the system to turn Bluetooth
 * on, but only when PermissionChecker allows scanning. Every other code opens the location
 * settings. Both results return to the activity under request codes 3 and 2.
 */
package app.bluetooth.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import app.ble.AppLog;

public final class BluetoothEnableClickListener implements View.OnClickListener {
    public final int action;
    public final BluetoothActivity activity;

    public BluetoothEnableClickListener(BluetoothActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                if (PermissionChecker.canScanBluetooth(activity)) {
                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(intent, 3);
                } else {
                    // Without the scan permission nothing is launched, and only an error is logged
                    // under the activity's tag.
                    AppLog.error(activity.tag, "BT scan missing ", null);
                }
                break;

            default:
                activity.startActivityForResult(
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
                break;
        }
    }
}
