// Stands in for the reference implementation's EJB QL runtime information
// (com.sun.ejb.ejbql.RuntimeInfoVisitor): what the SQL SQLGenerator made from a query needs at
// run time, the parameters in the order of its "?"s and what it selects.
package com.sun.ejb.ejbql;

import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.sun.enterprise.deployment.PersistenceDescriptor;

import java.util.List;

public class RuntimeInfoVisitor
{
  private List<QueryParam> queryParams;
  private ContainerManagedField returnField;
  private EntityBeanDescriptor returnFieldOwner;
  private PersistenceDescriptor ejbDescriptor;

  /**
   * A query selecting the cmp-field returnField of returnFieldOwner, or (returnField null) the
   * entities of ejbDescriptor.
   */
  public RuntimeInfoVisitor( List<QueryParam> queryParams, ContainerManagedField returnField, EntityBeanDescriptor returnFieldOwner, PersistenceDescriptor ejbDescriptor )
  {
    this.queryParams = queryParams;
    this.returnField = returnField;
    this.returnFieldOwner = returnFieldOwner;
    this.ejbDescriptor = ejbDescriptor;
  }

  public List<QueryParam> getQueryParams()
  {
    return queryParams;
  }

  /**
   * True when the query selects a cmp-field rather than entities.
   */
  public boolean getReturnsCmpField()
  {
    return returnField != null;
  }

  /**
   * The type of the selected cmp-field: as the field was initialised, else that of its accessors.
   */
  public Class getReturnObjectType()
    throws InstantiationException
  {
    return returnField.getType() != null ? returnField.getType() : returnFieldOwner.getPropertyType( returnField.getName(), returnField );
  }

  /**
   * The entity the query selects.
   */
  public PersistenceDescriptor getEjbDescriptor()
  {
    return ejbDescriptor;
  }
}
