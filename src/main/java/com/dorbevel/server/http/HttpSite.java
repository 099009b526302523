package com.dorbevel.server.http;

import com.dorbevel.server.Application;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.util.ByteString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A running web site: its settings from its HttpSiteConfig and its web applications. An
 * application starts with the site when its reference says so (load-on-startup), otherwise at its
 * first request. A request goes to the application whose context root is the longest that its path
 * starts with, else to the site's default application.
 */
public class HttpSite
{
  public HttpServer server;
  public boolean secure;
  public ByteString host;
  public int posingAsPort;
  public boolean useKeepAlives;

  private HttpSiteConfig config;
  private Set virtualHosts;

  /**
   * Entries of the applications bound to the site, longest root first.
   */
  private List bindings = new ArrayList();
  private Binding defaultBinding;

  /**
   * An HttpApplicationReference and, once started, its application.
   */
  private static class Binding
  {
    HttpApplicationReference reference;
    HttpApplication application;

    Binding( HttpApplicationReference reference )
    {
      this.reference = reference;
    }

    boolean sameAs( HttpApplicationReference other )
    {
      return reference.getApplication().equals( other.getApplication() ) && reference.getName().equals( other.getName() ) && reference.getRoot().equals( other.getRoot() );
    }
  }

  public HttpSite( HttpServer server, HttpSiteConfig config )
  {
    this.server = server;
    setConfig( config );
  }

  public String getName()
  {
    return config.getName();
  }

  public HttpSiteConfig getConfig()
  {
    return config;
  }

  /**
   * Takes the settings and bindings of the configuration. Applications still bound with the same
   * root keep running, unless their application was uninstalled or replaced; the others stop.
   */
  public synchronized void setConfig( HttpSiteConfig config )
  {
    this.config = config;
    secure = config.isSecure();
    host = new ByteString( config.getHost() );
    posingAsPort = config.getPosingAsPort();
    useKeepAlives = config.getUseKeepAlives();

    virtualHosts = null;
    if ( config.getVirtualHosts() != null )
    {
      virtualHosts = new HashSet();
      for ( StringTokenizer names = new StringTokenizer( config.getVirtualHosts(), ", " ); names.hasMoreTokens(); )
        virtualHosts.add( names.nextToken().toLowerCase() );
      if ( config.getAddress() != null )
        virtualHosts.add( config.getHost().toLowerCase() );
    }

    List old = new ArrayList( bindings );
    if ( defaultBinding != null )
      old.add( defaultBinding );

    defaultBinding = config.getDefaultWebApp() == null ? null : keep( old, config.getDefaultWebApp() );

    List fresh = new ArrayList();
    for ( Iterator i = config.getWebApps().iterator(); i.hasNext(); )
    {
      Binding binding = keep( old, (HttpApplicationReference) i.next() );
      int at = 0;
      while ( at < fresh.size() && ( (Binding) fresh.get( at ) ).reference.getRoot().length() >= binding.reference.getRoot().length() )
        at++;
      fresh.add( at, binding );
    }
    bindings = fresh;

    for ( Iterator i = old.iterator(); i.hasNext(); )
    {
      Binding binding = (Binding) i.next();
      if ( binding.application != null )
        binding.application.destroy();
    }
  }

  /**
   * The running binding of that reference, taken out of old, or a new one. A binding that runs
   * another application than the server's of that name now is not kept.
   */
  private Binding keep( List old, HttpApplicationReference reference )
  {
    for ( Iterator i = old.iterator(); i.hasNext(); )
    {
      Binding binding = (Binding) i.next();
      if ( binding.sameAs( reference ) && ( binding.application == null || binding.application.application == server.getApplicationServer().getApplications( null ).get( reference.getApplication() ) ) )
      {
        i.remove();
        binding.reference = reference;
        return binding;
      }
    }
    return new Binding( reference );
  }

