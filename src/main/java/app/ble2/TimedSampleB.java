/*
 * Forwards timestamp and value to TimedSample and adds no members.
 */
package app.ble2;

import sample.TimedSample;

public final class TimedSampleB extends TimedSample {

    public TimedSampleB(long timestamp, float value) {
        super(timestamp, value);
    }
}
