package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.naming.Context;

/**
 * Written in place of an InitialContext a bean kept; the reading end gives the shared one back.
 */
public class InitialContextHolder
  implements Serializable
{
  public static Context initialContext;
}
