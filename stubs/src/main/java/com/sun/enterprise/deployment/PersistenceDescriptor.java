// Stands in for the reference implementation's persistence descriptor of a container-managed
// entity (com.sun.enterprise.deployment.PersistenceDescriptor): the entity of the server's EJB
// descriptor model and the EJB QL queries of its finder and select methods.
package com.sun.enterprise.deployment;

import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PersistenceDescriptor
{
  private EntityBeanDescriptor entity;
  private List<QueryDescriptor> queries = new ArrayList<>();

  public PersistenceDescriptor( EntityBeanDescriptor entity )
  {
    this.entity = entity;
  }

  public EntityBeanDescriptor getOc4jEntity()
  {
    return entity;
  }

  public void addQuery( QueryDescriptor query )
  {
    queries.add( query );
  }

  public List<QueryDescriptor> getQueries()
  {
    return queries;
  }

  /**
   * The query of a finder (of the home or local home) or select method, matched by name and
   * parameter types; null when the entity has none for it.
   */
  public QueryDescriptor getQueryFor( Method method )
  {
    for ( QueryDescriptor query : queries )
      if ( query.getMethod().implies( entity.getName(), method, MethodDescriptor.ANY ) == 3 )
        return query;
    return null;
  }
}
