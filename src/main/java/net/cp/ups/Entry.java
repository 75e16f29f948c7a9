package net.cp.ups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Implements a basic entry.
 *
 */
public class Entry implements EntryIntf
{
	/**
	 * Set by setName, and replaced by rename() only after the server rename has returned.
	 */
	protected String m_name = null;
	/**
	 * Created in the constructor and never replaced, so it is never null.
	 */
	protected ArrayList<AttributeIntf> m_attrs = null;
	// list of modifications that are to be made to the entry.
	// type is specific to the attribute interface implementation.
	protected List<AttributeModification> m_mods = null;
	
	/**
	 * Leaves m_mods null; the first addModification call creates that list.
	 */
	protected Entry()
	{
		m_attrs = new ArrayList<AttributeIntf>();		
	}
	
	/**
	 * Set the name of the entry.
	 * 
	 * @param name the name of the entry.
	 */
	public void setName(String name)
	{
		m_name = name;
	}
	
	/**
	 * Return the entry's name
	 * 
	 * @return the entry's name
	 */
    public String getName()
	{
    	return(m_name);
	}
	
	/**
	 * Add the attribute to the entry.
	 * 
	 * @param attr the attribute to add
	 */
    public void setAttribute(AttributeIntf attr)
	{
		// An attribute whose name already exists is added again, not replaced; getAttribute
		// returns the first one.
		m_attrs.add(attr);
	}
	
	/**
	 * Retrieve the attribute with the given name
	 * 
	 * @param name the name of the attribute (case is not important)
	 * @return the attribute, or null if not found
	 */
	public AttributeIntf getAttribute(String name)
		throws UPSException
	{
		for(int i = 0; i < m_attrs.size(); i++) {
			// Case-insensitive match on the name; a null name never matches, so the result is
			// null.
			if(m_attrs.get(i).getName().equalsIgnoreCase(name))
				return(m_attrs.get(i));
		}
		
		return(null);
	}
	
	/**
	 * Retrieve a list of all attributes in the entry
	 * 
	 * @return a list of all attributes in the entry
	 */
	public List<AttributeIntf> getAttributes()
	{
		// Returns the internal list itself, so changes made by the caller change this entry.
		return(m_attrs);
	}
	
	// location information for this entry. This is setup
	// immediately after the entry is filled in with
	// attributes etc. by the UPS implementation.
	protected String m_dn = null;
	/**
	 * All three must be set before search, add, modify, delete or rename; each of those throws
	 * UPSException while any is null.
	 */
	protected String m_dsaName = null;
	protected UPS m_ups = null;
	
	/**
	 * This method is to be used by the UPS library to setup
	 * the location information required to perform modifications
	 * on the entry.
	 * 
	 * @param dn the DN of the entry
	 * @param dsaName the DSA name 
	 * @param ups the UPS object
	 */
	public void setLocationDetails(String dn, String dsaName, UPS ups)
	{
		m_dn = dn;
		m_dsaName = dsaName;
		m_ups = ups;
	}

    /**
     * Search subordinates of this entry for any entries that match
     * the given attributes. The search will be performed on the UPS
     * implementation that was used to retrieve this entry. The 
     * attributes listed will be ANDed together to create the full
     * filter statement.
     * 
     * @param filterAttrs the attributes to search for
     * @param oneLevel how deep the search will go, false means
     *  the entire subtree, true means one level down from this entry
     *  only.
     * @param flags various flags to modify search behaviour.
     * 
     * @return a list of entries
     * 
     * @throws UPSException if the search could not be initiated
     */
    public List<EntryIntf> search(Map<String, String> filterAttrs, boolean oneLevel, long flags)
    		throws UPSException
    {
		// not done on domain entries
    	if(this instanceof DomainEntryIntf)
    		throw new UPSException("search() not supported for Domain entries");

		// not done on class of service entries
    	if(this instanceof CoSEntryIntf)
    		throw new UPSException("search() not supported for CoS entries");

		// do we have valid location details?
    	if(m_dsaName == null || m_dn == null || m_ups == null)
    		throw new UPSException("unable to search - entry hasn't been initialised properly");

    	// Runs on the same UPS and DSA the entry was read from, rooted at this entry's DN.
    	return(m_ups.searchSubentries(m_dsaName, m_dn, filterAttrs, oneLevel, flags));
    }

