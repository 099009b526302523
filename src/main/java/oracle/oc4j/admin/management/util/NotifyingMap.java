package oracle.oc4j.admin.management.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extends CollectionModificationBase and implements java.util.Map interface.
 * 
 * @see CollectionModificationBase
 * @see java.util.Map
 */
public class NotifyingMap extends CollectionModificationBase implements Map
{
  /**
   * Java map instance.
   * @see java.util.Map
   */
  private Map map_  = null;

  /**
   * Constructs NotifyingMap base on Java standard HashMap class. 
   * 
   * @see java.util.HashMap
   */
  public NotifyingMap()
  {
    map_ = new HashMap();
  }

  /**
   * Constructs NotifyingMap on top of the given map.
   * @param map Java map instance that supports java.util.Map interface.
   */
  public NotifyingMap( Map map )
  {
    // The given map is wrapped, not copied. Changes made directly on it, or through the key, entry
    // and value views, reach no listener.
    map_ = map;
  }

  /**
   * Removes all the elements from the map.
   */
  
  public final void clear()
  {
    map_.clear();
  }

  /**
   * Determines whether the specified key is in the map.
   * @param key Key that identifies object.
   * @return true if map contains object that associates with the key.
   */
  
  public final boolean containsKey(Object key)
  {
    return map_.containsKey( key );
  }

  /**
   * Checks if value is in the map.
   * @param value Object instance.
   * @return true if object instance is in the map.
   */
  
  public final boolean containsValue(Object value)
  {
    return map_.containsValue( value );
  }

  /**
   * Gets set of map entries.
   * @return set of map entries.
   */
  
  public final Set entrySet()
  {
    return map_.entrySet();
  }

  /**
   * Compares java object with the underlying map.
   * @return  true if the underlying map equals the object.
   */
  
  public final boolean equals( Object o )
  {
    // Delegates to the wrapped map, so this map equals any Map holding the same entries, and
    // hashCode agrees with it.
    return map_.equals( o );
  }

  /**
   * Gets Java object based on key.
   * @param key Object key.
   * @return Java object that associates with given key.
   */
  
  public final Object get(Object key)
  {
    return map_.get( key );
  }

  /**
   * Hash code for this object.
   * @return hash code of this object.
   */
  
  public final int hashCode()
  {
    return map_.hashCode();
  }

  /**
   * Checks if map is empty.
   * @return true if map is empty.
   */
  
  public final boolean isEmpty()
  {
    return map_.isEmpty();
  }

  /**
   * Gets set of keys in the map.
   * @return set of keys in the map.
   */
  
  public final Set keySet()
  {
    return map_.keySet();
  }

  /**
   * Puts Java object into NotifyingMap.
   * 
   * @param key Key instance.
   * @param value Object to be associated with the key, and to be registered in the map.
   */
  public final Object put(Object key, Object value)
  {
    // Listeners run after the entry is stored, including when an existing key is replaced. The
    // event carries the new value; the old one is only returned.
    Object res = map_.put( key, value );
    notifyAdd( new CollectionModificationEvent( CollectionModificationEvent.ADDED, key, value ) );
    return res;
  }

  /**
   * Puts Map content into this map.
   * @param t Map that will be merged with the existing map.
   */
  public final void putAll(Map t)
  {
    map_.putAll( t );
    for ( Iterator it = t.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry e = (Map.Entry) it.next();
      notifyAdd( new CollectionModificationEvent( CollectionModificationEvent.ADDED, e.getKey(), e.getValue() ) );
    }
  }

  /**
   * Removes object that associates with the key.
   * @param key key Key for the object.
   */
  public final Object remove(Object key)
  {
    Object res = map_.remove( key );
    // Fires whether or not the key was present, and always with a null value; the removed value is
    // only returned to the caller.
    notifyRemove( new CollectionModificationEvent( CollectionModificationEvent.REMOVED, key, null ) );
    return res;
  }

  /**
   * Gets size of the map.
   * @return size of this map.
   */
  
  public final int size()
  {
    return map_.size();
  }

  /**
   * Gets Java collection within this map.
   * @return Java collection within this map.
   */
  public final Collection values()
  {
    return map_.values();
  }

}
