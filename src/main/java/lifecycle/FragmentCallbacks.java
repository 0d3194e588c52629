/*
 * Activity callbacks that drive ProcessLifecycle's shared counters. They give each activity's
 * report fragment the process listener, schedule a delayed pause check when the last resumed
 * activity pauses, and send ON_STOP when the last started one stops after a pause.
 */
package lifecycle;

import android.app.Activity;
import android.os.Bundle;

public final class FragmentCallbacks extends LifecycleCallbacksAdapter {
  public final ProcessLifecycle owner;

  public FragmentCallbacks(ProcessLifecycle owner) {
    this.owner = owner;
  }

  @Override public void onActivityCreated(Activity activity,
      Bundle savedInstanceState) {
    ReportFragment reportFragment = ((ReportFragment) activity.getFragmentManager()
        .findFragmentByTag(ReportFragment.REPORT_FRAGMENT_TAG));
    reportFragment.listener = owner.activityCallbacks;
  }

  @Override public void onActivityPaused(Activity activity) {
    owner.resumedCount--;
    if (owner.resumedCount == 0) {
      // The delay lets a quick resume cancel the task before ON_PAUSE goes out.
      owner.handler.postDelayed(owner.delayedPauseTask, 700L);
    }
  }

  @Override public void onActivityStopped(Activity activity) {
    owner.startedCount--;
    if (owner.startedCount == 0 && owner.pauseSent) {
      owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
      owner.stopSent = true;
    }
  }
}
