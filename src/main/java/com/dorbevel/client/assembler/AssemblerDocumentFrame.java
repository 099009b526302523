package com.dorbevel.client.assembler;

import com.dorbevel.gui.ComponentFactory;
import com.dorbevel.gui.DocumentFrame;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.ServerComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

/**
 * A document of an assembler: the descriptor of one archive (read when the archive has one), shown
 * as a tree that is built again whenever the descriptor reports an added or removed element, with
 * a PropertyPanel for the selected ObjectTreeNode. Save writes the descriptor into the archive.
 */
public abstract class AssemblerDocumentFrame
  extends DocumentFrame
  implements ComponentFactory, PropertyChangeListener
{
  protected File packageFile;
  protected Context context;
  protected ServerComponent descriptor;

  public AssemblerDocumentFrame( File packageFile, Context context, ServerComponent descriptor )
    throws InstantiationException
  {
    super( packageFile.getName(), null );
    factory = this;
    this.packageFile = packageFile;
    this.context = context;
    this.descriptor = descriptor;
    descriptor.setContext( context );
    if( hasDescriptor() )
    {
      descriptor.init();
    }
    descriptor.addPropertyChangeListener( this );
  }

  protected boolean hasDescriptor()
  {
    try
    {
      context.lookup( descriptor.getAssemblyDescriptorPath() );
      return true;
    }
    catch( NamingException e )
    {
      return false;
    }
  }

  /**
   * The root of the tree, made with getTree() as the nodes' listener.
   */
  protected abstract TreeNode createRoot();

  public void reload()
  {
    setRoot( createRoot() );
  }

  /**
   * An element added or removed changes the tree; a changed text only a label.
   */
  public void propertyChange( PropertyChangeEvent e )
  {
    if( isElement( e.getOldValue() ) || isElement( e.getNewValue() ) )
    {
      reload();
    }
    else
    {
      tree.repaint();
    }
  }

  private static boolean isElement( Object value )
  {
    return value != null && !( value instanceof String ) && !( value instanceof Boolean ) && !( value instanceof Number );
  }

  public File getPackageFile()
  {
    return packageFile;
  }

  public Context getContext()
  {
    return context;
  }

  public ServerComponent getDescriptor()
  {
    return descriptor;
  }

  public void save()
    throws IOException, NamingException
  {
    descriptor.store( false );
    ContextUtils.flush( context );
  }

  public JComponent getComponent( TreeNode node )
  {
    if( node instanceof ObjectTreeNode && ( (ObjectTreeNode) node ).getProperties() != null )
    {
      ObjectTreeNode objectNode = (ObjectTreeNode) node;

      return new PropertyPanel( objectNode.getObject(), objectNode.getPropertyLabels(), objectNode.getProperties() );
    }
    return null;
  }
}
