/*
 * Transport contract to write bytes, send a BleException, and close.
 */
package transport;

import app.ble.exception.BleException;

public abstract class ByteChannel extends TransportBase {
  public abstract void write(byte[] data);
  public abstract void send(BleException BleException);
  public abstract void close();
}
