package functions;

import common.Function;

/**
 * A 6 arguments function representation.
 * @param <P1> the first parameter type
 * @param <P2> the second parameter type
 * @param <P3> the third parameter type
 * @param <P4> the fourth parameter type
 * @param <P5> the fifth parameter type
 * @param <P6> the sixth parameter type
 * @param <R> the result type
 */
public interface Function6<P1, P2, P3, P4, P5, P6, R> extends Function<R> {
}
