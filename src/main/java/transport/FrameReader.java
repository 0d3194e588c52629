package transport;

import app.ble.exception.BleException;

public abstract class FrameReader extends TransportBase {
  public abstract void onWriteFailure(BleException exception);
  /**
   * onWriteSuccess is given a start, a size and the packet they apply to.
   */
  public abstract void onWriteSuccess(int start, int size, final byte[] packet);
}
