/*
 * Builds the console window: a Server menu holding the Add Server action, and one
 * ServiceConsoleDocumentFrame as its first document, which that action adds hosts to. launch
 * builds and shows a console on the event dispatch thread and returns it to the caller.
 */
package com.dorbevel.gui.server;

import com.dorbevel.gui.DocumentWindow;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * The service console: the servers it is connected to (Server / Add Server...), with their
 * version and statistics.
 */
public class ServiceConsole
  extends DocumentWindow
{
  public ServiceConsole( boolean exitOnClose )
  {
    super( "Service Console" );
    setDefaultCloseOperation( exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE );

    JMenuBar bar = new JMenuBar();
    JMenu server = new JMenu( "Server" );
    server.add( new AddServerAction( this, "Add Server..." ) );
    bar.add( server );
    setJMenuBar( bar );
    // Must be added here, since AddServerAction finds this frame through getFirstDocument.
    addDocument( new ServiceConsoleDocumentFrame() );
  }

  /**
   * Shows a new console (over parent, which may be null) and returns it.
   */
  public static ServiceConsole launch( final Component parent, final boolean exitOnClose )
  {
    // One-element array so the Runnable can hand the new console back to launch.
    final ServiceConsole[] console = new ServiceConsole[1];
    Runnable show = new Runnable()
    {
      public void run()
      {
        console[0] = new ServiceConsole( exitOnClose );
        console[0].setLocationRelativeTo( parent );
        console[0].setVisible( true );
      }
    };

    try
    {
      // invokeAndWait cannot be called from the event dispatch thread itself, so there the
      // Runnable runs directly.
      if( SwingUtilities.isEventDispatchThread() )
      {
        show.run();
      }
      else
      {
        SwingUtilities.invokeAndWait( show );
      }
    }
    catch( InterruptedException e )
    {
      // The interrupt flag is set again; the console may then be missing, and null is returned.
      Thread.currentThread().interrupt();
    }
    catch( InvocationTargetException e )
    {
      // A failure while building the window reaches the caller unchecked.
      throw new RuntimeException( e.getCause() );
    }
    return console[0];
  }
}
