/*
 * Edits a web application, either a .war or a web.xml, in a Swing tree. createDocument makes one
 * HttpApplicationDescriptor per file and an anonymous document frame whose createRoot shows that
 * descriptor and one node for each servlet it defines locally. Adding a servlet changes the
 * descriptor and calls reload, which builds the tree again.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.ObjectTreeNode;
import com.dorbevel.client.assembler.SuffixFileFilter;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.naming.Context;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreeNode;

/**
 * The assembler of web applications: a .war or a directory with WEB-INF/web.xml, shown with its
 * servlets.
 */
public class WebAppAssembler
  extends Assembler
{
  public WebAppAssembler()
  {
    // The chooser offers names ending in .war or web.xml.
    super( "Web Application Assembler", new SuffixFileFilter( "Web-Application", new String[] { ".war", "web.xml" }, true ) );
  }

  public static void main( String[] args )
  {
    launch( WebAppAssembler.class, args );
  }

  protected AssemblerDocumentFrame createDocument( File file, Context context )
    throws Exception
  {
    // The descriptor is named after the file; its last argument is true when the file is not a
    // directory, as for a .war archive.
    final HttpApplicationDescriptor application = new HttpApplicationDescriptor( null, file.getName(), null, null, !file.isDirectory() );
    AssemblerDocumentFrame frame = new AssemblerDocumentFrame( file, context, application )
    {
      protected TreeNode createRoot()
      {
        ObjectTreeNode root = new ObjectTreeNode( null, application, packageFile.getName() );
        // Only servlets defined in this application are listed, not any the descriptor takes from
        // elsewhere.
        List servlets = application.getLocallyDefinedServlets();

        root.setProperties( new String[] { "Display name", "displayName", "Description", "description" } );
        root.addAction( new AbstractAction( "Add Servlet" )
        {
          public void actionPerformed( ActionEvent e )
          {
            String name = JOptionPane.showInputDialog( null, "Name of the servlet" );
            // The class is asked for only when a name was given, so cancelling either dialog adds
            // nothing.
            String className = name == null ? null : JOptionPane.showInputDialog( null, "Class of the servlet" );

            if( className != null )
            {
              application.addServlet( new ServletDescriptor( name, className ) );
              // The tree is rebuilt so that the new servlet's node appears.
              reload();
            }
          }
        } );
        for( int i = 0; i < servlets.size(); i++ )
        {
          // Servlet nodes have editable properties but no actions, so a servlet cannot be removed
          // from the tree.
          root.add( new ObjectTreeNode( root, servlets.get( i ), null ) ).setProperties( new String[] {
            "Name", "name", "Class", "className", "JSP file", "jspFile", "Load on startup", "loadOnStartup" } );
        }
        return root;
      }
    };
    // The first tree is built here, after the frame and its createRoot exist.
    frame.reload();
    return frame;
  }
}
