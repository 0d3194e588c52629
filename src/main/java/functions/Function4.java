package functions;

import android.database.sqlite.SQLiteCursor;

import common.Function;

/**
 * A 4 arguments function representation.
 * @param <P1> the first parameter type
 * @param <P2> the second parameter type
 * @param <P3> the third parameter type
 * @param <P4> the fourth parameter type
 * @param <R> the result type
 */
public interface Function4<P1, P2, P3, P4, R> extends Function<R> {
    /**
     * Takes four untyped arguments and returns a cursor rather than R.
     */
    SQLiteCursor invoke(Object param1, Object param2, Object param3, Object param4);
}
