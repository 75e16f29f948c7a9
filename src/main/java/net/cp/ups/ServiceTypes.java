/*
 * Service type names, the strings given where the UPS interface takes a serviceType or
 * rollupServices value, such as "service.mail".
 */
package net.cp.ups;

/**
 * Names of the service types.
 *
 */
public interface ServiceTypes
{
    public static final String PAB = "service.pab";
    public static final String CAL = "service.cal";
    public static final String MAIL = "service.mail";
    public static final String MAIL_CLIENT = "service.mail_client";
    public static final String FILES = "service.files";
}
