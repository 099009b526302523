package com.dorbevel.server.deployment;

import org.w3c.dom.Node;

public class ClientModule
  extends Module
{
  public ClientModule( String path )
  {
    super( path );
  }

  public ClientModule( Node node )
    throws InstantiationException
  {
    super( node );
  }
}
