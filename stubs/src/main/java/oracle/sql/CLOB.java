/*
 * Stand-in for the vendor JDBC driver's oracle.sql.CLOB: a character large object, held as the
 * driver's java.sql.Clob, to which the Clob methods are handed on.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB extends Datum implements Clob
{
  /**
   * The duration for createTemporary: the object lasts as long as the session.
   */
  public static final int DURATION_SESSION = 10;

  public CLOB( Object value )
  {
    super( (Clob)value );
  }

  /**
   * A new empty object made by the connection's driver. The cache flag and the duration are
   * hints the standard API has no place for.
   */
  public static CLOB createTemporary( Connection connection, boolean cache, int duration )
    throws SQLException
  {
    return new CLOB( connection.createClob() );
  }

  /**
   * Writes the string at the 1-based position; returns how many characters were written.
   */
  public int putString( long pos, String str )
    throws SQLException
  {
    return setString( pos, str );
  }

  private Clob clob()
  {
    return (Clob)toJdbc();
  }

  public long length()
    throws SQLException
  {
    return clob().length();
  }

  public String getSubString( long pos, int length )
    throws SQLException
  {
    return clob().getSubString( pos, length );
  }

  public Reader getCharacterStream()
    throws SQLException
  {
    return clob().getCharacterStream();
  }

  public Reader getCharacterStream( long pos, long length )
    throws SQLException
  {
    return clob().getCharacterStream( pos, length );
  }

  public InputStream getAsciiStream()
    throws SQLException
  {
    return clob().getAsciiStream();
  }

  public long position( String searchstr, long start )
    throws SQLException
  {
    return clob().position( searchstr, start );
  }

  public long position( Clob searchstr, long start )
    throws SQLException
  {
    return clob().position( searchstr, start );
  }

  public int setString( long pos, String str )
    throws SQLException
  {
    return clob().setString( pos, str );
  }

  public int setString( long pos, String str, int offset, int len )
    throws SQLException
  {
    return clob().setString( pos, str, offset, len );
  }

  public OutputStream setAsciiStream( long pos )
    throws SQLException
  {
    return clob().setAsciiStream( pos );
  }

  public Writer setCharacterStream( long pos )
    throws SQLException
  {
    return clob().setCharacterStream( pos );
  }

  public void truncate( long len )
    throws SQLException
  {
    clob().truncate( len );
  }

  public void free()
    throws SQLException
  {
    clob().free();
  }
}
