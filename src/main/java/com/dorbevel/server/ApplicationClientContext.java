package com.dorbevel.server;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.naming.memory.FlatMapContext;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.ejb.deployment.ResourceReference;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The java:comp/env of a component (an application client, a web application, a bean): its
 * environment entries, and its resource, resource environment and EJB references, each bound under
 * its name. A reference's object is looked up when first used (the context then keeps it): a
 * resource in the application's context at the location the server's descriptor maps it to, or,
 * unmapped, where the resource finder finds one of its type; an EJB home as the application's EJB
 * container resolves the reference (location, ejb-link or interfaces); a mail session
 * (javax.mail.Session) is made from the application's mail-session settings.
 */
public class ApplicationClientContext
  extends FlatMapContext
{
  private static final String MAIL_SESSION = "javax.mail.Session";

  protected ApplicationClientContext( Map bindings )
  {
    super( bindings );
  }

  /**
   * @param name the component, for the messages and the resource finder
   * @param finder chooses the resource of a reference that has no location
   * @param applicationContext the application's naming context, where the references point
   * @param environmentEntries EnvironmentEntry
   * @param resourceReferences ResourceReference (resource-ref)
   * @param resourceEnvironmentReferences ResourceReference (resource-env-ref)
   * @param ejbReferences EJBReference
   * @param mailSessions Map.Entry of a mail session's location and its Properties; may be null
   */
  public static Context createContext( String name, ResourceFinder finder, Context applicationContext,
                                       List environmentEntries, List resourceReferences,
                                       List resourceEnvironmentReferences, List ejbReferences, List mailSessions )
    throws InstantiationException
  {
    Map bindings = new HashMap();

    for ( Iterator i = environmentEntries.iterator(); i.hasNext(); )
    {
      EnvironmentEntry entry = (EnvironmentEntry) i.next();
      Object value = entry.getValue();
      if ( value != null )
        bindings.put( entry.getName(), value );
    }

    Map mail = new HashMap();
    String firstMailLocation = null;
    for ( Iterator i = mailSessions == null ? null : mailSessions.iterator(); i != null && i.hasNext(); )
    {
      Map.Entry session = (Map.Entry) i.next();
      if ( firstMailLocation == null )
        firstMailLocation = (String) session.getKey();
      if ( !mail.containsKey( session.getKey() ) )
        mail.put( session.getKey(), session.getValue() );
    }

    for ( int kind = 0; kind < 2; kind++ )
      for ( Iterator i = ( kind == 0 ? resourceReferences : resourceEnvironmentReferences ).iterator(); i.hasNext(); )
      {
        ResourceReference reference = (ResourceReference) i.next();
        String location = reference.getLocation();
        if ( MAIL_SESSION.equals( reference.getType() ) )
        {
          if ( location == null )
            location = firstMailLocation;
          if ( location == null || !mail.containsKey( location ) )
            throw new InstantiationException( "No mail-session " + ( location == null ? "" : "at '" + location + "' " ) + "for resource-ref " + reference.getName() + " of " + name );
          bindings.put( reference.getName(), new MailSessionBinding( (Properties) mail.get( location ) ) );
          continue;
        }
        if ( location == null )
          location = findLocation( finder, ( kind == 0 ? "resource-ref " : "resource-env-ref " ) + reference.getName() + " of " + name, reference.getType() );
        bindings.put( reference.getName(), new LocationBinding( applicationContext, location ) );
      }

    // In the server the application's EJB container resolves the references; elsewhere (a client
    // with a remote context) only references with a location can be resolved.
    EJBContainer container = applicationContext instanceof ApplicationContext ? ( (ApplicationContext) applicationContext ).getApplication().getEJBContainer() : null;
    for ( Iterator i = ejbReferences.iterator(); i.hasNext(); )
    {
      EJBReference reference = (EJBReference) i.next();
      if ( container != null )
        bindings.put( reference.getName(), container.getHome( reference, false ) );
      else if ( reference.getLocation() != null )
        bindings.put( reference.getName(), new LocationBinding( applicationContext, reference.getLocation() ) );
      else
        throw new InstantiationException( "No location for ejb-ref " + reference.getName() + " of " + name );
    }

    return new ApplicationClientContext( bindings );
  }

  private static String findLocation( ResourceFinder finder, String description, String type )
    throws InstantiationException
  {
    if ( finder == null )
      throw new InstantiationException( "No location given for " + description );
    try
    {
      return finder.getLocation( description, type );
    }
    catch ( RemoteException e )
    {
      throw new InstantiationException( "Error finding a " + type + " for " + description + ": " + e.getMessage() );
    }
  }

  /**
   * Resolves a reference on its first lookup and keeps the object in its place.
   */
  public Object lookup( String name )
    throws NamingException
  {
    Object value = super.lookup( name );
    if ( value instanceof DelayedBinding )
    {
      value = ( (DelayedBinding) value ).getInstance();
      rebind( name, value );
    }
    return value;
  }

  /**
   * The object at a location of a naming context.
   */
  static class LocationBinding
    implements DelayedBinding
  {
    private Context context;
    private String location;

    LocationBinding( Context context, String location )
    {
      this.context = context;
      this.location = location;
    }

    public Object getInstance()
      throws NamingException
    {
      return context.lookup( location );
    }
  }

  /**
   * A javax.mail.Session of the mail settings, made with the mail classes the calling thread's
   * application sees.
   */
  static class MailSessionBinding
    implements DelayedBinding
  {
    private Properties properties;

    MailSessionBinding( Properties properties )
    {
      this.properties = properties;
    }

    public Object getInstance()
      throws NamingException
    {
      try
      {
        Class session = Class.forName( MAIL_SESSION, true, Thread.currentThread().getContextClassLoader() );
        return session.getMethod( "getInstance", new Class[] { Properties.class } ).invoke( null, new Object[] { properties } );
      }
      catch ( Exception e )
      {
        NamingException error = new NamingException( "Cannot make a mail session: " + e );
        error.setRootCause( e );
        throw error;
      }
    }
  }
}
