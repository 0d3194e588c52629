/*
 * Transport contract to write raw bytes and send a BleException.
 */
package transport;

import app.ble.exception.BleException;

public abstract class PacketSink extends TransportBase {
  public abstract void write(byte[] data);
  public abstract void send(BleException BleException);
}