    /**
     * Hook that modify, delete and rename call before they reach the server; UserEntry overrides
     * it to drop its cached copy.
     */
    public void removeFromCache()
    {
    	// do nothing by default.
    	// subclasses override this if the entry type is cached.
    }

    /**
     * Add a user subentry but also adding a locator entry for that user.
     * The pending modifications of this object are applied to the user entry
     * if it already exists, otherwise the entry is added with them.
     * 
     * @param entryName the name of the entry
     * 
     * @exception UPSException if the entry couldn't be added
     */
	public void addUserSubentry(String entryName)
		throws UPSException
	{
		// do we have valid location details?
		if (m_dsaName == null || m_dn == null || m_ups == null)
			throw new UPSException("unable to add user - entry hasn't been initialised properly");

		// create locator entry
		String sid = m_ups.createLocatorUser(entryName, getName(), m_dsaName);

		// The locator entry is created before the user entry is looked up or added.
		if (sid != null) {
			// it's possible the user already exists. check for this.
			Map<String, String> filterAttrs = new HashMap<String, String>();

			// Looks one level below this entry for a user whose attr.uid equals entryName.
			filterAttrs.put("attr.uid", entryName);
			List<EntryIntf> entries = search(filterAttrs, true);

			// modify if already exists, otherwise create new entry.
			if (entries != null && entries.size() > 0) {
				// Only the first match receives the pending modifications; any further matches are
				// left unchanged.
				EntryIntf entry = entries.get(0);

				for (AttributeModification mod : m_mods) {
					entry.addModification(mod);
				}
				// Applies the pending changes to the found entry; this object's own list is then
				// cleared without being applied to itself.
				entry.modify();
				m_mods = null;
			} else {
				// create the entry
				addModification(EntryIntf.AttributeModificationType.ADD, "attr.uid", entryName);
				// The uid and the SID returned for the locator are queued with the other pending
				// changes, so they become attributes of the new entry.
				addModification(EntryIntf.AttributeModificationType.ADD, "attr.sid", sid);

				List<AttributeIntf> attrs = new ArrayList<AttributeIntf>();

				for (AttributeModification mod : m_mods) {
					// Only the attributes are taken; each modification type is ignored when the
					// entry is added.
					attrs.add(mod.getAttr());
				}

				// Same string as EntryIntf.TYPE_USER_ENTRY.
				m_ups.addEntry(m_dsaName, "user.entry", entryName, m_dn, attrs);
				m_mods = null;
			}
		} else {
			// Pending modifications are discarded before throwing, so a retry must add them again.
			m_mods = null;
			throw new UPSException("Unable to create locator entry");
		}
	}

    /**
     * Create a new subordinate entry of this entry. The attributes for
     * the new entry will be the list of modifications that were previously
     * added (i.e. the modifications list is used to hold attributes for
     * the new entry).
     * 
     * @param entryType the entry type
     * @param entryName the name of the entry
     * 
     * @exception UPSException if the entry couldn't be added
     */
    public void addSubentry(String entryType, String entryName)
    		throws UPSException
    {
		// do we have valid location details?
    	if(m_dsaName == null || m_dn == null || m_ups == null)
    		throw new UPSException("unable to add subentry - entry hasn't been initialised properly");

    	// The pending modifications serve as the new entry's attributes; only each attribute is
    	// used and its modification type is ignored.
    	List<AttributeIntf> attrs = new ArrayList<AttributeIntf>();

    	for(AttributeModification mod : m_mods)
    		attrs.add(mod.getAttr());

    	m_ups.addEntry(m_dsaName, entryType, entryName, m_dn, attrs);
    	
    	// Cleared only after addEntry returns; if it throws, the pending list is kept.
    	m_mods = null;
    }

