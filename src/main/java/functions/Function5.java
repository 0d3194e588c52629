package functions;

import common.Function;

/**
 * A 5 arguments function representation.
 * @param <P1> the first parameter type
 * @param <P2> the second parameter type
 * @param <P3> the third parameter type
 * @param <P4> the fourth parameter type
 * @param <P5> the fifth parameter type
 * @param <R> the result type
 */
public interface Function5<P1, P2, P3, P4, P5, R> extends Function<R> {
}
