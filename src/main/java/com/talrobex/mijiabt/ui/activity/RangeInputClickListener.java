/*
 * Reads user-entered temperature and humidity offsets from two fields into the static current
 * device, and saves the device when at least one field parses.
 */
package com.talrobex.mijiabt.ui.activity;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Обработка ввода значений
 */
public final class RangeInputClickListener implements DialogInterface.OnClickListener {
    public final EditText humOffsetField;
    public final EditText tempOffsetField;

    public RangeInputClickListener(EditText tempOffsetField, EditText humOffsetField) {
        this.tempOffsetField = tempOffsetField;
        this.humOffsetField = humOffsetField;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean parsed = false;

        Float tempOffset = null;
        Float humOffset = null;

        try {
            // The first comma becomes a dot, so "1,5" reads as 1.5; empty or unparsable text is
            // caught and leaves that offset unchanged.
            tempOffset = Float.parseFloat(tempOffsetField.getText().toString().replaceFirst(",", "."));
        } catch (Exception e) {
        }

        if (tempOffset != null) {
            parsed = true;
            DeviceSettingsActivity.device.offsetTemp = tempOffset;
        }

        try {
            humOffset = Float.parseFloat(humOffsetField.getText().toString().replaceFirst(",", "."));
        } catch (Exception e2) {
        }

        if (humOffset != null) {
            parsed = true;
            DeviceSettingsActivity.device.offsetHum = humOffset;
        }

        // The fields are independent: a valid humidity with an invalid temperature still updates
        // and saves the humidity.
        if (parsed) DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
    }
}
