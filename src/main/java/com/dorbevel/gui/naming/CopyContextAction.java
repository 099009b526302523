package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 *
 * orion JNDI Browser
 *
 *
 */
public class CopyContextAction extends AbstractAction implements ClipboardOwner {
  private ContextContainer context;
  private List names;
  private boolean cut;
  private boolean pasted;

  public CopyContextAction(ContextContainer target, List names, boolean cut) {
    this.context = target;
    this.names = names;
    this.cut = cut;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();

    ContextContentTransferable t = new ContextContentTransferable(context, names) {
      public Object getTransferData(DataFlavor dataFlavor) {
        // a paste takes the items in this flavor
        if (dataFlavor.equals(ContextContentTransferable.FLAVOR)) {
          pasted = true;
        }
        return super.getTransferData(dataFlavor);
      }
    };
    clip.setContents(t, this);
  }

  /**
   * Ownership is lost when other contents replace these on the clipboard, not at paste time, so
   * cut items that were pasted are unbound then, and cut items never pasted stay bound.
   * Unbinding stops at the first failure, and names already removed stay removed.
   */
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
    if (cut && pasted) {
      try {
        for (int i = 0; i < names.size(); i++) {
          context.unbind(names.get(i).toString());
        }
      }
      catch (NamingException ex) {
        JOptionPane.showMessageDialog(null, ex.getMessage(),
                                      "Error unbinding items",
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
