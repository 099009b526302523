package com.dorbevel.server.ejb.deployment;

import java.util.Iterator;

/**
 * The table of a list, set or collection field, or of the many side of a relation.
 */
public class CollectionORMapping
  extends ORMapping
{
  public CollectionORMapping( ContainerManagedField orField )
  {
    super( orField );
  }

  /**
   * True for the second side of a many-to-many relation, which shares the table the first side
   * makes.
   */
  public boolean isManyToManySlave()
  {
    return orField.isManyToMany() && peer.getEJBRelationship().getSecondRole() != peer;
  }

  /**
   * True for the One side of a one-to-many relation whose Many side has a cmr-field (and
   * association tables are not chosen for all relations): its values are the rows of the many
   * side that point back to it, so it writes no rows itself.
   */
  public boolean isOneToManyBiSlave()
  {
    return peer != null && !orField.getEJBRelationshipRole().isMany() && peer.isMany() && !ASSOC_TABLES_USER_PREF
      && peer.getRelation() != null && !peer.getRelation().isSynthetic();
  }

  /**
   * The table of a one-to-many slave is the Many side's own: the rows of the entities that point
   * back to the owner.
   */
  public String getTableName()
  {
    if ( tableName == null && isOneToManyBiSlave() )
      return ( (EntityBeanDescriptor) peer.getRoleSource().getResolved() ).getTableName();
    return super.getTableName();
  }

  /**
   * For a one-to-many slave the key columns are those of the Many side's cmr-field and the value
   * columns the Many side's primary key, in the Many side's table.
   */
  public void initColumns()
  {
    if ( !isOneToManyBiSlave() )
      return;
    nameColumns( keyField, peer.getRelation().getResolved().getEJBReferenceField() );
    nameColumns( valueField.getEJBReferenceField(), ( (EntityBeanDescriptor) peer.getRoleSource().getResolved() ).getPrimaryKey() );
  }

  /**
   * Gives the columns of field the names of those of columns, in order.
   */
  private static void nameColumns( ContainerManagedField field, ContainerManagedField columns )
  {
    if ( field.getPersistenceType() != ContainerManagedField.FIELDS )
    {
      field.setDatabaseName( columns.getDatabaseName() );
      return;
    }
    Iterator names = columns.getPropertyFields().iterator();
    for ( Iterator iterator = field.getPropertyFields().iterator(); iterator.hasNext(); )
      ( (ContainerManagedField) iterator.next() ).setDatabaseName( ( (ContainerManagedField) names.next() ).getDatabaseName() );
  }
}
