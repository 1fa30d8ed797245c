package se.brabevan.ex.plugin.bluetooth.log;

/**
 * So that we can swap in different loggers, in particular
 * when testing.
 */
public interface ILogger
{
    /**
     * Levels mirror android.util.Log so an implementation can forward tag and message as they are.
     */
    void debug(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message);

    void error(String tag, String message);

    void error(String tag, String message, Throwable throwable);
}
