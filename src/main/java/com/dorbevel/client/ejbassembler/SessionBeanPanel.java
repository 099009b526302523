/*
 * Extends the shared bean panel with two session-bean settings: stateful or stateless mode, and
 * bean or container transactions. Each setting is a combo box whose item events write straight
 * into the SessionBeanDescriptor. One listener method handles both boxes and tells them apart by
 * event source.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SessionBeanPanel
  extends BeanPanel
  implements ItemListener
{
  private SessionBeanDescriptor bean;
  private JComboBox transactionTypeBox;
  private JComboBox stateBox;

  public SessionBeanPanel( SessionBeanDescriptor bean )
  {
    super( bean );

    this.bean = bean;

    DefaultComboBoxModel stateModel = new DefaultComboBoxModel();
    stateModel.addElement( "Stateful" );
    stateModel.addElement( "Stateless" );
    stateModel.setSelectedItem( bean.isStateful() ? "Stateful" : "Stateless" );
    stateBox = new JComboBox( stateModel );
    stateBox.addItemListener( this );

    rightTypePanel.add( new JLabel( "Mode" ) );
    rightTypePanel.add( stateBox );

    DefaultComboBoxModel transactionTypeModel = new DefaultComboBoxModel();
    transactionTypeModel.addElement( "Bean" );
    transactionTypeModel.addElement( "Container" );
    // Any transaction type other than bean-managed is shown as "Container".
    transactionTypeModel.setSelectedItem( bean.getTransactionType() == SessionBeanDescriptor.BEAN_MANAGED_TRANSACTIONS ? "Bean" : "Container" );
    transactionTypeBox = new JComboBox( transactionTypeModel );
    transactionTypeBox.addItemListener( this );
    add( new JLabel( "Transaction Type" ) );
    add( transactionTypeBox );
  }

  public void itemStateChanged( ItemEvent e )
  {
    if( e.getSource() == stateBox )
    {
      // Runs for both the deselect and select events of a change; both read the new selection, so
      // the descriptor ends with the chosen mode.
      bean.setStateful( stateBox.getSelectedItem().toString().equals( "Stateful" ) );
    }
    else if( e.getSource() == transactionTypeBox )
    {
      try
      {
        bean.setTransactionType( transactionTypeBox.getSelectedItem().toString() );
      } catch( InstantiationException ie )
      {
        // When the descriptor rejects the value, the box goes back to the descriptor's current
        // type; this selection fires item events again, which pass the restored value.
        transactionTypeBox.setSelectedItem( bean.getTransactionType() == SessionBeanDescriptor.BEAN_MANAGED_TRANSACTIONS ? "Bean" : "Container" );
      }
    }
  }
}
