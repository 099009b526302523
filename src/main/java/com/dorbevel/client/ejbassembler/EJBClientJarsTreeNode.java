/*
 * Tree node for the jar's client jar paths; it carries only the jar, from which the component
 * factory builds a LinkedJarsTableModel table.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import javax.swing.tree.TreeNode;

/**
 * The client jars a jar names (shown as a table).
 */
public class EJBClientJarsTreeNode
  extends AwareTreeNode
{
  private EJBPackage jar;

  public EJBClientJarsTreeNode( TreeNode parent, EJBPackage jar )
  {
    super( parent );
    this.jar = jar;
  }

  public EJBPackage getEJBJar()
  {
    return jar;
  }

  public String toString()
  {
    return "EJB client jars";
  }
}
