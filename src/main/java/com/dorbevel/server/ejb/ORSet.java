/*
 * Keeps the members of a collection relationship field as a set whose contents are loaded on first
 * use from getObjects and whose changes are tracked in place. Each slot of the objects array is
 * either a plain member or a ChangedValue. A ChangedValue with a null newValue is a logically
 * removed member counted in deleted, while tracked additions are stored as ChangedValue with a
 * null old value. ORSetIterator walks the same array and skips removed slots, and clearRemoved
 * later compacts it. Subclasses supply loading, persistence, scope checks and the add and remove
 * hooks.
 */
package com.dorbevel.server.ejb;

import java.sql.SQLException;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;

public abstract class ORSet
    extends AbstractSet
    implements CMRCollectionField
{
    public DorbevelEntityContext context;

    public Object primaryKey;

    protected Object[] objects;

    // the number of objects which have been logically removed
    protected int deleted;

    // the collection is dirty if remove/add was called on this
    protected boolean dirty;

    public ORSet()
    {
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    protected boolean loaded = false;

    public Iterator iterator()
    {
        // The array is loaded first because ORSetIterator reads set.objects directly and needs it
        // to be non-null.
        if (objects == null)
            objects = getObjects(); // LOAD

        return new ORSetIterator(this);
    }

    public void clear()
    {
        clear(true);
    }
    
    /**
     * 
     * Clears this ORSet. If <i>notifyRemoved</i> is true, notifyRemovedObject
     * is called for each removed object.
     * 
     * @param notifyRemoved whether the removal should be notified
     */
    public void clear(boolean notifyRemoved)
    {
        if (objects == null)
            objects = getObjects(); // LOAD

        // Slots that are already removed are skipped, so deleted is not counted twice: [A,
        // CV(B,null)] with deleted 1 becomes [CV(A,null), CV(B,null)] with deleted 2 and size 0.
        for(int i = 0; i < objects.length; i++)
        {
            if (objects[i] instanceof ChangedValue)
            {
                ChangedValue val = (ChangedValue) objects[i];
                if (val.newValue != null)
                {
                    if (notifyRemoved) {
                        notifyRemovedObject(val.newValue);
                    }
                    val.newValue = null;
                    deleted++;
                }
            }
            else
            {
                if (notifyRemoved) {
                    notifyRemovedObject(objects[i]);
                }
                objects[i] = new ChangedValue(objects[i], null);
                deleted++;
            }
        }

        dirty = true;
    }

    public int size()
    {
        if (objects == null)
            objects = getObjects(); // LOAD

        // Removed slots stay in the array until clearRemoved, so they are subtracted here: three
        // slots with one removed give size 2.
        int size = objects.length - deleted;

        return size;
    }
    
    public boolean add(Object o)
    {
        return add(o, true, true);
    }

    public boolean add(Object o, boolean triggerChange, boolean notifyAdded)
    {
        if (o == null)
            throw new IllegalArgumentException
                ("Illegal adding of null to a collection cmr-field, see the EJB specification 10.3.8");

        if (objects == null)
            objects = getObjects(); // LOAD

        // Dirty is set whenever tracking is on, even when o is already present and false is
        // returned.
        if (triggerChange)
            dirty = true;

        // find an existing object
        for(int i = 0; i < objects.length; i++)
        {
            Object current = objects[i];
            if (current instanceof ChangedValue)
            {
                ChangedValue cur = (ChangedValue) current;

                // Removed slots are never matched, so re-adding a removed member appends a fresh
                // entry: after remove(A), add(A) gives [CV(A,null), CV(null,A)] with size 1.
                if (cur.newValue != null &&
                    o.equals(cur.newValue))
                {
                    // just replace the newValue by the new Object,
                    // such that the getReplacement method returns the
                    // correct object
                    cur.newValue = o;
                    return false;
                }
            }
            else if (o.equals(current))
            {
                // just replace the newValue by the new Object,
                // such that the getReplacement method returns the
                // correct object
                objects[i] = o;
                return false;
            }
        }

        // Only members that are really new reach this point, because a duplicate has already
        // returned false.
        if (notifyAdded) {
            notifyAddedObject(o);
        }

        // we now know it does not exist in the current list
        Object[] newObjects = new Object[objects.length + 1];
        System.arraycopy(objects, 0, newObjects, 0, objects.length);
        // With tracking on, the new member is wrapped with a null old value so it can be told
        // apart from loaded members; without tracking, as updateManyToMany does, it is stored
        // plain.
        newObjects[objects.length] =
            (triggerChange) ? new ChangedValue(null, o):
                              o;
        objects = newObjects;
        return true;
    }

    /**
     * Works on an index taken from ORSetIterator and does not load the array itself. Removing a
     * slot that is already removed only sets dirty.
     */
    public void remove(int pos)
    {
        dirty = true;

        if (objects[pos] instanceof ChangedValue)
        {
            if (((ChangedValue) objects[pos]).newValue != null)
            {
                notifyRemovedObject(
                    ((ChangedValue) objects[pos]).newValue);
                deleted++;
                ((ChangedValue) objects[pos]).newValue = null;
            }
        }
        else
        {
            notifyRemovedObject(objects[pos]);
            deleted++;
            objects[pos] = new ChangedValue(objects[pos], null);
        }
    }
    
    public boolean remove(Object o)
    {
        return remove(o, true, true);
    }

    /**
     * With triggerChange the match is only marked removed and counted in deleted. Without it the
     * matching slot is cut out of the array and deleted stays unchanged, since no removed slot is
     * left behind. Returns false when no live slot equals o.
     */
    public boolean remove(Object o, boolean triggerChange, boolean notifyRemoved)
    {
        if (objects == null)
            objects = getObjects(); // LOAD

        if (triggerChange)
        {
            // lazy remove
            for(int i = 0 ; i < objects.length; i++)
            {
                Object current = objects[i];
                if (current instanceof ChangedValue)
                {
                    ChangedValue cur = (ChangedValue) current;

                    if (cur.newValue != null && (o == cur.newValue || o.equals(cur.newValue)))
                    {
                        if (notifyRemoved) {
                            notifyRemovedObject(cur.newValue);
                        }
                        cur.newValue = null;
                        deleted++;
                        dirty = true;
                        return true;
                    }
                }
                else if (o == current || o.equals(current))
                {
                    if (notifyRemoved) {
                        notifyRemovedObject(current);
                    }
                    objects[i] = new ChangedValue(current, null);
                    deleted++;
                    dirty = true;
                    return true;
                }
            }
        }
        else
        {
            // harsh remove
            for(int i = 0; i < objects.length; i++)
            {
                Object current = objects[i];
                if (current instanceof ChangedValue)
                {
                    ChangedValue cur = (ChangedValue) current;

                    if (cur.newValue != null && (o == cur.newValue || o.equals(cur.newValue)))
                    {
                        // Copies the slots before and after i into an array one shorter: removing
                        // index 1 of four slots keeps slot 0, then slots 2 and 3.
                        Object[] newObjects = new Object[objects.length - 1];
                        System.arraycopy(objects, 0, newObjects, 0, i);
                        System.arraycopy(objects, i + 1, newObjects, i, (objects.length - (i + 1)));
                        objects = newObjects;
                        return true;
                    }
                }
                else if (o == current || o.equals(current))
                {
                    Object[] newObjects = new Object[objects.length - 1];
                    System.arraycopy(objects, 0, newObjects, 0, i);
                    System.arraycopy(objects, i + 1, newObjects, i, (objects.length - (i + 1)));
                    objects = newObjects;
                    return true;
                }
            }
        }

        return false;
    }

    public void __setDirty(Object o)
    {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Does nothing unless some slot was logically removed. Otherwise it drops every ChangedValue
     * slot, whether it holds a removed or an added member, and resets deleted.
     */
    public void clearRemoved()
    {
        if (deleted == 0) return;

        // not so nice code follows
        int length = objects.length;
        for(int i = 0; i < length; i++)
        {
            Object current = objects[i];

            // The last slot is swapped in instead of shifting, so order is not kept: in [A,
            // CV(B,null), C], C moves into index 1 and is checked again, giving [A, C].
            if (current instanceof ChangedValue)
            {
                // put the last remaining element here
                objects[i] = objects[length - 1];
                // this one now needs a new check
                i--;
                // and the last element is now removed
                length--;
            }
        }

        if (length != objects.length)
        {
            Object[] newObjects = new Object[length];
            System.arraycopy(objects, 0, newObjects, 0, length);
            objects = newObjects;
        }
        deleted = 0;
    }

    public void __clearDirty()
    {
    }

    public abstract void persist(DataSourceConnection connection)
        throws SQLException;

    /**
     * Applies a change without tracking: additions are stored plain, removals cut the slot out,
     * and dirty is left unchanged.
     */
    public void updateManyToMany(Object real, boolean add)
    {
        if (add)
            add(real, false, true);
        else
            remove(real, false, true);
    }

    public void initializeObject(Object o) {

    }

    public void notifyAddedObject(Object o) {
        initializeObject(o);
    }

    public void notifyRemovedObject(Object o) {

    }

    public abstract void checkScope();

    public DorbevelEntityContext __getContext()
    {
        return context;
    }

    public abstract Object[] getObjects();

    /**
     * Builds a HashSet through the iterator, so removed slots are left out and members replaced by
     * add appear as their latest instance.
     */
    public Object getReplacement()
    {
        return new HashSet(this);
    }

    public abstract boolean isImmutable();

    public abstract void deleteEntries(DataSourceConnection connection)
        throws SQLException;

    public boolean isLoaded() {
        return loaded;
    }
}
