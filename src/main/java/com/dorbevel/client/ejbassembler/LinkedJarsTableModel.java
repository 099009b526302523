package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import javax.swing.table.AbstractTableModel;

/**
 * The client jars a jar names. Outside deployment mode the paths can be edited (emptied to remove
 * one), and a last empty row adds one.
 */
public class LinkedJarsTableModel
  extends AbstractTableModel
{
  private EJBPackage jar;
  private boolean deployment;

  public LinkedJarsTableModel( EJBPackage jar, boolean deployment )
  {
    this.jar = jar;
    this.deployment = deployment;
  }

  public int getRowCount()
  {
    return jar.getEJBClientJars().size() + ( deployment ? 0 : 1 );
  }

  public int getColumnCount()
  {
    return 1;
  }

  public String getColumnName( int x )
  {
    return "Path";
  }

  public Object getValueAt( int y, int x )
  {
    return y < jar.getEJBClientJars().size() ? jar.getEJBClientJars().get( y ) : "";
  }

  public boolean isCellEditable( int y, int x )
  {
    return !deployment;
  }

  public void setValueAt( Object value, int y, int x )
  {
    if( y < jar.getEJBClientJars().size() )
    {
      jar.removeEJBClientJarPath( (String) jar.getEJBClientJars().get( y ) );
    }
    if( !"".equals( value.toString() ) )
    {
      jar.addEJBClientJarPath( value.toString() );
    }
    fireTableDataChanged();
  }
}
