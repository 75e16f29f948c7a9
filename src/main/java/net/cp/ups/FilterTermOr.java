/*
 * OR node: its text wraps each child's text in "(|...)", so leaves "(a=1)" and "(b=2)" give
 * "(|(a=1)(b=2))"; with no children it is empty.
 */
package net.cp.ups;

public class FilterTermOr extends FilterTerm
{
	FilterTermOr()
	{
		super();
		
		m_filterType = FILTER_OR;
	}
	
	public String getType()
	{
		return(null);
	}

	public String getValue()
	{
		return(null);
	}

	public String toString()
	{
		int s = size();
		if(s == 0)
			return("");

		StringBuffer sb = new StringBuffer();
		sb.append("(|");
		for(FilterTermIntf f : m_terms)
			sb.append(f);
		sb.append(")");

		return(sb.toString());
	}
}
