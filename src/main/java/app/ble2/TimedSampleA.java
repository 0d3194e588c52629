/*
 * Forwards timestamp and value to TimedSample and adds no members.
 */
package app.ble2;

import sample.TimedSample;

public final class TimedSampleA extends TimedSample {

    public TimedSampleA(long timestamp, float value) {
        super(timestamp, value);
    }
}
