package com.oracle.server.ejb.persistence.deployment;

/**
 * One side of a container-managed relationship as a persistence manager sees it: the bean on
 * this side, its cmr-field (null when the side has none) and the field's multiplicity.
 */
public interface RelationshipRoleDescriptor
{
  public String getBeanName();

  public String getCmrFieldName();

  /**
   * The cmr-field-type, java.util.Collection or java.util.Set, for a many-valued field.
   */
  public String getCmrFieldType();

  public boolean isMany();

  public boolean isCascadeDelete();
}
