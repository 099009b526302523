/*
 * Declares hooks that take a parameter table and a JNDI context, one for before and one for after
 * undeployment.
 */
package com.dorbevel.server;

import java.util.Hashtable;

import javax.naming.Context;

public interface OC4JShutdown 
{

  public String preUndeploy(Hashtable params, Context jndiContext) throws Exception;
 
  public String postUndeploy(Hashtable params, Context jndiContext) throws Exception;

}
