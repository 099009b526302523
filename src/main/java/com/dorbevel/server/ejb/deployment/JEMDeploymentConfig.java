package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.deployment.SecurityIdentity;

import java.util.Map;

/**
 * A bean made callable from JEM servers: the JEM name it is known by, the bean behind it, the data
 * bus it exchanges data with and the caller identities allowed.
 */
public interface JEMDeploymentConfig
{
  public String getDatabusName();

  public String getJEMName();

  public String getEJBName();

  public String getEJBLocation();

  public BeanDescriptor getBeanDescriptor();

  public Map getCalledBy();

  public SecurityIdentity getSecurityIdentity();
}
