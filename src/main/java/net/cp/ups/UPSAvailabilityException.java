package net.cp.ups;

/**
 * Subclass of UPSException, so handlers catching UPSException also receive it.
 */
public class UPSAvailabilityException extends UPSException
{
	/**
	 * Constructor to take a message and a cause exception
	 * 
	 * @param msg the message
	 * @param e the cause
	 */
	public UPSAvailabilityException(String msg, Throwable e)
	{
		super(msg, e);
	}
}
