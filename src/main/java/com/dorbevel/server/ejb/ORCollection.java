/*
 * Lazily loaded collection for a container-managed relationship field of an entity bean. Elements
 * live in objects. A changed slot holds a ChangedValue with old and new values: a removal sets the
 * new value to null and bumps deleted, and size is the slot count minus deleted. Subclasses supply
 * getObjects, persistence, entry deletion and the scope check. Edits with triggerChange mark the
 * collection dirty, while the triggerChange-false paths used by updateManyToMany edit the array
 * directly.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

abstract public class ORCollection
    extends AbstractCollection
    implements CMRCollectionField
{
    public DorbevelEntityContext context;
    public Object primaryKey;
    /**
     * Each slot is an element or a ChangedValue whose newValue is the current element, or null
     * once the element is removed.
     */
    protected Object[] objects;
    protected Object[] added;
    /**
     * Counts removals recorded as a ChangedValue with a null newValue; clearRemoved resets it to
     * 0.
     */
    protected int deleted;
    protected boolean dirty;
    /**
     * Changed only through setLoaded, and isPopulationRequired asks for a reload while it is
     * false.
     */
    protected boolean loaded = false;

    abstract public Object[] getObjects();

    abstract public void checkScope();

    abstract public boolean isImmutable();

    abstract public void persist( DataSourceConnection conn )
        throws SQLException;

    abstract public void deleteEntries( final DataSourceConnection conn )
        throws SQLException;


    public Object getReplacement()
    {
        // Copies through AbstractCollection, which calls size and iterator. So it also runs
        // checkScope and marks a mutable collection dirty.
        return new ArrayList( this );
    }

    public Object getPrimaryKey()
    {
        return primaryKey;
    }

    public void clear()
    {
      clear( true );
    }

    /**
     * Live slots are marked removed and counted once each, so earlier removals are not counted
     * twice. With three elements of which one was already removed, deleted goes from 1 to 3 and
     * size becomes 0.
     */
    public void clear( final boolean notifyRemoved )
    {
      if ( objects == null || isPopulationRequired() )
          objects = getObjects();


      for ( int i=0; i < objects.length; i++ )
      {
        if ( objects[i] instanceof ChangedValue )
        {
          final ChangedValue changed = ((ChangedValue) objects[i]);
          if ( changed.newValue != null )
          {
              if ( notifyRemoved )
                  notifyRemovedObject( changed.newValue );

              changed.newValue = null;
              deleted++;
          }
        }
        else
        {
          if ( notifyRemoved )
              notifyRemovedObject( objects[i] );

          objects[i] = new ChangedValue( objects[i], null );
          deleted++;
        }
      }

      dirty = true;
    }

    public int size()
    {
        // Only the objects array is counted: with 4 slots and 1 removal, size is 3.
        if ( objects == null )
            objects = getObjects();

        return objects.length - deleted;
    }

    public Iterator iterator()
    {
        // checkScope runs before any loading.
        checkScope();
        if ( objects == null )
            objects = getObjects();

        // Any iteration of a mutable collection marks it dirty, even one that only reads.
        if ( !isImmutable() )
            dirty = true;

        return new ORCollectionIterator( this );
    }

    public void remove( int pos )
    {
        // Expects objects to be loaded and pos to be in range. A slot that is already removed is
        // left alone, so deleted is not counted twice.
        dirty = true;

        if ( objects[pos] instanceof ChangedValue )
        {
            if (((ChangedValue)objects[pos]).newValue != null )
            {
                notifyRemovedObject( ((ChangedValue)objects[pos]).newValue );
                deleted++;
                ((ChangedValue)objects[pos]).newValue = null;
            }
        }
        else
        {
            notifyRemovedObject( objects[pos] );
            objects[pos] = new ChangedValue( objects[pos], null );
            deleted++;
        }
    }

    public boolean remove( Object object )
    {
        return remove( object, true, true );
    }

    /**
     * Matches by reference, by equals or by the same primary key. The primary-key test casts to
     * EntityEJBObject, so other types throw ClassCastException when the first two tests fail. Only
     * the first match is changed.
     */
    public boolean remove( Object object, boolean triggerChange, boolean notifyRemoved )
    {
        if ( objects == null || isPopulationRequired() )
            objects = getObjects();

        if ( triggerChange )
        {
            // With triggerChange, the slot is marked removed, counted in deleted and the
            // collection is set dirty.
            for ( int i=0; i < objects.length; i++ )
            {
               Object other = objects[i];

               if ( other instanceof ChangedValue )
               {
                   final ChangedValue change = (ChangedValue) other;
                   if ( (change.newValue != null) &&
                         (( object == change.newValue ) ||
                           (object.equals(change.newValue)) ||
                           ( ((EntityEJBObject) object).hasSamePrimaryKey( change.newValue ) )) )
                   {
                       if ( notifyRemoved )
                           notifyRemovedObject( object );
                       change.newValue = null;
                       deleted++;
                       dirty = true;
                       return true;
                   }
               }
               else if ( object == other ||
                         object.equals( other ) ||
                         ( ((EntityEJBObject) object).hasSamePrimaryKey( other ) ))
               {
                   if ( notifyRemoved )
                       notifyRemovedObject( object );
                   objects[i] = new ChangedValue( other, null );
                   deleted++;
                   dirty = true;
                   return true;
               }
            }
        }
        else
        {
            for ( int i=0; i < objects.length; i++ )
            {
              Object other = objects[i];
              if ( other instanceof ChangedValue )
              {
                 final ChangedValue change = (ChangedValue) other;
                 if (( change.newValue != null ) && ( object == change.newValue || object.equals(change.newValue) ||
                     ( ((EntityEJBObject) change.newValue).hasSamePrimaryKey( object ))))
                 {
                     // Without triggerChange, the matching slot is cut out of the array, and
                     // deleted and dirty stay as they were, with no notification. Removing index 1
                     // from [A, B, C] gives [A, C].
                     Object[] newObjects = new Object[objects.length - 1];
                     System.arraycopy( objects, 0, newObjects, 0, i );
                     System.arraycopy( objects, i + 1, newObjects, i, objects.length - (i + 1) );
                     objects = newObjects;
                     return true;
                 }
              }
              else if ( object == other ||
                        object.equals( other ) ||
                        (  ((EntityEJBObject) object).hasSamePrimaryKey( other )) )
              {
                  Object[] newObjects = new Object[objects.length - 1];
                  System.arraycopy( objects, 0, newObjects, 0, i );
                  System.arraycopy( objects, i + 1, newObjects, i, objects.length - (i + 1) );
                  objects = newObjects;
                  return true;
              }
            }
        }
        return false;
    }

    /**
     * A missing array or a single null slot counts as empty, which makes contains reload through
     * getObjects.
     */
    private boolean isInternalEmpty()
    {
        if ( objects != null )
            if ( objects.length == 1 && objects[0] == null )
                return true;
            else
                return false;
        else
            return true;
    }

    
    public boolean add( Object object, boolean triggerChange, boolean notifyAdded )
    {
        if ( object == null )
            throw new IllegalArgumentException(
                    "Illegal adding of null to a collection cmr-field, see the EJB specification 10.3.8"
            );

        // contains loads objects when it is missing. A duplicate by reference, equals or primary
        // key is rejected with false before any notification.
        if ( contains( object ) )
           return false;

        if ( notifyAdded )
            notifyAddedObject( object );


        if ( !triggerChange && objects == null )
            objects = getObjects();

        // With triggerChange, the element goes in as ChangedValue(null, element) and marks the
        // collection dirty. Without it, the raw element is appended and dirty is left as it is.
        if ( triggerChange )
            dirty = true;

        if ( objects != null )
        {
            final Object[] oldArray = (Object[]) objects;
            final Object[] newArray = new Object[oldArray.length + 1];

            System.arraycopy( oldArray, 0, newArray, 0, oldArray.length );
            newArray[oldArray.length] = triggerChange? new ChangedValue( null, object ) : object;
            objects = newArray;
            return true;
        }
        else
        {
            if ( added == null )
            {
                final Object[] newArray = new Object[1];
                newArray[0] = triggerChange? new ChangedValue( null, object ) : object;
                added = newArray;
            }
            else
            {
                final Object[] oldArray = (Object[]) added;
                final Object[] newArray = new Object[oldArray.length + 1];

                System.arraycopy( oldArray, 0, newArray, 0, oldArray.length );
                newArray[oldArray.length] = triggerChange ? new ChangedValue( null, object ) : object;
                added = newArray;
            }

            return true;
        }
    }

    public boolean contains( Object other )
    {
       // A null argument is never contained, and nothing is loaded for it.
       if ( other == null )
          return false;

       if ( objects == null || isInternalEmpty() )
          objects = getObjects();

       for ( int i=0; i < objects.length; i++ )
       {
         Object object = objects[i];
         if ( object instanceof ChangedValue )
         {
             final ChangedValue change = (ChangedValue) object;
             // Removed slots, whose newValue is null, never match.
             if (( change.newValue != null ) && (
                        ( other == change.newValue ) ||
                        ( other.equals(change.newValue) ) ||
                        ( ((EntityEJBObject) other).hasSamePrimaryKey( change.newValue ) )
                        ))
                return true;
         }
         else if ( object == other ||
                   other.equals(object) ||
                   (  ((EntityEJBObject) other).hasSamePrimaryKey( object )) )
            return true;
       }

       return false;
    }

    public void __setDirty( Object referer )
    {
        dirty = true;
    }


    public boolean isDirty()
    {
        return dirty;
    }
    
    /**
     * Every ChangedValue slot is dropped, removal and addition alike, by moving the last slot into
     * its place and checking that index again, so order is not kept. [A, x, B, y], with x and y as
     * ChangedValue, becomes [A, B].
     */
    public void clearRemoved()
    {
        int length = this.objects.length;
        for ( int i=0; i < length; i++ )
        {
            if ( objects[i] instanceof ChangedValue )
            {
                objects[i] = objects[--length];
                i--;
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

    public void initializeObject( Object _object )
    {
    }

    public void __clearDirty()
    {
    }

    public void __setDirty()
    {
        dirty = true;
    }

    public DorbevelEntityContext __getContext()
    {
        return context;
    }

    public boolean add( Object o )
    {

        return add( o, true, true);
    }

    public void updateManyToMany( Object instance, boolean add )
    {
        // Used for the other side of a many-to-many link, through the triggerChange-false paths.
        // The array changes without marking this side dirty; removal sends no notification, while
        // addition still calls notifyAddedObject.
        if ( add )
            add( instance, false, true );
        else
            remove( instance, false, true );
    }

    /**
     * Called when an element has been removed from the
     * collection.
     */
    public void notifyRemovedObject( Object affectedObject ) {


    }

    /**
     * Called when an object is added to the collection.
     * Can be used to further initializing the added "object"
     * @param affetedObject
     */
    public void notifyAddedObject( Object affetedObject ) {


        // initialize further...
        initializeObject( affetedObject );
    }

    private boolean isPopulationRequired() {
        try {
            // A reload is needed only while the collection is not loaded and either the context
            // reports executed SQL or the descriptor asks for a select before insert. Any
            // exception is printed and forces a reload.
            if ( context.isSqlExecuted()
                || ( (EntityBeanDescriptor) context.getHome().getBeanDescriptor()).getDoSelectBeforeInsert() )
            {
                if ( !isLoaded() ) {
                    return true;
                }
            }

            return false;

        } catch ( Exception each ) {
            each.printStackTrace();
            return true;
        }
    }

    /**
     * @return Returns the loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    protected void setLoaded( boolean aValue ) {
        loaded = aValue;
    }
}
