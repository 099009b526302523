/*
 * Tree node with one child per bean of the jar; ListTreeNode builds the children from getElements
 * and remakes them when the list changes. createNode chooses the node class from the descriptor
 * kind. Only entity bean nodes receive the listener and the deployment flag, which they pass on to
 * their field nodes.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * The beans of a jar, one node each (entity, message-driven or session bean).
 */
public class BeansTreeNode
  extends ListTreeNode
{
  private EJBPackage jar;
  /**
   * Kept only to hand on to entity bean nodes in createNode.
   */
  private TreeModelListener listener;
  private boolean deployment;

  public BeansTreeNode( TreeModelListener listener, TreeNode parent, EJBPackage jar, boolean deployment )
  {
    super( parent );
    this.listener = listener;
    this.jar = jar;
    this.deployment = deployment;
  }

  public EJBPackage getEJBJar()
  {
    return jar;
  }

  protected List getElements()
  {
    return jar.getBeans();
  }

  /**
   * Entity and message-driven descriptors are tested first; every other descriptor, session beans
   * included, falls through to a plain BeanTreeNode.
   */
  protected TreeNode createNode( Object element )
  {
    if( element instanceof EntityBeanDescriptor )
    {
      return new EntityBeanTreeNode( listener, this, (EntityBeanDescriptor) element, deployment );
    }
    if( element instanceof MessageDrivenBeanDescriptor )
    {
      return new MessageDrivenBeanTreeNode( this, (BeanDescriptor) element );
    }
    return new BeanTreeNode( this, (BeanDescriptor) element );
  }

  public String toString()
  {
    return "Beans";
  }
}
