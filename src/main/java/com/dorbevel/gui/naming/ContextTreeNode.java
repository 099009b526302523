/*
 * Tree node for a naming context whose children are built lazily on first request: one context
 * node per subcontext, then one leaf per other binding. It listens for property changes on its own
 * container, and on a change it drops the cached children and reports a structure change, so the
 * next request lists the context again. As a drop target it pastes context items from a
 * ContextContentTransferable, or a string bound under a typed name, into its container.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;
import com.dorbevel.naming.ContextUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 *
 * orion JNDI Browser
 *
 *
 */
public class ContextTreeNode
    extends ContextLeafTreeNode
    implements PropertyChangeListener,
               DropTargetListener {

  protected TreeModelListener modelListener;
  protected List children;
  /**
   * Hides the inherited field: this is the context the node represents, while super.container is
   * the parent context that holds this node's own binding.
   */
  protected ContextContainer container;

  public ContextTreeNode(TreeModelListener modelListener,
                         TreeNode parent,
                         ContextContainer container,
                         ContextContainer parentContainer) {
    super(parent, parentContainer, container.getDisplayName());
    this.modelListener = modelListener;
    this.container = container;
    // Registers as a listener so that a change in the container invalidates the cached children.
    container.addPropertyChangeListener(this);
  }

  /**
   * Discards the cached children so they are listed again from the new container, then tells the
   * tree model listener that the structure below this node changed.
   */
  public void setContainer(ContextContainer val) {
    container = val;
    children = null;

    if (modelListener != null) {
      modelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
    }
  }

  public int getChildCount() {
    if (children == null) {
      createChildren();
    }
    return children.size();
  }

  public Enumeration children() {
    if (children == null) {
      createChildren();
    }
    return Collections.enumeration(children);
  }

  public TreeNode getParent() {
    return parent;
  }

  public int getIndex(TreeNode node) {
    if (children == null) {
      createChildren();
    }
    return children.indexOf(node);
  }

  public ContextContainer getContainer() {
    return container;
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public boolean isLeaf() {
    return false;
  }

  public TreeNode getChildAt(int i) {
    if (children == null) {
      createChildren();
    }
    return (TreeNode) children.get(i);
  }

  /**
   * Subcontexts come first, then plain values, so every context node has a lower index than every
   * leaf. The list is created before listing, so a failure leaves the children added so far cached
   * and shows an error dialog. The listing is not retried until the cache is cleared.
   */
  protected void createChildren() {
    children = new ArrayList();

    try {
      List subs = container.getSubContexts();

      for (int i = 0; i < subs.size(); i++) {
        String name = (String) subs.get(i);

        // Each subcontext is looked up, cast to Context and wrapped in a new container, with this
        // node's container as the child's parent container.
        ContextTreeNode ctn = new ContextTreeNode(modelListener,
            this,
            new ContextContainer( (Context) container.lookup(name), name),
            container);
        children.add(ctn);
      }

      List values = container.getValues();
      for (int i = 0; i < values.size(); i++) {
        String name = (String) values.get(i);

        children.add(new ContextLeafTreeNode(this, container, name));
      }
    }
    catch (NamingException ex) {
      JOptionPane.showMessageDialog(null, ex.getMessage(), "Listing error",
                                    JOptionPane.ERROR_MESSAGE);
    }
    catch (Throwable t) {
      t.printStackTrace();
      ContextBrowser.debug(t);
      JOptionPane.showMessageDialog(null, t.getMessage(),
                                    "Provider error: " + t.getClass().getName(),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  public void propertyChange(PropertyChangeEvent e) {
    children = null;
    if (modelListener != null) {
      modelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
    }
  }

  public void dragEnter(DropTargetDragEvent dtde) {

  }

  public void dragExit(DropTargetEvent dte) {

  }

  public void dragOver(DropTargetDragEvent dtde) {

  }

  /**
   * Accepts the drop first, then tries paste. If paste reports failure, it asks for a name and
   * binds the data of the transferable's first offered flavor under it. Cancelling the prompt, or
   * any naming, flavor or IO error, completes the drop as failed.
   */
  public void drop(DropTargetDropEvent e) {
    e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
    if (paste(container, e.getTransferable())) {
      e.dropComplete(true);
    } else {
      try {
        String string = JOptionPane.showInputDialog(null, "Enter the name of the file to create", "Enter the name of the file to create", JOptionPane.QUESTION_MESSAGE);

        if (string != null) {
          container.bind(string,
                         e.getTransferable().getTransferData(e.getTransferable().getTransferDataFlavors()[0]));
          e.dropComplete(true);
        } else {
          e.dropComplete(false);
        }
      } catch (NamingException namingException) {
        namingException.printStackTrace();
        e.dropComplete(false);
        JOptionPane.showMessageDialog(null, namingException.getMessage(), "Binding error",
                                      JOptionPane.ERROR_MESSAGE);
      } catch (UnsupportedFlavorException ufe) {
        ufe.printStackTrace();
        e.dropComplete(false);
      } catch (IOException ie) {
        ie.printStackTrace();
        e.dropComplete(false);
      }
    }
  }

  public void dropActionChanged(DropTargetDragEvent dtde) {

  }

  /**
   * Handles three kinds of content in order of preference. Context items are copied name by name
   * from their source context: a bound context becomes a new subcontext handed to
   * ContextUtils.copy, and anything else is rebound, replacing a binding of the same name. A file
   * list only resets the container. A string is bound under a name the user enters, and cancelling
   * still returns true.
   */
  public static boolean paste(ContextContainer container,
                              Transferable genericTransferable) {
    try {
      if (genericTransferable.isDataFlavorSupported(ContextContentTransferable.FLAVOR)) {
        ContextContentTransferable t = (ContextContentTransferable) genericTransferable.getTransferData(ContextContentTransferable.FLAVOR);
        Context context = t.getContext() == null ? null : t.getContext().getContext();

        // Without a source context the names cannot be looked up, so the paste is refused and a
        // drop falls back to binding by name.
        if (context == null) {return false;}

        List names = t.getNames();

        for (int i = 0; i < names.size(); i++) {
          Object object = context.lookup(names.get(i).toString());

          if (object instanceof Context) {
            Context newContext = container.getContext().createSubcontext(names.get(i).toString());
            ContextUtils.copy( (Context) object, newContext);
          }
          else {
            container.getContext().rebind(names.get(i).toString(), object);
          }
          // Reset after each name, so a failure part way leaves earlier names copied while the
          // method returns false.
          container.reset();
        }

        return true;
      } else if (genericTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        container.reset();
        return true;
      } else  if (genericTransferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        String string = (String) genericTransferable.getTransferData(DataFlavor.stringFlavor);

        try {
          String fileName = JOptionPane.showInputDialog(null, "Enter the name of the file to create", "Enter the name of the file to create", JOptionPane.QUESTION_MESSAGE);

          if (fileName != null) {
            container.bind(fileName, string);
            container.reset();
          }
          return true;
        } catch (NamingException namingException) {
          namingException.printStackTrace();

          return false;
        }


      } else {
        return false;
      }
    } catch (NamingException ioe) {
      ioe.printStackTrace();
      return false;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return false;
    } catch (UnsupportedFlavorException ufe) {
      ufe.printStackTrace();
      return false;
    }
  }

  public JPopupMenu getActionMenu(Object[] allItems) {
    List names = new ArrayList();

    if (allItems == null) {
      names.add(name);
    }
    else {
      for (int i = 0; i < allItems.length; i++) {
        if (allItems[i] instanceof ContextLeafTreeNode) {
          names.add( ( (ContextLeafTreeNode) allItems[i]).name);
        }
      }
    }

    // Unlike a leaf, passes both the parent container and this node's own container to the menu.
    return new ContextPopupMenu(super.container, container, names);
  }

  public String getIconName() {
    return "directory";
  }


}
