/*
 * Stand-in for the vendor JDBC driver's oracle.sql.BLOB: a binary large object, held as the
 * driver's java.sql.Blob, to which the Blob methods are handed on.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

public class BLOB extends Datum implements Blob
{
  /**
   * The duration for createTemporary: the object lasts as long as the session.
   */
  public static final int DURATION_SESSION = 10;

  public BLOB( Object value )
  {
    super( (Blob)value );
  }

  /**
   * A new empty object made by the connection's driver. The cache flag and the duration are
   * hints the standard API has no place for.
   */
  public static BLOB createTemporary( Connection connection, boolean cache, int duration )
    throws SQLException
  {
    return new BLOB( connection.createBlob() );
  }

  /**
   * Writes bytes at the 1-based position; returns how many were written.
   */
  public int putBytes( long pos, byte[] bytes )
    throws SQLException
  {
    return setBytes( pos, bytes );
  }

  private Blob blob()
  {
    return (Blob)toJdbc();
  }

  public long length()
    throws SQLException
  {
    return blob().length();
  }

  public byte[] getBytes( long pos, int length )
    throws SQLException
  {
    return blob().getBytes( pos, length );
  }

  public InputStream getBinaryStream()
    throws SQLException
  {
    return blob().getBinaryStream();
  }

  public InputStream getBinaryStream( long pos, long length )
    throws SQLException
  {
    return blob().getBinaryStream( pos, length );
  }

  public long position( byte[] pattern, long start )
    throws SQLException
  {
    return blob().position( pattern, start );
  }

  public long position( Blob pattern, long start )
    throws SQLException
  {
    return blob().position( pattern, start );
  }

  public int setBytes( long pos, byte[] bytes )
    throws SQLException
  {
    return blob().setBytes( pos, bytes );
  }

  public int setBytes( long pos, byte[] bytes, int offset, int len )
    throws SQLException
  {
    return blob().setBytes( pos, bytes, offset, len );
  }

  public OutputStream setBinaryStream( long pos )
    throws SQLException
  {
    return blob().setBinaryStream( pos );
  }

  public void truncate( long len )
    throws SQLException
  {
    blob().truncate( len );
  }

  public void free()
    throws SQLException
  {
    blob().free();
  }
}
