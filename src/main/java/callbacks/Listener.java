/*
 * Declares an empty interface that types can implement without adding any methods.
 */
package callbacks;

public interface Listener {
}
