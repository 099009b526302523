package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import javax.swing.tree.TreeNode;

/**
 * The node of a message-driven bean (it has no interfaces to list).
 */
public class MessageDrivenBeanTreeNode
  extends BeanTreeNode
{
  public MessageDrivenBeanTreeNode( TreeNode parent, BeanDescriptor descriptor )
  {
    super( parent, descriptor );
  }
}
