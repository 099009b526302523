/*
 * Provides the main window that each assembler subclass shares. The File actions pick a path with
 * choose, and open then turns it into a document through the subclass's createDocument, using a
 * naming Context for that path from getContext, and adds the document to the window.
 * GUIUtils.currentFile is shared state: open sets it, and the next chooser starts there. launch
 * builds the subclass reflectively on the Swing event thread, so the subclass needs a no-argument
 * constructor.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.gui.DocumentWindow;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.naming.ContextUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * The window of an assembler: each document is one archive (or directory) of the assembler's
 * kind, opened with its descriptor; File offers New, Open, Save, Close and Exit.
 */
public abstract class Assembler
  extends DocumentWindow
{
  protected JMenu fileMenu;
  private FileFilter filter;

  /**
   * filter shows the archives of the assembler's kind in the file choosers.
   */
  public Assembler( String title, FileFilter filter )
  {
    super( title );
    this.filter = filter;
    // Closing the main window ends the application rather than only hiding it.
    setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

    JMenuBar bar = new JMenuBar();
    fileMenu = new JMenu( "File" );
    fileMenu.add( new AbstractAction( "New..." )
    {
      public void actionPerformed( ActionEvent e )
      {
        File file = choose( true );

        // New accepts only a path that does not exist yet, so createDocument always sees an
        // archive without a descriptor; an existing path is refused with a message.
        if( file != null && file.exists() )
        {
          JOptionPane.showMessageDialog( Assembler.this, file + " exists already", "New", JOptionPane.ERROR_MESSAGE );
        }
        else if( file != null )
        {
          open( file );
        }
      }
    } );
    fileMenu.add( new AbstractAction( "Open..." )
    {
      public void actionPerformed( ActionEvent e )
      {
        File file = choose( false );

        if( file != null )
        {
          open( file );
        }
      }
    } );
    fileMenu.add( new AbstractAction( "Save" )
    {
      public void actionPerformed( ActionEvent e )
      {
        // Save acts on the selected frame only; with none selected nothing happens, and a failure
        // from save is shown with the frame's title.
        AssemblerDocumentFrame frame = (AssemblerDocumentFrame) getSelectedFrame();

        try
        {
          if( frame != null )
          {
            frame.save();
          }
        }
        catch( Exception ex )
        {
          JOptionPane.showMessageDialog( Assembler.this, ex.getMessage(), "Error saving " + frame.getTitle(), JOptionPane.ERROR_MESSAGE );
        }
      }
    } );
    fileMenu.add( new AbstractAction( "Close" )
    {
      public void actionPerformed( ActionEvent e )
      {
        if( getSelectedFrame() != null )
        {
          // Close disposes the selected document without calling save.
          getSelectedFrame().dispose();
        }
      }
    } );
    fileMenu.addSeparator();
    fileMenu.add( new AbstractAction( "Exit" )
    {
      public void actionPerformed( ActionEvent e )
      {
        GUIUtils.exitApplication( 0 );
      }
    } );
    bar.add( fileMenu );
    setJMenuBar( bar );
  }

  /**
   * The document of an archive (or directory) of this assembler's kind; a new one when it has no
   * descriptor yet.
   */
  protected abstract AssemblerDocumentFrame createDocument( File file, Context context )
    throws Exception;

  public void open( File file )
  {
    try
    {
      // currentFile is set before createDocument runs, so even a failed open moves the next
      // chooser's starting directory.
      GUIUtils.currentFile = file;
      addDocument( createDocument( file, getContext( file ) ) );
    }
    catch( Throwable t )
    {
      // Any Throwable is reported; when it has no message, as with a bare NullPointerException,
      // its toString is shown instead.
      t.printStackTrace();
      JOptionPane.showMessageDialog( this, t.getMessage() == null ? t.toString() : t.getMessage(), "Error opening " + file, JOptionPane.ERROR_MESSAGE );
    }
  }

  protected Context getContext( File file )
    throws IOException
  {
    // Subclasses may override this to get the document's Context another way.
    return ContextUtils.getContext( file.toURL(), true );
  }

  protected File choose( boolean create )
  {
    JFileChooser chooser = new JFileChooser();

    if( GUIUtils.currentFile != null )
    {
      // When currentFile is not a directory, JFileChooser starts in its parent directory.
      chooser.setCurrentDirectory( GUIUtils.currentFile );
    }
    chooser.setFileFilter( filter );
    // Directories can be chosen too, so an unpacked archive opens like a packed one.
    chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
    // The save dialog lets New take a name that does not exist yet; Open uses the open dialog.
    int response = create ? chooser.showSaveDialog( this ) : chooser.showOpenDialog( this );

    return response == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
  }

  /**
   * Shows a new assembler of the class, with the path of args[0] open if given.
   */
  public static void launch( final Class type, final String[] args )
  {
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        try
        {
          // A failure to construct the subclass is rethrown on the event thread wrapped in a
          // RuntimeException.
          Assembler assembler = (Assembler) type.getDeclaredConstructor().newInstance();

          assembler.setVisible( true );
          if( args.length > 0 )
          {
            // The command-line path is opened only after the window is visible.
            assembler.open( new File( args[0] ) );
          }
        }
        catch( Exception e )
        {
          throw new RuntimeException( e );
        }
      }
    } );
  }
}
