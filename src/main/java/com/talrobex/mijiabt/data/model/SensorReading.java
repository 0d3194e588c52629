/*
 * Extends SensorData with float setters and a long packing of its fields, which the long
 * constructor unpacks again.
 */
package com.talrobex.mijiabt.data.model;

public final class SensorReading extends SensorData {

    public SensorReading() {
        super();
    }

    // Decodes a value packed by encode(): battery in the low byte, then either
    // humidity/temperature or a 2-bit tagged moisture/conductivity/illuminance value.
    public SensorReading(final long encoded) {
        super();
        battery_level = (byte) (encoded & 0xFF);
        // A value below 256 has nothing above the battery byte, so decoding stops there.
        if (encoded < 256) {
            return;
        }
        // Any bit in 8..29 marks the humidity/temperature layout; otherwise bits 30-31 select the
        // tagged field held from bit 32 up.
        if ((encoded & 0x3FFFFF00L) != 0) {
            humidity = (short) ((encoded >> 10) & 0x3FF);
            temperature = (short) (encoded >> 20);
        } else if ((encoded & 0xC0000000L) == 0x40000000L) {
            moisture = (byte) ((encoded >> 32) & 0xFF);
        } else if ((encoded & 0xC0000000L) == 0x80000000L) {
            conductivity = (short) ((encoded >> 32) & 0x3FF);
        } else if ((encoded & 0xC0000000L) == 0xC0000000L) {
            illuminance = (int) ((encoded >> 32) & 0xFFFFFF);
        }
    }

    /**
     * Each argument may be null to leave that field unset; the battery value is truncated to a
     * byte.
     */
    public SensorReading(final Float t, final Float h, final Float b) {
        super();
        if (t != null) {
            setTemperature(t);
        }
        if (h != null) {
            setHumidity(h);
        }
        if (b != null) {
            battery_level = b.byteValue();
        }
    }

    @Override
    public final String toString() {
        return String.format("batt=%d, tem=0x%x, hum=0x%x, moi=0x%x, ill=0x%x, cond=0x%x", battery_level, temperature, humidity, moisture, illuminance, conductivity);
    }

    public final void setTemperature(final Float t) {
        // Stored in tenths with the fraction truncated: 21.5 becomes 215.
        temperature = (short) (t * 10);
    }

    public final void setHumidity(final float hr) {
        humidity = (short) (hr * 10);
    }

    public final boolean hasTempOrHumidity() {
        return hasTemperature() || hasHumidity();
    }

    public final long encode() {
        long result;
        // Worked example with battery 85, humidity 45.5 and temperature 21.5 (stored as 455 and
        // 215): the result is 85 | 455<<10 | 215<<20, and the constructor gets back 85,
        // (x>>10)&0x3FF = 455 and x>>20 = 215. A missing humidity or temperature is filled with
        // 0x3FF.
        if (hasBattery() && hasTempOrHumidity()) {
            final long batterylevel = hasBattery() ? battery_level.byteValue() & 0xFF : 0;
            result = (batterylevel | (hasHumidity() ? ((long) (humidity & 0x3FF) << 10) : 0x3FF << 10)) | ((long) (hasTemperature() ? ((long) (temperature & 0xFFF)) << 20 : 0x3FF << 20));
        } else {
            if (hasBattery()) {
                result = battery_level.byteValue();
            } else if (hasTemperature() && hasHumidity()) {
                result = ((long) (humidity & 0x3FF) << 10) | ((long) (temperature & 0xFFFF) << 20);
            } else if (hasTemperature()) {
                result = ((long) (temperature & 0xFFFF) << 20) | (0x3FF << 10);
            } else if (hasHumidity()) {
                result = ((long) (humidity & 0x3FF) << 10) | (0x3FF << 20);
            } else if (hasMoisture()) {
                result = (long) (0b01L << 30) | ((long) (moisture.byteValue() & 0xFF) << 32);
            } else if (hasConductivity()) {
                result = (long) (0b10L << 30) | ((long) conductivity.shortValue() << 32);
            } else if (hasIlluminance()) {
                result = (long) (0b11L << 30) | ((long) illuminance.intValue() << 32);
            } else {
                // Long.MAX_VALUE is returned when no field is set.
                result = Long.MAX_VALUE;
            }
        }
        return result;
    }
}
