/*
 * Declares an empty interface with no methods to implement.
 */
package ui.calendar;

public interface Decorator {
}
