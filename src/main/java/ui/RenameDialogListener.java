/*
 * Handles the OK button of the device naming dialog. It checks the entered name, stores a new
 * device record on the disk executor while the click waits, and then attaches a model built from
 * that record to the device's GATT session. The listener is set in onShow, when getButton returns
 * the shown button. Replacing the button's listener stops the automatic dismissal, so errors leave
 * the dialog open.
 */
package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.ble.AppLog;
import app.ble2.DeviceManager;
import app.ble2.GattSession;
import app.device.db.DeviceRecord;
import app.dialog.Dialogs;

import com.clj.fastble.data.BleDevice;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.service.MyService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.AppExecutors;

public final class RenameDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final BleDevice entry;
    public final Context context;

    public RenameDialogListener(AlertDialog dialog, EditText nameInput, BleDevice entry, Context context) {
        this.dialog = dialog;
        this.nameInput = nameInput;
        this.entry = entry;
        this.context = context;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is rejected. A name made of spaces passes and is stored as
                // typed.
                if (nameInput.length() == 0) {
                    Dialogs.showMessage(view.getContext(), R.string.warn_empty_sensor_name);
                    return;
                }
                String name = nameInput.getText().toString();
                String mac = entry.getMac();
                // Reading the static field initialises the MyService class
                String[] serviceEntries = MyService.SCAN_NAME_PATTERNS;
                AppLog.debug("MyService", "saveNewDevice mac='" + mac + "', name='" + name + "'");
                DeviceRecord record = new DeviceRecord();
                // The MAC is stored upper-cased, while the session lookup below uses the MAC as
                // the scanner reported it.
                record.mac = mac.toUpperCase();
                record.name = name;
                record.owner = App.getOwner();
                // The count of one is released by the insert task and awaited on this click's
                // thread.
                CountDownLatch latch = new CountDownLatch(1);
                AppLog.debug("MyService", "saveNewDevice start");
                AppExecutors.diskIo.execute(() -> {
                    AppDatabaseRoom.getInstance(App.getApp()).deviceDao().insertDevice(record);
                    latch.countDown();
                });
                // Waits at most 10 seconds for the record to be stored
                try {
                    // Not stored in time: the dialog stays open, so OK can be tapped again.
                    if (!latch.await(10L, TimeUnit.SECONDS)) {
                        Dialogs.showError(view.getContext(), R.string.unknown_error);
                        return;
                    }
                } catch (InterruptedException e) {
                    AppLog.debug("MyService", "saveNewDevice error " + e);
                    // An interruption while waiting is logged and rethrown unchecked, which ends
                    // the click with an exception.
                    throw new RuntimeException(e);
                }
                AppLog.debug("MyService", "saveNewDevice end");
                com.talrobex.mijiabt.data.model.BleDevice device = new com.talrobex.mijiabt.data.model.BleDevice(record);
                DeviceManager deviceManager = DeviceManager.getInstance();
                GattSession session = deviceManager.getOrAddDevice(entry.getMac());
                // The device is assigned under the session's monitor, so code that synchronizes on
                // the same session sees the new device.
                synchronized (session) {
                    session.device = device;
                }
                Dialogs.showSaved(context);
                // The dialog is dismissed only after the record is stored and the device is
                // attached.
                dialogInterface.dismiss();
            }
        });
    }
}
