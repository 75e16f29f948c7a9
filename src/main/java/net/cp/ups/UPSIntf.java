package net.cp.ups;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * UPS interface. This interface specifies what a basic
 * UPS implementation can do. An instance of this interface must
 * be retrieved via the UPSFactory before any other
 * methods can be called.
 */
public interface UPSIntf
{
    // various flags to modify the behaviour of some read/search commands.

    /**
     * don't cache any retrieved entries when doing a read or search.
     */
    public static final long UPS_FLAG_NO_CACHE = 1;

    /**
     * read the entry/entries from the master UPS. Doesn't affect caching.
     */
    public static final long UPS_FLAG_READ_FROM_MASTER = 1 << 1;

    /**
     * read the entry/entries from the master UPS and don't cache. This is
     * a combination of UPS_FLAG_NO_CACHE and UPS_FLAG_READ_FROM_MASTER
     */
    public static final long UPS_FLAG_READ_FROM_MASTER_WITHOUT_CACHE = UPS_FLAG_NO_CACHE | UPS_FLAG_READ_FROM_MASTER;

    /**
     * Initialise the UPS. Normally called when creating the UPS implementation
     * instance - see {@link UPSFactory#getInstance(Properties, LogIntf)} for
     * more information.
     *
     * @param props the properties
     * @param logger the logger object or null if no logging is to be performed
     * @param crypt the cryptographic object to use for SSL connections. Set as
     * null if SSL isn't used
     * @exception UPSException if the initialisation fails
     */
    public void initialise(Properties props, LogIntf logger, CryptIntf crypt)
            throws UPSException;

    /**
     * Return the user entry of the given account in the given domain.
     *
     * @param account the user name to be read
     * @param domain the name of the domain to which the user belongs
     *
     * @exception UPSException if the user could not be found
     */
    public UserEntryIntf readUser(String account, String domain)
            throws UPSException;

    /**
     * Return the user entry of the given account in the given domain. If it is to
     * be updated, then {@link UserEntryIntf#modify} must be called on the entry.
     *
     * @param account the user name to be read
     * @param domain the name of the domain to which the user belongs
     * @param performRollup true means that attributes are rolled up from
     *   the class of service and domain entries
     * @param rollupServices the service types whose class of service is
     * rolled up e.g. service.mail, service.cal
     *
     * @exception UPSException if the user could not be found
     */
    public UserEntryIntf readUser(String account, String domain, boolean performRollup,
                                  String[] rollupServices)
            throws UPSException;

    /**
     * Search for users matching the attributes given, in the given domain.
     *
     * @param domain the name of the domain (or null for all domains) to search
     * @param filterAttrs contains the attributes to search for. NOTE: the
     * keys are the fully qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param serviceType the user service type (or null) e.g. service.mail
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String domain,
                                           Map<String, String> filterAttrs, String serviceType)
            throws UPSException;

    /**
     * Search for users matching the attributes given, in the given domain.
     *
     * @param domain the name of the domain (or null for all domains) to search
     * @param filterAttrs contains the attributes to search for. NOTE: the
     * keys are the fully qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param returnAttributes the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     * @param limit the maximum number of users to return
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String domain,
                                           Map<String, String> filterAttrs, String[] returnAttributes, long limit)
            throws UPSException;

    /**
     * Searches for any subentries of the entry specified, and returns
     * the subentries. The attributes specified are ANDed together to create
     * what the entries returned must match.
     *
     * @param account the user name whose subentries are searched
     * @param domain the name of the domain to which the user belongs
     * @param filterAttrs the attributes to search for
     *
     * @exception UPSException if the search fails
     *
     * @return a list of subentries or null if no subentries are found
     */
    public List<EntryIntf> searchUserSubentries(String account, String domain,
            Map<String, String> filterAttrs)
            throws UPSException;

    /**
     * Search for users matching the given filter in the given domain.
     *
     * @param domain the name of the domain (or null for all domains) to search
     * @param filter the filter root object. NOTE: the keys are the fully
     * qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param serviceType the user service type (or null) e.g. service.mail
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String domain,
                                           FilterTermIntf filter, String serviceType)
            throws UPSException;

    /**
     * Search for users matching the given filter in the given domain.
     *
     * @param domain the name of the domain (or null for all domains) to search
     * @param filter the filter term.
     * @param returnAttributes the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     * @param limit the maximum number of users to return
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String domain,
                                           FilterTermIntf filter, String[] returnAttributes, long limit)
            throws UPSException;

    /**
     * Searches for any subentries of the entry specified, and returns
     * the subentries. The given filter is used to match entries.
     *
     * @param account the user name whose subentries are searched
     * @param domain the name of the domain to which the user belongs
     * @param filter the filter term to use
     *
     * @exception UPSException if the search fails
     *
     * @return a list of subentries or null if no subentries are found
     */
    public List<EntryIntf> searchUserSubentries(String account, String domain,
            FilterTermIntf filter)
            throws UPSException;

    /**
     * Return the user entry of the given account in the given domain.
     *
     * @param account the user name to be read
     * @param domain the name of the domain to which the user belongs
     * @param flags various flags to modify read behaviour
     *
     * @exception UPSException if the user could not be found
     */
    public UserEntryIntf readUser(String account, String domain, long flags)
            throws UPSException;