  /**
   * Starts the applications that load with the site; one that fails is logged and tried again at
   * its first request.
   */
  public void start()
  {
    List all = new ArrayList( bindings );
    if ( defaultBinding != null )
      all.add( defaultBinding );

    for ( Iterator i = all.iterator(); i.hasNext(); )
    {
      Binding binding = (Binding) i.next();
      if ( binding.reference.isPreload() || binding == defaultBinding )
      {
        try
        {
          getApplication( binding );
        }
        catch ( InstantiationException e )
        {
          server.log( "Error starting web application " + binding.reference + " of " + this + ": " + e.getMessage() );
        }
      }
    }
  }

  /**
   * Whether the site answers to that host name: any when it has no virtual hosts.
   */
  public boolean acceptsHost( ByteString name )
  {
    return virtualHosts == null || ( name != null && virtualHosts.contains( name.toString().toLowerCase() ) );
  }

  /**
   * Whether the other site is this one for an AJP listener: the same document.
   */
  public boolean equalsAjp( HttpSite other )
  {
    return other != null && getName() != null && getName().equals( other.getName() );
  }

  public HttpApplication getDefaultApplication()
    throws InstantiationException
  {
    Binding fallback = defaultBinding;
    if ( fallback == null )
      throw new InstantiationException( "No default web application in " + this );
    return getApplication( fallback );
  }

  /**
   * The application of the request path: the one whose root the path lies in, or the default
   * application; null when there is neither.
   */
  public HttpApplication getApplication( ByteString path )
    throws InstantiationException
  {
    List current = bindings;
    for ( Iterator i = current.iterator(); i.hasNext(); )
    {
      Binding binding = (Binding) i.next();
      String root = binding.reference.getRoot();
      if ( root.equals( "/" ) )
        continue;

      ByteString prefix = new ByteString( root );
      if ( path.startsWith( prefix ) && ( path.length == prefix.length || path.data[path.offset + prefix.length] == '/' ) )
        return getApplication( binding );
    }

    Binding fallback = defaultBinding;
    return fallback == null ? null : getApplication( fallback );
  }

  /**
   * The running applications of the site.
   */
  public synchronized List getApplications()
  {
    List result = new ArrayList();
    for ( Iterator i = bindings.iterator(); i.hasNext(); )
    {
      Binding binding = (Binding) i.next();
      if ( binding.application != null )
        result.add( binding.application );
    }
    if ( defaultBinding != null && defaultBinding.application != null )
      result.add( defaultBinding.application );
    return result;
  }

  /**
   * Starts the binding's application if it is not running: the web module of that name of the
   * enterprise application, read through an XMLHttpApplicationConfigContext whose parent is the
   * server's global web application.
   */
  private HttpApplication getApplication( Binding binding )
    throws InstantiationException
  {
    synchronized ( binding )
    {
      if ( binding.application != null )
        return binding.application;

      HttpApplicationReference reference = binding.reference;
      Application application = server.getApplicationServer().getApplication( reference.getApplication(), null );
      if ( application == null )
        throw new InstantiationException( "No application named " + reference.getApplication() );

      EnterpriseArchive archive = (EnterpriseArchive) application.getConfig();
      WebModule module = null;
      for ( Iterator i = archive.getWebApplications().iterator(); i.hasNext(); )
      {
        WebModule candidate = (WebModule) i.next();
        if ( candidate.getName().equals( reference.getName() ) )
          module = candidate;
      }
      if ( module == null )
        throw new InstantiationException( "Application " + reference.getApplication() + " has no web-app named " + reference.getName() );

      XMLHttpApplicationConfigContext context = new XMLHttpApplicationConfigContext( archive, reference.getName(), archive.getURL(), module.getPath(), server.getConfig().getDefaultHttpApplicationConfig(), reference.getRoot(), application.getUserManager(), reference.getMaxInactivityTime(), reference.isPreload(), reference.isShared() );

      HttpApplication web = new HttpApplication( this, application, context );
      web.init();
      binding.application = web;
      server.log( "Web application " + reference + " of " + this + " started" );
      return web;
    }
  }

  /**
   * Stops the site's applications.
   */
  public synchronized void destroy()
  {
    for ( Iterator i = getApplications().iterator(); i.hasNext(); )
      ( (HttpApplication) i.next() ).destroy();
  }

  public String toString()
  {
    return config.getDisplayName() != null ? config.getDisplayName() : String.valueOf( getName() );
  }
}
