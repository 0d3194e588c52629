/*
 * Immutable record of one calendar month that holds the month and year numbers plus a display
 * label, all printed by toString.
 */
package ui.calendar;

/** Container class for month title and its month and year. */
public final class MonthDescriptor {
  public final int month;
  public final int year;
  public final String label;

  public MonthDescriptor(int month, int year, String label) {
    this.month = month;
    this.year = year;
    this.label = label;
  }

  @Override
  public final String toString() {
    return "MonthDescriptor{"
        + "label='"
        + label
        + '\''
        + ", month="
        + month
        + ", year="
        + year
        + '}';
  }
}
