package tasks;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.talrobex.mijiabt.ui.activity.CrashHandler;
import com.talrobex.mijiabt.ui.activity.SensorDataCallback;

import java.text.DateFormat;
import java.util.Date;

import app.dialog.Dialogs;

/**
 * The device tools' small UI-thread jobs: 20 shows the error of the e-mail test (CrashHandler,
 * Throwable), 21 ends the history link after the sensor went quiet (BleDevice), 22 shows the date
 * of the record just received in the progress dialog (SensorDataCallback, Date).
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 20:
                CrashHandler handler = (CrashHandler) first;
                if (handler.fragment.isAdded()) {
                    Dialogs.makeToast(1, handler.fragment.requireActivity(), String.valueOf(second)).show();
                }
                return;
            case 21:
                BleManager.getInstance().disconnect((BleDevice) first);
                return;
            default:
                SensorDataCallback callback = (SensorDataCallback) first;
                if (callback.owner.fragment.isAdded()) {
                    callback.owner.fragment.progressDialog.setMessage(DateFormat.getDateTimeInstance().format((Date) second));
                }
        }
    }
}
