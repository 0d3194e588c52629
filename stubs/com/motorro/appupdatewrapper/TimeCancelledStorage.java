// Stand-in for the motorro AppUpdateWrapper library (com.motorro.appupdatewrapper, not served):
// where the time of the user's last "not now" is kept.
package com.motorro.appupdatewrapper;

import android.content.SharedPreferences;

public interface TimeCancelledStorage {
    long getTime();

    void saveTime(long time);

    /** Kept under "latestTimeCancelled" in the given preferences. */
    static TimeCancelledStorage of(SharedPreferences prefs) {
        return new TimeCancelledStorage() {
            @Override
            public long getTime() {
                return prefs.getLong("latestTimeCancelled", 0L);
            }

            @Override
            public void saveTime(long time) {
                prefs.edit().putLong("latestTimeCancelled", time).apply();
            }
        };
    }
}
