package com.dorbevel.gui;

import javax.swing.JPopupMenu;

/**
 * A tree node that offers a popup menu of actions (see TreeNodeMouseAdapter).
 */
public interface ActionAware
{
  /**
   * The menu for the selected nodes, or null for none.
   */
  public JPopupMenu getActionMenu( Object[] selected );
}
