/*
 * A Swing action on the EAR assembler that adds a module to the enterprise archive in the selected
 * document frame. With create false, the user picks an existing web, EJB, client or connector
 * module, names it, and its contents are copied into the archive. With create true, an empty
 * module of that type is built and its descriptor is stored. Both paths ask whether the module
 * should be a directory or a packed archive, then obtain the target Context through getContext.
 * Finally they register a Module of the matching type with the frame's EnterpriseArchive.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.client.assembler.SuffixFileFilter;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.ClientModule;
import com.dorbevel.server.deployment.ConnectorModule;
import com.dorbevel.server.deployment.EJBModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.Module;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class AddModuleAction extends AbstractAction
{
  /**
   * Module kinds 1 to 4 drive the file filter, the extension (.war, .jar or .rar), the descriptor
   * type and the Module subclass; other values match no switch case.
   */
  public final static int TYPE_WEB = 1;
  public final static int TYPE_EJB = 2;
  public final static int TYPE_CLIENT = 3;
  public final static int TYPE_CONNECTOR = 4;
  
  private int type;
  private String name;
  private EARAssembler assembler;
  private boolean create;
  
  public AddModuleAction(int type, String name, EARAssembler assembler, boolean create) {
    super(name);
    
    this.create = create;
    this.assembler = assembler;
    this.type = type;
    this.name = name;
  }
  
  public void actionPerformed(ActionEvent event) {
    // Import mode: browse for an existing module. Create mode: the else branch at the end builds
    // an empty one.
    if (!create) {
      try {
	JFileChooser fc = new JFileChooser();
	
	switch (type) {
	  case TYPE_WEB:
	    fc.setFileFilter(new SuffixFileFilter("Web-Application", new String[]{ ".war", "web.xml" }, true));
	  break;
	  case TYPE_EJB:
	    fc.setFileFilter(new SuffixFileFilter("EJB-Jar", new String[]{ ".jar", "ejb-jar.xml" }, true));
	  break;
	  case TYPE_CLIENT:
	    fc.setFileFilter(new SuffixFileFilter("Application-Client", new String[]{ ".jar", "application-client.xml" }, true));
	  break;
	  case TYPE_CONNECTOR:
	    fc.setFileFilter(new SuffixFileFilter("Application-Client", new String[]{ ".rar", "ra.xml" }, true));
	  break;
	}
	
	EARAssemblerDocumentFrame frame = (EARAssemblerDocumentFrame) assembler.getSelectedFrame();
	
	if (frame == null) {
	  return;
	}
	
	// If the package file is not a directory, JFileChooser moves up to the nearest traversable
	// directory.
	if (frame.getPackageFile() != null) {
	  fc.setCurrentDirectory(frame.getPackageFile());
	} else if (GUIUtils.currentFile != null) {
	  fc.setCurrentDirectory(GUIUtils.currentFile.getParentFile());
	}
	
	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      
	int returnValue = fc.showOpenDialog(assembler);
	
	if (returnValue != JFileChooser.APPROVE_OPTION) {
	  return;
	}
      
	File subpath = fc.getSelectedFile();
	
	// Recorded before the exists check, so the next dialog starts near this choice even when the
	// file is missing.
	GUIUtils.currentFile = subpath;
	
	if (!subpath.exists()) {
	  return;
	}
	
	Context subcontext = ContextUtils.getContext(subpath.toURL(), false);
	Context context = null;
	
	int response = getArchiveQuestionResponse(type);
	
	Object result = JOptionPane.showInputDialog(assembler, "Enter the name to add the module as", "", JOptionPane.QUESTION_MESSAGE, null, null, subpath.getName());

        if (result == null) {
          return;
        }

        String value = result.toString();

        if (value != null) {
          boolean archive = false;
          // Any answer other than YES, including closing the dialog, yields a packed archive here.
          if (response != JOptionPane.YES_OPTION) {
            archive = true;
            
            String ending = ".jar";
            String ext = ".jar";
            if (type == TYPE_WEB) {
              ending = ".war";
              ext = ".war";
            } else if (type == TYPE_CONNECTOR) {
              ending = ".rar";
              ext = ".rar";
            }

            // Example: for a web module, "shop" becomes "shop.war", while "shop.war" is left
            // unchanged.
            if (!value.endsWith (ending))
            {
              value += ext;
            }
          }

          // A directory module keeps the entered name as-is and becomes a subcontext of the EAR.
          context = getContext (
                                  (type == TYPE_WEB) 
                                      ? ".war"
                                      : (
                                          (type == TYPE_CONNECTOR)
                                          ? ".rar" 
                                          : ".jar"
                                        ), 
                                  value, 
                                  archive
                               );

          // The selected module's context is the source and the newly obtained context is the
          // destination.
          ContextUtils.copy (subcontext, context);

          // Registration happens only after the copy; an IOException or NamingException from
          // copying skips it and shows the error dialog.
          if (type == TYPE_WEB) {
            frame.getArchive().addModule(new WebModule(value), false);
          } else if (type == TYPE_EJB) {
            frame.getArchive().addModule(new EJBModule(value), false);
          } else if (type == TYPE_CLIENT) {
            frame.getArchive().addModule(new ClientModule(value), false);
          } else if (type == TYPE_CONNECTOR) {
            frame.getArchive().addModule(new ConnectorModule(value), false);
          }
        }

      } catch (IOException ioe) {
	JOptionPane.showMessageDialog(null, ioe.getMessage(), "IO error creating archive", JOptionPane.ERROR_MESSAGE);
	
      } catch (NamingException ne) {
	JOptionPane.showMessageDialog(null, ne.getMessage(), "IO error creating archive", JOptionPane.ERROR_MESSAGE);
      }
    } else {
      switch (type) {
        case TYPE_WEB: createWebApp(); break;
        case TYPE_EJB: createEJBJar(); break;
        case TYPE_CLIENT: createClient(); break;
        case TYPE_CONNECTOR: createConnector(); break;
      }
    }
  }
  
  public String toString() {
    return name;
  }
  
  public void createWebApp() {
    createModule(TYPE_WEB);
  }

  public void createModule(int type) {
    EARAssemblerDocumentFrame frame = (EARAssemblerDocumentFrame) assembler.getSelectedFrame();
    
    if (frame == null) {
      return;
    }
    
    String moduleType = getApplicationType(type);
    // TYPE_WEB gets .war and connectors get .rar; every other type uses .jar here.
    String fileExtension = ((type == TYPE_WEB) ? ".war" : ((type == TYPE_CONNECTOR) ? ".rar" : ".jar"));
    
    try {
      EnterpriseArchive enterpriseArchive = frame.getArchive();
      
      int questionResponse = getArchiveQuestionResponse(type);
      
      boolean isArchive = false;
      
      // Unlike import mode, closing the question dialog cancels creation instead of defaulting to
      // an archive.
      if (questionResponse == JOptionPane.YES_OPTION) {
	isArchive = false;
      } else if (questionResponse == JOptionPane.NO_OPTION) {
	isArchive = true;
      } else {
	return;
      }
      
      String name = JOptionPane.showInputDialog(null, "What should the " + moduleType + " be named?", "What should the " + moduleType + " be named?", JOptionPane.QUESTION_MESSAGE);
      
      if (name == null) {
	return;
      }
      
      // Only archive names get the extension added; directory names stay exactly as typed.
      if (isArchive) {
	if (!name.endsWith(fileExtension)) {
	  name = name + fileExtension;
	}
      }
      
      Context context = getContext(fileExtension, name, isArchive);
      
      ServerComponent descriptor;
      Module module;
      
      if (type == TYPE_WEB) {
	descriptor = new com.dorbevel.server.http.deployment.HttpApplicationDescriptor(enterpriseArchive, name, null, null, isArchive);
	module = new WebModule(name);
      } else if (type == TYPE_CLIENT) {
	descriptor = new com.dorbevel.server.deployment.ApplicationClientArchive(name, context, getClass().getClassLoader());
	descriptor.setDisplayName(name);
	module = new com.dorbevel.server.deployment.ClientModule(name);
      } else if (type == TYPE_EJB) {
        descriptor = new EJBPackage(null, context, null, getClass().getClassLoader(), null, false);
	module = new com.dorbevel.server.deployment.EJBModule(name);
      } else if (type == TYPE_CONNECTOR) {
	com.dorbevel.server.connector.deployment.ConnectorArchive archive = new com.dorbevel.server.connector.deployment.ConnectorArchive(enterpriseArchive);
	descriptor = archive;
	archive.setContext(context);
	module = new com.dorbevel.server.deployment.ConnectorModule(name);
      } else {
	// Reached only after both dialogs and getContext have run for an unknown type.
	throw new InternalError("Unknown module type: " + type);
      }
      
      descriptor.setContext(context);
      // Writes the new, still empty descriptor into the module's context before the module is
      // registered.
      descriptor.store(false);
      
      frame.getArchive().addModule(module, false);
      
    } catch (IOException ioe) {
      ioe.printStackTrace();
      JOptionPane.showMessageDialog(null, ioe.getMessage(), "IO error creating archive", JOptionPane.ERROR_MESSAGE);
    } catch (NamingException ne) {
      ne.printStackTrace();
      JOptionPane.showMessageDialog(null, ne.getMessage(), "IO error creating archive", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  public void createEJBJar() {
    createModule(TYPE_EJB);
  }
  
  public void createConnector() {
    createModule(TYPE_CONNECTOR);
  }
  
  public void createClient() {
    createModule(TYPE_CLIENT);
  }
  
  public static int getArchiveQuestionResponse(int type)
  {
    String question;
    
    String moduleType = getApplicationType(type);
    
    question = 
      "Create subdirectory?\n" +
      "Answering no creates a standard (per the J2EE spec)\n" +
      "archive, answering yes creates a subdirectory\n" +
      "which is an Orion-specific feature\n"  +
      "but that can ease development.";

    // Returns YES_OPTION for a subdirectory, NO_OPTION for a packed archive, or CLOSED_OPTION if
    // the dialog is dismissed; callers treat these differently.
    return JOptionPane.showConfirmDialog(null, question, "", JOptionPane.YES_NO_OPTION);
  }

  /**
   * TYPE_WEB maps to web-app, TYPE_EJB to ejb-jar and TYPE_CONNECTOR to connector-archive. Any
   * other value, including unknown ones, maps to application-client.
   */
  public static String getApplicationType(int type)
  {
    return (
             (type == TYPE_WEB)
             ? "web-app"
             : (
                 (type == TYPE_EJB)
                 ? "ejb-jar"
                 : (
                     (type == TYPE_CONNECTOR)
                     ? "connector-archive"
                     : "application-client"
                   )
               )
           );
  }

  /**
   * Returns null when no frame is selected. For archives the name gets ext if missing, and an
   * in-memory archive context is built over an entry of that name in the EAR's context.
   */
  public Context getContext(String ext, String name, boolean isArchive) throws NamingException, IOException {
    EARAssemblerDocumentFrame frame = (EARAssemblerDocumentFrame) assembler.getSelectedFrame();
    
    if (frame == null) {
      return null;
    }
    
    Context subContext;

    if (isArchive) {
      if (!name.endsWith(ext)) {
	name = name + ext;
      }

      Context parentContext = frame.getArchive().getContext();

      try {
        // An empty byte array reserves the entry name; a NamingException here, e.g. because the
        // name already exists, is ignored.
        parentContext.bind (name, new byte[0]);
      } catch (NamingException neglectable) {
        // We do this because we don't know whether it already exists
      }

      subContext = new com.dorbevel.naming.archive.MemoryArchiveContext (parentContext, name, null, 0, 0, true);
    } else {
      // Here we want to create a new subcontext, unless there is already one
      // with that name, in which case we want to use that one.
      
      try {
        // An existing entry is reused only if it is a Context; a missing name or any other object
        // type leads to createSubcontext below.
        Object obj = frame.getArchive().getContext().lookup (name);
        
        return (Context) obj;
      } catch (NameNotFoundException nnfe) {
        // ignore, we'll just create it now
      } catch (ClassCastException cce) {
        // ignore, we'll just create it now
      }
      
      return frame.getArchive().getContext().createSubcontext(name);
    }
    
    return subContext;
  }
}
