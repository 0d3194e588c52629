/*
 * Drives one sensor connection for a data sync: once connected it subscribes to the ebe0ccbc
 * characteristic with a SensorDataCallback that holds this listener, and on disconnect it reports
 * the result. With showResult set it shows the ok and nok tallies, then asks whether to mark the
 * data, and the yes button gets a DialogClickHandler holding this listener and the device. Without
 * showResult it reconnects at once with a WriteIntCallback that writes count to the device. A zero
 * count or a detached fragment ends the flow quietly.
 */
package com.talrobex.mijiabt.ui.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.talrobex.mijiabt.R;

import androidx.appcompat.app.AlertDialog;

import com.clj.fastble.data.BleDevice;
import app.bluetooth.ui.DialogClickHandler;
import app.ble.exception.BleException;
import com.clj.fastble.BleManager;
import app.ui.ViewTypes;
import app.dialog.Dialogs;
import transport.GattListener;


/**
 * Listener for a sensor data sync; count and the ok/nok tallies are read when the sync completes
 * in onDisConnected.
 */
public final class DataSyncCallback
  extends GattListener {

  public final DeviceSettingsActivity.HomeSettingsFragment fragment;
  public final Handler handler;
  public final boolean showResult;
  public final BleDevice connection;
  /**
   * Number of records synced; zero or a negative value means nothing is shown and nothing is
   * written back on disconnect.
   */
  public int count;
  public int okCount = 0;
  public int nokCount = 0;

  public DataSyncCallback(DeviceSettingsActivity.HomeSettingsFragment fragment, Handler handler,
                          boolean showResult, BleDevice connection) {
    this.fragment = fragment;
    this.handler = handler;
    this.showResult = showResult;
    this.connection = connection;
  }

  @Override
  public void onDisConnected() {
    // A detached fragment has no activity to host dialogs, so the disconnect is ignored.
    if (!this.fragment.isAdded()) {
      return;
    }
    this.fragment.progressDialog.dismiss();
    int count = this.count;
    if (count <= 0) {
      return;
    }
    if (this.showResult) {
      // The ok figure is okCount minus nokCount: with okCount 10 and nokCount 2 the text starts
      // "Ok: 8", and the nok part with 2 is added only because nokCount is above zero.
      String s = "Ok: " + (okCount - nokCount);
      if (nokCount > 0) {
        s = ViewTypes.join(s, ", nok: ").append(nokCount).toString();
      }

      Dialogs.showMessage(0, this.fragment.getActivity(), s);

      AlertDialog.Builder builder =
          new AlertDialog.Builder(this.fragment.requireActivity());
      builder.setMessage(R.string.data_sync_mark);
      builder.setNegativeButton(android.R.string.no, null);
      builder.setPositiveButton(android.R.string.yes,
                                new DialogClickHandler(3, this, this.connection));
      builder.create().show();

    } else {
      DeviceSettingsActivity.HomeSettingsFragment fragment = this.fragment;
      // count is carried into the reconnect, where WriteIntCallback writes it as a little-endian
      // int.
      GattListener listener = new WriteIntCallback(fragment, count);
      BleManager.getInstance().connect(this.connection, listener);
    }
  }

  @Override
  public void onConnectSuccess(final BleDevice connection, BluetoothGatt gatt) {
    BleManager.getInstance().notify(connection,
                                            "ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6",
                                            "EBE0CCBC-7A0A-4B0C-8A1A-6FF2997DA3A6",
                                            new SensorDataCallback(this, connection, gatt));
  }

  @Override
  public void onConnectFail(BleException exception) {
    if (this.fragment.isAdded()) {
      // Unlike onDisConnected, the error dialog uses the activity held in
      // DeviceSettingsActivity.activityRef rather than the fragment's own.
      this.fragment.progressDialog.dismiss();
      Dialogs.showError(DeviceSettingsActivity.activityRef.get(), R.string.unknown_error);
    }
  }

  @Override
  public void onStartConnect() {
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                    int status) {
    super.onCharacteristicWrite(gatt, characteristic, status);
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    super.onConnectionStateChange(gatt, status, newState);
  }
}
