/*
 * Forwards each JDBC ResultSet call to a wrapped result set through a single checkpoint. The
 * wrapped object lives in one field that close sets to null. Every delegating method first calls
 * the overridable intercept hook, which throws SQLException once that field is null, and only then
 * calls the same method on the wrapped object with the same arguments. close and isClosed read the
 * field directly and skip the hook, and unwrap and isWrapperFor answer for this object before
 * reaching it. Filters can be stacked, each wrapping the next, and getPhysicalResultSet walks that
 * chain down to the first object that is not a filter.
 */
package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps another result set: every call runs intercept, which fails once the result set is
 * closed, and then goes to the wrapped result set. Subclasses hook intercept (the vendor result
 * sets hand it to their statement) and reach the driver's own result set through
 * getPhysicalResultSet.
 */
public class FilterResultSet implements ResultSet
{
  /**
   * The wrapped result set, which may itself be a filter; null once closed.
   */
  protected ResultSet resultSet;

  /**
   * Takes the wrapped result set without checking it. Passing null builds a wrapper that is
   * already closed: intercept throws at once, isClosed returns true and close returns without
   * doing anything.
   */
  public FilterResultSet( ResultSet next )
  {
    // No copy is made, so the caller's object is shared; calls made on it directly move the same
    // cursor this wrapper reads.
    resultSet = next;
  }

  /**
   * Runs before every forwarded call, so an override sees the call ahead of the wrapped result set
   * and can throw to stop it. Nothing about which call is being made is passed in. The base check
   * is all that keeps the delegating methods from dereferencing a null field. An override that
   * does not call it lets those methods fail with NullPointerException after close instead of
   * SQLException.
   */
  protected void intercept() throws SQLException
  {
    // Only this wrapper's own close nulls the field. A wrapped result set closed some other way
    // still passes this check, and any failure then comes from the wrapped call itself.
    if ( resultSet == null )
      throw new SQLException( "ResultSet was closed" );
  }

  /**
   * The driver's own result set under all the filters.
   */
  protected ResultSet getPhysicalResultSet() throws SQLException
  {
    // The hook runs at every level of the chain, not only the outermost, because each nested
    // filter reaches this line in its own recursive call.
    intercept();
    // Worked trace: filter A wraps filter B, which wraps driver set D. A runs its intercept, sees
    // that B is a filter and recurses. B runs its intercept, sees that D is not a filter, and D is
    // returned to A's caller. If B was closed, B's intercept throws and nothing is returned.
    if ( resultSet instanceof FilterResultSet )
      return ( (FilterResultSet) resultSet ).getPhysicalResultSet();
    // Reached when the wrapped object is not a FilterResultSet. A wrapper of any other kind is
    // returned as it is, without looking inside it.
    return resultSet;
  }

  /**
   * Closes the wrapped result set; closing again does nothing.
   */
  public void close() throws SQLException
  {
    // Checked directly rather than through intercept, so a second close, or a close on a wrapper
    // built with null, returns quietly instead of throwing.
    if ( resultSet == null )
      return;
    // When the wrapped object is itself a filter, this closes it too, so closing the outermost
    // wrapper closes the whole chain down to the driver's result set.
    resultSet.close();
    // Cleared only after the wrapped close returns. If that close throws, the field stays set,
    // isClosed keeps asking the wrapped set, and calling close again retries.
    resultSet = null;
  }

  public boolean isClosed() throws SQLException
  {
    // Also true when the wrapped set was closed directly rather than through this wrapper. Skips
    // intercept, so it can be asked after close without an exception.
    return resultSet == null || resultSet.isClosed();
  }

  public <T> T unwrap( Class<T> iface ) throws SQLException
  {
    // Checked before intercept, so asking for a type this object already is works even after
    // close. Because this class implements ResultSet, unwrap(ResultSet.class) returns this wrapper
    // itself and never the driver's object; subclasses reach that object through
    // getPhysicalResultSet.
    if ( iface.isInstance( this ) )
      return iface.cast( this );
    // Any other type goes down the chain. A nested filter repeats the same test, so the first
    // filter in the chain that is an instance of iface answers before the driver is asked.
    intercept();
    return resultSet.unwrap( iface );
  }

