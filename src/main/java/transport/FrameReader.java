/*
 * Transport contract to receive a BleException and write a range given start, size and packet.
 */
package transport;

import app.ble.exception.BleException;

public abstract class FrameReader extends TransportBase {
  public abstract void receive(BleException BleException);
  public abstract void writeRange(int start, int size, final byte[] packet);
}
