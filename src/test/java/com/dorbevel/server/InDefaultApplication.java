package com.dorbevel.server;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs test code on a thread of a running server's pool, in the server's default application, as
 * the server runs the calls it serves; the thread's state is reset afterwards as after a call.
 * Also writes the files of a test server's configuration.
 */
public final class InDefaultApplication
{
  private InDefaultApplication()
  {
  }

  static Object run( final ApplicationServer server, Callable code )
    throws Exception
  {
    final FutureTask task = new FutureTask( code );
    server.getThreadPool().launch( new Runnable()
    {
      public void run()
      {
        ThreadState state = ThreadState.getCurrentState();
        state.contextContainer = server.getDefaultApplication();
        try
        {
          task.run();
        }
        finally
        {
          state.reset();
        }
      }
    } );
    try
    {
      return task.get( 30, TimeUnit.SECONDS );
    }
    catch ( ExecutionException e )
    {
      if ( e.getCause() instanceof Exception )
        throw (Exception) e.getCause();
      if ( e.getCause() instanceof Error )
        throw (Error) e.getCause();
      throw e;
    }
  }

  public static void write( File file, String text )
    throws Exception
  {
    file.getParentFile().mkdirs();
    FileWriter out = new FileWriter( file );
    out.write( text );
    out.close();
  }

  public static void delete( File file )
  {
    File[] files = file.listFiles();
    for ( int i = 0; files != null && i < files.length; i++ )
      delete( files[i] );
    file.delete();
  }

  /**
   * Removes the system properties that are not among the ones a test saved before it started
   * its server (port.*, the initial context factory, ...).
   */
  public static void removePropertiesSince( Properties before )
  {
    for ( Iterator i = new ArrayList( System.getProperties().keySet() ).iterator(); i.hasNext(); )
    {
      Object key = i.next();
      if ( !before.containsKey( key ) )
        System.getProperties().remove( key );
    }
  }

  /**
   * Stops a test server (if it started), then removes the system properties set since before and
   * the server's files.
   */
  public static void stop( ApplicationServer server, Properties before, File home )
  {
    try
    {
      if ( server != null )
        server.destroy( "test" );
    }
    finally
    {
      removePropertiesSince( before );
      delete( home );
    }
  }

  public static int freePort()
    throws Exception
  {
    ServerSocket socket = new ServerSocket( 0 );
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }
}
