/*
 * Declares hooks that take a parameter table and a JNDI context, one for before and one for after
 * deployment.
 */
package com.dorbevel.server;

import java.util.Hashtable;

import javax.naming.Context;

public interface OC4JStartup 
{
  public String preDeploy(Hashtable params, Context jndiContext) throws Exception;
 
  public String postDeploy(Hashtable params, Context jndiContext) throws Exception;
}
