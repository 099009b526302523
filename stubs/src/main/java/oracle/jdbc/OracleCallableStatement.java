/*
 * Stand-in for the vendor JDBC driver's interface oracle.jdbc.OracleCallableStatement: the members
 * com.dorbevel.sql.OrclCallableStatement implements and passes on to the physical statement, which
 * oracle.jdbc.driver.StatementWrapper carries out on a standard JDBC callable statement.
 */
package oracle.jdbc;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatumFactory;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORADataFactory;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Declares only part of the driver's real interface, which also has members such as getINTERVALDS
 * and the by-name setters. Code that calls those members cannot compile against this stub.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  ARRAY getARRAY( int paramIndex ) throws SQLException;
  InputStream getAsciiStream( int paramIndex ) throws SQLException;
  BFILE getBFILE( int paramIndex ) throws SQLException;
  BLOB getBLOB( int paramIndex ) throws SQLException;
  InputStream getBinaryStream( int paramIndex ) throws SQLException;
  CHAR getCHAR( int paramIndex ) throws SQLException;
  CLOB getCLOB( int paramIndex ) throws SQLException;
  ResultSet getCursor( int i ) throws SQLException;
  Object getCustomDatum( int paramIndex, CustomDatumFactory factory ) throws SQLException;
  DATE getDATE( int paramIndex ) throws SQLException;
  NUMBER getNUMBER( int paramIndex ) throws SQLException;
  OPAQUE getOPAQUE( int paramIndex ) throws SQLException;
  Object getORAData( int paramIndex, ORADataFactory factory ) throws SQLException;
  Datum getOracleObject( int i ) throws SQLException;
  Datum[] getOraclePlsqlIndexTable( int i ) throws SQLException;
  Object getPlsqlIndexTable( int i ) throws SQLException;
  Object getPlsqlIndexTable( int i, Class class1 ) throws SQLException;
  RAW getRAW( int i ) throws SQLException;
  REF getREF( int i ) throws SQLException;
  ROWID getROWID( int i ) throws SQLException;
  STRUCT getSTRUCT( int i ) throws SQLException;
  TIMESTAMP getTIMESTAMP( int i ) throws SQLException;
  TIMESTAMPLTZ getTIMESTAMPLTZ( int i ) throws SQLException;
  TIMESTAMPTZ getTIMESTAMPTZ( int i ) throws SQLException;
  InputStream getUnicodeStream( int paramIndex ) throws SQLException;
  void registerIndexTableOutParameter( int paramIndex, int dumbArrayMaxLength, int elemInternalType, int elemMaxLength ) throws SQLException;
  void registerOutParameter( int paramIndex, int sqlType, int scale, int length ) throws SQLException;
  INTERVALYM getINTERVALYM( int paramIndex ) throws SQLException;
  void registerOutParameterBytes( int paramIndex, int internalType, int scale, int maxLength ) throws SQLException;
  void registerOutParameterChars( int paramIndex, int internalType, int scale, int maxLength ) throws SQLException;
}
