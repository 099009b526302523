/*
 * Holds the console's tree of connected servers under a fixed "Servers" root. The component
 * factory gives a text view for a selected HostTreeNode and null for any other node. addHost
 * appends to the root's own list, then reports the root as changed so the tree shows the new
 * child. Each server view asks the host's administrator for version and statistics at the moment
 * it is built.
 */
package com.dorbevel.gui.server;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.gui.ComponentFactory;
import com.dorbevel.gui.DocumentFrame;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The console's document: the tree of the connected servers; a selected server shows its version
 * and statistics.
 */
public class ServiceConsoleDocumentFrame
  extends DocumentFrame
{
  private HostsTreeNode hosts;

  public ServiceConsoleDocumentFrame()
  {
    super( "Servers", new ComponentFactory()
    {
      public JComponent getComponent( TreeNode node )
      {
        return node instanceof HostTreeNode ? getServerView( ( (HostTreeNode) node ).getHost() ) : null;
      }
    } );
    hosts = new HostsTreeNode();
    setRoot( hosts );
  }

  public TreeNode getHostsNode()
  {
    return hosts;
  }

  public void addHost( Host host )
  {
    hosts.hosts.add( new HostTreeNode( hosts, host ) );
    // The event names the hosts node as its source with no path; without it the tree would not
    // show the new child.
    tree.treeStructureChanged( new TreeModelEvent( hosts, (TreePath) null ) );
  }

  static JComponent getServerView( Host host )
  {
    StringBuffer text = new StringBuffer( host.getURL() ).append( '\n' );

    try
    {
      ApplicationServerAdministrator administrator = host.getInteractor().getAdministrator();
      // Copied into a TreeMap so the statistics print sorted by key.
      Map statistics = new TreeMap( administrator.getStatistics() );

      text.append( "Version: " ).append( administrator.getVersion() ).append( '\n' );
      for( Iterator i = statistics.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        // The uptime value is read as milliseconds, e.g. 93784000 gives "1d 02:03:04".
        Object value = entry.getKey().equals( "uptime" ) ? GUIUtils.formatTime( (Long) entry.getValue() ) : entry.getValue();

        text.append( entry.getKey() ).append( ": " ).append( value ).append( '\n' );
      }
    }
    catch( Exception e )
    {
      // Lines already appended stay, and the error text ends the view.
      text.append( "Error reading the server's statistics: " ).append( e.getMessage() );
    }
    JTextArea area = new JTextArea( text.toString() );
    area.setEditable( false );
    return new JScrollPane( area );
  }

  /**
   * The root keeps its children in its own list; getChildCount and getChildAt read it directly, so
   * adding to that list is what puts a host in the tree.
   */
  private static class HostsTreeNode
    extends AwareTreeNode
  {
    private List hosts = new ArrayList();

    HostsTreeNode()
    {
      super( null );
    }

    public int getChildCount()
    {
      return hosts.size();
    }

    public TreeNode getChildAt( int pos )
    {
      return (TreeNode) hosts.get( pos );
    }

    public String toString()
    {
      return "Servers";
    }
  }
}
