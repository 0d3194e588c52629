/*
 * Forwards timestamp and value to TimedSample and adds no members.
 */
package app.ble2;

import sample.TimedSample;

public final class TimedSampleC extends TimedSample {

    public TimedSampleC(long timestamp, float value) {
        super(timestamp, value);
    }
}
