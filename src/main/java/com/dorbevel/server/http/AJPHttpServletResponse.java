package com.dorbevel.server.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The response to a request that came over AJP13. The response writes its head (status line and
 * header lines) and body as for HTTP; the stream under it turns the head into a SEND_HEADERS
 * packet for the web server and the body into SEND_BODY_CHUNK packets, and finish() ends the
 * response with END_RESPONSE. The web server frames the body for its client, so the body is never
 * chunked here and the connection headers (Connection, Keep-Alive, Transfer-Encoding) are not
 * passed on. After a forward the dispatcher closes the buffer: what the forwarding servlet writes
 * later is dropped.
 */
public class AJPHttpServletResponse
  extends DorbevelHttpServletResponse
{
  /**
   * The largest packet the web server takes, and the most body bytes one SEND_BODY_CHUNK carries
   * ('A' 'B', the length, the type, the chunk length and a closing 0 byte around them).
   */
  static final int MAX_PACKET_SIZE = 8192;
  private static final int MAX_CHUNK_SIZE = MAX_PACKET_SIZE - 8;

  private static final int SEND_BODY_CHUNK = 3;
  private static final int SEND_HEADERS = 4;
  private static final int END_RESPONSE = 5;

  /**
   * The headers AJP13 sends as a code (0xA0 and the index) rather than as their name.
   */
  private static final String[] CODED_HEADERS = { null, "Content-Type", "Content-Language", "Content-Length", "Date", "Last-Modified", "Location", "Set-Cookie", "Set-Cookie2", "Servlet-Engine", "Status", "WWW-Authenticate" };

  private final PacketOutputStream packets = new PacketOutputStream();

  /**
   * Starts the response to a new request on the connection to the web server; returns the stream
   * a head and body written in HTTP form go into.
   */
  OutputStream presetAjp( OutputStream connection )
  {
    packets.reset( connection );
    preset( packets );
    return packets;
  }

  void commit()
    throws HttpIOException
  {
    // a header set to null counts as set (the body is then not chunked) but is not written
    if ( !committed && !containsHeader( "Transfer-Encoding" ) )
      setHeader( "Transfer-Encoding", null );
    super.commit();
  }

  public void setCloseBuffer( boolean closeBuffer )
  {
    packets.closed = closeBuffer;
  }

  /**
   * Sends the rest of the body and END_RESPONSE; reuse tells the web server whether the connection
   * takes another request.
   */
  void finish( boolean reuse )
    throws IOException
  {
    packets.sendChunk();
    packets.connection.write( new byte[] { 'A', 'B', 0, 2, END_RESPONSE, (byte) ( reuse ? 1 : 0 ) } );
    packets.connection.flush();
  }

  /**
   * Gathers the head until its empty line and sends it as SEND_HEADERS, then packs the body into
   * SEND_BODY_CHUNK packets.
   */
  private static class PacketOutputStream
    extends OutputStream
  {
    OutputStream connection;
    boolean closed;

    private byte[] head = new byte[1024];
    private int headLength;
    private boolean headSent;
    private final byte[] chunk = new byte[MAX_PACKET_SIZE];
    private int chunkLength;

    void reset( OutputStream connection )
    {
      this.connection = connection;
      closed = false;
      headLength = 0;
      headSent = false;
      chunkLength = 0;
    }

    public void write( int b )
      throws IOException
    {
      write( new byte[] { (byte) b }, 0, 1 );
    }

    public void write( byte[] bytes, int offset, int length )
      throws IOException
    {
      if ( closed )
        return;

      while ( length > 0 && !headSent )
      {
        if ( headLength == head.length )
        {
          byte[] grown = new byte[head.length * 2];
          System.arraycopy( head, 0, grown, 0, headLength );
          head = grown;
        }
        head[headLength++] = bytes[offset++];
        length--;
        if ( headLength >= 4 && head[headLength - 4] == '\r' && head[headLength - 3] == '\n' && head[headLength - 2] == '\r' && head[headLength - 1] == '\n' )
          sendHeaders();
      }

      while ( length > 0 )
      {
        int count = Math.min( length, MAX_CHUNK_SIZE - chunkLength );
        System.arraycopy( bytes, offset, chunk, 7 + chunkLength, count );
        chunkLength += count;
        offset += count;
        length -= count;
        if ( chunkLength == MAX_CHUNK_SIZE )
          sendChunk();
      }
    }

    public void flush()
      throws IOException
    {
      sendChunk();
      connection.flush();
    }

    void sendChunk()
      throws IOException
    {
      if ( chunkLength == 0 )
        return;

      int payload = chunkLength + 4;
      chunk[0] = 'A';
      chunk[1] = 'B';
      chunk[2] = (byte) ( payload >> 8 );
      chunk[3] = (byte) payload;
      chunk[4] = SEND_BODY_CHUNK;
      chunk[5] = (byte) ( chunkLength >> 8 );
      chunk[6] = (byte) chunkLength;
      chunk[7 + chunkLength] = 0;
      connection.write( chunk, 0, 8 + chunkLength );
      chunkLength = 0;
    }

    /**
     * "HTTP/1.1 200 OK" and "Name: value" lines into status, message and the headers.
     */
    private void sendHeaders()
      throws IOException
    {
      headSent = true;

      PacketBuilder packet = new PacketBuilder();
      packet.appendByte( SEND_HEADERS );

      int lineEnd = lineEnd( 0 );
      int space = indexOf( ' ', 0, lineEnd );
      int codeEnd = space < 0 ? lineEnd : indexOf( ' ', space + 1, lineEnd );
      if ( codeEnd < 0 )
        codeEnd = lineEnd;
      int status = Integer.parseInt( new String( head, space + 1, codeEnd - space - 1, "ISO-8859-1" ).trim() );
      packet.appendInt( status );
      packet.appendString( head, codeEnd < lineEnd ? codeEnd + 1 : lineEnd, lineEnd );

      int countAt = packet.length;
      packet.appendInt( 0 );
      int count = 0;

      for ( int start = lineEnd + 2; start < headLength - 2; start = lineEnd + 2 )
      {
        lineEnd = lineEnd( start );
        int colon = indexOf( ':', start, lineEnd );
        if ( colon < 0 )
          continue;
        String name = new String( head, start, colon - start, "ISO-8859-1" ).trim();
        if ( name.equalsIgnoreCase( "Connection" ) || name.equalsIgnoreCase( "Keep-Alive" ) || name.equalsIgnoreCase( "Transfer-Encoding" ) )
          continue;

        int code = 0;
        for ( int i = 1; i < CODED_HEADERS.length && code == 0; i++ )
          if ( CODED_HEADERS[i].equalsIgnoreCase( name ) )
            code = i;
        if ( code > 0 )
          packet.appendInt( 0xA000 | code );
        else
          packet.appendString( head, start, colon );

        int valueStart = colon + 1;
        while ( valueStart < lineEnd && head[valueStart] == ' ' )
          valueStart++;
        packet.appendString( head, valueStart, lineEnd );
        count++;
      }

      packet.data[countAt] = (byte) ( count >> 8 );
      packet.data[countAt + 1] = (byte) count;
      packet.writeTo( connection );
    }

    private int lineEnd( int from )
    {
      int end = indexOf( '\r', from, headLength );
      return end < 0 ? headLength : end;
    }

    private int indexOf( char c, int from, int to )
    {
      for ( int i = from; i < to; i++ )
        if ( head[i] == c )
          return i;
      return -1;
    }
  }

  /**
   * A packet to the web server: its payload grows as it is appended to.
   */
  private static class PacketBuilder
  {
    byte[] data = new byte[256];
    int length = 4;

    void appendByte( int b )
    {
      if ( length == data.length )
      {
        byte[] grown = new byte[data.length * 2];
        System.arraycopy( data, 0, grown, 0, length );
        data = grown;
      }
      data[length++] = (byte) b;
    }

    void appendInt( int i )
    {
      appendByte( i >> 8 );
      appendByte( i );
    }

    /**
     * The length, the bytes and a closing 0 byte.
     */
    void appendString( byte[] bytes, int from, int to )
    {
      appendInt( to - from );
      for ( int i = from; i < to; i++ )
        appendByte( bytes[i] );
      appendByte( 0 );
    }

    void writeTo( OutputStream out )
      throws IOException
    {
      data[0] = 'A';
      data[1] = 'B';
      data[2] = (byte) ( ( length - 4 ) >> 8 );
      data[3] = (byte) ( length - 4 );
      out.write( data, 0, length );
    }
  }
}
