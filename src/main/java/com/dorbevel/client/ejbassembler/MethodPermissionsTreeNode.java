/*
 * ListTreeNode over the jar's method permissions, one MethodPermissionTreeNode per element, which
 * ListTreeNode makes again once the list no longer equals its copy. getJar gives the component
 * factory the jar for its summary table.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.MethodPermission;

import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * The method permissions of a jar.
 */
public class MethodPermissionsTreeNode
  extends ListTreeNode
{
  private EJBPackage jar;

  public MethodPermissionsTreeNode( TreeNode parent, EJBPackage jar )
  {
    super( parent );
    this.jar = jar;
  }

  public EJBPackage getJar()
  {
    return jar;
  }

  protected List getElements()
  {
    return jar.getMethodPermissions();
  }

  protected TreeNode createNode( Object element )
  {
    // The cast assumes the jar's list holds only MethodPermission objects.
    return new MethodPermissionTreeNode( this, (MethodPermission) element );
  }

  public String toString()
  {
    return "Method permissions";
  }
}
