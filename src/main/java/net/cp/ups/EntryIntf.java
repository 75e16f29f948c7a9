package net.cp.ups;

import java.util.List;
import java.util.Map;

/**
 *
 * This interface specifies what a basic entry can do.
 * 
 */
public interface EntryIntf
{
    /**
     * The kind of a pending change. modify() passes it to the server; addSubentry and
     * addUserSubentry use only the attribute and ignore this type.
     */
    public enum AttributeModificationType {ADD, REPLACE, DELETE};

    // various entry types
    public static final String TYPE_MAIL_ACCOUNT = "mail.account";
    /**
     * These strings are passed as entryType to addSubentry.
     */
    public static final String TYPE_MAIL_SIGNATURE = "mail.signature";
    public static final String TYPE_CAL_GROUP = "cal.group";
    public static final String TYPE_CAL_ENTRY = "cal.entry";
    /**
     * Entry.addUserSubentry creates users with the literal "user.entry", not this constant, so the
     * two must be changed together.
     */
    public static final String TYPE_USER_ENTRY = "user.entry";
	

	/**
	 * Return the entry's name
	 * 
	 * @return the entry's name
	 */
    public String getName();
	
	/**
	 * Set the name of the entry.
	 * 
	 * @param name the name of the entry.
	 */
	public void setName(String name);
	
	/**
	 * Add the attribute to the entry.
	 * 
	 * @param attr the attribute to add
	 */
    public void setAttribute(AttributeIntf attr)
    		throws UPSException;

	/**
	 * Retrieve the attribute with the given name
	 * 
	 * @param name the name of the attribute (case is not important)
	 * @return the attribute, or null if not found
	 */
	public AttributeIntf getAttribute(String name)
		throws UPSException;
	
	/**
	 * Retrieve a list of all attributes in the entry
	 * 
	 * @return a list of all attributes in the entry
	 */
	public List<AttributeIntf> getAttributes();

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
     * 
     * @throws UPSException if the search could not be initiated
     */
    public List<EntryIntf> search(Map<String, String> filterAttrs, boolean oneLevel)
    		throws UPSException;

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
    		throws UPSException;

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
    	throws UPSException;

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
    	throws UPSException;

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
    	throws UPSException;

    /**
     * Add a modification to be done on the entry. The change is added to
     * the list of modifications. modify() must be called to perform the
     * changes - this method just adds to the list.
     * 
     * @param mod the modification to add
     * 
     * @exception UPSException if the change can't be added to list
     */
    public void addModification(AttributeModification mod)
    	throws UPSException;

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
		throws UPSException;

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
    		throws UPSException;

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
    		throws UPSException;
    
    /**
     * Modifies the entry - makes the changes to the entry stored in the UPS
     * server. The list of AttributeModification objects are used to make the
     * required changes.
     * 
     * @exception UPSException if the entry couldn't be modified
     */
    public void modify()
    		throws UPSException;

    /**
     * Deletes the entry.
     * 
     * @exception UPSException if the entry couldn't be deleted
     */
    public void delete()
    		throws UPSException;

    /**
     * Rename the entry.
     * 
     * @param newName the new name of the entry
     * 
     * @exception UPSException if the entry couldn't be renamed
     */
    public void rename(String newName)
    		throws UPSException;
    
}
