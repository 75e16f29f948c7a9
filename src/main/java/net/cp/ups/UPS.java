package net.cp.ups;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.cp.locator.Locator;
import net.cp.locator.LocatorException;
import net.cp.locator.LocatorFactory;
import net.cp.locator.Log;

/**
 * Representation of a UPS library.
 *
 * Instances of this class provide access to user, domain and class of
 * service entries held in DSA instances.  UPS provides attribute rollup
 * where user accounts inherit 'attr.user.' attributes from class of
 * service and domain entries.
 *
 * Before this class can be used the initialise(...) method must
 * be called.
 *
 * As part of this initialisation the attribute mapping file is read
 * (see loadProperties() for details of how this file is found).
 * This file defines the mapping from UPS attribute names to the LDAP
 * attribute types to use.
 *
 * @see #initialise(Properties, LogIntf, CryptIntf)
 */
public class UPS implements UPSIntf {
	/**
	 * The java class implementation of the UserEntry object.
	 */
	private static final String DEFAULT_USER_ENTRY_IMPL = "net.cp.ups.UserEntry";

	/**
	 * The java class implementation of the CoSEntry object.
	 */
	private static final String DEFAULT_COS_ENTRY_IMPL = "net.cp.ups.CoSEntry";

	/**
	 * The java class implementation of the DomainEntry object.
	 *
	 */
	private static final String DEFAULT_DOMAIN_ENTRY_IMPL = "net.cp.ups.DomainEntry";

	/**
	 * The java class implementation of the Entry object.
	 */
	private static final String DEFAULT_ENTRY_IMPL = "net.cp.ups.Entry";

	/**
	 * The java class implementation of the Attribute object.
	 */
	private static final String DEFAULT_ATTRIBUTE_IMPL = "net.cp.ups.Attribute";

	/**
	 * Property defining the name of the mapping file to use.
	 */
	private static final String PROPERTY_LDAP_MAPPING_FILE = "net.cp.ups.MappingFile";

	/**
	 * The name of the default mapping file.
	 *
	 * The file can be overridden by setting the
	 * PROPERTY_LDAP_MAPPING_FILE
	 * property.
	 */
	private static final String DEFAULT_LDAP_MAPPING_FILE = "ups-attr-map.properties";

	/**
	 * Optionally define an additional mapping file - note
	 * this file is not mandatory.
	 */
	private static final String PROPERTY_LDAP_LOCAL_MAPPING_FILE = "net.cp.ups.LocalMappingFile";

	/**
	 * Property identifying whether to discard (non-mapped) attributes from
	 * entries or just to pass them straight through.
	 */
	private static final String PROPERTY_DISCARD_UNMAPPED_ATTRS = "net.cp.ups.DiscardUnmappedAttrs";
	private static final boolean DEFAULT_DISCARD_UNMAPPED_ATTRS = false;

	/**
	 * Set the UserEntry cache TTL time.
	 */
	private static final String PROPERTY_CACHE_USER_TTL = "net.cp.ups.cache.user.ttl";
	private static final int DEFAULT_CACHE_USER_TTL = 60;

	/**
	 * Set the domain cache TTL time.
	 */
	private static final String PROPERTY_CACHE_DOMAIN_TTL = "net.cp.ups.cache.domain.ttl";
	private static final int DEFAULT_CACHE_DOMAIN_TTL = 60;

	/**
	 * Set the class-of-service cache TTL time.
	 */
	private static final String PROPERTY_CACHE_COS_TTL = "net.cp.ups.cache.ClassOfService.ttl";
	private static final int DEFAULT_CACHE_COS_TTL = 60;

	/**
	 * Disable caching completely.
	 */
	private static final String PROPERTY_CACHE_ENABLED = "net.cp.ups.cache.enabled";
	private static final boolean DEFAULT_CACHE_ENABLED = true;

	/**
	 * If set to true then the user account name will be escaped before being
	 * added to an LDAP DN.  This allows user account names to contain commas,
	 * plus signs etc.
	 */
	private static final String PROPERTY_LOCATOR_ESCAPE_USER_DN = "net.cp.locator.escapeuserdn";
	private static final boolean DEFAULT_LOCATOR_ESCAPE_USER_DN = true;

	/** Property controlling whether or not the Locator DSA is to be read
	 * from the master.
	 */
	static final String PROPERTY_LOCATOR_READ_FROM_MASTER 
		= "net.cp.locator.readfrommaster";

	/**
	 * Service String representing a UPS service.
	 */
	static final String UPS_LOC_SERVICE = "CpUPSLoc";

	/**
	 * Dummy "no-op" log class implementation - used in the case where a
	 * log class implementation has not been provided during
	 * initialisation.
	 *
	 * All methods provided in this dummy implementation are of no effect.
	 */
        public static final LogIntf NO_LOG = new LogIntf() {
            // NO_LOG reports every level as disabled, so guarded messages are never built.
            public boolean logError() {
            	return false;
            }
            public void error(String str) {
            }
            public boolean logWarning() {
            	return false;
            }
            public void warning(String str) {
            }
            public boolean logDebug() {
            	return false;
            }
            public void debug(String str, Throwable ex) {
            }
            public void debug(String str) {
            }
        };

	/**
	 * Properties provided intially to the initialise(...) method call.
	 */
	private Properties props;

	/**
	 * Log interface implementation provided during initialisation.
	 *
	 * Set to NO_LOG if no implementation is provided (via
	 * initialise(...)).
	 */
	private LogIntf log = NO_LOG;

	/**
	 * Crypt interface implementation to be used for password encryption
	 *
	 * Set to null if no implementation is provided (via
	 * initialise(...)).
	 */
	private CryptIntf crypt = null;

	/**
	 * Wrapper converting the log implementation passed into the UPS
	 * class (via the initialise(...) method) into a log implementation
	 * that the LDAP locator can use.
	 */
	protected Log locatorLogWrapper = null;

	/**
	 * The interface to be used for reading from the LDAP locator
	 * database.
	 */
	protected Locator locator = null;

	/**
	 * The interface used for interaction with a DSA server.
	 */
	protected DSAHandler dsa;

	/**
	 * A map used for mapping from (lower case) LDAP attribute names
	 * to UPS attribute names.
	 *
	 * The LDAP names are always in lower case to ensure that
	 * queries can be case insensitive.
	 */
	private Map<String, List<String>> mapFromLDAP = new HashMap<>();

	/**
	 * A map used for mapping from UPS attribute names to LDAP
	 * attribute names.
	 *
	 * LDAP names should always be converted to lower case when used
	 * in queries.
	 */
	private Map<String, String> mapToLDAP = new HashMap<>();

	/**
	 * Whether or not unmapped attributes will be discarded from
	 * entries or passed straight through.
	 */
	private boolean discardUnmappedAttrs = DEFAULT_DISCARD_UNMAPPED_ATTRS;

	/**
	 * The escape setting from {@link #PROPERTY_LOCATOR_ESCAPE_USER_DN}
	 */
	private boolean escapeUserDn = DEFAULT_LOCATOR_ESCAPE_USER_DN;

	/**
	 * Whether or not entry caching is enabled (globally) within the
	 * API.
	 */
	private boolean cachingEnabled = DEFAULT_CACHE_ENABLED;

	/**
	 * The cache used for holding user entries retrieved using the
	 * readUser(...) method.
	 */
	private Cache<UserEntryIntf> userCache = null;

	/**
	 * The cache used for holding user entries read from the DSA
	 * before any rollup is applied.
	 */
	private Cache<UserEntryIntf> userNoRollupCache = null;

	/**
	 * The cache used for holding domain entries.
	 */
	private Cache<DomainEntryIntf> domainCache = null;

	/**
	 * The cache used for holding class-of-service entries.
	 */
	private Cache<CoSEntryIntf> cosCache = null;

	/**
	 * classOfService is the UPS name of the user attribute that holds the class name. objectclass
	 * is the UPS name of the service's object class.
	 */
	private class ServiceType {
		String classOfService;
		String objectclass;

		public ServiceType(String classOfService, String objectclass) {
			this.classOfService = classOfService;
			this.objectclass = objectclass;
		}
	}

	private HashMap<String,ServiceType> serviceTypeMap = new HashMap<>();

    private class EntryType
    {
        String  m_objectclass;
        String  m_namingAttribute;

        public EntryType(String objectclass, String namingAttribute) {
            m_objectclass = objectclass;
            m_namingAttribute = namingAttribute;
        }
    }

    private HashMap<String, EntryType> m_entryTypeMap = new HashMap<>();
	
	/**
	 * Initialise this UPS instance.
	 *
	 * This method must be called before any other method in the class
	 * is called.  It must only be called once and errors thrown from
	 * this method should be considered to be fatal.
	 *
	 * @param props
	 *     the configuration properties
	 * @param log
	 *     An interface used for logging.  If set to NULL then no
	 *     log is generated
	 * @param crypt
	 *     An interface used for password encryption (may be NULL)
	 */
	@Override
    public void initialise(Properties props, LogIntf log,
	    				 CryptIntf crypt) throws UPSException {
		// The log is set before anything else so the locator wrapper and the version message use
		// the caller's log. A null log leaves NO_LOG.
		this.props = props;

		if (log != null) {
			this.log = log;
		}

		if (crypt != null) {
			this.crypt = crypt;
		}

		locatorLogWrapper = new LocatorLogWrapper(this.log);

		if (this.log.logDebug()) {
                    this.log.debug("UPS library version: "
                        + Version.getVersion());
		}

		// Validate mandatory input parameters
		if (props == null) {
			// This is checked before createLocator, which reads props.
			throw new UPSException("no properties supplied");
		}

		// Create the interface to the LDAP Locator
		try {
			locator = createLocator();
		} catch (LocatorException e) {
			throw new UPSLocatorException(e);
		}

		// Create the mechanisms for interacting with DSA instances
		dsa = new DSAHandler(props, this.log, this.crypt);

		// Process all other properties that we might be interested in.
		loadProperties();
        
        // Map service types to their class-of-service attribute and objectclass.
        //OBJECTCLASSES
        serviceTypeMap.put("service.pab", new ServiceType(
                "attr.user.pab.class", "oc.user.pab"));
        // These keys must stay lower case, because every lookup lowercases the service type.
        serviceTypeMap.put("service.mail", new ServiceType(
                "attr.user.mail.class", "oc.user.mail"));
        serviceTypeMap.put("service.mail_client", new ServiceType(
        		"attr.user.mail.client.class", "oc.user.mail.client"));
		serviceTypeMap.put("service.cal", new ServiceType(
				"attr.user.cal.class", "oc.user.cal"));
		
        // Map entry types from mapping file to naming attribute and objectclass.
        //OBJECTCLASSES
        m_entryTypeMap.put( "mail.account", new EntryType( "oc.user.mail.account", "attr.user.mail.account.Details" ));
        m_entryTypeMap.put( "mail.signature", new EntryType( "oc.user.mail.signature", "attr.user.mail.signature.Sig" ));
        m_entryTypeMap.put( "cal.group", new EntryType( "oc.user.cal.group", "attr.user.cal.group.Id" ));
        m_entryTypeMap.put( "cal.entry", new EntryType( "oc.user.cal.entry", "attr.user.cal.entry.Id" ));
        // These keys are the entryType values accepted by addEntry. Each names a UPS object class
        // and naming attribute, both resolved through the mapping file.
        m_entryTypeMap.put( "user.entry", new EntryType( "oc.user", "attr.uid" )); 
	}

