/*
 * ListTreeNode over the jar's container transactions. ListTreeNode keeps a copy of the list and
 * makes one ContainerTransactionTreeNode per element, making them again when the copy no longer
 * equals the list. getJar gives the component factory the jar for its summary table.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * The container transactions of a jar.
 */
public class ContainerTransactionsTreeNode
  extends ListTreeNode
{
  private EJBPackage jar;

  public ContainerTransactionsTreeNode( TreeNode parent, EJBPackage jar )
  {
    super( parent );
    this.jar = jar;
  }

  public EJBPackage getJar()
  {
    return jar;
  }

  protected List getElements()
  {
    return jar.getContainerTransactions();
  }

  protected TreeNode createNode( Object element )
  {
    // The cast assumes the jar's list holds only ContainerTransaction objects.
    return new ContainerTransactionTreeNode( this, (ContainerTransaction) element );
  }

  public String toString()
  {
    return "Container transactions";
  }
}
