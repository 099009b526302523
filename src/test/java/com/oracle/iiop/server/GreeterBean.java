/*
 * Implements the stateless session bean behind the Greeter and GreeterHome interfaces. greet
 * prefixes the name with a greeting, and greetings wraps that single greeting in a
 * CollectionEnumeration. The lifecycle callbacks do nothing.
 */
package com.oracle.iiop.server;

import com.dorbevel.util.CollectionEnumeration;

import java.util.Collections;
import java.util.Enumeration;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class GreeterBean
  implements SessionBean
{
  public void ejbCreate()
  {
  }

  public String greet( String name )
  {
    return "Hello, " + name;
  }

  public Enumeration greetings( String name )
  {
    return new CollectionEnumeration( Collections.singleton( greet( name ) ) );
  }

  public void setSessionContext( SessionContext context )
  {
  }

  public void ejbRemove()
  {
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }
}
