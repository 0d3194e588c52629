package lifecycle;

/**
 * ReportFragment forwards activity events to the registry returned here.
 */
public interface LifecycleOwner {
  /**
   * Returns the Lifecycle of the provider.
   *
   * @return The lifecycle of the provider.
   */
  LifecycleRegistry getLifecycle();
}
