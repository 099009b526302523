/*
 * Holds one side of a container-managed relationship in mutable fields. Each setter stores its
 * value without checks, and the getters return it unchanged. A field that is never set reads as
 * null or false.
 */
package com.oracle.server.ejb.container.deployment;

import com.oracle.server.ejb.persistence.deployment.RelationshipRoleDescriptor;

/**
 * A relationship role filled in from the EJB package's ejb-relationship-role.
 */
public class RelationshipRoleDescriptorImpl implements RelationshipRoleDescriptor
{
  private String beanName;
  private String cmrFieldName;
  private String cmrFieldType;
  /**
   * False until setIsMany is called, so a role counts as single-valued by default.
   */
  private boolean isMany;
  private boolean isCascadeDelete;

  public String getBeanName()
  {
    return beanName;
  }

  public void setBeanName( String beanName )
  {
    this.beanName = beanName;
  }

  public String getCmrFieldName()
  {
    return cmrFieldName;
  }

  public void setCmrFieldName( String cmrFieldName )
  {
    this.cmrFieldName = cmrFieldName;
  }

  public String getCmrFieldType()
  {
    return cmrFieldType;
  }

  public void setCmrFieldType( String cmrFieldType )
  {
    this.cmrFieldType = cmrFieldType;
  }

  public boolean isMany()
  {
    return isMany;
  }

  public void setIsMany( boolean isMany )
  {
    this.isMany = isMany;
  }

  public boolean isCascadeDelete()
  {
    return isCascadeDelete;
  }

  public void setIsCascadeDelete( boolean isCascadeDelete )
  {
    this.isCascadeDelete = isCascadeDelete;
  }

  /**
   * RelationshipDescriptorImpl.toString prints its roles through this.
   */
  public String toString()
  {
    // For bean "Order", field "lines", many and cascade-delete, this gives "Role Order.lines
    // (many, cascade-delete)". A null cmr-field prints as "null".
    return "Role " + beanName + "." + cmrFieldName + " (" + ( isMany ? "many" : "one" )
      + ( isCascadeDelete ? ", cascade-delete" : "" ) + ")";
  }
}
