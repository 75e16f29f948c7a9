/*
 * Creates an administrator user in a UPS directory from command-line arguments. main passes the
 * arguments to validateArguments, which fills a parameter table (keys without the leading dash)
 * and a Properties object from the "-prop-" pairs; help or invalid input prints usage and exits
 * with -1. The constructor then decrypts the locator credential in those properties, builds m_ups
 * from them, and calls addAdminUserEntry on the "default" domain, reading its inputs through the
 * getters over m_params. Any exception there is printed and the process exits with -1.
 */
package net.cp.ups.tool;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cp.ups.DomainEntryIntf;
import net.cp.ups.EntryIntf;
import net.cp.ups.UPSException;
import net.cp.ups.UPSFactory;
import net.cp.ups.UPSIntf;
import net.cp.ups.UserEntryIntf;
import net.cp.util.security.EncryptionException;
import net.cp.util.security.StringCipher;
import net.cp.util.security.UnknownSchemeException;

public class CreateAdminUserTool
{
	
	
	protected UPSIntf m_ups;

	/**
	 * Service list used by getAdminServices when adminServices is absent or empty.
	 */
	private static String SERVICE_DOMAIN_CONTENT_ADMIN = "DOMAIN_CONTENT_ADMIN"; 
	
	/**
	 * Parsed arguments keyed by name without the leading dash; set once in the constructor and
	 * read by every getter.
	 */
	private Hashtable m_params;
	private static final String ATTRIBUTE_NAME_PROPERTIES_FILE_PATH = "propertiesFilePath";
	private static final String ATTRIBUTE_NAME_MAPPING_FILE_PATH = "mappingFilePath";
	private static final String ATTRIBUTE_NAME_LOCATOR_PWD = "java.naming.security.credentials";
	private static final String ATTRIBUTE_NAME_PS_CONFIG_SCHEME = "encryptScheme";
	
	
	public static final String ATTRIBUTE_NAME_ADMIN_USER_NAME = "adminUserName";
	public static final String ATTRIBUTE_NAME_ADMIN_PASSWORD = "adminPassword";
	public static final String ATTRIBUTE_NAME_ADMIN_DOMAINS = "adminDomains";
	public static final String ATTRIBUTE_NAME_ADMIN_SERVICES = "adminServices";
	public static final String ATTRIBUTE_NAME_ADMIN_APIROLES = "adminApiRoles";
	public static final String ATTRIBUTE_CHAR_SEPARATOR = ",";
	
	public static final String ATTRIBUTE_PROP_NAME_PREFIX = "prop-";

	public static final String HELP_ARG = "-h";

	
	/**
	 * Each constant starts with "|" so the three can be concatenated into one regex alternation
	 * inside validateArguments.
	 */
	private static final String OPTIONAL_PARAMS = "|"
		+ ATTRIBUTE_NAME_ADMIN_SERVICES
		+ "|"	+ ATTRIBUTE_NAME_ADMIN_DOMAINS
		+ "|"	+ ATTRIBUTE_NAME_ADMIN_APIROLES
		+ "|"	+ ATTRIBUTE_NAME_MAPPING_FILE_PATH
		+ "|"	+ ATTRIBUTE_NAME_PROPERTIES_FILE_PATH
		+ "|"	+ ATTRIBUTE_NAME_PS_CONFIG_SCHEME;

	/**
	 * Also split by strToList on "|" to build the list of names still required; StringTokenizer
	 * drops the empty token before the first "|".
	 */
	private static final String MANDATORY_PARAMS = "|"
		+ ATTRIBUTE_NAME_ADMIN_PASSWORD
		+ "|" + ATTRIBUTE_NAME_ADMIN_USER_NAME;
		
	/**
	 * Capture group 2 of the composed pattern: for "-prop-java.naming.provider.url" it yields
	 * "java.naming.provider.url"; for any plain parameter it is null.
	 */
	private static final String PROPS_PARAMS = "|" 
		+ ATTRIBUTE_PROP_NAME_PREFIX + "([\\w\\.]*)";
	
	
	
