/*
 * Describes a relationship between a source role and a target role, and whether it runs both ways.
 */
package com.oracle.server.ejb.persistence.deployment;

public interface RelationshipDescriptor
{
    public RelationshipRoleDescriptor getSourceRole();

    public RelationshipRoleDescriptor getTargetRole();

    public boolean isBidirectional();
}
