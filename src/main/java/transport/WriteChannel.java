/*
 * Transport contract to connect, write bytes and close, inheriting handler and tag.
 */
package transport;

public abstract class WriteChannel extends TransportBase {
  public abstract void connect();
  public abstract void write(byte[] data);
  public abstract void close();
}
