/*
 * Represents a bean as a tree node. Its children are built once in the constructor and served from
 * a list.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * The node of a bean; a bean with home and remote interfaces lists their methods.
 */
public class BeanTreeNode
  extends AwareTreeNode
{
  private BeanDescriptor descriptor;
  /**
   * The list is filled only in the constructor, so a bean that isn't an ExposableBeanDescriptor
   * has no children.
   */
  protected List children;

  public BeanTreeNode( TreeNode parent, BeanDescriptor descriptor )
  {
    super( parent );
    this.descriptor = descriptor;
    children = new ArrayList();
    if( descriptor instanceof ExposableBeanDescriptor )
    {
      // The home methods node comes first (true) and the remote methods node second (false), so
      // they sit at indexes 0 and 1.
      children.add( new BeanMethodsTreeNode( this, (ExposableBeanDescriptor) descriptor, true ) );
      children.add( new BeanMethodsTreeNode( this, (ExposableBeanDescriptor) descriptor, false ) );
    }
  }

  public BeanDescriptor getDescriptor()
  {
    return descriptor;
  }

  public int getChildCount()
  {
    return children.size();
  }

  public TreeNode getChildAt( int pos )
  {
    return (TreeNode) children.get( pos );
  }

  public String toString()
  {
    return descriptor.getName();
  }
}
