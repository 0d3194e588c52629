package ui.calendar;

/**
 * Indicating whether {@link MonthCellDescriptor} is in a range, and which position it is.
 */
public enum RangeState {
  /**
   * NONE marks a cell outside any range; FIRST and LAST mark its two ends.
   */
  NONE,
  FIRST,
  MIDDLE,
  LAST;
}
