package com.dorbevel.server.ejb.deployment;

public abstract class ExposableBeanDescriptor extends BeanDescriptor
{
}
