package transport;

import app.ble.exception.BleException;

/**
 * FastBle's BleReadCallback: the value read, or why the read failed.
 */
public abstract class PacketSink extends TransportBase {
  public abstract void onReadSuccess(byte[] data);
  public abstract void onReadFailure(BleException exception);
}
