/*
 * Exposes the Oracle JDBC OracleResultSet interface on top of a wrapped result set by forwarding
 * each Oracle-typed getter and updater to the object returned by getPhysicalResultSet from the
 * FilterResultSet superclass. Each forwarding method fetches that object, casts it to
 * OracleResultSet and calls the method of the same name with the same arguments. Driver
 * SQLExceptions pass through unchanged, and a failed cast becomes an SQLException with the message
 * "Not an OracleResultSet". The statement given at construction is kept only so that intercept can
 * delegate to it. Values come back as the driver's own objects, never wrapped, and the standard
 * updateArray, updateBlob, updateClob and updateRef overloads at the end do nothing.
 */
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
 * Extends FilterResultSet, whose constructor receives the wrapped result set, and implements
 * OracleResultSet, so callers that cast this wrapper to the Oracle interface can still reach the
 * Oracle-only getters and updaters. Apart from the statement reference, it keeps no state of its
 * own.
 */
public class OrclResultSet
  extends FilterResultSet
  implements OracleResultSet
{
  /**
   * The statement this result set belongs to. In this class it is read only by intercept. It is
   * protected, so subclasses can reach the same statement.
   */
  protected OrclStatement statement;
  
  /**
   * Neither argument is checked for null. A null statement shows up only later, as a
   * NullPointerException when intercept runs.
   */
  public OrclResultSet(ResultSet next, OrclStatement statement)
  {
    // The wrapped result set goes to FilterResultSet, which owns it. This class reaches it again
    // only through getPhysicalResultSet.
    super(next);
    this.statement = statement;
  }
  
  /**
   * Adds no logic of its own and hands the call to the owning statement. Any SQLException the
   * statement's intercept throws reaches the caller unchanged.
   */
  protected void intercept()
    throws SQLException
  {
    this.statement.intercept();
  }
  
  /**
   * Every Oracle getter and updater below follows this shape. Fetch the physical result set, cast
   * it, call the same-named method, and translate only a cast failure. For example, if the wrapped
   * object is a plain java.sql.ResultSet from a different driver, the cast fails and the caller
   * gets an SQLException saying "Not an OracleResultSet" instead of an unchecked
   * ClassCastException.
   */
  public ARRAY getARRAY(int columnIndex)
    throws SQLException
  {
    try
    {
      // The physical result set is fetched again on every call rather than cached in a field. Each
      // call therefore works on whatever getPhysicalResultSet returns at that moment.
      ResultSet rs = super.getPhysicalResultSet();
      // The cast is checked only at run time. A ClassCastException thrown from inside the driver's
      // own getARRAY would also land in the handler below and be reported with the same message.
      return ((OracleResultSet)rs).getARRAY(columnIndex);
    }
    catch (SQLException e)
    {
      // Rethrowing the same object keeps the driver's SQLState, vendor code and stack trace, for
      // instance for a column index outside 1 to the column count. The two catch clauses cover
      // unrelated exception types, so their order does not matter.
      throw e;
    }
    catch (ClassCastException e)
    {
      // The new SQLException carries only this message. It has no SQLState, and the
      // ClassCastException is not attached as its cause.
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The name overload works exactly like the index overload. Matching the column name is left to
   * the driver, and the wrapper does no name-to-index mapping of its own.
   */
  public ARRAY getARRAY(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getARRAY(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Mixed-case spelling. It forwards to the driver's getBfile, not getBFILE, so whether the two
   * spellings behave alike is decided by the driver, not here.
   */
  public BFILE getBfile(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getBfile(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Upper-case spelling. It forwards to the driver's getBFILE with the same index, independently
   * of getBfile above.
   */
  public BFILE getBFILE(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getBFILE(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form of the mixed-case spelling. It forwards to the driver's getBfile(String).
   */
  public BFILE getBfile(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getBfile(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form of the upper-case spelling. It forwards to the driver's getBFILE(String).
   */
  public BFILE getBFILE(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getBFILE(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Returns the driver's BLOB object as is. Reads and writes on it go straight to the driver and
   * do not pass through this wrapper.
   */
  public BLOB getBLOB(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getBLOB(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Same forwarding as the index form. The column name is resolved by the driver.
   */
  public BLOB getBLOB(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getBLOB(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The CHAR value comes from the driver unchanged. Any character-set handling is the driver's,
   * not this wrapper's.
   */
  public CHAR getCHAR(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getCHAR(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public CHAR getCHAR(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getCHAR(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * As with getBLOB, the returned CLOB is the driver's object and is not wrapped.
   */
  public CLOB getCLOB(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getCLOB(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public CLOB getCLOB(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getCLOB(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The OPAQUE value is passed back exactly as the driver builds it.
   */
  public OPAQUE getOPAQUE(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getOPAQUE(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public OPAQUE getOPAQUE(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getOPAQUE(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Each timestamp variant has its own getter. None of them converts between plain, time-zone and
   * local-time-zone forms here; the driver decides what each returns for a given column.
   */
  public TIMESTAMP getTIMESTAMP(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getTIMESTAMP(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public TIMESTAMP getTIMESTAMP(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getTIMESTAMP(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Time-zone variant. It is forwarded without conversion, like the plain TIMESTAMP getter.
   */
  public TIMESTAMPTZ getTIMESTAMPTZ(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getTIMESTAMPTZ(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public TIMESTAMPTZ getTIMESTAMPTZ(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getTIMESTAMPTZ(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Local-time-zone variant. Any session time-zone handling happens in the driver, not in this
   * wrapper.
   */
  public TIMESTAMPLTZ getTIMESTAMPLTZ(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getTIMESTAMPLTZ(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public TIMESTAMPLTZ getTIMESTAMPLTZ(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getTIMESTAMPLTZ(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The nested result set is returned straight from the driver and is not wrapped in an
   * OrclResultSet. It has no link to the statement field, and casting it to OrclResultSet fails.
   */
  public ResultSet getCursor(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getCursor(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form. The nested result set is likewise returned unwrapped.
   */
  public ResultSet getCursor(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getCursor(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The factory is handed to the driver unchanged, and the driver uses it to build the returned
   * object. What happens with a null factory is up to the driver.
   */
  public CustomDatum getCustomDatum(int columnIndex, CustomDatumFactory factory)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getCustomDatum(columnIndex, factory);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Same as the index form, with the column chosen by name.
   */
  public CustomDatum getCustomDatum(String columnName, CustomDatumFactory factory)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getCustomDatum(columnName, factory);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Like getCustomDatum, but for the ORAData and ORADataFactory pair. The factory passes through
   * untouched.
   */
  public ORAData getORAData(int columnIndex, ORADataFactory factory)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getORAData(columnIndex, factory);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form. The factory is passed on as is.
   */
  public ORAData getORAData(String columnName, ORADataFactory factory)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getORAData(columnName, factory);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Returns the driver's DATE object rather than a java.sql.Date, so no conversion to standard
   * JDBC types happens in this wrapper.
   */
  public DATE getDATE(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getDATE(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public DATE getDATE(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getDATE(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Returns the driver's NUMBER object. Any conversion to int, long or BigDecimal is left to the
   * caller.
   */
  public NUMBER getNUMBER(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getNUMBER(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public NUMBER getNUMBER(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getNUMBER(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The declared return type is the general Datum superclass. Callers must test the actual
   * subclass, for example NUMBER or CHAR, before using type-specific methods.
   */
  public Datum getOracleObject(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getOracleObject(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form, with the same Datum return type.
   */
  public Datum getOracleObject(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getOracleObject(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The RAW value comes back from the driver unchanged.
   */
  public RAW getRAW(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getRAW(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public RAW getRAW(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getRAW(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Returns the driver's REF. Dereferencing it is done on that object, not through this wrapper.
   */
  public REF getREF(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getREF(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public REF getREF(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getREF(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The ROWID is returned as the driver's object.
   */
  public ROWID getROWID(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getROWID(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public ROWID getROWID(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getROWID(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The STRUCT is returned as the driver's object. Its attributes are read through that object
   * directly.
   */
  public STRUCT getSTRUCT(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getSTRUCT(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  public STRUCT getSTRUCT(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getSTRUCT(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Updaters use the same fetch, cast and translate shape as the getters but return nothing. Under
   * JDBC updater rules the value is staged on the driver's current row, and the driver rejects the
   * call if its result set is not updatable.
   */
  public void updateARRAY(int columnIndex, ARRAY array)
    throws SQLException
  {
    try
    {
      // The cast on the next line is what can fail. When it does, nothing is staged, and the
      // caller gets the "Not an OracleResultSet" SQLException.
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateARRAY(columnIndex, array);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based updater. The driver resolves the column name, and an unknown name surfaces as the
   * driver's SQLException.
   */
  public void updateARRAY(String columnName, ARRAY array)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateARRAY(columnName, array);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Mixed-case spelling. It forwards to the driver's updateBfile, separate from updateBFILE below.
   */
  public void updateBfile(int columnIndex, BFILE bfile)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateBfile(columnIndex, bfile);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form of the mixed-case spelling.
   */
  public void updateBfile(String columnName, BFILE bfile)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateBfile(columnName, bfile);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Upper-case spelling. It forwards to the driver's updateBFILE with the same arguments.
   */
  public void updateBFILE(int columnIndex, BFILE bfile)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateBFILE(columnIndex, bfile);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form of the upper-case spelling.
   */
  public void updateBFILE(String columnName, BFILE bfile)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateBFILE(columnName, bfile);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The BLOB argument is passed to the driver as is. How a null value is treated is decided there.
   */
  public void updateBLOB(int columnIndex, BLOB blob)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateBLOB(columnIndex, blob);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Same as the index form, with the column given by name.
   */
  public void updateBLOB(String columnName, BLOB blob)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateBLOB(columnName, blob);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The CHAR value goes to the driver without any character-set conversion here.
   */
  public void updateCHAR(int columnIndex, CHAR charValue)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateCHAR(columnIndex, charValue);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form, forwarding the CHAR unchanged.
   */
  public void updateCHAR(String columnName, CHAR charValue)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateCHAR(columnName, charValue);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The CLOB argument is handed to the driver as is.
   */
  public void updateCLOB(int columnIndex, CLOB clob)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateCLOB(columnIndex, clob);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based CLOB updater, forwarding unchanged.
   */
  public void updateCLOB(String columnName, CLOB clob)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateCLOB(columnName, clob);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The CustomDatum is passed through. Converting it to a database value is the driver's job.
   */
  public void updateCustomDatum(int columnIndex, CustomDatum customDatum)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateCustomDatum(columnIndex, customDatum);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form of the CustomDatum updater.
   */
  public void updateCustomDatum(String columnName, CustomDatum customDatum)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateCustomDatum(columnName, customDatum);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Works like updateCustomDatum, but takes an ORAData.
   */
  public void updateORAData(int columnIndex, ORAData oraData)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateORAData(columnIndex, oraData);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form of the ORAData updater.
   */
  public void updateORAData(String columnName, ORAData oraData)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateORAData(columnName, oraData);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Stages the driver's DATE type directly. No java.sql.Date conversion takes place in this
   * wrapper.
   */
  public void updateDATE(int columnIndex, DATE date)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateDATE(columnIndex, date);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based DATE updater.
   */
  public void updateDATE(String columnName, DATE date)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateDATE(columnName, date);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The NUMBER value is forwarded unchanged. Range or precision errors for the column come from
   * the driver.
   */
  public void updateNUMBER(int columnIndex, NUMBER number)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateNUMBER(columnIndex, number);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based NUMBER updater.
   */
  public void updateNUMBER(String columnName, NUMBER number)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateNUMBER(columnName, number);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Accepts any Datum subclass. Whether it fits the column's type is checked by the driver, not
   * here.
   */
  public void updateOracleObject(int columnIndex, Datum datum)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateOracleObject(columnIndex, datum);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form of updateOracleObject.
   */
  public void updateOracleObject(String columnName, Datum datum)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateOracleObject(columnName, datum);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The RAW value is forwarded as given.
   */
  public void updateRAW(int columnIndex, RAW raw)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateRAW(columnIndex, raw);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based RAW updater.
   */
  public void updateRAW(String columnName, RAW raw)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateRAW(columnName, raw);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The REF value is forwarded to the driver without checks.
   */
  public void updateREF(int columnIndex, REF ref)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateREF(columnIndex, ref);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based REF updater.
   */
  public void updateREF(String columnName, REF ref)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateREF(columnName, ref);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The ROWID value is staged through the driver unchanged.
   */
  public void updateROWID(int columnIndex, ROWID rowid)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateROWID(columnIndex, rowid);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based ROWID updater.
   */
  public void updateROWID(String columnName, ROWID rowid)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateROWID(columnName, rowid);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * The STRUCT value is forwarded as given. Matching its type to the column is left to the driver.
   */
  public void updateSTRUCT(int columnIndex, STRUCT struct)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateSTRUCT(columnIndex, struct);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based STRUCT updater.
   */
  public void updateSTRUCT(String columnName, STRUCT struct)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      ((OracleResultSet)rs).updateSTRUCT(columnName, struct);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Returns the driver's INTERVALYM value. It is not converted to any standard JDBC or Java time
   * type here.
   */
  public INTERVALYM getINTERVALYM(int columnIndex)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getINTERVALYM(columnIndex);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  /**
   * Name-based form of the INTERVALYM getter.
   */
  public INTERVALYM getINTERVALYM(String columnName)
    throws SQLException
  {
    try
    {
      ResultSet rs = super.getPhysicalResultSet();
      return ((OracleResultSet)rs).getINTERVALYM(columnName);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleResultSet");
    }
  }
  
  // The following standard JDBC updaters are no-ops and ignore their arguments.
  public void updateArray(int columnIndex, Array x)
  {}
  
  /**
   * Unlike updateARRAY, this overload never calls getPhysicalResultSet. It returns normally,
   * declares no SQLException, and leaves the driver's current row unchanged.
   */
  public void updateArray(String columnName, Array x) {}
  
  /**
   * Returns without contacting the wrapped result set. The Oracle-typed updateBLOB is the overload
   * that forwards.
   */
  public void updateBlob(int columnIndex, Blob x) {}
  
  public void updateBlob(String columnName, Blob x) {}
  
  /**
   * Returns without effect. The Oracle-typed updateCLOB is the one that reaches the driver.
   */
  public void updateClob(int columnIndex, Clob x) {}
  
  public void updateClob(String columnName, Clob x) {}
  
  /**
   * Returns without effect. The Oracle-typed updateREF is the one that reaches the driver.
   */
  public void updateRef(int columnIndex, Ref x) {}
  
  public void updateRef(String columnName, Ref x) {}
}
