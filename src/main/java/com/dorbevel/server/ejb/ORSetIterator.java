/*
 * Walks an ORSet's objects array in order. It returns plain members and the newValue of live
 * ChangedValue slots and skips removed ones. The next element is looked up one step ahead, so
 * hasNext only checks whether one is cached. remove marks the last returned slot through
 * ORSet.remove(int), which keeps the array length, so the scan position stays valid.
 */
package com.dorbevel.server.ejb;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ORSetIterator
    implements Iterator
{
    private ORSet set;
    private int pos;
    private int lastPos;
    private Object currentObject;

    public ORSetIterator(ORSet set)
    {
        this.set = set;

        this.getNextObject();
    }

    public boolean hasNext()
    {
        return currentObject != null;
    }

    public Object next()
    {
        Object retValue = currentObject;

        if (retValue == null)
            throw new NoSuchElementException();

        getNextObject();

        return retValue;
    }

    protected void getNextObject()
    {
        // pos already points past the slot just returned, so pos - 1 is that slot's index. Before
        // the first next() it is -1, and remove throws.
        if (pos == 0)
            lastPos = -1;
        else
            lastPos = pos - 1;

        for (; pos < set.objects.length; pos++)
        {
            Object current = set.objects[pos];

            if (current instanceof ChangedValue)
            {
                ChangedValue val = (ChangedValue) current;

                if (val.newValue != null)
                {
                    currentObject = val.newValue;
                    pos++;
                    return;
                }
            }
            else
            {
                currentObject = current;
                pos++;
                return;
            }
        }

        currentObject = null;
    }

    public void remove()
    {
        if (lastPos >= 0)
            set.remove(lastPos);
        else
            throw new NoSuchElementException();
    }
}
