/*
 * Declares an abstract generic class with no members of its own.
 */
package reactive;

public abstract class Observable<T> {

}
