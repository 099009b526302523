/*
 * Lazily loaded map for a container-managed relationship field, storing each key and value as a
 * pair in one array: key at an even index, value right after it. A changed value is wrapped in a
 * ChangedValue with old and new values. A removal sets the new value to null and increments
 * deleted, and size is the pair count minus deleted. getValue and setValue take a remembered key
 * index and fall back to a key search when that slot no longer holds the same key object, while
 * remove(int) uses the index directly.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;

abstract public class ORMap extends AbstractMap implements Replaceable,ContainerManagedObject
{
    public DorbevelEntityContext context;
    public Object primaryKey;
    /**
     * Flat pairs [k0, v0, k1, v1, ...], loaded through getObjects on first use.
     */
    protected Object[] objects;
    protected Object[] added;
    protected int deleted;
    /**
     * Public, and set by reads as well as writes on a mutable map.
     */
    public boolean dirty;

    abstract public Object[] getObjects();

    abstract public void persist( final DataSourceConnection conn )
        throws SQLException;

    abstract public boolean isImmutable();

    public int size()
    {
        if ( objects == null )
            objects = getObjects();

        // Three pairs with one removed give 6 / 2 - 1 = 2.
        return objects.length / 2 - deleted;
    }

    public Set entrySet()
    {

        if ( objects == null )
            objects = getObjects();

        return new ORMapEntrySet( this );
    }

    public boolean _isExtObject()
    {
        return false;
    }

    Object getValue( Object key, int initialIndex )
    {
        // Even a read marks a mutable map dirty.
        if ( !dirty && !isImmutable() )
            dirty = true;

        // The fast path needs the same key reference at initialIndex; an equal but distinct key
        // object goes through get. A removed pair yields null.
        if ( objects.length > initialIndex &&
             key == objects[initialIndex] )
        {
            Object reply = objects[initialIndex + 1];
            return reply instanceof ChangedValue ? ((ChangedValue) reply).newValue : reply;
        }
        else return get( key );
    }

    public Object remove( Object key )
    {
        if ( objects == null )
            objects = getObjects();

        // Keys are compared by reference or key.equals, so a null key throws NullPointerException
        // at the first non-null stored key.
        for ( int i=0; i < objects.length; i+=2 )
        {
            Object arrayKey = objects[i];
            if (( arrayKey == key ) ||
                ( key.equals( arrayKey )))
            {
                return remove( i );
            }
        }

        return null;
    }

    public Object put( Object key, Object value )
    {
        // notifyAddedObject runs before the null check, so a null value reaches it before the
        // exception.
        notifyAddedObject( value );

        if ( value == null )
            throw new UnsupportedOperationException( "Null values not allowed" );

        if ( objects == null )
            objects = getObjects();

        dirty = true;

        for ( int i=0; i < objects.length; i+=2 )
        {
          Object arrayKey  = objects[i];
          if (( arrayKey == key ) ||
              ( key.equals( arrayKey )))
          {
            Object object = objects[i + 1];
            if ( object instanceof ChangedValue )
            {
              final ChangedValue changed = (ChangedValue) object;

              // Putting a value under a removed key makes the pair live again, so deleted goes
              // back down and the null previous value is returned.
              if ( changed.newValue == null )
                deleted--;

              Object result = changed.newValue;
              changed.newValue = value;

              return result;
            }
            else
            {
              // The first change of a loaded pair keeps the original value as the old value.
              objects[i + 1] = new ChangedValue( object, value );
              return object;
            }
          }
        }

        // An unknown key is appended as a new pair with ChangedValue(null, value), so size grows
        // by one without touching deleted.
        Object[] oldObjects = (Object[]) objects;
        Object[] newObjects = new Object[oldObjects.length + 2];

        System.arraycopy( oldObjects, 0, newObjects, 0, oldObjects.length );

        newObjects[oldObjects.length] = key;
        newObjects[oldObjects.length + 1] = new ChangedValue(  null, value );

        objects = newObjects;

        return null;
    }

    public Object get( Object key )
    {
        if ( objects == null )
            objects = getObjects();

        if ( !dirty && !isImmutable() )
            dirty = true;

        for ( int i=0; i < objects.length; i+=2 )
        {
          Object arrayKey = objects[i];
          if (( arrayKey == key ) ||
              ( key.equals( arrayKey )))
          {
            Object object = objects[i + 1];
            return object instanceof ChangedValue ? ((ChangedValue) object).newValue : object;
          }
        }

        return null;
    }

    Object setValue( Object key, int initialIndex, Object value )
    {
        notifyAddedObject( value );

        if ( value == null )
            throw new UnsupportedOperationException( "Null values not allowed" );

        // A stale index, past the end or holding another key object, falls back to put.
        if ( objects.length <= initialIndex || key != objects[initialIndex] )
            return put( key, value );
        else
        {
            dirty = true;

            Object object = objects[initialIndex + 1];
            if ( object instanceof ChangedValue )
            {
                final ChangedValue changed = (ChangedValue) object;
                object = changed.newValue;

                // The same rule as in put: a removed pair that gets a value again is no longer
                // counted in deleted.
                if ( object == null )
                    deleted--;

                changed.newValue = value;
                return object;
            }
            else
            {
                objects[initialIndex + 1] = new ChangedValue( object, value );
                return object;
            }
        }
    }

    Object remove( int i )
    {
        // i is the key's index, and the value at i + 1 is marked removed. A value already removed
        // returns null without being counted again.
        dirty = true;

        Object object = objects[i + 1];
        if ( object instanceof ChangedValue )
        {
            object = ((ChangedValue) object).newValue;
            if ( object != null )
                deleted++;

            ((ChangedValue) objects[i + 1]).newValue = null;
        }
        else
        {
            deleted++;
            objects[i + 1] = new ChangedValue( object, null );
        }

        return object;
    }

    /**
     * Loads objects if needed. deleted is set to the pair count rather than incremented, so
     * earlier removals are not counted twice.
     */
    public void clear()
    {
        if ( objects == null )
            objects = getObjects();

        for ( int i=0; i < objects.length; i+=2 )
        {
            if ( objects[i+1] instanceof ChangedValue )
            {
                ((ChangedValue)objects[i+1]).newValue = null;
            }
            else
            {
                objects[i+1] = new ChangedValue( objects[i+1], null );
            }
        }

        deleted = objects.length / 2;
        dirty = true;
    }
    
    public boolean isdirty()
    {
        return dirty;
    }
    
    public Object getReplacement()
    {

        // HashMap copies through entrySet, which loads the pairs first if needed.
        return  new HashMap( this );
    }
    
    /**
     * Drops every pair whose value is a ChangedValue by copying the last pair into its place and
     * checking that index again. [k1, v1, k2, x, k3, v3], with x a ChangedValue, becomes [k1, v1,
     * k3, v3], and deleted returns to 0.
     */
    protected void clearRemoved()
    {
        int length = objects.length;
        for ( int i=0; i < length; i+=2 )
        {
            if ( objects[i + 1] instanceof ChangedValue )
            {
                objects[i] = objects[length - 2];
                objects[i + 1] = objects[length - 1];
                i -= 2;
                length -= 2;
            }
        }

        if ( length != objects.length )
        {
            final Object[] newValues = new Object[length];
            System.arraycopy( objects, 0, newValues, 0, length );
            objects = newValues;
        }

        deleted = 0;
    }

    public void __clearDirty()
    {
    }

    public void __setDirty( Object referer )
    {
        dirty = true;
    }

    public DorbevelEntityContext __getContext()
    {
        return context;
    }

    
    // implements the "onAdd" operation
    public void initializeObject( Object object)
    {
    }

    /**
     * put and setValue pass every value here first; initializeObject is an empty hook in this
     * class.
     */
    public void notifyAddedObject( Object affetedObject )
    {
        initializeObject( affetedObject );

    }

    public void notifyRemovedObject( Object affectedObject )
    {
    }
}
