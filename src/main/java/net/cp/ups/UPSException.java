/*
 * Checked exception used across the library; the tests expect it from failed creation, reads,
 * searches and directory changes.
 */
package net.cp.ups;

public class UPSException extends Exception
{
	private static final long serialVersionUID = 6160427405389165932L;

	public UPSException()
	{
		super();
	}

	public UPSException(String msg)
	{
		super(msg);
	}

	public UPSException(Throwable cause)
	{
		super(cause);
	}

	public UPSException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
