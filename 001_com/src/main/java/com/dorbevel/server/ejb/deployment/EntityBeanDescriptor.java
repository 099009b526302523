package com.dorbevel.server.ejb.deployment;

public class EntityBeanDescriptor extends ExposableBeanDescriptor implements PrimaryKeyContext
{
}
