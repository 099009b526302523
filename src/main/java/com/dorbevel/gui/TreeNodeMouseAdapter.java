/*
 * Shows a context menu for tree nodes that implement ActionAware. The constructor registers the
 * adapter on the tree. Click, press and release events are each checked for the popup trigger,
 * because the event that carries it differs by platform. The node under the cursor is then asked
 * for a menu covering all currently selected nodes. That menu is shown at the mouse position over
 * the tree, with the parent component as its invoker.
 */
package com.dorbevel.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreeNodeMouseAdapter extends MouseAdapter {
    private JTree tree;
    private JComponent parent;

    public TreeNodeMouseAdapter(JTree tree, JComponent parent) {
        this.tree = tree;
        this.parent = parent;
        // Registering here means callers must not add this listener to the tree a second time.
        tree.addMouseListener(this);
    }

    public void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popup(e);
        }
    }

    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popup(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popup(e);
        }
    }
    
    protected void popup(MouseEvent e) {
        // find selected tree path
        TreePath selectionPath = tree.getPathForLocation(
            e.getX(),
            e.getY()
        );
        // A press over empty tree space gives no path, so no menu is shown.
        if (selectionPath == null) return; 
        Object object = selectionPath.getLastPathComponent();
        
        // check if it's action aware
        if (object instanceof ActionAware) {
            // get selected nodes
            Object[] objects = null;
            TreePath[] paths = tree.getSelectionPaths();
            
            // With nothing selected, the menu is built for the clicked node alone.
            if (paths == null) {
                objects = new Object[] { object};
            } else {
                objects = new Object[paths.length];
                
                for (int i = 0; i < paths.length; i++) {
                    objects[i] = paths[i].getLastPathComponent();
                }
            }
            
            JPopupMenu menu = ((ActionAware) object).getActionMenu(objects);
            // A node may decline to offer a menu by returning null.
            if (menu == null) return;
            
            // display popup menu
            synchronized (parent) { 
                menu.setInvoker(parent);
                menu.show(tree, e.getX(), e.getY());
            }
        }
    }
    
    /**
     * Returns the node under the mouse after making its path the only selection, or null when the
     * mouse is over no row.
     */
    private Object getTreeObject(MouseEvent e) {
        TreePath selectionPath = tree.getPathForLocation(
            e.getX(),
            e.getY()
        );
        tree.getSelectionPaths();
        tree.setSelectionPath(selectionPath);
        if (selectionPath != null) {
            return selectionPath.getLastPathComponent();
        }
        return null;
    }
}
