package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serves one AJP13 connection from a front web server (mod_proxy_ajp, mod_jk). The web server
 * sends packets of 0x12 0x34, a two-byte length and the payload; this side answers with 'A' 'B',
 * the length and the payload. A FORWARD_REQUEST packet carries a request: method, protocol, URI,
 * client address and host, server name and port, SSL flag, headers and attributes (query string,
 * remote user, SSL data, request attributes). The request's body follows in body packets, the
 * first unasked and each further one after a GET_BODY_CHUNK (AJPBodyInputStream). The answer goes
 * back as SEND_HEADERS, SEND_BODY_CHUNKs and END_RESPONSE (AJPHttpServletResponse), and the
 * connection waits for the next request; CPING gets CPONG. When the connection ends the handler
 * goes back to the listener's pool.
 */
public class AJPRequestHandler
  extends HttpRequestHandler
{
  public static final boolean AJP_DEBUG = SystemUtils.getSystemBoolean( "ajp.debug", false );

  private static final int FORWARD_REQUEST = 2;
  private static final int CPING = 10;
  private static final byte[] CPONG = { 'A', 'B', 0, 1, 9 };
  private static final byte[] GET_BODY_CHUNK = { 'A', 'B', 0, 3, 6, 0x1F, (byte) 0xFA };

  private static final String[] METHODS = { null, "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "PROPFIND", "PROPPATCH", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK", "ACL", "REPORT", "VERSION-CONTROL", "CHECKIN", "CHECKOUT", "UNCHECKOUT", "SEARCH", "MKWORKSPACE", "UPDATE", "LABEL", "MERGE", "BASELINE-CONTROL", "MKACTIVITY" };

  /**
   * The request headers sent as a code (0xA0 and the index) rather than as their name.
   */
  private static final String[] CODED_HEADERS = { null, "Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language", "Authorization", "Connection", "Content-Type", "Content-Length", "Cookie", "Cookie2", "Host", "Pragma", "Referer", "User-Agent" };

  // the attributes of a forward request
  private static final int REMOTE_USER = 3;
  private static final int QUERY_STRING = 5;
  private static final int SSL_CERT = 7;
  private static final int SSL_CIPHER = 8;
  private static final int SSL_SESSION = 9;
  private static final int REQ_ATTRIBUTE = 10;
  private static final int SSL_KEY_SIZE = 11;
  private static final int STORED_METHOD = 13;
  private static final int ARE_DONE = 0xFF;

  private OutputStream connectionOut;

  /**
   * The payload of the packet read last, and the read position in it.
   */
  private byte[] packet = new byte[AJPHttpServletResponse.MAX_PACKET_SIZE];
  private int packetPos;

  /**
   * The request in HTTP form, for the request to parse.
   */
  private ByteArrayOutputStream head = new ByteArrayOutputStream( 1024 );

  private AJPBodyInputStream ajpBody;
  private RequestBody body = new RequestBody();

  public AJPRequestHandler( HttpServer server )
  {
    super( server );
  }

  protected DorbevelHttpServletRequest createRequest()
  {
    return new AJPHttpServletRequest();
  }

  protected DorbevelHttpServletResponse createResponse()
  {
    return new AJPHttpServletResponse();
  }

  /**
   * Answers the packets of the web server until the connection ends.
   */
  protected void serveConnection()
    throws IOException
  {
    in = new BufferedInputStream( socket.getInputStream(), AJPHttpServletResponse.MAX_PACKET_SIZE );
    connectionOut = new BufferedOutputStream( socket.getOutputStream(), AJPHttpServletResponse.MAX_PACKET_SIZE );
    if ( ajpBody == null )
      ajpBody = new AJPBodyInputStream( request, in, connectionOut, new byte[AJPHttpServletResponse.MAX_PACKET_SIZE] );

    while ( true )
    {
      isWaitingIO = true;
      int type = readPacket();
      isWaitingIO = false;

      if ( type == FORWARD_REQUEST )
        serveRequest();
      else if ( type == CPING )
      {
        connectionOut.write( CPONG );
        connectionOut.flush();
      }
      else
        return; // the end of the connection, SHUTDOWN or a packet out of place
    }
  }

  /**
   * Back to the listener's pool, without the connection.
   */
  protected void connectionEnded()
  {
    socket = null;
    AJPConnectionListener.releaseAjpHandler( this );
  }

  /**
   * Reads the next packet from the web server; returns its type, or -1 when the connection ends.
   */
  private int readPacket()
    throws IOException
  {
    int magic = in.read();
    if ( magic < 0 )
      return -1;
    IOUtils.readFully( in, packet, 0, 3 );
    if ( magic != 0x12 || ( packet[0] & 0xFF ) != 0x34 )
      throw new IOException( "Not an AJP13 packet" );

    int length = ( ( packet[1] & 0xFF ) << 8 ) | ( packet[2] & 0xFF );
    if ( length > packet.length )
      throw new IOException( "AJP13 packet of " + length + " bytes" );
    IOUtils.readFully( in, packet, 0, length );
    packetPos = 1;
    return length == 0 ? -1 : packet[0] & 0xFF;
  }

  /**
   * Serves the request of the forward-request packet just read.
   */
  private void serveRequest()
    throws IOException
  {
    AJPHttpServletRequest ajpRequest = (AJPHttpServletRequest) request;
    AJPHttpServletResponse ajpResponse = (AJPHttpServletResponse) response;

    request.reset();
    response.resetState();
    request.handler = this;
    request.response = response;
    response.request = request;

    if ( !readForwardRequest( ajpRequest ) )
      throw new IOException( "Malformed AJP13 forward request" );

    request.site = selectSite( request );
    ajpBody.setNewState( request, in, connectionOut );
    boolean chunked = request.getContentLength() < 0 && "chunked".equalsIgnoreCase( request.getHeader( "Transfer-Encoding" ) );
    body.start( chunked ? Integer.MAX_VALUE : Math.max( request.getContentLength(), 0 ), chunked );
    request.in = body;

    out = ajpResponse.presetAjp( connectionOut );
    response.setBufferSize( 8192 );

    try
    {
      handleRequest();
    }
    finally
    {
      if ( request.session != null )
        request.session.endRequest();
    }

    response.close();
    body.finish();
    ajpResponse.finish( true );
  }

  /**
   * Fills the request from the packet: the request line and headers in HTTP form for the request
   * to parse, the rest into its AJP fields. False when the packet is not a valid request.
   */
  private boolean readForwardRequest( AJPHttpServletRequest ajpRequest )
    throws IOException
  {
    int methodCode = readByte();
    String method = methodCode < METHODS.length ? METHODS[methodCode] : null;
    String protocol = readString();
    String uri = readString();
    String remoteAddress = readString();
    String remoteHost = readString();
    String serverName = readString();
    int port = readInt();
    boolean secure = readByte() != 0;

    head.reset();
    for ( int count = readInt(); count > 0; count-- )
    {
      String name;
      if ( ( packet[packetPos] & 0xFF ) == 0xA0 )
      {
        int code = packet[packetPos + 1] & 0xFF;
        packetPos += 2;
        if ( code >= CODED_HEADERS.length || code == 0 )
          return false;
        name = CODED_HEADERS[code];
      }
      else
        name = readString();
      appendLine( name + ": " + readString() );
    }

    String query = null;
    String remoteUser = null;
    String sslCipher = null;
    String sslSession = null;
    ArrayList certificates = new ArrayList();

    for ( int attribute = readByte(); attribute != ARE_DONE; attribute = readByte() )
    {
      if ( attribute == QUERY_STRING )
        query = readString();
      else if ( attribute == REMOTE_USER )
        remoteUser = readString();
      else if ( attribute == SSL_CERT )
        certificates.add( readString() );
      else if ( attribute == SSL_CIPHER )
        sslCipher = readString();
      else if ( attribute == SSL_SESSION )
        sslSession = readString();
      else if ( attribute == REQ_ATTRIBUTE )
        request.setAttribute( readString(), readString() );
      else if ( attribute == SSL_KEY_SIZE )
        readInt();
      else if ( attribute == STORED_METHOD )
        method = readString();
      else if ( attribute >= 1 && attribute <= 12 )
        readString(); // context, servlet path, auth type, route, secret: not used here
      else
        return false;
    }

    if ( method == null || uri == null )
      return false;

    // the request line goes before the headers
    byte[] headers = head.toByteArray();
    head.reset();
    appendLine( method + " " + uri + ( query == null ? "" : "?" + query ) + " " + protocol );
    head.write( headers );
    appendLine( "" );
    byte[] raw = head.toByteArray();
    if ( !request.parseHead( raw, 0, raw.length ) )
      return false;

    ajpRequest.setUnparsedURI( uri );
    ajpRequest.remoteAddress = byteString( remoteAddress );
    // the web server looked no name up: the address stands for it
    ajpRequest.remoteHost = byteString( remoteHost == null || remoteHost.length() == 0 ? remoteAddress : remoteHost );
    ajpRequest.serverName = byteString( serverName );
    ajpRequest.port = port;
    ajpRequest.secure = secure;
    ajpRequest.remoteUserString = byteString( remoteUser );
    ajpRequest.sslCipher = byteString( sslCipher );
    ajpRequest.sslSession = byteString( sslSession );
    ajpRequest.sslCertificate = certificates;

    if ( AJP_DEBUG )
      System.out.println( "AJP: " + new String( raw, "ISO-8859-1" ) + "from " + remoteAddress );
    return true;
  }

  private void appendLine( String line )
    throws IOException
  {
    head.write( line.getBytes( "ISO-8859-1" ) );
    head.write( '\r' );
    head.write( '\n' );
  }

  private static ByteString byteString( String s )
  {
    return s == null ? null : new ByteString( s );
  }

  private int readByte()
  {
    return packet[packetPos++] & 0xFF;
  }

  private int readInt()
  {
    int i = ( ( packet[packetPos] & 0xFF ) << 8 ) | ( packet[packetPos + 1] & 0xFF );
    packetPos += 2;
    return i;
  }

  /**
   * A string: its length (0xFFFF for null), its bytes and a closing 0 byte.
   */
  private String readString()
    throws IOException
  {
    int length = readInt();
    if ( length == 0xFFFF )
      return null;
    String s = new String( packet, packetPos, length, "ISO-8859-1" );
    packetPos += length + 1;
    return s;
  }

  /**
   * The request's body as the application reads it: Content-Length bytes of the body packets, or
   * all of them up to the empty one for a chunked body, whose first packet is asked for too.
   */
  private class RequestBody
    extends InputStream
  {
    private int remaining;
    private boolean started;
    private boolean chunked;

    void start( int length, boolean chunked )
    {
      remaining = length;
      started = false;
      this.chunked = chunked;
    }

    private void begin()
      throws IOException
    {
      if ( chunked && !started )
      {
        connectionOut.write( GET_BODY_CHUNK );
        connectionOut.flush();
      }
      started = true;
    }

    public int read()
      throws IOException
    {
      if ( remaining <= 0 )
        return -1;
      begin();
      int b = ajpBody.read();
      remaining = b < 0 ? 0 : remaining - 1;
      return b;
    }

    public int read( byte[] target, int offset, int length )
      throws IOException
    {
      if ( remaining <= 0 )
        return -1;
      if ( length == 0 )
        return 0;
      begin();
      int count = ajpBody.read( target, offset, Math.min( length, remaining ) );
      remaining = count < 0 ? 0 : remaining - count;
      return count;
    }

    /**
     * The web server sends the first body packet unasked: read it when the application did not,
     * so that the next packet is the next request's.
     */
    void finish()
      throws IOException
    {
      if ( remaining > 0 && !started && !chunked )
        ajpBody.read();
    }
  }
}