	/**
	 * Create the locator to be used when initialising this UPS
	 * implementation.
	 *
	 * @return an initialised Locator interface.
	 */
	private Locator createLocator() throws LocatorException {
		return LocatorFactory.getInstance(props).getInstance(props,
							  locatorLogWrapper);
	}

	/**
	 * Return a populated UserEntryIntf object for the named user.
	 *
	 * Use this method in preference to reading individual attributes
	 * from a user where performance is important.
	 *
	 * Either a system specific exception will be thrown if an error
	 * occurs (e.g. attempt to read an non-existent user) or a valid
	 * UserEntry object will be returned.
	 *
	 * @param account
	 *     the user name to be read.
	 * @param domain
	 *     the name of the domain to which the user belongs.
	 * @param performRollup
	 *     whether attributes should be rolled up from class of
	 *     service and domain entries.
	 * @param rollupServices
	 *     the service types whose class of service is rolled up.
	 * @param flags
	 *     lookup flags.
	 * @return
	 *     A UserEntryIntf interface for interacting with the user.
	 */
	@Override
    public UserEntryIntf readUser(String account,
                                  String domain,
                                  boolean performRollup,
                                  String[] rollupServices,
                                  long flags)
         throws UPSException {
        // The domain alias is resolved from the caller's original account and domain. It must run
        // before account is replaced on the next line.
        String realDomain = resolveDomainAlias(account,domain);
        account = resolveUserAlias(account,domain);
		UserEntryIntf cached = null;
		String dn = getUserDN(account, realDomain);
		// The rollup cache key is the user DN, a '|', then the service list. With no services it
		// is "uid=bob,cn=users,cn=example.com,cn=domains,cn=cproot|null", and with one it ends in
		// "|[service.mail]". removeFromUserCache relies on the "dn|" prefix shared by all of these
		// keys.
		String key = dn + "|" + Arrays.toString(rollupServices);

		// Check the cache first
		if (cachingEnabled && performRollup) {
			if ((cached = userCache.find(key, flags)) != null ) {
				return cached;
			}
		}

		// Not in the cache.
		String dsaName = locateUser(account, realDomain);
		UserEntryIntf user = lookupUserEntry(account, realDomain,
							dsaName, flags);

		if (performRollup == true) {
			// roll up onto a copy: the entry read is the one in the no-rollup cache
			UserEntryIntf copy = getUserInstance();
			copy.setName(user.getName());
			copy.setDomainName(user.getDomainName());
			// The full DN goes in as dn with a null parent, so the copy reports the same location
			// as the entry it was copied from.
			setEntryLocationDetails(copy, dn, null, dsaName);
			for (AttributeIntf attr : user.getAttributes()) {
				copy.setAttribute(attr);
			}
			// The copy keeps the entry held in userNoRollupCache free of rolled-up attributes.
			// Otherwise a later non-rollup read would see CoS and domain values.
			user = rollupUser(copy, rollupServices);

			if (cachingEnabled) {
				userCache.add(key, user);
			}
		}

		return user;
	}

	/**
	 * Return a populated UserEntryIntf object for the named user.
	 *
     * This method is simply a wrapper for the
     * readUser(account,domain,performRollup,rollupServices,flags)
     * method which rolls up attributes from the domain.
     *
     * Use this method in preference to reading individual attributes
     * from a user where performance is important.
     *
     * Either a system specific exception will be thrown if an error
     * occurs (e.g. attempt to read an non-existent user) or a valid
     * UserEntry object will be returned.
     *
     * @param account
     *   - the user name to be read.
     * @param domain
     *   - the name of the domain to which the user belongs.
     * @return
     *   A UserEntryIntf interface for interacting with the user.
     */
	@Override
    public UserEntryIntf readUser(String account, String domain, long flags) throws UPSException {
		return readUser(account, domain, true, null, flags);
	}

        public String createLocatorUser(String userName, String domainName, String dsaName)
        {
        	String sid = null;
                // Locator failures are ignored here. A failed create returns a null SID, and the
                // service string is still attempted.
                try { sid = locator.createUser(userName, domainName); } catch ( LocatorException le ) {};
                try { locator.setEntryServiceString( userName, domainName, UPS_LOC_SERVICE, dsaName );} catch ( LocatorException le ) {};
                return sid;
        }

    private void addObjectClass( EntryType type, List<AttributeIntf> attrs )
    throws UPSException
    {
        String          ocValue = mapToLDAP.get( type.m_objectclass );
        boolean         objectClassAdded = false;

        // The mapping of the object class is checked before the list is touched.
        if ( ocValue == null )
            throw new UPSException( "failed to find LDAP mapping for: "
                + type.m_objectclass );

        if ( attrs != null && attrs.size() > 0 )
        {
            for(AttributeIntf attr : attrs ) {
                if ( attr.getName().equalsIgnoreCase(
                    "attr.ObjectClass" ))
                {
                    // Fixup any existing values.
                    List origValues = attr.getValues();
                    List mappedObjectClassValues = mapObjectClassValues( origValues );
                    // Clear the properties values and set with mapped values
                    // so as we keep the same List object.
                    origValues.clear();
                    attr.setValue(mappedObjectClassValues);

                    objectClassAdded = true;
                }
            }
        }

        // An existing attr.ObjectClass attribute gets its values mapped in place. Otherwise the
        // type's mapped object class is appended, so attrs must be non-null and modifiable.
        if ( ! objectClassAdded )
        {
            AttributeIntf   ocAttr = getAttrInstance();

            ocAttr.setName( "attr.ObjectClass" );
            ocAttr.setValue( ocValue );
            attrs.add( ocAttr );
        }
    }

    private List mapObjectClassValues( List objectClassValues )
    throws UPSException
    {
        List mappedObjectClassValues = new ArrayList();

        // Values with no mapping are dropped. {"oc.user.mail", "other"} keeps only the mapped
        // value of "oc.user.mail", and an empty list stays empty.
        for (Object aObjectClassValue : objectClassValues) {
            String ocMappedValue = mapToLDAP.get(aObjectClassValue);
            if (ocMappedValue != null) {
                mappedObjectClassValues.add(ocMappedValue);
            }
        }

        return mappedObjectClassValues;
    }

    public void addEntry(String dsaName, String entryType, String entryName, String parentDn, List<AttributeIntf> attrs)
    throws UPSException
    {
        EntryType   type = m_entryTypeMap.get( entryType );
        String      rName = null;

        if ( type == null )
            throw new UPSException( "unrecognised entry type: " + entryType );

        // Map the naming attribute in URCF to LDAP.
        rName = mapToLDAP.get( type.m_namingAttribute );

        if ( rName == null )
            throw new UPSException( "failed to find LDAP mapping for: "
                + type.m_namingAttribute );

        // Ensure the object class is set properly
        addObjectClass( type, attrs );

        // Add the entry
        addEntry(dsaName,rName + "=" + entryName + "," + parentDn,attrs);
    }

    public void addEntry(String dsaName, String dn, List<AttributeIntf> attrs)
    throws UPSException
    {
        javax.naming.directory.Attributes   items = buildAttributes( attrs );
        dsa.add(dsaName,dn,items);
    }

    public void modifyEntry(String dsaName, String dn, List<AttributeModification> mods)
    throws UPSException
    {
        ModificationItem[]  itemMods = buildItemModificationList(mods);
        dsa.modify(dsaName,dn,itemMods);
    }

	/**
	 * Delete a user from the UPS system.
	 *
     * This method will immediately result in a user being deleted without
     * any safeguards such as an archive or the user's account being marked
     * for deletion.  The data will be permanently removed from the system.
     *
     * @param account
     *     the user name to be deleted.
     * @param domain
     *     the name of the domain to which the user
     *     belongs/is from.
	 */
	public void deleteUser(String account, String domain)
            throws UPSException {
        String realDomain = resolveDomainAlias(account,domain);
        account = resolveUserAlias(account,domain);
        String dn = getUserDN(account, realDomain);
        // The caches are cleared first. When caching is enabled this also calls
        // locator.clearCache() before locateUser runs.
        removeFromUserCache(dn);
		String dsaName = locateUser(account, realDomain);
		// The DSA entry is deleted before the locator is updated. A DSA failure leaves the locator
		// untouched.
		deleteEntry(dsaName, dn);
        
        String service = null;
        try {
            service = locator.removeEntryServiceString(account, realDomain, UPS_LOC_SERVICE);
        } catch (LocatorException le){
            if ( log.logDebug() ) {
                this.log.debug("Trying to get the entry sid for " + account + "@" + realDomain + ": "
			    + le.getMessage());
            }
            throw new UPSLocatorException(le);
        }
        
        // The locator entry itself is removed only when a service string was actually removed.
        if (service != null){
            try {
		locator.removeEntry(account, realDomain);
            } catch (LocatorException e) {
                throw new UPSException(e);
            }
        }
        
	}

    
    /** 
     * Delete an entry from the DSA
     * @param dsaName - the DSA server
     * @param dn - DN of the entry
     * @throws UPSException in the case of any error
     */
    public void deleteEntry(String dsaName, String dn) throws UPSException {
        dsa.delete(dsaName,dn);
    }
 
