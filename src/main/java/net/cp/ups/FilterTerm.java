/*
 * Base for nodes of a search filter tree: AND and OR nodes keep child terms in m_terms, string
 * leaves use m_type and m_value, and getFilter returns the text each subclass builds in toString.
 */
package net.cp.ups;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FilterTerm implements FilterTermIntf
{
	protected List<FilterTermIntf> m_terms = null;
	protected String m_type = null;
	protected String m_value = null;
	protected int m_filterType = -1;
	
	FilterTerm()
	{
		m_terms = new ArrayList<FilterTermIntf>();
	}
	
	public void addFilterTerm(FilterTermIntf term)
	{
		m_terms.add(term);
	}
	
	public void setType(String type)
	{
		m_type = type;
	}

	public void setValue(String value)
	{
		m_value = value;
	}

	public String getType()
	{
		return(m_type);
	}

	public String getValue()
	{
		return(m_value);
	}

	public String getFilter()
	{
		return(toString());
	}
	
	public int getFilterType()
	{
		return(m_filterType);
	}

	public int size()
	{
		return(m_terms.size());
	}
	
	public FilterTermIntf getTermAt(int n)
	{
		return(m_terms.get(n));
	}

	/**
	 * A leaf swaps its type for the mapped name only when the map gives a non-empty one; any other
	 * node recurses into every child, so one call remaps the whole tree.
	 */
	public void remapTypes(Map<String, String> remap)
	{
		if(m_filterType == FILTER_STRING) {
			String replace = remap.get(m_type);
			if(replace != null && replace.length() > 0)
				m_type = replace;

		} else {
			for(FilterTermIntf f : m_terms)
				f.remapTypes(remap);
		}
	}
}
