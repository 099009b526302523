package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Chooses the resource a component gets when its descriptor names none: the JNDI location of a
 * resource of a type (a class name, e.g. javax.jms.Queue).
 */
public interface ResourceFinder
  extends Remote
{
  /**
   * The location of a resource of type for the component description names ("MessageDrivenBean
   * Orders"); InstantiationException when there is none.
   */
  public String getLocation( String description, String type )
    throws InstantiationException, RemoteException;
}
