/*
 * A named logging target with an enable check, info, warning and error output, flushing and file
 * attachment.
 */
package app.logging;

import java.io.File;

public interface LogSink {
    String getName();

    boolean isEnabled();

    void logInfo(String message);

    void flush();

    void attachFile(File logFile);

    void logWarning(String message);

    void logError(Throwable throwable);
}
