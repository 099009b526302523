// Stands in for the reference implementation's descriptor of a container-managed entity
// (com.sun.enterprise.deployment.EjbCMPEntityDescriptor): holds the entity's persistence
// descriptor, where its queries are.
package com.sun.enterprise.deployment;

public class EjbCMPEntityDescriptor
{
  private PersistenceDescriptor persistenceDescriptor;

  public EjbCMPEntityDescriptor( PersistenceDescriptor persistenceDescriptor )
  {
    this.persistenceDescriptor = persistenceDescriptor;
  }

  public PersistenceDescriptor getPersistenceDescriptor()
  {
    return persistenceDescriptor;
  }
}