	/**
	 * Set UPS properties.
	 * 
	 * @param inputProps
	 * @throws Exception 
	 */
	private Properties setProperties(Properties inputProps, String propFilePath, String mappingFile) throws Exception
	{
		// Precedence is file, then inputProps overriding it, then the two factory settings
		// overriding both, since each later put replaces the earlier value.
		Properties props = new Properties();
		if( propFilePath != null )
			try (FileInputStream in = new FileInputStream(propFilePath)) {
				props.load(in);
			}
		props.putAll(inputProps);
		props.setProperty("net.cp.locator.factory", "net.cp.locator.DefaultLocatorFactory");
		props.setProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");  
		// An empty mapping path is ignored, so no mapping-file property is set at all.
		if( isValidValue(mappingFile) )
			props.setProperty("net.cp.ups.MappingFile", mappingFile );
		return props;
	}

	private static boolean validateArguments (String[] args, Hashtable argMap, Properties props)
	{
		int argsLen = args.length;
		boolean ret = false;
		boolean optionalValid = true;
		List<String> mandatoryList = strToList (MANDATORY_PARAMS,"|");
		
		// An odd count is rejected before parsing, e.g. "-adminUserName bob -adminPassword" (3
		// arguments).
		if (argsLen%2 > 0) {
			System.err.println("Number of parameters is not multiple of 2. Parameters MUST be in pair [key value].. ");
			return ret;
		}
		
		// compose Param validation regEx.
		String paramRegEx = "^-("+ MANDATORY_PARAMS + OPTIONAL_PARAMS + PROPS_PARAMS + ")$";
		Pattern paramPattern = Pattern.compile(paramRegEx);

		// Stopping at argsLen-1 keeps args[i+1] in range for every key read.
		for (int i=0; i<argsLen-1; i+=2) {
			String key = args[i];
			
			Matcher paramMatcher = paramPattern.matcher(key);
			// The first key that fails the pattern stops parsing and makes the whole validation
			// fail.
			if( !paramMatcher.matches() ) {
				optionalValid = false;
				System.err.println("Parameter "+ key + " not matching the parameter regEx: " + paramRegEx );
				break;
			}
			else if( paramMatcher.group(2) == null  ) {

				key = key.substring(1);

				// Removing each mandatory name as it appears leaves in mandatoryList only those
				// never supplied.
				mandatoryList.remove(key);
				
				if (!args[i + 1].startsWith("-"))
					argMap.put(key, args[i + 1]);
				else {
					// a key followed by another key is treated as a flag
					argMap.put(key, "true");
					// Stepping back one makes the following i+=2 land on the dash argument, so it
					// is parsed as the next key rather than as a value.
					i -= 1;
				}
			}
			else {
				// it is a props properties.
				key = paramMatcher.group(2);
				// Property values go into props unchanged, even when they start with a dash.
				props.put(key, args[i+1]);
			}
		}
		ret = mandatoryList.size() == 0 && optionalValid;
		if(mandatoryList.size() != 0) 
			System.err.println("Missing mandatory parameters: " + mandatoryList );
		return ret;
	}

	
	/**
	 * With calEntry null it matches entries whose object class equals serachAttribute; otherwise
	 * it matches serachAttribute equal to calEntry.
	 */
	protected EntryIntf getEntry(EntryIntf entry, String calEntry, String serachAttribute)throws Exception{
	    try {
	    	Map<String, String> filterAttrs = new HashMap<String, String>();
	    	if (calEntry != null)
	    	    filterAttrs.put(serachAttribute, calEntry);
	    	else
	    		filterAttrs.put("attr.ObjectClass", serachAttribute);
			List<EntryIntf> upsEntries = entry.search(filterAttrs, false);
			if (upsEntries == null || upsEntries.size() == 0 )
				throw new Exception("no ups entry with key: " + serachAttribute + " and value: ");
		    // Only the first match is used; an empty or null result throws instead.
		    return upsEntries.get(0);
		} catch (UPSException e) {
		    // UPSException is wrapped so callers need only catch Exception.
		    throw new Exception(e);
		}
	}


