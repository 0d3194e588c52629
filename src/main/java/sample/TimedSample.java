package sample;

/**
 * A value taken at a time; app.ble2's TimedSampleA/B/C are its kinds.
 */
public abstract class TimedSample {
    public final long timestamp;
    public final float value;

    protected TimedSample(long timestamp, float value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
