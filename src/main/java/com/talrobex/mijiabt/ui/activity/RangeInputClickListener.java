package com.talrobex.mijiabt.ui.activity;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Обработка ввода значений
 */
public final class RangeInputClickListener implements DialogInterface.OnClickListener {
    public final EditText maxField;
    public final EditText minField;

    public RangeInputClickListener(EditText editText, EditText editText2) {
        this.minField = editText;
        this.maxField = editText2;
    }

    /**
     * Each field is parsed on its own. A blank or unparsable field leaves the stored value
     * unchanged.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean parsed = false;

        Float minVal = null;
        Float maxVal = null;

        try {
            // Only the first comma becomes a dot, so "21,5" parses as 21.5.
            minVal = Float.parseFloat(minField.getText().toString().replaceFirst(",", "."));
        } catch (Exception e) {
        }

        if (minVal != null) {
            parsed = true;
            DeviceSettingsActivity.device.offsetTemp = minVal;
        }

        try {
            maxVal = Float.parseFloat(maxField.getText().toString().replaceFirst(",", "."));
        } catch (Exception e2) {
        }

        if (maxVal != null) {
            parsed = true;
            DeviceSettingsActivity.device.offsetHum = maxVal;
        }

        // The device is saved only when at least one value was parsed.
        if (parsed) DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
    }
}
