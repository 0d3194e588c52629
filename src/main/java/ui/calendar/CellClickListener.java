package ui.calendar;

/**
 * The callback carries no date, only the fact that a date cell was clicked.
 */
public interface CellClickListener {

  /** Date selection happened. */
  void onDateClicked();
}
