/*
 * Holds the alert settings that each channel subclass extends (enable flags, optional temperature
 * and humidity bounds, a battery level) together with runtime state: the last level state per
 * measure and the times of recent alerts. Callers record each sent alert with countAlert and
 * consult hadTooMuchAlert to throttle, while the setState methods report only transitions.
 */
package com.talrobex.mijiabt.data.model.gson;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"unused"})
public abstract class GsonAlert extends GsonBase {
    public boolean enable, enable_temp, enable_hum, enable_bat;
    public Integer temp_min, temp_max, hum_min, hum_max;
    public int bat;
    private State state_temp = State.NORMAL, state_hum = State.NORMAL, state_bat = State.NORMAL;
    // Alert times on the elapsedRealtimeNanos clock, pruned to the last hour on each countAlert.
    private ArrayList<Long> mNotifs = new ArrayList<>();

    private boolean isTooOld(long timeStored, long timeCurrent) {
        final long diff = timeCurrent - timeStored;
        return diff > TimeUnit.HOURS.toNanos(1);
    }

    public void countAlert() {
        final long current = SystemClock.elapsedRealtimeNanos();
        mNotifs.add(current);
        final Iterator<Long> iter = mNotifs.iterator();
        while (iter.hasNext()) {
            final long last = iter.next();
            if (isTooOld(last, current))
                iter.remove();
        }
    }

    public boolean hadTooMuchAlert() {
        // True from the sixth alert within an hour; stale entries are only removed by countAlert,
        // so this reads the list as of the last call.
        return mNotifs.size() > 5;
    }

    public boolean hasHumAlert() {
        if (hum_min != null || hum_max != null) {
            // Neither bound set means no alert; one bound alone counts; equal bounds, e.g. 30 and
            // 30, disable it.
            if (hum_min != null && hum_max != null)
                return (int) hum_min != (int) hum_max;
            else
                return true;
        } else
            return false;
    }

    public boolean hasTempAlert() {
        if (temp_min != null || temp_max != null) {
            if (temp_min != null && temp_max != null)
                return (int) temp_min != (int) temp_max;
            else
                return true;
        } else
            return false;
    }

    // Returns true only on a change, so repeated equal readings report nothing.
    public boolean setStateBat(State state) {
        if (state_bat != state) {
            state_bat = state;
            return true;
        }
        return false;
    }

    public boolean setStateHum(State state) {
        if (state_hum != state) {
            state_hum = state;
            return true;
        }
        return false;
    }

    public boolean setStateTemp(State state) {
        if (state_temp != state) {
            state_temp = state;
            return true;
        }
        return false;
    }

    public enum State {BELOW, NORMAL, ABOVE}
}
