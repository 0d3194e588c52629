/*
 * Connects to the sensor and, once connected, writes value to the ebe0ccba characteristic of the
 * ebe0ccb0 service, passing the write result to ClearDataCallback; DataSyncCallback creates it
 * with the synced count.
 */
package com.talrobex.mijiabt.ui.activity;

import android.bluetooth.BluetoothGatt;

import com.talrobex.mijiabt.R;

import app.ble.exception.BleException;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import app.dialog.Dialogs;
import transport.GattListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WriteIntCallback
  extends GattListener {

  public final DeviceSettingsActivity.HomeSettingsFragment fragment;
  public final int value;

  public WriteIntCallback(DeviceSettingsActivity.HomeSettingsFragment fragment, int value) {
    this.fragment = fragment;
    this.value = value;
  }

  @Override
  public void onDisConnected() {
  }

  @Override
  public void onConnectSuccess(final BleDevice connection, BluetoothGatt gatt) {
    DeviceSettingsActivity.HomeSettingsFragment fragment = this.fragment;
    // value is packed as four little-endian bytes: for example, 300 (0x12C) becomes 2C 01 00 00.
    BleManager.getInstance()
        .write(connection, "ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6",
                     "ebe0ccba-7a0a-4b0c-8a1a-6ff2997da3a6",
                     ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(this.value)
                         .array(), new ClearDataCallback(fragment));
  }

  @Override
  public void onConnectFail(BleException exception) {
    // The error dialog is shown only while the fragment is attached; otherwise a failed connect
    // has no visible effect.
    if (this.fragment.isAdded()) Dialogs.showError(this.fragment.getActivity(), R.string.unknown_error);
  }

  @Override
  public void onStartConnect() {
  }
}
