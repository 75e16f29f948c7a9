/*
 * Contract for search filter nodes; the FILTER_ constants tell AND and OR nodes, which take child
 * terms, from string leaves carrying a type and value.
 */
package net.cp.ups;

import java.util.Map;

public interface FilterTermIntf
{
	public static final int FILTER_AND = 0;
	public static final int FILTER_OR = 1;
	public static final int FILTER_STRING = -1;
	
	public void setType(String type);
	public void remapTypes(Map<String, String> remap);
	public void setValue(String value);
	
	public String getType();
	public String getValue();
	
	public String getFilter();

	public void addFilterTerm(FilterTermIntf term);
	
	public int getFilterType();
}
