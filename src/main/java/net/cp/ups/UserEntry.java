package net.cp.ups;

public class UserEntry extends Entry implements UserEntryIntf
{
	protected String m_domainName = null;
	
	/**
	 * Set the domain name the user belongs to
	 * 
	 * @param domainName the name of the domain the user belongs to
	 */
	public void setDomainName(String domainName)
	{
		m_domainName = domainName;
	}
	
	/**
	 * Get the name of the domain the user belongs to
	 * 
	 * @return the name of the domain the user belongs to
	 */
	public String getDomainName()
	{
		return(m_domainName);
	}

	/**
	 * User entries are cached, so this entry is removed from the
	 * UPS user cache before it is changed, preventing an out of
	 * date copy being returned.
	 */
	@Override
	public void removeFromCache()
	{
		// m_dn is the cache key. Entry's modify, delete and rename call this only after checking
		// the location details, so m_ups is set there.
		m_ups.removeFromUserCache(m_dn);
	}
}
