/*
 * Holds the reporting settings for one sensor: an enabled flag, a correction flag, and separate
 * throttling for temperature, humidity and battery reports. Each kind has its own interval in
 * minutes and its own last-report time on the monotonic elapsed-realtime clock. A caller asks the
 * matching ellapsedEnoughTime method before reporting and then calls the matching setLastTime
 * method, so the next check waits a full interval again. Interval setters take text and store one
 * minute when the text is not a plain number.
 */
package com.talrobex.mijiabt.data.model.gson;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class GsonReport extends GsonBase {
    public boolean enabled;
    private boolean isCorrection = true;
    private long intervalMinuteTemp, intervalMinuteHum, intervalMinuteBat;
    private long lastTimeTemp, lastTimeHum, lastTimeBat;

    /**
     * True once more than intervalMs has passed since lastTime. A negative difference means
     * lastTime is ahead of the current clock, and it also counts as elapsed so the check cannot
     * stay false. A lastTime of 0 gives a difference equal to the clock value, which passes once
     * that exceeds the interval.
     */
    private boolean ellapsedEnoughTime(long lastTime, long intervalMs) {
        final long time = SystemClock.elapsedRealtime();
        final long diff = time - lastTime;
        return diff > intervalMs || diff < 0;
    }

    /**
     * Values outside 1..max fall back to one minute rather than being clamped. For example, 120
     * with max 90 becomes 1, or 60000 ms, and so does 0.
     */
    private long getIntervalMs(long interval, long max) {
        if (interval < 1 || interval > max)
            interval = 1;
        return TimeUnit.MINUTES.toMillis(interval);
    }

    public boolean ellapsedEnoughTimeBat() {
        return ellapsedEnoughTime(lastTimeBat, getIntervalBatMs());
    }

    public boolean ellapsedEnoughTimeHum() {
        return ellapsedEnoughTime(lastTimeHum, getIntervalHumMs());
    }

    public boolean ellapsedEnoughTimeTemp() {
        return ellapsedEnoughTime(lastTimeTemp, getIntervalTempMs());
    }

    public long getIntervalBatMs() {
        // The battery interval may go up to 999 minutes; humidity and temperature stop at 90.
        return getIntervalMs(intervalMinuteBat, 999);
    }

    public long getIntervalHumMs() {
        return getIntervalMs(intervalMinuteHum, 90);
    }

    public long getIntervalTempMs() {
        return getIntervalMs(intervalMinuteTemp, 90);
    }

    public boolean isCorrection() {
        return isCorrection;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCorrection(boolean correction) {
        isCorrection = correction;
    }

    /**
     * Null, empty or non-digit text, including a leading sign, stores 1. Out-of-range numbers are
     * kept as given and only replaced when read through getIntervalMs.
     */
    public void setIntervalMinuteBat(String intervalMinuteBat) {
        long parsed = 1;
        if (!TextUtils.isEmpty(intervalMinuteBat) && TextUtils.isDigitsOnly(intervalMinuteBat))
            parsed = Long.parseLong(intervalMinuteBat);
        this.intervalMinuteBat = parsed;
    }

    public void setIntervalMinuteHum(String intervalMinuteHum) {
        long parsed = 1;
        if (!TextUtils.isEmpty(intervalMinuteHum) && TextUtils.isDigitsOnly(intervalMinuteHum))
            parsed = Long.parseLong(intervalMinuteHum);
        this.intervalMinuteHum = parsed;
    }

    public void setIntervalMinuteTemp(String intervalMinute) {
        long parsed = 1;
        if (!TextUtils.isEmpty(intervalMinute) && TextUtils.isDigitsOnly(intervalMinute))
            parsed = Long.parseLong(intervalMinute);
        intervalMinuteTemp = parsed;
    }

    /**
     * Stamps the current elapsed time, which starts a new interval for the battery check.
     */
    public void setLastTimeBat() {
        lastTimeBat = SystemClock.elapsedRealtime();
    }

    public void setLastTimeHum() {
        lastTimeHum = SystemClock.elapsedRealtime();
    }

    public void setLastTimeTemp() {
        lastTimeTemp = SystemClock.elapsedRealtime();
    }
}
