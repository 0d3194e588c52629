/*
 * Handles a change of the battery-check preference: when the GATT connection setting is on, it
 * stores the new flag on the device record the settings screen holds and saves that record;
 * otherwise it shows a warning and rejects the change.
 */
package app.bluetooth.ui;

import android.content.Context;

import androidx.preference.Preference;

import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import app.device.db.DeviceRecord;
import app.dialog.Dialogs;
import app.util2.Preferences;

public final class BatteryCheckListener implements Preference.OnPreferenceChangeListener {
    public final DeviceSettingsActivity.HomeSettingsFragment fragment;

    public BatteryCheckListener(DeviceSettingsActivity.HomeSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false keeps the preference at its old value, so the switch does not flip while
        // connections are disabled.
        boolean consumed = false;
        if (Preferences.isThbGattEnabled()) {
            DeviceRecord device = DeviceSettingsActivity.device;
            device.gson.battCheck = (Boolean) newValue;
            DeviceSettingsActivity.saveDevice(device);
            consumed = true;
        } else {
            Context ctx = this.fragment.requireActivity();
            Dialogs.warn(0, ctx, ctx.getString(R.string.warn_conn_disabled)).show();
        }
        return consumed;
    }
}
