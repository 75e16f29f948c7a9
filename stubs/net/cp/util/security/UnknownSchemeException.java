/*
 * Stand-in for the maker's utility library (net.cp.util.security), which
 * cannot be had.
 */
package net.cp.util.security;

/**
 * The scheme asked for is not known.
 */
public class UnknownSchemeException extends Exception
{
	private static final long serialVersionUID = 8047961152390476214L;

	/**
	 * @param msg the message
	 */
	public UnknownSchemeException(String msg)
	{
		super(msg);
	}
}