    /** 
     * Rename an entry from the DSA - this could also be used to
     * move an object between parts of the directory.
     * @param dsaName - the DSA server
     * @param oldDN - DN of the entry
     * @param newDN - new DN of the entry
     * @throws UPSException in the case of any error
     */
    public void renameEntry(String dsaName, String oldDN, String newDN)
        throws UPSException {
        dsa.rename(dsaName,oldDN,newDN);
    }

	/**
	 * Return a populated DomainEntryIntf object for the named domain.
	 *
	 * Either a UPS exception will be thrown if an error occurs (e.g. attempt
	 * to read an non-existent domain) or if successful a valid
	 * DomainEntry object will be returned.
	 *
     * Use this method in preference to reading individual attributes
     * from a domain where performance is important.
     *
     * @param domain - the domain name of the domain to read.
     * @return an initialised DomainEntryIntf or throws an exception if
     *     something goes wrong.
	 */
	public DomainEntryIntf readDomain(String domain, long flags) throws UPSException {
            // The alias is resolved first, so the cache is keyed by the real domain's DN.
            domain = resolveDomainAlias(domain);
	    String dsaName = locateDomain(domain);
            DomainEntryIntf dom = lookupDomainEntry(domain, dsaName, flags);
	    return dom;
	}

	/**
	 * Return a populated CoSEntry object for the named class of service.
	 *
	 * Reading attributes in this way can be cheaper than reading individual
	 * attributes.
	 * If successful a valid CoSEntry object will be returned.
	 *
     * Use this method in preference to reading individual attributes
     * from a class of service where performance is important.
     *
     * @param classOfService - the name of the class of service to read.
     * @return an initialised CoSEntry or throws an exception if
     *     something goes wrong.
	 */
	public CoSEntryIntf readCoS(String classOfService, String serviceType, long flags) throws UPSException {
		String dsaName = locateCoS(classOfService);
                CoSEntryIntf cos = lookupCoSEntry(classOfService,
						serviceType, dsaName, flags);
		return cos;
	}

    /**
     * Given a domain name build a list of UPSs to search.
     *
     * @param domain - the domain name to search for.
     * @return a list of dsa's to search.
     */
    private List<String> findDomainUPSList( String domain )
    throws UPSException
    {
        // The DSAs listed in attr.domain.UpsList come first, followed by each located UPS DSA not
        // already listed. Non-String values are skipped. With neither attribute, the list is empty
        // and the domain search returns no users.
        List<String> upsList = new ArrayList<>();
        String primaryUPS = null;
        DomainEntryIntf dom = readDomain(domain);
        AttributeIntf domainUPSList = dom.getAttribute("attr.domain.UpsList");

        if ( domainUPSList != null ) {
            List<Object> v = domainUPSList.getValues();

            for ( Object o : v ) {
                if ( !(o instanceof String) ) {
                    continue;
                }

                upsList.add((String)o);
            }
        }

        AttributeIntf services = dom.getAttribute("attr.loc.ServiceLocation");

        if ( services != null ) {
            for ( Object o : services.getValues() ) {
                if ( ! (o instanceof String) ) {
                    continue;
                }

                String s = (String)o;

                // "CpUPSLoc=" is UPS_LOC_SERVICE plus '='. The 9 skips that prefix, so
                // "CpUPSLoc=dsa2" yields "dsa2".
                if ( s.startsWith( "CpUPSLoc=" )) {
                    primaryUPS = s.substring( 9 );
                    if ( ! upsList.contains( primaryUPS ) ) {
                        upsList.add( primaryUPS );
                    }
                }
            }
        }

        return( upsList );
    }

	/**
	 * Search through user entries in a given domain matching filter attributes.
	 *
	 * @param domain - domain name to serach
	 * @param filterAttrs - a map containing keys for the attributes to be
	 *   searched for.  The values of the map represent the values
	 *   to search for.  
	 * @param serviceType - the user service type (e.g. service.mail)
	 * @return a List of UserEntryIntf entries that match.
	 */
	public List<UserEntryIntf> searchUsers(String domain, Map<String,String> filterAttrs, String serviceType, long flags) throws UPSException
	{
		if(serviceType != null)
		{
			// serviceTypeMap keys are lower case. This lookup lowercases the service type to
			// match, and an unknown type adds no object class term.
			ServiceType service = serviceTypeMap.get(serviceType.toLowerCase());
			if(service != null)
			{
				// This changes the caller's map, which must be mutable. Any existing
				// attr.ObjectClass filter value is replaced with the service's LDAP object class.
				filterAttrs.put("attr.ObjectClass", mapToLDAP.get(service.objectclass));
			}
		}
		return doSearchUsers(domain, buildFilter(filterAttrs), flags);
	}

	/**
	 * Search through user entries in a given domain matching filter term.
	 *
	 * @param domain - domain name to search
     * @param filter - the filter term
	 * @param serviceType - the user service type (e.g. service.mail)
	 * @return a List of UserEntryIntf entries that match.
	 */
	public List<UserEntryIntf> searchUsers(String domain, FilterTermIntf filter, String serviceType, long flags) throws UPSException
	{
		FilterTermIntf f = filter;
		if(serviceType != null)
		{
			ServiceType service = serviceTypeMap.get(serviceType.toLowerCase());
			if(service != null)
			{
				FilterTermIntf ocFilter = new FilterTermString("attr.ObjectClass", mapToLDAP.get(service.objectclass));
				//Check to see whether the first filter condition is and, that way we can just add the object class
				//onto the first condition as basically the objectclass has to exist anyway. If its an or condition
				//then we need to create an new AND filter, that contains the supplied filter expression and the objectclass
				//expression.

                                if (filter.getFilterType() == FilterTermIntf.FILTER_AND) {
                                    // In the AND case the caller's own filter term gains the
                                    // object class condition.
                                    filter.addFilterTerm(ocFilter);
                                    f = filter;
                                } else {
                                    f = new FilterTermAnd();
                                    f.addFilterTerm(filter);
                                    f.addFilterTerm(ocFilter);
                                }
			}
		}
		return doSearchUsers(domain, buildFilter(f), flags);
	}

	protected List<UserEntryIntf> doSearchUsers(String domain, String filter, long flags) throws UPSException
	{
		String dn;
		boolean oneLevel;
		List<String> dsaNames = null;

		// A named domain gets a one-level search under its "cn=users" container on the domain's
		// UPS DSAs. A null domain gets a subtree search of the whole domain tree on every DSA. For
		// example, "example.com" gives the base "cn=users,cn=example.com,cn=domains,cn=cproot".
		if (domain != null) {
                    domain = resolveDomainAlias(domain);
			dn = "cn=users," + getDomainDN(domain);
			dsaNames = findDomainUPSList(domain);
			oneLevel = true;
		} else {
			dn = getDomainTreeDN();
			oneLevel = false;
			dsaNames = dsa.getDSANames();
		}

		List<UserEntryIntf> users = new ArrayList<>();
		SearchControls ctrls = new SearchControls();

		if (oneLevel) {
			ctrls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		} else {
			ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		}

		// Results from each DSA are appended in DSA order. An entry found on more than one DSA
		// appears once per DSA.
		for (String dsaName : dsaNames) {

			List<SearchResult> results = dsa.search(dsaName, dn, filter, ctrls, flags);

			for (SearchResult res : results) {
				users.add(populateUserEntry(res, dn, dsaName));	
			}
		}

		return(users);
	}

	/**
	 * Overloaded version of the search method where additional
	 * limits can be set.
	 *
     * A null domain name searches the whole domain tree.
     *
	 * @param domain - domain name to serach
	 * @param filterAttrs - a map containing keys for the attributes to be
	 *   searched for.  The values of the map represent the values
	 *   to search for.  
	 * @param returnAttributes - the attributes to return in the
	 *    search results - this can be used to improve performance
	 *    by returning only those attributes required.
	 * @returns a List of UserEntryIntf entries that match.
	 */
	public List<UserEntryIntf> searchUsers(
                                 String domain,
                                 Map<String,String> filterAttrs,
                                 String[] returnAttributes,
                                 long limit,
                                 long flags)
            throws UPSException
	{
		return doSearchUsers(domain, buildFilter(filterAttrs),
					returnAttributes, limit, flags);
	}

        /** Search through user entries with additional limits.
         *
         * @param domain - domain name to serach
         * @param filter - the filter term
         * @param returnAttributes - the attributes to return in the
         *    search results - this can be used to improve performance
         *    by returning only those attributes required.
         * @param flags - lookup flags
         * @returns a List of UserEntryIntf entries that match.
         */
        public List<UserEntryIntf> searchUsers(
                                   String domain,
                                   FilterTermIntf filter,
                                   String[] returnAttributes,
                                   long limit,
                                   long flags)
                throws UPSException {
            return doSearchUsers(domain, buildFilter(filter),returnAttributes,limit,flags);
        }
 
	/**
	 * Overloaded version of the search method allowing the
	 * caller to specify a pre-built LDAP search filter.
	 *
	 * @param domain - domain name to serach
	 * @param filter - the LDAP formatted search filter -
	 *    note this can either be built manually or using the
	 *    buildFilter methods in this class.
	 * @param returnAttributes - the attributes to return in the
	 *    search results - this can be used to improve performance
	 *    by returning only those attributes required.
	 * @returns a List of UserEntryIntf entries that match.
	 */
	protected List<UserEntryIntf> doSearchUsers(String domain,
						    String filter, 
						    String[] returnAttributes,
                            long limit, long flags)
   		throws UPSException
	{
		String dn;
		boolean oneLevel;
		List<String> dsaNames;

		if (domain != null) {
                    domain = resolveDomainAlias(domain);
			dn = "cn=users," + getDomainDN(domain);
			oneLevel = true;
			dsaNames = findDomainUPSList(domain);
		} else {
			dn = getDomainTreeDN();
			oneLevel = false;
			dsaNames = dsa.getDSANames();
		}

		List<UserEntryIntf> users = new ArrayList<>();

		for(String dsaName : dsaNames){
			SearchControls cons = new SearchControls();

			if ( oneLevel ) {
				cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			} else {
				cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
			}

			// The limit applies to each DSA separately, so up to limit times the number of DSAs
			// users can come back. With JNDI, a limit of 0 means no limit.
			cons.setCountLimit(limit);

			String[] mapped_attributes;

			// A null or empty array becomes null, which JNDI treats as returning all attributes.
			// Names without a mapping are passed through unchanged.
			if (returnAttributes != null && returnAttributes.length > 0) {
				mapped_attributes = new String[returnAttributes.length];

				// i and j always advance together, so each requested name fills the same slot.
				for (int i = 0,j = 0; i < returnAttributes.length; i++, j++){

					if(mapToLDAP.get(returnAttributes[i]) !=null){
						mapped_attributes[j] = mapToLDAP.get(returnAttributes[i]); 
					}else{
						mapped_attributes[j] = returnAttributes[i];
					}
				}
			}else{
				mapped_attributes = null;
			}

			cons.setReturningAttributes(mapped_attributes);
			List<SearchResult> results = dsa.search(dsaName, dn, filter, cons, flags);

			for (SearchResult res : results) {
				users.add(populateUserEntry(res, dn, dsaName));
			}
		}

		return(users);
	}

