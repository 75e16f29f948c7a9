/*
 * Separate UPSException subtype whose four constructors hand message and cause straight to the
 * parent, letting callers catch just this case.
 */
package net.cp.ups;

public class UPSNoSuchEntryException extends UPSException
{
	private static final long serialVersionUID = 3802506915402104991L;

	public UPSNoSuchEntryException()
	{
		super();
	}

	public UPSNoSuchEntryException(String msg)
	{
		super(msg);
	}

	public UPSNoSuchEntryException(Throwable cause)
	{
		super(cause);
	}

	public UPSNoSuchEntryException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
