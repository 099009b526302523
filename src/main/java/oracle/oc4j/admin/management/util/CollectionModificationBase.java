package oracle.oc4j.admin.management.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class implement collection modification notification.
 */
public class CollectionModificationBase implements CollectionModificationListener
{
  /**
   * Container that keeps previously registered listeners
   *
   * @see java.util.List
   */
  private List listeners_ = null;

  /**
   * Constructs collection modification base.
   */
  protected CollectionModificationBase()
  {
    // LinkedList keeps listeners in registration order and allows duplicates, so a listener added
    // twice is notified twice.
    listeners_ = new LinkedList();
  }

  /**
   * Adds collection modification listener.
   * 
   * @param listener Class instance that implements CollectionModificationListener interface
   * 
   * @see CollectionModificationListener
   */
  public final void addCollectionModificationListener( CollectionModificationListener listener )
  {
    synchronized( listeners_ )
    {
      listeners_.add( listener );
    }
  }

  /**
   * Removes collection modification listener.
   * 
   * @param listener Previously registered listener
   * 
   * @see CollectionModificationListener
   */
  public final void removeCollectionModificationListener( CollectionModificationListener listener )
  {
    synchronized( listeners_ )
    {
      // Removes only the first entry that equals the listener, so one call undoes one
      // registration.
      listeners_.remove( listener );
    }
  }

  /**
   * Calls notifyRemove method on all previously registered listeners.
   * 
   * @param event Collection modification event that occurs in the collection
   * @see CollectionModificationEvent
   */
  public final void notifyRemove( CollectionModificationEvent event )
  {
    // The lock is held while listeners run. A listener that adds or removes listeners from its
    // callback gets through the reentrant lock and makes the iterator throw
    // ConcurrentModificationException. A listener that throws stops the rest from being called.
    synchronized( listeners_ )
    {
      for(Iterator iter = listeners_.iterator();iter.hasNext();)
      {
        CollectionModificationListener listener = (CollectionModificationListener)iter.next();
        listener.notifyRemove( event );
      }
    }
  }

  /**
   * Calls notifyAdd method on all previously registered listeners.
   * 
   * @param event Collection modification event that occurs in the collection
   * @see CollectionModificationEvent
   */
  public final void notifyAdd( CollectionModificationEvent event )
  {
    // Same locking and ordering rules as notifyRemove.
    synchronized( listeners_ )
    {
      for(Iterator iter = listeners_.iterator();iter.hasNext();)
      {
        CollectionModificationListener listener = (CollectionModificationListener)iter.next();
        listener.notifyAdd( event );
      }
    }
  }

}
