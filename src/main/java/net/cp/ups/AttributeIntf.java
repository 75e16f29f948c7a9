/*
 * Contract for a named attribute holding multiple values, counted by size.
 */
package net.cp.ups;

import java.util.List;

/**
 * An attribute
 */
public interface AttributeIntf
{
    String getName();

    void setName(String name);

    int size();

    List<Object> getValues();

    void setValue(Object val);
}
