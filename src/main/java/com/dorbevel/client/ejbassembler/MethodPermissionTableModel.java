/*
 * Table of the jar's method permissions, re-read from the jar on every call: roles or "unchecked"
 * in column 0, methods in column 1. Without an isCellEditable override, AbstractTableModel reports
 * every cell as not editable.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.MethodPermission;

import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * The method permissions of a jar: the roles (or "unchecked") and the methods.
 */
public class MethodPermissionTableModel
  extends AbstractTableModel
{
  private EJBPackage jar;

  public MethodPermissionTableModel( EJBPackage jar, boolean deployment )
  {
    this.jar = jar;
  }

  public int getRowCount()
  {
    return jar.getMethodPermissions().size();
  }

  public int getColumnCount()
  {
    return 2;
  }

  public String getColumnName( int x )
  {
    return x == 0 ? "Roles" : "Methods";
  }

  public Object getValueAt( int y, int x )
  {
    MethodPermission permission = (MethodPermission) jar.getMethodPermissions().get( y );

    if( x == 1 )
    {
      return Arrays.asList( permission.getMethods() ).toString();
    }
    // Column 0: an unchecked permission shows "unchecked" whatever role names it holds.
    return permission.isUnchecked() ? "unchecked" : permission.getRoleNames().toString();
  }
}