	protected void addAdminUserEntry(String domainName, String adminUserName, String adminPassword, List<String> adminDomains, List<String> adminServices, List<String> adminApiRoles) throws Exception
	{
	    try {
	    	// Reads the named domain and takes its first entry of class oc.user.data, renaming
	    	// that entry to the domain name.
	    	DomainEntryIntf domainEntry = m_ups.readDomain (domainName);
	    	
	    	EntryIntf entryIntf = getEntry(domainEntry, null, "oc.user.data");
	    	
	    	entryIntf.setName(domainEntry.getName());

			List<String> objectClasses = new ArrayList<String>();
			objectClasses.add("oc.adm.prefs");
			objectClasses.add("oc.psm.prefs");
			objectClasses.add("oc.security.principal");
			objectClasses.add("oc.user.abs");
			objectClasses.add("oc.user");
			
			// REPLACE sets the object classes to exactly these five; the attributes below are
			// queued as ADD modifications on the same entry.
			entryIntf.addModification(EntryIntf.AttributeModificationType.REPLACE, "attr.ObjectClass", objectClasses);

			// Empty lists add nothing, so an absent adminDomains or adminApiRoles adds no
			// attribute.
			if(adminServices != null && adminServices.size() > 0)
				entryIntf.addModification(EntryIntf.AttributeModificationType.ADD, "attr.user.AdminServices", adminServices);

			if(adminDomains != null && adminDomains.size() > 0)
				entryIntf.addModification(EntryIntf.AttributeModificationType.ADD, "attr.user.AdminDomains", adminDomains);

			if(adminApiRoles != null && adminApiRoles.size() > 0)
				entryIntf.addModification(EntryIntf.AttributeModificationType.ADD, "attr.user.UserRoles", adminApiRoles);

			// The password is stored encrypted with the default cipher instance, not the scheme
			// from encryptScheme.
			StringCipher cipher = StringCipher.getInstance();
			String encAdminPassword = cipher.encryptString(adminPassword);
			
			entryIntf.addModification(EntryIntf.AttributeModificationType.ADD, "attr.user.Password", encAdminPassword);
			entryIntf.addModification(EntryIntf.AttributeModificationType.ADD, "attr.user.EnabledFlag", "true");
			
			// Called last, after all modifications are queued on the entry.
			entryIntf.addUserSubentry(adminUserName);
		} catch (UPSException e) {
		    throw new Exception(e);
		} catch (EncryptionException e) {
			throw new Exception(e);
		}
	}
	
	private void searchUsers(String domainName, String adminUserName) throws Exception
	{
		// The returned user is discarded; the call serves only to let a lookup failure throw
		// before searching.
		m_ups.readUser(adminUserName, domainName);
		
	    String[] attributes = {"attr.uid"};
	    HashMap filter = new HashMap();
	    filter.put("attr.uid","*");
	    // The "*" filter on attr.uid selects every user that has one; 50L is passed as the final
	    // argument.
	    List<UserEntryIntf> users = m_ups.searchUsers(domainName, filter, attributes, 50L);
	    System.out.println("Found: "+ (users!=null? users.size():0)+ " users.");
	    for(int i= 0; users != null && i<users.size(); ++i )
	    {
	        UserEntryIntf userEntryIntf = users.get(i);
	        System.out.println("UserName: " + userEntryIntf.getName() );
	    }
	}
	
