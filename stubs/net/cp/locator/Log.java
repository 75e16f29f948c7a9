/*
 * Stand-in for the maker's locator library (net.cp.locator), which cannot
 * be had.
 */
package net.cp.locator;

/**
 * The log that the locator writes to.
 */
public interface Log
{
    /** @return true if errors are logged */
    public boolean logError();

    /** @param message the error to log */
    public void error(String message);

    /** @return true if warnings are logged */
    public boolean logWarning();

    /** @param message the warning to log */
    public void warning(String message);

    /** @return true if debug messages are logged */
    public boolean logDebug();

    /** @param message the debug message to log */
    public void debug(String message);

    /**
     * @param message the debug message to log
     * @param throwable the cause to log with it
     */
    public void debug(String message, Throwable throwable);
}
