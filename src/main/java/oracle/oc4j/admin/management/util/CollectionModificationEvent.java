package oracle.oc4j.admin.management.util;

import java.io.Serializable;

/**
 * Describes modification in a collecton
 */
public class CollectionModificationEvent implements Serializable
{
  /**
   * Constant that designates that added event occurred.
   */
  public static final int ADDED   = 0;
  /**
   * Constant that designates that removed event occurred.
   */
  public static final int REMOVED = 1;

  /**
   * Java object instance that keeps reference to the key which identifies added or removed instance.
   */
  private Object key_          = null;
  /**
   * Java object instance that keeps reference to the added or removed instance.
   */
  private Object value_        = null;
  /**
   * Integer keeps added or removed state.
   */
  private int    operation_    = -1;

  /**
   * Constructs collection modification event based on operation, key, and value.
   * 
   * @param operation Constant that designates if event when object was added or removed.
   * @param key       Key that identifies object.
   * @param value     Object added or removed from collection.
   */
  public CollectionModificationEvent( int operation, Object key, Object value )
  {
    // The operation is stored as given, without checking that it is ADDED or REMOVED.
    operation_    = operation;
    key_          = key;
    // Key and value may be null; NotifyingMap sends removal events with a null value.
    value_        = value;
  }

  /**
   * Gets the key that associates with the event.
   * @return  key that associates with the event
   */
  
  public final Object getKey()
  {
    return key_;
  }
  
  /**
   * Gets the object that associates with the event.
   * @return  object that associates with the event
   */
  
  public final Object getValue()
  {
    return value_;
  }

  /**
   * Determines if object was added.
   * @return  true if object was added
   */
  
  public boolean isAdd()
  {
    // Only ADDED yields true; REMOVED and any other code count as not added.
    return operation_ == ADDED;
  }

}
