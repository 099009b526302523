package com.dorbevel.server;

import java.net.InetAddress;

/**
 * Starts a server on the thread that runs it, from a server.xml path and the launch switches, and
 * hands the started server (or why it failed) to the thread that waits for it. The default host,
 * when given, replaces the address of server.xml; the default id is not used by this server.
 */
public class ApplicationServerLauncher
  implements Runnable
{
  private String configurationPath;
  private boolean secure;
  private int verbosity;
  private boolean monitorEvents;
  private InetAddress defaultHost;

  private ApplicationServer server;
  private String failureReason;
  private boolean done;

  public ApplicationServerLauncher( String configurationPath, boolean secure, int verbosity, boolean monitorEvents, InetAddress defaultHost, String defaultID )
  {
    this.configurationPath = configurationPath;
    this.secure = secure;
    this.verbosity = verbosity;
    this.monitorEvents = monitorEvents;
    this.defaultHost = defaultHost;
  }

  public void run()
  {
    ApplicationServer started = null;
    String reason = null;

    try
    {
      XMLApplicationServerConfig config = new XMLApplicationServerConfig( ApplicationServer.getConfigURL( configurationPath ) );

      if ( defaultHost != null )
        config.setAddress( defaultHost );

      started = new OC4JServer( true, ApplicationServer.SHUTDOWN_TIMEOUT, config );
      started.start( secure, verbosity, monitorEvents );
    }
    catch ( Throwable t )
    {
      reason = t.getMessage() == null ? t.toString() : t.getMessage();
      System.err.println( "Error starting the server: " + reason );
      if ( ApplicationServer.DEBUG )
        t.printStackTrace();

      if ( started != null )
        started.destroy( "Start failed" );
      started = null;
    }

    synchronized ( this )
    {
      server = started;
      failureReason = reason;
      done = true;
      notifyAll();
    }
  }

  /**
   * Blocks until the start has ended; returns the server, or null when the start failed.
   */
  public synchronized ApplicationServer waitFor()
    throws InterruptedException
  {
    while ( !done )
      wait();

    return server;
  }

  public synchronized String getFailureReason()
  {
    return failureReason;
  }
}
