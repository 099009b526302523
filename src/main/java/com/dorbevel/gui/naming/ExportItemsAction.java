/*
 * Exports the selected bindings of a naming context to the file system through a FileContext over
 * the chosen location. Contexts become subcontexts handed to ContextUtils.copy, and other values
 * are bound as bytes. Several names require a target directory, while a single name may target a
 * file or a directory.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.file.FileContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.naming.Context;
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
public class ExportItemsAction extends AbstractAction {

  private ContextContainer container;
  private List names;

  public ExportItemsAction(ContextContainer container, List names) {
    super("Export Items");
    this.container = container;
    this.names = names;
  }

  public void actionPerformed(ActionEvent e) {
    JFileChooser chooser = new JFileChooser();
    if (names.size() > 1) {
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle("Select directory to export to");
      if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
        return;
      }
    } else {
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      chooser.setDialogTitle("Select/create directory/file to export to");
      if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
        return;
      }
    }

    File toDir = chooser.getSelectedFile();

    if (toDir != null) {

      try {
        if (names.size() == 1) {
          Object o = container.lookup(names.get(0).toString());
          // For a single context, an existing target gets a new subcontext named after the item. A
          // missing target is created as a directory and receives the context's content directly,
          // without the item's name.
          if (o instanceof Context) {
            if (toDir.exists()) {
              Context c = (Context) o;
              ContextUtils.copy(c, new FileContext(toDir, null).createSubcontext(names.get(0).toString()));
            } else {
              toDir.mkdir();
              ContextUtils.copy((Context) o, new FileContext(toDir, null));
            }
          } else {
            // Values that are not already bytes are converted with toString in the platform
            // default charset, so an Integer 42 becomes the two bytes of "42".
            if (!(o instanceof byte[])) {
              o = o.toString().getBytes();
            }
            // An existing directory receives the value under the item's name. Otherwise the chosen
            // path stands for the file itself and is bound in its parent directory under the
            // chosen name.
            if (toDir.exists() && toDir.isDirectory()) {
              Context fileContext = new FileContext(toDir, null);
              fileContext.rebind(names.get(0).toString(), o);
            } else {
              Context fileContext = new FileContext(toDir.getParentFile(), null);
              fileContext.rebind(toDir.getName(), o);
            }
          }
        } else {
          // Each item goes into the chosen directory under its own name. A NamingException ends
          // the export with a dialog, and items already exported stay in place.
          for (int i = 0; i < names.size(); i++) {
            Object o = container.lookup(names.get(i).toString());

            if (o instanceof Context) {
              Context c = (Context) o;
              ContextUtils.copy(c, new FileContext(toDir, null).createSubcontext(names.get(i).toString()));
            } else {
              if (!(o instanceof byte[])) {
                o = o.toString().getBytes();
              }
              Context fileContext = new FileContext(toDir, null);
              fileContext.rebind(names.get(i).toString(), o);
            }
          }
        }
      }
      catch (NamingException ex) {
        JOptionPane.showMessageDialog(null, ex.getMessage(), "IO Error",
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
