package com.dorbevel.server.deployment;

import com.dorbevel.server.ServerComponent;

public abstract class ApplicationClientArchive
  extends ServerComponent
{
  public ApplicationClientArchive()
  {
    super( null );
  }
}
