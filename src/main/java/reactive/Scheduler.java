/*
 * Declares an abstract class with no members of its own.
 */
package reactive;

public abstract class Scheduler {
}
