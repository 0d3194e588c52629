package lifecycle;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Defines an object that has an Android Lifecycle, with its states and events.
 *
 * @see ProcessLifecycle
 */
public abstract class Lifecycle {
  public Lifecycle() {
    new AtomicReference<>();
  }

  /**
   * Lifecycle states.
   */
  public enum State {
    /**
     * Order runs from DESTROYED up to RESUMED; reordering changes each ordinal().
     */
    DESTROYED,

    INITIALIZED,

    CREATED,

    STARTED,

    RESUMED
  }

  /**
   * Lifecycle events.
   *
   * @see LifecycleOwner
   * @see LifecycleObserver
   */
  public enum Event {
    /**
     * Constant for onCreate event of the {@link LifecycleOwner}.
     */
    ON_CREATE,
    /**
     * Constant for onStart event of the {@link LifecycleOwner}.
     */
    ON_START,
    /**
     * Constant for onResume event of the {@link LifecycleOwner}.
     */
    ON_RESUME,
    /**
     * Constant for onPause event of the {@link LifecycleOwner}.
     */
    ON_PAUSE,
    /**
     * Constant for onStop event of the {@link LifecycleOwner}.
     */
    ON_STOP,
    /**
     * Constant for onDestroy event of the {@link LifecycleOwner}.
     */
    ON_DESTROY,
    /**
     * Matches no single callback; ReportFragment never dispatches it.
     */
    ON_ANY
  }
}
