/*
 * Narrows Callable so call returns its result without declaring checked exceptions.
 */
package task;

import java.util.concurrent.Callable;

public interface ResultCallable<T> extends Callable<T> {
    @Override
    T call();
}
