/*
 * Opens an application client archive as a document. createDocument wraps the path's Context in an
 * ApplicationClientArchive and a frame whose createRoot rebuilds the whole tree from the archive's
 * current lists each time. The root edits the display name and the description. Its two actions
 * ask a series of questions, append a new element to one of the archive's lists and call reload.
 * The frame is reloaded once before it is returned, so the document opens with its tree built.
 */
package com.dorbevel.client.clientassembler;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.ObjectTreeNode;
import com.dorbevel.client.assembler.SuffixFileFilter;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.ejb.deployment.EJBReference;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.naming.Context;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreeNode;

/**
 * The assembler of application clients: an archive or directory with
 * META-INF/application-client.xml, shown with its environment entries, EJB references and
 * resource references.
 */
public class ClientAssembler
  extends Assembler
{
  public ClientAssembler()
  {
    // Shows ".jar" files, files whose names end in "application-client.xml", and directories; the
    // suffix match ignores case.
    super( "Application Client Assembler", new SuffixFileFilter( "Application-Client", new String[] { ".jar", "application-client.xml" }, true ) );
  }

  public static void main( String[] args )
  {
    launch( ClientAssembler.class, args );
  }

  protected AssemblerDocumentFrame createDocument( File file, Context context )
    throws Exception
  {
    // The archive is given the class loader that loaded ClientAssembler.
    final ApplicationClientArchive client = new ApplicationClientArchive( file.getName(), context, ClientAssembler.class.getClassLoader() );
    AssemblerDocumentFrame frame = new AssemblerDocumentFrame( file, context, client )
    {
      protected TreeNode createRoot()
      {
        ObjectTreeNode root = new ObjectTreeNode( null, client, packageFile.getName() );

        root.setProperties( new String[] { "Display name", "displayName", "Description", "description" } );
        root.addAction( new AbstractAction( "Add Environment Entry" )
        {
          public void actionPerformed( ActionEvent e )
          {
            // The answers are passed in the order asked: name, type, value.
            String[] entry = ask( new String[] { "Name of the environment entry", "Type of the entry (java.lang.String, java.lang.Integer, ...)", "Value of the entry" } );

            if( entry != null )
            {
              client.getEnvironmentEntries().add( new EnvironmentEntry( entry[0], entry[1], entry[2] ) );
              // reload rebuilds the tree, so the new entry appears as a node.
              reload();
            }
          }
        } );
        root.addAction( new AbstractAction( "Add EJB Reference" )
        {
          public void actionPerformed( ActionEvent e )
          {
            // The four answers become the reference's name, bean type, home and remote interface;
            // its link is not asked for.
            String[] reference = ask( new String[] { "Name of the EJB reference", "Type of the bean (Session or Entity)", "Home interface", "Remote interface" } );

            if( reference != null )
            {
              client.getEJBReferences().add( new EJBReference( reference[0], reference[1], reference[2], reference[3], false ) );
              reload();
            }
          }
        } );
        // Children are added in this order: environment entries, EJB references, resource
        // references, then resource environment references. Each child has a null label, so its
        // text comes from the element's getName() or else its toString().
        addNodes( root, client.getEnvironmentEntries(), new String[] { "Name", "name", "Value", "value" } );
        addNodes( root, client.getEJBReferences(), new String[] {
          "Name", "name", "Type", "type", "Home interface", "homeName", "Remote interface", "remoteName", "EJB link", "link" } );
        addNodes( root, client.getResourceReferences(), new String[] { "Name", "name", "Type", "type", "Authentication", "authentication" } );
        addNodes( root, client.getResourceEnvironmentReferences(), new String[] { "Name", "name", "Type", "type" } );
        return root;
      }
    };
    frame.reload();
    return frame;
  }

  private static void addNodes( ObjectTreeNode root, List elements, String[] properties )
  {
    for( int i = 0; i < elements.size(); i++ )
    {
      // Every node of one list shares the same pairs array, which setProperties splits into labels
      // and property names.
      root.add( new ObjectTreeNode( root, elements.get( i ), null ) ).setProperties( properties );
    }
  }

  /**
   * The answers to the questions, asked one after the other; null when one is cancelled.
   */
  private static String[] ask( String[] questions )
  {
    // Cancelling any question discards the earlier answers and returns null; an empty answer is
    // "", which is kept.
    String[] answers = new String[questions.length];

    for( int i = 0; i < questions.length; i++ )
    {
      // The dialog has no parent, so it is not tied to the assembler window.
      answers[i] = JOptionPane.showInputDialog( null, questions[i] );
      if( answers[i] == null )
      {
        return null;
      }
    }
    return answers;
  }
}
