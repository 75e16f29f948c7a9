/*
 * Stand-in for the maker's locator library (net.cp.locator), which cannot
 * be had.
 */
package net.cp.locator;

import java.util.Properties;

/**
 * Creates locators. The factory class is named by the property
 * "net.cp.locator.factory"; DefaultLocatorFactory where it is absent.
 */
public abstract class LocatorFactory
{
    /**
     * Returns the factory named by the property "net.cp.locator.factory".
     *
     * @param props the properties
     * @return the factory
     * @throws LocatorException if the factory can't be created
     */
    public static LocatorFactory getInstance(Properties props) throws LocatorException
    {
        String type = props.getProperty("net.cp.locator.factory", DefaultLocatorFactory.class.getName());
        try {
            return (LocatorFactory) Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new LocatorException("failed to create locator factory " + type, e);
        }
    }

    /**
     * Returns a locator.
     *
     * @param props the properties, holding the JNDI environment of the directory
     * @param log the log
     * @return the locator
     * @throws LocatorException if the locator can't be created
     */
    public abstract Locator getInstance(Properties props, Log log) throws LocatorException;
}
