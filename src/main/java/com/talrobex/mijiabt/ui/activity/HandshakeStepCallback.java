package com.talrobex.mijiabt.ui.activity;

import app.ble.exception.BleException;
import com.clj.fastble.data.BleDevice;
import transport.ByteChannel;

import java.util.Objects;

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
    int debug = DeviceSettingsActivity.HomeSettingsFragment.UNSET_VALUE;
    Objects.toString(exception);
    DeviceSettingsActivity.HomeSettingsFragment.onClockSyncFinished(parent.activity, exception);
  }

  @Override
  public void onNotifySuccess() {
    int debug = DeviceSettingsActivity.HomeSettingsFragment.UNSET_VALUE;
    EcdhHandshakeCallback parent = this.parent;
    // When skipping the handshake the connect is finished with a null lock.
    if (parent.skipHandshake) {
      DeviceSettingsActivity.HomeSettingsFragment.onClockSyncFinished(parent.activity, null);
    } else {
      // Otherwise the {0x00, 0xFF} frame is sent and the reply is read by SyncFrameReader.
      EcdhHandshakeCallback.writeCharacteristic(
          this.connection,
          new byte[] {(byte) 0, (byte) 255},
          new SyncFrameReader(this.parent, this.connection));
    }
  }
}
