/*
 * Shared timer state: each instance owns its own single-thread scheduled executor, a start delay,
 * a fixed period of 1000 and an elapsed counter starting at 0. future holds the active schedule,
 * and running is volatile so that other threads see changes to it.
 */
package com.talrobex.houseads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public abstract class ScheduledTimer {

    public ScheduledFuture future = null;
    public volatile boolean running = false;
    public final long delay;
    public final long period = 1_000;
    public final ScheduledExecutorService executor;
    public long elapsed;

    public ScheduledTimer(long delay) {
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.delay = delay;
        this.elapsed = 0;
    }
}
