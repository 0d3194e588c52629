// Stand-in for the motorro AppUpdateWrapper library (com.motorro.appupdatewrapper, not served):
// after the user cancels an update, no new flow starts until the interval has passed.
package com.motorro.appupdatewrapper;

import java.util.concurrent.TimeUnit;

public final class UpdateFlowBreaker {
    private final long intervalMillis;
    private final TimeCancelledStorage storage;

    private UpdateFlowBreaker(long intervalMillis, TimeCancelledStorage storage) {
        this.intervalMillis = intervalMillis;
        this.storage = storage;
    }

    public static UpdateFlowBreaker withInterval(long interval, TimeUnit unit, TimeCancelledStorage storage) {
        return new UpdateFlowBreaker(unit.toMillis(interval), storage);
    }

    public static UpdateFlowBreaker forOneDay(TimeCancelledStorage storage) {
        return withInterval(1, TimeUnit.DAYS, storage);
    }

    public boolean isEnoughTimePassedSinceLatestCancel() {
        return System.currentTimeMillis() - storage.getTime() >= intervalMillis;
    }

    public void saveTimeCanceled() {
        storage.saveTime(System.currentTimeMillis());
    }
}
