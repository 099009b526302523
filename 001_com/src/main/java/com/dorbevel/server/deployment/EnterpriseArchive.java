package com.dorbevel.server.deployment;

import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.ejb.EJBContainerConfig;

public abstract class EnterpriseArchive
  extends ServerComponent
  implements ApplicationConfig, EJBContainerConfig
{
  public EnterpriseArchive( XMLServerConfig parent )
  {
    super( parent );
  }
}
