/*
 * Relays its host activity's lifecycle events to that activity's registry. Once it has a listener,
 * it also raises the start and resume counts in the shared ProcessLifecycle, which sends ON_START
 * and ON_RESUME for the whole process. Pauses and stops are only relayed here; FragmentCallbacks
 * lowers those counts.
 */
package lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public final class ReportFragment extends Fragment {
  static final String REPORT_FRAGMENT_TAG =
      "com.sdk.appcoins_lifecycle.LifecycleDispatcher.report_fragment_tag";
  public static final int DEFAULT_ID = 0;

  public interface Listener {
  }

  /**
   * FragmentCallbacks sets this when the activity is created, and onDestroy clears it; while it is
   * null the process counters are left untouched.
   */
  public Listener listener;

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    dispatchEvent(Lifecycle.Event.ON_CREATE);
  }

  @Override public void onStart() {
    super.onStart();
    if (listener != null) {
      ProcessLifecycle processLifecycle = ProcessLifecycle.INSTANCE;
      processLifecycle.startedCount++;
      // Only the first start after a sent stop raises ON_START. A count going from 0 to 1 with
      // stopSent true sends it; going from 1 to 2 does not.
      if (processLifecycle.startedCount == 1 && processLifecycle.stopSent) {
        processLifecycle.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        processLifecycle.stopSent = false;
      }
    }
    dispatchEvent(Lifecycle.Event.ON_START);
  }

  @Override public void onResume() {
    super.onResume();
    if (listener != null) {
      ProcessLifecycle processLifecycle = ProcessLifecycle.INSTANCE;
      processLifecycle.resumedCount++;
      if (processLifecycle.resumedCount == 1) {
        if (processLifecycle.pauseSent) {
          processLifecycle.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
          processLifecycle.pauseSent = false;
        } else {
          // A pause check from the last pausing activity is still pending. Cancelling it hides the
          // brief gap, so no second ON_RESUME is sent.
          processLifecycle.handler.removeCallbacks(processLifecycle.delayedPauseTask);
        }
      }
    }
    dispatchEvent(Lifecycle.Event.ON_RESUME);
  }

  @Override public void onPause() {
    super.onPause();
    dispatchEvent(Lifecycle.Event.ON_PAUSE);
  }

  @Override public void onStop() {
    super.onStop();
    dispatchEvent(Lifecycle.Event.ON_STOP);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    dispatchEvent(Lifecycle.Event.ON_DESTROY);
    listener = null;
  }

  public final void dispatchEvent(Lifecycle.Event event) {
    Activity activity = getActivity();
    // Activities with the older registry accessor return here and are not handled again as
    // LifecycleOwner.
    if (activity instanceof LegacyLifecycleOwner) {
      ((LegacyLifecycleOwner) activity).getLifecycleRegistry()
          .handleLifecycleEvent(event);
      return;
    }

    if (activity instanceof LifecycleOwner) {
      LifecycleRegistry lifecycle =
          ((LifecycleOwner) activity).getLifecycle();
      if (lifecycle instanceof LifecycleRegistry) {
        ((LifecycleRegistry) lifecycle)
            .handleLifecycleEvent(event);
      }
    }
  }
}
