/*
 * Round-trips SensorReading values through encode() and the long-taking constructor, which is the
 * form a history row stores a reading in. Each test builds a reading, encodes it, decodes the long
 * and checks that temperature, humidity and battery come back, including when some of them are
 * null.
 */
package com.talrobex.mijiabt.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The value codec of the per-device history tables. */
public class SensorReadingTest {
    @Test
    public void temperatureHumidityAndBatteryRoundTrip() {
        final SensorReading r = new SensorReading(21.3f, 55.3f, 80f);
        // The exact long pins the bit layout, so a change to it fails here instead of quietly
        // misreading rows already stored.
        assertEquals(223913040L, r.encode());
        final SensorReading back = new SensorReading(r.encode());
        assertEquals(21.3f, back.getTemperature(), 0.001f);
        assertEquals(55.3f, back.getHumidity(), 0.001f);
        assertEquals(80, (int) back.battery_level);
    }

    @Test
    public void batteryAloneStaysBatteryOnly() {
        final SensorReading r = new SensorReading(null, null, 64f);
        // With no temperature and no humidity, the code is just the battery level, 64, and
        // decoding it must not produce a temperature.
        assertEquals(64L, r.encode());
        final SensorReading back = new SensorReading(64L);
        assertEquals(64, (int) back.battery_level);
        assertFalse(back.hasTempOrHumidity());
        assertNull(back.getTemperature());
    }

    @Test
    public void negativeTemperatureKeepsItsSign() {
        // The sign is checked once with a battery and once without one, so it must survive in both
        // cases.
        final SensorReading withBattery = new SensorReading(new SensorReading(-5.0f, 40f, 90f).encode());
        assertEquals(-5.0f, withBattery.getTemperature(), 0.001f);
        assertEquals(40f, withBattery.getHumidity(), 0.001f);
        final SensorReading withoutBattery = new SensorReading(new SensorReading(-12.5f, 30f, null).encode());
        assertEquals(-12.5f, withoutBattery.getTemperature(), 0.001f);
        assertEquals(30f, withoutBattery.getHumidity(), 0.001f);
    }
}
