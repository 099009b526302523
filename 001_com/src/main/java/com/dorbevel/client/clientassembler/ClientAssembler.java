package com.dorbevel.client.clientassembler;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.ObjectTreeNode;
import com.dorbevel.client.assembler.SuffixFileFilter;
import com.dorbevel.server.deployment.ApplicationClientArchive;

import java.io.File;

import javax.naming.Context;
import javax.swing.tree.TreeNode;

/**
 * The assembler of application clients: an archive or directory with
 * META-INF/application-client.xml.
 */
public class ClientAssembler
  extends Assembler
{
  public ClientAssembler()
  {
    super( "Application Client Assembler", new SuffixFileFilter( "Application-Client", new String[] { ".jar", "application-client.xml" }, true ) );
  }

  public static void main( String[] args )
  {
    launch( ClientAssembler.class, args );
  }

  protected AssemblerDocumentFrame createDocument( File file, Context context )
    throws Exception
  {
    AssemblerDocumentFrame frame = new AssemblerDocumentFrame( file, context,
      new ApplicationClientArchive( file.getName(), context, ClientAssembler.class.getClassLoader() ) )
    {
      protected TreeNode createRoot()
      {
        return new ObjectTreeNode( null, descriptor, packageFile.getName() )
          .setProperties( new String[] { "Display name", "displayName", "Description", "description" } );
      }
    };
    frame.reload();
    return frame;
  }
}