	public static void main(String[] args)
	{
		Hashtable argMap = new Hashtable();
		Properties props = new Properties();
		
		// The short-circuit means "-h" as the first argument prints usage without validating;
		// otherwise validation both checks and fills argMap and props.
		if ((args.length > 0 && HELP_ARG.equalsIgnoreCase(args[0])) || !validateArguments(args, argMap, props) )
		{
			System.out.println("\n\nUsage: java -classpath <LIB_DIR>/cp-util.jar:<LIB_DIR>/cp-ups-lib.jar:<LIB_DIR>/log4j.jar:<LIB_DIR>/locator.jar:<LIB_DIR>/cp-applink.jar net.cp.applink.tool.CreateAdminUserTool"
							+"\n -"+ ATTRIBUTE_NAME_ADMIN_USER_NAME +" adminUser2 \n -"
							+ ATTRIBUTE_NAME_ADMIN_PASSWORD+" adminPass2 \n -"
							+ ATTRIBUTE_NAME_MAPPING_FILE_PATH +" ~/ups-attr-map.properties \n "
							+"[ -" + ATTRIBUTE_NAME_PS_CONFIG_SCHEME + " {DES} ] \n "
							+"[ -" + ATTRIBUTE_NAME_ADMIN_DOMAINS + " prova.domain.com,default ] \n "
							+"[ -" + ATTRIBUTE_NAME_ADMIN_SERVICES + " PROVISIONING ] \n "
							+"[ -" + ATTRIBUTE_NAME_ADMIN_APIROLES + " MOSCCRole ] \n "
							+"[ -" + ATTRIBUTE_NAME_PROPERTIES_FILE_PATH + " ~/ups.properties ] \n "
							+"[ -" + ATTRIBUTE_PROP_NAME_PREFIX + "<propertyKey> <propertyValue> ] \n\n"
							+"##### Notes: ##################################\n\n" 
							+" all params in [] brackets are optional.\n"
							+" "+ HELP_ARG + " shows this help.\n"
							+" -"+ ATTRIBUTE_NAME_PS_CONFIG_SCHEME + " if not supplied the {PLAIN} scheme will be used. \n"
								+"                for backward compatibility with old PS false value will be translated as {PLAIN} and true as  {CPE}.\n"
							+" propertyKey is any ups valid property (i.e. java.naming.provider.url)\n"
							+" propertyValue is the value of the property..\n"
							+" -"+ ATTRIBUTE_PROP_NAME_PREFIX + " prefix is used to set the corrispondent param in a Properties object passed to the UPS class, the properties in input will overwrite the properties\n"
							+ "               contained in the properties File passed with the -" + ATTRIBUTE_NAME_PROPERTIES_FILE_PATH + " param.\n"
							+" -"+ ATTRIBUTE_NAME_MAPPING_FILE_PATH + " is the path to the ups attribute mapping file tipically contained in <TOMCAT_HOME>/webapps/cp/WEB-INF/etc/applink\n"
							+ "################################################ \n");
			
			System.exit(-1);
		}
		
		
		// All work happens in the constructor; the instance is not kept.
		new CreateAdminUserTool(argMap, props);
	}

	public CreateAdminUserTool (Hashtable params, Properties inputProps)
	{
		m_params = params;

		try
		{
			// Must run before setProperties, which copies inputProps, so the decrypted credential
			// is the one passed to UPSFactory.
			decriptLocatorUserPassword(inputProps);
			
			m_ups = UPSFactory.getInstance(setProperties(inputProps, getPropertiesFilePath(), getMappingFilePath() ), null);
			// The admin user is always added under the "default" domain; adminDomains only becomes
			// an attribute value.
			addAdminUserEntry("default", getAdminUserName(), getAdminPassword(), getAdminDomains(), getAdminServices(), getAdminApiRoles());
			
			System.out.println("@@@@ Succeeded! @@@@");
		} catch (Exception e) {
			System.err.println("#### FAILED: " + e.getMessage()+" ####");
			System.exit(-1);
		}
	}

	
	private String getEncryptScheme()
	{
		String passwordEncryptionType = (String) m_params.get( ATTRIBUTE_NAME_PS_CONFIG_SCHEME ); 
		// "false" or absent gives "{PLAIN}" and "true" gives "{CPE}"; any other value, e.g.
		// "{DES}", is returned as typed.
		if( passwordEncryptionType == null || passwordEncryptionType.equalsIgnoreCase("false"))
			passwordEncryptionType = "{PLAIN}";
		else if(passwordEncryptionType.equalsIgnoreCase("true") )
			passwordEncryptionType = "{CPE}";
		
		return passwordEncryptionType;
	}
	
