/*
 * Distinct UPSException subtype; all four constructors forward message and cause unchanged, so
 * callers can catch this case separately.
 */
package net.cp.ups;

public class UPSLocatorException extends UPSException
{
	private static final long serialVersionUID = 3704440503331366246L;

	public UPSLocatorException()
	{
		super();
	}

	public UPSLocatorException(String msg)
	{
		super(msg);
	}

	public UPSLocatorException(Throwable cause)
	{
		super(cause);
	}

	public UPSLocatorException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
