package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A node with one child per element of a list of the jar; the children are made again when the
 * list has changed.
 */
abstract class ListTreeNode
  extends AwareTreeNode
{
  private List elements;
  private List children;

  ListTreeNode( TreeNode parent )
  {
    super( parent );
  }

  protected abstract List getElements();

  protected abstract TreeNode createNode( Object element );

  /**
   * Whether the list has changed since the children were made.
   */
  boolean hasChanged()
  {
    return children != null && !elements.equals( getElements() );
  }

  private List getChildren()
  {
    if( children == null || hasChanged() )
    {
      elements = new ArrayList( getElements() );
      children = new ArrayList();
      for( int i = 0; i < elements.size(); i++ )
      {
        children.add( createNode( elements.get( i ) ) );
      }
    }
    return children;
  }

  public int getChildCount()
  {
    return getChildren().size();
  }

  public TreeNode getChildAt( int pos )
  {
    return (TreeNode) getChildren().get( pos );
  }
}
