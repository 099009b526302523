package com.dorbevel.naming;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parser of a flat namespace: the whole string, slashes included, is one component, so
 * "java:comp/env/x" parses to a name of size one that prints as the same string, and "" to the
 * empty name.
 */
public class FlatNameParser implements NameParser
{
  private static final Properties SYNTAX = new Properties();

  static
  {
    SYNTAX.put( "jndi.syntax.direction", "flat" );
  }

  private static final FlatNameParser instance = new FlatNameParser();

  public static FlatNameParser getInstance()
  {
    return instance;
  }

  public Name parse( String name ) throws NamingException
  {
    return new CompoundName( name, SYNTAX );
  }
}
