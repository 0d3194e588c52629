/*
 * Base error value for the BLE layer that pairs a numeric code with a description, read through
 * final getters and printed by toString. It is Serializable but not a Throwable, so instances are
 * passed around as values rather than thrown.
 */
package app.ble.exception;

import java.io.Serializable;

public abstract class BleException implements Serializable {

    private static final long serialVersionUID = 8004414918500865564L;

    private int code;
    private String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return new StringBuilder("BleException { code=")
                .append(code)
                .append(", description='").append(description).append("'}").toString();
    }

    public final String getDescription() {
        return description;
    }

    public final int getCode() {
        return code;
    }
}
