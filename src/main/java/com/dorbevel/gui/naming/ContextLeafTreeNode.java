/*
 * Tree node for one name bound in a naming context; it has no children and is also the base of the
 * context nodes. It builds the popup menu for the selected names and starts drags that carry its
 * name and container as a ContextContentTransferable, while its drag source callbacks do nothing.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.gui.ActionAware;
import com.dorbevel.gui.IconAware;
import com.dorbevel.naming.ContextContainer;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 *
 * orion JNDI Browser
 *
 *
 */
public class ContextLeafTreeNode
    implements TreeNode,
               ActionAware,
               DragGestureListener,
               DragSourceListener,
               IconAware {

  protected TreeNode parent;
  /**
   * Container holding this node's binding, used by the menu and by drags; for a context node it is
   * the parent's container.
   */
  protected ContextContainer container;
  protected String name;

  public ContextLeafTreeNode(TreeNode parent,
                             ContextContainer container,
                             String name) {
    this.parent = parent;
    this.container = container;
    this.name = name;
  }

  public void setName(String val) {
    name = val;
  }

  public boolean getAllowsChildren() {
    return false;
  }

  public int getChildCount() {
    return 0;
  }

  public TreeNode getParent() {
    return parent;
  }

  public int getIndex(TreeNode node) {
    return -1;
  }

  /**
   * A leaf has no children, so every index is out of range.
   */
  public TreeNode getChildAt(int childIndex) {
    throw new ArrayIndexOutOfBoundsException(String.valueOf(childIndex));
  }

  public boolean isLeaf() {
    return true;
  }

  public Enumeration children() {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public String toString() {
    return name;
  }

  public void actionPerformed(ActionEvent e) {
  }

  /**
   * With no selection only this node's name is used. Otherwise the names of the selected items
   * that are nodes of this kind, context nodes included, are collected, and other items are
   * skipped.
   */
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

    return new ContextPopupMenu(container, null, names);
  }

  public void dragGestureRecognized(DragGestureEvent e) {
    // Starts a copy drag carrying only this node's name, with this node receiving the drag source
    // callbacks.
    e.startDrag(DragSource.DefaultCopyDrop,
                new ContextContentTransferable(container,
                                               Arrays.asList(new String[] {name})), this);
  }

  public void dragDropEnd(DragSourceDropEvent e) {

  }

  public void dragEnter(DragSourceDragEvent e) {

  }

  public void dragExit(DragSourceEvent e) {

  }

  public void dragOver(DragSourceDragEvent e) {

  }

  public void dropActionChanged(DragSourceDragEvent e) {

  }

  /**
   * Joins names from this node upward with "/", stopping before the topmost ancestor whose own
   * parent is not such a node, so the root context's name is left out. For root R with a null
   * parent, child A and leaf B under A: "B", then "A/B", then stop at R.
   */
  public String getLocation() {
    StringBuffer location = new StringBuffer();
    ContextLeafTreeNode node = this;

    while (node instanceof ContextLeafTreeNode) {
      location.insert(0, node.toString());
      Object obj = node.getParent();

      if ( (obj instanceof ContextLeafTreeNode) &&
          ( ( (ContextLeafTreeNode) obj).getParent() instanceof ContextLeafTreeNode)) {
        node = (ContextLeafTreeNode) obj;
        location.insert(0, "/");
      }
      else {
        node = null;
      }
    }
    return location.toString();
  }

  public String getIconName() {
    return "document";
  }
}
