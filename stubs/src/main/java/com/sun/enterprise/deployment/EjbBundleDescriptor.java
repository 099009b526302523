// Stands in for the reference implementation's EJB bundle descriptor
// (com.sun.enterprise.deployment.EjbBundleDescriptor): the container-managed entities of a jar,
// by ejb-name, as EjbBundleDescriptorFactory made them.
package com.sun.enterprise.deployment;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class EjbBundleDescriptor
{
  private Map<String, EjbCMPEntityDescriptor> ejbs = new LinkedHashMap<>();

  public void addEjb( EjbCMPEntityDescriptor ejb )
  {
    ejbs.put( ejb.getPersistenceDescriptor().getOc4jEntity().getName(), ejb );
  }

  /**
   * The container-managed entity of that ejb-name; null when the jar has none.
   */
  public EjbCMPEntityDescriptor getEjbByName( String name )
  {
    return ejbs.get( name );
  }

  public Collection<EjbCMPEntityDescriptor> getEjbs()
  {
    return ejbs.values();
  }
}