     /** Search for user sub-entries matching the attributes supplied
     * in the filter.
     *
     * The keys of the attributes map should refer to attributes in URCF
     * format.
     *
     * @param account the account name for which the sub-entries should be
     *     searched.
     * @param domain the domain name of the user.
     * @param filterAttrs - the Map of attributes which should be used to
     *     filter entries found in the sub tree.  Note at least one
     *     attribute must be contained in filterAttrs.  However, to
     *     find all sub entries 'attr.ObjectClass' should be set to
     *     *
     */
	public List<EntryIntf> searchUserSubentries(String account, String domain, Map<String,String> filterAttrs, long flags)
   		throws UPSException {

        String realDomain = resolveDomainAlias(account,domain);
        account = resolveUserAlias(account,domain);
		String dsaName = locateUser(account, realDomain);
		String dn = getUserDN(account, realDomain);

		return(searchSubentries(dsaName, dn, filterAttrs, false, flags));
	}

    /** Search for user sub-entries matching the attribute
     * filter supplied.
     *
     * @param account the account name for which the sub-entries should be
     *     searched.
     * @param domain the domain name of the user.
     * @param filter - the FilterTerm which should be used to
     *     filter entries found in the sub tree.  Note at least one
     *     attribute must be contained in filter.  However, to
     *     find all sub entries 'attr.ObjectClass' should be set to
     *     *
     */
	public List<EntryIntf> searchUserSubentries(String account,
                                        String domain,
                                        FilterTermIntf filter,
                                        long flags)
                throws UPSException {
            String realDomain = resolveDomainAlias(account,domain);
            account = resolveUserAlias(account,realDomain);
            String dsaName = locateUser(account, realDomain);
            String dn = getUserDN(account, realDomain);
            return(searchSubentries(dsaName, dn, filter, false, flags));
	}

    /** Search for user sub-entries within a particular DN matching
     * the filter provided.
     *
     * @param dsaName the name of the dsa containing the entry to search
     * @param dn the dn of the entry containing the sub-entries
     * @param filterAttrs - the Map of attributes which should be used to
     *     filter entries found in the sub tree.  Note at least one
     *     attribute must be contained in filterAttrs.  However, to
     *     find all sub entries 'attr.ObjectClass' should be set to
     *     *
     */
	public List<EntryIntf> searchSubentries(String dsaName,
                                String dn,
                                Map<String,String> filterAttrs,
                                boolean oneLevel,
                                long flags)
   		throws UPSException {
            return doSearchSubentries(dsaName,dn,buildFilter(filterAttrs),oneLevel,flags);
        }

    /** Search for user sub-entries within a particular DN matching
     * the filter provided.
     * @param dsaName the name of the dsa containing the entry to search
     * @param dn the dn of the entry containing the sub-entries
     * @param filter - the FilterTerm which should be used to
     *     filter entries found in the sub tree.  Note at least one
     *     attribute must be contained in filter.  However, to
     *     find all sub entries 'attr.ObjectClass' should be set to
     *     *
     * @param oneLevel - not used; the whole sub-tree is searched.
     */
	public List<EntryIntf> searchSubentries(String dsaName, String dn, 
                                FilterTermIntf filter,boolean oneLevel, long flags)
            throws UPSException {
	    return doSearchSubentries(dsaName,dn,buildFilter(filter),oneLevel,flags);
	}

    /** search subentries vertical filtering */
	public List<EntryIntf> doSearchSubentries(String dsaName,
						    String dn, 
						    String filter, 
                            boolean oneLevel, long flags)
   		throws UPSException {

		SearchControls ctrls = new SearchControls();
		// The scope is always SUBTREE, whatever oneLevel holds.
		ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        //The code below implements a workaround for text line breaks, if the user
        //specifies a line break that starts with a space, then the directory
        //does not understand this and strips it, the work around is to use the
        //signature Name attribute to match the contents of the
        //text property, rather than using the text property.
        if(filter.contains("cpemlsig=")){
            // Takes the text between the first '*' and the last character as the signature to
            // match. For "(cpemlsig=*abc)" the '*' is at index 10, so this is substring(11, 14),
            // which is "abc". The literal LDAP name "cpemlsig" is used here, not a mapped UPS
            // name.
            String filterString = filter.substring(filter.indexOf("*")+1, filter.length()-1);
            List<SearchResult> serachResult = dsa.search(dsaName, dn, "cpemlsig=*", ctrls, flags);
            List<EntryIntf> entries = new ArrayList<>();
            
            for (SearchResult res : serachResult){
                entries.add(populateEntry(res, dn, dsaName));	
            }
            //So here we have all the signatures retrieved from the directory for the 
            //current user, we now need to filter these based on the supplied filter.
            for (EntryIntf entryIntf : entries) {
                String signatureText = (String)entryIntf.getAttribute("attr.user.mail.signature.Name").getValues().get(0);
                if(signatureText.equals(filterString)){
                    entries.clear();
                    entries.add(entryIntf);
                    return(entries);
                }
            }
        }
        
		List<SearchResult> results = dsa.search(dsaName, dn, filter, ctrls, flags);
		List<EntryIntf> entries = new ArrayList<>();

		for (SearchResult res : results) {
			entries.add(populateEntry(res, dn, dsaName));	
		}

		return(entries);
	}

	/**
	 * Given a SearchResult obtained from a search (on the DSA) populate
	 * a UserEntryIntf object.
	 *
	 * @param res - the SearchResult from a query of the DSA server
	 * @return a populated UserEntryIntf object.
	 */
	private UserEntryIntf populateUserEntry(SearchResult res, String parentDn, String dsaName)
    		throws UPSException {
		UserEntryIntf user = getUserInstance();
		String dn = res.getNameInNamespace();
		String rdn = res.getName();
		String account = accountFromUserRDN(rdn);
		String domain = domainFromUserDN(dn);

		if (log.logDebug()) {
			log.debug("populateUserEntry: " + account + "@" + domain
				+ " [rel=" + res.isRelative() + ", name=<" + rdn 
				+ ">, full=<" + dn + ">]");
		}

		// The account comes from the relative name and the domain from the full name. Either one
		// failing to parse rejects the entry.
		if (account == null || domain == null) {
			throw new UPSException("error parsing name for entry: " + dn);
		}

		user.setName(account);
		user.setDomainName(domain);
		setEntryLocationDetails(user, rdn, parentDn, dsaName);

		try {
			NamingEnumeration<?> ne = res.getAttributes().getAll();

			while (ne.hasMore()) {
				javax.naming.directory.Attribute a =
					(javax.naming.directory.Attribute)ne.next();
				mapAttributeToProperties(a, user);
			}
		} catch (NamingException e) {
		    if(log.logDebug()) {
                log.debug("naming exception in populateUserEntry", e);
            }
		}

		return(user);
	}

    /** Map from an LDAP attribute to one or more new named UPS attributes. */
	private void mapAttributeToProperties(javax.naming.directory.Attribute a,
                                          EntryIntf entry)
            throws UPSException, NamingException {
		// The lookup uses the lower-cased LDAP ID, because mapFromLDAP keys are stored in lower
		// case.
		List<String> n = mapFromLDAP.get(a.getID().toLowerCase());

		if (log.logDebug()) {
			if (n == null) {
				log.debug("failed to map LDAP attribute: "
						+ a.getID());
			} else {
				log.debug("mapped LDAP attribute '" + a.getID()
						+ "' to '" + n + "'");
			}
		}

		// If we haven't be able to map the attribute then stick
		// it in verbatim into the entry (i.e. not
		// converting to URCF format)
		// NOTE: that this has the potential to cause problems because
		// of the object classes added explicitly to the entry.
		if (n == null) {
			if ( discardUnmappedAttrs == true ) {
				return;
			}

			AttributeIntf attr = getAttrInstance();
			attr.setName(a.getID());

			NamingEnumeration<?> vals = a.getAll();

			while (vals.hasMore()) {
				Object val = vals.next();
				attr.setValue(val);
			}

			entry.setAttribute(attr);
		} else {
			// Do we need to set multiple properties for this attribute
			for (String s : n) {
				if (s == null) {
					continue;
				}

				// If already set then ignore
				if (entry.getAttribute(s) != null) {
					continue;
				}

				AttributeIntf attr = getAttrInstance();
				attr.setName(s);

				NamingEnumeration<?> vals = a.getAll();

				while (vals.hasMore()) {
					Object val = vals.next();
					attr.setValue(val);
				}

				entry.setAttribute(attr);
			}
		}
	}

	/**
	 * Given a SearchResult obtained from a search (on the DSA) populate
	 * a EntryIntf object.
	 *
	 * @param res - the SearchResult from a query of the DSA server
	 * @return a populated EntryIntf object.
	 */
	private EntryIntf populateEntry(SearchResult res, String parentDn, String dsaName)
    		throws UPSException {
		EntryIntf entry = getEntryInstance();
		String name = res.getName();
		entry.setName(name);
		setEntryLocationDetails(entry, name, parentDn, dsaName);

		try {
			NamingEnumeration<?> ne = res.getAttributes().getAll();

			while (ne.hasMore()) {
				javax.naming.directory.Attribute a =
					(javax.naming.directory.Attribute)ne.next();
				mapAttributeToProperties(a, entry);
			}
		} catch (NamingException e) {
		    if(log.logDebug()) {
                log.debug("naming exception in populateEntry", e);
            }
		}

		return(entry);
	}

