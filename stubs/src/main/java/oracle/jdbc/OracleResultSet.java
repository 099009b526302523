/*
 * Stand-in for the vendor JDBC driver's interface oracle.jdbc.OracleResultSet: the members
 * com.dorbevel.sql.OrclResultSet and OrclPreparedResultSet implement and pass on to the physical
 * result set, which oracle.jdbc.driver.ResultSetWrapper carries out on a standard JDBC result set.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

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
 * Declares only part of the driver's real interface, which also has getINTERVALDS and updaters for
 * the TIMESTAMP, TIMESTAMPTZ and TIMESTAMPLTZ types. Code that uses those members cannot compile
 * against this stub.
 */
public interface OracleResultSet extends ResultSet
{
  ARRAY getARRAY( int columnIndex ) throws SQLException;
  ARRAY getARRAY( String columnName ) throws SQLException;
  BFILE getBfile( int columnIndex ) throws SQLException;
  BFILE getBFILE( int columnIndex ) throws SQLException;
  BFILE getBfile( String columnName ) throws SQLException;
  BFILE getBFILE( String columnName ) throws SQLException;
  BLOB getBLOB( int columnIndex ) throws SQLException;
  BLOB getBLOB( String columnName ) throws SQLException;
  CHAR getCHAR( int columnIndex ) throws SQLException;
  CHAR getCHAR( String columnName ) throws SQLException;
  CLOB getCLOB( int columnIndex ) throws SQLException;
  CLOB getCLOB( String columnName ) throws SQLException;
  OPAQUE getOPAQUE( int columnIndex ) throws SQLException;
  OPAQUE getOPAQUE( String columnName ) throws SQLException;
  TIMESTAMP getTIMESTAMP( int columnIndex ) throws SQLException;
  TIMESTAMP getTIMESTAMP( String columnName ) throws SQLException;
  TIMESTAMPTZ getTIMESTAMPTZ( int columnIndex ) throws SQLException;
  TIMESTAMPTZ getTIMESTAMPTZ( String columnName ) throws SQLException;
  TIMESTAMPLTZ getTIMESTAMPLTZ( int columnIndex ) throws SQLException;
  TIMESTAMPLTZ getTIMESTAMPLTZ( String columnName ) throws SQLException;
  ResultSet getCursor( int columnIndex ) throws SQLException;
  ResultSet getCursor( String columnName ) throws SQLException;
  CustomDatum getCustomDatum( int columnIndex, CustomDatumFactory factory ) throws SQLException;
  CustomDatum getCustomDatum( String columnName, CustomDatumFactory factory ) throws SQLException;
  ORAData getORAData( int columnIndex, ORADataFactory factory ) throws SQLException;
  ORAData getORAData( String columnName, ORADataFactory factory ) throws SQLException;
  DATE getDATE( int columnIndex ) throws SQLException;
  DATE getDATE( String columnName ) throws SQLException;
  NUMBER getNUMBER( int columnIndex ) throws SQLException;
  NUMBER getNUMBER( String columnName ) throws SQLException;
  Datum getOracleObject( int columnIndex ) throws SQLException;
  Datum getOracleObject( String columnName ) throws SQLException;
  RAW getRAW( int columnIndex ) throws SQLException;
  RAW getRAW( String columnName ) throws SQLException;
  REF getREF( int columnIndex ) throws SQLException;
  REF getREF( String columnName ) throws SQLException;
  ROWID getROWID( int columnIndex ) throws SQLException;
  ROWID getROWID( String columnName ) throws SQLException;
  STRUCT getSTRUCT( int columnIndex ) throws SQLException;
  STRUCT getSTRUCT( String columnName ) throws SQLException;
  void updateARRAY( int columnIndex, ARRAY array ) throws SQLException;
  void updateARRAY( String columnName, ARRAY array ) throws SQLException;
  void updateBfile( int columnIndex, BFILE bfile ) throws SQLException;
  void updateBfile( String columnName, BFILE bfile ) throws SQLException;
  void updateBFILE( int columnIndex, BFILE bfile ) throws SQLException;
  void updateBFILE( String columnName, BFILE bfile ) throws SQLException;
  void updateBLOB( int columnIndex, BLOB blob ) throws SQLException;
  void updateBLOB( String columnName, BLOB blob ) throws SQLException;
  void updateCHAR( int columnIndex, CHAR charValue ) throws SQLException;
  void updateCHAR( String columnName, CHAR charValue ) throws SQLException;
  void updateCLOB( int columnIndex, CLOB clob ) throws SQLException;
  void updateCLOB( String columnName, CLOB clob ) throws SQLException;
  void updateCustomDatum( int columnIndex, CustomDatum customDatum ) throws SQLException;
  void updateCustomDatum( String columnName, CustomDatum customDatum ) throws SQLException;
  void updateORAData( int columnIndex, ORAData oraData ) throws SQLException;
  void updateORAData( String columnName, ORAData oraData ) throws SQLException;
  void updateDATE( int columnIndex, DATE date ) throws SQLException;
  void updateDATE( String columnName, DATE date ) throws SQLException;
  void updateNUMBER( int columnIndex, NUMBER number ) throws SQLException;
  void updateNUMBER( String columnName, NUMBER number ) throws SQLException;
  void updateOracleObject( int columnIndex, Datum datum ) throws SQLException;
  void updateOracleObject( String columnName, Datum datum ) throws SQLException;
  void updateRAW( int columnIndex, RAW raw ) throws SQLException;
  void updateRAW( String columnName, RAW raw ) throws SQLException;
  void updateREF( int columnIndex, REF ref ) throws SQLException;
  void updateREF( String columnName, REF ref ) throws SQLException;
  void updateROWID( int columnIndex, ROWID rowid ) throws SQLException;
  void updateROWID( String columnName, ROWID rowid ) throws SQLException;
  void updateSTRUCT( int columnIndex, STRUCT struct ) throws SQLException;
  void updateSTRUCT( String columnName, STRUCT struct ) throws SQLException;
  /**
   * The real interface pairs these getters with updateINTERVALYM updaters, and this stub has none.
   * An interval column can be read through it but not updated through a vendor updater.
   */
  INTERVALYM getINTERVALYM( int columnIndex ) throws SQLException;
  INTERVALYM getINTERVALYM( String columnName ) throws SQLException;
}
