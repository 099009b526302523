package oracle.oc4j.admin.management.util;

/**
 * Told of each object added to or removed from a collection it watches.
 */
public interface CollectionModificationListener
{
  public void notifyAdd( CollectionModificationEvent event );

  public void notifyRemove( CollectionModificationEvent event );
}
