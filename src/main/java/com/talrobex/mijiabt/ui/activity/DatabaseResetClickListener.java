/*
 * When the dialog is confirmed, deletes every row from the per-sensor table that App.buildDeviceId
 * names from the device's MAC. It then shows an OK toast, or a generic error toast if that fails.
 */
package com.talrobex.mijiabt.ui.activity;

import android.content.DialogInterface;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;

import app.dialog.Dialogs;

/**
 * Confirm handler of "Reset DB": empties the history table of the device shown in the screen.
 */
public final class DatabaseResetClickListener implements DialogInterface.OnClickListener {
    public final DeviceSettingsActivity.DatabaseSettingsFragment fragment;

    public DatabaseResetClickListener(DeviceSettingsActivity.DatabaseSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            // A delete with a null where clause removes all rows. The table name comes from the
            // static DeviceSettingsActivity.device, which must be set when the dialog is
            // confirmed.
            AppDatabaseRoom.getInstance(fragment.requireActivity()).getOpenHelper().getWritableDatabase()
                    .delete(App.buildDeviceId(DeviceSettingsActivity.device.getMacUpper()), null, null);
            Dialogs.showToast(fragment.requireActivity(), android.R.string.ok);
        } catch (final Exception e) {
            // Any exception, such as a table that does not exist yet, becomes the unknown-error
            // toast instead of propagating.
            Dialogs.makeToast(0, fragment.requireActivity(), fragment.getString(R.string.unknown_error)).show();
        }
    }
}
