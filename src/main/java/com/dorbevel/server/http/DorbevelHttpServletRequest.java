package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.util.ByteString;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * One HTTP request at a time; reset() clears it for the next request of the connection.
 *
 * The head of the request is kept in getInput() in this layout: the request line from
 * headerStartPos (headerLineRealLength bytes) and CRLF, then from headerLineLength on one entry per
 * header line: its length (two bytes, little-endian, counting these two bytes) and the line
 * without its line break; an entry of length 0 ends them. Header names and values are ByteStrings
 * into this buffer.
 *
 * requestURI is the path within the application (the context path is removed once the application
 * is known) and decoded; servletPath and pathInfo divide it. The include fields hold the target of
 * the include in progress, which the javax.servlet.include attributes report.
 */
public class DorbevelHttpServletRequest
  implements HttpServletRequest
{
  public static final String ACCEPT_CHARSET_HEADER = "Accept-Charset";

  static final byte[] HEADER_SERVER = "Server: Dorbevel Application Server\r\n".getBytes();

  public static final byte STATUS_INPUTSTREAM = 1;
  public static final byte STATUS_READER = 2;

  static final String SESSION_COOKIE_NAME = "JSESSIONID";
  private static final String SESSION_URL_PARAMETER = ";jsessionid=";

  private static final String DEFAULT_ENCODING = "ISO-8859-1";

  private static final String INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";
  private static final String INCLUDE_CONTEXT_PATH = "javax.servlet.include.context_path";
  private static final String INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";
  private static final String INCLUDE_PATH_INFO = "javax.servlet.include.path_info";
  private static final String INCLUDE_QUERY_STRING = "javax.servlet.include.query_string";

  HttpRequestHandler handler;
  DorbevelHttpServletResponse response;

  public HttpSite site;
  public HttpApplication application;
  public HttpApplication originalApplication;
  public DorbevelHttpSession session;

  public ByteString requestURI;
  public ByteString servletPath;
  public ByteString pathInfo;
  public ByteString servletName;
  public ByteString queryString;
  public Map parameters;

  public ByteString includeRequestURI;
  public ByteString includeServletPath;
  public ByteString includePathInfo;
  public ByteString includeServletName;
  public ByteString includeQueryString;
  public Map includeParameters;

  public byte inputFetchStatus;
  public boolean isIncluded;
  public boolean isForwarded;
  public boolean isContextRootRemovedInURI;

  /**
   * Filter chain links that the dispatchers reuse, taken and given back like a stack.
   */
  public DorbevelFilterChain[] filterChainCache;
  public int filterChainCacheCount;

  /**
   * What runs after the last filter of the chain in progress: a file (served or included after
   * currentFilePostFilterInclude) or a servlet.
   */
  public FileRequestDispatcher currentPostFilterFile;
  public Servlet currentPostFilterServlet;
  public boolean currentFilePostFilterInclude;

  public String contentType;
  public String method;
  public InputStream in;

  public int headerStartPos;
  public int headerLineLength;
  public int headerLineRealLength;

  private byte[] input = new byte[2048];
  private int headerCount;
  private ByteString[] headerNames = new ByteString[16];
  private ByteString[] headerValues = new ByteString[16];

  private int version;
  private int contentLength;
  private boolean chunked;
  private ByteString hostHeader;
  private ByteString hostname;
  private int hostPort;
  private boolean keepAliveRequested;
  private boolean closeRequested;
  private boolean expectContinue;
  private boolean continueSent;

  private byte[] uriBuffer = new byte[256];
  private String characterEncoding;
  private Map attributes = new HashMap();
  private Cookie[] cookies;
  private boolean cookiesParsed;
  private String requestedSessionId;
  private boolean sessionIdFromCookie;
  private boolean sessionIdFromURL;

  private Map postedParameters;
  private boolean postedDataRead;
  private boolean parametersWithPostedData;

  private User user;
  private String authType;

  /**
   * The file a dispatch target serves, and what is known of it; getPathTranslated reports it.
   */
  private File translatedFile;
  private FileInformation fileInformation;

  private ServletInputStream servletInputStream;
  private BufferedReader reader;

  public DorbevelHttpServletRequest()
  {
    reset();
  }

  /**
   * The request of the HTTP handler the current server thread works for.
   */
  public static DorbevelHttpServletRequest getOriginalRequest()
  {
    return ( (ApplicationServerThread) Thread.currentThread() ).httpHandler.request;
  }

  /**
   * Clears everything the last request set.
   */
  public void reset()
  {
    site = null;
    application = null;
    originalApplication = null;
    session = null;
    requestURI = null;
    servletPath = null;
    pathInfo = null;
    servletName = null;
    queryString = null;
    parameters = null;
    includeRequestURI = null;
    includeServletPath = null;
    includePathInfo = null;
    includeServletName = null;
    includeQueryString = null;
    includeParameters = null;
    inputFetchStatus = 0;
    isIncluded = false;
    isForwarded = false;
    isContextRootRemovedInURI = false;
    currentPostFilterFile = null;
    currentPostFilterServlet = null;
    currentFilePostFilterInclude = false;
    contentType = null;
    method = null;
    in = null;
    headerStartPos = 0;
    headerLineLength = 0;
    headerLineRealLength = 0;
    headerCount = 0;
    version = 10;
    contentLength = -1;
    chunked = false;
    hostHeader = null;
    hostname = null;
    hostPort = -1;
    keepAliveRequested = false;
    closeRequested = false;
    expectContinue = false;
    continueSent = false;
    characterEncoding = null;
    attributes.clear();
    cookies = null;
    cookiesParsed = false;
    requestedSessionId = null;
    sessionIdFromCookie = false;
    sessionIdFromURL = false;
    postedParameters = null;
    postedDataRead = false;
    parametersWithPostedData = false;
    user = null;
    authType = null;
    translatedFile = null;
    fileInformation = null;
    servletInputStream = null;
    reader = null;
  }

  /**
   * Reads the head of a request, raw[start..end) (request line, header lines and the empty line),
   * into the layout described above. False when the request line is malformed.
   */
  boolean parseHead( byte[] raw, int start, int end )
  {
    if ( input.length < ( end - start ) * 2 + 8 )
      input = new byte[( end - start ) * 2 + 8];

    int pos = start;
    int lineEnd = findLineEnd( raw, pos, end );
    if ( lineEnd < 0 )
      return false;

    // the request line
    int lineLength = lineEnd - pos;
    System.arraycopy( raw, pos, input, 0, lineLength );
    headerStartPos = 0;
    headerLineRealLength = lineLength;
    input[lineLength] = '\r';
    input[lineLength + 1] = '\n';
    int out = lineLength + 2;
    headerLineLength = out;

    if ( !parseRequestLine( 0, lineLength ) )
      return false;

    pos = skipLineBreak( raw, lineEnd, end );
    int lastEntry = -1;

    while ( pos < end )
    {
      lineEnd = findLineEnd( raw, pos, end );
      if ( lineEnd < 0 || lineEnd == pos )
        break;

      if ( ( raw[pos] == ' ' || raw[pos] == '\t' ) && lastEntry >= 0 )
      {
        // a continuation line: its text joins the header before it after one blank
        int from = pos;
        while ( from < lineEnd && ( raw[from] == ' ' || raw[from] == '\t' ) )
          from++;
        input[out++] = ' ';
        System.arraycopy( raw, from, input, out, lineEnd - from );
        out += lineEnd - from;
        int entryLength = out - lastEntry;
        input[lastEntry] = (byte) ( entryLength & 0xFF );
        input[lastEntry + 1] = (byte) ( entryLength >> 8 );
        headerValues[headerCount - 1].length = out - headerValues[headerCount - 1].offset;
      }
      else
      {
        lastEntry = out;
        int entryLength = lineEnd - pos + 2;
        input[out] = (byte) ( entryLength & 0xFF );
        input[out + 1] = (byte) ( entryLength >> 8 );
        System.arraycopy( raw, pos, input, out + 2, lineEnd - pos );
        addHeader( out + 2, lineEnd - pos );
        out += entryLength;
      }
      pos = skipLineBreak( raw, lineEnd, end );
    }

    input[out] = 0;
    input[out + 1] = 0;

    for ( int i = 0; i < headerCount; i++ )
      interpretHeader( headerNames[i], headerValues[i] );

    return true;
  }

  /**
   * The position of the CR or LF that ends the line starting at pos, or -1.
   */
  private static int findLineEnd( byte[] raw, int pos, int end )
  {
    for ( int i = pos; i < end; i++ )
      if ( raw[i] == '\n' )
        return i > pos && raw[i - 1] == '\r' ? i - 1 : i;
    return -1;
  }

  private static int skipLineBreak( byte[] raw, int pos, int end )
  {
    if ( pos < end && raw[pos] == '\r' )
      pos++;
    if ( pos < end && raw[pos] == '\n' )
      pos++;
    return pos;
  }

  private void addHeader( int offset, int length )
  {
    int colon = offset;
    int end = offset + length;
    while ( colon < end && input[colon] != ':' )
      colon++;

    int valueStart = colon + 1;
    while ( valueStart < end && ( input[valueStart] == ' ' || input[valueStart] == '\t' ) )
      valueStart++;
    int valueEnd = end;
    while ( valueEnd > valueStart && ( input[valueEnd - 1] == ' ' || input[valueEnd - 1] == '\t' ) )
      valueEnd--;

    if ( headerCount == headerNames.length )
    {
      ByteString[] names = new ByteString[headerCount * 2];
      ByteString[] values = new ByteString[headerCount * 2];
      System.arraycopy( headerNames, 0, names, 0, headerCount );
      System.arraycopy( headerValues, 0, values, 0, headerCount );
      headerNames = names;
      headerValues = values;
    }

    headerNames[headerCount] = new ByteString( input, offset, colon - offset );
    headerValues[headerCount] = new ByteString( input, valueStart, valueEnd - valueStart );
    headerCount++;
  }

  /**
   * METHOD SP URI [SP HTTP/x.y]. The URI may be absolute (http://host/path); its host then counts
   * as the Host header.
   */
  private boolean parseRequestLine( int start, int end )
  {
    int space1 = indexOf( input, (byte) ' ', start, end );
    if ( space1 <= start )
      return false;

    method = new String( input, start, space1 - start ).intern();

    int uriStart = space1 + 1;
    while ( uriStart < end && input[uriStart] == ' ' )
      uriStart++;
    int space2 = indexOf( input, (byte) ' ', uriStart, end );
    int uriEnd = space2 < 0 ? end : space2;
    if ( uriEnd <= uriStart )
      return false;

    if ( space2 < 0 )
      version = 9;
    else
    {
      int v = space2 + 1;
      // "HTTP/1.1" gives 11
      if ( end - v < 8 || input[v] != 'H' || input[v + 4] != '/' || input[v + 6] != '.' )
        return false;
      int major = input[v + 5] - '0';
      int minor = input[v + 7] - '0';
      if ( major < 0 || major > 9 || minor < 0 || minor > 9 )
        return false;
      version = major * 10 + minor;
    }

    // an absolute URI: the authority is the host
    if ( uriEnd - uriStart > 7 && input[uriStart] != '/' )
    {
      int schemeEnd = indexOf( input, (byte) ':', uriStart, uriEnd );
      if ( schemeEnd > 0 && schemeEnd + 2 < uriEnd && input[schemeEnd + 1] == '/' && input[schemeEnd + 2] == '/' )
      {
        int authorityStart = schemeEnd + 3;
        int pathStart = indexOf( input, (byte) '/', authorityStart, uriEnd );
        if ( pathStart < 0 )
          pathStart = uriEnd;
        hostHeader = new ByteString( input, authorityStart, pathStart - authorityStart );
        uriStart = pathStart;
      }
    }

    int queryStart = indexOf( input, (byte) '?', uriStart, uriEnd );
    int pathEnd = queryStart < 0 ? uriEnd : queryStart;
    if ( queryStart >= 0 )
      queryString = new ByteString( input, queryStart + 1, uriEnd - queryStart - 1 );

    // ";jsessionid=ID" is taken out of the path
    String path = pathEnd > uriStart ? new String( input, uriStart, pathEnd - uriStart, java.nio.charset.StandardCharsets.ISO_8859_1 ) : "/";
    int sessionParameter = path.indexOf( SESSION_URL_PARAMETER );
    if ( sessionParameter >= 0 )
    {
      int idEnd = path.indexOf( ';', sessionParameter + 1 );
      if ( idEnd < 0 )
        idEnd = path.length();
      requestedSessionId = path.substring( sessionParameter + SESSION_URL_PARAMETER.length(), idEnd );
      sessionIdFromURL = true;
      path = path.substring( 0, sessionParameter ) + path.substring( idEnd );
    }

    requestURI = decodePath( path );
    return requestURI != null;
  }

  /**
   * The path with %xx escapes decoded (as UTF-8 when they form it, else byte by byte).
   */
  private ByteString decodePath( String path )
  {
    int length = 0;
    if ( uriBuffer.length < path.length() )
      uriBuffer = new byte[path.length() * 2];

    for ( int i = 0; i < path.length(); i++ )
    {
      char c = path.charAt( i );
      if ( c == '%' && i + 2 < path.length() )
      {
        int high = Character.digit( path.charAt( i + 1 ), 16 );
        int low = Character.digit( path.charAt( i + 2 ), 16 );
        if ( high < 0 || low < 0 )
          return null;
        uriBuffer[length++] = (byte) ( high * 16 + low );
        i += 2;
      }
      else
        uriBuffer[length++] = (byte) c;
    }

    if ( length == 0 || uriBuffer[0] != '/' )
      return null;

    return new ByteString( uriBuffer, 0, length );
  }

  private void interpretHeader( ByteString name, ByteString value )
  {
    if ( equalsIgnoreCase( name, "Host" ) )
    {
      if ( hostHeader == null )
        hostHeader = value;
    }
    else if ( equalsIgnoreCase( name, "Connection" ) )
    {
      String connection = value.toString().toLowerCase();
      if ( connection.indexOf( "keep-alive" ) >= 0 )
        keepAliveRequested = true;
      if ( connection.indexOf( "close" ) >= 0 )
        closeRequested = true;
    }
    else if ( equalsIgnoreCase( name, "Content-Length" ) )
      contentLength = value.getInt();
    else if ( equalsIgnoreCase( name, "Content-Type" ) )
      contentType = value.toString();
    else if ( equalsIgnoreCase( name, "Transfer-Encoding" ) )
      chunked = value.toString().toLowerCase().indexOf( "chunked" ) >= 0;
    else if ( equalsIgnoreCase( name, "Expect" ) )
      expectContinue = value.toString().toLowerCase().indexOf( "100-continue" ) >= 0;
  }

  private static int indexOf( byte[] data, byte b, int from, int to )
  {
    for ( int i = from; i < to; i++ )
      if ( data[i] == b )
        return i;
    return -1;
  }

  private static boolean equalsIgnoreCase( ByteString s, String text )
  {
    if ( s.length != text.length() )
      return false;
    for ( int i = 0; i < s.length; i++ )
    {
      char a = (char) ( s.data[s.offset + i] & 0xFF );
      char b = text.charAt( i );
      if ( a != b && Character.toLowerCase( a ) != Character.toLowerCase( b ) )
        return false;
    }
    return true;
  }

  /**
   * The raw head of the request, in the layout described in the class comment.
   */
  public byte[] getInput()
  {
    return input;
  }

  /**
   * 10 for HTTP/1.0 (and 9 for a request line without a version), 11 for HTTP/1.1.
   */
  public int getVersion()
  {
    return version;
  }

  boolean isChunked()
  {
    return chunked;
  }

  /**
   * Whether the client lets the connection stay open: HTTP/1.1 unless it says "close", HTTP/1.0
   * only when it asks for Keep-Alive.
   */
  public boolean containsKeepAlive()
  {
    if ( closeRequested )
      return false;
    return version >= 11 || keepAliveRequested;
  }

  /**
   * The host name of the Host header, without its port; null without the header.
   */
  public ByteString getHostnameHeader()
  {
    if ( hostHeader == null )
      return null;

    if ( hostname == null )
    {
      int end = hostHeader.offset + hostHeader.length;
      int colon = -1;
      // an IPv6 literal is bracketed; its port comes after the bracket
      int from = hostHeader.data[hostHeader.offset] == '[' ? indexOf( hostHeader.data, (byte) ']', hostHeader.offset, end ) : hostHeader.offset;
      if ( from >= 0 )
        colon = indexOf( hostHeader.data, (byte) ':', from, end );

      if ( colon < 0 )
        hostname = hostHeader;
      else
      {
        hostname = new ByteString( hostHeader.data, hostHeader.offset, colon - hostHeader.offset );
        hostPort = new ByteString( hostHeader.data, colon + 1, end - colon - 1 ).getInt();
      }
    }
    return hostname;
  }

  /**
   * Whether the client takes a gzip-compressed body.
   */
  boolean canUseGzip()
  {
    String accept = getHeader( "Accept-Encoding" );
    return accept != null && accept.toLowerCase().indexOf( "gzip" ) >= 0;
  }

  /**
   * Whether the application is one the site shares with another site (one served both plainly and
   * over SSL); its session cookie then must not be marked secure.
   */
  public boolean isApplicationShared()
  {
    return application != null && application.shared;
  }

  /**
   * Whether the SSL session of the connection identifies the HTTP session (on a secure site), so
   * that no session cookie is needed.
   */
  protected boolean useSSLSession()
  {
    return site != null && site.secure && handler != null && handler.socket instanceof SSLSocket;
  }

  /**
   * Tells an HTTP/1.1 client that sent "Expect: 100-continue" to send its body, once; true when
   * the interim response went out.
   */
  protected boolean sendPostContinue()
  {
    if ( !expectContinue || continueSent || version < 11 || handler == null )
      return false;

    continueSent = true;
    try
    {
      handler.sendContinue();
      return true;
    }
    catch ( IOException e )
    {
      return false;
    }
  }

  /**
   * Records the file the dispatch target serves; a dispatched file replaces the one recorded
   * before.
   */
  public void localize( File file, FileInformation information, boolean dispatched )
  {
    if ( dispatched || translatedFile == null )
    {
      translatedFile = file;
      fileInformation = information;
    }
  }

  /**
   * The request line and headers, one a line, for the log.
   */
  public String getHeadersFormatted()
  {
    StringBuffer text = new StringBuffer();
    text.append( new String( input, headerStartPos, headerLineRealLength ) ).append( '\n' );
    for ( int i = 0; i < headerCount; i++ )
      text.append( headerNames[i] ).append( ": " ).append( headerValues[i] ).append( '\n' );
    return text.toString();
  }

  // parameters

  /**
   * Decodes "a=1&b=2" into the map, values of a name in order.
   */
  private void parseQuery( String query, Map into )
  {
    String encoding = getCharacterEncoding() == null ? DEFAULT_ENCODING : getCharacterEncoding();

    StringTokenizer pairs = new StringTokenizer( query, "&" );
    while ( pairs.hasMoreTokens() )
    {
      String pair = pairs.nextToken();
      int equals = pair.indexOf( '=' );
      String name = decode( equals < 0 ? pair : pair.substring( 0, equals ), encoding );
      String value = equals < 0 ? "" : decode( pair.substring( equals + 1 ), encoding );
      addParameter( into, name, new String[] { value } );
    }
  }

  private static void addParameter( Map into, String name, String[] values )
  {
    String[] old = (String[]) into.get( name );
    if ( old == null )
      into.put( name, values );
    else
    {
      String[] joined = new String[old.length + values.length];
      System.arraycopy( old, 0, joined, 0, old.length );
      System.arraycopy( values, 0, joined, old.length, values.length );
      into.put( name, joined );
    }
  }

  /**
   * Form decoding: '+' is a blank and %xx a byte of the text in that encoding.
   */
  static String decode( String text, String encoding )
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream( text.length() );
    for ( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      if ( c == '+' )
        bytes.write( ' ' );
      else if ( c == '%' && i + 2 < text.length() + 0 && Character.digit( text.charAt( i + 1 ), 16 ) >= 0 && Character.digit( text.charAt( i + 2 ), 16 ) >= 0 )
      {
        bytes.write( Character.digit( text.charAt( i + 1 ), 16 ) * 16 + Character.digit( text.charAt( i + 2 ), 16 ) );
        i += 2;
      }
      else if ( c < 0x100 )
        bytes.write( c );
      else
      {
        byte[] b = String.valueOf( c ).getBytes( java.nio.charset.StandardCharsets.UTF_8 );
        bytes.write( b, 0, b.length );
      }
    }

    try
    {
      return bytes.toString( encoding );
    }
    catch ( UnsupportedEncodingException e )
    {
      return bytes.toString();
    }
  }

  /**
   * The parameters of the query string in force (the include's during an include), followed by
   * those the request had before it (includeParameters); without these, the posted form too.
   */
  private Map buildParameters( boolean withPostedData )
  {
    Map result = new LinkedHashMap();
    ByteString query = includeQueryString != null ? includeQueryString : queryString;
    if ( query != null )
      parseQuery( new String( query.data, query.offset, query.length, java.nio.charset.StandardCharsets.ISO_8859_1 ), result );

    if ( includeParameters != null )
    {
      for ( Iterator i = includeParameters.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        addParameter( result, (String) entry.getKey(), (String[]) entry.getValue() );
      }
    }
    else if ( withPostedData )
    {
      Map posted = getPostedParameters();
      for ( Iterator i = posted.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        addParameter( result, (String) entry.getKey(), (String[]) entry.getValue() );
      }
    }
    return result;
  }

  /**
   * The form a POST carries (application/x-www-form-urlencoded), read once; empty when the body is
   * something else or the servlet took the body as a stream.
   */
  private Map getPostedParameters()
  {
    if ( !postedDataRead )
    {
      postedDataRead = true;
      postedParameters = new LinkedHashMap();

      if ( "POST" == method && contentType != null && contentType.toLowerCase().startsWith( "application/x-www-form-urlencoded" ) && inputFetchStatus == 0 && in != null )
      {
        try
        {
          sendPostContinue();
          ByteArrayOutputStream body = new ByteArrayOutputStream( contentLength > 0 ? contentLength : 256 );
          byte[] buffer = new byte[4096];
          int count;
          while ( ( count = in.read( buffer ) ) > 0 )
            body.write( buffer, 0, count );
          parseQuery( body.toString( "ISO-8859-1" ), postedParameters );
        }
        catch ( IOException e )
        {
          if ( application != null )
            application.log( "Error reading posted data: " + e.getMessage() );
        }
      }
    }
    return postedParameters;
  }

  private Map getParameterMapInternal()
  {
    if ( parameters == null )
    {
      parameters = buildParameters( true );
      parametersWithPostedData = true;
    }
    else if ( !parametersWithPostedData )
    {
      // parsed before without the posted form: it is added now
      parametersWithPostedData = true;
      if ( includeParameters == null )
      {
        Map posted = getPostedParameters();
        for ( Iterator i = posted.entrySet().iterator(); i.hasNext(); )
        {
          Map.Entry entry = (Map.Entry) i.next();
          addParameter( parameters, (String) entry.getKey(), (String[]) entry.getValue() );
        }
      }
    }
    return parameters;
  }

  /**
   * Parses the parameters of the query string now, leaving the body unread.
   */
  public void parseParametersWithoutPostedData()
  {
    if ( parameters == null )
    {
      parameters = buildParameters( false );
      parametersWithPostedData = false;
    }
  }

  /**
   * The parameters of the request as the given one (this one or a wrapper of it) shows them,
   * without reading the body here.
   */
  public Map getParameterMapWithoutPostedData( HttpServletRequest request )
  {
    if ( request != this )
      return new LinkedHashMap( request.getParameterMap() );

    parseParametersWithoutPostedData();
    return new LinkedHashMap( parameters );
  }

  /**
   * Sets the parameters; null parses them again from the query string in force at the next use.
   */
  public void resetParameters( Map parameters )
  {
    this.parameters = parameters;
    parametersWithPostedData = parameters != null;
  }

  /**
   * The parameters as a map of its own that the caller may keep and change.
   */
  public Map getMutableParameters()
  {
    return new LinkedHashMap( getParameterMapInternal() );
  }

  public String getParameter( String name )
  {
    String[] values = (String[]) getParameterMapInternal().get( name );
    return values == null || values.length == 0 ? null : values[0];
  }

  public Enumeration getParameterNames()
  {
    return Collections.enumeration( new ArrayList( getParameterMapInternal().keySet() ) );
  }

  public String[] getParameterValues( String name )
  {
    return (String[]) getParameterMapInternal().get( name );
  }

  public Map getParameterMap()
  {
    return Collections.unmodifiableMap( getParameterMapInternal() );
  }

  // filters

  /**
   * The chain of the application's filters mapped to the URI (or the servlet of that name) ending
   * in the request's post-filter target; null when none is mapped.
   */
  public FilterChain getFilter( ByteString uri, ByteString servlet )
    throws javax.servlet.ServletException
  {
    if ( application == null || application.filterMappings == null )
      return null;

    DorbevelFilterChain first = null;
    DorbevelFilterChain last = null;
    RuntimeFilterMapping[] mappings = application.filterMappings;

    for ( int i = 0; i < mappings.length; i++ )
    {
      RuntimeFilterMapping mapping = mappings[i];
      if ( !mapping.matches( uri, servlet ) )
        continue;

      try
      {
        if ( mapping.instance == null )
        {
          mapping.config = application.getFilterConfig( mapping.filter );
          mapping.instance = mapping.config.instance;
        }
      }
      catch ( InstantiationException e )
      {
        throw new javax.servlet.ServletException( e.getMessage() );
      }

      DorbevelFilterChain link = new DorbevelFilterChain();
      link.filter = mapping.instance;
      if ( first == null )
        first = link;
      else
        last.next = link;
      last = link;
    }
    return first;
  }

  // headers

  private int findHeader( String name, int from )
  {
    for ( int i = from; i < headerCount; i++ )
      if ( equalsIgnoreCase( headerNames[i], name ) )
        return i;
    return -1;
  }

  public String getHeader( String name )
  {
    int i = findHeader( name, 0 );
    return i < 0 ? null : headerValues[i].toString();
  }

  public Enumeration getHeaders( String name )
  {
    List values = new ArrayList();
    for ( int i = findHeader( name, 0 ); i >= 0; i = findHeader( name, i + 1 ) )
      values.add( headerValues[i].toString() );
    return Collections.enumeration( values );
  }

  public Enumeration getHeaderNames()
  {
    List names = new ArrayList();
    for ( int i = 0; i < headerCount; i++ )
    {
      String name = headerNames[i].toString();
      if ( !names.contains( name ) )
        names.add( name );
    }
    return Collections.enumeration( names );
  }

  public int getIntHeader( String name )
  {
    String value = getHeader( name );
    return value == null ? -1 : Integer.parseInt( value.trim() );
  }

  public long getDateHeader( String name )
  {
    String value = getHeader( name );
    if ( value == null )
      return -1;

    long time = HttpDateFormat.parse( value );
    if ( time < 0 )
      throw new IllegalArgumentException( "Not a date: " + value );
    return time;
  }

  public Cookie[] getCookies()
  {
    if ( !cookiesParsed )
    {
      cookiesParsed = true;
      List list = new ArrayList();
      for ( int i = findHeader( "Cookie", 0 ); i >= 0; i = findHeader( "Cookie", i + 1 ) )
        parseCookies( headerValues[i].toString(), list );
      cookies = list.isEmpty() ? null : (Cookie[]) list.toArray( new Cookie[list.size()] );
    }
    return cookies;
  }

  /**
   * "a=1; b=\"2\"; $Path=/": the $ attributes of version 1 cookies are not cookies of their own.
   */
  private static void parseCookies( String header, List into )
  {
    StringTokenizer pairs = new StringTokenizer( header, ";," );
    while ( pairs.hasMoreTokens() )
    {
      String pair = pairs.nextToken().trim();
      int equals = pair.indexOf( '=' );
      if ( equals <= 0 || pair.startsWith( "$" ) )
        continue;

      String name = pair.substring( 0, equals ).trim();
      String value = pair.substring( equals + 1 ).trim();
      if ( value.length() >= 2 && value.startsWith( "\"" ) && value.endsWith( "\"" ) )
        value = value.substring( 1, value.length() - 1 );
      try
      {
        into.add( new Cookie( name, value ) );
      }
      catch ( IllegalArgumentException e )
      {
        // a name the cookie rules do not allow
      }
    }
  }

  // body

  public int getContentLength()
  {
    return contentLength;
  }

  public String getContentType()
  {
    return contentType;
  }

  public String getCharacterEncoding()
  {
    if ( characterEncoding == null && contentType != null )
    {
      int charset = contentType.toLowerCase().indexOf( "charset=" );
      if ( charset >= 0 )
      {
        String value = contentType.substring( charset + 8 ).trim();
        int end = value.indexOf( ';' );
        if ( end >= 0 )
          value = value.substring( 0, end ).trim();
        if ( value.startsWith( "\"" ) && value.endsWith( "\"" ) && value.length() >= 2 )
          value = value.substring( 1, value.length() - 1 );
        characterEncoding = value;
      }
    }
    return characterEncoding;
  }

  public void setCharacterEncoding( String encoding )
    throws UnsupportedEncodingException
  {
    // throws for an encoding the JVM does not know
    "".getBytes( encoding );
    characterEncoding = encoding;
  }

  public ServletInputStream getInputStream()
    throws IOException
  {
    if ( inputFetchStatus == STATUS_READER )
      throw new IllegalStateException( "Reader already retrieved" );
    inputFetchStatus = STATUS_INPUTSTREAM;

    if ( servletInputStream == null )
    {
      servletInputStream = new ServletInputStream()
      {
        public int read()
          throws IOException
        {
          if ( in == null )
            return -1;
          sendPostContinue();
          return in.read();
        }

        public int read( byte[] buffer, int offset, int length )
          throws IOException
        {
          if ( in == null )
            return -1;
          sendPostContinue();
          return in.read( buffer, offset, length );
        }

        public int available()
          throws IOException
        {
          return in == null ? 0 : in.available();
        }
      };
    }
    return servletInputStream;
  }

  public BufferedReader getReader()
    throws IOException
  {
    if ( inputFetchStatus == STATUS_INPUTSTREAM )
      throw new IllegalStateException( "InputStream already retrieved" );

    if ( reader == null )
    {
      String encoding = getCharacterEncoding();
      ServletInputStream stream = getInputStream();
      reader = new BufferedReader( new InputStreamReader( stream, encoding == null ? DEFAULT_ENCODING : encoding ) );
    }
    inputFetchStatus = STATUS_READER;
    return reader;
  }

  // attributes

  public Object getAttribute( String name )
  {
    if ( includeRequestURI != null && name.startsWith( "javax.servlet.include." ) )
    {
      if ( name.equals( INCLUDE_REQUEST_URI ) )
        return getContextPath( application ) + includeRequestURI;
      if ( name.equals( INCLUDE_CONTEXT_PATH ) )
        return getContextPath( application );
      if ( name.equals( INCLUDE_SERVLET_PATH ) )
        return includeServletPath == null ? null : includeServletPath.toString();
      if ( name.equals( INCLUDE_PATH_INFO ) )
        return includePathInfo == null ? null : includePathInfo.toString();
      if ( name.equals( INCLUDE_QUERY_STRING ) )
        return includeQueryString == null ? null : includeQueryString.toString();
    }
    return attributes.get( name );
  }

  public Enumeration getAttributeNames()
  {
    List names = new ArrayList( attributes.keySet() );
    if ( includeRequestURI != null )
    {
      names.add( INCLUDE_REQUEST_URI );
      names.add( INCLUDE_CONTEXT_PATH );
      if ( includeServletPath != null )
        names.add( INCLUDE_SERVLET_PATH );
      if ( includePathInfo != null )
        names.add( INCLUDE_PATH_INFO );
      if ( includeQueryString != null )
        names.add( INCLUDE_QUERY_STRING );
    }
    return Collections.enumeration( names );
  }

  public void setAttribute( String name, Object value )
  {
    if ( value == null )
      attributes.remove( name );
    else
      attributes.put( name, value );
  }

  public void removeAttribute( String name )
  {
    attributes.remove( name );
  }

  // the path

  public boolean isIncluded()
  {
    return isIncluded;
  }

  public boolean isForwarded()
  {
    return isForwarded;
  }

  /**
   * The application whose path the request's own URI is in: during an include, the one that
   * included.
   */
  private HttpApplication getPathApplication()
  {
    return isIncluded && originalApplication != null ? originalApplication : application;
  }

  private static String getContextPath( HttpApplication application )
  {
    return application == null || application.contextPath == null ? "" : application.contextPath;
  }

  public String getContextPath()
  {
    return getContextPath( getPathApplication() );
  }

  public String getRequestURI()
  {
    return getContextPath( getPathApplication() ) + ( requestURI == null ? "" : requestURI.toString() );
  }

  public StringBuffer getRequestURL()
  {
    StringBuffer url = new StringBuffer();
    String scheme = getScheme();
    int port = getServerPort();
    url.append( scheme ).append( "://" ).append( getServerName() );
    if ( scheme.equals( "http" ) ? port != 80 : port != 443 )
      url.append( ':' ).append( port );
    url.append( getRequestURI() );
    return url;
  }

  public String getServletPath()
  {
    return servletPath == null ? "" : servletPath.toString();
  }

  public String getPathInfo()
  {
    return pathInfo == null || pathInfo.length == 0 ? null : pathInfo.toString();
  }

  public String getPathTranslated()
  {
    if ( translatedFile != null )
      return translatedFile.getPath();

    String info = getPathInfo();
    return info == null || application == null ? null : application.getRealPath( info );
  }

  public String getQueryString()
  {
    return queryString == null ? null : queryString.toString();
  }

  public String getRealPath( String path )
  {
    return application == null ? null : application.getRealPath( path );
  }

  /**
   * A relative path is taken from the folder of the resource now served (the include target's
   * during an include).
   */
  public RequestDispatcher getRequestDispatcher( String path )
  {
    if ( application == null || path == null )
      return null;

    if ( !path.startsWith( "/" ) )
    {
      ByteString current = includeRequestURI != null ? includeRequestURI : requestURI;
      String base = current == null ? "/" : current.toString();
      path = base.substring( 0, base.lastIndexOf( '/' ) + 1 ) + path;
    }
    return application.getRequestDispatcher( path );
  }

  // the connection

  public String getMethod()
  {
    return method;
  }

  public String getProtocol()
  {
    return version >= 11 ? "HTTP/1.1" : "HTTP/1.0";
  }

  public String getScheme()
  {
    return isSecure() ? "https" : "http";
  }

  public boolean isSecure()
  {
    return site != null && site.secure;
  }

  public String getServerName()
  {
    ByteString name = getHostnameHeader();
    if ( name != null && name.length > 0 )
      return name.toString();
    return site == null ? "localhost" : site.host.toString();
  }

  public int getServerPort()
  {
    if ( getHostnameHeader() != null )
      return hostPort > 0 ? hostPort : isSecure() ? 443 : 80;
    return site == null ? -1 : site.posingAsPort;
  }

  public String getRemoteAddr()
  {
    return handler == null || handler.socket == null ? null : handler.socket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost()
  {
    return handler == null || handler.socket == null ? null : handler.socket.getInetAddress().getHostName();
  }

  public Locale getLocale()
  {
    return (Locale) getLocaleList().get( 0 );
  }

  public Enumeration getLocales()
  {
    return Collections.enumeration( getLocaleList() );
  }

  /**
   * The locales of Accept-Language, best first by their q values; the JVM's when it has none.
   */
  private List getLocaleList()
  {
    List locales = new ArrayList();
    List weights = new ArrayList();
    String header = getHeader( "Accept-Language" );

    if ( header != null )
    {
      StringTokenizer entries = new StringTokenizer( header, "," );
      while ( entries.hasMoreTokens() )
      {
        String entry = entries.nextToken().trim();
        double q = 1;
        int semicolon = entry.indexOf( ';' );
        if ( semicolon >= 0 )
        {
          String parameter = entry.substring( semicolon + 1 ).trim();
          entry = entry.substring( 0, semicolon ).trim();
          if ( parameter.startsWith( "q=" ) )
          {
            try
            {
              q = Double.parseDouble( parameter.substring( 2 ) );
            }
            catch ( NumberFormatException e )
            {
              q = 0;
            }
          }
        }
        if ( entry.length() == 0 || entry.equals( "*" ) || q <= 0 )
          continue;

        int dash = entry.indexOf( '-' );
        Locale locale = dash < 0 ? new Locale( entry ) : new Locale( entry.substring( 0, dash ), entry.substring( dash + 1 ) );

        int at = 0;
        while ( at < weights.size() && ( (Double) weights.get( at ) ).doubleValue() >= q )
          at++;
        locales.add( at, locale );
        weights.add( at, Double.valueOf( q ) );
      }
    }

    if ( locales.isEmpty() )
      locales.add( Locale.getDefault() );
    return locales;
  }

  // the user

  /**
   * Sets the user the request runs as (after a login of the application).
   */
  public void setRemoteUser( User user )
  {
    this.user = user;
  }

  void setAuthType( String authType )
  {
    this.authType = authType;
  }

  User getUser()
  {
    if ( user == null && session != null )
      return session.user;
    return user;
  }

  public String getAuthType()
  {
    return getUser() == null ? null : authType;
  }

  public String getRemoteUser()
  {
    User current = getUser();
    return current == null ? null : current.getName();
  }

  public java.security.Principal getUserPrincipal()
  {
    return getUser();
  }

  public boolean isUserInRole( String role )
  {
    User current = getUser();
    if ( current == null || application == null )
      return false;
    return application.isUserInRole( current, role, servletName );
  }

  // the session

  public HttpSession getSession()
  {
    return getSession( true );
  }

  /**
   * The session of the request's application: the one bound already, the one the client names
   * (cookie or URL) if it is still valid, or a new one when create is set.
   */
  public HttpSession getSession( boolean create )
  {
    if ( application == null )
      return null;

    if ( session != null && session.application == application && session.isValid() )
      return session;

    session = null;
    String id = getRequestedSessionId();
    if ( id != null )
    {
      DorbevelHttpSession found = application.getSession( id );
      if ( found != null && found.isValid() )
      {
        found.beginRequest();
        session = found;
        return session;
      }
    }

    if ( create )
    {
      session = application.createSession( this );
      session.beginRequest();
      if ( response != null && !useSSLSession() )
      {
        response.sessionCookiePrefix = application.getSessionCookiePrefix();
        response.sessionCookieValue = session.idBytes;
      }
    }
    return session;
  }

  public String getRequestedSessionId()
  {
    if ( requestedSessionId == null && useSSLSession() )
    {
      // the id of the SSL session, in hex
      byte[] id = ( (SSLSocket) handler.socket ).getSession().getId();
      StringBuffer hex = new StringBuffer();
      for ( int i = 0; i < id.length; i++ )
        hex.append( Character.forDigit( ( id[i] >> 4 ) & 0xF, 16 ) ).append( Character.forDigit( id[i] & 0xF, 16 ) );
      requestedSessionId = hex.toString();
    }

    if ( requestedSessionId == null )
    {
      Cookie[] all = getCookies();
      if ( all != null )
      {
        for ( int i = 0; i < all.length; i++ )
          if ( all[i].getName().equals( SESSION_COOKIE_NAME ) )
          {
            // with several, the one this application knows
            if ( requestedSessionId == null || ( application != null && application.getSession( all[i].getValue() ) != null ) )
            {
              requestedSessionId = all[i].getValue();
              sessionIdFromCookie = true;
            }
          }
      }
    }
    return requestedSessionId;
  }

  public boolean isRequestedSessionIdValid()
  {
    String id = getRequestedSessionId();
    if ( id == null || application == null )
      return false;
    DorbevelHttpSession found = application.getSession( id );
    return found != null && found.isValid();
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    getRequestedSessionId();
    return sessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return sessionIdFromURL;
  }

  public boolean isRequestedSessionIdFromUrl()
  {
    return isRequestedSessionIdFromURL();
  }

  public String toString()
  {
    return method + " " + getRequestURI();
  }
}
