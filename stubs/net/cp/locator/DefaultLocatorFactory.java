/*
 * Stand-in for the maker's locator library (net.cp.locator), which cannot
 * be had.
 */
package net.cp.locator;

import java.util.Properties;

/**
 * Creates the locator that keeps its entries in the LDAP directory.
 */
public class DefaultLocatorFactory extends LocatorFactory
{
    @Override
    public Locator getInstance(Properties props, Log log) throws LocatorException
    {
        return new Locator(props, log);
    }
}
