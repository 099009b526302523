package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspFactory;

/**
 * The web server: the web sites server.xml names (&lt;web-site path=""/&gt;), each with its web
 * applications, and one listener per address and port, shared by the sites (virtual hosts) on it.
 * Its task keeps the date of the HTTP headers current and times out idle sessions.
 */
public class HttpServer
{
  public static final boolean DEBUG = SystemUtils.getSystemBoolean( "http.debug", false );

  /**
   * How many connections may wait for a listener's accept.
   */
  private static final int SOCKET_BACKLOG = 50;

  /**
   * Seconds between two sweeps for timed-out sessions.
   */
  private static final int SESSION_SWEEP_SECONDS = 30;

  private static final Map STATUS_DESCRIPTIONS = new HashMap();

  static
  {
    String[] descriptions = {
      "100", "Continue", "101", "Switching Protocols",
      "200", "OK", "201", "Created", "202", "Accepted", "203", "Non-Authoritative Information", "204", "No Content", "205", "Reset Content", "206", "Partial Content",
      "300", "Multiple Choices", "301", "Moved Permanently", "302", "Moved Temporarily", "303", "See Other", "304", "Not Modified", "305", "Use Proxy", "307", "Temporary Redirect",
      "400", "Bad Request", "401", "Unauthorized", "402", "Payment Required", "403", "Forbidden", "404", "Not Found", "405", "Method Not Allowed", "406", "Not Acceptable",
      "407", "Proxy Authentication Required", "408", "Request Timeout", "409", "Conflict", "410", "Gone", "411", "Length Required", "412", "Precondition Failed",
      "413", "Request Entity Too Large", "414", "Request-URI Too Long", "415", "Unsupported Media Type", "416", "Requested Range Not Satisfiable", "417", "Expectation Failed",
      "500", "Internal Server Error", "501", "Not Implemented", "502", "Bad Gateway", "503", "Service Unavailable", "504", "Gateway Timeout", "505", "HTTP Version Not Supported"
    };
    for ( int i = 0; i < descriptions.length; i += 2 )
      STATUS_DESCRIPTIONS.put( Integer.valueOf( descriptions[i] ), descriptions[i + 1] );
  }

  public ApplicationServer server;
  public XMLApplicationServerConfig config;

  /**
   * The AJP listeners' limit of handlers running at once (0: none), how many run, and what a
   * client gets when the limit holds it off (null: SERVER_BUSY_MESSAGE).
   */
  public int maxAjpConnections;
  public volatile int runningAjpHandlers;
  public byte[] maxAjpConnectionsRedirectReply;

  private List sites = new ArrayList();
  private List listeners = new ArrayList();
  private Runnable task;
  private int ticks;

  public HttpServer( ApplicationServer server, XMLApplicationServerConfig config )
    throws InstantiationException
  {
    this.server = server;
    this.config = config;
    maxAjpConnections = config.getAjpMaxConnections();

    String globalPath = config.getGlobalWebAppConfigPath();
    config.setDefaultHttpApplicationConfig( new XMLHttpApplicationConfigContext( globalPath == null ? null : (com.dorbevel.server.deployment.EnterpriseArchive) server.getDefaultApplication().getConfig(), "global-web-application", null, globalPath, null, null, null, 0, false, true ) );
  }

  /**
   * Installs the server's JspFactory for the compiled pages, builds the sites, opens their
   * listeners, starts the applications that load with their sites and the server's task.
   */
  public void start()
    throws InstantiationException
  {
    JspFactory.setDefaultFactory( new DorbevelJSPFactory() );
    setSites();

    task = new Runnable()
    {
      public void run()
      {
        HttpDateFormat.updateCurrentTime();
        if ( ++ticks % SESSION_SWEEP_SECONDS == 0 )
          timeoutSessions();
      }

      public String toString()
      {
        return "HTTP server task";
      }
    };
    server.getTaskManager().addTask( task, 1000, "HTTP server task" );
  }

  public XMLApplicationServerConfig getConfig()
  {
    return config;
  }

  public ApplicationServer getApplicationServer()
  {
    return server;
  }

  public synchronized List getSites()
  {
    return new ArrayList( sites );
  }

  public synchronized List getListeners()
  {
    return new ArrayList( listeners );
  }