    /**
     * Create a new subordinate entry in the subtree specified by subDn.
     * The attributes for the new entry will be the list of modifications
     * that were previously added (i.e. the modifications list is used to hold
     * attributes for the new entry).
     * 
     * @param entryType the entry type
     * @param entryName the name of the entry
     * @param subDn the subtree of this entry to add the new entry in
     * 
     * @exception UPSException if the entry couldn't be added
     */
    public void addSubentry(String entryType, String entryName, String subDn)
    		throws UPSException
    {
		// do we have valid location details?
    	if(m_dsaName == null || m_dn == null || m_ups == null)
    		throw new UPSException("unable to add subentry - entry hasn't been initialised properly");

    	List<AttributeIntf> attrs = new ArrayList<AttributeIntf>();

    	for(AttributeModification mod : m_mods)
    		attrs.add(mod.getAttr());

    	// The parent is subDn inside this entry, e.g. subDn "ou=cal" under DN "uid=bob,o=example"
    	// gives "ou=cal,uid=bob,o=example".
    	m_ups.addEntry(m_dsaName, entryType, entryName, subDn + "," + m_dn, attrs);

    	m_mods = null;
    }
    
    /**
     * Modifies the entry - makes the changes to the entry stored in the UPS
     * server. The list of AttributeModification objects are used to make the
     * required changes.
     * 
     * @exception UPSException if the entry couldn't be modified
     */
    public void modify()
    		throws UPSException
    {
		// do we have valid location details?
    	if(m_dsaName == null || m_dn == null || m_ups == null)
    		throw new UPSException("unable to modify - entry hasn't been initialised properly");
    	// The cached copy is dropped before the server change, so a later read fetches the updated
    	// entry, not an out of date one.
    	removeFromCache();
    	m_ups.modifyEntry(m_dsaName, m_dn, m_mods);
    	// Cleared only once modifyEntry returns; if it throws, the pending changes stay for a
    	// retry.
    	m_mods = null;
    }

    /**
     * Deletes the entry.
     * 
     * @exception UPSException if the entry couldn't be deleted
     */
    public void delete()
    		throws UPSException
    {
		// do we have valid location details?
    	if(m_dsaName == null || m_dn == null || m_ups == null)
    		throw new UPSException("unable to delete - entry hasn't been initialised properly");
    	// The cached copy is dropped before deletion is attempted, even if deleteEntry then fails.
    	removeFromCache();
    	m_ups.deleteEntry(m_dsaName, m_dn);
    }

    /**
     * Rename the entry.
     * 
     * @param newName the new name of the entry
     * 
     * @exception UPSException if the entry couldn't be renamed
     */
    public void rename(String newName)
    		throws UPSException
    {
		// do we have valid location details?
    	if(m_dsaName == null || m_dn == null || m_ups == null)
    		throw new UPSException("unable to rename - entry hasn't been initialised properly");
    	// Cache removal happens before the DN is checked, so a DN rejected below still drops the
    	// cached copy.
    	removeFromCache();

    	// create the new name
    	int eq = m_dn.indexOf('=');
    	if(eq == -1)
    		throw new UPSException("invalid DN " + m_dn);

    	// Both '=' and ',' are required, so a single-component DN such as "o=example" cannot be
    	// renamed.
    	int sep = m_dn.indexOf(',');
    	if(sep == -1)
    		throw new UPSException("invalid DN " + m_dn);

    	// Keeps the attribute name and the parent DN and swaps only the first value:
    	// "uid=bob,o=example" renamed to "alice" gives "uid=alice,o=example". newName is inserted
    	// as given.
    	String newDN = m_dn.substring(0, eq + 1) + newName + m_dn.substring(sep);

    	m_ups.renameEntry(m_dsaName, m_dn, newDN);

    	// Local state changes only after renameEntry returns, so a failed rename keeps the old DN
    	// and name.
    	m_dn = newDN;
    	m_name = newName;
    }
	
