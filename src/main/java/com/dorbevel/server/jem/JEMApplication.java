package com.dorbevel.server.jem;

import com.dorbevel.server.Application;
import com.dorbevel.server.ejb.MessageDrivenHome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The JEM bridges (message-driven homes of the bean jemBridgeBean) deployed in one application,
 * and the identities their ejb-jars run JEM events as.
 */
public class JEMApplication
{
  private Application application;
  private List deployedJEMServers = new ArrayList();
  private Map securityIdentities = new HashMap();

  public JEMApplication( Application application )
  {
    this.application = application;
  }

  public Application getApplication()
  {
    return application;
  }

  public synchronized void addDeployedJEMServer( MessageDrivenHome home )
  {
    if ( !deployedJEMServers.contains( home ) )
      deployedJEMServers.add( home );
  }

  /**
   * Forgets the bridges of that ejb-jar.
   */
  public synchronized void removeDeployedJEMServer( String ejbJarName )
  {
    for ( Iterator i = deployedJEMServers.iterator(); i.hasNext(); )
    {
      JEMServerExtension extension = ( (MessageDrivenHome) i.next() ).getJEMServerExtension();
      if ( extension == null || ejbJarName.equals( extension.getEJBJARName() ) )
        i.remove();
    }
  }

  public synchronized void removeJEMSecurityIdentity( String ejbJarName )
  {
    securityIdentities.remove( ejbJarName );
  }

  /**
   * The homes of the bridges deployed so far, as a copy.
   */
  public synchronized List getDeployedJEMServers()
  {
    return new ArrayList( deployedJEMServers );
  }
}
