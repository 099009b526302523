package com.dorbevel.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The tree of the desktop tools: it draws IconAware nodes with their icon, opens the menus of
 * ActionAware nodes, and, given to the nodes as their TreeModelListener, shows the changes they
 * report (the event's source is the node whose children changed). Nodes that need the tree as
 * their listener are made after it, and set with getTreeModel().setRoot.
 */
public class NodeTree
  extends JTree
  implements TreeModelListener
{
  public NodeTree( TreeNode root )
  {
    super( new DefaultTreeModel( root ) );
    setCellRenderer( new IconRenderer() );
    new TreeNodeMouseAdapter( this, this );
  }

  public DefaultTreeModel getTreeModel()
  {
    return (DefaultTreeModel) getModel();
  }

  public void treeNodesChanged( TreeModelEvent e )
  {
    changed( e );
  }

  public void treeNodesInserted( TreeModelEvent e )
  {
    changed( e );
  }

  public void treeNodesRemoved( TreeModelEvent e )
  {
    changed( e );
  }

  public void treeStructureChanged( TreeModelEvent e )
  {
    changed( e );
  }

  protected void changed( final TreeModelEvent e )
  {
    if( !SwingUtilities.isEventDispatchThread() )
    {
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          changed( e );
        }
      } );
      return;
    }
    if( e.getSource() instanceof TreeNode )
    {
      getTreeModel().nodeStructureChanged( (TreeNode) e.getSource() );
    }
    else
    {
      getTreeModel().reload();
    }
  }

  static class IconRenderer
    extends DefaultTreeCellRenderer
  {
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded,
                                                   boolean leaf, int row, boolean focus )
    {
      super.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, focus );
      if( value instanceof IconAware )
      {
        String name = ( (IconAware) value ).getIconName();
        Icon icon = null;

        if( "directory".equals( name ) )
        {
          icon = UIManager.getIcon( "FileView.directoryIcon" );
        }
        else if( "document".equals( name ) )
        {
          icon = UIManager.getIcon( "FileView.fileIcon" );
        }
        if( icon != null )
        {
          setIcon( icon );
        }
      }
      return this;
    }
  }
}
