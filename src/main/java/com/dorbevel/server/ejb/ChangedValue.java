/*
 * Holds an old and a new value pair, printed as "[changed value: old -> new]".
 */
package com.dorbevel.server.ejb;

public class ChangedValue
{
    public Object oldValue;
    public Object newValue;

    public ChangedValue(Object oldValue,Object newValue)
    {
        this.oldValue=oldValue;
        this.newValue=newValue;
    }

    public String toString()
    {
        return "[changed value: "+oldValue+" -> "+newValue+"]";
    }
}
