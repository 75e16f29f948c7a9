/*
 * Stand-in for the maker's locator library (net.cp.locator), which cannot
 * be had.
 */
package net.cp.locator;

/**
 * A locator request failed.
 */
public class LocatorException extends Exception
{
    private static final long serialVersionUID = -3525093826215542270L;

    /**
     * @param msg the message
     */
    public LocatorException(String msg)
    {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause
     */
    public LocatorException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
