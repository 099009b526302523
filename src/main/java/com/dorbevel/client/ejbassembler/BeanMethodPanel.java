/*
 * Shows one interface method of a bean: a caption with its signature, its interface kind and
 * return type, a transaction attribute combo box and the roles allowed to call it. The current
 * values are read from the bean's jar. Only a change of the combo box writes anything back:
 * itemStateChanged finds or adds a container transaction for exactly this method.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.util.ClassUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The settings of one method of a bean interface: its transaction attribute (changing it writes a
 * container transaction for exactly this method) and the roles allowed to call it.
 */
public class BeanMethodPanel
  extends JPanel
  implements ItemListener
{
  private ExposableBeanDescriptor bean;
  private Method method;
  private boolean home;
  /**
   * Together with home, this selects one of four method types, both for the lookups in the
   * constructor and for the descriptor written on change.
   */
  private boolean local;
  private JComboBox transactionBox;

  public BeanMethodPanel( ExposableBeanDescriptor bean, Method method, boolean home, boolean local )
  {
    this.bean = bean;
    this.method = method;
    this.home = home;
    this.local = local;
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

    JLabel caption = new JLabel( bean.getName() + "." + BeanMethodTreeNode.getSignature( method ) );
    GUIUtils.makeCaption( caption );
    add( caption );
    add( new JLabel( ( local ? "Local " : "" ) + ( home ? "home" : "remote" ) + " interface method, returns "
                     + ClassUtils.getSourceNotation( method.getReturnType(), 0 ) ) );

    add( new JLabel( "Transaction attribute" ) );
    transactionBox = createTransactionComboBox();
    // The current attribute is selected before the listener is added, so this initial selection
    // writes no transaction.
    transactionBox.setSelectedItem( ContainerTransaction.getTransactionName( getJar().getTransactionType( bean.getName(), method, home, local ) ) );
    transactionBox.addItemListener( this );
    add( transactionBox );

    StringBuffer roles = new StringBuffer();
    List securityRoles = getJar().getSecurityRoles( bean.getName(), method, home, local );
    // A null role list leaves the label as "Roles allowed: " with nothing after it.
    for( int i = 0; securityRoles != null && i < securityRoles.size(); i++ )
    {
      roles.append( i > 0 ? ", " : "" ).append( ( (SecurityRole) securityRoles.get( i ) ).getName() );
    }
    add( new JLabel( "Roles allowed: " + roles ) );
    // BoxLayout lines up children by their alignment, so every child is set to the left edge.
    for( int i = 0; i < getComponentCount(); i++ )
    {
      ( (javax.swing.JComponent) getComponent( i ) ).setAlignmentX( LEFT_ALIGNMENT );
    }
    // Keeps the combo box from stretching to the panel's width.
    transactionBox.setMaximumSize( transactionBox.getPreferredSize() );
  }

  private EJBPackage getJar()
  {
    return bean.getEJBPackage();
  }

  /**
   * A combo box of the transaction attributes, by their descriptor names.
   */
  public static JComboBox createTransactionComboBox()
  {
    JComboBox box = new JComboBox();

    // Every int from REQUIRED to REQUIRES_NEW is taken as an attribute. The items follow the order
    // of those constant values.
    for( int type = ContainerTransaction.REQUIRED; type <= ContainerTransaction.REQUIRES_NEW; type++ )
    {
      box.addItem( ContainerTransaction.getTransactionName( type ) );
    }
    return box;
  }

  public void itemStateChanged( ItemEvent e )
  {
    // A change of selection also fires a DESELECTED event for the old item. Only the SELECTED
    // event writes anything.
    if( e.getStateChange() != ItemEvent.SELECTED )
    {
      return;
    }
    try
    {
      int type = ContainerTransaction.getTransactionType( e.getItem().toString() );
      MethodDescriptor descriptor = new MethodDescriptor( bean.getName(), method.getName() );
      Class[] parameters = method.getParameterTypes();
      String[] parameterNames = new String[parameters.length];

      for( int i = 0; i < parameters.length; i++ )
      {
        // Parameter names use the same source notation as the caption, for example
        // "java.lang.String".
        parameterNames[i] = ClassUtils.getSourceNotation( parameters[i], 0 );
      }
      descriptor.setType( local ? ( home ? MethodDescriptor.LOCAL_HOME : MethodDescriptor.LOCAL )
                                : ( home ? MethodDescriptor.HOME : MethodDescriptor.REMOTE ) );
      descriptor.setParameterNames( parameterNames );

      // a transaction for just this method is changed, else one is added
      List transactions = getJar().getContainerTransactions();
      for( int i = 0; i < transactions.size(); i++ )
      {
        ContainerTransaction transaction = (ContainerTransaction) transactions.get( i );

        // Only a transaction listing exactly this one descriptor is changed. Transactions that
        // cover several methods are left alone, and a new one is added after them.
        if( Arrays.asList( transaction.getMethods() ).equals( Arrays.asList( new MethodDescriptor[] { descriptor } ) ) )
        {
          transaction.setTransactionType( type );
          return;
        }
      }
      ContainerTransaction transaction = new ContainerTransaction( getJar(), type );
      transaction.addMethod( descriptor );
      getJar().addContainerTransaction( transaction );
    }
    catch( InstantiationException ex )
    {
      // getTransactionType and the ContainerTransaction constructor can throw
      // InstantiationException, which is shown as a dialog with nothing written.
      JOptionPane.showMessageDialog( this, ex.getMessage(), "Invalid transaction attribute", JOptionPane.ERROR_MESSAGE );
    }
  }
}
