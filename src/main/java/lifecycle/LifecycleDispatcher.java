/*
 * Holds a process-wide attached flag and an injector that adds a report fragment under the shared
 * tag to each created activity. That fragment then relays the activity's lifecycle.
 */
package lifecycle;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LifecycleDispatcher {
  public static final AtomicBoolean attached = new AtomicBoolean(false);

  public static final class ReportFragmentInjector extends LifecycleCallbacksAdapter {

    /** Adds the report fragment to the activity unless it is already there. */
    @Override public final void onActivityCreated(Activity activity,
        Bundle savedInstanceState) {
      FragmentManager fragmentManager = activity.getFragmentManager();
      // The tag check avoids adding a second fragment when the activity already holds one.
      if (fragmentManager.findFragmentByTag(ReportFragment.REPORT_FRAGMENT_TAG) == null) {
        fragmentManager.beginTransaction()
            .add(new ReportFragment(), ReportFragment.REPORT_FRAGMENT_TAG)
            .commit();
        // Runs the commit at once so a later tag lookup for this activity finds the fragment.
        fragmentManager.executePendingTransactions();
      }
    }

    @Override public final void onActivitySaveInstanceState(Activity activity,
        Bundle outState) {
    }

    @Override public final void onActivityStopped(Activity activity) {
    }
  }
}