    /**
     * Return the user entry of the given account in the given domain. If it is to
     * be updated, then {@link UserEntryIntf#modify} must be called on the entry.
     *
     * @param account the user name to be read
     * @param domain the name of the domain to which the user belongs
     * @param performRollup true means that attributes are rolled up from
     *   the class of service and domain entries
     * @param rollupServices the service types whose class of service is
     * rolled up e.g. service.mail, service.cal
     * @param flags various flags to modify read behaviour
     *
     * @exception UPSException if the user could not be found
     */
    public UserEntryIntf readUser(String account, String domain, boolean performRollup,
                                  String[] rollupServices, long flags)
            throws UPSException;

    /**
     * Search for users matching the attributes given, in the given domain.
     *
     * @param domain the name of the domain (or null for all domains) to search
     * @param filterAttrs contains the attributes to search for. NOTE: the
     * keys are the fully qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param serviceType the user service type (or null) e.g. service.mail
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String domain,
                                           Map<String, String> filterAttrs, String serviceType, long flags)
            throws UPSException;

    /**
     * Search for users matching the attributes given, in the given domain.
     *
     * @param domain the name of the domain (or null for all domains) to search
     * @param filterAttrs contains the attributes to search for. NOTE: the
     * keys are the fully qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param returnAttributes the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String domain,
                                           Map<String, String> filterAttrs, String[] returnAttributes, long limit, long flags)
            throws UPSException;

    /**
     * Searches for any subentries of the entry specified, and returns
     * the subentries. The attributes specified are ANDed together to create
     * what the entries returned must match.
     *
     * @param account the user name whose subentries are searched
     * @param domain the name of the domain to which the user belongs
     * @param filterAttrs the attributes to search for
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     *
     * @return a list of subentries or null if no subentries are found
     */
    public List<EntryIntf> searchUserSubentries(String account, String domain,
            Map<String, String> filterAttrs, long flags)
            throws UPSException;

    /**
     * Search for users matching the given filter in the given domain.
     *
     * @param domain the name of the domain (or null for all domains) to search
     * @param filter the filter root object. NOTE: the keys are the fully
     * qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param serviceType the user service type (or null) e.g. service.mail
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String domain,
                                           FilterTermIntf filter, String serviceType, long flags)
            throws UPSException;

    /**
     * Search for users matching the given filter in the given domain.
     *
     * @param domain the name of the domain (or null for all domains) to search
     * @param filter the filter term.
     * @param returnAttributes the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String domain,
                                           FilterTermIntf filter, String[] returnAttributes, long limit,
                                           long flags)
            throws UPSException;

    /**
     * Searches for any subentries of the entry specified, and returns
     * the subentries. The given filter is used to match entries.
     *
     * @param account the user name whose subentries are searched
     * @param domain the name of the domain to which the user belongs
     * @param filter the filter term to use
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     *
     * @return a list of subentries or null if no subentries are found
     */
    public List<EntryIntf> searchUserSubentries(String account, String domain,
            FilterTermIntf filter, long flags)
            throws UPSException;

    /**
     * Delete the specified user
     *
     * @param account the user name to be deleted
     * @param domain the name of the domain to which the user belongs
     *
     * @exception UPSException if the user could not be deleted
     */
    public void deleteUser(String account, String domain)
            throws UPSException;

    /**
     * Return the domain entry with the given name.
     *
     * @param domainName the name of the domain to return information for
     *
     * @exception UPSException if the domain isn't found
     */
    public DomainEntryIntf readDomain(String domainName)
            throws UPSException;

    /**
     * Return the domain entry that contains the subscriber with the given
     * subscriberID.
     *
     * @param sid the subscriber ID
     *
     * @exception UPSException if the domain isn't found
     */
    public DomainEntryIntf readDomainBySID(String sid)
            throws UPSException;

    /**
     * Return the domain entry with the given name.
     *
     * @param domainName the name of the domain to return information for
     * @param flags various flags to modify read behaviour
     *
     * @exception UPSException if the domain isn't found
     */
    public DomainEntryIntf readDomain(String domainName, long flags)
            throws UPSException;

    /**
     * Return the domain entry that contains the subscriber with the given
     * subscriberID.
     *
     * @param sid the subscriber ID
     * @param flags various flags to modify read behaviour
     *
     * @exception UPSException if the domain isn't found
     */
    public DomainEntryIntf readDomainBySID(String sid, long flags)
            throws UPSException;

    /**
     * Return the class of service entry with the given name.
     *
     * @param classOfService the name of the class of service
     * @param serviceType the service type of the class e.g. service.mail
     *
     * @exception UPSException if the class of service could not be found
     */
    public CoSEntryIntf readCoS(String classOfService, String serviceType)
            throws UPSException;

    /**
     * Return the class of service entry with the given name.
     *
     * @param classOfService the name of the class of service
     * @param serviceType the service type of the class e.g. service.mail
     * @param flags various flags to modify read behaviour
     *
     * @exception UPSException if the class of service could not be found
     */
    public CoSEntryIntf readCoS(String classOfService, String serviceType, long flags)
            throws UPSException;

    /**
     * Remove the entry from the cache.
     *
     * @param user the user name of the entry
     * @param domain the name of the domain to which the user belongs
     */
    public void removeFromCache(String user, String domain);

    /**
     * Create a new filter object.
     *
     * @param filterType the filter type, one of the FilterTermIntf FILTER_ constants
     * @return a new filter object.
     */
    public FilterTermIntf getFilterTerm(int filterType);

    /**
     * Create a new attribute object of the implementation in use.
     *
     * @return a new attribute object.
     *
     * @exception UPSException if the attribute object can't be created
     */
    public AttributeIntf getAttrInstance()
            throws UPSException;
}
