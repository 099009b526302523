/*
 * Tree node that holds one container transaction. Its label is built afresh on each toString from
 * the current attribute and methods, so edits made in the panel show once the tree repaints.
 * getJar asks the transaction for its jar.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.util.Arrays;

import javax.swing.tree.TreeNode;

/**
 * One container transaction: its attribute and the methods it applies to.
 */
public class ContainerTransactionTreeNode
  extends AwareTreeNode
{
  private ContainerTransaction transaction;

  public ContainerTransactionTreeNode( TreeNode parent, ContainerTransaction transaction )
  {
    super( parent );
    this.transaction = transaction;
  }

  public ContainerTransaction getTransaction()
  {
    return transaction;
  }

  public EJBPackage getJar()
  {
    return transaction.getJar();
  }

  public String toString()
  {
    // The attribute name, a space, then the bracketed method list, such as a name followed by "[a,
    // b]".
    return ContainerTransaction.getTransactionName( transaction.getTransactionType() ) + " " + Arrays.asList( transaction.getMethods() );
  }
}
