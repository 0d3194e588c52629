/*
 * Abstract transport task with start and stop, inheriting handler and tag.
 */
package transport;

public abstract class PollingTask extends TransportBase {
  public abstract void start();
  public abstract void stop();
}