  /**
   * Makes the sites those of the configuration now: a site still listed keeps running with its
   * (re-read) configuration, a new one starts, one no longer listed stops, and the listeners follow.
   */
  public synchronized void setSites()
    throws InstantiationException
  {
    List configs = config.getWebSiteConfigs();
    List newSites = new ArrayList();
    List oldSites = new ArrayList( sites );

    for ( Iterator i = configs.iterator(); i.hasNext(); )
    {
      HttpSiteConfig siteConfig = (HttpSiteConfig) i.next();
      HttpSite site = null;
      for ( Iterator o = oldSites.iterator(); o.hasNext() && site == null; )
      {
        HttpSite old = (HttpSite) o.next();
        if ( old.getConfig() == siteConfig || ( old.getName() != null && old.getName().equals( siteConfig.getName() ) ) )
        {
          o.remove();
          site = old;
          site.setConfig( siteConfig );
          for ( Iterator l = listeners.iterator(); l.hasNext(); )
          {
            HttpConnectionListener listener = (HttpConnectionListener) l.next();
            if ( listener.getPort() != siteConfig.getPort() || !listener.getAddress().equals( siteConfig.getAddress() ) )
              listener.remove( site );
          }
        }
      }
      if ( site == null )
        site = new HttpSite( this, siteConfig );
      newSites.add( site );
    }

    for ( Iterator i = oldSites.iterator(); i.hasNext(); )
    {
      HttpSite site = (HttpSite) i.next();
      for ( Iterator l = listeners.iterator(); l.hasNext(); )
        ( (HttpConnectionListener) l.next() ).remove( site );
      site.destroy();
    }
    sites = newSites;

    List opened = new ArrayList();
    for ( Iterator i = sites.iterator(); i.hasNext(); )
    {
      HttpSite site = (HttpSite) i.next();
      try
      {
        getListener( site.getConfig(), opened ).add( site );
      }
      catch ( IOException e )
      {
        throw new InstantiationException( "Error listening on port " + site.getConfig().getPort() + " for " + site + ": " + e.getMessage() );
      }
    }

    for ( Iterator l = listeners.iterator(); l.hasNext(); )
    {
      HttpConnectionListener listener = (HttpConnectionListener) l.next();
      if ( listener.sites == null || listener.sites.length == 0 )
      {
        listener.destroy();
        l.remove();
      }
    }

    for ( Iterator i = opened.iterator(); i.hasNext(); )
    {
      HttpConnectionListener listener = (HttpConnectionListener) i.next();
      ApplicationServerThread thread = new ApplicationServerThread( null, listener, "HttpConnectionListener " + listener.getAddress().getHostAddress() + ":" + listener.getPort() );
      thread.setDaemon( true );
      thread.start();
    }

    for ( Iterator i = sites.iterator(); i.hasNext(); )
      ( (HttpSite) i.next() ).start();
  }

  /**
   * The listener on the site's address and port; one is opened (and added to opened, to be
   * started) when there is none.
   */
  private HttpConnectionListener getListener( HttpSiteConfig siteConfig, List opened )
    throws IOException, InstantiationException
  {
    InetAddress address = siteConfig.getAddress();
    for ( Iterator i = listeners.iterator(); i.hasNext(); )
    {
      HttpConnectionListener listener = (HttpConnectionListener) i.next();
      if ( listener.getPort() == siteConfig.getPort() && listener.getAddress().equals( address ) )
        return listener;
    }

    HttpConnectionListener listener = siteConfig.isAjp() ? new AJPConnectionListener( this, address, siteConfig ) : new HttpConnectionListener( this, address, siteConfig, SOCKET_BACKLOG );
    listeners.add( listener );
    opened.add( listener );
    log( ( siteConfig.isAjp() ? "AJP" : siteConfig.isSecure() ? "HTTPS" : "HTTP" ) + " listener on port " + listener.getPort() );
    return listener;
  }

  /**
   * Invalidates the sessions of every running application that have been idle too long.
   */
  void timeoutSessions()
  {
    long now = System.currentTimeMillis();
    for ( Iterator i = getSites().iterator(); i.hasNext(); )
      for ( Iterator a = ( (HttpSite) i.next() ).getApplications().iterator(); a.hasNext(); )
        ( (HttpApplication) a.next() ).timeoutSessions( now );
  }

  /**
   * Closes the listeners and stops the sites.
   */
  public synchronized void destroy()
  {
    if ( task != null )
      server.getTaskManager().removeTask( task );

    for ( Iterator i = listeners.iterator(); i.hasNext(); )
      ( (HttpConnectionListener) i.next() ).destroy();
    listeners.clear();

    for ( Iterator i = sites.iterator(); i.hasNext(); )
      ( (HttpSite) i.next() ).destroy();
    sites.clear();
  }

  public void log( String message )
  {
    server.log( message );
  }

  public void log( String message, Throwable throwable )
  {
    server.log( message, throwable );
  }

  /**
   * The reason phrase of a status code, such as "Not Found" for 404; for a code without one, the
   * given text if it fits on a status line, else null.
   */
  public static String getStatusCodeDescription( int status, String message )
  {
    String description = (String) STATUS_DESCRIPTIONS.get( Integer.valueOf( status ) );
    if ( description != null )
      return description;
    if ( message == null || message.indexOf( '\r' ) >= 0 || message.indexOf( '\n' ) >= 0 )
      return null;
    return message;
  }
}