    /**
     * Add a modification to be done on the entry. The change is added to
     * the list of modifications. modify() must be called to perform the
     * changes - this method just adds to the list.
     * 
     * @param modType the modification type
     * @param attrName the name of the attribute to modify
     * @param attrVal the value of the attribute
     * 
     * @exception UPSException if the change can't be added to list
     */
    public void addModification(AttributeModificationType modType, String attrName, String attrVal)
    	throws UPSException
    {
		// Created on first use; null means no modifications are pending.
		if(m_mods == null)
			m_mods = new ArrayList<AttributeModification>();

		AttributeModification mod = new AttributeModification();
		mod.setModType(modType);

		// Needs m_ups, so this throws before setLocationDetails has been called, by which time
		// m_mods may already be an empty list.
		AttributeIntf attr = getAttributeInstance();

		attr.setName(attrName);
		attr.setValue(attrVal);

		mod.setAttr(attr);

		m_mods.add(mod);
    }

    /**
     * Add a modification to be done on the entry. The change is added to
     * the list of modifications. modify() must be called to perform the
     * changes - this method just adds to the list.
     * 
     * @param modType the modification type
     * @param attrName the name of the attribute to modify
     * @param attrValList the new value(s) of the attribute
     * 
     * @exception UPSException if the change can't be added to list
     */
    public void addModification(AttributeModificationType modType, String attrName, List<String> attrValList)
    	throws UPSException
    {
		if(m_mods == null)
			m_mods = new ArrayList<AttributeModification>();

		AttributeModification mod = new AttributeModification();
		mod.setModType(modType);

		AttributeIntf attr = getAttributeInstance();

		attr.setName(attrName);

		// setValue is called once per value; how repeated calls combine is up to the AttributeIntf
		// implementation. An empty list means setValue is never called.
		for(String attrVal : attrValList)
			attr.setValue(attrVal);

		mod.setAttr(attr);

		m_mods.add(mod);
    }

    /**
     * Add a modification to be done on the entry. The change is added to
     * the list of modifications. modify() must be called to perform the
     * changes - this method just adds to the list.
     * 
     * @param modType the modification type
     * @param attrName the name of the attribute to modify
     * @param attrVal the value of the attribute
     * 
     * @exception UPSException if the change can't be added to list
     */
    public void addModification(AttributeModificationType modType, String attrName, byte[] attrVal)
    	throws UPSException
    {
		if(m_mods == null)
			m_mods = new ArrayList<AttributeModification>();

		AttributeModification mod = new AttributeModification();
		mod.setModType(modType);

		AttributeIntf attr = getAttributeInstance();

		attr.setName(attrName);
		attr.setValue(attrVal);

		mod.setAttr(attr);

		m_mods.add(mod);
    }

    /**
     * Add a modification to be done on the entry. The change is added to
     * the list of modifications. modify() must be called to perform the
     * changes - this method just adds to the list.
     * 
     * @param mod the modification
     * 
     * @exception UPSException if the change can't be added to list
     */
    public void addModification(AttributeModification mod)
    	throws UPSException
    {
		if(m_mods == null)
			m_mods = new ArrayList<AttributeModification>();

		// Stored as given; addUserSubentry passes these same objects on to the entry it finds.
		m_mods.add(mod);
    }

    /**
     * Returns an instance of the AttributeIntf implementation. This is
     * a helper method - so the user of this class doesn't have to know
     * what the AttributeIntf implementation is.
     * 
     * @return an instance of the AttributeIntf implementation
     * @exception UPSException if the instance can't be returned
     */
	public AttributeIntf getAttributeInstance()
		throws UPSException
	{
		// m_ups is only set by setLocationDetails.
		if(m_ups == null)
			throw new UPSException("entry hasn't been initialised properly");

		return(m_ups.getAttrInstance());
	}

	/**
     * Search subordinates of this entry for any entries that match
     * the given attributes. The search will be performed on the UPS
     * implementation that was used to retrieve this entry. The 
     * attributes listed will be ANDed together to create the full
     * filter statement.
     * 
     * @param filterAttrs the attributes to search for
     * @param oneLevel how deep the search will go, false means
     *  the entire subtree, true means one level down from this entry
     *  only.
     * 
     * @return a list of entries
	 */
	public List<EntryIntf> search(Map<String, String> filterAttrs, boolean oneLevel)
			throws UPSException
	{
		// Zero sets neither UPS_FLAG_NO_CACHE nor UPS_FLAG_READ_FROM_MASTER.
		return(search(filterAttrs, oneLevel, 0));
	}
}
