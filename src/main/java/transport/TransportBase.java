/*
 * Base giving transport subclasses a mutable Android Handler and tag string.
 */
package transport;

import android.os.Handler;

public abstract class TransportBase {
  public Handler handler;
  public String tag;
}
