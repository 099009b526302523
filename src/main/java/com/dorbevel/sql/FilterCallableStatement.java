/*
 * Passes each CallableStatement method defined here to a wrapped statement through one private
 * forward helper: it runs intercept first, then makes the call, and hands any SQLException to
 * handleSQLException before rethrowing it. The wrapped statement is held twice, by the superclass
 * and in the statement field. The constructor sets that field after super returns, and the lambda
 * in each method reads it only when forward invokes it. Value-returning methods use the generic
 * forward, and void ones use the VoidCall form, which adapts them to it. Wrappers can nest, and
 * getPhysicalCallableStatement walks the chain down to the innermost statement that is not a
 * FilterCallableStatement.
 */
package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps another callable statement the way FilterPreparedStatement wraps a prepared one: every
 * call runs intercept, goes to the wrapped statement, and a database error goes to the filter
 * connection before the caller sees it.
 */
public class FilterCallableStatement extends FilterPreparedStatement implements CallableStatement
{
  /**
   * The same object that is passed to super, kept with the CallableStatement type.
   */
  protected CallableStatement statement;

  /**
   * backEndCallableStatement may itself be a FilterCallableStatement, which builds a chain of
   * wrappers that getPhysicalCallableStatement unwinds one layer at a time.
   */
  public FilterCallableStatement( FilterConnection connection, CallableStatement backEndCallableStatement )
  {
    super( connection, backEndCallableStatement );
    // Set only after super returns, so none of the CallableStatement methods below may be reached
    // from the superclass constructor, where statement would still be null.
    statement = backEndCallableStatement;
  }

  /**
   * The CallableStatement in the innermost FilterCallableStatement.
   */
  protected CallableStatement getPhysicalCallableStatement() throws SQLException
  {
    // Runs on every layer as the recursion descends. For A wrapping B wrapping a driver statement
    // D, A's intercept runs, then B's, and then D is returned unchanged.
    intercept();
    // Only a FilterCallableStatement is unwrapped. Any other wrapper type ends the walk and is
    // itself returned as the physical statement.
    if ( statement instanceof FilterCallableStatement )
      return ( (FilterCallableStatement) statement ).getPhysicalCallableStatement();
    return statement;
  }

  /**
   * Holds the one sequence every forwarded call shares. Because intercept runs before the wrapped
   * statement is touched, a throwing intercept keeps the call from ever reaching it.
   */
  private <T> T forward( FilterConnection.Call<T> call ) throws SQLException
  {
    intercept();
    try
    {
      // The lambda reads the statement field now, after intercept, not when the calling method
      // built it.
      return call.call();
    }
    catch ( SQLException e )
    {
      // When the wrapped statement is itself a FilterCallableStatement, its own forward has
      // already passed the error to its handler and rethrown it. In a chain, an error therefore
      // passes through each layer's handler in turn, innermost first.
      handleSQLException( e );
      // Reached only if handleSQLException returns normally. Rethrowing the original keeps the
      // error from being swallowed, and it also satisfies the compiler, since this path has no
      // value to return.
      throw e;
    }
  }

  /**
   * Void calls get the same intercept-then-handle sequence by being wrapped in a Call that returns
   * null, which is then discarded.
   */
  private void forward( FilterConnection.VoidCall call ) throws SQLException
  {
    // The block body returns a value, so the lambda is value-compatible only and binds to the
    // generic overload rather than back to this one.
    forward( () ->
    {
      call.call();
      return null;
    } );
  }

  public Array getArray( String parameterName ) throws SQLException
  {
    // Expression lambdas such as this one fit both overloads, but the generic Call form is chosen
    // because its return type is not void, which lets the result be returned.
    return forward( () -> statement.getArray( parameterName ) );
  }

