/*
 * Stand-in for the vendor JDBC driver's internal connection interface
 * oracle.jdbc.internal.OracleConnection: the members com.dorbevel.sql.OrclCMTConnection implements
 * and passes on to the physical connection. oracle.jdbc.driver.ConnectionWrapper carries them out
 * on a standard JDBC connection; those it has nothing to carry out with throw
 * SQLFeatureNotSupportedException (UnsupportedOperationException where no SQLException is declared).
 */
package oracle.jdbc.internal;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OracleOCIFailover;
import oracle.sql.BfileDBAccess;
import oracle.sql.BlobDBAccess;
import oracle.sql.ClobDBAccess;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
  void archive( int mode, int aseq, String acstext ) throws SQLException;
  boolean getAutoClose() throws SQLException;
  int getDefaultExecuteBatch();
  int getDefaultRowPrefetch();
  Object getDescriptor( String sql_name );
  boolean getIncludeSynonyms();
  boolean getRestrictGetTables();
  Object getJavaObject( String sql_name ) throws SQLException;
  boolean getRemarksReporting();
  String getSQLType( Object object ) throws SQLException;
  int getStmtCacheSize();
  short getStructAttrCsId() throws SQLException;
  boolean getUsingXAFlag();
  boolean getXAErrorFlag();
  int pingDatabase( int timeOutInSeconds ) throws SQLException;
  void putDescriptor( String sql_name, Object desc ) throws SQLException;
  void registerSQLType( String sql_name, Class java_class ) throws SQLException;
  void registerSQLType( String sql_name, String java_class_name ) throws SQLException;
  void setAutoClose( boolean on ) throws SQLException;
  void setDefaultExecuteBatch( int batch ) throws SQLException;
  void setDefaultRowPrefetch( int value ) throws SQLException;
  void setIncludeSynonyms( boolean synonyms );
  void setRestrictGetTables( boolean restrict );
  void setStmtCacheSize( int size, boolean clearMetaData ) throws SQLException;
  void setUsingXAFlag( boolean value );
  void setXAErrorFlag( boolean value );
  void shutdown( int mode ) throws SQLException;
  void startup( String startup_str, int mode ) throws SQLException;
  void setCreateStatementAsRefCursor( boolean refCursor );
  boolean getCreateStatementAsRefCursor();
  void setSessionTimeZone( String regionName ) throws SQLException;
  String getSessionTimeZone();
  void assertComplete() throws SQLException;
  boolean getSynchronousMode();
  void setSynchronousMode( boolean isSynchronous );
  void registerApiDescription( String apiName, short major, short minor, String className );
  Object openJoltConnection( String apiName, short major, short minor );
  void registerTAFCallback( OracleOCIFailover oracleOCIFailover, Object o ) throws SQLException;
  Statement createStatementWithKey( String key ) throws SQLException;
  PreparedStatement prepareStatementWithKey( String key ) throws SQLException;
  CallableStatement prepareCallWithKey( String key ) throws SQLException;
  Properties getDBAccessProperties() throws SQLException;
  short getVersionNumber() throws SQLException;
  String getDatabaseProductVersion() throws SQLException;
  String getURL() throws SQLException;
  void trace( String message );
  Map getJavaObjectTypeMap();
  void setJavaObjectTypeMap( Map map );
  BfileDBAccess createBfileDBAccess() throws SQLException;
  BlobDBAccess createBlobDBAccess() throws SQLException;
  ClobDBAccess createClobDBAccess() throws SQLException;
  void setDefaultFixedString( boolean fixedString );
  boolean getDefaultFixedString();
  void setRemarksReporting( boolean flag );
  void cancel() throws SQLException;
  void setDataSizeUnits( String size ) throws SQLException;
  oracle.jdbc.OracleConnection unwrap();
}
