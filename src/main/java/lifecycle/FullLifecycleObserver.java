package lifecycle;

/**
 * Receives every event through one callback, together with its source.
 */
public interface FullLifecycleObserver extends LifecycleObserver {

  /**
   * Called when the state of observed {@link LifecycleOwner} changed.
   *
   * @param source The source of the event.
   * @param event The event.
   */
  void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
