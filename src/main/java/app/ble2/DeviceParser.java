/*
 * Base type for advertisement-frame parsers. Each subclass decides in its constructor whether a
 * frame belongs to a device it understands and records a deviceType; parse then fills data with a
 * SensorReading.
 */
package app.ble2;

import com.talrobex.mijiabt.data.model.SensorReading;

public abstract class DeviceParser {
    public final String typeName = getClass().getSimpleName();
    public CharSequence bindKey;
    public sensor.DeviceModel deviceType;
    public SensorReading data;

    public abstract boolean acceptsBindKey(CharSequence key);

    public abstract sensor.DeviceModel getDeviceType();

    public abstract boolean isEncrypted();

    public abstract int getProductId();

    public abstract boolean parse() throws Exception;

    public boolean isSupported() {
        if (this.deviceType == null) {
            this.deviceType = getDeviceType();
        }
        return this.deviceType != sensor.DeviceModel.UNKNOWN;
    }

    public SensorReading getData() {
        return this.data;
    }

}
