/*
 * Provides a Swing TreeNode with a fixed parent whose child queries are all built on getChildCount
 * and getChildAt. A subclass supplies children by overriding just those two methods; getIndex,
 * isLeaf and children then follow from them.
 */
package com.dorbevel.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A tree node that knows its parent; subclasses with children give them through getChildCount and
 * getChildAt (built when first asked for).
 */
public abstract class AwareTreeNode
  implements TreeNode
{
  private TreeNode parent;

  public AwareTreeNode( TreeNode parent )
  {
    this.parent = parent;
  }

  public TreeNode getParent()
  {
    return parent;
  }

  /**
   * By default a node has no children; a subclass that has some must override this and getChildAt
   * together.
   */
  public int getChildCount()
  {
    return 0;
  }

  public TreeNode getChildAt( int pos )
  {
    throw new ArrayIndexOutOfBoundsException( pos );
  }

  public int getIndex( TreeNode node )
  {
    // Children are compared by identity and fetched one index at a time through getChildAt.
    for( int i = 0; i < getChildCount(); i++ )
    {
      if( getChildAt( i ) == node )
      {
        return i;
      }
    }
    return -1;
  }

  public boolean getAllowsChildren()
  {
    // This is true even for a node with no children; isLeaf depends only on the child count.
    return true;
  }

  public boolean isLeaf()
  {
    return getChildCount() == 0;
  }

  public Enumeration children()
  {
    // The enumeration is a snapshot of the children taken now, so later changes to the children do
    // not show in it.
    List list = new ArrayList();

    for( int i = 0; i < getChildCount(); i++ )
    {
      list.add( getChildAt( i ) );
    }
    return Collections.enumeration( list );
  }
}
