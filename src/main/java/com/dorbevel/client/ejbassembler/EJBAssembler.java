package com.dorbevel.client.ejbassembler;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.SuffixFileFilter;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

/**
 * The assembler of EJB jars: an archive or directory with META-INF/ejb-jar.xml, shown as its beans
 * (with their fields and interface methods), container transactions, method permissions and
 * client jars. The bean classes are loaded from the jar itself.
 */
public class EJBAssembler
  extends Assembler
{
  public EJBAssembler()
  {
    super( "EJB Assembler", new SuffixFileFilter( "EJB-Jar", new String[] { ".jar", "ejb-jar.xml" }, true ) );
  }

  public static void main( String[] args )
  {
    launch( EJBAssembler.class, args );
  }

  protected AssemblerDocumentFrame createDocument( File file, Context context )
    throws Exception
  {
    ClassLoader loader = new URLClassLoader( new URL[] { file.toURI().toURL() }, EJBAssembler.class.getClassLoader() );

    // outside a deployment the beans load their classes through the context class loader
    Thread.currentThread().setContextClassLoader( loader );
    return new EJBDocumentFrame( file, context, new EJBPackage( null, context, null, loader, null, false ) );
  }

  /**
   * The document of one EJB jar.
   */
  public static class EJBDocumentFrame
    extends AssemblerDocumentFrame
  {
    private EJBAssemblerComponentFactory components = new EJBAssemblerComponentFactory();

    public EJBDocumentFrame( File file, Context context, EJBPackage jar )
      throws InstantiationException
    {
      super( file, context, jar );
      purgeServerBeans( jar );
      reload();
    }

    /**
     * Drops the bean the descriptor reader adds for the server's own use.
     */
    public static void purgeServerBeans( EJBPackage jar )
    {
      if( jar.getBean( "jemBridgeBean" ) != null )
      {
        jar.purgeJEMMDB( true );
      }
    }

    protected TreeNode createRoot()
    {
      return new EJBJarTreeNode( tree, null, (EJBPackage) descriptor, packageFile.getName(), false );
    }

    public JComponent getComponent( TreeNode node )
    {
      return components.getComponent( node );
    }

    /**
     * An element added to or removed from the jar's lists shows in the node of that list only, so
     * the editor of the selected node stays.
     */
    public void propertyChange( PropertyChangeEvent e )
    {
      TreeNode root = (TreeNode) tree.getModel().getRoot();

      for( int i = 0; root != null && i < root.getChildCount(); i++ )
      {
        if( root.getChildAt( i ) instanceof ListTreeNode && ( (ListTreeNode) root.getChildAt( i ) ).hasChanged() )
        {
          tree.getTreeModel().nodeStructureChanged( root.getChildAt( i ) );
        }
      }
      tree.repaint();
    }
  }
}
