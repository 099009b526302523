/*
 * Opens a J2EE module in the editor that matches it, or deploys it to a server when the first
 * argument is -deploy. In editor mode the path is canonicalised, opened as a naming Context, and
 * probed for known deployment descriptors in a fixed order; the first descriptor found picks which
 * assembler's main receives the path. If none is found, the file extension decides, and failing
 * that the user picks a type. In deploy mode a ServiceConsole is launched and a host is chosen or
 * added. The archive is then installed on a separate thread that main joins before exiting.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.client.clientassembler.ClientAssembler;
import com.dorbevel.client.connectorassembler.ConnectorAssembler;
import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.client.eardeployer.ApplicationInstallationClient;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.taglibassembler.TaglibAssembler;
import com.dorbevel.client.webappassembler.WebAppAssembler;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.util.ConfigUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JOptionPane;

public class AssemblerLauncher
{
  /**
   * Ends the JVM with status 0 in every case, usage errors included.
   */
  public static void exit()
  {
    System.exit(0);
  }
  
  public static void main (String [] args)
  {
    try {
      // If the system look and feel cannot be applied, the failure is swallowed and Swing keeps
      // its default.
      javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
    } catch (Throwable neverMind) {
      
    }
  
    if (args.length < 1) {
      System.err.println("Usage: java -jar assemblerlauncher.jar <path>");
      exit();
      return;
    }
    
    String path = args[0];
    
    boolean deploy = false;
    
    // With -deploy the package path moves to args[1], and args[2] and args[3] become the optional
    // server URL and deployment name.
    if (path.equals("-deploy")) {
      if (args.length < 2) {
	System.err.println("Usage: java -jar assemblerlauncher.jar -deploy [path] <server URL (optional)> <deployment name (optional)>");
	exit ();
	return;
      }
      
      path = args[1];
      deploy = true;
    }
    
    // Resolve the path to its canonical form, getting rid of links such as ../x/deploy.jar
    try
    {
      // The argument is resolved against the current directory's URL before canonicalising; if
      // that throws IOException, path keeps the raw argument text.
      path = new File (ConfigUtils.getURL (new File (".").toURL (), path).getFile ())
                     .getCanonicalFile ().getPath ();
    }
    catch (IOException ignored)
    {
    }

    // Use the directory containing assemblerlauncher.jar as the working directory.
    {
      String s = System.getProperty ("java.class.path");

      if (s != null)
      {
        StringTokenizer tokenizer = new StringTokenizer (s, File.pathSeparator);

        while (tokenizer.hasMoreElements ())
        {
          s = tokenizer.nextToken ();

          // Every classpath element whose text contains the jar name sets user.dir, so when
          // several match, the last one wins.
          if (0 <= s.indexOf ("assemblerlauncher.jar") )
          try
          {
            URL elementURL = ConfigUtils.getURL (new File (".").toURL (), s);
            String dir = new File (ConfigUtils.getURL (elementURL, "").getFile ()).getCanonicalFile ().getPath ();
          
            System.setProperty ("user.dir", dir);
          }
          catch (IOException ignored)
          {
          }
        }
      }
    }
    
    File packageFile = new File (path);
    
    if (deploy) {
      try {
	String host = null;
	String name = null;
	
	if (args.length > 2) {
	  host = args[2];
	}
	
	if (args.length > 3) {
	  name = args[3];
	}
	
	if (host != null) {
	  // A trailing slash is added so host names compare consistently, e.g. "somehost" becomes
	  // "somehost/".
	  if (!host.endsWith("/")) {
	    host = host + "/";
	  }
	}
	
        com.dorbevel.gui.server.ServiceConsole console = com.dorbevel.gui.server.ServiceConsole.launch (null, false);
        com.dorbevel.gui.server.ServiceConsoleDocumentFrame serviceConsoleFrame =
          (com.dorbevel.gui.server.ServiceConsoleDocumentFrame) console.getFirstDocument ();
        
	// if there isn't a host connected, prompt the user to add one here
        if((serviceConsoleFrame.getHostsNode().getChildCount() == 0) && (host == null)) {
          (new com.dorbevel.gui.server.AddServerAction (console, "Add Server")).actionPerformed (new ActionEvent (console, 0, ""));
        }
	
        HostTreeNode hostNode = null;
        // One slot per known host plus a final "<new server>" entry; with two hosts the array has
        // length 3 and index 2 holds the sentinel.
        String[] choices = new String[serviceConsoleFrame.getHostsNode().getChildCount() + 1];
        
        for (int i = 0; i < choices.length - 1; i++) {
          choices [i] = serviceConsoleFrame.getHostsNode().getChildAt(i).toString ();
        }

        choices[choices.length - 1] = "<new server>";
        
	// A host given on the command line skips the dialog entirely; a cancelled dialog yields null
	// and exits below.
	Object selected =
          (host == null)
          ? JOptionPane.showInputDialog (null, "Select server to deploy to",
                                         "Select server to deploy to", JOptionPane.QUESTION_MESSAGE,
                                         null, choices, null)
          : host;
	
        if (selected != null) {
	  if (!selected.equals("<new server>")) {
	    for (int i = 0; i < choices.length - 1; i++) {
	      // Hosts are matched by their tree node's toString against the chosen or given text.
	      if (serviceConsoleFrame.getHostsNode().getChildAt(i).toString().equals(selected.toString())) {
		hostNode = (HostTreeNode) serviceConsoleFrame.getHostsNode().getChildAt(i);
		break;
	      }
	    }
	    
	    // the host wasn't found, someone passed in an invalid host
	    // on the command-line
	    if (hostNode == null) {
	      // Adding a server counts as successful only if exactly one child node appears; that new
	      // node then sits at index oldCount.
	      int oldCount = serviceConsoleFrame.getHostsNode().getChildCount();
	      
	      (new com.dorbevel.gui.server.AddServerAction (console, "Add Server", (String) selected)).actionPerformed (new ActionEvent (console, 0, ""));
	      
	      if (serviceConsoleFrame.getHostsNode().getChildCount() != (oldCount + 1)) {
		exit();
                
		return;
	      }
	      
	      hostNode = (HostTreeNode) serviceConsoleFrame.getHostsNode().getChildAt(oldCount);
	    }
	  } else {
	    int oldCount = serviceConsoleFrame.getHostsNode().getChildCount();
	    
	    (new com.dorbevel.gui.server.AddServerAction (console, "Add Server")).actionPerformed (new ActionEvent (console, 0, ""));
	    
	    if (serviceConsoleFrame.getHostsNode().getChildCount() != (oldCount + 1)) {
	      exit();
	      return;
	    }
	    
	    hostNode = (HostTreeNode) serviceConsoleFrame.getHostsNode().getChildAt(oldCount);
	  }
	  
	  if (hostNode != null) {
	    ApplicationServerInteractor interactor = hostNode.getHost().getInteractor();
	    
	    if (interactor != null) {
	      // The installer runs on its own thread, but join makes main wait for it, so the
	      // deployment is effectively synchronous.
	      Thread deployThread = new Thread (new ApplicationInstallationClient(interactor, packageFile, name, true, null));
	      
	      deployThread.start();
	      
	      deployThread.join();
	    }
	    
	    // Reached whether or not the host has an interactor; with no interactor nothing is
	    // installed before the exit.
	    GUIUtils.exitApplication(0);
	  } else {
	    exit();
	    return;
	  }
        } else {
	    exit();
	    return;
	}
      } catch (IOException ioe) {
        // On IOException the error dialog is shown and main returns without calling exit.
        JOptionPane.showMessageDialog(null, ioe.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
      } catch (InterruptedException ie) {
	// deploy thread was interrupted, just bail out
      }
      
      return;
    }

    Context context = null;
    try {
      // Only failure to open the package ends the program here; a missing descriptor surfaces
      // later as NamingException from lookup.
      context = ContextUtils.getContext(packageFile.toURL(), true);
    } catch (IOException ioe) {
      System.err.println("IO Error: " + ioe.getMessage());
      exit();
      return;
    }
    
    // Only the canonical path is forwarded, so flags and extra arguments never reach the
    // assemblers.
    args = new String[1];
    args[0] = path;
    
    try {
      // The probe order matters: an archive holding both META-INF/ejb-jar.xml and
      // META-INF/application-client.xml opens in the EJB assembler.
      context.lookup ("META-INF/ejb-jar.xml");
      EJBAssembler.main(args);
      
      return;
    } catch (NamingException ne) {
      // Ignore
    }
    
    try {
      context.lookup ("META-INF/application.xml");
      EARAssembler.main(args);
      
      return;
    } catch (NamingException ne) {
      // Ignore
    }
    
    try {
      context.lookup ("META-INF/application-client.xml");
      ClientAssembler.main(args);
      
      return;
    } catch (NamingException ne) {
      // Ignore
    }
    
    try {
      context.lookup ("WEB-INF/web.xml");
      WebAppAssembler.main(args);
      
      return;
    } catch (NamingException ne) {
      // Ignore
    }
    
    try {
      context.lookup ("META-INF/ra.xml");
      ConnectorAssembler.main(args);
      
      return;
    } catch (NamingException ne) {
      // Ignore
    }
    
    try {
      context.lookup ("META-INF/taglib.tld");
      TaglibAssembler.main(args);
      
      return;
    } catch (NamingException ne) {
      // Ignore
    }
    
    // Used only when no descriptor was found; a bare .jar is not listed, so it falls through to
    // the type dialog.
    if (path.endsWith(".war")) {
      WebAppAssembler.main(args);
    } else if (path.endsWith(".ear")) {
      EARAssembler.main(args);
    } else if (path.endsWith(".rar")) {
      ConnectorAssembler.main(args);
    } else if (path.endsWith(".tld")) {
      TaglibAssembler.main(args);
    } else {
      // Each option text below is compared case-insensitively to pick the assembler; cancelling
      // the dialog exits.
      Object selected = JOptionPane.showInputDialog(null, "No type of module was found, select type to create.", "",
                                                    JOptionPane.QUESTION_MESSAGE, null, new String[]{"Application", 
                                                                                                     "EJB-Jar",
										      "Web-Application", 
										      "Application-Client", 
										      "Connector-Archive",
										      "Tag-Library"}, "Application");
      
      if (selected == null) {
	exit();
	return;
      }
      
      String type = selected.toString();
      
      if (type.equalsIgnoreCase("Application")) {
	EARAssembler.main(args);
      } else if (type.equalsIgnoreCase("EJB-Jar")) {
	EJBAssembler.main(args);
      } else if (type.equalsIgnoreCase("Web-Application")) {
	WebAppAssembler.main(args);
      } else if (type.equalsIgnoreCase("Application-Client")) {
	ClientAssembler.main(args);
      } else if (type.equalsIgnoreCase("Connector-Archive")) {
	ConnectorAssembler.main(args);
      } else if (type.equalsIgnoreCase("Tag-Library")) {
	TaglibAssembler.main(args);
      }
    }
  }
}
