package com.dorbevel.server.http;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ThreadState;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Serves the requests of one connection, HTTP/1.0 or 1.1, one after the other while the
 * connection is kept alive: reads each request's head, lets the site's application answer it,
 * reads what the application left of its body, and keeps bytes the client sent ahead for the
 * next request. The running thread's httpHandler is this handler meanwhile.
 */
public class HttpRequestHandler
  implements Runnable, AddressContainer
{
  /**
   * The largest request head (request line and headers) taken.
   */
  private static final int MAX_HEAD_SIZE = 32768;

  /**
   * The response's buffer: a response shorter than this gets a Content-Length.
   */
  private static final int RESPONSE_BUFFER_SIZE = 8192;

  /**
   * A body the application left unread is skipped up to this size to keep the connection; a
   * larger one closes it.
   */
  private static final int MAX_SKIPPED_BODY = 1 << 20;

  private static final byte[] CONTINUE = "HTTP/1.1 100 Continue\r\n\r\n".getBytes();

  public Socket socket;
  public HttpSite[] site;
  public HttpServer server;
  public DorbevelHttpServletRequest request;
  public DorbevelHttpServletResponse response;

  /**
   * True while the connection waits for its next request.
   */
  public volatile boolean isWaitingIO;

  protected InputStream in;
  protected OutputStream out;

  /**
   * Bytes read from the connection and not yet used: buffer[position..limit).
   */
  private byte[] buffer = new byte[8192];
  private int position;
  private int limit;

  private BodyInputStream body = new BodyInputStream();

  public HttpRequestHandler( HttpServer server )
  {
    this.server = server;
    request = createRequest();
    response = createResponse();
  }

  protected DorbevelHttpServletRequest createRequest()
  {
    return new DorbevelHttpServletRequest();
  }

  protected DorbevelHttpServletResponse createResponse()
  {
    return new DorbevelHttpServletResponse();
  }

  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }

  public void run()
  {
    ApplicationServerThread thread = (ApplicationServerThread) Thread.currentThread();
    thread.httpHandler = this;

    try
    {
      serveConnection();
    }
    catch ( InterruptedIOException e )
    {
      // the client kept the connection silent too long
    }
    catch ( IOException e )
    {
      if ( HttpServer.DEBUG )
        server.log( "HTTP connection from " + socket.getInetAddress() + " ended: " + e.getMessage() );
    }
    catch ( Throwable t )
    {
      server.log( "Internal error while serving an HTTP connection", t );
    }
    finally
    {
      try
      {
        socket.close();
      }
      catch ( IOException e )
      {
      }
      request.reset();
      thread.httpHandler = null;
      thread.servletInfo = null;
      thread.state.contextContainer = null;
      connectionEnded();
    }
  }

  /**
   * Serves the requests of the connection until it ends.
   */
  protected void serveConnection()
    throws IOException
  {
    in = socket.getInputStream();
    out = new BufferedOutputStream( socket.getOutputStream(), 8192 );
    position = 0;
    limit = 0;

    while ( serveRequest() )
      ;
  }

  /**
   * Called when the connection is closed and the handler is done with it.
   */
  protected void connectionEnded()
  {
  }

  /**
   * Serves one request; false when the connection is to be closed.
   */
  private boolean serveRequest()
    throws IOException
  {
    isWaitingIO = true;
    int headEnd = readHead();
    isWaitingIO = false;
    if ( headEnd < 0 )
      return false;

    request.reset();
    response.resetState();
    request.handler = this;
    request.response = response;
    response.request = request;

    boolean parsed = request.parseHead( buffer, position, headEnd );
    position = headEnd;
    if ( !parsed )
    {
      sendPlainError( 400, "Malformed request line" );
      return false;
    }

    request.site = selectSite( request );
    body.start( request.isChunked() ? -2 : request.getContentLength() < 0 ? 0 : request.getContentLength() );
    request.in = body;

    response.preset( out );
    response.setBufferSize( RESPONSE_BUFFER_SIZE );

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
    out.flush();

    if ( !response.keepAlive || !request.containsKeepAlive() )
      return false;

    return body.skipRest();
  }

  /**
   * The site that answers to the request's host name, else the first of the listener.
   */
  HttpSite selectSite( DorbevelHttpServletRequest request )
  {
    HttpSite[] sites = site;
    for ( int i = 0; i < sites.length; i++ )
      if ( sites[i].acceptsHost( request.getHostnameHeader() ) )
        return sites[i];
    return sites[0];
  }

  /**
   * Gives the request to the application of its path, with the application's context root taken
   * off the path.
   */
  void handleRequest()
    throws IOException
  {
    HttpApplication application;
    try
    {
      application = request.site.getApplication( request.requestURI );
    }
    catch ( InstantiationException e )
    {
      server.log( "Error starting the web application for " + request.requestURI + ": " + e.getMessage() );
      sendPlainError( 500, "The web application could not be started" );
      return;
    }

    if ( application == null )
    {
      sendPlainError( 404, "No web application at " + request.requestURI );
      return;
    }

    if ( application.root.length > 0 )
    {
      request.requestURI = new com.dorbevel.util.ByteString( request.requestURI.data, request.requestURI.offset + application.root.length, request.requestURI.length - application.root.length );
      request.isContextRootRemovedInURI = true;
    }
    request.application = application;
    try
    {
      application.service( request, response );
    }
    finally
    {
      rollbackOpenTransaction();
    }
  }

  /**
   * A transaction the application began in the request and left open is rolled back: nothing can
   * end it once the request is over, and the thread serves other requests.
   */
  private void rollbackOpenTransaction()
  {
    ThreadState state = ThreadState.getCurrentState();
    if ( state.transaction == null )
      return;

    try
    {
      state.transaction.rollback();
    }
    catch ( Exception e )
    {
      server.log( "Error rolling back the transaction left open by " + request.requestURI, e );
    }
    finally
    {
      state.transaction = null;
    }
  }

  /**
   * A short HTML error page when no application can answer.
   */
  private void sendPlainError( int status, String message )
    throws IOException
  {
    String description = HttpServer.getStatusCodeDescription( status, null );
    String page = "<HTML><HEAD><TITLE>" + status + " " + description + "</TITLE></HEAD><BODY><H1>" + status + " " + description + "</H1>" + DorbevelHttpServletResponse.escapeHTML( message ) + "</BODY></HTML>";
    byte[] content = page.getBytes();
    String head = "HTTP/1.1 " + status + " " + description + "\r\n" + new String( HttpDateFormat.dateHeader ) + new String( DorbevelHttpServletRequest.HEADER_SERVER ) + "Content-Type: text/html\r\nContent-Length: " + content.length + "\r\nConnection: Close\r\n\r\n";
    out.write( head.getBytes() );
    if ( request.method != "HEAD" )
      out.write( content );
    out.flush();
    response.keepAlive = false;
    response.committed = true;
  }

  /**
   * Tells the client to send its body (Expect: 100-continue).
   */
  void sendContinue()
    throws IOException
  {
    out.write( CONTINUE );
    out.flush();
  }

  /**
   * Reads until the buffer holds a whole request head from position on; returns the position
   * after its empty line, or -1 when the connection ends before a request starts.
   */
  private int readHead()
    throws IOException
  {
    while ( true )
    {
      // empty lines before a request are allowed
      while ( position < limit && ( buffer[position] == '\r' || buffer[position] == '\n' ) )
        position++;

      for ( int i = position; i < limit; i++ )
      {
        if ( buffer[i] == '\n' )
        {
          if ( i + 1 < limit && buffer[i + 1] == '\n' )
            return i + 2;
          if ( i + 2 < limit && buffer[i + 1] == '\r' && buffer[i + 2] == '\n' )
            return i + 3;
        }
      }

      if ( limit - position >= MAX_HEAD_SIZE )
      {
        sendPlainError( 413, "The request head is too large" );
        return -1;
      }

      if ( fill() < 0 )
      {
        if ( limit > position )
          sendPlainError( 400, "Incomplete request" );
        return -1;
      }
    }
  }

  /**
   * Reads more of the connection into the buffer, moving what is unused to its start first;
   * -1 at the end of the connection.
   */
  private int fill()
    throws IOException
  {
    if ( position > 0 )
    {
      System.arraycopy( buffer, position, buffer, 0, limit - position );
      limit -= position;
      position = 0;
    }
    if ( limit == buffer.length )
    {
      byte[] grown = new byte[buffer.length * 2];
      System.arraycopy( buffer, 0, grown, 0, limit );
      buffer = grown;
    }

    int count = in.read( buffer, limit, buffer.length - limit );
    if ( count > 0 )
      limit += count;
    return count;
  }

  /**
   * The body of the current request: Content-Length bytes, or a chunked body decoded. Bytes the
   * handler read ahead are taken first.
   */
  private class BodyInputStream
    extends InputStream
  {
    /**
     * Bytes left of a counted body or of the current chunk; -1 before a chunk's size line, -2
     * for a chunked body not begun.
     */
    private long remaining;
    private boolean chunked;
    private boolean ended;

    /**
     * length: the Content-Length, or -2 for a chunked body.
     */
    void start( long length )
    {
      chunked = length == -2;
      remaining = chunked ? -1 : length;
      ended = !chunked && length == 0;
    }

    public int read()
      throws IOException
    {
      byte[] one = new byte[1];
      int count = read( one, 0, 1 );
      return count <= 0 ? -1 : one[0] & 0xFF;
    }

    public int read( byte[] target, int offset, int length )
      throws IOException
    {
      if ( length == 0 )
        return 0;
      if ( ended )
        return -1;

      if ( chunked && remaining <= 0 )
      {
        if ( remaining == 0 )
          readLine(); // the CRLF after a chunk's data
        long size = readChunkSize();
        if ( size == 0 )
        {
          // trailers end with an empty line
          while ( readLine().length() > 0 )
            ;
          ended = true;
          return -1;
        }
        remaining = size;
      }

      if ( position == limit && fill() < 0 )
      {
        ended = true;
        throw new IOException( "Connection closed within the request body" );
      }

      int count = (int) Math.min( Math.min( length, limit - position ), remaining );
      System.arraycopy( buffer, position, target, offset, count );
      position += count;
      remaining -= count;
      if ( !chunked && remaining == 0 )
        ended = true;
      return count;
    }

    public int available()
    {
      return ended ? 0 : (int) Math.min( limit - position, Math.max( remaining, 0 ) );
    }

    private long readChunkSize()
      throws IOException
    {
      String line = readLine();
      int extension = line.indexOf( ';' );
      if ( extension >= 0 )
        line = line.substring( 0, extension );
      try
      {
        return Long.parseLong( line.trim(), 16 );
      }
      catch ( NumberFormatException e )
      {
        ended = true;
        throw new IOException( "Bad chunk size: " + line );
      }
    }

    private String readLine()
      throws IOException
    {
      StringBuffer line = new StringBuffer();
      while ( true )
      {
        if ( position == limit && fill() < 0 )
          throw new IOException( "Connection closed within a chunked body" );
        byte b = buffer[position++];
        if ( b == '\n' )
          break;
        if ( b != '\r' )
          line.append( (char) ( b & 0xFF ) );
      }
      return line.toString();
    }

    /**
     * Reads what the application left of the body; false when it is too much to read.
     */
    boolean skipRest()
      throws IOException
    {
      if ( !chunked && remaining > MAX_SKIPPED_BODY )
        return false;

      byte[] skip = new byte[4096];
      long skipped = 0;
      int count;
      while ( ( count = read( skip, 0, skip.length ) ) > 0 )
      {
        skipped += count;
        if ( skipped > MAX_SKIPPED_BODY )
          return false;
      }
      return true;
    }
  }
}
