package com.dorbevel.gui;

import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

/**
 * Makes the editor shown for the node selected in a document's tree; null shows nothing.
 */
public interface ComponentFactory
{
  public JComponent getComponent( TreeNode node );
}
