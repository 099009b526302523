/*
 * Holds the two role descriptors of a relationship between entity beans. A relationship counts as
 * bidirectional exactly when both the source and target roles are set, and toString reports that
 * flag followed by both roles.
 */
package com.oracle.server.ejb.container.deployment;

import com.oracle.server.ejb.persistence.deployment.RelationshipDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipRoleDescriptor;

public class  RelationshipDescriptorImpl implements RelationshipDescriptor
{
  private RelationshipRoleDescriptor sourceRole = null;
  private RelationshipRoleDescriptor targetRole = null;

  public RelationshipDescriptorImpl ()
  {
    super();
  }

  public RelationshipRoleDescriptor getSourceRole ()
  {
    return sourceRole;
  }

  public RelationshipRoleDescriptor getTargetRole ()
  {
    return targetRole;
  }

  public boolean isBidirectional ()
  {
    // Example: a source set with a null target gives false, and only both set gives true.
    return ! (getSourceRole () == null || getTargetRole () == null);
  }

  public void setSourceRole (RelationshipRoleDescriptor newSourceRole)
  {
    this.sourceRole = newSourceRole;
  }

  public void setTargetRole (RelationshipRoleDescriptor newTargetRole)
  {
    this.targetRole = newTargetRole;
  }

  public String toString ()
  {
    // The text reads "Relationship (isBidirectional: true)", followed by a Source line and a
    // Target line, with null printed for a missing role.
    StringBuffer string = new StringBuffer ("Relationship");

    string.append (" (isBidirectional: ");
    string.append (isBidirectional ());
    string.append (")\nSource ");
    string.append (getSourceRole ());
    string.append ("\nTarget ");
    string.append (getTargetRole ());
    
    return string.toString ();
  }
}