  public boolean isWrapperFor( Class<?> iface ) throws SQLException
  {
    // Mirrors unwrap: true for any type this object is, including ResultSet and a subclass's own
    // type, without touching the wrapped set, so it also works after close.
    if ( iface.isInstance( this ) )
      return true;
    // For other types the answer comes from the wrapped set. After close this throws rather than
    // returning false.
    intercept();
    return resultSet.isWrapperFor( iface );
  }

  /**
   * The wrapper keeps no cursor or row state of its own. Every positioning call moves the wrapped
   * cursor, and row keeps the wrapped set's meaning, such as a negative value counting back from
   * the last row.
   */
  public boolean absolute( int row ) throws SQLException
  {
    intercept();
    return resultSet.absolute( row );
  }

  /**
   * Whether this move is allowed on a forward-only set is decided by the wrapped result set. The
   * wrapper adds only the closed check, here and in the other cursor moves.
   */
  public void afterLast() throws SQLException
  {
    intercept();
    resultSet.afterLast();
  }

  public void beforeFirst() throws SQLException
  {
    intercept();
    resultSet.beforeFirst();
  }

  /**
   * Discards pending changes held by the wrapped set. The update methods below forward each value
   * straight to it, so nothing is buffered here that would need discarding.
   */
  public void cancelRowUpdates() throws SQLException
  {
    intercept();
    resultSet.cancelRowUpdates();
  }

  /**
   * After close this throws from intercept instead of being ignored.
   */
  public void clearWarnings() throws SQLException
  {
    intercept();
    resultSet.clearWarnings();
  }

  public void deleteRow() throws SQLException
  {
    intercept();
    resultSet.deleteRow();
  }

  /**
   * Label lookup, including its case rules and the result for an unknown label, belongs to the
   * wrapped set. The index it returns can be passed to this wrapper's int overloads, which forward
   * it unchanged.
   */
  public int findColumn( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.findColumn( columnLabel );
  }

  public boolean first() throws SQLException
  {
    intercept();
    return resultSet.first();
  }

  /**
   * Each getter has a label form and an index form. Both forward the argument unchanged, so a
   * column index keeps JDBC's numbering from 1 and no mapping is done here.
   */
  public Array getArray( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getArray( columnLabel );
  }

  public Array getArray( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getArray( columnIndex );
  }

  /**
   * The stream comes from the wrapped set and is not tracked here. Closing this wrapper affects it
   * only as far as the wrapped set's own close does.
   */
  public InputStream getAsciiStream( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getAsciiStream( columnLabel );
  }

  public InputStream getAsciiStream( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getAsciiStream( columnIndex );
  }

  /**
   * The scale argument is passed through untouched; no rounding happens in the wrapper.
   */
  public BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException
  {
    intercept();
    return resultSet.getBigDecimal( columnLabel, scale );
  }

  public BigDecimal getBigDecimal( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getBigDecimal( columnLabel );
  }

  public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException
  {
    intercept();
    return resultSet.getBigDecimal( columnIndex, scale );
  }

