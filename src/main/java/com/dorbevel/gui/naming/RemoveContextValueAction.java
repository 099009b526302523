/*
 * Deletes the given names from a naming context by unbinding them in list order. The first
 * NamingException stops the loop and is shown in an error dialog; names unbound before it stay
 * removed, and the remaining ones stay bound.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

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
public class RemoveContextValueAction extends AbstractAction {
  protected ContextContainer container;
  protected List names;

  public RemoveContextValueAction(ContextContainer container, List names) {
    super("Delete");
    this.container = container;
    this.names = names;
  }

  public void actionPerformed(ActionEvent ac) {
    try {
      for (int i = 0; i < names.size(); i++) {
        container.unbind(names.get(i).toString());
      }
    }
    catch (NamingException ex) {
      JOptionPane.showMessageDialog(null, ex.getMessage(),
                                    "Error while deleting",
                                    JOptionPane.ERROR_MESSAGE, null);
    }
  }
}
