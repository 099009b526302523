package com.dorbevel.server.administration;

import com.dorbevel.server.Application;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.util.Set;
import java.util.TreeSet;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Finds the resources of an application in its naming context: the locations bound to objects of
 * the type asked for, in the application's own context first, then in its parents'. Among several
 * the application's default data source is taken for javax.sql.DataSource, else the first location
 * in name order.
 */
public class ApplicationResourceFinder
  implements ResourceFinder
{
  private Application application;

  public ApplicationResourceFinder( Application application )
  {
    this.application = application;
  }

  public String getLocation( String description, String type )
    throws InstantiationException
  {
    Class kind;
    try
    {
      kind = Class.forName( type, false, application.getClassLoader() );
    }
    catch ( ClassNotFoundException e )
    {
      throw new InstantiationException( "Unknown resource type " + type + " for " + description );
    }

    for ( Application current = application; current != null; current = current.getParent() )
    {
      Set locations = new TreeSet();
      try
      {
        collect( current.getContext(), "", kind, locations );
      }
      catch ( NamingException e )
      {
        throw new InstantiationException( "Error listing the resources of " + current + " for " + description + ": " + e.getMessage() );
      }

      if ( locations.isEmpty() )
        continue;
      String preferred = current.getConfig() instanceof EnterpriseArchive ? ( (EnterpriseArchive) current.getConfig() ).getDefaultDataSource() : null;
      if ( "javax.sql.DataSource".equals( type ) && preferred != null && locations.contains( preferred ) )
        return preferred;
      return (String) locations.iterator().next();
    }

    throw new InstantiationException( "No " + type + " found for " + description + " in " + application );
  }

  /**
   * Adds the names below prefix in context whose objects are of kind.
   */
  private static void collect( Context context, String prefix, Class kind, Set locations )
    throws NamingException
  {
    for ( NamingEnumeration e = context.listBindings( "" ); e.hasMore(); )
    {
      Binding binding = (Binding) e.next();
      String name = prefix + binding.getName();
      Object object = binding.getObject();

      if ( kind.isInstance( object ) )
        locations.add( name );
      else if ( object instanceof Context && object != context )
        collect( (Context) object, name + "/", kind, locations );
    }
  }
}
