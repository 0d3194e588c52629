/*
 * Finishes setting up the cloud login dialog once it is shown: it wires a credentials watcher to
 * the neutral button, prefills the user and password fields from saved preferences, and installs
 * the click handler that starts the login.
 */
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
    public final EditText keyField;
    public final EditText userField;
    public final Preference preference;
    public final Spinner serverSpinner;
    public final EditText passwordField;

    public DialogShowListener(DeviceSettingsActivity.HomeSettingsFragment fragment, AlertDialog dialog, EditText passwordField, EditText userField, Preference preference, EditText keyField, Spinner serverSpinner) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.userField = userField;
        this.preference = preference;
        this.keyField = keyField;
        this.serverSpinner = serverSpinner;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialog) {
        // An AlertDialog's buttons exist only after it is shown, which is why this setup runs in
        // onShow rather than when the dialog is built.
        Button connButton = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        CredentialsWatcher watcher = new CredentialsWatcher(connButton, this.passwordField, this.userField);
        // One watcher listens to both fields, so edits in either field reach it together with the
        // button.
        this.userField.addTextChangedListener(watcher);
        this.passwordField.addTextChangedListener(watcher);
        // The text is set after the watcher is attached, so prefilled values trigger it too; a
        // missing key sets null, which leaves the field empty.
        this.userField.setText(Preferences.getDefaultPreferences().getString("usr", null));
        this.passwordField.setText(Preferences.getDefaultPreferences().getString("pwd", null));
        connButton.setOnClickListener(new VpnConnectListener(this.fragment, this.preference, R.string.warn_vpn, this.keyField, this.userField, this.passwordField, this.serverSpinner));
    }
}
