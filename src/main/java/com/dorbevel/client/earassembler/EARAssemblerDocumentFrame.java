/*
 * Edits an enterprise archive opened from a file. The tree root is an EARTreeNode that reads each
 * EJB module's jar into the shared jars map. Selecting a node shows an editor from the superclass,
 * or else from the EJB component factory. Saving stores every jar read so far before the archive
 * itself is saved.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.ejbassembler.EJBAssemblerComponentFactory;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.tree.TreeNode;

/**
 * The document of an enterprise archive: its application.xml and the EJB jars of its modules,
 * which are saved with it.
 */
public class EARAssemblerDocumentFrame
  extends AssemblerDocumentFrame
{
  /**
   * Maps a module path to its EJBPackage. EARTreeNode fills it as it reads modules, and save()
   * stores every entry.
   */
  private Map jars = new HashMap();
  private EJBAssemblerComponentFactory ejbComponents = new EJBAssemblerComponentFactory();

  public EARAssemblerDocumentFrame( File file, Context context )
    throws InstantiationException
  {
    super( file, context, EnterpriseArchive.getArchive( file.getName(), null, null, true ) );
    // By this point jars and ejbComponents are initialized. They are not yet set while the super
    // constructor is running.
    reload();
  }

  public EnterpriseArchive getArchive()
  {
    return (EnterpriseArchive) descriptor;
  }

  protected TreeNode createRoot()
  {
    try
    {
      // A null installation makes the nodes editable: they get name properties and "Remove Module"
      // actions.
      return new EARTreeNode( tree, getArchive(), packageFile.getName(), jars, null );
    }
    catch( InstantiationException e )
    {
      // If a module jar can't be read, the document still opens, with a single node that shows the
      // error text.
      return new javax.swing.tree.DefaultMutableTreeNode( packageFile.getName() + ": " + e.getMessage() );
    }
  }

  public JComponent getComponent( TreeNode node )
  {
    JComponent component = super.getComponent( node );

    // Nodes the superclass has no editor for, such as the EJB jar nodes, fall through to the EJB
    // component factory.
    return component != null ? component : ejbComponents.getComponent( node );
  }

  public void save()
    throws IOException, NamingException
  {
    // The jars live in sub-contexts of the archive's context, so each is stored and flushed before
    // super.save() writes the archive.
    for( Iterator i = jars.values().iterator(); i.hasNext(); )
    {
      EJBPackage jar = (EJBPackage) i.next();

      jar.store( false );
      ContextUtils.flush( jar.getContext() );
    }
    super.save();
  }
}
