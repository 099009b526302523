/*
 * Summary of one method permission, stacked top to bottom: a caption, a label listing the roles or
 * saying any caller is allowed, and the methods table from MethodTableModel, which gets the
 * deployment flag. The roles are shown, not edited.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.ejb.deployment.MethodPermission;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A method permission: the roles allowed (or unchecked) and the table of the methods (fixed in
 * deployment mode).
 */
public class MethodPermissionPanel
  extends JPanel
{
  public MethodPermissionPanel( MethodPermission permission, boolean deployment )
  {
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

    JLabel caption = new JLabel( "Method permission" );
    GUIUtils.makeCaption( caption );
    add( caption );
    add( new JLabel( permission.isUnchecked() ? "Any caller (unchecked)" : "Roles: " + permission.getRoleNames() ) );

    JScrollPane methods = new JScrollPane( MethodTableModel.createTable( permission, deployment ) );
    GUIUtils.addTitledBorder( methods, "Methods" );
    add( methods );
    // As in ContainerTransactionPanel, all children are left aligned for BoxLayout; every child
    // added above is a JComponent, so the cast holds.
    for( int i = 0; i < getComponentCount(); i++ )
    {
      ( (javax.swing.JComponent) getComponent( i ) ).setAlignmentX( LEFT_ALIGNMENT );
    }
  }
}
