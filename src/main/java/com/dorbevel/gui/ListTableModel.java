/*
 * Shows a list as a one-column table whose rows are the list's entries, in list order; unless
 * built read-only, edits write back into that same list.
 */
package com.dorbevel.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A one-column table of the entries of a list; unless read-only, an edit replaces the entry.
 */
public class ListTableModel
  extends AbstractTableModel
{
  private List rows;
  private String columnName;
  private boolean readOnly;

  /**
   * The list is kept as given, so edits here change the caller's list, and changes made to it
   * elsewhere are read on the next call but fire no table event.
   */
  public ListTableModel( List rows, String columnName, boolean readOnly )
  {
    this.rows = rows;
    this.columnName = columnName;
    this.readOnly = readOnly;
  }

  public int getRowCount()
  {
    return rows.size();
  }

  public int getColumnCount()
  {
    return 1;
  }

  public String getColumnName( int x )
  {
    return columnName;
  }

  public Object getValueAt( int y, int x )
  {
    return rows.get( y );
  }

  public boolean isCellEditable( int y, int x )
  {
    return !readOnly;
  }

  public void setValueAt( Object value, int y, int x )
  {
    // Replaces the entry in place and reports only that one cell as updated.
    rows.set( y, value );
    fireTableCellUpdated( y, x );
  }
}