  public Array getArray( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getArray( parameterIndex ) );
  }

  public BigDecimal getBigDecimal( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getBigDecimal( parameterName ) );
  }

  public BigDecimal getBigDecimal( int parameterIndex, int scale ) throws SQLException
  {
    // scale goes to the wrapped statement unchanged; this wrapper does no rounding of its own.
    return forward( () -> statement.getBigDecimal( parameterIndex, scale ) );
  }

  public BigDecimal getBigDecimal( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getBigDecimal( parameterIndex ) );
  }

  public Blob getBlob( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getBlob( parameterName ) );
  }

  public Blob getBlob( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getBlob( parameterIndex ) );
  }

  public boolean getBoolean( String parameterName ) throws SQLException
  {
    // The primitive result is boxed to Boolean inside forward and unboxed on return. It cannot be
    // null here, because the wrapped getter returns a primitive.
    return forward( () -> statement.getBoolean( parameterName ) );
  }

  public boolean getBoolean( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getBoolean( parameterIndex ) );
  }

  public byte getByte( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getByte( parameterName ) );
  }

  public byte getByte( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getByte( parameterIndex ) );
  }

  public byte[] getBytes( String parameterName ) throws SQLException
  {
    // The array is returned as the wrapped statement gives it; this wrapper makes no copy.
    return forward( () -> statement.getBytes( parameterName ) );
  }

  public byte[] getBytes( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getBytes( parameterIndex ) );
  }

  public Reader getCharacterStream( String parameterName ) throws SQLException
  {
    // The Reader is returned as is, not wrapped, so later reads from it pass through neither
    // intercept nor handleSQLException.
    return forward( () -> statement.getCharacterStream( parameterName ) );
  }

  public Reader getCharacterStream( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getCharacterStream( parameterIndex ) );
  }

  public Clob getClob( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getClob( parameterName ) );
  }

  public Clob getClob( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getClob( parameterIndex ) );
  }

  public Date getDate( String parameterName, Calendar cal ) throws SQLException
  {
    // The Calendar is handed on as is. It is captured only by the lambda, which is dropped once
    // forward returns.
    return forward( () -> statement.getDate( parameterName, cal ) );
  }

  public Date getDate( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getDate( parameterName ) );
  }

  public Date getDate( int parameterIndex, Calendar cal ) throws SQLException
  {
    return forward( () -> statement.getDate( parameterIndex, cal ) );
  }

  public Date getDate( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getDate( parameterIndex ) );
  }

  public double getDouble( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getDouble( parameterName ) );
  }

  public double getDouble( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getDouble( parameterIndex ) );
  }

  public float getFloat( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getFloat( parameterName ) );
  }

  public float getFloat( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getFloat( parameterIndex ) );
  }

  public int getInt( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getInt( parameterName ) );
  }

  public int getInt( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getInt( parameterIndex ) );
  }

  public long getLong( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getLong( parameterName ) );
  }

  public long getLong( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getLong( parameterIndex ) );
  }

  public Reader getNCharacterStream( String parameterName ) throws SQLException
  {
    // As with getCharacterStream, the returned Reader bypasses this wrapper once handed out.
    return forward( () -> statement.getNCharacterStream( parameterName ) );
  }

  public Reader getNCharacterStream( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getNCharacterStream( parameterIndex ) );
  }

  public NClob getNClob( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getNClob( parameterName ) );
  }

  public NClob getNClob( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getNClob( parameterIndex ) );
  }

  public String getNString( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getNString( parameterName ) );
  }

  public String getNString( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getNString( parameterIndex ) );
  }

  public <T> T getObject( String parameterName, Class<T> type ) throws SQLException
  {
    // T is inferred per call from type, and the generic forward carries it through, so the caller
    // needs no cast.
    return forward( () -> statement.getObject( parameterName, type ) );
  }

  public Object getObject( String parameterName, Map<String, Class<?>> map ) throws SQLException
  {
    // The type map goes to the wrapped statement unchanged; any lookup of SQL type names in it
    // happens there.
    return forward( () -> statement.getObject( parameterName, map ) );
  }

  public Object getObject( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getObject( parameterName ) );
  }

  public <T> T getObject( int parameterIndex, Class<T> type ) throws SQLException
  {
    return forward( () -> statement.getObject( parameterIndex, type ) );
  }

  public Object getObject( int parameterIndex, Map<String, Class<?>> map ) throws SQLException
  {
    return forward( () -> statement.getObject( parameterIndex, map ) );
  }

  public Object getObject( int parameterIndex ) throws SQLException
  {
    // Whatever object type the wrapped statement chooses for the out parameter is returned without
    // conversion.
    return forward( () -> statement.getObject( parameterIndex ) );
  }

  public Ref getRef( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getRef( parameterName ) );
  }

  public Ref getRef( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getRef( parameterIndex ) );
  }

  public RowId getRowId( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getRowId( parameterName ) );
  }

  public RowId getRowId( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getRowId( parameterIndex ) );
  }

  public SQLXML getSQLXML( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getSQLXML( parameterName ) );
  }

  public SQLXML getSQLXML( int parameterIndex ) throws SQLException
  {
    // Like the streams, the SQLXML object is the wrapped statement's own and is not wrapped.
    return forward( () -> statement.getSQLXML( parameterIndex ) );
  }

  public short getShort( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getShort( parameterName ) );
  }

  public short getShort( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getShort( parameterIndex ) );
  }

  public String getString( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getString( parameterName ) );
  }

  public String getString( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getString( parameterIndex ) );
  }

  public Time getTime( String parameterName, Calendar cal ) throws SQLException
  {
    return forward( () -> statement.getTime( parameterName, cal ) );
  }

  public Time getTime( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getTime( parameterName ) );
  }

  public Time getTime( int parameterIndex, Calendar cal ) throws SQLException
  {
    return forward( () -> statement.getTime( parameterIndex, cal ) );
  }

  public Time getTime( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getTime( parameterIndex ) );
  }

  public Timestamp getTimestamp( String parameterName, Calendar cal ) throws SQLException
  {
    return forward( () -> statement.getTimestamp( parameterName, cal ) );
  }

  public Timestamp getTimestamp( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getTimestamp( parameterName ) );
  }

  public Timestamp getTimestamp( int parameterIndex, Calendar cal ) throws SQLException
  {
    return forward( () -> statement.getTimestamp( parameterIndex, cal ) );
  }

  public Timestamp getTimestamp( int parameterIndex ) throws SQLException
  {
    // Each Calendar and non-Calendar pair maps one to one onto the wrapped statement's matching
    // overload.
    return forward( () -> statement.getTimestamp( parameterIndex ) );
  }

  public URL getURL( String parameterName ) throws SQLException
  {
    return forward( () -> statement.getURL( parameterName ) );
  }

  public URL getURL( int parameterIndex ) throws SQLException
  {
    return forward( () -> statement.getURL( parameterIndex ) );
  }

  public void registerOutParameter( String parameterName, int sqlType, String typeName ) throws SQLException
  {
    // Registrations are made on the wrapped statement, so the getters above read out parameters
    // registered there, including any registered on that statement directly.
    forward( () -> statement.registerOutParameter( parameterName, sqlType, typeName ) );
  }

  public void registerOutParameter( String parameterName, int sqlType, int scale ) throws SQLException
  {
    forward( () -> statement.registerOutParameter( parameterName, sqlType, scale ) );
  }

  public void registerOutParameter( String parameterName, int sqlType ) throws SQLException
  {
    forward( () -> statement.registerOutParameter( parameterName, sqlType ) );
  }

  public void registerOutParameter( int parameterIndex, int sqlType, String typeName ) throws SQLException
  {
    forward( () -> statement.registerOutParameter( parameterIndex, sqlType, typeName ) );
  }

  public void registerOutParameter( int parameterIndex, int sqlType, int scale ) throws SQLException
  {
    forward( () -> statement.registerOutParameter( parameterIndex, sqlType, scale ) );
  }

  public void registerOutParameter( int parameterIndex, int sqlType ) throws SQLException
  {
    // An unknown sqlType or index is rejected by the wrapped statement, and that SQLException goes
    // through handleSQLException like any other.
    forward( () -> statement.registerOutParameter( parameterIndex, sqlType ) );
  }

  public void setAsciiStream( String parameterName, InputStream inputStream, int length ) throws SQLException
  {
    // The int and long length forms stay distinct: each lambda captures length with its declared
    // type, so the matching overload of the wrapped statement is chosen at compile time.
    forward( () -> statement.setAsciiStream( parameterName, inputStream, length ) );
  }

  public void setAsciiStream( String parameterName, InputStream inputStream, long length ) throws SQLException
  {
    forward( () -> statement.setAsciiStream( parameterName, inputStream, length ) );
  }

  public void setAsciiStream( String parameterName, InputStream inputStream ) throws SQLException
  {
    // The stream is passed on unread; when and how far it is consumed is up to the wrapped
    // statement.
    forward( () -> statement.setAsciiStream( parameterName, inputStream ) );
  }

  public void setBigDecimal( String parameterName, BigDecimal x ) throws SQLException
  {
    forward( () -> statement.setBigDecimal( parameterName, x ) );
  }

  public void setBinaryStream( String parameterName, InputStream inputStream, int length ) throws SQLException
  {
    forward( () -> statement.setBinaryStream( parameterName, inputStream, length ) );
  }

  public void setBinaryStream( String parameterName, InputStream inputStream, long length ) throws SQLException
  {
    forward( () -> statement.setBinaryStream( parameterName, inputStream, length ) );
  }

  public void setBinaryStream( String parameterName, InputStream inputStream ) throws SQLException
  {
    forward( () -> statement.setBinaryStream( parameterName, inputStream ) );
  }

  public void setBlob( String parameterName, InputStream inputStream, long length ) throws SQLException
  {
    forward( () -> statement.setBlob( parameterName, inputStream, length ) );
  }

  public void setBlob( String parameterName, InputStream inputStream ) throws SQLException
  {
    forward( () -> statement.setBlob( parameterName, inputStream ) );
  }

  public void setBlob( String parameterName, Blob x ) throws SQLException
  {
    // The Blob is passed by reference, with no copy made here.
    forward( () -> statement.setBlob( parameterName, x ) );
  }

  public void setBoolean( String parameterName, boolean x ) throws SQLException
  {
    forward( () -> statement.setBoolean( parameterName, x ) );
  }

  public void setByte( String parameterName, byte x ) throws SQLException
  {
    forward( () -> statement.setByte( parameterName, x ) );
  }

  public void setBytes( String parameterName, byte[] x ) throws SQLException
  {
    // The byte array is passed by reference, so changing it before the statement runs may change
    // what the wrapped statement sends.
    forward( () -> statement.setBytes( parameterName, x ) );
  }

  public void setCharacterStream( String parameterName, Reader reader, int length ) throws SQLException
  {
    forward( () -> statement.setCharacterStream( parameterName, reader, length ) );
  }

  public void setCharacterStream( String parameterName, Reader reader, long length ) throws SQLException
  {
    forward( () -> statement.setCharacterStream( parameterName, reader, length ) );
  }

  public void setCharacterStream( String parameterName, Reader reader ) throws SQLException
  {
    forward( () -> statement.setCharacterStream( parameterName, reader ) );
  }

  public void setClob( String parameterName, Reader reader, long length ) throws SQLException
  {
    forward( () -> statement.setClob( parameterName, reader, length ) );
  }

  public void setClob( String parameterName, Reader reader ) throws SQLException
  {
    forward( () -> statement.setClob( parameterName, reader ) );
  }

  public void setClob( String parameterName, Clob x ) throws SQLException
  {
    forward( () -> statement.setClob( parameterName, x ) );
  }

  public void setDate( String parameterName, Date x, Calendar cal ) throws SQLException
  {
    forward( () -> statement.setDate( parameterName, x, cal ) );
  }

  public void setDate( String parameterName, Date x ) throws SQLException
  {
    forward( () -> statement.setDate( parameterName, x ) );
  }

  public void setDouble( String parameterName, double x ) throws SQLException
  {
    forward( () -> statement.setDouble( parameterName, x ) );
  }

  public void setFloat( String parameterName, float x ) throws SQLException
  {
    forward( () -> statement.setFloat( parameterName, x ) );
  }

  public void setInt( String parameterName, int length ) throws SQLException
  {
    forward( () -> statement.setInt( parameterName, length ) );
  }

  public void setLong( String parameterName, long length ) throws SQLException
  {
    forward( () -> statement.setLong( parameterName, length ) );
  }

  public void setNCharacterStream( String parameterName, Reader reader, long length ) throws SQLException
  {
    forward( () -> statement.setNCharacterStream( parameterName, reader, length ) );
  }

  public void setNCharacterStream( String parameterName, Reader reader ) throws SQLException
  {
    forward( () -> statement.setNCharacterStream( parameterName, reader ) );
  }

  public void setNClob( String parameterName, Reader reader, long length ) throws SQLException
  {
    forward( () -> statement.setNClob( parameterName, reader, length ) );
  }

  public void setNClob( String parameterName, Reader reader ) throws SQLException
  {
    forward( () -> statement.setNClob( parameterName, reader ) );
  }

  public void setNClob( String parameterName, NClob x ) throws SQLException
  {
    forward( () -> statement.setNClob( parameterName, x ) );
  }

  public void setNString( String parameterName, String x ) throws SQLException
  {
    forward( () -> statement.setNString( parameterName, x ) );
  }

  public void setNull( String parameterName, int sqlType, String typeName ) throws SQLException
  {
    // sqlType and typeName are passed on unchecked, and the wrapped statement decides whether they
    // are valid.
    forward( () -> statement.setNull( parameterName, sqlType, typeName ) );
  }

  public void setNull( String parameterName, int sqlType ) throws SQLException
  {
    forward( () -> statement.setNull( parameterName, sqlType ) );
  }

  public void setObject( String parameterName, Object x, int targetSqlType, int scale ) throws SQLException
  {
    // targetSqlType and scale reach the wrapped statement exactly as given; any conversion of x is
    // done there.
    forward( () -> statement.setObject( parameterName, x, targetSqlType, scale ) );
  }

  public void setObject( String parameterName, Object x, int targetSqlType ) throws SQLException
  {
    forward( () -> statement.setObject( parameterName, x, targetSqlType ) );
  }

  public void setObject( String parameterName, Object x ) throws SQLException
  {
    forward( () -> statement.setObject( parameterName, x ) );
  }

  public void setRowId( String parameterName, RowId x ) throws SQLException
  {
    forward( () -> statement.setRowId( parameterName, x ) );
  }

  public void setSQLXML( String parameterName, SQLXML x ) throws SQLException
  {
    forward( () -> statement.setSQLXML( parameterName, x ) );
  }

  public void setShort( String parameterName, short x ) throws SQLException
  {
    forward( () -> statement.setShort( parameterName, x ) );
  }

  public void setString( String parameterName, String x ) throws SQLException
  {
    forward( () -> statement.setString( parameterName, x ) );
  }

  public void setTime( String parameterName, Time x, Calendar cal ) throws SQLException
  {
    forward( () -> statement.setTime( parameterName, x, cal ) );
  }

  public void setTime( String parameterName, Time x ) throws SQLException
  {
    forward( () -> statement.setTime( parameterName, x ) );
  }

  public void setTimestamp( String parameterName, Timestamp x, Calendar cal ) throws SQLException
  {
    forward( () -> statement.setTimestamp( parameterName, x, cal ) );
  }

  public void setTimestamp( String parameterName, Timestamp x ) throws SQLException
  {
    // Timestamps go through without any time-zone handling here; the wrapped statement applies its
    // own default.
    forward( () -> statement.setTimestamp( parameterName, x ) );
  }

  public void setURL( String parameterName, URL x ) throws SQLException
  {
    // Named setters exist only on CallableStatement, so, unlike the index setters of the
    // superclass, they are all forwarded here.
    forward( () -> statement.setURL( parameterName, x ) );
  }

  public boolean wasNull() throws SQLException
  {
    // Goes through forward like the getters, so intercept runs again between a getter and this
    // check, and the answer concerns the last parameter read on the wrapped statement.
    return forward( () -> statement.wasNull() );
  }

}