	/**
	 * Extract the domain name from a fully qualified name for a user
	 * account.
	 *
	 * @param dn - the fully qualified DN for a user account
	 * @return the domain name
	 */
	private String domainFromUserDN(String dn) {
		// should start with:
		//    uid=<user>,cn=users,cn=<domain>,cn=domains
		int start = dn.indexOf("cn=users,cn=");

		if (start == -1) {
			return(null);
		}

		// 12 is the length of "cn=users,cn=". For
		// "uid=bob,cn=users,cn=example.com,cn=domains,cn=cproot" this returns "example.com". The
		// match is case sensitive, so "CN=users" yields null.
		start += 12;
		int end = dn.indexOf(',', start);

		if (end == -1) {
			return(null);
		}

		return(dn.substring(start, end));
	}

	/**
	 * Extract the account name from a fully qualified name for a user
	 * account.
	 *
	 * @param dn - the fully qualified DN for a user account
	 * @return the account name
	 */
	private String accountFromUserRDN(String dn) {
		// should start with:
		//    uid=<user>
		// or:
		//    uid=<user>,attr=<valuae>

		if (!dn.startsWith("uid=")) {
			return(null);
		}

		// This skips "uid=". "uid=bob" and "uid=bob,x=y" both yield "bob". Any other prefix,
		// including "UID=", yields null.
		int start = 4;
		int end = dn.indexOf(',', start);

		if (end == -1) {
			return(dn.substring(start));
		}

		return(dn.substring(start, end));
	}

	/**
	 * Load and process the initial set of properties provided during
	 * initialisation.
	 */
	private void loadProperties() throws UPSException {
		discardUnmappedAttrs = getBooleanProperty(
				PROPERTY_DISCARD_UNMAPPED_ATTRS,
				DEFAULT_DISCARD_UNMAPPED_ATTRS);

		String mapping_file;

		// The main mapping file is mandatory, and a missing file fails initialisation. It is
		// opened as a file path, not as a classpath resource.
		if ((mapping_file = props.getProperty(PROPERTY_LDAP_MAPPING_FILE))
				== null || mapping_file.length() == 0) {
			mapping_file = DEFAULT_LDAP_MAPPING_FILE;
		}

		loadMappingFile(mapping_file);

		// The optional local file is loaded second, so its mappings override the main file's for
		// the same UPS name.
		if ((mapping_file = props.getProperty(
				PROPERTY_LDAP_LOCAL_MAPPING_FILE)) != null
				&& mapping_file.length() > 0) {
			loadMappingFile(mapping_file);
		}

		int ttl;
		// Both user caches share the user TTL. All caches are built even when caching is disabled,
		// so the cache fields are never null after initialise.
		ttl = getIntProperty(PROPERTY_CACHE_USER_TTL,
						DEFAULT_CACHE_USER_TTL);
		userCache = new Cache<>(log, "UserEntry", ttl);
		userNoRollupCache = new Cache<>(log, "UserEntryNoRollup", ttl);
		ttl = getIntProperty(PROPERTY_CACHE_DOMAIN_TTL,
						DEFAULT_CACHE_DOMAIN_TTL);
		domainCache = new Cache<>(log, "DomainEntry", ttl);
		ttl = getIntProperty(PROPERTY_CACHE_COS_TTL,
						DEFAULT_CACHE_COS_TTL);
		cosCache = new Cache<>(log, "CoSEntry", ttl);

		cachingEnabled = getBooleanProperty(PROPERTY_CACHE_ENABLED,
							DEFAULT_CACHE_ENABLED);

		escapeUserDn = getBooleanProperty(PROPERTY_LOCATOR_ESCAPE_USER_DN,
							DEFAULT_LOCATOR_ESCAPE_USER_DN);
	}

	/**
	 * Return the named property as an integer value.
	 *
	 * @param prop - the name of the property to be read
	 * @param defaultVal - the default value to return if the
	 *     specified property does not exist in the properties
	 *     loaded on initialisation.
	 * @return
	 *     the integer representation of the named property.
	 */
	private int getIntProperty(String prop, int defaultVal) {
		String str;

		if ((str = props.getProperty(prop)) == null || str.length() == 0) {
			return(defaultVal);
		}

		try {
			// A non-numeric value such as "abc" falls back to the default. Negative numbers are
			// accepted as given.
			return(Integer.valueOf(str));
		} catch (Exception e) {}

		return(defaultVal);
	}

	/**
	 * Return the named property as a boolean value.
	 *
	 * Return TRUE if the property value is set to "true"
	 * (ignoring case) FALSE otherwise.
	 *
	 * @param prop - the name of the property to be read
	 * @param defaultVal - the default value to return if the
	 *     specified property does not exist in the properties
	 *     loaded on initialisation.
	 * @return
	 *     the boolean representation of the named property.
	 */
	private boolean getBooleanProperty(String prop, boolean defaultVal) {
		String str;

		if ((str = props.getProperty(prop)) == null || str.length() == 0) {
			return(defaultVal);
		}

		// Anything other than "true", ignoring case, gives false even when the default is true.
		// "yes" gives false. Only a missing or empty value gives the default.
		return(str.equalsIgnoreCase("TRUE"));
	}

	/**
	 * Read in mappings from UPS attribute names to LDAP attribute
	 * names (converted to lower case).
	 *
	 * <PRE>
	 * For each mapping this method generates 2 entries in the mapping
	 * table:
	 *
	 *    U['java.attr'] = 'ldap.attr'
	 *    L['ldap.attr'] = ['java.attribute']
	 *
	 * L is basically a reverse of U and the 'ldap.attr' is always
	 * stored in lower case.
	 */
	private void loadMappingFile(String mapping_file) throws UPSException
	{
		if (log.logDebug())
			log.debug("Loading mapping file '" + mapping_file + "'");

		try (InputStream is = new FileInputStream(mapping_file)) {
			Properties attrs = new Properties();
			attrs.load(is);

			// mapToLDAP is basically attrs which is loaded directly
			// from the properties file

			Enumeration<?> allProperties = attrs.propertyNames();

			// The file contains properties but we only want to store
			// mappings
			while (allProperties.hasMoreElements()) {
				String propKey = (String)allProperties.nextElement();

				// LDAP is case sensitive, but attribute names can have
				// case defined in their names without this having any
				// real significance (for the UPS or standard LDAP
				// clients).  By forcing the case of the LDAP attribute
				// names to being lower case we avoid the possibility
				// of case matters when configured correctly.
				String propVal = attrs.getProperty(propKey).toLowerCase();

				// Empty values are skipped, so a UPS name with an empty mapping stays unmapped.
				if ((propVal == null) || (propVal.length() == 0)) {
					continue;
				}

				String prev = mapToLDAP.put(propKey, propVal);

				if ((prev != null) && log.logDebug()) {
					log.debug("Mapping <" + propKey + "=" + propVal
						+ "> overrides duplicate value: " + prev);
				}

				List<String> pList = mapFromLDAP.get(propVal);

				if (pList == null) {
					pList = new ArrayList<>();
					mapFromLDAP.put(propVal, pList);
				}

				// A UPS name appears at most once per LDAP name. A repeat is moved to the end of
				// the list.
				if (pList.contains(propKey)) {
					if (log.logDebug()) {
						log.debug("Mapping <" + propVal + "="
							+ pList + "> overrides duplicate value: " 
							+ propKey);
					}
					pList.remove(propKey);
				}

				pList.add(propKey);
			}

			if (log.logDebug()) {
				log.debug("mapToLDAP has " + mapToLDAP.size() + " entries");
				log.debug(mapToLDAP.toString());

				log.debug("mapFromLDAP has " + mapFromLDAP.size() + " entries");
				log.debug(mapFromLDAP.toString());
			}

		} catch (FileNotFoundException e) {
		    throw new UPSException("mapping file not found: " + mapping_file, e);
		} catch (IOException e) {
		    throw new UPSException("failed to read mapping file: " + mapping_file, e);
		}
	}

	private String resolveUserAlias(String account, String domain)
			throws UPSException {

		if (log.logDebug()) log.debug("Resolving user alias for " + account + "@" + domain);
		try {
			account = locator.getRealEntryName(account,domain);
		} catch (LocatorException e) {
			throw new UPSLocatorException(e);
		}
		if (log.logDebug()) log.debug("Resolved to " + account + "@" + domain);
		return account;

	}

	private String resolveDomainAlias( String account, String domain ) throws UPSException {
		if ( log.logDebug() ) log.debug("Resolving domain alias for " + account + "@" + domain );
		try {
			domain  = locator.getRealEntryDomainName( account, domain );
		} catch (LocatorException e) {
			throw new UPSLocatorException(e);
		}
		if ( log.logDebug() ) log.debug( "Resolved to " + domain);
		return domain;
	}

	private String resolveDomainAlias( String domain ) throws UPSException {
		if ( log.logDebug() ) log.debug("Resolving domain alias for " + domain );
		try {
			domain  = locator.getRealDomain( domain );
		} catch (LocatorException e) {
			throw new UPSLocatorException(e);
		}
		if ( log.logDebug() ) log.debug( "Resolved to " + domain);
		return domain;
	}

	/**
	 * Return the DSA used for the named user.
	 *
	 * @param account - the user to be looked up
	 * @param domain - the domain to which they belong
	 * @return the name of the DSA used for the named user.
	 */
	private String locateUser(String account, String domain)
    		throws UPSException {
		String dsaName = null;

		try {
			dsaName = locator.getEntryServiceString(account,
									domain,
                                    UPS_LOC_SERVICE);
                        log.debug( "name=" + locator.getRealEntryName(account,domain) );
		} catch (LocatorException e) {
			throw new UPSLocatorException(e);
		}

		if (log.logDebug()) {
			log.debug("dsaName for " + account + "@" + domain
				+ ": " + dsaName);
		}

		return(dsaName);
	}

