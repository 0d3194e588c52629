package lifecycle;

/**
 * Older form of {@link LifecycleOwner} whose registry is fetched through
 * {@link #getLifecycleRegistry()}.
 */
@Deprecated
public interface LegacyLifecycleOwner extends LifecycleOwner {

  /**
   * ReportFragment checks this first and then uses this registry, never getLifecycle().
   */
  LifecycleRegistry getLifecycleRegistry();
}
