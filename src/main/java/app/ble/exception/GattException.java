/*
 * BLE error with the fixed code 101 that also keeps the raw GATT status; toString prints that
 * status ahead of the base code and description.
 */
package app.ble.exception;

public final class GattException extends BleException {

    private int gattStatus;

    public GattException(int gattStatus) {
        super(101, "Gatt Exception Occurred! ");
        this.gattStatus = gattStatus;
    }

    @Override
    public final String toString() {
        return "GattException{" +
                "gattStatus=" + gattStatus +
                "} " + super.toString();
    }

}
