package com.dorbevel.server;

public abstract class ServerComponent
  extends XMLServerConfig
{
  public ServerComponent( XMLServerConfig parent )
  {
    super( null, parent );
  }
}
