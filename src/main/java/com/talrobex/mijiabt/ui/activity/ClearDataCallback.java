/*
 * Turns the outcome of a clear-data write into a dialog on the home settings screen, unless that
 * screen's fragment has been detached by then.
 */
package com.talrobex.mijiabt.ui.activity;

import com.talrobex.mijiabt.R;


import app.ble.exception.BleException;
import transport.FrameReader;
import app.dialog.Dialogs;

/**
 * Shows the "data cleared" message once the device answers, and the unknown error when the write
 * fails.
 */
public final class ClearDataCallback extends FrameReader {

    /**
     * Checked with isAdded before each dialog, since a detached fragment has no activity to show
     * one in.
     */
    public final DeviceSettingsActivity.HomeSettingsFragment fragment;

    public ClearDataCallback(DeviceSettingsActivity.HomeSettingsFragment settingsPanel) {
        this.fragment = settingsPanel;
    }

    @Override
    public final void onWriteFailure(BleException bleException) {
        if (fragment.isAdded()) {
            Dialogs.showError(fragment.getActivity(), R.string.unknown_error);
        }
    }

    @Override
    public final void onWriteSuccess(int start, int end, byte[] bArr) {
        if (fragment.isAdded()) {
            Dialogs.showMessage(fragment.getActivity(), R.string.data_cleared);
        }
    }
}
