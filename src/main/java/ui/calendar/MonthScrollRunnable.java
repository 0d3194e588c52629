/*
 * Scrolls a calendar picker's list to a stored month position when the runnable is run, for
 * example after being posted to a view.
 */
package ui.calendar;

import androidx.recyclerview.widget.RecyclerView;

import com.savvi.rangedatepicker.CalendarPickerView;

/** Runnable that scrolls the calendar view to a month position. */
public final class MonthScrollRunnable implements Runnable {
  public final CalendarPickerView view;
  public final int position;
  public final boolean smoothScroll;

  public MonthScrollRunnable(CalendarPickerView view, int position) {
    this.view = view;
    this.position = position;
    // The constructor always sets this to false, so run takes the scrollToPosition branch.
    this.smoothScroll = false;
  }

  @Override
  public final void run() {
    // The CalendarPickerView is used through its RecyclerView scroll methods.
    RecyclerView recyclerView = this.view;
    if (this.smoothScroll) {
      recyclerView.smoothScrollToPosition(this.position);
    } else {
      // Jumps straight to the position with no animation.
      recyclerView.scrollToPosition(this.position);
    }
  }
}
