package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.Application;

/**
 * What the descriptors need of the container they are deployed in.
 */
public interface EJBDeploymentContext
{
  public Application getApplication();
}
