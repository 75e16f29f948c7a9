/*
 * Stand-in for the maker's utility library (net.cp.util.security), which
 * cannot be had.
 */
package net.cp.util.security;

/**
 * A value could not be encoded or decoded.
 */
public class EncryptionException extends Exception
{
	private static final long serialVersionUID = 2906735287354105471L;

	/**
	 * @param msg the message
	 */
	public EncryptionException(String msg)
	{
		super(msg);
	}
}
