/*
 * Reads one ejb-relationship-role element: its name and description, its multiplicity, the
 * cascade-delete flag, the required relationship-role-source and an optional cmr-field. The owning
 * EJBRelationship is kept so getPeer can return the other role of the same relation. setRelation
 * lets the cmr-field be filled in afterwards. writeXML emits the element again and leaves out a
 * cmr-field marked synthetic.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An &lt;ejb-relationship-role&gt;: one side of a relation, its multiplicity (One or Many),
 * whether removing the peer removes it (cascade-delete), the entity or dependent it is
 * (relationship-role-source) and its cmr-field, which the container makes up when the side has
 * none.
 */
public class EJBRelationshipRole
  extends AbstractDescribable
  implements XMLizable
{
  private EJBRelationship relationship;
  private boolean many;
  private boolean cascadeDelete;
  private RelationshipRoleSource roleSource;
  private ContainerManagedRelation relation;

  public EJBRelationshipRole( EJBRelationship relationship, Node node )
    throws InstantiationException
  {
    this.relationship = relationship;
    // Held only during parsing; after the checks it is reduced to the many flag.
    String multiplicity = null;

    // Each tag sets one value, and a repeated tag overwrites the earlier one. cascade-delete sets
    // its flag by the tag's presence alone, without reading its content.
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        setDescription( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "ejb-relationship-role-name" ) )
        setName( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "multiplicity" ) )
        multiplicity = XMLUtils.getStringValue( child );
      else if ( tag.equals( "cascade-delete" ) )
        cascadeDelete = true;
      else if ( tag.equals( "relationship-role-source" ) )
        roleSource = new RelationshipRoleSource( child );
      else if ( tag.equals( "cmr-field" ) )
        relation = new ContainerManagedRelation( child );
      else
        throw new InvalidEJBAssemblyException( "Unknown ejb-relationship-role subtag: " + tag, "22.5" );
    }

    // A missing multiplicity is null and fails both case-insensitive tests, so it is rejected like
    // a wrong value. "many", "MANY" and "Many" are all accepted.
    if ( !"One".equalsIgnoreCase( multiplicity ) && !"Many".equalsIgnoreCase( multiplicity ) )
      throw new InvalidEJBAssemblyException( "Illegal multiplicity value in ejb-relationship-role " + getName() + ": " + multiplicity + ", legal values are One and Many", "22.5" );
    // Only the flag is kept, so writeXML prints "Many" or "One" in that case whatever case was
    // read.
    many = "Many".equalsIgnoreCase( multiplicity );
    // relationship-role-source is required, while ejb-relationship-role-name and cmr-field may be
    // absent.
    if ( roleSource == null )
      throw new InvalidEJBAssemblyException( "ejb-relationship-role " + getName() + " with missing relationship-role-source subtag", "22.5" );
  }

  public EJBRelationship getEJBRelationship()
  {
    return relationship;
  }

  /**
   * The other side of the relation.
   */
  public EJBRelationshipRole getPeer()
  {
    // Compares by identity with the relation's first role, so it needs both roles of the relation
    // to be set.
    return relationship.getFirstRole() == this ? relationship.getSecondRole() : relationship.getFirstRole();
  }

  public boolean isMany()
  {
    return many;
  }

  public boolean isCascadeDelete()
  {
    return cascadeDelete;
  }

  public RelationshipRoleSource getRoleSource()
  {
    return roleSource;
  }

  /**
   * The cmr-field of this side; null until the container makes one up for a side without.
   */
  public ContainerManagedRelation getRelation()
  {
    return relation;
  }

  public void setRelation( ContainerManagedRelation relation )
  {
    this.relation = relation;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<ejb-relationship-role>" );
    if ( getDescription() != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    if ( getName() != null )
      out.println( indention + "\t<ejb-relationship-role-name>" + XMLUtils.encode( getName() ) + "</ejb-relationship-role-name>" );
    out.println( indention + "\t<multiplicity>" + ( many ? "Many" : "One" ) + "</multiplicity>" );
    if ( cascadeDelete )
      out.println( indention + "\t<cascade-delete/>" );
    roleSource.writeXML( out, indention + "\t" );
    // A relation flagged synthetic is left out of the output; any other is written as this side's
    // cmr-field.
    if ( relation != null && !relation.isSynthetic() )
      relation.writeXML( out, indention + "\t" );
    out.println( indention + "</ejb-relationship-role>" );
  }

  public String toString()
  {
    // An unnamed role prints as its role source.
    return getName() == null ? String.valueOf( roleSource ) : getName();
  }
}
