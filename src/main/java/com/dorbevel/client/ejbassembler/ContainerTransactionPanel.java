/*
 * Editor for one container transaction, stacked top to bottom: caption, attribute combo box and
 * methods table. The panel is itself the combo box's listener and writes the chosen attribute name
 * back into the transaction through ContainerTransaction.getTransactionType. A name that call
 * rejects is reported in a dialog, and the transaction keeps its old type.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.ejb.deployment.ContainerTransaction;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A container transaction: its attribute and the table of the methods it applies to (fixed in
 * deployment mode).
 */
public class ContainerTransactionPanel
  extends JPanel
  implements ItemListener
{
  private ContainerTransaction transaction;

  public ContainerTransactionPanel( ContainerTransaction transaction, boolean deployment )
  {
    this.transaction = transaction;
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

    JLabel caption = new JLabel( "Container transaction" );
    GUIUtils.makeCaption( caption );
    add( caption );
    add( new JLabel( "Transaction attribute" ) );

    JComboBox box = BeanMethodPanel.createTransactionComboBox();
    // The current attribute is selected before the listener is added, so setting the initial
    // selection does not write back into the transaction.
    box.setSelectedItem( ContainerTransaction.getTransactionName( transaction.getTransactionType() ) );
    box.addItemListener( this );
    // Capping the box at its preferred size keeps BoxLayout from stretching it across the panel.
    box.setMaximumSize( box.getPreferredSize() );
    add( box );

    JScrollPane methods = new JScrollPane( MethodTableModel.createTable( transaction, deployment ) );
    GUIUtils.addTitledBorder( methods, "Methods" );
    add( methods );
    // BoxLayout lines children up by alignmentX, so every child gets left alignment; the cast
    // holds because each child added above is a JComponent.
    for( int i = 0; i < getComponentCount(); i++ )
    {
      ( (javax.swing.JComponent) getComponent( i ) ).setAlignmentX( LEFT_ALIGNMENT );
    }
  }

  public void itemStateChanged( ItemEvent e )
  {
    // A change of selection fires DESELECTED for the old item and SELECTED for the new one; acting
    // only on SELECTED writes once.
    if( e.getStateChange() == ItemEvent.SELECTED )
    {
      try
      {
        transaction.setTransactionType( ContainerTransaction.getTransactionType( e.getItem().toString() ) );
      }
      catch( InstantiationException ex )
      {
        JOptionPane.showMessageDialog( this, ex.getMessage(), "Invalid transaction attribute", JOptionPane.ERROR_MESSAGE );
      }
    }
  }
}