	/**
	 * Return the DSA used for the named domain
	 *
	 * @param domain - the domain to be looked up
	 * @return the name of the DSA used for the named domain
	 */
	private String locateDomain(String domain) throws UPSException {
		String dsaName = null;

		try {
			dsaName = locator.getDomainServiceString(domain,
                                    UPS_LOC_SERVICE);
		} catch (LocatorException e) {
			throw new UPSLocatorException(e);
		}

		if (log.logDebug()) {
			log.debug("dsaName for " + domain + ": " + dsaName);
		}

		return(dsaName);
	}

	/**
	 * Return the DSA used for the named class of service.
	 *
	 * @param classOfService - the class of service to be looked up
	 * @return the name of the DSA used for the named class.
	 */
	private String locateCoS(String classOfService) throws UPSException {
		String dsaName = null;

		try {
			// CoS entries are platform wide. The class name is used only in the debug message.
			dsaName = locator.getPlatformServiceString(UPS_LOC_SERVICE);
		} catch (LocatorException e) {
			throw new UPSLocatorException(e);
		}

		if (log.logDebug()) {
			log.debug("dsaName for " + classOfService + ": " + dsaName);
		}

		return(dsaName);
	}

	/**
	 * Find the user account details for the named users on the
	 * DSA instance specified.
	 *
	 * This method is responsible for checking with the cache
	 * before querying the DSA instance.
	 */
	private UserEntryIntf lookupUserEntry(String account, String domain,
		String dsaName, long flags) throws UPSException {
		// Keyed by the bare DN, with no '|'. The instance returned from the cache is the shared
		// cached object itself.
		String dn = getUserDN(account, domain);

		// Check the cache first
		UserEntryIntf cached = null;
		if (cachingEnabled) {
			if ((cached = userNoRollupCache.find(dn, flags)) != null) {
				return(cached);
			}
		}

		javax.naming.directory.Attributes attrs = dsa.read(dsaName, dn, flags);

		UserEntryIntf user = getUserInstance();
		user.setName(account);
		user.setDomainName(domain);
		setEntryLocationDetails(user, dn, null, dsaName);
		// DSA attributes are populated before the locator attributes. addLocatorAttributes only
		// fills in names that are still absent, so a DSA value mapped to the same UPS name takes
		// precedence.
		populateEntry(user, attrs);
		addLocatorAttributes(user);

		if (cachingEnabled) {
			userNoRollupCache.add(dn, user);
		}

		return(user);
	}

	/**
	 * Find the domain details for the named domain on the DSA
	 * instance specified.
	 *
	 * This method is responsible for checking with the cache
	 * before querying the DSA instance.
	 */
	private DomainEntryIntf lookupDomainEntry(String domain,
			String dsaName, long flags) throws UPSException {
		String dn = getDomainDN(domain);

		// Check the cache first
		DomainEntryIntf cached;
		if (cachingEnabled) {
			if ((cached = domainCache.find(dn, flags)) != null) {
				return(cached);
			}
		}

		javax.naming.directory.Attributes attrs =
					dsa.read(dsaName, dn, flags);

		// The domain entry and its "cn=domain" config child are both read. The config attributes
		// are merged over the domain's attributes, replacing any with the same ID.
		String dn_cfg = getDomainConfigDN(domain);
		javax.naming.directory.Attributes dom_attrs
					= dsa.read(dsaName, dn_cfg, flags);

		mergeAttributes(attrs, dom_attrs);

		DomainEntryIntf dom = getDomainInstance();
		dom.setName(domain);
		// The location is the config DN, while the cache key is the domain DN. For example, the
		// entry points at "cn=domain,cn=example.com,cn=domains,cn=cproot".
		setEntryLocationDetails(dom, dn_cfg, null, dsaName);
		populateEntry(dom, attrs);
		addLocatorAttributes(dom);

		if (cachingEnabled) {
			domainCache.add(dn, dom);
		}

		return(dom);
	}

	/**
	 * Find the requested class of service details.
	 *
	 * This method creates and populates a CoSEntryIntf object.
	 *
	 * This method is responsible for checking with the cache
	 * before querying the DSA instance.
	 */
	private CoSEntryIntf lookupCoSEntry(String classOfService,
						String serviceType,
						String dsaName,
                        long flags)
           throws UPSException {
                String namingAttribute = mapClassCategory(serviceType);
                // The cache key is the class DN, which includes the mapped naming attribute. The
                // same class name used for two service types is therefore cached under two
                // separate keys.
                String dn = getClassDN(classOfService,namingAttribute);

		// Check the cache first
		CoSEntryIntf cached;
		if (cachingEnabled) {
			if ((cached = cosCache.find(dn, flags)) != null) {
				return(cached);
			}
		}

		// The class DN is read from the LDAP locator DSA; the
		// dsaName is not used here.
		javax.naming.directory.Attributes attrs =
				dsa.readFromLocatorDSA(dn, flags);

		CoSEntryIntf cos = getCoSInstance();
		cos.setName(classOfService);
		populateEntry(cos, attrs);

		if (cachingEnabled) {
			cosCache.add(dn, cos);
		}

		return(cos);
	}

	private void addLocatorAttributes(UserEntryIntf user)
			throws UPSException {
		if (log.logDebug()) log.debug("addLocatorAttributes: called");
		AttributeIntf attr = user.getAttribute("attr.loc.ServiceLocation");
		// Each locator attribute is fetched only when the entry lacks it. Any locator failure
		// aborts the whole read.
		if (attr == null) {
			Map<String, String> serviceStringMap;
			try {
				serviceStringMap = locator.getEntryServiceStrings(user.getName(), user.getDomainName());
			} catch (LocatorException e) {
				throw new UPSLocatorException(e);
			}
			addServiceStrings(user, serviceStringMap);
		}

		attr = user.getAttribute("attr.sid");
		if (attr == null){
			try {
				String sid = locator.getEntrySID(user.getName(), user.getDomainName());
				attr = getAttrInstance();
				attr.setName("attr.sid");
				attr.setValue(sid);
				user.setAttribute(attr);
			} catch (LocatorException e) {
				throw new UPSLocatorException(e);
			}
		}
		
		attr = user.getAttribute("attr.loc.Aliases");
		if (attr == null){
			try {

				Set<String> aliases = locator.getEntryAliases(user.getName(), user.getDomainName());
				// The aliases attribute is added only when the locator returns at least one alias.
				if (aliases != null && aliases.size() > 0){					
					attr = getAttrInstance();
					attr.setName("attr.loc.Aliases");
					for (String alias : aliases){
						attr.setValue(alias);
					}
					user.setAttribute(attr);
				}
				
			} catch (LocatorException e) {
				throw new UPSLocatorException(e);
			}
		}

	}

	private void addLocatorAttributes(DomainEntryIntf dom)
			throws UPSException {
		AttributeIntf attr = dom.getAttribute("attr.loc.ServiceLocation");
		if (attr == null) {
			Map<String, String> serviceStringMap;
			try {
				serviceStringMap = locator.getDomainServiceStrings(dom.getName());
			} catch (LocatorException e) {
				throw new UPSLocatorException(e);
			}
			addServiceStrings(dom, serviceStringMap);
		}

		attr = dom.getAttribute("attr.sid");
		if (attr == null){
			try {
				String sid = locator.getDomainSID(dom.getName());
				attr = getAttrInstance();
				attr.setName("attr.sid");
				attr.setValue(sid);
				dom.setAttribute(attr);
			} catch (LocatorException e) {
				throw new UPSLocatorException(e);
			}
		}
		
		attr = dom.getAttribute("attr.loc.Aliases");
		if (attr == null){
			try {

				Set<String> aliases = locator.getDomainAliases(dom.getName());
				if (aliases != null && aliases.size() > 0){					
					attr = getAttrInstance();
					attr.setName("attr.loc.Aliases");
					for (String alias : aliases){
						attr.setValue(alias);
					}
					dom.setAttribute(attr);
				}
				
			} catch (LocatorException e) {
				throw new UPSLocatorException(e);
			}
		}

	}

	private void addServiceStrings(EntryIntf entry, Map<String, String> serviceStringMap) throws UPSException {
		AttributeIntf attr = getAttrInstance();
		attr.setName("attr.loc.ServiceLocation");
		StringBuffer buf;

		// Each value has the form "service=dsa", for example "CpUPSLoc=dsa1". findDomainUPSList
		// parses this form back. An empty map still sets the attribute, with no values.
		for (String key : serviceStringMap.keySet()) {
			buf = new StringBuffer(key);
			buf.append('=');
			buf.append(serviceStringMap.get(key));
			attr.setValue(buf.toString());
			if (log.logDebug()) {
                            log.debug("addServiceStrings: added 'attr.loc.ServiceLocation: "
					+ buf.toString() + "'");
			}
		}

		entry.setAttribute(attr);
	}

	// This method maps a class as stored in the mapping file
	// to an real ldap attribute name.
	private String mapClassCategory(String serviceType) throws UPSException {
		// The lookup is lower-cased like serviceTypeMap's keys, and an unknown service type
		// throws.
		ServiceType service = serviceTypeMap.get(serviceType.toLowerCase());

		if (service != null && service.classOfService != null) {
			return mapToLDAP.get(service.classOfService);
		}

		throw new UPSException("unknown class");
	}

	/**
	 * Merge the elements of merge_attrs into attrs.
	 *
	 * Note: elements from merge_attrs will overwrite elements with
	 * the same name in attrs when attributes with the same name
	 * collide.
	 *
	 * @param attrs - the initial set of Attributes
	 * @param merge_attrs - extra elements to add into attrs
	 */
	private void mergeAttributes(javax.naming.directory.Attributes attrs, 
				javax.naming.directory.Attributes merge_attrs) {
		try {
			NamingEnumeration<?> ne = merge_attrs.getAll();

			while (ne.hasMore()) {
				javax.naming.directory.Attribute a =
					(javax.naming.directory.Attribute)ne.next();

				attrs.put(a);
			}
		} catch (NamingException e) {
		    if(log.logDebug()) {
		    	log.debug("naming exception in mergeAttributes", e);
	        }
		}
	}

