package net.cp.ups;

/**
 * A modification of a single attribute.
 */
public class AttributeModification 
{
    /**
     * Both fields start null and change only through the setters, so readers must allow for null.
     */
    protected EntryIntf.AttributeModificationType m_modType;
    protected AttributeIntf m_attr;

    /**
     * Gets the mod type.
     */
    public EntryIntf.AttributeModificationType getModType()
    {
        return m_modType;
    }

    public void setModType(EntryIntf.AttributeModificationType mod)
    {
        m_modType = mod;
    }

    /**
     * Gets the attribute.
     */
    public AttributeIntf getAttr()
    {
        return m_attr;
    }

    /**
     * Sets the attribute.
     */
    public void setAttr(AttributeIntf attr)
    {
        m_attr = attr;
    }
}
