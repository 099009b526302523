/*
 * Opens a resource adapter archive as a document. createDocument makes an empty ConnectorArchive
 * named after the file. The AssemblerDocumentFrame constructor gives the archive its Context and
 * initializes it only when the descriptor exists. createRoot reads the adapter again on every
 * reload, so the tree follows the descriptor's current state.
 */
package com.dorbevel.client.connectorassembler;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.ObjectTreeNode;
import com.dorbevel.client.assembler.SuffixFileFilter;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.connector.deployment.ResourceAdapter;

import java.io.File;
import java.util.List;

import javax.naming.Context;
import javax.swing.tree.TreeNode;

/**
 * The assembler of resource adapters: an archive or directory with META-INF/ra.xml, shown with its
 * resource adapter and the adapter's configuration properties.
 */
public class ConnectorAssembler
  extends Assembler
{
  public ConnectorAssembler()
  {
    // Shows ".rar" files, files whose names end in "ra.xml", and directories, ignoring case.
    super( "Connector Assembler", new SuffixFileFilter( "Connector-Archive", new String[] { ".rar", "ra.xml" }, true ) );
  }

  public static void main( String[] args )
  {
    launch( ConnectorAssembler.class, args );
  }

  protected AssemblerDocumentFrame createDocument( File file, Context context )
    throws Exception
  {
    ConnectorArchive archive = new ConnectorArchive( null );
    // The name is taken from the file because the archive is constructed with null.
    archive.setName( file.getName() );

    AssemblerDocumentFrame frame = new AssemblerDocumentFrame( file, context, archive )
    {
      protected TreeNode createRoot()
      {
        ObjectTreeNode root = new ObjectTreeNode( null, descriptor, packageFile.getName() );
        // descriptor is the ConnectorArchive passed to the frame's constructor.
        ResourceAdapter adapter = ( (ConnectorArchive) descriptor ).getResourceAdapter();

        root.setProperties( new String[] { "Display name", "displayName", "Description", "description" } );
        // Without an adapter the tree is the root alone, and no action here adds an adapter.
        if( adapter != null )
        {
          ObjectTreeNode adapterNode = root.add( new ObjectTreeNode( root, adapter, "Resource adapter" ) );
          List properties = adapter.getConfigurationProperties();

          adapterNode.setProperties( new String[] {
            "Managed connection factory class", "managedConnectionFactoryClass",
            "Connection factory interface", "connectionFactoryInterface",
            "Connection factory class", "connectionFactoryImplementationClass",
            "Connection interface", "connectionInterface",
            "Connection class", "connectionImplementationClass",
            "Reauthentication supported", "reauthenticationSupported" } );
          for( int i = 0; i < properties.size(); i++ )
          {
            // Each configuration property edits its value through stringValue, so the value is
            // entered as text.
            adapterNode.add( new ObjectTreeNode( adapterNode, properties.get( i ), null ) )
              .setProperties( new String[] { "Name", "name", "Type", "type", "Value", "stringValue", "Description", "description" } );
          }
        }
        return root;
      }
    };
    // The first build of the tree happens here, before the frame is added to the window.
    frame.reload();
    return frame;
  }
}
