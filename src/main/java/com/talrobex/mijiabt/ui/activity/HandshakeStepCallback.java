/*
 * Receives notifications that EcdhHandshakeCallback subscribes on serviceUuidA/serviceUuidB.
 * Incoming data and errors cause no action. When the channel closes, it either ends the connect at
 * once, if the parent's skipHandshake is set, or sends the two-byte frame 00 FF through
 * writeCharacteristic and lets a SyncFrameReader handle the reply.
 */
package com.talrobex.mijiabt.ui.activity;

import app.ble.exception.BleException;
import app.bluetooth.device.BluetoothDeviceHolder;
import transport.ByteChannel;

import java.util.Objects;

public final class HandshakeStepCallback
  extends ByteChannel {

  public final EcdhHandshakeCallback parent;
  public final BluetoothDeviceHolder connection;

  public HandshakeStepCallback(EcdhHandshakeCallback parent, BluetoothDeviceHolder connection) {
    this.parent = parent;
    this.connection = connection;
  }

  @Override
  public void write(byte[] data) {
  }

  @Override
  public void send(BleException exception) {
    int debug = DeviceSettingsActivity.HomeSettingsFragment.DEBUG;
    Objects.toString(exception);
  }

  @Override
  public void close() {
    int debug = DeviceSettingsActivity.HomeSettingsFragment.DEBUG;
    EcdhHandshakeCallback parent = this.parent;
    if (parent.skipHandshake) {
      // A null lock is passed here, unlike the retry path in onDeviceReady, which passes the
      // fragment's lock.
      DeviceSettingsActivity.HomeSettingsFragment.finishConnect(parent.activity, null);
    } else {
      EcdhHandshakeCallback.writeCharacteristic(
          this.connection,
          new byte[] {(byte) 0, (byte) 255},
          new SyncFrameReader(this.parent, this.connection));
    }
  }
}
