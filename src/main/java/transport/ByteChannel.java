package transport;

import app.ble.exception.BleException;

/**
 * FastBle's BleNotifyCallback: the subscription taken or refused, then each notified value.
 */
public abstract class ByteChannel extends TransportBase {
  public abstract void onCharacteristicChanged(byte[] data);
  public abstract void onNotifyFailure(BleException exception);
  public abstract void onNotifySuccess();
}
