package net.cp.ups;

/**
 * This interface is used by the UPS to implement a user entry
 */
public interface UserEntryIntf extends EntryIntf
{
	/**
	 * Set the domain name the user belongs to
	 * 
	 * @param domainName the name of the domain the user belongs to
	 */
	public void setDomainName(String domainName);
	
	/**
	 * Get the name of the domain the user belongs to
	 * 
	 * @return the name of the domain the user belongs to
	 */
	public String getDomainName();
}
