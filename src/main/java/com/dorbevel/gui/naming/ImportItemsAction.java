/*
 * Copies user-chosen files and directories into a naming context in selection order. Each
 * directory becomes a subcontext handed to ContextUtils.copy together with a ContentFileContext
 * over it. Each file is bound under its file name to the content IOUtils reads from it. Existing
 * names are reused or overwritten only after confirmation.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextContainer;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.file.ContentFileContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 *
 * orion JNDI Browser
 *
 *
 */
public class ImportItemsAction extends AbstractAction {

  private ContextContainer container;

  public ImportItemsAction(ContextContainer container) {
    super("Import Items");
    this.container = container;
  }

  public void actionPerformed(ActionEvent e) {
    JFileChooser chooser = new JFileChooser();

    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    chooser.setMultiSelectionEnabled(true);
    chooser.setDialogTitle("Select items to import");
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
      return;
    }

    File[] toImport = chooser.getSelectedFiles();

    try {
      if (toImport != null) {
        for (int i = 0; i < toImport.length; i++) {
          try {
            if (toImport[i].isDirectory()) {
              Context ctx = null;
              try {
                ctx = container.getContext().
                    createSubcontext(toImport[i].getName());
              } catch (NameAlreadyBoundException ex) {
                try {
                  if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(null,
                      "The directory " + toImport[i].getName() +
                      " already existed, overwrite?",
                      "Confirm overwriting of directory",
                      JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
                    return;
                  }
                  ctx = (Context) container.lookup(toImport[i]
                      .getName());
                } catch (ClassCastException cce) {
                  return;
                }
              }
              ContextUtils.copy(new ContentFileContext(toImport[i],
                  null), ctx);
              // Resetting happens only after a directory copy; binding a file does not reset the
              // container here.
              container.reset();
            } else {
              container.bind(toImport[i].getName(), IOUtils
                  .getContent(toImport[i]));
            }
          } catch (NameAlreadyBoundException ex) {
            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null,
                "The file " + toImport[i].getName() +
                " already existed, overwrite?",
                "Confirm overwriting of file", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE)) {
              container.rebind(toImport[i].getName(), IOUtils.getContent(
                  toImport[i]));
            }
          }
        }
      }
    }
    catch (IOException ex) {
      JOptionPane.showMessageDialog(null, ex.getMessage(), "IO Error",
                                    JOptionPane.ERROR_MESSAGE);
    }
    catch (NamingException ex) {
      JOptionPane.showMessageDialog(null, ex.getMessage(), "IO Error",
                                    JOptionPane.ERROR_MESSAGE);
    }

  }
}
