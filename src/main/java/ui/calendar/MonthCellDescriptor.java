/*
 * Describes one calendar day cell: its date, whether it falls in the current month, whether it is
 * today, selectable, selected or highlighted, an int value, and its position in a selected range.
 * The date, current-month, today and selectable flags and the value are final. Selection,
 * highlight, deactivated, faded and range state can change after construction.
 */
package ui.calendar;

import java.util.Date;

/** Designated container for Month date and status.  */
public final class MonthCellDescriptor {
  public final Date date;

  public final boolean isCurrentMonth;
  public final boolean isToday;

  public boolean isSelected;
  public final boolean isSelectable;
  public boolean isHighlighted;
  public boolean isDeactivated;
  public boolean isFaded;

  public RangeState rangeState;
  public final int value;

  /**
   * isDeactivated and isFaded are not constructor parameters, so they start false.
   */
  public MonthCellDescriptor(Date date, boolean isCurrentMonth, boolean isSelectable,
                             boolean isSelected, boolean isToday, boolean isHighlighted, int value, RangeState rangeState) {
    this.date = date;
    this.isCurrentMonth = isCurrentMonth;
    this.isSelectable = isSelectable;
    this.isHighlighted = isHighlighted;
    this.isSelected = isSelected;
    this.isToday = isToday;
    this.value = value;
    this.rangeState = rangeState;
  }

  @Override
  public final String toString() {
    return "MonthCellDescriptor{"
        + "date="
        + date
        + ", value="
        + value
        + ", isCurrentMonth="
        + isCurrentMonth
        + ", isSelected="
        + isSelected
        + ", isToday="
        + isToday
        + ", isSelectable="
        + isSelectable
        + ", isHighlighted="
        + isHighlighted
        + ", rangeState="
        + rangeState
        + "isDeactivated="
        + isDeactivated
        + '}';
  }
}
