/*
 * Abstract transport task with begin and finish, inheriting handler and tag.
 */
package transport;

public abstract class TimedTask extends TransportBase {

  public abstract void begin();
  public abstract void finish();
}
