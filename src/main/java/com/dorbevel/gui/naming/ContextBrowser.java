package com.dorbevel.gui.naming;

import com.dorbevel.gui.NodeTree;
import com.dorbevel.gui.beans.BeanPropertyTableModel;
import com.dorbevel.gui.bytecode.ClassPanel;
import com.dorbevel.gui.jdbc.RowSetTableModel;
import com.dorbevel.naming.ContextContainer;
import com.dorbevel.naming.ContextUtils;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.RowSet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * A window browsing a naming context (an archive, a directory or a server's remote context) as a
 * tree of sub-contexts and values, with the node menus of ContextPopupMenu and drag and drop
 * between nodes. The selected value is shown on the right: a class file as a ClassPanel, other
 * bytes as text, a row set as a table and any other object by its bean properties. A change is
 * flushed to the archive as soon as the node showing the changed context reports it.
 */
public class ContextBrowser
  extends JFrame
  implements TreeSelectionListener
{
  private NodeTree tree;
  private JSplitPane split;

  public ContextBrowser( final Context context, String name )
  {
    super( "Context Browser - " + name );

    // A change reported by a node is written to the archive at once.
    tree = new NodeTree( null )
    {
      protected void changed( TreeModelEvent e )
      {
        try
        {
          ContextUtils.flush( context );
        }
        catch( IOException ex )
        {
          JOptionPane.showMessageDialog( this, ex.getMessage(), "Error writing " + getTitle(), JOptionPane.ERROR_MESSAGE );
        }
        super.changed( e );
      }
    };
    tree.getTreeModel().setRoot( new ContextTreeNode( tree, null, new ContextContainer( context, name ), null ) );
    tree.addTreeSelectionListener( this );

    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer( tree, DnDConstants.ACTION_COPY_OR_MOVE,
      new DragGestureListener()
      {
        public void dragGestureRecognized( DragGestureEvent e )
        {
          Object node = getNodeAt( e.getDragOrigin() );

          if( node instanceof ContextLeafTreeNode )
          {
            ( (ContextLeafTreeNode) node ).dragGestureRecognized( e );
          }
        }
      } );
    new DropTarget( tree, new DropTargetAdapter()
    {
      public void drop( DropTargetDropEvent e )
      {
        Object node = getNodeAt( e.getLocation() );

        if( node != null && !( node instanceof ContextTreeNode ) )
        {
          node = ( (ContextLeafTreeNode) node ).getParent();
        }
        if( node instanceof ContextTreeNode )
        {
          ( (ContextTreeNode) node ).drop( e );
        }
        else
        {
          e.rejectDrop();
        }
      }
    } );

    split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( tree ), new JLabel() );
    split.setDividerLocation( 250 );
    getContentPane().add( split );
    setSize( 700, 500 );
  }

  private Object getNodeAt( Point point )
  {
    TreePath path = tree.getPathForLocation( point.x, point.y );

    return path == null ? null : path.getLastPathComponent();
  }

  public NodeTree getTree()
  {
    return tree;
  }

  public void valueChanged( TreeSelectionEvent e )
  {
    Object node = e.getPath().getLastPathComponent();
    JComponent view = new JLabel();

    if( e.isAddedPath() && !( node instanceof ContextTreeNode ) )
    {
      ContextLeafTreeNode leaf = (ContextLeafTreeNode) node;

      try
      {
        view = getView( leaf.name, leaf.container.lookup( leaf.name ) );
      }
      catch( Throwable t )
      {
        debug( t );
        view = new JLabel( t.toString() );
      }
    }
    int location = split.getDividerLocation();
    split.setRightComponent( view );
    split.setDividerLocation( location );
  }

  private static JComponent getView( String name, Object value )
    throws Exception
  {
    if( value instanceof byte[] && name.endsWith( ".class" ) )
    {
      return new ClassPanel( name, (byte[]) value );
    }
    if( value instanceof byte[] )
    {
      JTextArea area = new JTextArea( new String( (byte[]) value ) );
      area.setEditable( false );
      return new JScrollPane( area );
    }
    if( value instanceof RowSet )
    {
      return new JScrollPane( new JTable( new RowSetTableModel( (RowSet) value ) ) );
    }
    return new JScrollPane( new JTable( new BeanPropertyTableModel( value ) ) );
  }

  /**
   * Reports a provider failure: the underlying cause of a naming error, or the error itself.
   */
  public static void debug( Throwable t )
  {
    if( t instanceof NamingException && ( (NamingException) t ).getRootCause() != null )
    {
      t = ( (NamingException) t ).getRootCause();
    }
    System.err.println( "Context browser: " + t );
  }

  /**
   * The context of a file, a directory or a file URL; any other URL is a server's remote context,
   * opened with the initial context factory of the java.naming.factory.initial property (the
   * server's RMI factory by default) as the given user.
   */
  public static Context getContext( String location, String user, String password )
    throws Exception
  {
    File file = new File( location );

    if( file.exists() )
    {
      return ContextUtils.getContext( file.toURL(), true );
    }
    if( location.startsWith( "file:" ) )
    {
      return ContextUtils.getContext( new java.net.URL( location ), true );
    }
    Hashtable environment = new Hashtable();
    environment.put( Context.INITIAL_CONTEXT_FACTORY,
                     System.getProperty( Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory" ) );
    environment.put( Context.PROVIDER_URL, location );
    if( user != null )
    {
      environment.put( Context.SECURITY_PRINCIPAL, user );
      environment.put( Context.SECURITY_CREDENTIALS, password == null ? "" : password );
    }
    return new InitialContext( environment );
  }

  public static void main( final String[] args )
    throws Exception
  {
    if( args.length < 1 )
    {
      System.err.println( "Usage: ContextBrowser <archive, directory or URL> [user password]" );
      return;
    }

    final Context context;
    try
    {
      context = getContext( args[0], args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null );
    }
    catch( Exception e )
    {
      debug( e );
      JOptionPane.showMessageDialog( null, e.getMessage(), "Error opening " + args[0], JOptionPane.ERROR_MESSAGE );
      return;
    }
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        ContextBrowser browser = new ContextBrowser( context, args[0] );
        browser.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        browser.setVisible( true );
      }
    } );
  }
}