	/**
	 * Populate the entry with the attributes retrieved
	 * from the JNDI API.
	 */
	private void populateEntry(EntryIntf entry,
					javax.naming.directory.Attributes attrs)
            throws UPSException {
		try {
			NamingEnumeration<?> ne = attrs.getAll();

			while (ne.hasMore()) {
				javax.naming.directory.Attribute a =
					(javax.naming.directory.Attribute)ne.next();
				mapAttributeToProperties(a, entry);
			}
		} catch (NamingException e) {
		    if(log.logDebug()) {
				log.debug("naming exception in populateEntry", e);
	        }
		}
	}

	/**
	 * Given a list of changes (as AttributeModifications) build
	 * an array of ModificationItems ready to change the DSA.
	 *
	 * The AttributeModifications are expected to contain change
	 * entries referring to the UPS attribute names (and not the
	 * IDs to be used in the DSA).
	 *
	 * This routine takes care of converting UPS attribute names
	 * to DSA IDs.
	 *
	 * @param mods - the modifications to be applied (in UPS names)
	 * @return an array of the same modifications but with their
	 *     names converted to IDs.
	 */
	private ModificationItem[] buildItemModificationList(List<AttributeModification> mods)
        throws UPSException {
    	ModificationItem[] modItems = new ModificationItem[mods.size()];

    	for (int i = 0; i < mods.size(); i ++) {
    		AttributeModification attrMod = mods.get(i);
    		AttributeIntf attr = attrMod.getAttr();
			String name = mapToLDAP.get(attr.getName());

    		// Any unmapped name throws before anything is sent, so a batch of modifications is
    		// never sent in part.
    		if (name == null) {
    			throw new UPSException("failed to map attribute '"
    									+ attr.getName() + "'");
    		}

    		// REPLACE maps to REPLACE and DELETE to REMOVE. Any other type is an ADD. A REMOVE
    		// with no values removes the whole LDAP attribute.
    		int op =
    			attrMod.getModType() == EntryIntf.AttributeModificationType.REPLACE ?
    				DirContext.REPLACE_ATTRIBUTE :
    				attrMod.getModType() == EntryIntf.AttributeModificationType.DELETE ?
    						DirContext.REMOVE_ATTRIBUTE : 
    							DirContext.ADD_ATTRIBUTE;
    		javax.naming.directory.Attribute a =
    			new BasicAttribute(name);

    		List values = attr.getValues();
    		// Object class values are mapped to LDAP names. Values with no mapping are dropped.
    		if ( attr.getName().equalsIgnoreCase( "attr.ObjectClass" ))
                values = mapObjectClassValues( values );

    		for (Object v : values) {
    			a.add(v);
    		}

    		modItems[i] = new ModificationItem(op, a);
    	}

    	return(modItems);
    }

    /**
    * Build the set of LDAP attributes for a new entry from a list of
    * UPS attributes, converting UPS attribute names to DSA IDs.
    */
    private javax.naming.directory.Attributes buildAttributes(List<AttributeIntf> attrs)
        throws UPSException
    {
        javax.naming.directory.Attributes addItems = new BasicAttributes();

        for(AttributeIntf attr : attrs) {
            // Object class values are sent as given here. Only the typed addEntry maps them first
            // through addObjectClass.
            String name = mapToLDAP.get(attr.getName());

            if ( name == null )
                throw new UPSException( "failed to map attribute '"
                    + attr.getName() + "'" );

            javax.naming.directory.Attribute a = new BasicAttribute( name );

            for (Object v : attr.getValues()) {
                a.add(v);
            }

            // BasicAttributes here is case sensitive. Two UPS names that map to the same LDAP name
            // leave only the later one.
            addItems.put( a );
        }

        return( addItems );
    }

	/**
	 * Return a UserEntryIntf object populated from the provided
	 * UserEntry with attributes rolled up from the class of service
	 * of the requested service types and from the user's domain.
	 *
	 * This method should be called after fetching the basic user
	 * account information from the DSA.
	 *
	 * @param user - the user retrieved from the DSA
	 */
	private UserEntryIntf rollupUser(UserEntryIntf user,
					 		String[] serviceTypes)
        			throws UPSException {
		// Rollup follows serviceTypeMap's own iteration order, not the order of the caller's
		// array. Names are matched ignoring case, and unknown names are ignored. Array elements
		// must not be null. A null or empty array rolls up only the domain.
		if (serviceTypes != null && serviceTypes.length > 0) {
			for (Map.Entry<String, ServiceType> entry : serviceTypeMap.entrySet()) {

				boolean rollupThisCoS = false;

				for (int i = 0; i < serviceTypes.length; i ++) {
					if (serviceTypes[i].equalsIgnoreCase(entry.getKey())) {
						rollupThisCoS = true;
						break;
					}
				}

				if (rollupThisCoS) {
					AttributeIntf attr =
						user.getAttribute(entry.getValue().classOfService);
                        
					if (attr != null) {
						// The class name is the first value of the user's class-of-service
						// attribute for that service. Any further values are not read.
						String className = (String)attr.getValues().get(0);
						CoSEntryIntf cos = readCoS(className, entry.getKey());
						user = rollupAttributes(user, cos);
					}
				}
			}
		}

		// The domain is rolled up after every CoS. rollupAttributes never overwrites, so for each
		// attr.user.* name the user's own value wins, then a CoS value, then the domain value.
		DomainEntryIntf dom = readDomain(user.getDomainName());
		user = rollupAttributes(user, dom);

		return(user);
	}

	/**
	 * Return a UserEntryIntf object supplemented with attributes
	 * from the provided Entry object.
	 *
	 * Note: attributes are only copied if they do not already exist
	 * in the UserEntryIntf object.
	 *
	 * @param user - the user object.
	 * @param extra - the entry from which to rollup attributes.
	 */
	private UserEntryIntf rollupAttributes(UserEntryIntf user,
					 		EntryIntf extra)
        throws UPSException {
		List<AttributeIntf> attrs = extra.getAttributes();

		for (int i = 0; i < attrs.size(); i ++) {
			AttributeIntf attr = attrs.get(i);
			String attrName = attr.getName();

                        //Just the non-config attributes for now
			if (attrName.startsWith("attr.user.") &&
                            user.getAttribute(attrName) == null) {
				user.setAttribute(attr);

				if (log.logDebug()) {
					log.debug("rolling up attribute: "
                                +attr.getName() + ": " + attr.getValues());
				}
			}
		}

		return(user);
	}

	/**
	 * Return the fully qualified name for the user account.
	 *
	 * Note this name is built from the user name and the domain name.
	 *
	 * @param account - the account name for the user
	 * @param domain - the domain of the user account
	 * @return the full qualified name for the user
	 */
	private String getUserDN(String account, String domain) {
		// The account is escaped but the domain is not. With escaping on, "a+b" in "example.com"
		// gives "uid=a\+b,cn=users,cn=example.com,cn=domains,cn=cproot".
		return("uid=" + escapeEntryName(account) + ",cn=users,"
                + getDomainDN(domain));
	}

	/**
	 * Return the fully qualified name for the domain.
	 *
	 * @param domain - the name of the domain.
	 * @return the full qualified name for the domain
	 */
	private String getDomainDN(String domain) {
		return("cn=" + domain + ",cn=domains," + getDN());
	}

	/**
	 * Return the fully qualified name for the domain's main
	 * configuration object.
	 *
	 * @param domain - the name of the domain.
	 * @return the full qualified name for the domain configuration
	 */
	private String getDomainConfigDN(String domain) {
		return ("cn=domain," + getDomainDN(domain));
	}

	/**
	 * Return the domain name of the tree in which all domain details
	 * are located.
	 *
	 * @return the qualified name of the domian tree.
	 */
	private String getDomainTreeDN() {
		return("cn=domains," + getDN());
	}

	/**
	 * Return the root of the UPS tree on the DSA instance.
	 *
	 * @return the qualified name of the root of the UPS tree.
	 */
	private String getDN() {
		return("cn=cproot");
	}

	/**
	 * Return the fully qualified name for the class of service.
	 *
	 * Note: classType should be the mapped attribute name.
     * 
     * @param cos String containing the class of service name
	 * @param classType String containing the mapped naming attribute
	 * @return the qualified name of the class.
	 */
	private String getClassDN(String cos, String classType) {
		return(classType + "=" + cos +",cn=provisioning,cn=platform,"+getDN());
	}

	/**
	 * Escape the user account name being encoded in an LDAP DN.
	 *
	 * If the feature is disabled then this method will return the
	 * account name unmodified)
	 *
	 * @param name - the user account name
	 * @return the account name converted into an LDAP friendly format
	 */
	private String escapeEntryName(String name) {
		if (escapeUserDn == false) {
			return(name);
		}

		// Only + , " < > ; get a backslash, so "a,b" becomes "a\,b".
		name = name.replaceAll("\\+", "\\\\+");
		name = name.replaceAll("\\,", "\\\\,");
		name = name.replaceAll("\\\"", "\\\\\"");
		name = name.replaceAll("\\<", "\\\\<");
		name = name.replaceAll("\\>", "\\\\>");
		name = name.replaceAll("\\;", "\\\\;");

		return(name);
	}

	/**
	 * Return an instance of a UserEntryIntf implementation.
	 *
	 * @return a UserEntryIntf implementation.
	 */
	private static UserEntryIntf getUserInstance() throws UPSException {
	    return(getUserInstance(DEFAULT_USER_ENTRY_IMPL));
	}

	/**
	 * Return an instance of a UserEntryIntf implementation.
	 *
	 * @return a UserEntryIntf implementation.
	 */
	private static UserEntryIntf getUserInstance(String type) throws UPSException {
		Object o;
		Class<?> c;

		try {
			// A class missing, having no usable no-arg constructor, or having the wrong type is
			// reported as UPSException. The wrong-type case has no cause attached.
			c = Class.forName(type);
			o = c.newInstance();
			if (o instanceof UserEntryIntf) {
				return((UserEntryIntf)o);
			}
		} catch (Exception e) {
			throw new UPSException("failed to create User object", e);
		}

		throw new UPSException("failed to create User object");
	}

	/**
	 * Return an instance of a DomainEntryIntf implementation.
	 *
	 * @return a DomainEntryIntf implementation.
	 */
	private static DomainEntryIntf getDomainInstance() throws UPSException {
	    return(getDomainInstance(DEFAULT_DOMAIN_ENTRY_IMPL));
	}

