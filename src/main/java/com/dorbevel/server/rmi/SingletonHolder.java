package com.dorbevel.server.rmi;

import java.io.Serializable;

/**
 * Written in place of an object that the reading end has its own instance of, such as the session
 * context or the user transaction; the name says which.
 */
public class SingletonHolder
  implements Serializable
{
  private String name;

  public SingletonHolder( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
