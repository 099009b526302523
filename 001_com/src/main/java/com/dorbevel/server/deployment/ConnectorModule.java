package com.dorbevel.server.deployment;

import org.w3c.dom.Node;

public class ConnectorModule
  extends Module
{
  public ConnectorModule( String path )
  {
    super( path );
  }

  public ConnectorModule( Node node )
    throws InstantiationException
  {
    super( node );
  }
}
