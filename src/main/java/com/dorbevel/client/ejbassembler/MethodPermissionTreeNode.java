/*
 * Tree node that holds one method permission; its label is rebuilt from the permission on each
 * call, giving "unchecked" or the role names, then the bracketed method list. The component
 * factory uses getMethodPermission to build the panel.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.server.ejb.deployment.MethodPermission;

import java.util.Arrays;

import javax.swing.tree.TreeNode;

/**
 * One method permission: the roles allowed and the methods they may call.
 */
public class MethodPermissionTreeNode
  extends AwareTreeNode
{
  private MethodPermission permission;

  public MethodPermissionTreeNode( TreeNode parent, MethodPermission permission )
  {
    super( parent );
    this.permission = permission;
  }

  public MethodPermission getMethodPermission()
  {
    return permission;
  }

  public String toString()
  {
    return ( permission.isUnchecked() ? "unchecked" : permission.getRoleNames().toString() ) + " " + Arrays.asList( permission.getMethods() );
  }
}
