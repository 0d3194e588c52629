package com.talrobex.mijiabt.ui.activity;

import com.clj.fastble.data.BleDevice;

import java.util.Iterator;
import java.util.concurrent.Future;

import app.ble.exception.BleException;
import app.ota.OtaStatus;
import transport.FrameReader;

/**
 * Sends the queued OTA frames of the parent one at a time: each confirmed write sends the next
 * frame and moves the progress dialog. A cancel or a failed write ends the flash with an error,
 * the last confirmed frame with success.
 */
public final class SyncFrameReader extends FrameReader {
    public final EcdhHandshakeCallback parent;
    public final BleDevice connection;
    private final Iterator frames;
    private int sent;

    public SyncFrameReader(EcdhHandshakeCallback parent, BleDevice connection) {
        this.parent = parent;
        this.connection = connection;
        this.frames = parent.checksumTasks.iterator();
    }

    @Override
    public void onWriteSuccess(int start, int size, byte[] packet) {
        DeviceSettingsActivity.HomeSettingsFragment fragment = parent.fragment;
        if (OtaStatus.cancelled) {
            DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(fragment, fragment.lock);
            return;
        }
        if (!frames.hasNext()) {
            DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(fragment, null);
            return;
        }
        byte[] frame;
        try {
            frame = (byte[]) ((Future) frames.next()).get();
        } catch (Exception e) {
            DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(fragment, e);
            return;
        }
        sent++;
        fragment.progressDialog.setProgress(sent * 100 / parent.checksumTasks.size());
        EcdhHandshakeCallback.writeCharacteristic(connection, frame, this);
    }

    @Override
    public void onWriteFailure(BleException exception) {
        DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(parent.fragment, exception);
    }
}
