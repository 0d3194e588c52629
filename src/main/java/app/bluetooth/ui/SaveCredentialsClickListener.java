package app.bluetooth.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.preference.Preference;

import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

/**
 * OK of the bind-key editor: stores the typed key in the device record and shows it in the key's
 * summary, and keeps the cloud user and password for the next fetch (DialogClickHandler kind 1).
 */
public final class SaveCredentialsClickListener implements DialogInterface.OnClickListener {
    public final DeviceSettingsActivity.HomeSettingsFragment fragment;
    public final Preference preference;
    public final EditText keyField;
    public final EditText userField;
    public final EditText passField;

    public SaveCredentialsClickListener(DeviceSettingsActivity.HomeSettingsFragment fragment, Preference preference, EditText keyField, EditText userField, EditText passField) {
        this.fragment = fragment;
        this.preference = preference;
        this.keyField = keyField;
        this.userField = userField;
        this.passField = passField;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        DeviceSettingsActivity.device.gson.bindKey = this.keyField.getText().toString().trim();
        DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
        this.fragment.updateKeySummary();
        new DialogClickHandler(1, this.userField.getText(), this.passField.getText()).onClick(dialog, which);
    }
}
