package com.dorbevel.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Wraps a <code>ResultSet</code> belonging to an <code>OrclPreparedStatement</code>
 * and forwards the Oracle specific accessors to the underlying
 * <code>OracleResultSet</code>.
 */

public class OrclPreparedResultSet
extends FilterResultSet
implements OracleResultSet
{
	/**
	 * The owning statement; intercept() delegates to it.
	 */
	protected OrclPreparedStatement statement;
  	
  	/**
  	 * Neither argument is checked here. With a null statement, intercept() throws
  	 * NullPointerException instead of an SQLException.
  	 */
  	public OrclPreparedResultSet(ResultSet resultSet, OrclPreparedStatement statement)
  	{
		super(resultSet);
		this.statement = statement;
  	}

	/**
	 * Hands the check to the owning statement, so this result set follows the same rule as the
	 * statement. Any SQLException the statement throws reaches the caller unchanged.
	 */
	protected void intercept()
	throws SQLException
	{
		statement.intercept();
	}

  /**
   * Returns an ARRAY object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public ARRAY getARRAY(int columnIndex)
  throws SQLException
  {
    // Every Oracle-specific getter and updater in this class follows the same steps. It fetches
    // the physical result set, casts it to OracleResultSet, and calls the driver method of the
    // same name with the same arguments. Column indexes are passed through untouched, so they are
    // 1-based as in JDBC, and only the driver checks their range.
    try
    {
      // The physical result set is looked up on every call and never cached in this class. The
      // cast below is therefore checked again on each call.
      ResultSet resultSet = super.getPhysicalResultSet();
      // If the physical result set does not implement OracleResultSet, the cast fails before any
      // column is read, and control goes to the ClassCastException handler below.
      return ((OracleResultSet)resultSet).getARRAY(columnIndex);
    }
    catch(SQLException e)
    {
      // Driver errors are rethrown as the same object, so their message, SQL state and vendor
      // error code reach the caller unchanged.
      throw e;
    }
    catch(ClassCastException e)
    {
      // The caller sees a plain SQLException with this message, so callers that handle only
      // SQLException need no extra catch. A ClassCastException thrown from inside the driver call
      // is turned into this same message too. Every method in this class shares this handler.
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an ARRAY object.
   *
   * @throws SQLException
   */

  public ARRAY getARRAY(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      // The column name is resolved by the driver, not by this class. Under JDBC, column labels
      // are matched without regard to case.
      return ((OracleResultSet)resultSet).getARRAY(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a BFILE object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public BFILE getBfile(int columnIndex)
  throws SQLException
  {
    // The getBfile and getBFILE spellings each forward to the driver method of the same spelling,
    // and neither calls the other. A change to one must be copied to the other by hand.
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getBfile(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle BFILE.
   *
   * @throws SQLException
   */

  public BFILE getBFILE(int columnIndex)
  throws SQLException
  {
    // This is the second spelling, kept separate from getBfile above; it follows the same
    // forwarding pattern.
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getBFILE(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the BFILE object that is associated to the specified column.
   *
   * @throws SQLException
   */

  public BFILE getBfile(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getBfile(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle BFILE.
   *
   * @throws SQLException
   */

  public BFILE getBFILE(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getBFILE(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a BLOB object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public BLOB getBLOB(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getBLOB(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Oracle BLOB.
   *
   * @throws SQLException
   */

  public BLOB getBLOB(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getBLOB(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a CHAR object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public CHAR getCHAR(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getCHAR(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Oracle oracle.sql.CHAR.
   *
   * @throws SQLException
   */

  public CHAR getCHAR(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getCHAR(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a CLOB object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public CLOB getCLOB(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getCLOB(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Oracle CLOB.
   *
   * @throws SQLException
   */

  public CLOB getCLOB(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getCLOB(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a OPAQUE object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public OPAQUE getOPAQUE(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getOPAQUE(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Oracle OPAQUE.
   *
   * @throws SQLException
   */

  public OPAQUE getOPAQUE(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getOPAQUE(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle TIMESTAMP.
   *
   * @throws SQLException
   */

  public TIMESTAMP getTIMESTAMP(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getTIMESTAMP(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle TIMESTAMP as an oracle.sql.TIMESTAMP.
   *
   * @throws SQLException
   */

  public TIMESTAMP getTIMESTAMP(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getTIMESTAMP(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle TIMESTAMPTZ.
   *
   * @throws SQLException
   */

  public TIMESTAMPTZ getTIMESTAMPTZ(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getTIMESTAMPTZ(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle TIMESTAMPTZ as an oracle.sql.TIMESTAMPTZ.
   *
   * @throws SQLException
   */

  public TIMESTAMPTZ getTIMESTAMPTZ(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getTIMESTAMPTZ(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle TIMESTAMPLTZ.
   *
   * @throws SQLException
   */

  public TIMESTAMPLTZ getTIMESTAMPLTZ(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getTIMESTAMPLTZ(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle TIMESTAMPLTZ as an oracle.sql.TIMESTAMPLTZ.
   *
   * @throws SQLException
   */

  public TIMESTAMPLTZ getTIMESTAMPLTZ(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getTIMESTAMPLTZ(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a ResultSet that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public ResultSet getCursor(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      // The cursor is returned exactly as the driver gives it and is not wrapped in
      // OrclPreparedResultSet. Calls on that nested result set therefore go straight to the driver
      // and do not pass through this class or its statement.
      return ((OracleResultSet)resultSet).getCursor(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Oracle cursor.
   *
   * @throws SQLException
   */

  public ResultSet getCursor(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      // The same applies here: the nested cursor found by column name is handed back unwrapped.
      return ((OracleResultSet)resultSet).getCursor(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a CustomDatum object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public CustomDatum getCustomDatum(int columnIndex, CustomDatumFactory factory)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      // The factory is passed to the driver as given and is not checked for null here. The
      // returned object is whatever that factory builds from the column value.
      return ((OracleResultSet)resultSet).getCustomDatum(columnIndex, factory);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Object
   * that is an instance of the Java class that implements
   * the CustomDatum interface.
   *
   * @throws SQLException
   */

  public CustomDatum getCustomDatum(String columnName, CustomDatumFactory factory)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      // The factory is passed through by column name in the same way, with no check in this
      // method.
      return ((OracleResultSet)resultSet).getCustomDatum(columnName, factory);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a ORAData object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public ORAData getORAData(int columnIndex, ORADataFactory factory)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      // The ORAData factory is forwarded unchanged. The type of the result depends only on that
      // factory and the driver.
      return ((OracleResultSet)resultSet).getORAData(columnIndex, factory);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Object
   * that is an instance of the Java class that implements
   * the ORAData interface.
   *
   * @throws SQLException
   */

  public ORAData getORAData(String columnName, ORADataFactory factory)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getORAData(columnName, factory);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves an Oracle DATE.
   *
   * @throws SQLException
   */

  public DATE getDATE(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getDATE(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row
   * as an oracle.sql.DATE.
   *
   * @throws SQLException
   */

  public DATE getDATE(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getDATE(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns an Oracle NUMBER.
   *
   * @throws SQLException
   */

  public NUMBER getNUMBER(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getNUMBER(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row
   * as an oracle.sql.NUMBER.
   *
   * @throws SQLException
   */

  public NUMBER getNUMBER(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getNUMBER(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a Datum that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public Datum getOracleObject(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      // The result is whatever oracle.sql Datum subclass the driver chooses for the column's SQL
      // type. Callers need an instanceof test before narrowing the type.
      return ((OracleResultSet)resultSet).getOracleObject(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as a
   * oracle.sql.* object.
   *
   * @throws SQLException
   */

  public Datum getOracleObject(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getOracleObject(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a RAW object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public RAW getRAW(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getRAW(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Oracle RAW.
   *
   * @throws SQLException
   */

  public RAW getRAW(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getRAW(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a REF object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public REF getREF(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getREF(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an Oracle REF.
   *
   * @throws SQLException
   */

  public REF getREF(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getREF(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a ROWID object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public ROWID getROWID(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getROWID(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an oracle.sql.ROWID.
   *
   * @throws SQLException
   */

  public ROWID getROWID(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getROWID(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Returns a STRUCT object that is mapped to the specified column.
   *
   * @throws SQLException
   */

  public STRUCT getSTRUCT(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getSTRUCT(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the value of a column in the current row as an oracle.sql.STRUCT object.
   * Use this method to read any user-defined
   * SQL structured or object type.
   *
   * @throws SQLException
   */

  public STRUCT getSTRUCT(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getSTRUCT(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with an ARRAY value.
   *
   * @throws SQLException
   */

  public void updateARRAY(int columnIndex, ARRAY x)
  throws SQLException
  {
    // Updates go straight to the physical result set, and this wrapper keeps no copy of the new
    // value. Under JDBC, the database row changes only when updateRow or insertRow is later called
    // on the cursor.
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateARRAY(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with an ARRAY value.
   *
   * @throws SQLException
   */

  public void updateARRAY(String columnName, ARRAY x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateARRAY(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with an BFILE value.
   *
   * @throws SQLException
   */

  public void updateBfile(int columnIndex, BFILE x)
  throws SQLException
  {
    // updateBfile and updateBFILE forward separately to their own driver methods. Keep both in
    // step when changing either one.
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateBfile(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with an BFILE value.
   *
   * @throws SQLException
   */

  public void updateBfile(String columnName, BFILE x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateBfile(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with an BFILE value.
   *
   * @throws SQLException
   */

  public void updateBFILE(int columnIndex, BFILE x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateBFILE(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with an BFILE value.
   *
   * @throws SQLException
   */

  public void updateBFILE(String columnName, BFILE x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateBFILE(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a BLOB value.
   *
   * @throws SQLException
   */

  public void updateBLOB(int columnIndex, BLOB x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateBLOB(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a BLOB value.
   *
   * @throws SQLException
   */

  public void updateBLOB(String columnName, BLOB x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateBLOB(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a CHAR value.
   *
   * @throws SQLException
   */

  public void updateCHAR(int columnIndex, CHAR x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateCHAR(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a oracle.sql.CHAR value.
   *
   * @throws SQLException
   */

  public void updateCHAR(String columnName, CHAR x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateCHAR(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a CLOB value.
   *
   * @throws SQLException
   */

  public void updateCLOB(int columnIndex, CLOB x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateCLOB(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a CLOB value.
   *
   * @throws SQLException
   */

  public void updateCLOB(String columnName, CLOB x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateCLOB(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a CustomDatum value.
   *
   * @throws SQLException
   */

  public void updateCustomDatum(int columnIndex, CustomDatum x)
  throws SQLException
  {
    try
    {
      // The CustomDatum value is handed to the driver as is. Turning it into a database value is
      // left entirely to the driver.
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateCustomDatum(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a CustomDatum value.
   *
   * @throws SQLException
   */

  public void updateCustomDatum(String columnName, CustomDatum x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateCustomDatum(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a ORAData value.
   *
   * @throws SQLException
   */

  public void updateORAData(int columnIndex, ORAData x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateORAData(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a ORAData value.
   *
   * @throws SQLException
   */

  public void updateORAData(String columnName, ORAData x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateORAData(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a DATE value.
   *
   * @throws SQLException
   */

  public void updateDATE(int columnIndex, DATE x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateDATE(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a oracle.sql.DATE value.
   *
   * @throws SQLException
   */

  public void updateDATE(String columnName, DATE x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateDATE(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a NUMBER value.
   *
   * @throws SQLException
   */

  public void updateNUMBER(int columnIndex, NUMBER x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateNUMBER(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a oracle.sql.NUMBER value.
   *
   * @throws SQLException
   */

  public void updateNUMBER(String columnName, NUMBER x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateNUMBER(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a Datum value.
   *
   * @throws SQLException
   */

  public void updateOracleObject(int columnIndex, Datum x)
  throws SQLException
  {
    try
    {
      // Any Datum subclass is accepted here. Whether it fits the column's SQL type is decided by
      // the driver, which reports a mismatch as an SQLException.
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateOracleObject(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a Datum value.
   *
   * @throws SQLException
   */

  public void updateOracleObject(String columnName, Datum x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateOracleObject(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a RAW value.
   *
   * @throws SQLException
   */

  public void updateRAW(int columnIndex, RAW x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateRAW(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a RAW value.
   *
   * @throws SQLException
   */

  public void updateRAW(String columnName, RAW x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateRAW(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a REF value.
   *
   * @throws SQLException
   */

  public void updateREF(int columnIndex, REF x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateREF(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a REF value.
   *
   * @throws SQLException
   */

  public void updateREF(String columnName, REF x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateREF(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a ROWID value.
   *
   * @throws SQLException
   */

  public void updateROWID(int columnIndex, ROWID x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateROWID(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a ROWID value.
   *
   * @throws SQLException
   */

  public void updateROWID(String columnName, ROWID x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateROWID(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a STRUCT value.
   *
   * @throws SQLException
   */

  public void updateSTRUCT(int columnIndex, STRUCT x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateSTRUCT(columnIndex, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Updates the column value with a STRUCT value.
   *
   * @throws SQLException
   */

  public void updateSTRUCT(String columnName, STRUCT x)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      ((OracleResultSet)resultSet).updateSTRUCT(columnName, x);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * Retrieves the column as an oracle.sql.INTERVALYM, a year-to-month interval. It uses the same
   * fetch-cast-forward steps and the same error handling as the other getters.
   */
  public INTERVALYM getINTERVALYM(int columnIndex)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getINTERVALYM(columnIndex);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  /**
   * The column-name form of getINTERVALYM, with the same forwarding and error handling.
   */
  public INTERVALYM getINTERVALYM(String columnName)
  throws SQLException
  {
    try
    {
      ResultSet resultSet = super.getPhysicalResultSet();
      return ((OracleResultSet)resultSet).getINTERVALYM(columnName);
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }

  // -- Not implemented --
  public void updateArray(int columnIndex, Array array)
  {
  }

  public void updateArray(String columnName, Array array)
  {
  }

  public void updateBlob(int columnIndex, Blob blob)
  {
  }

  public void updateBlob(String columnName, Blob blob)
  {
  }

  public void updateClob(int columnIndex, Clob clob)
  {
  }

  public void updateClob(String columnName, Clob clob)
  {
  }

  public void updateRef(int columnIndex, Ref ref)
  {
  }

  public void updateRef(String columnName, Ref ref)
  {
  }
}