	/**
	 * Return an instance of a DomainEntryIntf implementation.
	 *
	 * @return a DomainEntryIntf implementation.
	 */
	private static DomainEntryIntf getDomainInstance(String type) throws UPSException {
		Object o;
		Class<?> c;

		try {
			c = Class.forName(type);
			o = c.newInstance();
			if (o instanceof DomainEntryIntf) {
				return((DomainEntryIntf)o);
			}
		} catch (Exception e) {
			throw new UPSException("failed to create Domain object", e);
		}

		throw new UPSException("failed to create Domain object");
	}

	/**
	 * Return an instance of a CoSEntryIntf implementation.
	 *
	 * @return a CoSEntryIntf implementation.
	 */
	private static CoSEntryIntf getCoSInstance() throws UPSException {
	    return(getCoSInstance(DEFAULT_COS_ENTRY_IMPL));
	}

	/**
	 * Return an instance of a CoSEntryIntf implementation.
	 *
	 * @param type the class name which is to be used
	 * @return a CoSEntryIntf implementation.
	 */
	private static CoSEntryIntf getCoSInstance(String type) throws UPSException {
		Object o;
		Class<?> c;

		try {
			c = Class.forName(type);
			o = c.newInstance();
			if (o instanceof CoSEntryIntf) {
				return((CoSEntryIntf)o);
			}
		} catch (Exception e) {
			throw new UPSException("failed to create CoS object", e);
		}

		throw new UPSException("failed to create CoS object");
	}

	/**
	 * Return an instance of an EntryIntf implementation.
	 *
	 * @return an EntryIntf implementation.
	 */
	private static EntryIntf getEntryInstance() throws UPSException {
	    return(getEntryInstance(DEFAULT_ENTRY_IMPL));
	}

	/**
	 * Returns an instance of and EntryIntf implementation.
	 *
	 * @return an EntryIntf implementation.
	 */
	private static EntryIntf getEntryInstance(String type) throws UPSException {
		Object o;
		Class<?> c;

		try {
			c = Class.forName(type);
			o = c.newInstance();
			if (o instanceof EntryIntf) {
				return((EntryIntf)o);
			}
		} catch (Exception e) {
			throw new UPSException("failed to create Entry object", e);
		}

		throw new UPSException("failed to create Entry object");
	}

	/**
	 * Return an instance of an Attribute implementation.
	 *
	 * @return an Attribute implementation.
	 */
	@Override
    public AttributeIntf getAttrInstance() throws UPSException {
	    return(getAttrInstance(DEFAULT_ATTRIBUTE_IMPL));
	}

	/**
	 * Return an instance of an AttributeIntf implementation.
	 *
	 * @return an AttributeIntf implementation.
	 */
	private AttributeIntf getAttrInstance(String type) throws UPSException {
		Object o;
		Class<?> c;

		try {
			c = Class.forName(type);
			o = c.newInstance();
			if (o instanceof AttributeIntf) {
				return( (AttributeIntf)o );
			}
		} catch (Exception e) {
			throw new UPSException("failed to create Attribute object", e);
		}

		throw new UPSException("failed to create Attribute object");
	}

	private String buildFilter(FilterTermIntf term) {
		// The caller's term is remapped to LDAP names before its text is taken.
		term.remapTypes(mapToLDAP);
		return(term.getFilter());
	}

	private String buildFilter(Map<String,String> filterMap) throws UPSException {
		StringBuffer filter = new StringBuffer(100);
		String k, v, mappedVal;

		if ( filterMap != null ) {
			for ( Map.Entry<String, String> entry : filterMap.entrySet() ) {
				k = mapToLDAP.getOrDefault( entry.getKey(), entry.getKey() );
				v = entry.getValue();

                // Only the exact key "attr.ObjectClass" has its value mapped. A value with no
                // mapping is used as given.
                if(entry.getKey().equals("attr.ObjectClass")){
                    mappedVal = mapToLDAP.get(v);
                    v = mappedVal != null ? mappedVal : v;
                }
				// The first pair gives "(a=1)". Each later pair wraps what came before, so three
				// pairs give "(&(&(a=1)(b=2))(c=3))". Pair order follows the map's iteration
				// order.
				if ( filter.length() == 0 ) {
					filter.append('(').append( k ).append('=')
						.append( v ).append(')');
				} else {
					filter.insert(0, "(&").append('(').append( k ).append('=')
					.append( v ).append("))");
				}
			}
		}

		// If no filter specified then we add the standard
		// object class search.  This is essentially an equivilant
		// to *
  		if ( filter.length() == 0 ) {
			filter.append('(').append( mapToLDAP.get("attr.ObjectClass") )
 						.append("=*)");
		}

		if ( log.logDebug() ) {
			log.debug( "search filter: " + filter.toString() );
		}

		return( filter.toString() );
	}

	private void setEntryLocationDetails(EntryIntf entry, String dn,
				String parentDn, String dsaName) {
		// Only Entry instances record a location. Other EntryIntf types are left as they are.
		if ( entry instanceof Entry ) {
			// A relative name is joined to its parent: "uid=bob" plus
			// "cn=users,cn=example.com,cn=domains,cn=cproot" gives the full DN. A null parent
			// keeps dn as given, and an empty dn uses the parent alone.
			if (dn != null && dn.length() > 0) {
				if (parentDn != null && parentDn.length() > 0) {
					dn += "," + parentDn;
				}
			} else {
				dn = parentDn;
			}

			((Entry)entry).setLocationDetails(dn, dsaName, this);
			
			if (log.logDebug()) {
				log.debug("setEntryLocation: " + dn);
			}
		}
	}

	/**
	 * Remove the requested entry from the User cache.
	 */
	public void removeFromUserCache(String dn) {
		// With caching disabled this returns before the locator cache is cleared.
		if (cachingEnabled && dn != null) {
			userCache.removeAll(dn + "|");
			userNoRollupCache.remove(dn);
		} else {
			return;
		}
        try {
            // Any failure clearing the locator cache is ignored.
            locator.clearCache();
        } catch (Throwable t) { }
	}

	/**
	 * Remove the requested entry from the User cache.
	 */
	public void removeFromCache(String user, String domain) {
		if (user == null || user.length() <= 0) {
			return;
		}

		// Names are not alias-resolved here, unlike in readUser. Only the real account and domain
		// rebuild the DN that keys the caches.
		String dn = getUserDN(user, domain);
		removeFromUserCache(dn);
	}

	public FilterTermIntf getFilterTerm(int termType) {
		switch (termType) {
		case FilterTermIntf.FILTER_STRING:	return(new FilterTermString());
		case FilterTermIntf.FILTER_AND:		return(new FilterTermAnd());
		case FilterTermIntf.FILTER_OR:		return(new FilterTermOr());
		}

		// An unrecognised term type gives null.
		return(null);
	}

	/** Overloaded version with no lookup flags */
	@Override
    public UserEntryIntf readUser(String account, String domain)
            throws UPSException {
		return readUser(account, domain, 0);
	}
	
	/** Overloaded version with no lookup flags */
	@Override
    public UserEntryIntf readUser(String account, String domain,
          boolean performRollup, String[] rollupServices) throws UPSException {
		return readUser(account, domain, performRollup, rollupServices, 0);
	}

	/** Overloaded version with no lookup flags */
	@Override
    public List<UserEntryIntf> searchUsers(String domain,
          Map<String,String> filterAttrs, String serviceType)
          throws UPSException {
		return(searchUsers(domain, filterAttrs, serviceType, 0));
	}

	/** Overloaded version with no lookup flags */
	@Override
    public List<UserEntryIntf> searchUsers(String domain,
                     Map<String,String> filterAttrs,
                     String[] returnAttributes,
                     long limit) throws UPSException {
		return(searchUsers(domain,filterAttrs,returnAttributes,limit,0));
	}

	/** Overloaded version with no lookup flags */
	@Override
    public List<EntryIntf> searchUserSubentries(String account, String domain,
             Map<String,String> filterAttrs) throws UPSException {
		return(searchUserSubentries(account, domain, filterAttrs, 0L));
	}

	/** Overloaded version with no lookup flags */
	@Override
    public List<UserEntryIntf> searchUsers(String                           domain,
                                           FilterTermIntf                   filterTerm,
                                           String                           serviceType) throws UPSException {
		return(searchUsers(domain, filterTerm, serviceType, 0));
	}

	/** Overloaded version with no lookup flags */
	@Override
    public List<UserEntryIntf> searchUsers(String                           domain,
                                           FilterTermIntf                   filterTerm,
                                           String[]                         returnAttributes,
                                           long                             limit) throws UPSException {
		return(searchUsers(domain,filterTerm,returnAttributes,limit,0));
	}

	/** Overloaded version with no lookup flags */
	@Override
    public List<EntryIntf> searchUserSubentries(String          account, 
                                                String          domain,
                                                FilterTermIntf  filterTerm) throws UPSException {
		return(searchUserSubentries(account, domain, filterTerm, 0L));
	}

	/** Overloaded version with no lookup flags */
	@Override
    public DomainEntryIntf readDomain(String domain) throws UPSException {
		return(readDomain(domain, 0));
	}

	/** Overloaded version with no lookup flags */
	@Override
    public CoSEntryIntf readCoS(String classOfService, String serviceType)
            throws UPSException {
		return (readCoS(classOfService, serviceType, 0));
	}

	/** Read a domain from the directory using its SID, with no
	 * lookup flags.
     *
     * @param sid - the SID of the domain.
     * @return the found domain or an exception thrown.
	 */
	@Override
    public DomainEntryIntf readDomainBySID(String sid) throws UPSException {
		return(readDomainBySID(sid,0));
	}

	/** Read a domain from the directory using its SID.
     *
     * @param sid - the SID of the domain.
     * @param flags - the flags to be applied when looking up the domain
     *    entry from the directory server.
     * @return the found domain or an exception thrown.
	 */
	@Override
    public DomainEntryIntf readDomainBySID(String sid, long flags) throws UPSException {
		DomainEntryIntf dom = null;

		try {
			// The SID is resolved to a domain name by the locator, and readDomain then resolves
			// any alias again.
			String domain = locator.getDomainBySID(sid);
            		dom = readDomain(domain,flags);
		}  catch (LocatorException e) {
			throw new UPSLocatorException(e);
		}

		return dom;
	}
}
