/*
 * Nullable sensor fields in raw units, with temperature and humidity stored in tenths and 1023
 * meaning absent. Each hasX check rejects null and out-of-range values. Each getter returns null
 * when its check fails, and otherwise the value in real units.
 */
package com.talrobex.mijiabt.data.model;

import java.io.Serializable;

public class SensorData implements Serializable {
    final String TAG = getClass().getSimpleName();
    public Byte battery_level;
    public Short temperature;
    public Short humidity;
    public Short conductivity;
    public Integer illuminance;
    public Byte moisture;


    public final Float getHumidity() {
        // For example, a raw humidity of 456 gives 45.6.
        return hasHumidity() ? (float) humidity / 10 : null;
    }

    public final boolean hasIlluminance() {
        return (illuminance != null) && (illuminance > 0);
    }

    public final boolean hasTemperature() {
        return temperature != null && (temperature != 1023);
    }

    public final boolean hasConductivity() {
        return (conductivity != null) && (conductivity > 0);
    }

    public final Integer getConductivity() {
        return hasConductivity() ? (int) conductivity : null;
    }

    public final boolean hasHumidity() {
        return humidity != null && (humidity != 1023);
    }

    public final Float getTemperature() {
        if (hasTemperature()) {
            // Values above 2120 are treated as negative: OR-ing 0xfc00 sets bits 10 to 15. For
            // example, 4086 (0xFF6) becomes 0xFFF6, which is -10, so the method returns -1.0. The
            // field itself is overwritten, and a later call leaves the now negative value alone.
            if (temperature > 2120) {
                temperature = (short) ((temperature | 0xfc00) & 0xffff);
            }
            return (float) temperature / 10;
        } else {
            return null;
        }
    }

    /**
     * Only 1 to 100 counts; byte values above 127 are negative and fail the check too.
     */
    public final boolean hasMoisture() {
        return (moisture != null) && (moisture > 0) && (moisture <= 100);
    }

    /**
     * Like moisture, battery counts only from 1 to 100.
     */
    public final boolean hasBattery() {
        return (battery_level != null) && (battery_level > 0) && (battery_level <= 100);
    }
}
