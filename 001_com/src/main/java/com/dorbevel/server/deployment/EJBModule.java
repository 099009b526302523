package com.dorbevel.server.deployment;

import org.w3c.dom.Node;

public class EJBModule
  extends Module
{
  public EJBModule( String path )
  {
    super( path );
  }

  public EJBModule( Node node )
    throws InstantiationException
  {
    super( node );
  }
}
