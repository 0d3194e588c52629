package callbacks;

import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;
import com.talrobex.mijiabt.ui.activity.GattServicesCallback;

/**
 * Hands the status of the clock write (kind 2) to the screen on the UI thread: status 0 is
 * success, any other status is the error.
 */
public final class ResultRunnable implements Runnable {
    public final int status;
    public final int kind;
    public final GattServicesCallback callback;

    public ResultRunnable(int status, int kind, GattServicesCallback callback) {
        this.status = status;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(callback.fragment, status == 0 ? null : status);
    }
}
