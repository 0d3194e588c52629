// Stand-in for the rarepebble colour picker's preference (not served here): a colour setting whose
// dialog is the ColorPickerView stand-in; OK stores the picked colour as an int under its key.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

public class ColorPreference extends DialogPreference {
    private int defaultColor;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        defaultColor = (Integer) defaultValue;
    }

    public void showDialog(PreferenceFragmentCompat fragment, int requestCode) {
        final ColorPickerView picker = new ColorPickerView(getContext(), null);
        picker.setColor(getPersistedInt(defaultColor));
        new AlertDialog.Builder(getContext())
                .setTitle(getDialogTitle() == null ? getTitle() : getDialogTitle())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int color = picker.getColor();
                    if (callChangeListener(color)) {
                        persistInt(color);
                        notifyChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
