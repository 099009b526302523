/*
 * Stand-in for the vendor JDBC driver's interface oracle.jdbc.OraclePreparedStatement: the members
 * com.dorbevel.sql.OrclPreparedStatement implements and passes on to the physical statement, which
 * oracle.jdbc.driver.StatementWrapper carries out on a standard JDBC prepared statement.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Declares only part of the driver's real interface, which also has setters such as setINTERVALDS,
 * setBinaryFloat and setBinaryDouble. Code that calls them cannot compile against this stub, and
 * the proxy made over it never receives such a call.
 */
public interface OraclePreparedStatement extends PreparedStatement, OracleStatement
{
  void defineParameterType( int param_index, int type, int max_size ) throws SQLException;
  int getExecuteBatch();
  int sendBatch() throws SQLException;
  void setARRAY( int paramIndex, ARRAY arr ) throws SQLException;
  void setBfile( int paramIndex, BFILE file ) throws SQLException;
  void setBFILE( int paramIndex, BFILE file ) throws SQLException;
  void setBLOB( int paramIndex, BLOB lob ) throws SQLException;
  void setCHAR( int paramIndex, CHAR ch ) throws SQLException;
  void setCLOB( int paramIndex, CLOB lob ) throws SQLException;
  void setCursor( int paramIndex, ResultSet rs ) throws SQLException;
  void setCustomDatum( int paramIndex, CustomDatum x ) throws SQLException;
  void setORAData( int paramIndex, ORAData x ) throws SQLException;
  void setDATE( int paramIndex, DATE date ) throws SQLException;
  void setExecuteBatch( int batchValue ) throws SQLException;
  void setFixedCHAR( int paramIndex, String x ) throws SQLException;
  void setNUMBER( int paramIndex, NUMBER num ) throws SQLException;
  void setOPAQUE( int paramIndex, OPAQUE val ) throws SQLException;
  void setOracleObject( int paramIndex, Datum x ) throws SQLException;
  void setStructDescriptor( int paramIndex, StructDescriptor desc ) throws SQLException;
  void setRAW( int paramIndex, RAW raw ) throws SQLException;
  void setREF( int paramIndex, REF ref ) throws SQLException;
  void setRefType( int paramIndex, REF ref ) throws SQLException;
  void setROWID( int paramIndex, ROWID rowid ) throws SQLException;
  void setSTRUCT( int paramIndex, STRUCT struct ) throws SQLException;
  void setTIMESTAMP( int paramIndex, TIMESTAMP x ) throws SQLException;
  void setTIMESTAMPTZ( int paramIndex, TIMESTAMPTZ x ) throws SQLException;
  void setTIMESTAMPLTZ( int paramIndex, TIMESTAMPLTZ x ) throws SQLException;
  void setCheckBindTypes( boolean flag );
  void setPlsqlIndexTable( int paramIndex, Object arrayData, int maxLen, int curLen, int elemSqlType, int elemMaxLen ) throws SQLException;
  void setFormOfUse( int paramIndex, short formOfUse );
  void setDisableStmtCaching( boolean cache );
  void defineParameterTypeBytes( int param_index, int type, int max_size ) throws SQLException;
  void defineParameterTypeChars( int param_index, int type, int max_size ) throws SQLException;
  void setINTERVALYM( int paramIndex, INTERVALYM x ) throws SQLException;
}
