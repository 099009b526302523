package com.dorbevel.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Runs a user action of the desktop tools on the event thread and answers the modal dialogs it
 * opens, in order: a File chooses that file in a file chooser, an Integer presses that option of
 * a JOptionPane, a String types that text into an input JOptionPane and presses OK. Returns when
 * the action has ended.
 */
public class Dialogs
{
  /**
   * Whether windows can be shown: a display is set and the toolkit for it loads.
   */
  public static boolean hasDisplay()
  {
    try
    {
      return !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getScreenSize() != null;
    }
    catch( Throwable t )
    {
      return false;
    }
  }

  public static void answer( final Runnable action, Object[] answers )
    throws Exception
  {
    final boolean[] done = new boolean[1];

    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        try
        {
          action.run();
        }
        finally
        {
          done[0] = true;
        }
      }
    } );
    for( int i = 0; i < answers.length; i++ )
    {
      final Component dialog = waitFor( i );
      final Object answer = answers[i];

      SwingUtilities.invokeAndWait( new Runnable()
      {
        public void run()
        {
          if( dialog instanceof JFileChooser )
          {
            JFileChooser chooser = (JFileChooser) dialog;

            if( chooser.isMultiSelectionEnabled() )
            {
              chooser.setSelectedFiles( new File[] { (File) answer } );
            }
            else
            {
              chooser.setSelectedFile( (File) answer );
            }
            chooser.approveSelection();
          }
          else
          {
            JOptionPane pane = (JOptionPane) dialog;

            if( answer instanceof String )
            {
              pane.setInputValue( answer );
              pane.setValue( Integer.valueOf( JOptionPane.OK_OPTION ) );
            }
            else
            {
              pane.setValue( answer );
            }
          }
        }
      } );
      // the dialog is gone before the next one is looked for
      for( int j = 0; j < 100 && dialog.isShowing(); j++ )
      {
        Thread.sleep( 50 );
      }
    }
    for( int i = 0; i < 200 && !done[0]; i++ )
    {
      Thread.sleep( 50 );
    }
    if( !done[0] )
    {
      throw new IllegalStateException( "the action did not end" );
    }
  }

  private static Component waitFor( int number )
    throws InterruptedException
  {
    for( int i = 0; i < 200; i++ )
    {
      Window[] windows = Window.getWindows();

      for( int j = 0; j < windows.length; j++ )
      {
        Component dialog = windows[j].isShowing() ? find( windows[j] ) : null;

        if( dialog != null )
        {
          return dialog;
        }
      }
      Thread.sleep( 50 );
    }
    throw new IllegalStateException( "dialog " + ( number + 1 ) + " did not open" );
  }

  private static Component find( Component component )
  {
    if( component instanceof JFileChooser || component instanceof JOptionPane )
    {
      return component;
    }
    if( component instanceof Container )
    {
      Component[] children = ( (Container) component ).getComponents();

      for( int i = 0; i < children.length; i++ )
      {
        Component found = find( children[i] );

        if( found != null )
        {
          return found;
        }
      }
    }
    return null;
  }
}
