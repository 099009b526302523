package com.dorbevel.server.deployment;

import org.w3c.dom.Node;

public abstract class Module
{
  protected String path;

  public Module( String path )
  {
    this.path = path;
  }

  public Module( Node node )
    throws InstantiationException
  {
  }

  public String getPath()
  {
    return path;
  }
}
