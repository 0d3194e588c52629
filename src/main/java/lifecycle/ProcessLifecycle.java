package lifecycle;

import android.os.Handler;

/**
 * {@link LifecycleOwner} for the whole application process.
 * {@link Lifecycle.Event#ON_PAUSE} and {@link Lifecycle.Event#ON_STOP} are dispatched from a
 * delayed task once no activity is resumed or started any more.
 */
public final class ProcessLifecycle implements LifecycleOwner {

  public final static ProcessLifecycle INSTANCE = new ProcessLifecycle();

  public final LifecycleRegistry registry = new LifecycleRegistry(this);
  /**
   * Not set here; it must be assigned before any pause is posted.
   */
  public Handler handler;
  /**
   * Counts of started and resumed activities, kept by ReportFragment and FragmentCallbacks.
   */
  public int startedCount = 0;
  public int resumedCount = 0;
  /**
   * Indicates that ON_PAUSE was dispatched
   */
  public boolean pauseSent = true;
  /**
   * Indicates that ON_STOP was dispatched
   */
  public boolean stopSent = true;
  /**
   * Runs 700 ms after the last resumed activity pauses: ON_PAUSE if none resumed since, then
   * ON_STOP if none is started.
   */
  public final Runnable delayedPauseTask = new Runnable() {
    @Override public void run() {
      if (resumedCount == 0) {
        pauseSent = true;
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
      }
      if (startedCount == 0 && pauseSent) {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        stopSent = true;
      }
    }
  };

  public final ReportFragment.Listener activityCallbacks =
      new ReportFragment.Listener() {
      };

  @Override public LifecycleRegistry getLifecycle() {
    return registry;
  }
}
