package com.dorbevel.server.ejb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Stores a container-managed field in columns of its own choosing, in place of the container's
 * mapping of the field's type. The generated code reads the field with get and binds it with set.
 */
public interface FieldPersistenceManager
{
  /**
   * The columns of the field, name to SQL type; the first is the one set binds.
   */
  public Map getColumns();

  /**
   * The field's value from the current row.
   */
  public Object get( ResultSet set )
    throws SQLException;

  /**
   * Binds the field's value at the given position of the statement.
   */
  public void set( PreparedStatement statement, int position, Object value )
    throws SQLException;
}
