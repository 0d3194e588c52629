package common;

/**
 * Marks a function type; functions.Function0..12 give its invoke forms.
 * @param <R> the result type
 */
public interface Function<R> {
}
