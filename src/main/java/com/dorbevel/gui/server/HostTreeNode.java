package com.dorbevel.gui.server;

import com.dorbevel.gui.AwareTreeNode;

import javax.swing.tree.TreeNode;

/**
 * A connected server in the console's tree, shown by its URL.
 */
public class HostTreeNode
  extends AwareTreeNode
{
  private Host host;

  public HostTreeNode( TreeNode parent, Host host )
  {
    super( parent );
    this.host = host;
  }

  public Host getHost()
  {
    return host;
  }

  public String toString()
  {
    return host.getURL();
  }
}
