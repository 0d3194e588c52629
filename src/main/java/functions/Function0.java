package functions;

import common.Function;

/**
 * A 0 argument function representation.
 * @param <R> the result type
 */
public interface Function0<R> extends Function<R> {
    /**
     * The functional representation of this function type.
     * @return the result of the functional representation
     */
    R invoke();
}
