/*
 * Sends each message to Timber at a given level and also keeps a timestamped copy in a bounded
 * in-memory deque of recent entries, each prefixed with a level letter and the tag.
 */
package app.ble;

import android.util.Log;

import com.talrobex.mijiabt.App;

import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class AppLog {
    public static final ConcurrentLinkedDeque<String> recentLogs = new ConcurrentLinkedDeque<>();
    /**
     * Its only use here is inside the synchronized addRecentLog, so calls to this non-thread-safe
     * formatter do not overlap.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM.dd HH:mm:ss.SSS");

    public static void debug(String tag, String message) {
        // Concatenating with an empty string turns a null message into the text "null" instead of
        // passing null on.
        String formatted = "" + message;
        Timber.tag(tag).d(formatted);
        addRecentLog("D " + tag + " " + formatted);
    }

    public static synchronized void addRecentLog(String message) {
        String timestamp = timestampFormat.format(App.getCurrentTime());
        String entry = timestamp + " " + message;
        recentLogs.addLast(entry);
        // Each add made here grows the deque by one under the lock, so removing one oldest entry
        // brings it back to 10000.
        if (recentLogs.size() > 10000) {
            recentLogs.removeFirst();
        }
    }

    public static void info(String tag, String message) {
        String formatted = "" + message;
        Timber.tag(tag).i(formatted);
        addRecentLog("I " + tag + " " + formatted);
    }

    public static void warn(String tag, String message) {
        String formatted = "" + message;
        Timber.tag(tag).w(formatted);
        addRecentLog("W " + tag + " " + formatted);
    }

    public static void error(String tag, String message, Throwable throwable) {
        String formatted = "" + message;
        Timber.tag(tag).e(throwable, formatted);
        // A null throwable is appended as the text "null".
        addRecentLog("E " + tag + " " + formatted + " " + throwable);
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            error("\u0802", "exception: NULL!", null);
            return;
        }
        // The message and the full stack trace become two separate entries, and passing null means
        // Timber receives no throwable for either.
        error("\u0802", "exception: " + throwable.getMessage(), null);
        error("\u0802", "exception: " + Log.getStackTraceString(throwable), null);
    }
}
