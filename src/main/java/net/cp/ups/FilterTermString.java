package net.cp.ups;

public class FilterTermString extends FilterTerm
{
	FilterTermString()
	{
		super();
		
		m_filterType = FILTER_STRING;
	}

	FilterTermString(String type, String value)
	{
		this();
		
		m_type = type;
		m_value = value;
	}

	/**
	 * A leaf: children added through addFilterTerm are neither counted nor rendered.
	 */
	public int size()
	{
		return(0);
	}
	
	public FilterTermIntf getTermAt(int n)
	{
		return(null);
	}	
	
	public String toString()
	{
		// A missing or empty type or value renders as "", which drops the term from a parent AND
		// or OR.
		if(m_type == null || m_type.length() == 0)
			return("");
		if(m_value == null || m_value.length() == 0)
			return("");

		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(m_type);
		sb.append("=");
		// e.g. the value "a(b)" becomes "a\28b\29"; '*' stays a wildcard.
		appendEscapedValue(sb, m_value);
		sb.append(")");
		
		return(sb.toString());
	}

	/**
	 * Appends the value to the filter, escaping the characters that
	 * would otherwise change the structure of the filter (RFC 4515).
	 * The '*' wildcard is left as it is.
	 */
	private static void appendEscapedValue(StringBuffer sb, String value)
	{
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
	}
}
