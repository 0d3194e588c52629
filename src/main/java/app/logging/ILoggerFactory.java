/*
 * Provides a LogSink looked up or created for a given name.
 */
package app.logging;

public interface ILoggerFactory {
    LogSink getLogger(String name);
}
