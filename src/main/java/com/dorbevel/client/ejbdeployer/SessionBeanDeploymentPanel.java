package com.dorbevel.client.ejbdeployer;

import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

/**
 * The deployment settings of a session bean: where its home is bound and its pool size.
 */
public class SessionBeanDeploymentPanel
  extends BeanDeploymentPanel
{
  public SessionBeanDeploymentPanel( SessionBeanDescriptor bean, boolean readOnly )
  {
    super( bean, ( bean.isStateful() ? "Stateful" : "Stateless" ) + " session bean",
           new String[] { "JNDI location", "location", "Maximum instances", "maxInstances" }, readOnly );
  }
}
