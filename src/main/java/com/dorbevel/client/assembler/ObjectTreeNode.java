package com.dorbevel.client.assembler;

import com.dorbevel.gui.ActionAware;
import com.dorbevel.gui.AwareTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * A node of an assembler's tree showing a part of a descriptor: its label, the properties the
 * document's PropertyPanel edits, its child nodes and the actions of its menu.
 */
public class ObjectTreeNode
  extends AwareTreeNode
  implements ActionAware
{
  private Object object;
  private String label;
  private String[] propertyLabels;
  private String[] properties;
  private List children;
  private List actions;

  public ObjectTreeNode( TreeNode parent, Object object, String label )
  {
    super( parent );
    this.object = object;
    this.label = label;
    children = new ArrayList();
    actions = new ArrayList();
  }

  public Object getObject()
  {
    return object;
  }

  /**
   * The edited properties, as pairs of label and bean property name.
   */
  public ObjectTreeNode setProperties( String[] pairs )
  {
    propertyLabels = new String[pairs.length / 2];
    properties = new String[pairs.length / 2];
    for( int i = 0; i < properties.length; i++ )
    {
      propertyLabels[i] = pairs[2 * i];
      properties[i] = pairs[2 * i + 1];
    }
    return this;
  }

  public String[] getPropertyLabels()
  {
    return propertyLabels;
  }

  public String[] getProperties()
  {
    return properties;
  }

  public ObjectTreeNode add( ObjectTreeNode child )
  {
    children.add( child );
    return child;
  }

  public void add( TreeNode child )
  {
    children.add( child );
  }

  public void addAction( Action action )
  {
    actions.add( action );
  }

  public int getChildCount()
  {
    return children.size();
  }

  public TreeNode getChildAt( int pos )
  {
    return (TreeNode) children.get( pos );
  }

  public JPopupMenu getActionMenu( Object[] selected )
  {
    if( actions.isEmpty() )
    {
      return null;
    }
    JPopupMenu menu = new JPopupMenu();

    for( int i = 0; i < actions.size(); i++ )
    {
      menu.add( (Action) actions.get( i ) );
    }
    return menu;
  }

  /**
   * The label, else the object's name (getName()), else the object itself.
   */
  public String toString()
  {
    if( label != null )
    {
      return label;
    }
    try
    {
      return String.valueOf( object.getClass().getMethod( "getName" ).invoke( object ) );
    }
    catch( Exception e )
    {
      return String.valueOf( object );
    }
  }
}
