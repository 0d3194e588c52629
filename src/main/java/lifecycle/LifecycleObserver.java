package lifecycle;

/**
 * Marks a class as a LifecycleObserver.
 */
public interface LifecycleObserver {
}
