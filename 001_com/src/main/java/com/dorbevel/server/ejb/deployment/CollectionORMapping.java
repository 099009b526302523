package com.dorbevel.server.ejb.deployment;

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
}
