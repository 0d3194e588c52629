/*
 * Declares a generic interface with no methods that Flowable implements.
 */
package reactive;

public interface Publisher<T> {
}
