package com.dorbevel.server.ejb.deployment;

public abstract class BeanDescriptor extends com.dorbevel.util.AbstractDescribable implements com.dorbevel.xml.XMLizable
{
}
