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
     * Return a user entry from the given UPS with the given DN.
     *
     * @param dsaName name of the UPS to return a user entry from
     * @param dn X.500 distinguished name of the user
     *
     * @exception UPSException if the user could not be found
     */
    public UserEntryIntf readUser(String dsaName, String dn)
            throws UPSException;

    /**
     * Return a user entry from the given UPS with the given DN. If it is to
     * be updated, then {@link UserEntryIntf#modify} must be called on the entry.
     *
     * @param dsaName name of the UPS to return a user entry from
     * @param dn X.500 distinguished name of the user
     * @param cacheable true means that the entry can be cached if caching
     *   is turned on
     * @param additionalAttrs the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     *
     * @exception UPSException if the user could not be found
     */
    public UserEntryIntf readUser(String dsaName, String dn, boolean cacheable,
                                  String[] additionalAttrs)
            throws UPSException;

    /**
     * Search for users matching the attributes given, on the given UPS.
     *
     * @param dsaName name of the UPS to search
     * @param filterAttrs contains the attributes to search for. NOTE: the
     * keys are the fully qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param addrBook the name of the domain (or null) to search for users.
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String dsaName,
                                           Map<String, String> filterAttrs, String addrBook)
            throws UPSException;

    /**
     * Search for users matching the attributes given, on the given UPS.
     *
     * @param dsaName name of the UPS to search
     * @param filterAttrs contains the attributes to search for. NOTE: the
     * keys are the fully qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param additionalAttrs the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String dsaName,
                                           Map<String, String> filterAttrs, String[] additionalAttrs, long flags)
            throws UPSException;

    /**
     * Searches for any subentries of the entry specified, and returns
     * the subentries. The attributes specified are ANDed together to create
     * what the entries returned must match.
     *
     * @param dsaName name of the UPS
     * @param dn the DN of the entry to perform the search on
     * @param filterAttrs the attributes to search for
     *
     * @exception UPSException if the search fails
     *
     * @return a list of subentries or null if no subentries are found
     */
    public List<EntryIntf> searchUserSubentries(String dsaName, String dn,
            Map<String, String> filterAttrs)
            throws UPSException;

    /**
     * Search for users matching the given filter on the given UPS.
     *
     * @param dsaName name of the UPS to search
     * @param filter the filter root object. NOTE: the keys are the fully
     * qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param addrBook the name of the domain (or null) to search for users.
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String dsaName,
                                           FilterTermIntf filter, String addrBook)
            throws UPSException;

    /**
     * Search for users matching the given filter on the given UPS.
     *
     * @param dsaName name of the DSA to search
     * @param filter the filter term.
     * @param additionalAttrs the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String dsaName,
                                           FilterTermIntf filter, String[] additionalAttrs, long flags)
            throws UPSException;

    /**
     * Searches for any subentries of the entry specified, and returns
     * the subentries. The given filter is used to match entries.
     *
     * @param dsaName name of the UPS
     * @param dn the DN of the entry to perform the search on
     * @param filter the filter term to use
     *
     * @exception UPSException if the search fails
     *
     * @return a list of subentries or null if no subentries are found
     */
    public List<EntryIntf> searchUserSubentries(String dsaName, String dn,
            FilterTermIntf filter)
            throws UPSException;

    /**
     * Return a user entry from the given UPS with the given DN.
     *
     * @param dsaName name of the UPS to return a user entry from
     * @param dn X.500 distinguished name of the user
     * @param flags various flags to modify read behaviour
     *
     * @exception UPSException if the user could not be found
     */
    public UserEntryIntf readUser(String dsaName, String dn, long flags)
            throws UPSException;

    /**
     * Return a user entry from the given UPS with the given DN. If it is to
     * be updated, then {@link UserEntryIntf#modify} must be called on the entry.
     *
     * @param dsaName name of the UPS to return a user entry from
     * @param dn X.500 distinguished name of the user
     * @param cacheable true means that the entry can be cached if caching
     *   is turned on
     * @param additionalAttrs the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     * @param flags various flags to modify read behaviour
     *
     * @exception UPSException if the user could not be found
     */
    public UserEntryIntf readUser(String dsaName, String dn, boolean cacheable,
                                  String[] additionalAttrs, long flags)
            throws UPSException;

    /**
     * Search for users matching the attributes given, on the given UPS.
     *
     * @param dsaName name of the UPS to search
     * @param filterAttrs contains the attributes to search for. NOTE: the
     * keys are the fully qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param addrBook the name of the domain (or null) to search for users.
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String dsaName,
                                           Map<String, String> filterAttrs, String addrBook, long flags)
            throws UPSException;

    /**
     * Search for users matching the attributes given, on the given UPS.
     *
     * @param dsaName name of the UPS to search
     * @param filterAttrs contains the attributes to search for. NOTE: the
     * keys are the fully qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param additionalAttrs the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String dsaName,
                                           Map<String, String> filterAttrs, String[] additionalAttrs, long flags, long extraFlags)
            throws UPSException;

    /**
     * Searches for any subentries of the entry specified, and returns
     * the subentries. The attributes specified are ANDed together to create
     * what the entries returned must match.
     *
     * @param dsaName name of the UPS
     * @param dn the DN of the entry to perform the search on
     * @param filterAttrs the attributes to search for
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     *
     * @return a list of subentries or null if no subentries are found
     */
    public List<EntryIntf> searchUserSubentries(String dsaName, String dn,
            Map<String, String> filterAttrs, long flags)
            throws UPSException;

    /**
     * Search for users matching the given filter on the given UPS.
     *
     * @param dsaName name of the UPS to search
     * @param filter the filter root object. NOTE: the keys are the fully
     * qualified attribute name e.g. attr.telephoneNumber,
     * syntax.AttributeTypeIntegerOrShortString.lonotes etc.
     * @param addrBook the name of the domain (or null) to search for users.
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String dsaName,
                                           FilterTermIntf filter, String addrBook, long flags)
            throws UPSException;

    /**
     * Search for users matching the given filter on the given UPS.
     *
     * @param dsaName name of the DSA to search
     * @param filter the filter term.
     * @param additionalAttrs the attributes to return fully qualified e.g.
     * attr.firstname, syntax.AttributeTypeIntegerOrShortString.lonotes
     *
     * @exception UPSException if the search fails
     */
    public List<UserEntryIntf> searchUsers(String dsaName,
                                           FilterTermIntf filter, String[] additionalAttrs, long flags,
                                           long extraFlags)
            throws UPSException;

    /**
     * Searches for any subentries of the entry specified, and returns
     * the subentries. The given filter is used to match entries.
     *
     * @param dsaName name of the UPS
     * @param dn the DN of the entry to perform the search on
     * @param filter the filter term to use
     * @param flags various flags to modify search behaviour
     *
     * @exception UPSException if the search fails
     *
     * @return a list of subentries or null if no subentries are found
     */
    public List<EntryIntf> searchUserSubentries(String dsaName, String dn,
            FilterTermIntf filter, long flags)
            throws UPSException;

    /**
     * Delete the specified user
     *
     * @param dsaName the UPS the user exists in
     * @param dn the distinguished name of the user to delete
     *
     * @exception UPSException if the user could not be deleted
     */
    public void deleteUser(String dsaName, String dn)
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
     * Return a class of service entry from the given UPS with the given DN.
     *
     * @param dsaName name of the UPS to return a class of service from
     * @param dn X.500 distinguished name of the class of service entry
     *
     * @exception UPSException if the class of service could not be found
     */
    public CoSEntryIntf readCoS(String dsaName, String dn)
            throws UPSException;

    /**
     * Return a class of service entry from the given UPS with the given DN.
     *
     * @param dsaName name of the UPS to return a class of service from
     * @param dn X.500 distinguished name of the class of service entry
     * @param flags various flags to modify read behaviour
     *
     * @exception UPSException if the class of service could not be found
     */
    public CoSEntryIntf readCoS(String dsaName, String dn, long flags)
            throws UPSException;

    /**
     * Remove the entry from the cache.
     *
     * @param dsaName the DSA the user is stored in
     * @param dn the entry's DN
     */
    public void removeFromCache(String dsaName, String dn);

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
