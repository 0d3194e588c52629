/*
 * Commits the range picked in an alert dialog to the current device's alert. The clicked
 * preference's key selects temperature or humidity; any other key is treated as battery, whose
 * threshold takes only minValue. The matching summary is refreshed and the device saved.
 */
package com.talrobex.mijiabt.ui.activity;

import android.content.DialogInterface;

import androidx.preference.Preference;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Обработка нажатия
 */
public final class PreferenceRangeClickListener implements DialogInterface.OnClickListener {
    public final DeviceSettingsActivity.AlertSettingsFragment fragment;
    public final Preference preference;

    public PreferenceRangeClickListener(DeviceSettingsActivity.AlertSettingsFragment alertSettings, Preference preference) {
        this.fragment = alertSettings;
        this.preference = preference;
    }

    /**
     * Rounds half-way values toward zero, working on the float's exact binary value: 2.5f gives 2,
     * -2.5f gives -2, and 2.6f gives 3.
     */
    public static int roundToInt(float f) {
        return new BigDecimal(f)
                .setScale(0, RoundingMode.HALF_DOWN)
                .intValue();
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (preference.getKey().equals(fragment.tempValuesPref.getKey())) {
            fragment.alert.temp_min = roundToInt(fragment.minValue);
            fragment.alert.temp_max = roundToInt(fragment.maxValue);

            fragment.updateTempSummary();
        } else if (preference.getKey().equals(fragment.humValuesPref.getKey())) {
            fragment.alert.hum_min = roundToInt(fragment.minValue);
            fragment.alert.hum_max = roundToInt(fragment.maxValue);

            fragment.updateHumSummary();
        } else {
            fragment.alert.bat = roundToInt(fragment.minValue);

            fragment.updateBatSummary();
        }

        // Saves the static device after any of the three branches.
        DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
    }
}
