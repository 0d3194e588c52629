/*
 * Handles clicks on the ThingSpeak enable box. Turning it on needs a stored channel and key.
 * Without them, the box is unchecked and a message is shown; with them, it is still unchecked
 * before checkKey(true) runs. Any other click disables ThingSpeak in the device's stored settings
 * and saves the device.
 */
package com.talrobex.mijiabt.ui.activity;

import androidx.preference.Preference;

import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

import app.dialog.Dialogs;

public final class ThingSpeakPreferenceListener implements Preference.OnPreferenceClickListener {
    public final DeviceSettingsActivity.ThingSpeakSettingsFragment owner;

    public ThingSpeakPreferenceListener(DeviceSettingsActivity.ThingSpeakSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (owner.enablePref.isChecked() && !owner.enabled) {
            GsonDb gsonDb = DeviceSettingsActivity.device.gson;
            if (gsonDb == null || !gsonDb.getThingSpeak().hasChannel() || !DeviceSettingsActivity.device.gson.getThingSpeak().hasKey()) {
                owner.enablePref.setChecked(false);
                Dialogs.showMessage(owner.getActivity(), R.string.thingspeak_data_need);
            } else {
                owner.enablePref.setChecked(false);

                owner.checkKey(true);
            }
        } else {
            DeviceSettingsActivity.device.gson.getThingSpeak().enabled = false;
            DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
        }
        // Returning true tells the preference that the click was handled.
        return true;
    }
}
