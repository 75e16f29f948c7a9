/*
 * Holds a name and an ordered list of values; setValue only appends, so values accumulate across
 * calls.
 */
package net.cp.ups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named attribute holding a list of values
 */
public class Attribute implements AttributeIntf
{
    protected String m_name;
    protected ArrayList<Object> m_values = new ArrayList<Object>();

    protected Attribute()
    {
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public void setValue(Object value)
    {
        if (value instanceof Collection) {
            // A Collection is flattened: passing a two-element list adds two values, so size()
            // grows by 2.
            m_values.addAll((Collection<? extends Object>) value);
        }
        else {
            m_values.add(value);
        }
    }
    
    public int size()
    {
        return m_values.size();
    }

    public List<Object> getValues()
    {
        // Returns the live list itself, not a copy.
        return m_values;
    }

    @Override
    public String toString()
    {
        return m_name + "=" + m_values;
    } 
}
