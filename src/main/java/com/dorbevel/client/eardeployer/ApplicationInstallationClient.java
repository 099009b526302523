/*
 * Deploys an enterprise archive as a Runnable. The constructor copies the archive to a temporary
 * file and opens a naming context over the copy. run() asks for a name if none is given and, when
 * interactive, shows the settings dialog, which writes its edits into the copy. install() then
 * uploads the copy and deploys it. The site field is set by confirm() and read by install().
 * getResources lets the deployment editors list names from the server's naming context.
 */
package com.dorbevel.client.eardeployer;

import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.client.ejbdeployer.EJBDeployerComponentFactory;
import com.dorbevel.client.orion.AdminCommandUtils;
import com.dorbevel.gui.NodeTree;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;

/**
 * Installs an enterprise archive on a server: when interactive it first shows the archive's
 * modules with the deployment settings of their beans (and, when the server offers an
 * installation, the default resources), which are written into a copy of the archive; the copy
 * is then uploaded to the server administrator and deployed under the name, replacing an
 * application of that name.
 */
public class ApplicationInstallationClient
  implements Runnable
{
  /**
   * The server's side of the installation, when it offers one; null otherwise (the
   * administrator's interface has no way to open one).
   */
  public ApplicationInstallation installation;

  private ApplicationServerInteractor interactor;
  /**
   * The original file is only read. All edits go to the copy.
   */
  private File archive;
  /**
   * A temporary file that is deleted when the JVM exits. This is the file that gets uploaded.
   */
  private File copy;
  private Context context;
  /**
   * When null, run() asks the user for the name.
   */
  private String name;
  private boolean interactive;
  private Component parent;
  /**
   * confirm() replaces this with the user's text. An empty value means install() sends no binding
   * option.
   */
  private String site = "default-web-site";

  public ApplicationInstallationClient( ApplicationServerInteractor interactor, File archive, String name, boolean interactive,
                                        Component parent )
    throws IOException
  {
    this.interactor = interactor;
    this.archive = archive;
    this.name = name;
    this.interactive = interactive;
    this.parent = parent;
    copy = File.createTempFile( "deploy", ".ear" );
    copy.deleteOnExit();
    // REPLACE_EXISTING is needed because createTempFile has already created the target file, and
    // Files.copy would otherwise fail with FileAlreadyExistsException.
    Files.copy( archive.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING );
    context = ContextUtils.getContext( copy.toURL(), true );
  }

  public void run()
  {
    try
    {
      if( name == null )
      {
        String fileName = archive.getName();
        // The default name is the file name up to its first dot, so "shop.v2.ear" gives "shop".
        // Because the test is indexOf > 0, a name that starts with its dot, such as ".ear", is
        // kept whole.
        name = JOptionPane.showInputDialog( parent, "Name of the application", fileName.indexOf( '.' ) > 0 ? fileName.substring( 0, fileName.indexOf( '.' ) ) : fileName );
      }
      // A null name means the input dialog was cancelled. Since && binds tighter than ||,
      // confirm() runs only when interactive, and its false result stops the run.
      if( name == null || interactive && !confirm() )
      {
        return;
      }
      Map result = install();
      if( interactive )
      {
        // The deploy result map carries the server's text under the key "output".
        JOptionPane.showMessageDialog( parent, "Deployed " + name + "\n" + result.get( "output" ), "Deployed", JOptionPane.INFORMATION_MESSAGE );
      }
      else
      {
        System.out.println( result.get( "output" ) );
      }
    }
    catch( Exception e )
    {
      // Failures are always printed. Only interactive runs also show them in a dialog.
      e.printStackTrace();
      if( interactive )
      {
        JOptionPane.showMessageDialog( parent, e.getMessage(), "Error deploying " + archive, JOptionPane.ERROR_MESSAGE );
      }
    }
  }

  /**
   * Shows the deployment settings and the web site the web modules are bound to; with OK those
   * of the EJB jars are written into the copy.
   */
  private boolean confirm()
    throws Exception
  {
    // The descriptor is read from the copy's context, not the original file, so its edits land in
    // the copy.
    EnterpriseArchive application = EnterpriseArchive.getArchive( name, null, null, true );
    application.setContext( context );
    application.init();

    final Map jars = new HashMap();
    final NodeTree tree = new NodeTree( null );
    final EJBDeployerComponentFactory components = new EJBDeployerComponentFactory( this );
    final JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( tree ), new JLabel() );

    // Passing this as the installation makes the nodes show deployment settings, without remove
    // actions. The jars map is filled as EJB modules are read.
    tree.getTreeModel().setRoot( new EARTreeNode( tree, application, archive.getName(), jars, this ) );
    tree.addTreeSelectionListener( new TreeSelectionListener()
    {
      public void valueChanged( TreeSelectionEvent e )
      {
        JComponent component = components.getComponent( (TreeNode) e.getPath().getLastPathComponent() );
        // The divider position is saved and restored around setRightComponent, so swapping the
        // editor does not move it.
        int location = split.getDividerLocation();

        split.setRightComponent( component == null ? new JLabel() : component );
        split.setDividerLocation( location );
      }
    } );
    split.setDividerLocation( 250 );

    JTabbedPane tabs = new JTabbedPane();
    tabs.add( "Modules", split );
    // The resources tab appears only when the server side of an installation was set.
    if( installation != null )
    {
      tabs.add( "Default resources", new ResourceDefaultsPanel( this ) );
    }
    tabs.setPreferredSize( new Dimension( 800, 500 ) );
    JPanel panel = new JPanel( new BorderLayout() );
    JPanel sitePanel = new JPanel( new BorderLayout() );
    JTextField siteField = new JTextField( site );
    sitePanel.add( new JLabel( "Bind the web modules to the web site (empty: none) " ), BorderLayout.WEST );
    sitePanel.add( siteField, BorderLayout.CENTER );
    panel.add( tabs, BorderLayout.CENTER );
    panel.add( sitePanel, BorderLayout.SOUTH );
    // Any answer other than OK, including closing the dialog, returns false and writes nothing
    // into the copy.
    if( JOptionPane.showConfirmDialog( parent, panel, "Deploy " + archive.getName() + " as " + name + " to " + interactor.getURL(),
                                       JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
    {
      return false;
    }
    site = siteField.getText().trim();
    // Each jar is stored and flushed into the copy's context first. The copy's whole context is
    // flushed after that.
    for( Iterator i = jars.values().iterator(); i.hasNext(); )
    {
      EJBPackage jar = (EJBPackage) i.next();

      jar.store( true );
      ContextUtils.flush( jar.getContext() );
    }
    ContextUtils.flush( context );
    return true;
  }

  private Map install()
    throws Exception
  {
    ApplicationServerAdministrator administrator = interactor.getAdministrator();
    // The returned Integer identifies the upload for the deploy call.
    Integer upload = AdminCommandUtils.uploadFile( administrator, copy, name + ".ear" );
    Map options = new HashMap();

    // "undeployPrevious" makes the deploy replace an existing application of the same name.
    options.put( "undeployPrevious", "true" );
    if( site.length() > 0 )
    {
      options.put( "bindWebApp", site );
    }
    return administrator.deploy( upload, name, options );
  }

  /**
   * The names bound in the server's naming context (and its sub-contexts) to objects of the type.
   */
  public Set getResources( String type )
  {
    Set names = new HashSet();

    try
    {
      // The type is loaded without initialization, through the thread's context class loader.
      // EARTreeNode.getJar replaces that loader with one that covers the jars it has read.
      addResources( interactor.getContext(), "", Class.forName( type, false, Thread.currentThread().getContextClassLoader() ), names );
    }
    catch( Exception e )
    {
      // an unknown type or an unreadable context: the names found so far
    }
    return names;
  }

  private static void addResources( Context context, String prefix, Class type, Set names )
    throws NamingException
  {
    // The names are always listed from the root context by their full prefix, so recursion passes
    // the same context and a longer prefix.
    NamingEnumeration e = context.list( prefix );

    while( e.hasMore() )
    {
      NameClassPair pair = (NameClassPair) e.next();
      // For example, prefix "jdbc" and a bound name "Pool" give "jdbc/Pool".
      String name = prefix.length() == 0 ? pair.getName() : prefix + "/" + pair.getName();

      try
      {
        // A bound class that can't be loaded through the type's loader is skipped by the empty
        // catch.
        Class bound = Class.forName( pair.getClassName(), false, type.getClassLoader() );

        if( Context.class.isAssignableFrom( bound ) )
        {
          // Sub-contexts are searched, but their own names are never added.
          addResources( context, name, type, names );
        }
        else if( type.isAssignableFrom( bound ) )
        {
          names.add( name );
        }
      }
      catch( ClassNotFoundException ignored )
      {
      }
    }
  }
}
