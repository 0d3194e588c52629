package functions;

import common.Function;

/**
 * A 1 arguments function representation.
 * @param <P1> the first parameter type
 * @param <R> the result type
 */
public interface Function1<P1, R> extends Function<R> {
    /**
     * The functional representation of this function type.
     * @param p1 the first parameter
     * @return the result of the functional representation
     */
    R invoke(P1 p1);
}
