package oracle.oc4j.admin.jmx.shared.util;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;

/**
 * Makes ObjectNames from names known to be well formed (the constants and the names the managed
 * objects build), so callers, static initialisers among them, need not handle the checked
 * exception: a malformed name throws JMXRuntimeException.
 */
public final class ObjectNameFactory
{
  private ObjectNameFactory()
  {
  }

  public static ObjectName create( String name )
  {
    try
    {
      return new ObjectName( name );
    }
    catch ( MalformedObjectNameException e )
    {
      throw new JMXRuntimeException( e, "Malformed object name: " + name );
    }
  }
}
