/*
 * Extends the shared bean panel with message-driven bean settings: a message selector text field,
 * a durable checkbox and a transaction type combo box. Edits go straight into the
 * MessageDrivenBeanDescriptor. The selector is written when Enter is pressed or focus leaves the
 * field. The transaction type is written on item events.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MessageDrivenBeanPanel
  extends BeanPanel
  implements ItemListener
{
  private MessageDrivenBeanDescriptor bean;
  private JComboBox transactionTypeBox;
  private JTextField messageSelectorField;
  private JCheckBox durableCheckBox;

  public MessageDrivenBeanPanel( MessageDrivenBeanDescriptor bean )
  {
    super( bean );

    this.messageSelectorField = new JTextField();
    this.durableCheckBox = new JCheckBox( "Durable" );

    this.bean = bean;

    rightTypePanel.add( new JLabel( "Message selector" ) );
    messageSelectorField.setText( bean.getMessageSelector() );
    // The text is set when Enter is pressed or the field is left, as in the fields beside it; an
    // empty text sets no selector.
    messageSelectorField.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        setMessageSelector();
      }
    } );
    messageSelectorField.addFocusListener( new FocusAdapter()
    {
      public void focusLost( FocusEvent e )
      {
        setMessageSelector();
      }
    } );
    rightTypePanel.add( messageSelectorField );

    durableCheckBox.setSelected( bean.isDurable() );

    DefaultComboBoxModel transactionTypeModel = new DefaultComboBoxModel();
    transactionTypeModel.addElement( "Bean" );
    transactionTypeModel.addElement( "Container" );
    // Any transaction type other than bean-managed is shown as "Container".
    transactionTypeModel.setSelectedItem( bean.getTransactionType() == MessageDrivenBeanDescriptor.BEAN_MANAGED_TRANSACTIONS ? "Bean" : "Container" );
    transactionTypeBox = new JComboBox( transactionTypeModel );
    transactionTypeBox.addItemListener( this );
    add( new JLabel( "Transaction Type" ) );
    add( transactionTypeBox );

  }

  private void setMessageSelector()
  {
    // Stores null rather than an empty string when the field is blank.
    bean.setMessageSelector( messageSelectorField.getText().equals( "" ) ? null : messageSelectorField.getText() );
  }

  /**
   * A change fires a deselect event for the old item and a select event for the new one; both read
   * the now-selected item, so the descriptor is given the same value twice.
   */
  public void itemStateChanged( ItemEvent e )
  {
    if( e.getSource() == transactionTypeBox )
    {
      try
      {
        bean.setTransactionType( transactionTypeBox.getSelectedItem().toString() );
      } catch( InstantiationException ie )
      {
        // When the descriptor rejects the value, the box goes back to the descriptor's current
        // type; this selection fires item events again, which pass the restored value.
        transactionTypeBox.setSelectedItem( bean.getTransactionType() == MessageDrivenBeanDescriptor.BEAN_MANAGED_TRANSACTIONS ? "Bean" : "Container" );
      }
    }
  }

}
