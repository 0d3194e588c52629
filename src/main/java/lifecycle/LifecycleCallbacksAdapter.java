/*
 * Empty implementations of every activity lifecycle callback, so subclasses override only what
 * they need.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
  @Override public void onActivityCreated(Activity activity, Bundle bundle) {

  }

  /**
   * Started, resumed and destroyed are final, so no subclass can react to them; the other
   * callbacks stay overridable.
   */
  @Override public final void onActivityStarted(Activity activity) {
  }

  @Override public final void onActivityResumed(Activity activity) {
  }

  @Override public void onActivityPaused(Activity activity) {
  }

  @Override public void onActivityStopped(Activity activity) {
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
  }

  @Override public final void onActivityDestroyed(Activity activity) {
  }
}
