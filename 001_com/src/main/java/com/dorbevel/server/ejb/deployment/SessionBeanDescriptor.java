package com.dorbevel.server.ejb.deployment;

public class SessionBeanDescriptor extends ExposableBeanDescriptor
{
}
