package com.dorbevel.gui;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A window holding documents (internal frames) on a desktop, as the assemblers and the service
 * console do.
 */
public class DocumentWindow
  extends JFrame
{
  protected JDesktopPane desktop;
  private List documents;

  public DocumentWindow( String title )
  {
    super( title );
    desktop = new JDesktopPane();
    documents = new ArrayList();
    getContentPane().add( desktop );
    setSize( 900, 650 );
  }

  public JInternalFrame getSelectedFrame()
  {
    return desktop.getSelectedFrame();
  }

  /**
   * The document opened first of those still open, or null.
   */
  public JInternalFrame getFirstDocument()
  {
    return documents.isEmpty() ? null : (JInternalFrame) documents.get( 0 );
  }

  /**
   * Shows the document filling the desktop and selects it.
   */
  public void addDocument( final JInternalFrame document )
  {
    documents.add( document );
    document.addInternalFrameListener( new InternalFrameAdapter()
    {
      public void internalFrameClosed( InternalFrameEvent e )
      {
        documents.remove( document );
      }
    } );
    document.setClosable( true );
    document.setMaximizable( true );
    document.setResizable( true );
    document.setIconifiable( true );
    desktop.add( document );
    document.setVisible( true );
    try
    {
      document.setMaximum( true );
      document.setSelected( true );
    }
    catch( PropertyVetoException ignored )
    {
    }
  }
}
