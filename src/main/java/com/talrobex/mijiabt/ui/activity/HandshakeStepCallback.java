package com.talrobex.mijiabt.ui.activity;

import app.ble.exception.BleException;
import com.clj.fastble.data.BleDevice;
import transport.ByteChannel;


/**
 * Subscription callback for the path without the ebe0ccb0 service; incoming data is ignored and
 * only onNotifySuccess moves on.
 */
public final class HandshakeStepCallback
  extends ByteChannel {

  public final EcdhHandshakeCallback parent;
  public final BleDevice connection;

  public HandshakeStepCallback(EcdhHandshakeCallback parent, BleDevice connection) {
    this.parent = parent;
    this.connection = connection;
  }

  @Override
  public void onCharacteristicChanged(byte[] data) {
  }

  @Override
  public void onNotifyFailure(BleException exception) {
    DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(parent.fragment, exception);
  }

  @Override
  public void onNotifySuccess() {
    EcdhHandshakeCallback parent = this.parent;
    // An activation alone ends here: the connect is finished with no error.
    if (parent.activateOnly) {
      DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(parent.fragment, null);
    } else {
      // Otherwise the {0x00, 0xFF} frame is sent and the reply is read by SyncFrameReader.
      EcdhHandshakeCallback.writeCharacteristic(
          this.connection,
          new byte[] {(byte) 0, (byte) 255},
          new SyncFrameReader(this.parent, this.connection));
    }
  }
}