	private String getPropertiesFilePath()
	{
		return (String) m_params.get( ATTRIBUTE_NAME_PROPERTIES_FILE_PATH );
	}

	private String getMappingFilePath()
	{
		return (String) m_params.get( ATTRIBUTE_NAME_MAPPING_FILE_PATH );
	}
	
	private String decriptLocatorUserPassword(Properties props)
	{
		String locatorUserPassword = props.getProperty(ATTRIBUTE_NAME_LOCATOR_PWD);
		// Nothing is changed when the credential property is absent.
		if( locatorUserPassword != null )
		{
			String scheme = getEncryptScheme();
			
			StringCipher cipher = null;
			try
			{
				cipher = StringCipher.getInstance(scheme);
				locatorUserPassword = cipher.decryptString(locatorUserPassword);
			} catch (UnknownSchemeException e) {
				System.out.println( "Scheme not known.. going ahead as {PLAIN}");
			} catch (EncryptionException e) {
				System.out.println( "EnrcryptionException... going ahead as {PLAIN}");
			}

			props.setProperty(ATTRIBUTE_NAME_LOCATOR_PWD, locatorUserPassword );
		}

		return locatorUserPassword;
	}
	protected String getAdminPassword()
	{
		return (String) m_params.get( ATTRIBUTE_NAME_ADMIN_PASSWORD );
	}

	protected List<String> getAdminDomains()
	{
		// "prova.domain.com,default" becomes two entries; an absent value becomes an empty list.
		return strToList( (String) m_params.get( ATTRIBUTE_NAME_ADMIN_DOMAINS ), ATTRIBUTE_CHAR_SEPARATOR );
	}

	protected List<String> getAdminServices()
	{
		// Null or "" falls back to DOMAIN_CONTENT_ADMIN; a value such as ",," is non-empty but
		// still yields an empty list.
		return strToList( getValidString ((String) m_params.get( ATTRIBUTE_NAME_ADMIN_SERVICES ), SERVICE_DOMAIN_CONTENT_ADMIN ), ATTRIBUTE_CHAR_SEPARATOR );
	}
	

	protected List<String> getAdminApiRoles()
	{
		return strToList( (String) m_params.get( ATTRIBUTE_NAME_ADMIN_APIROLES ), ATTRIBUTE_CHAR_SEPARATOR );
	}
	
	protected String getAdminUserName()
	{
		return (String) m_params.get( ATTRIBUTE_NAME_ADMIN_USER_NAME );
	}

	private static boolean isValidValue(String value)
	{
		return value != null && value.length() > 0;
	}

	/**
	 * Null input gives an empty list, and a null separator gives the whole input as one element.
	 */
	private static List<String> strToList(String input, String separator)
	{
		List<String> ret = new ArrayList<String>();
		if( input != null )
		{
			if( separator == null )
				ret.add( input );
			else
			{
				// Each character of separator is a delimiter and empty tokens are skipped, so
				// "a,,b" gives [a, b].
				StringTokenizer tok = new StringTokenizer(input, separator);
				while( tok.hasMoreTokens() )
					ret.add(tok.nextToken());
			}
		}
		return ret;
	}

	private static String getValidString(String value, String def)
	{
		// Null and "" both count as missing and yield def.
		if(!isValidValue((value)))
			return def;

		return value;
	}
}
