/*
 * Timeout error with code 100 and a fixed message, or code 102 when the caller supplies its own
 * description.
 */
package app.ble.exception;

public final class TimeoutException extends BleException {

    public TimeoutException() {
        super(100, "Timeout Exception Occurred!");
    }

    public TimeoutException(final String description) {
        super(102, description);
    }

}
