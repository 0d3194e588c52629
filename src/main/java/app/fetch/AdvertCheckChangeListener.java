package app.fetch;

import androidx.preference.Preference;

import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

/**
 * Change listener of the device settings switches that only store their value; kind 28 is the
 * background advertisement check.
 */
public final class AdvertCheckChangeListener implements Preference.OnPreferenceChangeListener {
    public final int kind;

    public AdvertCheckChangeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        DeviceSettingsActivity.device.gson.advCheck = (Boolean) newValue;
        DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
        return true;
    }
}
