/*
 * Table of the jar's container transactions, one row each, re-read from the jar on every call.
 * Column 0 shows the attribute name and is the only editable column; the name typed in or picked
 * is converted back to a transaction type on setValueAt. Column 1 shows the methods as a list
 * string.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * The container transactions of a jar: the attribute (editable, as its name) and the methods.
 */
public class ContainerTransactionTableModel
  extends AbstractTableModel
{
  private EJBPackage jar;

  public ContainerTransactionTableModel( EJBPackage jar, boolean deployment )
  {
    this.jar = jar;
  }

  public int getRowCount()
  {
    return jar.getContainerTransactions().size();
  }

  public int getColumnCount()
  {
    return 2;
  }

  public String getColumnName( int x )
  {
    return x == 0 ? "Transaction attribute" : "Methods";
  }

  private ContainerTransaction getTransaction( int y )
  {
    return (ContainerTransaction) jar.getContainerTransactions().get( y );
  }

  public Object getValueAt( int y, int x )
  {
    ContainerTransaction transaction = getTransaction( y );

    // Arrays.asList(...).toString() gives the bracketed form, so methods a and b show as "[a, b]".
    return x == 0 ? ContainerTransaction.getTransactionName( transaction.getTransactionType() ) : Arrays.asList( transaction.getMethods() ).toString();
  }

  public boolean isCellEditable( int y, int x )
  {
    return x == 0;
  }

  public void setValueAt( Object value, int y, int x )
  {
    try
    {
      getTransaction( y ).setTransactionType( ContainerTransaction.getTransactionType( value.toString() ) );
    }
    catch( InstantiationException e )
    {
      // The model has no component to anchor the dialog to, hence the null parent; the transaction
      // keeps its old type.
      JOptionPane.showMessageDialog( null, e.getMessage(), "Invalid transaction attribute", JOptionPane.ERROR_MESSAGE );
    }
  }
}