  public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getBigDecimal( columnIndex );
  }

  public InputStream getBinaryStream( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getBinaryStream( columnLabel );
  }

  public InputStream getBinaryStream( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getBinaryStream( columnIndex );
  }

  public Blob getBlob( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getBlob( columnLabel );
  }

  public Blob getBlob( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getBlob( columnIndex );
  }

  /**
   * Primitive getters return whatever the wrapped set gives for SQL NULL. Call wasNull afterwards
   * to tell a null from a real false or zero.
   */
  public boolean getBoolean( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getBoolean( columnLabel );
  }

  public boolean getBoolean( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getBoolean( columnIndex );
  }

  public byte getByte( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getByte( columnLabel );
  }

  public byte getByte( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getByte( columnIndex );
  }

  /**
   * The array is returned just as the wrapped set hands it over; the wrapper makes no copy.
   */
  public byte[] getBytes( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getBytes( columnLabel );
  }

  public byte[] getBytes( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getBytes( columnIndex );
  }

  public Reader getCharacterStream( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getCharacterStream( columnLabel );
  }

  public Reader getCharacterStream( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getCharacterStream( columnIndex );
  }

  public Clob getClob( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getClob( columnLabel );
  }

  public Clob getClob( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getClob( columnIndex );
  }

  /**
   * Reports the wrapped set's own setting. The wrapper changes no result set properties and only
   * restricts use after close.
   */
  public int getConcurrency() throws SQLException
  {
    intercept();
    return resultSet.getConcurrency();
  }

  public String getCursorName() throws SQLException
  {
    intercept();
    return resultSet.getCursorName();
  }

  /**
   * The Calendar is forwarded as it is, so time-zone handling belongs to the wrapped set.
   */
  public Date getDate( String columnLabel, Calendar cal ) throws SQLException
  {
    intercept();
    return resultSet.getDate( columnLabel, cal );
  }

  public Date getDate( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getDate( columnLabel );
  }

  public Date getDate( int columnIndex, Calendar cal ) throws SQLException
  {
    intercept();
    return resultSet.getDate( columnIndex, cal );
  }

  public Date getDate( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getDate( columnIndex );
  }

  public double getDouble( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getDouble( columnLabel );
  }

  public double getDouble( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getDouble( columnIndex );
  }

  public int getFetchDirection() throws SQLException
  {
    intercept();
    return resultSet.getFetchDirection();
  }

  public int getFetchSize() throws SQLException
  {
    intercept();
    return resultSet.getFetchSize();
  }

  public float getFloat( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getFloat( columnLabel );
  }

  public float getFloat( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getFloat( columnIndex );
  }

  public int getHoldability() throws SQLException
  {
    intercept();
    return resultSet.getHoldability();
  }

  public int getInt( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getInt( columnLabel );
  }

  public int getInt( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getInt( columnIndex );
  }

  public long getLong( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getLong( columnLabel );
  }

  public long getLong( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getLong( columnIndex );
  }

  /**
   * The metadata object comes straight from the wrapped set. It is not wrapped, so calls on it do
   * not pass through intercept.
   */
  public ResultSetMetaData getMetaData() throws SQLException
  {
    intercept();
    return resultSet.getMetaData();
  }

  public Reader getNCharacterStream( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getNCharacterStream( columnLabel );
  }

  public Reader getNCharacterStream( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getNCharacterStream( columnIndex );
  }

  public NClob getNClob( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getNClob( columnLabel );
  }

  public NClob getNClob( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getNClob( columnIndex );
  }

  public String getNString( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getNString( columnLabel );
  }

  public String getNString( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getNString( columnIndex );
  }

  /**
   * Conversion to the requested class is done entirely by the wrapped set.
   */
  public <T> T getObject( String columnLabel, Class<T> type ) throws SQLException
  {
    intercept();
    return resultSet.getObject( columnLabel, type );
  }

  /**
   * The type map is passed through as given, not merged with anything.
   */
  public Object getObject( String columnLabel, Map<String, Class<?>> map ) throws SQLException
  {
    intercept();
    return resultSet.getObject( columnLabel, map );
  }

  public Object getObject( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getObject( columnLabel );
  }

  public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException
  {
    intercept();
    return resultSet.getObject( columnIndex, type );
  }

  public Object getObject( int columnIndex, Map<String, Class<?>> map ) throws SQLException
  {
    intercept();
    return resultSet.getObject( columnIndex, map );
  }

  public Object getObject( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getObject( columnIndex );
  }

  public Ref getRef( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getRef( columnLabel );
  }

  public Ref getRef( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getRef( columnIndex );
  }

  /**
   * Row numbering, including the 0 returned when there is no current row, comes from the wrapped
   * set, since no position is tracked here.
   */
  public int getRow() throws SQLException
  {
    intercept();
    return resultSet.getRow();
  }

  public RowId getRowId( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getRowId( columnLabel );
  }

  public RowId getRowId( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getRowId( columnIndex );
  }

  public SQLXML getSQLXML( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getSQLXML( columnLabel );
  }

  public SQLXML getSQLXML( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getSQLXML( columnIndex );
  }

  public short getShort( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getShort( columnLabel );
  }

  public short getShort( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getShort( columnIndex );
  }

  /**
   * Returns the wrapped set's statement unchanged. Nothing here maps it back to any wrapper around
   * that statement.
   */
  public Statement getStatement() throws SQLException
  {
    intercept();
    return resultSet.getStatement();
  }

  public String getString( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getString( columnLabel );
  }

  public String getString( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getString( columnIndex );
  }

  public Time getTime( String columnLabel, Calendar cal ) throws SQLException
  {
    intercept();
    return resultSet.getTime( columnLabel, cal );
  }

  public Time getTime( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getTime( columnLabel );
  }

  public Time getTime( int columnIndex, Calendar cal ) throws SQLException
  {
    intercept();
    return resultSet.getTime( columnIndex, cal );
  }

  public Time getTime( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getTime( columnIndex );
  }

  public Timestamp getTimestamp( String columnLabel, Calendar cal ) throws SQLException
  {
    intercept();
    return resultSet.getTimestamp( columnLabel, cal );
  }

  public Timestamp getTimestamp( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getTimestamp( columnLabel );
  }

  public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException
  {
    intercept();
    return resultSet.getTimestamp( columnIndex, cal );
  }

  public Timestamp getTimestamp( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getTimestamp( columnIndex );
  }

  public int getType() throws SQLException
  {
    intercept();
    return resultSet.getType();
  }

  public URL getURL( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getURL( columnLabel );
  }

  public URL getURL( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getURL( columnIndex );
  }

  public InputStream getUnicodeStream( String columnLabel ) throws SQLException
  {
    intercept();
    return resultSet.getUnicodeStream( columnLabel );
  }

  public InputStream getUnicodeStream( int columnIndex ) throws SQLException
  {
    intercept();
    return resultSet.getUnicodeStream( columnIndex );
  }

  /**
   * After close this throws SQLException from intercept, rather than returning the warnings or
   * null.
   */
  public SQLWarning getWarnings() throws SQLException
  {
    intercept();
    return resultSet.getWarnings();
  }

  /**
   * The insert sequence runs entirely in the wrapped set: moveToInsertRow, update calls,
   * insertRow, then moveToCurrentRow. The wrapper enforces no order between these calls.
   */
  public void insertRow() throws SQLException
  {
    intercept();
    resultSet.insertRow();
  }

  /**
   * These position tests answer for the wrapped cursor. After close they throw rather than
   * returning false.
   */
  public boolean isAfterLast() throws SQLException
  {
    intercept();
    return resultSet.isAfterLast();
  }

  public boolean isBeforeFirst() throws SQLException
  {
    intercept();
    return resultSet.isBeforeFirst();
  }

  public boolean isFirst() throws SQLException
  {
    intercept();
    return resultSet.isFirst();
  }

  public boolean isLast() throws SQLException
  {
    intercept();
    return resultSet.isLast();
  }

  public boolean last() throws SQLException
  {
    intercept();
    return resultSet.last();
  }

  public void moveToCurrentRow() throws SQLException
  {
    intercept();
    resultSet.moveToCurrentRow();
  }

  public void moveToInsertRow() throws SQLException
  {
    intercept();
    resultSet.moveToInsertRow();
  }

  /**
   * Usually the most frequent call, so an override of intercept runs once per row fetched as well
   * as once per column read.
   */
  public boolean next() throws SQLException
  {
    intercept();
    return resultSet.next();
  }

  public boolean previous() throws SQLException
  {
    intercept();
    return resultSet.previous();
  }

  /**
   * Reloads the current row through the wrapped set. This wrapper holds no cached values that
   * could go stale.
   */
  public void refreshRow() throws SQLException
  {
    intercept();
    resultSet.refreshRow();
  }

  /**
   * rows is forwarded unchanged. Negative values move back and 0 stays on the current row, as the
   * wrapped set implements it.
   */
  public boolean relative( int rows ) throws SQLException
  {
    intercept();
    return resultSet.relative( rows );
  }

  public boolean rowDeleted() throws SQLException
  {
    intercept();
    return resultSet.rowDeleted();
  }

  public boolean rowInserted() throws SQLException
  {
    intercept();
    return resultSet.rowInserted();
  }

  public boolean rowUpdated() throws SQLException
  {
    intercept();
    return resultSet.rowUpdated();
  }

  /**
   * Fetch hints go straight to the wrapped set and no value is stored here, so getFetchDirection
   * and getFetchSize read back whatever the wrapped set kept.
   */
  public void setFetchDirection( int direction ) throws SQLException
  {
    intercept();
    resultSet.setFetchDirection( direction );
  }

  public void setFetchSize( int rows ) throws SQLException
  {
    intercept();
    resultSet.setFetchSize( rows );
  }

  /**
   * Every update method writes to the wrapped set's current or insert row at once. Nothing is
   * staged in this wrapper, so updateRow or cancelRowUpdates on the wrapped object also acts on
   * these values.
   */
  public void updateArray( String columnLabel, Array x ) throws SQLException
  {
    intercept();
    resultSet.updateArray( columnLabel, x );
  }

  public void updateArray( int columnIndex, Array x ) throws SQLException
  {
    intercept();
    resultSet.updateArray( columnIndex, x );
  }

  /**
   * The int length stays an int so that the wrapped set's int overload is called, not the long
   * one. The stream is handed over, not read here.
   */
  public void updateAsciiStream( String columnLabel, InputStream inputStream, int length ) throws SQLException
  {
    intercept();
    resultSet.updateAsciiStream( columnLabel, inputStream, length );
  }

  public void updateAsciiStream( String columnLabel, InputStream inputStream, long length ) throws SQLException
  {
    intercept();
    resultSet.updateAsciiStream( columnLabel, inputStream, length );
  }

  /**
   * Without a length, reading the stream to its end is left to the wrapped set.
   */
  public void updateAsciiStream( String columnLabel, InputStream inputStream ) throws SQLException
  {
    intercept();
    resultSet.updateAsciiStream( columnLabel, inputStream );
  }

  public void updateAsciiStream( int columnIndex, InputStream inputStream, int length ) throws SQLException
  {
    intercept();
    resultSet.updateAsciiStream( columnIndex, inputStream, length );
  }

  public void updateAsciiStream( int columnIndex, InputStream inputStream, long length ) throws SQLException
  {
    intercept();
    resultSet.updateAsciiStream( columnIndex, inputStream, length );
  }

  public void updateAsciiStream( int columnIndex, InputStream inputStream ) throws SQLException
  {
    intercept();
    resultSet.updateAsciiStream( columnIndex, inputStream );
  }

  public void updateBigDecimal( String columnLabel, BigDecimal x ) throws SQLException
  {
    intercept();
    resultSet.updateBigDecimal( columnLabel, x );
  }

  public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException
  {
    intercept();
    resultSet.updateBigDecimal( columnIndex, x );
  }

  public void updateBinaryStream( String columnLabel, InputStream inputStream, int length ) throws SQLException
  {
    intercept();
    resultSet.updateBinaryStream( columnLabel, inputStream, length );
  }

  public void updateBinaryStream( String columnLabel, InputStream inputStream, long length ) throws SQLException
  {
    intercept();
    resultSet.updateBinaryStream( columnLabel, inputStream, length );
  }

  public void updateBinaryStream( String columnLabel, InputStream inputStream ) throws SQLException
  {
    intercept();
    resultSet.updateBinaryStream( columnLabel, inputStream );
  }

  public void updateBinaryStream( int columnIndex, InputStream inputStream, int length ) throws SQLException
  {
    intercept();
    resultSet.updateBinaryStream( columnIndex, inputStream, length );
  }

  public void updateBinaryStream( int columnIndex, InputStream inputStream, long length ) throws SQLException
  {
    intercept();
    resultSet.updateBinaryStream( columnIndex, inputStream, length );
  }

  public void updateBinaryStream( int columnIndex, InputStream inputStream ) throws SQLException
  {
    intercept();
    resultSet.updateBinaryStream( columnIndex, inputStream );
  }

  /**
   * As with the stream updates above, the length is forwarded as a long and the stream is consumed
   * by the wrapped set, not by this wrapper.
   */
  public void updateBlob( String columnLabel, InputStream inputStream, long length ) throws SQLException
  {
    intercept();
    resultSet.updateBlob( columnLabel, inputStream, length );
  }

  public void updateBlob( String columnLabel, InputStream inputStream ) throws SQLException
  {
    intercept();
    resultSet.updateBlob( columnLabel, inputStream );
  }

  public void updateBlob( String columnLabel, Blob x ) throws SQLException
  {
    intercept();
    resultSet.updateBlob( columnLabel, x );
  }

  public void updateBlob( int columnIndex, InputStream inputStream, long length ) throws SQLException
  {
    intercept();
    resultSet.updateBlob( columnIndex, inputStream, length );
  }

  public void updateBlob( int columnIndex, InputStream inputStream ) throws SQLException
  {
    intercept();
    resultSet.updateBlob( columnIndex, inputStream );
  }

  public void updateBlob( int columnIndex, Blob x ) throws SQLException
  {
    intercept();
    resultSet.updateBlob( columnIndex, x );
  }

  public void updateBoolean( String columnLabel, boolean x ) throws SQLException
  {
    intercept();
    resultSet.updateBoolean( columnLabel, x );
  }

  public void updateBoolean( int columnIndex, boolean x ) throws SQLException
  {
    intercept();
    resultSet.updateBoolean( columnIndex, x );
  }

  public void updateByte( String columnLabel, byte x ) throws SQLException
  {
    intercept();
    resultSet.updateByte( columnLabel, x );
  }

  public void updateByte( int columnIndex, byte x ) throws SQLException
  {
    intercept();
    resultSet.updateByte( columnIndex, x );
  }

  public void updateBytes( String columnLabel, byte[] x ) throws SQLException
  {
    intercept();
    resultSet.updateBytes( columnLabel, x );
  }

  public void updateBytes( int columnIndex, byte[] x ) throws SQLException
  {
    intercept();
    resultSet.updateBytes( columnIndex, x );
  }

  public void updateCharacterStream( String columnLabel, Reader reader, int length ) throws SQLException
  {
    intercept();
    resultSet.updateCharacterStream( columnLabel, reader, length );
  }

  public void updateCharacterStream( String columnLabel, Reader reader, long length ) throws SQLException
  {
    intercept();
    resultSet.updateCharacterStream( columnLabel, reader, length );
  }

  public void updateCharacterStream( String columnLabel, Reader reader ) throws SQLException
  {
    intercept();
    resultSet.updateCharacterStream( columnLabel, reader );
  }

  public void updateCharacterStream( int columnIndex, Reader reader, int length ) throws SQLException
  {
    intercept();
    resultSet.updateCharacterStream( columnIndex, reader, length );
  }

  public void updateCharacterStream( int columnIndex, Reader reader, long length ) throws SQLException
  {
    intercept();
    resultSet.updateCharacterStream( columnIndex, reader, length );
  }

  public void updateCharacterStream( int columnIndex, Reader reader ) throws SQLException
  {
    intercept();
    resultSet.updateCharacterStream( columnIndex, reader );
  }

  public void updateClob( String columnLabel, Reader reader, long length ) throws SQLException
  {
    intercept();
    resultSet.updateClob( columnLabel, reader, length );
  }

  public void updateClob( String columnLabel, Reader reader ) throws SQLException
  {
    intercept();
    resultSet.updateClob( columnLabel, reader );
  }

  public void updateClob( String columnLabel, Clob x ) throws SQLException
  {
    intercept();
    resultSet.updateClob( columnLabel, x );
  }

  public void updateClob( int columnIndex, Reader reader, long length ) throws SQLException
  {
    intercept();
    resultSet.updateClob( columnIndex, reader, length );
  }

  public void updateClob( int columnIndex, Reader reader ) throws SQLException
  {
    intercept();
    resultSet.updateClob( columnIndex, reader );
  }

  public void updateClob( int columnIndex, Clob x ) throws SQLException
  {
    intercept();
    resultSet.updateClob( columnIndex, x );
  }

  public void updateDate( String columnLabel, Date x ) throws SQLException
  {
    intercept();
    resultSet.updateDate( columnLabel, x );
  }

  public void updateDate( int columnIndex, Date x ) throws SQLException
  {
    intercept();
    resultSet.updateDate( columnIndex, x );
  }

  public void updateDouble( String columnLabel, double x ) throws SQLException
  {
    intercept();
    resultSet.updateDouble( columnLabel, x );
  }

  public void updateDouble( int columnIndex, double x ) throws SQLException
  {
    intercept();
    resultSet.updateDouble( columnIndex, x );
  }

  public void updateFloat( String columnLabel, float x ) throws SQLException
  {
    intercept();
    resultSet.updateFloat( columnLabel, x );
  }

  public void updateFloat( int columnIndex, float x ) throws SQLException
  {
    intercept();
    resultSet.updateFloat( columnIndex, x );
  }

  /**
   * The parameter called length is the column value itself, passed straight to updateInt.
   */
  public void updateInt( String columnLabel, int length ) throws SQLException
  {
    intercept();
    resultSet.updateInt( columnLabel, length );
  }

  public void updateInt( int columnIndex, int length ) throws SQLException
  {
    intercept();
    resultSet.updateInt( columnIndex, length );
  }

  /**
   * As in updateInt, length holds the column value that is written.
   */
  public void updateLong( String columnLabel, long length ) throws SQLException
  {
    intercept();
    resultSet.updateLong( columnLabel, length );
  }

  public void updateLong( int columnIndex, long length ) throws SQLException
  {
    intercept();
    resultSet.updateLong( columnIndex, length );
  }

  public void updateNCharacterStream( String columnLabel, Reader reader, long length ) throws SQLException
  {
    intercept();
    resultSet.updateNCharacterStream( columnLabel, reader, length );
  }

  public void updateNCharacterStream( String columnLabel, Reader reader ) throws SQLException
  {
    intercept();
    resultSet.updateNCharacterStream( columnLabel, reader );
  }

  public void updateNCharacterStream( int columnIndex, Reader reader, long length ) throws SQLException
  {
    intercept();
    resultSet.updateNCharacterStream( columnIndex, reader, length );
  }

  public void updateNCharacterStream( int columnIndex, Reader reader ) throws SQLException
  {
    intercept();
    resultSet.updateNCharacterStream( columnIndex, reader );
  }

  public void updateNClob( String columnLabel, Reader reader, long length ) throws SQLException
  {
    intercept();
    resultSet.updateNClob( columnLabel, reader, length );
  }

  public void updateNClob( String columnLabel, Reader reader ) throws SQLException
  {
    intercept();
    resultSet.updateNClob( columnLabel, reader );
  }

  public void updateNClob( String columnLabel, NClob x ) throws SQLException
  {
    intercept();
    resultSet.updateNClob( columnLabel, x );
  }

  public void updateNClob( int columnIndex, Reader reader, long length ) throws SQLException
  {
    intercept();
    resultSet.updateNClob( columnIndex, reader, length );
  }

  public void updateNClob( int columnIndex, Reader reader ) throws SQLException
  {
    intercept();
    resultSet.updateNClob( columnIndex, reader );
  }

  public void updateNClob( int columnIndex, NClob x ) throws SQLException
  {
    intercept();
    resultSet.updateNClob( columnIndex, x );
  }

  public void updateNString( String columnLabel, String x ) throws SQLException
  {
    intercept();
    resultSet.updateNString( columnLabel, x );
  }

  public void updateNString( int columnIndex, String x ) throws SQLException
  {
    intercept();
    resultSet.updateNString( columnIndex, x );
  }

  /**
   * Sets the column to SQL NULL in the wrapped set's pending row.
   */
  public void updateNull( String columnLabel ) throws SQLException
  {
    intercept();
    resultSet.updateNull( columnLabel );
  }

  public void updateNull( int columnIndex ) throws SQLException
  {
    intercept();
    resultSet.updateNull( columnIndex );
  }

  /**
   * scaleOrLength is forwarded unchanged. The wrapped set decides, by the value's type, whether it
   * is read as a scale or as a length.
   */
  public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException
  {
    intercept();
    resultSet.updateObject( columnLabel, x, scaleOrLength );
  }

  public void updateObject( String columnLabel, Object x ) throws SQLException
  {
    intercept();
    resultSet.updateObject( columnLabel, x );
  }

  public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException
  {
    intercept();
    resultSet.updateObject( columnIndex, x, scaleOrLength );
  }

  public void updateObject( int columnIndex, Object x ) throws SQLException
  {
    intercept();
    resultSet.updateObject( columnIndex, x );
  }

  public void updateRef( String columnLabel, Ref x ) throws SQLException
  {
    intercept();
    resultSet.updateRef( columnLabel, x );
  }

  public void updateRef( int columnIndex, Ref x ) throws SQLException
  {
    intercept();
    resultSet.updateRef( columnIndex, x );
  }

  /**
   * Sends the values set by the update methods to the database through the wrapped set. Those
   * values were never held in this wrapper.
   */
  public void updateRow() throws SQLException
  {
    intercept();
    resultSet.updateRow();
  }

  public void updateRowId( String columnLabel, RowId x ) throws SQLException
  {
    intercept();
    resultSet.updateRowId( columnLabel, x );
  }

  public void updateRowId( int columnIndex, RowId x ) throws SQLException
  {
    intercept();
    resultSet.updateRowId( columnIndex, x );
  }

  public void updateSQLXML( String columnLabel, SQLXML x ) throws SQLException
  {
    intercept();
    resultSet.updateSQLXML( columnLabel, x );
  }

  public void updateSQLXML( int columnIndex, SQLXML x ) throws SQLException
  {
    intercept();
    resultSet.updateSQLXML( columnIndex, x );
  }

  public void updateShort( String columnLabel, short x ) throws SQLException
  {
    intercept();
    resultSet.updateShort( columnLabel, x );
  }

  public void updateShort( int columnIndex, short x ) throws SQLException
  {
    intercept();
    resultSet.updateShort( columnIndex, x );
  }

  public void updateString( String columnLabel, String x ) throws SQLException
  {
    intercept();
    resultSet.updateString( columnLabel, x );
  }

  public void updateString( int columnIndex, String x ) throws SQLException
  {
    intercept();
    resultSet.updateString( columnIndex, x );
  }

  public void updateTime( String columnLabel, Time x ) throws SQLException
  {
    intercept();
    resultSet.updateTime( columnLabel, x );
  }

  public void updateTime( int columnIndex, Time x ) throws SQLException
  {
    intercept();
    resultSet.updateTime( columnIndex, x );
  }

  public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException
  {
    intercept();
    resultSet.updateTimestamp( columnLabel, x );
  }

  public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException
  {
    intercept();
    resultSet.updateTimestamp( columnIndex, x );
  }

  /**
   * Reports on the last column read on the wrapped object. Reads made through this wrapper and
   * reads made directly both count, since both reach the same object. Call it straight after the
   * getter it should describe.
   */
  public boolean wasNull() throws SQLException
  {
    intercept();
    return resultSet.wasNull();
  }

}
