/*
 * After an auth token task finishes with a non-empty result, the fragment's chosen account is
 * stored as the e-mail alert's sender address and shown in the sender preference, and the edited
 * device is saved.
 */
package com.talrobex.mijiabt.ui.activity;

import android.text.TextUtils;

import com.talrobex.mijiabt.data.model.gson.GsonAlertEmail;

public final class DeviceSettingsActivity$AlertSettingsFragment$1 extends DeviceSettingsActivity.AlertSettingsFragment.AuthTokenTask
{
    public final DeviceSettingsActivity.AlertSettingsFragment fragment;

    @Override
    public final void onPostExecute(Object o)
    {
        String s = (String) o;
        super.onPostExecute(s);
        // A null or empty result leaves the alert, the preference and the stored device unchanged.
        if(!TextUtils.isEmpty(s))
        {
            // The fragment's alert is cast to GsonAlertEmail, so this path expects an e-mail
            // alert.
            String authAccount = ((GsonAlertEmail) fragment.alert).fromAddress = fragment.authAccount;
            fragment.emailSenderPref.Ƕ(authAccount);
            DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
        }
    }

    public DeviceSettingsActivity$AlertSettingsFragment$1(DeviceSettingsActivity.AlertSettingsFragment alertsettingsfragment)
    {
        alertsettingsfragment.super();
        fragment = alertsettingsfragment;
    }
}
