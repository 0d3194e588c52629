package core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The one background thread for database work: history rows, device records, stored readings.
 */
public final class AppExecutors {
    public static final Executor diskIo = Executors.newSingleThreadExecutor();
}
