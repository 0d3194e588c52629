/*
 * Handles changes to the enable preference of the ThingSpeak settings fragment. When enablePref's
 * ཊ flag is set and the fragment is not yet enabled, the device's GsonDb must hold both a channel
 * and a key. Missing data resets the preference through 㯪 and shows a message. Otherwise the
 * preference is also reset and checkKey(true) is called. Every other case clears the stored
 * enabled flag.
 */
package com.talrobex.mijiabt.ui.activity;

import androidx.preference.Preference;

import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

import util.Dialogs;

public final class ThingSpeakPreferenceListener implements Preference.u15a5_2 {
    public final DeviceSettingsActivity.ThingSpeakSettingsFragment owner;

    public ThingSpeakPreferenceListener(DeviceSettingsActivity.ThingSpeakSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void 㗉(Preference preference) {
        if (owner.enablePref.ཊ && !owner.enabled) {
            GsonDb gsonDb = DeviceSettingsActivity.device.gsonDb;
            // A null gsonDb counts as missing data and is checked before either getter runs.
            if (gsonDb == null || !gsonDb.getThingSpeak().hasChannel() || !DeviceSettingsActivity.device.gsonDb.getThingSpeak().hasKey()) {
                owner.enablePref.㯪(false);
                Dialogs.showMessage(owner.getActivity(), R.string.thingspeak_data_need);
            } else {
                owner.enablePref.㯪(false);

                owner.checkKey(true);
            }
        } else {
            // This branch covers both the flag being off and the fragment already being enabled.
            DeviceSettingsActivity.device.gsonDb.getThingSpeak().enabled = false;
        }
    }
}
