/*
 * Dialog button handler that removes the current device, identified by the upper-case MAC of the
 * static DeviceSettingsActivity.device, using the fragment's activity; which button was pressed is
 * ignored.
 */
package com.talrobex.mijiabt.ui.activity;

import android.content.DialogInterface;

public final class DeviceSettingsClickListener implements DialogInterface.OnClickListener {

    public final DeviceSettingsActivity.DatabaseSettingsFragment fragment;

    public DeviceSettingsClickListener(DeviceSettingsActivity.DatabaseSettingsFragment deviceSettingsFragment) {
        this.fragment = deviceSettingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DeviceSettingsActivity.removeDevice(fragment.requireActivity(), DeviceSettingsActivity.device.getMacUpper());
    }
}
