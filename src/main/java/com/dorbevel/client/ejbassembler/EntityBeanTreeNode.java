package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * The node of an entity bean: its fields, then its methods.
 */
public class EntityBeanTreeNode
  extends BeanTreeNode
{
  public EntityBeanTreeNode( TreeModelListener listener, TreeNode parent, EntityBeanDescriptor descriptor, boolean deployment )
  {
    super( parent, descriptor );
    children.add( 0, new EntityBeanFieldsTreeNode( listener, this, descriptor, deployment ) );
  }
}
