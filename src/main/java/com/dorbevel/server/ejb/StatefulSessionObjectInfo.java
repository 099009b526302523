package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Stands for a stateful session kept in a replicated HTTP session: the peer that takes the HTTP
 * session over finds the stateful session in the home at bindingPath by its id.
 */
public class StatefulSessionObjectInfo
  implements Serializable
{
  public String bindingPath;
  public long id;
}
