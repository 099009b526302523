package com.dorbevel.server.ejb;

/**
 * Indicates that this class is managed by the container.
 */

public interface ContainerManagedObject
{
   /**
    * Marks the named field as dirty.
    */
   void __setDirty(String fieldName);

   /**
    * Counterpart to __setDirty that resets the dirty state.
    */
   void __clearDirty();

   public DorbevelEntityContext __getContext();
}
