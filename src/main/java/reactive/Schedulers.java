package reactive;

import java.util.concurrent.TimeUnit;

/**
 * Loading this class reads rx2.scheduler.drift-tolerance, with 15 minutes as the default.
 */
public abstract class Schedulers {
    static {
        // Reads the drift tolerance property; the converted value is not kept
        TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15));
    }

    public abstract static class Worker {

    }
}
