/*
 * Adapts a LogIntf to the locator library's Log interface: the level checks pass straight through,
 * and every message is forwarded with a "Locator: " prefix so these lines stand apart in the
 * shared log.
 */
package net.cp.ups;

import net.cp.locator.Log;

/**
 * Wraps a LogIntf object and presents a net.cp.locator.Log object
 */
public class LocatorLogWrapper implements Log
{
    /**
     * Every call goes to this logger, so a null one makes each method throw.
     */
    LogIntf upsLogger;

    public LocatorLogWrapper(LogIntf upsLogger)
    {
        this.upsLogger = upsLogger;
    }

    public boolean logError()
    {
        return upsLogger.logError();
    }

    public void error(String message)
    {
        upsLogger.error("Locator: " + message);
    }

    public boolean logWarning()
    {
        return upsLogger.logWarning();
    }

    public void warning(String message)
    {
        upsLogger.warning("Locator: " + message);
    }

    public boolean logDebug()
    {
        return upsLogger.logDebug();
    }

    public void debug(String message)
    {
        upsLogger.debug("Locator: " + message);
    }

    public void debug(String message, Throwable throwable)
    {
        upsLogger.debug("Locator: " + message, throwable);
    }
}
