package functions;

import common.Function;

/**
 * A 2 arguments function representation.
 * @param <P1> the first parameter type
 * @param <P2> the second parameter type
 * @param <R> the result type
 */
public interface Function2<P1, P2, R> extends Function<R> {
    /**
     * The functional representation of this function type.
     * @param p1 the first parameter
     * @param p2 the second parameter
     * @return the result of the functional representation
     */
    R invoke(P1 p1, P2 p2);

}
