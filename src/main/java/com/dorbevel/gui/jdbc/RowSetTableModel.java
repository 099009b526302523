/*
 * Adapts a JDBC RowSet to a Swing table by copying the remaining rows into an in-memory array when
 * the row set is assigned. Cells, row count and column names then come from that snapshot and from
 * the row set's metadata, so later changes to the row set are not seen until setRowSet is called
 * again.
 */
package com.dorbevel.gui.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.RowSet;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class RowSetTableModel
  extends AbstractTableModel {
  private RowSet rowSet;
  private ResultSetMetaData metaData;
  /**
   * Row-major snapshot with one Object[] per row, sized to the metadata column count; null while
   * no row set is assigned.
   */
  private Object[][] data;

  public RowSetTableModel() {

  }

  public RowSetTableModel(RowSet rowSet) throws SQLException {
    setRowSet(rowSet);
  }

  public Object getValueAt(int rowIndex,
                           int columnIndex) {
    if (data == null) {
      return null;
    }
    else {
      return data[rowIndex][columnIndex];
    }
  }

  /**
   * Reads rows from the row set's current cursor position onward, so rows the cursor has already
   * passed are left out; a null row set empties the model. The rowSet field takes the new value
   * before reading, even if reading then fails.
   */
  public void setRowSet(RowSet rowSet) throws SQLException {
    int debug = 1;

    try {
      this.rowSet = rowSet;

      if (rowSet == null) {
        metaData = null;
        data = null;
        return;
      }
      debug = 2;
      metaData = rowSet.getMetaData();
      debug = 3;

      if (metaData == null) {
        throw new NullPointerException("metaData was null");
      }
      List rows = new ArrayList();
      debug = 4;
      int nColumns = metaData.getColumnCount();
      while (rowSet.next()) {
        debug = 5;
        Object[] row = new Object[nColumns];
        for (int i = 0; i < row.length; i++) {
          // JDBC columns are 1-based while table columns are 0-based, so table column 0 reads JDBC
          // column 1.
          row[i] = rowSet.getObject(i + 1);
        }
        debug = 6;
        rows.add(row);
      }
      debug = 7;
      this.data = (Object[][]) rows.toArray(new Object[rows.size()][]);
      debug = 8;
      fireTableChanged(new TableModelEvent(this));
      fireTableStructureChanged();
    }
    catch (NullPointerException e) {
      // Any NullPointerException, including the one thrown above, is replaced by one naming the
      // last stage reached: a null metadata leaves stage 3, giving "Error location: 3".
      throw new NullPointerException("Error location: " + debug);
    }
  }

  public String getColumnName(int i) {
    if (metaData == null) {
      return "";
    }
    else {
      try {
        return metaData.getColumnName(i + 1);
      }
      catch (SQLException ex) {
        return "<unknown>";
      }
    }
  }

  public int getColumnCount() {
    if (metaData == null) {
      return 0;
    }
    else {
      try {
        return metaData.getColumnCount();
      }
      catch (SQLException ex) {
        return 0;
      }
    }
  }

  public int getRowCount() {
    if (data == null) {
      return 0;
    }
    else {
      return data.length;
    }
  }

}
