package com.dorbevel.gui;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;

/**
 * A document of a DocumentWindow: a tree of nodes on the left and, on the right, the editor the
 * component factory makes for the selected node.
 */
public class DocumentFrame
  extends JInternalFrame
  implements TreeSelectionListener
{
  protected NodeTree tree;
  protected ComponentFactory factory;
  private JSplitPane split;

  public DocumentFrame( String title, ComponentFactory factory )
  {
    super( title );
    this.factory = factory;
    tree = new NodeTree( null );
    tree.addTreeSelectionListener( this );
    split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( tree ), new JLabel() );
    split.setDividerLocation( 280 );
    getContentPane().add( split );
    setSize( 800, 550 );
  }

  public NodeTree getTree()
  {
    return tree;
  }

  /**
   * Shows a new tree, made with getTree() as the nodes' listener.
   */
  public void setRoot( TreeNode root )
  {
    tree.getTreeModel().setRoot( root );
    showComponent( null );
  }

  public void valueChanged( TreeSelectionEvent e )
  {
    showComponent( tree.getSelectionPath() == null ? null : (TreeNode) tree.getSelectionPath().getLastPathComponent() );
  }

  protected void showComponent( TreeNode node )
  {
    JComponent component = node == null ? null : factory.getComponent( node );
    int location = split.getDividerLocation();

    split.setRightComponent( component == null ? new JLabel() : component );
    split.setDividerLocation( location );
  }
}
