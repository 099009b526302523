package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * The node of an EJB jar: its beans, container transactions, method permissions and linked client
 * jars. In deployment mode the nodes offer the settings of an installation.
 */
public class EJBJarTreeNode
  extends AwareTreeNode
{
  private EJBPackage jar;
  private boolean deployment;
  private String name;
  private TreeNode[] children;

  public EJBJarTreeNode( TreeModelListener listener, TreeNode parent, EJBPackage jar, String name, boolean deployment )
  {
    super( parent );
    this.jar = jar;
    this.name = name;
    this.deployment = deployment;
    children = new TreeNode[] {
      new BeansTreeNode( listener, this, jar, deployment ),
      new ContainerTransactionsTreeNode( this, jar ),
      new MethodPermissionsTreeNode( this, jar ),
      new EJBClientJarsTreeNode( this, jar )
    };
  }

  public boolean isDeployment()
  {
    return deployment;
  }

  public EJBPackage getEJBJar()
  {
    return jar;
  }

  public int getChildCount()
  {
    return children.length;
  }

  public TreeNode getChildAt( int pos )
  {
    return children[pos];
  }

  public String toString()
  {
    return name;
  }
}
