package app.bluetooth.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;
import com.talrobex.mijiabt.ui.activity.CredentialsWatcher;

import app.util2.Preferences;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final DeviceSettingsActivity.HomeSettingsFragment fragment;
    public final EditText modeSpinner;
    public final EditText passField;
    public final Preference preference;
    public final Spinner resultField;
    public final EditText usernameField;

    public DialogShowListener(DeviceSettingsActivity.HomeSettingsFragment fragment, AlertDialog dialog, EditText usernameField, EditText passField, Preference preference, EditText modeSpinner, Spinner resultField) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.usernameField = usernameField;
        this.passField = passField;
        this.preference = preference;
        this.modeSpinner = modeSpinner;
        this.resultField = resultField;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialog) {
        Button connButton = this.dialog.getButton(-3);
        CredentialsWatcher watcher = new CredentialsWatcher(connButton, this.usernameField, this.passField);
        this.passField.addTextChangedListener(watcher);
        this.usernameField.addTextChangedListener(watcher);
        this.passField.setText(Preferences.getDefaultPreferences().getString("usr", null));
        this.usernameField.setText(Preferences.getDefaultPreferences().getString("pwd", null));
        connButton.setOnClickListener(new VpnConnectListener(this.fragment, this.preference, R.string.warn_vpn, this.modeSpinner, this.passField, this.usernameField, this.resultField));
    }
}
