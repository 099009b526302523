package com.dorbevel.client.earassembler;

import com.dorbevel.client.assembler.ObjectTreeNode;
import com.dorbevel.client.eardeployer.ApplicationInstallationClient;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.ejbassembler.EJBJarTreeNode;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.Module;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.event.TreeModelListener;

/**
 * The node of an enterprise archive: its web, EJB, client and connector modules; an EJB module
 * shows its jar. While installing (with an installation client) the nodes show the deployment
 * settings, else the archive's names can be edited and modules removed.
 */
public class EARTreeNode
  extends ObjectTreeNode
{
  private ApplicationInstallationClient installation;

  /**
   * jars holds the EJB jars of the modules read so far, by module path; the missing ones are read
   * from the archive.
   */
  public EARTreeNode( TreeModelListener listener, EnterpriseArchive archive, String name, Map jars,
                      ApplicationInstallationClient installation )
    throws InstantiationException
  {
    super( null, archive, name );
    this.installation = installation;
    if( installation == null )
    {
      setProperties( new String[] { "Display name", "displayName", "Description", "description" } );
    }
    addModules( archive, archive.getWebApplications(), "Web application " );
    for( Iterator i = archive.getEJBPackages().iterator(); i.hasNext(); )
    {
      Module module = (Module) i.next();

      add( new EJBJarTreeNode( listener, this, getJar( archive, module.getPath(), jars ), module.getPath(), installation != null ) );
    }
    addModules( archive, archive.getClientModules(), "Application client " );
    addModules( archive, archive.getConnectorModules(), "Connector " );
  }

  private void addModules( final EnterpriseArchive archive, Collection modules, String kind )
  {
    for( Iterator i = modules.iterator(); i.hasNext(); )
    {
      final Module module = (Module) i.next();
      ObjectTreeNode node = add( new ObjectTreeNode( this, module, kind + module.getPath() ) );

      if( installation == null )
      {
        node.addAction( new AbstractAction( "Remove Module" )
        {
          public void actionPerformed( ActionEvent e )
          {
            archive.removeModule( module );
          }
        } );
      }
    }
  }

  public ApplicationInstallationClient getInstallation()
  {
    return installation;
  }

  /**
   * The jar of an EJB module of the archive, read with its classes (through the current thread's
   * context class loader, which then loads the classes of every jar read).
   */
  public static EJBPackage getJar( EnterpriseArchive archive, String path, Map jars )
    throws InstantiationException
  {
    EJBPackage jar = (EJBPackage) jars.get( path );

    if( jar != null )
    {
      return jar;
    }
    try
    {
      Context context = ContextUtils.getContext( archive.getContext(), path, true );
      List contexts = new ArrayList();

      for( Iterator i = jars.values().iterator(); i.hasNext(); )
      {
        contexts.add( ( (EJBPackage) i.next() ).getContext() );
      }
      contexts.add( context );
      ClassLoader loader = new ContextClassLoader( EARTreeNode.class.getClassLoader(),
        (Context[]) contexts.toArray( new Context[contexts.size()] ), null, null );
      Thread.currentThread().setContextClassLoader( loader );

      jar = new EJBPackage( null, context, null, loader, null, false );
      jar.setApplication( archive );
      jar.init();
      EJBAssembler.EJBDocumentFrame.purgeServerBeans( jar );
      jars.put( path, jar );
      return jar;
    }
    catch( IOException e )
    {
      throw new InstantiationException( "Error reading " + path + ": " + e.getMessage() );
    }
    catch( NamingException e )
    {
      throw new InstantiationException( "Error reading " + path + ": " + e.getMessage() );
    }
  }
}
