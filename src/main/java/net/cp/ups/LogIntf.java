package net.cp.ups;

/**
 * There are three different logging levels: error, warning and debug.
 * For each level there is one method to say if that level is being
 * logged and one to do the actual logging with a string as the message.
 * Debug also has a method taking a Throwable along with the message.
 */
public interface LogIntf
{
    public boolean logError();
    public void error(String message);

    public boolean logWarning();
    public void warning(String message);

    public boolean logDebug();
    public void debug(String message);

    /**
     * The only form that takes a Throwable; there is none for error or warning.
     */
    public void debug(String message, Throwable throwable);
}
