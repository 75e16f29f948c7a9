package net.cp.ups;

import java.util.Properties;

/**
 * Factory class for getting implementations of UPSIntf. The implementation
 * of the interface to be used is specified by the property
 * "net.cp.ups.UPSFactory.UPSImpl". If not present, the default implementation
 * in use is {@link net.cp.ups.UPS UPS}.
 */
public class UPSFactory
{
    /**
     * Name of the property containing the name of the implementation class.
     */
    private static final String PROPERTY_UPS_IMPL =	"net.cp.ups.UPSFactory.UPSImpl";

    /**
     * Default name of the implementation class.
     */
    private static final String DEFAULT_UPS_IMPL = "net.cp.ups.UPS";

    /**
     * Creates, initialises and returns a new instance of the
     * <code>UPSIntf</code>. The return value is then used for further
     * calls to UPS methods.
     *
     * @param props the properties to initialise the <code>UPSIntf</code>
     * @param log log object
     * @exception UPSException if the UPS could not be initialised
     */
    public static UPSIntf getInstance(Properties props, LogIntf log)
            throws UPSException
    {
        // A null crypt means SSL isn't used.
        return (getInstance(props, log, null));
    }

    /**
     * Creates, initialises and returns a new instance of the
     * <code>UPSIntf</code>. The return value is then used for further
     * calls to UPS methods.
     *
     * @param props the properties to initialise the <code>UPSIntf</code>
     * @param log log object
     * @param crypt the cryptographic object to use for SSL connections. Set as
     * null if SSL isn't used
     * @exception UPSException if the UPS could not be initialised
     */
    public static UPSIntf getInstance(Properties props, LogIntf log, CryptIntf crypt)
            throws UPSException
    {
        String type;
        // Null props, a missing property and an empty value all fall back to net.cp.ups.UPS; the
        // assignment only runs once props is known to be non-null.
        if (props == null || (type = props.getProperty(PROPERTY_UPS_IMPL)) == null || type.length() == 0) {
            type = DEFAULT_UPS_IMPL;
        }
        return getInstance(type, props, log, crypt);
    }

    /**
     * Creates and initialises a new instance of the specified UPS
     * implementation.
     *
     * @param type the name of the implementation class
     * @param props the properties to initialise the UPS
     * @param log log object
     * @param crypt the cryptographic object to use for SSL connections. Set as
     * null if SSL isn't used
     * @exception UPSException if the UPS could not be initialised
     */
    private static UPSIntf getInstance(String type, Properties props,
            LogIntf log, CryptIntf crypt)
            throws UPSException
    {
        try {
            Class<?> clazz = Class.forName(type);
            // The class needs a public no-argument constructor; any exception from creating it is
            // wrapped by the catch below.
            Object instance = clazz.newInstance();
            // A class that loads but doesn't implement UPSIntf falls through to the exception with
            // no cause below.
            if (instance instanceof UPSIntf) {
                UPSIntf new_ups = (UPSIntf) instance;
                new_ups.initialise(props, log, crypt);
                return new_ups;
            }
        } catch (Exception e) {
            // Catches every Exception, so a UPSException thrown by initialise is wrapped again,
            // not passed on.
            throw new UPSException("failed to initialise UPS", e);
        }
        throw new UPSException("failed to initialise UPS");
    }
}
