/*
 * Periodic tick for an AutoScroller. Each run adds the timer's period to its elapsed time. Once
 * elapsed reaches a positive delay, a visible container records the current ad's time and switches
 * to the AdMob banner, and the run cancels its own scheduled future.
 */
package com.talrobex.houseads;

import android.util.Log;
import android.view.View;

public final class TickRunnable implements Runnable {
    public final ScheduledTimer task;

    public TickRunnable(ScheduledTimer task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The cast throws ClassCastException if the timer is not an AutoScroller.
        AutoScroller scroller = (AutoScroller) task;
        Log.d("MyAdContainerViewVP", "onTick " + scroller.elapsed);
        // Example: with a period of 15000 and a delay of 60000, the fourth run reaches the limit.
        long elapsed = task.elapsed += task.period;
        // A delay of zero or less turns off the cutoff, so the ticks only add up time.
        if (task.delay > 0 && elapsed >= task.delay) {
            MyAdContainerViewVP view = scroller.container;
            if (view.getVisibility() == View.VISIBLE) {
                // record the time of the current ad and switch to the AdMob banner
                MyAdContainerViewVP.recordImpression(view,
                        view.pager.getCurrentItem() % MyAdContainerViewVP.getAdsOf(view).size(),
                        view.adTimer.elapsed);
                view.adTimer = null;
                view.loadAdmobView();
            }
            // The future is cancelled even when the view is hidden, so a hidden container stops
            // ticking without switching to the banner.
            task.future.cancel(false);
        }
    }
}
