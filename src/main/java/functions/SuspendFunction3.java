package functions;

import kotlinx.coroutines.flow.u34f0_2;

import common.Function;

/**
 * A 3 arguments function representation.
 * @param <P1> the first parameter type
 * @param <P2> the second parameter type
 * @param <P3> the third parameter type
 * @param <R> the result type
 */
public interface SuspendFunction3<P1, P2, P3, R> extends Function<R> {
    /**
     * The first parameter has the fixed type u34f0_2, and the other two are untyped.
     */
    Object invoke(u34f0_2 p1, Object p2, Object p3);
}
