package com.dorbevel.server.ejb.deployment;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * What has container-managed fields kept in a table under a primary key: a container-managed
 * entity, a dependent object, the table of an OR mapping.
 */
public interface PrimaryKeyContext
{
  /**
   * The field of that name (a key field too); null when there is none.
   */
  public ContainerManagedField getContainerManagedField( String name, PrimaryKeyContext context );

  /**
   * The fields that are not part of the primary key.
   */
  public Set getContainerManagedFields();

  public ContainerManagedField getPrimaryKey();

  public String getTableName();

  /**
   * True when the method is an accessor of one of the fields.
   */
  public boolean isPropertyMethod( Method method )
    throws IntrospectionException;
}
