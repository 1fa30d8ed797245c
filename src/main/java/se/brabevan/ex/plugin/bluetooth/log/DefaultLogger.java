/*
 * Implements ILogger by forwarding each call unchanged to the matching android.util.Log level:
 * debug to Log.d, info to Log.i, warn to Log.w, and both error overloads to Log.e.
 */
package se.brabevan.ex.plugin.bluetooth.log;

import android.util.Log;

/**
 * Default implementation simply delegates to the android logger.
 */
public final class DefaultLogger implements ILogger
{
    @Override
    public void debug(String tag, String message)
    {
        Log.d(tag, message);
    }

    @Override
    public void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    @Override
    public void warn(String tag, String message)
    {
        Log.w(tag, message);
    }

    @Override
    public void error(String tag, String message)
    {
        Log.e(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }
}
