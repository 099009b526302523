/*
 * Builds an HTTP/1.1 servlet response. While a servlet runs it gathers the status, headers,
 * cookies, content type, charset and length; commit() then writes the status line and headers into
 * a fixed byte buffer and chooses how the body reaches the socket: straight through, chunked, or
 * captured in memory for a content-type chaining servlet. preset() attaches the raw connection
 * stream and resetState() clears per-request fields, so one instance can serve several requests;
 * all body bytes pass through the single DorbevelServletOutputStream whose target commit() sets.
 * sendError() and handleException() route failures to configured error pages or to a generated
 * HTML page, with a nesting counter that stops recursive error pages. The class also keeps
 * getWriter() and getOutputStream() exclusive, picks a charset from the content type, the locale
 * or Accept-Charset, and rewrites URLs with a jsessionid parameter.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.ChunkedOutputStream;
import com.dorbevel.server.http.deployment.ErrorPage;
import com.dorbevel.util.ArrayUtils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.jsp.oc4jojsp.Oc4jOjsp;

/**
 * Fields hold per-request state that resetState() clears, while basicOut, request and the out
 * stream object stay in place across resets. Most setters only record values; nothing reaches the
 * client until commit() runs, either because the body stream flushes or because sendError,
 * sendRedirect or close finish the response.
 */
public class DorbevelHttpServletResponse implements HttpServletResponse
{
  /**
   * Ready-made Content-Type values that setInternalContentType stores in contentTypeHeader when no
   * explicit charset is known, so commit copies the bytes directly instead of encoding the type
   * string.
   */
  private static final ByteString TEXT_HTML_BYTESTRING = new ByteString("text/html");
  private static final ByteString TEXT_PLAIN_BYTESTRING = new ByteString("text/plain");

  /**
   * Setting the system property "bfast" to true makes the response keep one resettable
   * ServletWriter across requests instead of building a new PrintWriter chain each time.
   */
  private static final boolean BFAST = "true".equals(System.getProperty("bfast"));
  /**
   * When enabled, every setContentLength call prints a stack trace and every sendError prints the
   * URI, code and message to standard output.
   */
  public static final boolean DEBUG_CONTENTLENGTH_SETTING = "true".equals(System.getProperty("debug.http.contentLength"));

  /**
   * Used when status is still 0, meaning setStatus was never called; 304 also has its own prebuilt
   * line, and every other code is assembled from RESPONSE_VERSION, the number and a reason phrase.
   */
  private static final byte[] DEFAULT_RESPONSE = "HTTP/1.1 200 OK\r\n".getBytes();
  private static final byte[] NOT_MODIFIED_RESPONSE = "HTTP/1.1 304 Not Modified\r\n".getBytes();
  private static final byte[] RESPONSE_VERSION = "HTTP/1.1 ".getBytes();

  private static final byte[] CONTENT_TYPE_HEADER = "Content-Type: ".getBytes();
  private static final byte[] CONTENT_LENGTH_HEADER = "Content-Length: ".getBytes();

  private static final byte[] LAST_MODIFIED_HEADER = "Last-Modified: ".getBytes();
  /**
   * Added by commit only when cookies or a session cookie are sent and the application has not set
   * its own Cache-Control header.
   */
  private static final byte[] CACHE_CONTROL_PRIVATE_HEADER = "Cache-Control: private\r\n".getBytes();
  private static final byte[] TRANSFER_ENCODING_CHUNKED_HEADER = "Transfer-Encoding: chunked\r\n".getBytes();
  /**
   * Written together with CONNECTION_KEEP_ALIVE_HEADER whenever commit decides to keep the
   * connection open.
   */
  private static final byte[] KEEP_ALIVE_HEADER = "Keep-Alive: timeout=15, max=100\r\n".getBytes();
  private static final byte[] CONNECTION_KEEP_ALIVE_HEADER = "Connection: Keep-Alive\r\n".getBytes();
  final static byte[] CONNECTION_KEEP_ALIVE_CLIENT_HEADER = "connection: Keep-Alive".getBytes();
  private static final byte[] CONNECTION_CLOSE_HEADER = "Connection: Close\r\n".getBytes();

  /**
   * Starts with CRLF because commit copies lastModifiedHeader without a line ending, so these
   * bytes end the Last-Modified line and then add Accept-Ranges.
   */
  private static final byte[] ACCEPT_RANGES_BYTES_HEADER = "\r\nAccept-Ranges: bytes\r\n".getBytes();
  private static final byte[] CONTENT_LOCATION = "Content-Location: ".getBytes();
  private static final byte[] CONTENT_BASE = "Content-Base: ".getBytes();

  /**
   * The formatted time 0, used as the Expires value of version-0 cookies whose max-age is 0, so
   * the client drops them at once.
   */
  private static final String EARLY_DATE_STRING = HttpDateFormat.format3(0);

  /**
   * Values of outputFetchStatus; 0 means neither getOutputStream nor getWriter has been called,
   * and once one is taken the other throws IllegalStateException.
   */
  public static final byte STATUS_OUTPUTSTREAM = 1;
  public static final byte STATUS_WRITER = 2;

  /**
   * markupEncode replaces this separator with <br> so stack traces keep their line breaks in HTML.
   */
  private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");


  /**
   * Scratch space for the status line and headers. commit writes it to basicOut early at the
   * cookie step and at the end, and writeDefinedHeaders flushes it whenever a header would not
   * fit.
   */
  private final byte[] responseHeaderBuffer = new byte[8192];
  /**
   * When true, commit removes Last-Modified from the response, both the prebuilt bytes and any
   * header-table entry.
   */
  boolean isLoginOrErrorPage;
  /**
   * Raw connection stream set by preset(); every path in commit ends up writing here, either
   * directly or through a ChunkedOutputStream wrapper.
   */
  protected OutputStream basicOut;

  /**
   * The one stream handed to servlets. commit sets its out and contentLength fields to route the
   * body, and sendError and handleException write through it.
   */
  final DorbevelServletOutputStream out = new DorbevelServletOutputStream();
  boolean committed;
  private String[] headers;
  private int headerCount;
  String contentType;
  PrintWriter writer;
  /**
   * -1 means the length is unknown; commit uses this value to choose between a Content-Length
   * header, a direct stream and chunked encoding.
   */
  int contentLength = -1;
  /**
   * 0 means no status has been set; commit then sends the prebuilt 200 line and treats the
   * response as having a body.
   */
  int status;
  private String statusMessage;
  /**
   * Set only when commit diverts the body into a ByteArrayOutputStream for a chaining servlet;
   * when it is non-null the header-merging shortcut at the end of commit is skipped.
   */
  ServletInstanceInfo chainingHandler;
  /**
   * Path part of Content-Location; commit puts scheme, host, non-default port and the application
   * root in front of it.
   */
  ByteString contentLocation;
  byte outputFetchStatus;
  private Cookie[] cookies;
  DorbevelHttpServletRequest request;
  /**
   * When non-null, lastModifiedHeader, expiresHeader, contentLengthHeader, eTagHeader and the
   * session-cookie bytes are copied into the header buffer as they are instead of being generated;
   * the setters for those headers clear them.
   */
  byte[] lastModifiedHeader;
  byte[] expiresHeader;
  long lastModified;
  byte[] contentLengthHeader;
  ByteString contentTypeHeader;
  byte[] eTagHeader;
  byte[] sessionCookiePrefix;
  byte[] sessionCookieValue;
  /**
   * Outcome of commit's connection decision; it is also forced true when chunked encoding is
   * chosen, because a chunked body can be framed on a persistent connection.
   */
  boolean keepAlive;
  protected Locale locale;
  /**
   * Nesting depth of error-page dispatches from sendError and handleException; at 8 no further
   * dispatch happens and a plain message is written instead.
   */
  private byte sendingError;
  String charset;
  /**
   * True only when the charset came from an explicit content type or from Accept-Charset, not from
   * the ISO-8859-1 default or a locale; it decides whether text/html and text/plain get a charset
   * parameter.
   */
  boolean isCharsetSet = false; 
  boolean isIncluded = false;


  // Locale->Charset mapping table.
  protected static final String THAI_CHARSET_IANA = "TIS-620";
  /**
   * Thai is the one locale whose IANA name is stored in LOCALE_MAP while a different name is
   * handed to Java writers; getWriter and getInternalJavaCharacterEncoding translate it.
   */
  protected static final String THAI_CHARSET_JAVA = "TIS620";
  /**
   * Keys are Locale.toString() values such as zh_TW, or bare language codes. setLocale tries the
   * full key first and then the language, so zh_TW gives Big5 while fr_CA, which has no full key,
   * falls back to fr and gives ISO-8859-1.
   */
  protected static final Hashtable LOCALE_MAP = new Hashtable();
  static {
    LOCALE_MAP.put("ar", "ISO-8859-6");  // arabic
    LOCALE_MAP.put("be", "ISO-8859-5");  // byelorussian
    LOCALE_MAP.put("bg", "ISO-8859-5");  // bulgarian
    LOCALE_MAP.put("ca", "ISO-8859-1");  // catalan
    LOCALE_MAP.put("cs", "ISO-8859-2");  // czech
    LOCALE_MAP.put("da", "ISO-8859-1");  // danish
    LOCALE_MAP.put("de", "ISO-8859-1");  // german
    LOCALE_MAP.put("el", "ISO-8859-7");  // greek
    LOCALE_MAP.put("en", "ISO-8859-1");  // english
    LOCALE_MAP.put("es", "ISO-8859-1");  // spanish
    LOCALE_MAP.put("et", "ISO-8859-4");  // estonian
    LOCALE_MAP.put("fi", "ISO-8859-1");  // finnish
    LOCALE_MAP.put("fr", "ISO-8859-1");  // french
    LOCALE_MAP.put("hr", "ISO-8859-2");  // croatian
    LOCALE_MAP.put("hu", "ISO-8859-2");  // hungarian
    LOCALE_MAP.put("is", "ISO-8859-1");  // icelandic
    LOCALE_MAP.put("it", "ISO-8859-1");  // italian
    LOCALE_MAP.put("iw", "ISO-8859-8");  // hebrew
    LOCALE_MAP.put("ja", "Shift_JIS");   // japanese
    LOCALE_MAP.put("ko", "EUC-KR");      // korean
    LOCALE_MAP.put("lt", "ISO-8859-4");  // lithuanian
    LOCALE_MAP.put("lv", "ISO-8859-4");  // latvian
    LOCALE_MAP.put("mk", "ISO-8859-5");  // macedonian
    LOCALE_MAP.put("nl", "ISO-8859-1");  // dutch
    LOCALE_MAP.put("no", "ISO-8859-1");  // norwegian
    LOCALE_MAP.put("pl", "ISO-8859-2");  // polish
    LOCALE_MAP.put("pt", "ISO-8859-1");  // portuguese
    LOCALE_MAP.put("ro", "ISO-8859-2");  // romanian
    LOCALE_MAP.put("ru", "ISO-8859-5");  // russian
    LOCALE_MAP.put("sh", "ISO-8859-2");  // serbocroatian
    LOCALE_MAP.put("sk", "ISO-8859-2");  // slovak
    LOCALE_MAP.put("sl", "ISO-8859-2");  // slovene
    LOCALE_MAP.put("sq", "ISO-8859-2");  // albanian
    LOCALE_MAP.put("sr", "ISO-8859-5");  // serbian
    LOCALE_MAP.put("sv", "ISO-8859-1");  // swedish
    LOCALE_MAP.put("th", THAI_CHARSET_IANA);  // thai
    LOCALE_MAP.put("tr", "ISO-8859-9");  // turkish
    LOCALE_MAP.put("uk", "ISO-8859-5");  // ukrainian
    LOCALE_MAP.put("zh", "GB2312");  // chinese
    LOCALE_MAP.put("zh_HK", "Big5");  // hong kong
    LOCALE_MAP.put("zh_TW", "Big5");  // taiwan
  };

  /**
   * Must be called before any write or commit, because commit routes output to basicOut and the
   * out stream needs this response as its owner.
   */
  public void preset(OutputStream out)
  {
    this.basicOut = out;
    this.out.reset(this);
  }

  /**
   * Returns the per-request fields to their defaults. basicOut, request and the out buffer are
   * left alone, the locale becomes the JVM default, and with BFAST the writer object is kept but
   * marked for reset.
   */
  public void resetState()
  {
    isLoginOrErrorPage = false;
    lastModified = -1;
    committed = false;
    headers = null;
    headerCount = 0;
    contentLocation = null;
    contentType = null;
    charset = null;
    isCharsetSet = false;
    resetPrintWriter();
    contentLength = -1;
    status = 0;
    statusMessage = null;
    chainingHandler = null;
    outputFetchStatus = 0;
    cookies = null;
    lastModifiedHeader = null;
    expiresHeader = null;
    contentLengthHeader = null;
    contentTypeHeader = null;
    eTagHeader = null;
    sessionCookiePrefix = null;
    sessionCookieValue = null;
    keepAlive = false;
    locale = Locale.getDefault();
  }

  /**
   * Used by sendError and sendRedirect: after the response is committed, later writes on out are
   * dropped so servlet code cannot append to the finished page.
   */
  private void commitAndIgnoreWrites ()
    throws HttpIOException
  {
    if (!committed)
	commit();
    out.setIgnoreWrites();
  }

  /**
   * The writer is flushed first so its buffered characters reach out before out is closed for
   * good; each step swallows its own exception so both are always attempted.
   */
  void close()
  {
    if (writer != null)
    {
      try { writer.flush(); } catch (Exception ignore) {}
    }
    if (!out.closed)
    {
      try { out.closeFinally(); } catch (Exception ignore) {}
    }
  }
  
  /**
   * Sends the status line and headers exactly once, then routes the body: it checks for
   * content-type chaining, runs request trackers, builds the status line, picks the body stream,
   * writes the fixed and application headers, and finally tries to prepend the headers to
   * already-buffered body bytes so both go out in one write.
   */
  void commit ()
    throws HttpIOException
  {
    final HttpApplication application = request.application;
    
    try 
    {
      // No body for HEAD, 204 or 1xx codes. For example status 101 gives false, while status 0
      // (unset) counts as below 100 and therefore gives true.
      boolean hasBody = (request.method != "HEAD" && status != HttpServletResponse.SC_NO_CONTENT && (status < 100 || status >= 200));
    
      // setHeader with a null value keeps the table entry, but writeDefinedHeaders skips null
      // values, so together these two lines remove Last-Modified completely.
      if(isLoginOrErrorPage){
        lastModifiedHeader = null;
        setHeader( "Last-Modified", null );
      }
        
      // Repeated commits do nothing. A null out.out at this point means no earlier commit routed
      // the body stream.
      if (committed)
      {
        if (out.out == null)
          throw new RuntimeException("Internal Server Error, out was null");
  	    return;
      }

      // Marked before anything is written, so calls that re-enter this method, for example from
      // request-tracker servlets servicing this response, return at the check above.
      committed = true;
      byte[] buffer = responseHeaderBuffer;
      int bufferPos = 0;

      // Chaining is only considered for a successful response (status 0 or 200) that has a body
      // and a content type, and only when the application maps content types to handler servlets.
      if (   application != null
          && application.chainingHandlers != null
          && (status == 0 || status == HttpServletResponse.SC_OK)
          && contentType != null
          && request.method != "HEAD"
          && status != HttpServletResponse.SC_NO_CONTENT
          && (status < 100 || status >= 200))
      {
        // Map values are either a ByteString servlet name, resolved on use, or an already resolved
        // ServletInstanceInfo; a freshly resolved instance is cached back into the map below.
        Object handler = application.chainingHandlers.get(contentType);
        if (handler != null)
        {
          ServletInstanceInfo info;
          if (handler instanceof ByteString)
          {
            try { info = application.findServlet( (ByteString) handler ); } catch (ServletException e) { info = null; }
          }
          else
            info = (ServletInstanceInfo) handler;

          if (info != null)
          {
            // A resolved servlet is treated as stale if it was invalidated, or if auto-reload is
            // on and its class file or source file is newer than the loaded copy; it is then
            // flushed and looked up again by name.
            if (info.invalidated || (info.autoReload && info.file != null
              && (info.file.lastModified() > info.binaryLastModified || (info.sourceFile != null && info.sourceFile.lastModified() > info.sourceLastModified))))
            {
              application.flushServlet ( info.name, true );
              handler = info.name;
              info = null;
            }
          }

          if (info == null)
          {
            try { info = application.findServlet( (ByteString) handler ); } catch (ServletException e) {}
            if (info != null)
              application.chainingHandlers.put( contentType, info );
          }
          // With no usable servlet, committed is cleared so that sendError, which throws on a
          // committed response, can run. sendError then re-enters commit with status 500, which
          // skips this block and writes normal headers; afterwards a zero out.contentLength is put
          // back to -1.
          if (info == null)
          {
            committed = false;
            sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to initialize chaining servlet for contenttype "+contentType+" ("+handler+")");
            if (out.contentLength == 0)
              out.contentLength = -1;
            return;
          }
          else
          {
            // No capture happens, and normal headers follow, when the request body is already a
            // ByteArrayInputStream carrying this same content type. Otherwise the body goes to
            // memory, no headers are written, and a known contentLength sizes the initial buffer.
            if (!(request.in instanceof ByteArrayInputStream)
                || contentType == null || !contentType.equals(request.contentType))
            {
              chainingHandler = info;
              if (contentLength >= 0)
              {
                out.contentLength = contentLength;
                out.out = new ByteArrayOutputStream(contentLength);
              }
              else
              {
                out.out = new ByteArrayOutputStream();
                out.contentLength = -1;
              }
              return;
            }
          }
        }
      }

      // Request trackers run once per response, here, before any header byte is produced.
      if (application != null)
      {
        if (application.requestTracker != null)
          handleRequestTrackers( application );
      }

      // For example status 404 with no message becomes "HTTP/1.1 404 " followed by the server's
      // description and CRLF; if the description lookup returns null, the line ends right after
      // the digits.
      if (status == 0)
      {
        System.arraycopy( DEFAULT_RESPONSE, 0, buffer, bufferPos, DEFAULT_RESPONSE.length );
        bufferPos += DEFAULT_RESPONSE.length;
      }
      else if (status == HttpServletResponse.SC_NOT_MODIFIED)
      {
        System.arraycopy( NOT_MODIFIED_RESPONSE, 0, buffer, bufferPos, NOT_MODIFIED_RESPONSE.length );
        bufferPos += NOT_MODIFIED_RESPONSE.length;
        hasBody = false;
      }
      else
      {
        // Writing at offset 0 is correct because nothing has been placed in the buffer yet on this
        // path.
        System.arraycopy( RESPONSE_VERSION, 0, buffer, 0, RESPONSE_VERSION.length );
        bufferPos += RESPONSE_VERSION.length;
        byte[] statusMessage = String.valueOf ( status ).getBytes();
        System.arraycopy( statusMessage, 0, buffer, bufferPos, statusMessage.length );
        bufferPos += statusMessage.length;

        // A message given through setStatus(sc, sm) or set by sendError takes precedence over the
        // server's standard phrase for the code.
        String returnMessage = this.statusMessage;
        if (returnMessage == null)
          returnMessage = HttpServer.getStatusCodeDescription( status, null );
        if (returnMessage != null)
        {
          buffer[bufferPos++] = (byte) ' ';
          statusMessage = returnMessage.getBytes();
          System.arraycopy( statusMessage, 0, buffer, bufferPos, statusMessage.length );
          bufferPos += statusMessage.length;
        }

        buffer[bufferPos++] = '\r';
        buffer[bufferPos++] = '\n';
      }

      try
      {
        // -2 marks that no body is allowed, so out will not push body bytes. A known length up to
        // 50000, or a 206 response, is streamed directly. A request whose getVersion() is below
        // 11, or an application-set Transfer-Encoding, also goes direct. Everything else, for
        // example contentLength -1 on a getVersion() of 11, is chunked.
        if (!hasBody)
        {
          out.contentLength = -2; //special value to confirm that no content is allowed (to prevent flushing to the network)
          out.out = this.basicOut;
        }
        else if (contentLength >= 0 && contentLength <= 50000 || status == HttpServletResponse.SC_PARTIAL_CONTENT)
        {
          out.out = this.basicOut;
          out.contentLength = contentLength;
        }
        else if (request.getVersion() < 11 || containsHeader("Transfer-Encoding") )
        {
          out.out = this.basicOut;
          out.contentLength = contentLength;
        }
        else
        { // no content-length available..
          // Keep-alive is forced because chunked framing marks the end of the body; the setHeader
          // call puts Transfer-Encoding in the table that writeDefinedHeaders writes later.
          this.keepAlive = true;
          setHeader("Transfer-Encoding", "chunked");
          out.out = new ChunkedOutputStream( this.basicOut );
          out.contentLength = -1;
        }
      }
      catch (ArrayIndexOutOfBoundsException e)
      { // shouldn't happen, but allow short buffer...
        out.out = this.basicOut;
        out.contentLength = contentLength;
      }

        // The Date bytes are shared prebuilt data from HttpDateFormat, and the Server header comes
        // from a constant on the request; neither is formatted per response here.
        byte[] dateHeader = HttpDateFormat.dateHeader;
        System.arraycopy( dateHeader, 0, buffer, bufferPos, dateHeader.length );
        bufferPos+=dateHeader.length;
        System.arraycopy( request.HEADER_SERVER, 0, buffer, bufferPos, request.HEADER_SERVER.length );
        bufferPos+=request.HEADER_SERVER.length;

        // Only paths shorter than 400 bytes are written into the header; the URL is built as
        // scheme, host, optional port, application root and then the stored path.
        if (contentLocation != null)
        {
          ByteString s = contentLocation;
          int sLength = s.length;

          if ( sLength < 400 )
          {
            System.arraycopy( CONTENT_LOCATION, 0, buffer, bufferPos, CONTENT_LOCATION.length );
            bufferPos += CONTENT_LOCATION.length;

            buffer[bufferPos++] = (byte)'h';
            buffer[bufferPos++] = (byte)'t';
            buffer[bufferPos++] = (byte)'t';
            buffer[bufferPos++] = (byte)'p';
            if (request.site.secure)
              buffer[bufferPos++] = (byte)'s';
            buffer[bufferPos++] = (byte)':';
            buffer[bufferPos++] = (byte)'/';
            buffer[bufferPos++] = (byte)'/';
            // The client's Host header wins over the configured site host, so the URL matches the
            // name the client used.
            ByteString hostname = request.getHostnameHeader();
              
            if(hostname == null)
              hostname = request.site.host;
            
            System.arraycopy( hostname.data, hostname.offset, buffer, bufferPos, hostname.length );
            bufferPos += hostname.length;
            // only write the port when it is not the default one of the scheme
            if (request.site.secure ? request.site.posingAsPort != 443 : request.site.posingAsPort != 80)
            {
              buffer[bufferPos++] = (byte)':';
              bufferPos = ArrayUtils.writeInt( buffer, bufferPos, request.site.posingAsPort );
            }
            if (application.root != null)
            {
              System.arraycopy( application.root.data, application.root.offset,buffer, bufferPos, application.root.length );
              bufferPos += application.root.length;
            }

            System.arraycopy( s.data, s.offset, buffer, bufferPos, sLength );
            bufferPos += sLength;
          }
          buffer[bufferPos++] = '\r';
          buffer[bufferPos++] = '\n';
        }

      // Byte ranges are advertised only together with a Last-Modified value.
      if (lastModifiedHeader != null)
      {
        System.arraycopy( lastModifiedHeader, 0, buffer, bufferPos, lastModifiedHeader.length );
        bufferPos += lastModifiedHeader.length;
        System.arraycopy( ACCEPT_RANGES_BYTES_HEADER, 0, buffer, bufferPos, ACCEPT_RANGES_BYTES_HEADER.length );
        bufferPos += ACCEPT_RANGES_BYTES_HEADER.length;
      }

      // A prebuilt Content-Length wins; otherwise a non-negative contentLength is formatted here,
      // while -1 leaves the header out.
      if (contentLengthHeader != null)
      {
        System.arraycopy( contentLengthHeader, 0, buffer, bufferPos, contentLengthHeader.length );
        bufferPos += contentLengthHeader.length;
        buffer[bufferPos++] = '\r';
        buffer[bufferPos++] = '\n';
      }
      else if (contentLength >= 0)
      {
        System.arraycopy( CONTENT_LENGTH_HEADER, 0, buffer, bufferPos, CONTENT_LENGTH_HEADER.length );
        bufferPos += CONTENT_LENGTH_HEADER.length;

        // write the decimal digits of contentLength
        int magnitude = 1;
        int tempLength = contentLength;
        // Counts the digits and then writes them from right to left. For 1234 the quotient runs
        // 123, 12, 1, 0, so magnitude ends at 4, and the digits are stored at offsets 3, 2, 1, 0;
        // for 0 the loop never runs and a single '0' is written.
        while ((tempLength/=10)>0)
          magnitude ++;
        int counter = magnitude;
        magnitude--;
        tempLength = contentLength;
        for(;magnitude>=0;magnitude --){
          buffer[bufferPos+magnitude]=(byte)( (tempLength%10)+(byte)'0');
          tempLength/=10;
        }
        bufferPos += counter;
        buffer[bufferPos++] = '\r';
        buffer[bufferPos++] = '\n';
      }

      if (expiresHeader != null)
      {
        System.arraycopy( expiresHeader, 0, buffer, bufferPos, expiresHeader.length );
        bufferPos += expiresHeader.length;
        buffer[bufferPos++] = '\r';
        buffer[bufferPos++] = '\n';
      }

      if (eTagHeader != null)
      {
        System.arraycopy( eTagHeader, 0, buffer, bufferPos, eTagHeader.length );
        bufferPos += eTagHeader.length;
        buffer[bufferPos++] = '\r';
        buffer[bufferPos++] = '\n';
      }

      // The buffer is written out before the cookies because writeCookies writes directly to
      // basicOut; flushing first keeps the header lines in order.
      if (cookies != null || sessionCookieValue != null)
      {
        if (cookies != null)
        {
          // write buffer
          basicOut.write( buffer, 0, bufferPos );
          bufferPos = 0;

          writeCookies(cookies);
        }

        // The session cookie is the prebuilt prefix and value plus the application's suffix.
        // Secure is added when the request is secure and the application is not shared.
        if (this.sessionCookieValue != null)
        {
          System.arraycopy( this.sessionCookiePrefix, 0, buffer, bufferPos, this.sessionCookiePrefix.length );
          bufferPos += this.sessionCookiePrefix.length;
          System.arraycopy( this.sessionCookieValue, 0, buffer, bufferPos, this.sessionCookieValue.length );
          bufferPos += this.sessionCookieValue.length;
          byte[] sessionCookieSuffix = application.getSessionCookieSuffix();
          System.arraycopy( sessionCookieSuffix, 0, buffer, bufferPos, sessionCookieSuffix.length );
          bufferPos += sessionCookieSuffix.length;
          if(request.isSecure() && !request.isApplicationShared()){
            System.arraycopy( application.SECURE_COOKIE_ATTRIBUTE, 0,
              buffer, bufferPos, application.SECURE_COOKIE_ATTRIBUTE.length );
            bufferPos += application.SECURE_COOKIE_ATTRIBUTE.length;
          }
          buffer[bufferPos++] = '\r';
          buffer[bufferPos++] = '\n';
        }
        // Responses that set cookies are marked private unless the application already chose its
        // own Cache-Control.
        if(headerCount==0 || !containsHeader("Cache-Control"))
        {
	        System.arraycopy( CACHE_CONTROL_PRIVATE_HEADER, 0,
	        	buffer, bufferPos, CACHE_CONTROL_PRIVATE_HEADER.length );
	        
	        bufferPos += CACHE_CONTROL_PRIVATE_HEADER.length;
        }
      }

      // Keep-alive needs the site setting, a client that asked for it, and a body the client can
      // delimit: no body, chunked encoding (keepAlive already true) or a known length; every other
      // case sends Connection: Close.
      if (request.site.useKeepAlives && (!hasBody || keepAlive || contentLength >= 0) && request.containsKeepAlive())
      {
        this.keepAlive = true;
        System.arraycopy( CONNECTION_KEEP_ALIVE_HEADER, 0, buffer, bufferPos, CONNECTION_KEEP_ALIVE_HEADER.length );
        bufferPos += CONNECTION_KEEP_ALIVE_HEADER.length;
        System.arraycopy( KEEP_ALIVE_HEADER, 0, buffer, bufferPos, KEEP_ALIVE_HEADER.length );
        bufferPos += KEEP_ALIVE_HEADER.length;
      }
      else
      {
        this.keepAlive = false;
        System.arraycopy( CONNECTION_CLOSE_HEADER, 0, buffer, bufferPos, CONNECTION_CLOSE_HEADER.length );
        bufferPos += CONNECTION_CLOSE_HEADER.length;
      }

      System.arraycopy( CONTENT_TYPE_HEADER, 0, buffer, bufferPos, CONTENT_TYPE_HEADER.length );
      bufferPos += CONTENT_TYPE_HEADER.length;

      // Order of choice: the prebuilt ByteString, then contentType; if neither is set, the MIME
      // type of the request URI, then the application default, with the current charset appended.
      // The computed value is stored back into contentType.
      if (contentTypeHeader != null)
      {
        System.arraycopy( contentTypeHeader.data, contentTypeHeader.offset, buffer, bufferPos, contentTypeHeader.length );
        bufferPos += contentTypeHeader.length;
      }
      else
      {
        if (contentType == null)
        {
          contentType = application.getMimeType( request.requestURI.toString() );
          if (contentType == null)
            contentType = application.defaultContentType;
          if (charset != null) // this shouldn't modify this.charset!!!
            contentType = constructContentType(contentType, charset);
        }
        byte[] str = contentType.getBytes();
        System.arraycopy( str, 0, buffer, bufferPos, str.length );
        bufferPos+=str.length;
      }
      buffer[bufferPos++] = '\r';
      buffer[bufferPos++] = '\n';

      // Application headers come last. If the buffer is then nearly full it is written out, so the
      // closing CRLF always has room.
      if( headerCount != 0 )
      {
        bufferPos = writeDefinedHeaders( headers, buffer, bufferPos );

        if (bufferPos >= buffer.length - 2)//need strictly less 2 because writeDefinedHeaders may have added something
        {
          basicOut.write( buffer, 0, bufferPos );
          bufferPos = 0;
        }
      }

      buffer[bufferPos++] = '\r';
      buffer[bufferPos++] = '\n'; //end
      // Saves a write when the headers fit in front of the body bytes already buffered in out. For
      // example with 300 buffered bytes, 500 header bytes and a bufferLength of 8192, the body
      // moves to offsets 500 to 799 and the headers fill 0 to 499. System.arraycopy handles the
      // overlapping move.
      if (  out.bufferLength >= out.bufferPos + bufferPos
            && out.out == basicOut && chainingHandler == null
            && request.originalApplication == null) // save one write to the OS if it fits into the buffer of the output-stream
      {
        if (out.bufferPos > 0)
          System.arraycopy( out.buffer, 0, out.buffer, bufferPos, out.bufferPos );
        System.arraycopy( buffer, 0, out.buffer, 0, bufferPos );
        out.bufferPos += bufferPos;
        // mark the buffer as not yet flushed so its content is not lost on the next write
        out.lastByteFlushed = -1;
      }
      else
      {
        basicOut.write( buffer, 0, bufferPos );
      }
    }
    catch (IOException e)
    {
        // On an I/O failure committed is cleared so a later commit can try again; only the message
        // is logged.
        committed = false;
        request.application.log( e.getMessage() );
    }
    catch (Throwable t)
    {
	// Any other failure is logged with its stack at server level and rethrown.
	request.site.server.getApplicationServer().log("Internal error while committing HTTP response", t);
	if (t instanceof Error)
	  throw (Error) t;
	throw (RuntimeException) t;
    }
  }

  /**
   * Builds one Set-Cookie line per cookie, keeping the order of addCookie calls, and sends them
   * all in a single write encoded with the platform default charset.
   */
  private void writeCookies(Cookie[] cookies)
    throws IOException
  {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < cookies.length; i++ )
      {
	Cookie cookie = cookies[i];

	buffer.append("Set-Cookie: ");
	writeCookieValue( buffer, cookie );
        buffer.append("\r\n");
      }
      basicOut.write(buffer.toString().getBytes());
  }

  /**
   * Version 0 writes unquoted values and an Expires date, while a version above 0 quotes the
   * values and adds Version and Max-Age; attributes follow in the order Comment, Domain, expiry,
   * Path, Secure. For example name a, value b, version 1, maxAge 60 and path / give a="b";
   * Version="1"; Max-Age="60"; Path="/".
   */
  protected void writeCookieValue (StringBuffer buffer, Cookie cookie)
  {
	int version = cookie.getVersion();

	buffer.append( cookie.getName() );
	if( version > 0 ) { buffer.append( "=\"" ); }
	else { buffer.append( "=" ); }

	if (cookie.getValue() != null)
	{
		buffer.append ( cookie.getValue() );
	}
	if( version > 0 ) { buffer.append( "\"" ); }

	if ( version != 0 )
	{
		buffer.append( "; Version=\"" );
		buffer.append( String.valueOf( cookie.getVersion() ) );
		buffer.append('\"');
	}

	{
		String comment = cookie.getComment ();
		String path = cookie.getPath ();
		String domain = cookie.getDomain ();

		if( comment != null )
		{
			buffer.append("; Comment=");
			if (version > 0) buffer.append("\"");
			buffer.append( comment );
			if (version > 0) buffer.append("\"");
		}

		int maxAge = cookie.getMaxAge ();

		if( domain != null )
		{
			buffer.append( "; Domain=" );
			if( version > 0 ) buffer.append( '"' );
			buffer.append( domain );

			if( version > 0 ) buffer.append('\"');
		}

		// A maxAge of -1 means a session cookie with no expiry attribute. Multiplying by 1000L
		// keeps large ages from overflowing int arithmetic.
		if (maxAge != -1)
		{
			if( version > 0 )
			{
				buffer.append( "; Max-Age=\"" );
				buffer.append( String.valueOf(maxAge) );
				buffer.append('\"');
			}
			else
			{
				buffer.append("; Expires=");
				if (maxAge == 0)
				{
					buffer.append(EARLY_DATE_STRING);
				}
				else
				{
					buffer.append( HttpDateFormat.format3(System.currentTimeMillis() + maxAge*1000L) );
				}
			}
		}

		if( path != null )
		{
			buffer.append( "; Path=" );
			if( version > 0 ) buffer.append( '"' );
			buffer.append( path );
			if( version > 0 ) buffer.append( '\"' );
		}

		if( cookie.getSecure() )
		{
			buffer.append( "; Secure" );
		}

	}
  }


  /**
   * The header table is flat: index 2i holds a name and 2i+1 its value, and entries with a null
   * value are skipped. A key or value that does not fit is preceded by a buffer flush; one longer
   * than the whole buffer is written straight to basicOut as ISO-8859-1. The returned position
   * lets commit continue filling the same buffer.
   */
  private int writeDefinedHeaders( String[] headers, byte[] buffer, int bufferPos )
    throws IOException
  {
    int headerCount = this.headerCount;
    for (int i=0; i<headerCount; i++)
      if (headers[i*2+1] != null)
      {
        String key = headers[i*2];
        int keyLength = key.length();
        String value = headers[i*2+1];
        int valueLength = value.length();

        boolean keyWritten = false, valueWritten = false;
        if (keyLength + bufferPos > buffer.length)
        {
          basicOut.write( buffer, 0, bufferPos );
          bufferPos = 0;
          if (keyLength > buffer.length)
          {
            final byte[] in = key.getBytes("ISO-8859-1");
            basicOut.write( in, 0, in.length );
            keyWritten = true;
          }
        }

        if (!keyWritten)
          for (int x=0;x<keyLength;++x)
            buffer[bufferPos++] = ObjectUtils.toByte(key.charAt(x));

        // Keeps room for the two separator bytes: with an 8192-byte buffer, a position of 8191
        // triggers a flush first.
        if (bufferPos >= buffer.length-1)
        {
          basicOut.write( buffer, 0, bufferPos );
          bufferPos = 0;
        }
        buffer[bufferPos++] = (byte)':';
        buffer[bufferPos++] = (byte)' ';

        if (valueLength + bufferPos > buffer.length)
        {
          basicOut.write( buffer, 0, bufferPos );
          bufferPos = 0;
          if (valueLength > buffer.length)
          {
            final byte[] in = value.getBytes("ISO-8859-1");
            basicOut.write( in, 0, in.length );
            valueWritten = true;
          }
        }

        if (!valueWritten)
          for (int x=0;x<valueLength;++x)
            buffer[bufferPos++] = ObjectUtils.toByte(value.charAt(x));

        if (bufferPos >= buffer.length-1)
        {
          basicOut.write( buffer, 0, bufferPos );
          bufferPos = 0;
        }
        buffer[bufferPos++] = '\r';
        buffer[bufferPos++] = '\n';
      }
    return bufferPos;
  }


  /**
   * Returns the stored charset if there is one; otherwise takes the first Accept-Charset entry
   * without its parameters, or ISO-8859-1 when the header is missing or "*". The result is cached
   * in charset, so later calls and the content type use it. For example "utf-8;q=0.9, iso-8859-1"
   * gives utf-8 and sets isCharsetSet.
   */
  public String getCharacterEncoding ()
  {
    if(charset != null)
      return charset;

    String acceptHeader = request.getHeader( DorbevelHttpServletRequest.ACCEPT_CHARSET_HEADER);
    if (acceptHeader != null && !acceptHeader.equals("*"))
    {
        if (acceptHeader.indexOf(',')>=0)
            charset = acceptHeader.substring (0, acceptHeader.indexOf (',')).trim();
        else
            charset = acceptHeader;

        isCharsetSet = true;
        int semi = charset.indexOf(';');
        if(semi != -1)
            charset = charset.substring(0, semi);
        return charset;
    }
    else
    {
      charset = "ISO-8859-1";
      return charset;
    }
  }

  /**
   * Refused once a writer has been taken. For HEAD requests body writes are dropped. A writer that
   * still exists is flushed so its pending characters come before any stream bytes.
   */
  public ServletOutputStream getOutputStream()
    throws IOException
  {
    if (outputFetchStatus == STATUS_WRITER)
    {
        throw new IllegalStateException ("Writer already retrieved");
    }
    this.outputFetchStatus = STATUS_OUTPUTSTREAM;
    if (request.method == "HEAD")
      out.setIgnoreWrites();
    if (this.writer != null)
        this.writer.flush();
    return out;
  }

  /**
   * With BFAST the ServletWriter object survives and is only marked for reset, so the next
   * getWriter can reuse it; otherwise the writer is dropped.
   */
  protected void resetPrintWriter ()
  {
    if (BFAST && writer != null)
      ((ServletWriter)writer).primeReset();
    else 
      writer = null;
  } 

  /**
   * With BFAST an existing ServletWriter is rebound to the new stream and encoding and returned,
   * and a new one is built only when none exists; otherwise a fresh PrintWriter, BufferedWriter
   * and OutputStreamWriter chain is created.
   */
  private PrintWriter createOrResetPrintWriter (OutputStream out, String encoding) throws UnsupportedEncodingException
  {
	if(BFAST) {
		if (writer == null) return new ServletWriter(out, encoding);
		((ServletWriter) writer).reset(out,encoding);
		return writer;
	}else {
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)));
	}
  }

  /**
   * The first call, or a call on a reusable writer that was marked for reset, builds the writer in
   * the current encoding. If that encoding is rejected: the Thai IANA name is retried under its
   * Java name, an explicit charset in the content type rethrows the error, and anything else falls
   * back to ISO-8859-1.
   */
  public PrintWriter getWriter ()
    throws IOException
  {
    if (outputFetchStatus == STATUS_OUTPUTSTREAM)
      throw new IllegalStateException ("OutputStream already retrieved");
    outputFetchStatus = STATUS_WRITER;

    if (writer == null || (BFAST && ((ServletWriter)writer).needsReset()))
    {
   	if (request.method == "HEAD")
	     out.setIgnoreWrites();

      try
      {
    	writer = createOrResetPrintWriter(out, getCharacterEncoding());
      }
      catch (UnsupportedEncodingException e)
      {
        // the IANA name of the thai charset is not known to Java, try the Java name
        if (getCharacterEncoding().equalsIgnoreCase(THAI_CHARSET_IANA))
        {
          writer = createOrResetPrintWriter(out, THAI_CHARSET_JAVA);
        }
        else if(contentType != null && contentType.indexOf("charset=") >= 0)
          throw e;
        else  // default to ISO
          writer = createOrResetPrintWriter(out, "ISO-8859-1");
      }
    }
    return writer;
  }


  // get Java charset version of internal charSet string
  protected  String getInternalJavaCharacterEncoding()
  {
    // trap thai charSet
    String t_charset = getCharacterEncoding();
    // Used wherever this class encodes bytes itself, such as sendError, so the Thai IANA name is
    // never handed to String.getBytes.
    if(t_charset != null && t_charset.equalsIgnoreCase(THAI_CHARSET_IANA))
    {
      return THAI_CHARSET_JAVA;
    }
    return t_charset;
  }

  public void setContentType (String type)
  {
    // Ignored for null, inside an include, or after commit, since the header has already been sent
    // by then.
    if (   type == null
        || request.isIncluded()
        || isCommitted()) return;

    // Once a writer exists its encoding is fixed, so a charset parameter in the new type is
    // dropped.
    if( outputFetchStatus == STATUS_WRITER )
    {
        type = removeCharsetFromContentType(type);
    }

    setInternalContentType(type);
  }

  /**
   * Ignored after commit. Any negative length becomes -1 (unknown), and the prebuilt header is
   * dropped so commit formats the new number.
   */
  public void setContentLength (int length)
  {
    if (committed)
      return;

    if( DEBUG_CONTENTLENGTH_SETTING )
    {
      new Throwable(new StringBuffer().append("setting contentLength to ").append(length).toString()).printStackTrace();
    }

    if( length < 0 )
    {
      contentLength = -1;
    }
    else
    {
      contentLength = length;
    }
    contentLengthHeader = null;
  }

  /**
   * The array grows by one element on each call; duplicate names are kept, and each cookie becomes
   * its own Set-Cookie line.
   */
  public void addCookie ( Cookie cookie )
  {
    if (this.cookies == null)
    {
      this.cookies = new Cookie[1];
      cookies[0] = cookie;
      return;
    }

    final Cookie[] oldCookies = this.cookies;
    this.cookies = new Cookie[oldCookies.length + 1];
    System.arraycopy( oldCookies, 0, this.cookies, 0, oldCookies.length );
    this.cookies[oldCookies.length] = cookie;
  }

  /**
   * Case-insensitive match on names only; entries whose value was set to null still count as
   * present.
   */
  public boolean containsHeader (String name)
  {
    if (headerCount == 0)
      return false;

    for (int i=0; i<headerCount; i++)
      if (headers[i*2].equalsIgnoreCase(name))
        return true;

    return false;
  }

  /**
   * The message becomes the reason phrase of the status line in commit.
   */
  public void setStatus (int sc, String sm)
  {

    statusMessage = sm;
    setStatus (sc);
  }


  /**
   * Sets the status code for this response.  This method is
   * used to set the return status code when there is no
   * error (for example, for the status codes SC_OK or
   * SC_MOVED_TEMPORARILY). If there is an error, and the caller
   * wishes to invoke an error-page defined in the web
   * application, the <code> sendError</code> method should be used
   * instead.
   *
   * @param sc the status code
   *
   *
   * @see #sendError
   *
   */
  public void setStatus (int sc)
  {
    this.status = sc;
  }

  /**
   * Content-Type goes through setContentType. For Last-Modified, Expires and Content-Location the
   * prebuilt form is dropped so only the table entry is written. The first entry with a
   * case-insensitively equal name is replaced; otherwise the flat array doubles when full, for
   * example from 4 slots (2 headers) to 8 when a third name arrives.
   */
  public void setHeader (String name, String value)
  {
    if (name.equalsIgnoreCase( "Content-Type" ))
    {
      setContentType( value );
      return;
    }

    if (name.equalsIgnoreCase( "Last-modified" ))
      lastModifiedHeader = null;
    else if (name.equalsIgnoreCase( "Expires" ))
      expiresHeader = null;
    else if (name.equalsIgnoreCase( "Content-Location" ))
      contentLocation = null;

    if (headers == null)
      headers = new String[4];

    for (int i=0; i<headerCount; i++)
      if (headers[i*2].equalsIgnoreCase(name))
      {
        headers[i*2+1] = value;
        return;
      }


    if (headerCount*2 >= headers.length)
    {
      String[] newHeaders = new String[headers.length*2];
      System.arraycopy( headers, 0, newHeaders, 0, headers.length );
      headers = newHeaders;
    }

    headers[headerCount*2] = name;
    headers[headerCount*2+1] = value;
    ++headerCount;
  }

  public void setIntHeader ( String name, int value )
  {
    setHeader( name, String.valueOf(value) );
  }

  public void setDateHeader ( String name, long date )
  {
    setHeader( name, HttpDateFormat.format(date) );
  }

  /**
   * Sends an error response to the client using the specified
   * status code and descriptive message.
   *
   * <p>If the response has already been committed, this method
   * throws an IllegalStateException.  After using this method, the
   * response should be considered to be committed and should not be
   * written to.
   *
   * @param sc		the error status code
   * @param message	the descriptive message
   * @exception IOException	If an input or output exception occurs
   * @exception IllegalStateException
   *				If the response was committed
   *				before this method call
   */
  public void sendError (int sc, String message)
    throws IOException
  {
    // The debug output prints before the committed check, so it also shows calls that then throw.
    if (DEBUG_CONTENTLENGTH_SETTING) System.out.println(new StringBuffer().append("sendError for ").append(request.requestURI).append(": ").append(sc).append(", ").append(message).toString());
    if( isCommitted() )
      throw new IllegalStateException("Response has already been committed");

    // Clears the buffered body, content type, content length and status, but keeps headers and
    // cookies set so far.
    reset( false );

    final String headerMessage = HttpServer.getStatusCodeDescription( sc, message );

    if (request.application != null && request.application.errorPage != null)
    {
      try
      {
        String path = null;
        if (sc < request.application.errorPage.length)
        {
          path = (String) request.application.errorPage[sc];
        }
        if (path != null)
        {
          if (path.startsWith("*"))
          {
            path = path.substring(1);
            if (path.indexOf("://") < 0)
              path = new StringBuffer().append(request.site.secure ? "https://" : "http://")
                     .append(request.site.host)
                     .append(request.site.secure
                              ? ( request.site.posingAsPort == 443 ? "" : ":" + request.site.posingAsPort )
                              : ( request.site.posingAsPort == 80 ? "" : ":" + request.site.posingAsPort ))
                     .append(path)
                     .toString();
            sendRedirect( path );
          }
          else
          {
            // Other entries are forwarded internally with the error status kept; a missing leading
            // slash is added, because getRequestDispatcher paths are context-relative.
            setStatus (sc);
            if (!path.startsWith ("/"))
              path = new StringBuffer().append("/").append(path).toString();

            RequestDispatcher dispatcher = request.application.getRequestDispatcher (path);
            if (dispatcher != null)
            {
              try
              {
                if (message != null)
                  request.setAttribute("javax.servlet.error.message",message);
                request.setAttribute ("javax.servlet.error.status_code", new Integer(sc));
                request.setAttribute ("javax.servlet.error.request_uri", request.getRequestURI());
                request.setAttribute ("javax.servlet.error.servlet_name", request.servletName);

                // Past 8 nested error-page dispatches the page is not dispatched again; a short
                // notice is written and the status becomes 500.
                if (sendingError >= 8)
                {
                  request.application.log( new StringBuffer().append("Recursive error in error-page calling for ").append(path).toString(), new ServletException( new StringBuffer().append("Recursive error in error-page calling for ").append(path).append(" (status ").append(status).append(")").toString() ) );
                  try
                  {
                    getOutputStream().println( new StringBuffer().append("Recursive error in error-page calling for ").append(path).append(", see the application log for details.").toString() );
                    setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                  }
                  catch (Throwable t)
                  {

                  }
                }
                else
                {
                  sendingError ++;
                  ByteString oldRequestURI = request.includeRequestURI;
                  try
                  {
                    // During the forward includeRequestURI holds the failing request's URI; the
                    // finally block restores it and lowers the depth, even if the error page
                    // throws.
                    request.includeRequestURI = request.requestURI;
                    // set content-type
                    String mimeType = request.application.getMimeType (path);
                    // mime type may be unknown
                    if(mimeType != null)
                    {
                      // append charset info in content-type if available
                      if (charset != null && mimeType.startsWith("text") && mimeType.indexOf("charset")==-1)
                      {
                        contentType = new StringBuffer().append(mimeType).append("; charset=").append(charset).toString();
                        contentTypeHeader = null;
                      }
                      else
                      {
                        contentType = mimeType;
                        contentTypeHeader = null;
                      }
                    }
                    // drop any previously set content length
                    setContentLength(-1);
                    dispatcher.forward (request, this);
                  }
                  finally
                  {
                    request.includeRequestURI = oldRequestURI;
                    sendingError --;
                  }
                }
              }
              catch (Throwable t)
              {
                // Failures inside the error page are logged, except I/O errors; the response is
                // then committed and further writes are dropped.
                if (!(t instanceof IOException))
                  request.application.log( new StringBuffer().append("Error in errorPage ").append(path).toString(), t );
              }
              commitAndIgnoreWrites();
              return;
            }
          }
        }
      }
      catch (Throwable t) { /* fall through and return normal 'error' page */ }

    }


    // send normal 'error' page
    try
    {
      // The generated page uses the description in both the title and the heading, followed by the
      // raw message. For example code 404 with description D and message m gives <TITLE>404
      // D</TITLE> and <H1>404 D</H1>m.
      setStatus(sc);
      statusMessage = headerMessage;

      StringBuffer buffer = new StringBuffer();
      buffer.append("<HTML><HEAD><TITLE>");
      buffer.append(sc);
      if (headerMessage != null)
      {
        buffer.append(' ');
        buffer.append( headerMessage );
      }
      buffer.append("</TITLE></HEAD><BODY><H1>");
      buffer.append(sc);
      if (headerMessage != null)
      {
        buffer.append(' ');
        buffer.append( headerMessage );
      }
      buffer.append("</H1>");
      if (message != null)
        buffer.append(message);
      buffer.append("</BODY></HTML>");

      if( charset != null )
      {
        contentType = new StringBuffer().append("text/html; charset=").append(charset).toString();
        contentTypeHeader = null;
      }
      else
      {
        contentType = "text/html";
        contentTypeHeader = null;
      }
      int byteLength;
      // The byte length is measured in the same encoding used for writing below, so Content-Length
      // matches the bytes sent; if that encoding name is rejected, the platform default is used.
      try
      {
        byteLength = buffer.toString().getBytes( getInternalJavaCharacterEncoding() ).length;
      }
      catch (Throwable tt)
      {
        byteLength = buffer.toString().getBytes().length;
      }
      setContentLength( byteLength );

      // A servlet that already took the writer gets the page through it; otherwise bytes go to
      // out, and for HEAD only the flush happens.
      if (outputFetchStatus == STATUS_WRITER)
      {
        writer.print(buffer.toString());
        writer.flush();
      }
      else
      {
        byte[] b;
        try
        {
          b = buffer.toString().getBytes( getInternalJavaCharacterEncoding() );
        }
        catch (Throwable t)
        {
          b = buffer.toString().getBytes();
        }
        
      	if (request.method != "HEAD")
          out.write(b);
        out.flush();
      }
    }
    catch (Throwable t)
    {
      // I/O errors propagate and skip the final commit; other errors are logged and the response
      // is still committed.
      if (t instanceof IOException)
        throw (IOException) t;

      request.application.log( "Internal error in sendError()", t );
    }
    commitAndIgnoreWrites();
  }

  public void sendError (int sc)
    throws IOException
  {
    sendError (sc, null);
  }


  /**
   * Sends a temporary redirect response to the client using the
   * specified redirect location URL.  This method can accept relative
   * URLs; the servlet container must convert the relative URL to an
   * absolute URL before sending the response to the client.  If
   * the location is relative without a leading '/' the container
   * interprets it as relative to the current request URI.  If the
   * location is relative with a leading '/' the container interprets
   * it as relative to the servlet container root.
   *
   * <p>If the response has already been committed, this method throws
   * an IllegalStateException.  After using this method, the response
   * should be considered to be committed and should not be written to.
   *
   * @param location   	the redirect location URL
   * @exception IOException	If an input or output exception occurs
   * @exception IllegalStateException	If the response was committed
   */
  public void sendRedirect (String location)
    throws IllegalStateException, IOException
  {
    // Redirects can only be sent before any header has gone out.
    if( committed )
    {
      throw new IllegalStateException ("Response has already been committed, be sure not "
        + "to write to the OutputStream or to trigger a commit due to any other action before"
        + " calling this method.");
    }

    // we have to make it absolute for the Servlet spec
    location = percentEncodeLineBreaks(toAbsolute(location));

    // send a small HTML page along with the Location header
    status = 302;
    // The status is set directly, without setStatus. Line breaks were percent-encoded above, so
    // the Location value stays on a single header line.
    setHeader ("Location", location);

    // The small HTML body carries the attribute-encoded URL, and its exact length is announced so
    // commit writes Content-Length; any buffered body is discarded first.
    if (request.method != "HEAD" && !isCommitted())
    {
      final String htmlLocation = htmlAttributeEncode(location);
      byte[] output = (new StringBuffer()
                    .append ("<HTML><HEAD><TITLE>Redirect to ")
                    .append (htmlLocation)
                    .append ("</TITLE></HEAD><BODY>")
                    .append ("<A HREF=\"").append (htmlLocation)
                    .append ("\">")
                    .append (htmlLocation)
                    .append ("</A></BODY></HTML>")).toString ().getBytes ();
      setContentLength (output.length);
      if (out == null)
        getOutputStream();
      else
        out.resetBuffer();
      out.write (output);
    }
    commitAndIgnoreWrites();
  }

  protected String getSessionId ()
  {
    // Relies on the request already holding a session; the encode methods reach this only after
    // isEncodeable found one through getSession(false).
    return request.session.id.toString();
  }

  /**
   * For example "a\r\nb" becomes "a%0D%0Ab". A string with no CR or LF is returned as the same
   * instance.
   */
  private static String percentEncodeLineBreaks (String location)
  {
    if (location.indexOf('\r') < 0 && location.indexOf('\n') < 0)
      return location;
    final StringBuffer buffer = new StringBuffer(location.length() + 8);
    for (int i = 0; i < location.length(); i++)
    {
      char c = location.charAt(i);
      if (c == '\r')
        buffer.append("%0D");
      else if (c == '\n')
        buffer.append("%0A");
      else
        buffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * Makes the URL safe inside a quoted attribute and as text. For example /x?a=1&b="2" becomes
   * /x?a=1&amp;b=&quot;2&quot;.
   */
  private static String htmlAttributeEncode (String text)
  {
    final StringBuffer buffer = new StringBuffer(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '<': buffer.append("&lt;"); break;
        case '>': buffer.append("&gt;"); break;
        case '&': buffer.append("&amp;"); break;
        case '"': buffer.append("&quot;"); break;
        case '\'': buffer.append("&#39;"); break;
        default: buffer.append(c);
      }
    }
    return buffer.toString();
  }

  /**
   * Adds the session id to the URL as a ";jsessionid=" path parameter if the URL
   * needs encoding, replacing an existing session id; otherwise returns the URL unchanged.
   *
   * @param url		the url to be encoded
   *
   * @return			the encoded url if encoding is needed; the unchanged url otherwise
   */
  public String encodeURL (String url)
  {
    if (!isEncodeable (url))
      return url;

    int length = url.length ();
    char c;
    int i = 0;
    // The session id goes before the first '?', '#' or ';'. For example /app/page?x=1 becomes
    // /app/page;jsessionid=ID?x=1, and /a;p=1 becomes /a;jsessionid=ID;p=1. When a ';' is reached
    // and the URL already holds ";jsessionid=", the old id up to the next '?', '#', '&' or the end
    // is replaced, so /a;jsessionid=OLD?x becomes /a;jsessionid=NEW?x.
    for (; i < length; ++i)
    {
      c = url.charAt (i);
      if (c == '?' || c == '#' || c == ';')
      {
        if (c == ';') {
            int oldIDPos = url.indexOf(";jsessionid=");
            if (oldIDPos >=0) {
                // search end of id
                int oldIDEndPos=-1;
                for (int x = oldIDPos +";jsessionid".length(); x < url.length(); x++) {
                    c = url.charAt (x);
                    if (c == '?' ||c == '#' ||c == '&') {
                        oldIDEndPos=x;
                        break;
                    }
                }
                if (oldIDEndPos <0) oldIDEndPos = url.length();
                // And replace the old id with the sessionid
                return new StringBuffer()
                    .append (url.substring (0, oldIDPos+";jsessionid=".length()))
                    .append (getSessionId ())
                    .append (url.substring (oldIDEndPos))
                    .toString ();

            }
        }
        return new StringBuffer()
          .append (url.substring (0, i))
          .append (";jsessionid=")
          .append (getSessionId ())
          .append (url.substring (i))
          .toString ();
      }
    }
    // No delimiter found: the id is appended to the end, so /app/page becomes
    // /app/page;jsessionid=ID.
    return new StringBuffer()
      .append (url)
      .append (";jsessionid=")
      .append(getSessionId ())
      .toString ();
  }

  public String encodeRedirectURL (String url)
  {
    // same encoding as encodeURL
    if (!isEncodeable (url))
      return url;

    int length = url.length ();
    char c;
    int i = 0;
    // Same scan, replacement and insertion rules as encodeURL, with the same outputs for the same
    // input.
    for (; i < length; ++i)
    {
      c = url.charAt (i);
      if (c == '?' || c == '#' || c == ';')
      {
        if (c == ';') {
            int oldIDPos = url.indexOf(";jsessionid=");
            if (oldIDPos >=0) {
                // search end of id
                int oldIDEndPos=-1;
                for (int x = oldIDPos +";jsessionid".length(); x < url.length(); x++) {
                    c = url.charAt (x);
                    if (c == '?' ||c == '#' ||c == '&') {
                        oldIDEndPos=x;
                        break;
                    }
                }
                if (oldIDEndPos <0) oldIDEndPos = url.length();
                // And replace the old id with the sessionid
                return new StringBuffer()
                    .append (url.substring (0, oldIDPos+";jsessionid=".length()))
                    .append (getSessionId ())
                    .append (url.substring (oldIDEndPos))
                    .toString ();

            }
        }
        return new StringBuffer()
          .append (url.substring (0, i))
          .append (";jsessionid=")
          .append (getSessionId ())
          .append (url.substring (i))
          .toString ();
      }
    }
    return new StringBuffer()
      .append (url)
      .append (";jsessionid=")
      .append (getSessionId ())
      .toString ();
  }

  public String encodeUrl(String url)
  {
    return encodeURL (url);
  }

  public String encodeRedirectUrl(String url)
  {
    return encodeRedirectURL (url);
  }

  public String getHttpDate (Date date)
  {
    return null;
  }

  /**
   * Only spaces are encoded. For example "/a b c" becomes "/a%20b%20c"; a string with no space is
   * returned as the same instance.
   */
  public static String transferEncodeURL (String url)
  {
    if (url.indexOf(' ') < 0)
      return url;

    final StringBuffer buffer = new StringBuffer();

    int oldPos = 0;
    int pos = 0;
    while ((pos = url.indexOf(' ' , pos)) >= 0)
    {
      buffer.append( url.substring( oldPos, pos ) );
      buffer.append( "%20" );
      ++pos;
      oldPos = pos;
    }
    buffer.append( url.substring( oldPos, url.length() ) );
    return buffer.toString();
  }

  public void handleException (Throwable t)
    throws IOException
  {
    handleException( t, request );
  }

  /**
   * Unwraps nested ServletException root causes, then looks for an exception page whose type
   * matches the unwrapped cause. A match is forwarded to, or included if the response is already
   * committed; without one the error is logged and a generated page is sent through sendError, or
   * appended to output that is already on its way.
   */
  public void handleException ( Throwable t, DorbevelHttpServletRequest request )
    throws IOException
  {
    ServletException e;
    // For example a ServletException whose root cause is a ServletException wrapping a
    // NullPointerException ends with t being the NullPointerException.
    for (;t instanceof ServletException
          && (e = ((ServletException)t)).getRootCause() != null; t = e.getRootCause());

    // An HttpIOException is handled by returning without any output, so no error page is attempted
    // for it.
    if (t instanceof HttpIOException)
      return;
    // If commit has not yet routed the body, the old length must not limit the error page.
    if( out.out == null )
    {
          contentLength = -1;
     contentLengthHeader = null;
    }

    if (t instanceof HttpIOException)
      throw (IOException) t;

    if (request != null && request.application != null
      && request.application.exceptionPages != null)
    {// look for an error page matching the exception type
      Iterator exceptionPages = request.application.exceptionPages.iterator();
      while (exceptionPages.hasNext())
      {
          ErrorPage errorPage = (ErrorPage)exceptionPages.next();
          try
          {
        // Each configured type is loaded with the thrown class's loader. For core exceptions that
        // loader is null and only bootstrap classes resolve, so an application-only type fails;
        // the catch below skips that entry and the loop goes on.
        Class exceptionClass = Class.forName(
            errorPage.getExceptionType(),true,t.getClass()
            .getClassLoader() );

        // Entries are tried in list order, and the first type assignable from the thrown class
        // wins.
        if (!exceptionClass.isAssignableFrom (t.getClass()))
            continue;

        // we found an exceptionType that fits!
        String path = errorPage.getLocation();
        if (!path.startsWith ("/"))
              path = new StringBuffer().append("/").append(path).toString();

        if (t!=null)
        {
          request.setAttribute ("javax.servlet.jsp.jspException", t);
          request.setAttribute ("javax.servlet.error.exception", t);
        }
        request.setAttribute ("javax.servlet.error.request_uri", request.getRequestURI());
        request.setAttribute ("javax.servlet.error.status_code", new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        request.setAttribute ("javax.servlet.error.servlet_name", request.servletName);
        if (t!=null)
        {
          request.setAttribute ("javax.servlet.error.exception_type", t.getClass());
          if(t.getMessage() != null)
            request.setAttribute ("javax.servlet.error.message", t.getMessage());
        }

        RequestDispatcher dispatcher = request.application.getRequestDispatcher (path);
        if (dispatcher != null)
        {
          // Uses the same depth limit of 8 as sendError.
          if (sendingError >= 8)
          {
            if (!(t instanceof IOException))
              request.application.log( new StringBuffer().append("Recursive error in error-page calling for ").append(path).toString(), t );
            try
            {
              getOutputStream().println( new StringBuffer().append("Recursive error in error-page calling for ").append(path).append(", see the application log for details.").toString() );
              setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            catch (Throwable t2)
            {
            }
          }
          else
          {
            sendingError ++;
            ByteString oldRequestURI = request.includeRequestURI;
            try
            {
              request.includeRequestURI = request.requestURI;
              // set content-type
              String mimeType = this.request.application.getMimeType (path);
              // mime type may be unknown
              if(mimeType != null)
              {
                // append charset info in content-type if available
                if (charset != null && mimeType.startsWith("text") && mimeType.indexOf("charset")==-1)
                {
                  contentType = new StringBuffer().append(mimeType).append("; charset=").append(charset).toString();
                  contentTypeHeader = null;
                }
                else
                {
                  contentType = mimeType;
                  contentTypeHeader = null;
                }
              }
              // After commit an include appends the error page to what was already sent, with an
              // unknown length; before commit a forward replaces the response.
              if (committed)
              {
                setContentLength(-1);
                dispatcher.include (request, this);
              }
              else
                dispatcher.forward (request, this);
            }
            finally
            {
              request.includeRequestURI = oldRequestURI;
              sendingError --;
            }
          }
          return;
        }
        else // errorPage is set but no page found
        {
          // The page is configured but no dispatcher exists, so a 500 naming the missing location
          // is sent instead.
          sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuffer().append("Error-page '").append(errorPage.getLocation()).append("' not found").toString());
          return;
        }
        }catch (Throwable tt) { /*ignore exception*/ } // if an exception occurs, just handle default
      }

    }

    // Errors are logged with request context through the application, or through the server with
    // all request headers when no application was found.
    if (request != null)
    {
      if (request.application != null)
        request.application.log( "Servlet error", t, request );
      else if (request.site != null)
        request.site.server.getApplicationServer().log( new StringBuffer().append("Internal server error during HTTP-request serving of:\n").append(request.getHeadersFormatted()).toString(), t );
    }

    // The text shown comes from the stack trace with its message escaped, then JSP line
    // information and the application's name encodings, and finally markupEncode for angle
    // brackets and line breaks.
    String exceptionString = throwableToString( t );

    if (request.application != null)
    {
      //Call the function handleOracleJspLineMap in the surrounding try..catch block
      //since it has to access a class that might not be accessible and therefore
      //throw an exception
      exceptionString = handleOracleJspLineMap(request.application,exceptionString,t);

      exceptionString = request.application.jspPageNameEncode( exceptionString, null );
      exceptionString = request.application.application.serverEncode(exceptionString);
    }
    exceptionString = markupEncode(exceptionString);

    // just show a limited error message if an ServletException with message occures
    final String html =
      t instanceof ServletException && t.getMessage() != null
        ? new StringBuffer().append("<PRE>Servlet error: ").append(escapeHTML(t.getMessage())).append("</PRE>").toString()
        : new StringBuffer().append("<PRE>").append(exceptionString).append("</PRE>").toString();

    // Not committed yet: 503 for UnavailableException and 500 otherwise, through sendError.
    // Committed: the HTML is appended only when the length is unknown or there is room, so with a
    // declared 1000 bytes, 900 written and 150 more, nothing is appended.
    if( ! committed )
    {
      if (t instanceof UnavailableException)
        sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, html);
      else
        sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, html);
    }
    else
    {
      final byte[] b = (html + "</BODY></HTML>").getBytes();
      if (out.contentLength == -1 || out.contentLength >= out.bytesWritten + b.length)
        out.write(b);
    }
  }

  /**
   * Prints the stack trace into memory. If the message occurs in it, only that first occurrence is
   * HTML-escaped; if not, the whole trace is escaped; with no message the raw trace is returned.
   * Bytes are encoded and decoded with the platform default charset.
   */
  public static String throwableToString(Throwable t)
    throws IOException
  {
    ByteArrayOutputStream textOut = new ByteArrayOutputStream ();
    t.printStackTrace( new PrintWriter( textOut, true ) );
    textOut.close ();
    String msg = t.getMessage();
    if (msg!=null)
    {
      String st=new String(textOut.toByteArray());
      int idx=st.indexOf(msg);
      if (idx != -1 && idx+msg.length()<=st.length())
              return new StringBuffer().append(st.substring(0, idx)).append(escapeHTML(msg)).append(st.substring(idx+msg.length())).toString();
      else
              return escapeHTML(st);
    }
    else
    {
              return new String(textOut.toByteArray());
    }
  }

  /**
   * Looks up a context attribute named after the JSP support class and lets it insert JSP line
   * information. The outer catch covers the case where that class cannot be loaded, and any
   * failure leaves the string unchanged.
   */
  private String handleOracleJspLineMap(ServletContext sc, String exceptionString, Throwable t)
  {
    try
    {
      try
      {
        Oc4jOjsp s =
          (Oc4jOjsp)
          sc.getAttribute("oracle.jsp.oc4jojsp.Oc4jOjsp");

        if (s!=null)
          exceptionString = s.insertJspLineInfo(exceptionString);
      }
      catch( Throwable tt ) { System.err.println( tt ); }
    }
    catch (Throwable tt)
    {
      //return the original exceptionString as the
      //package oracle.jsp.oc4jojsp is not accessible
    }

    return exceptionString;
  }

  public boolean isCommitted ()
  {
    return committed;
  }

  // ServletResponse interface
  public void setLocale (Locale locale)
  {
    // Ignored for null, inside an include, or after commit.
    if (locale == null || request.isIncluded() || isCommitted()) return;

    this.locale = locale;
    // The charset changes only before a writer exists. For example ja_JP with content type
    // text/html gives "text/html; charset=Shift_JIS". A locale with no map entry sets charset to
    // null and leaves contentType as it was.
    if (outputFetchStatus != STATUS_WRITER)   // charset cannot  be substituted
    {
      String _charset = (String) LOCALE_MAP.get(locale.toString());
      if(_charset == null)
        _charset = (String) LOCALE_MAP.get(locale.getLanguage());
      if( contentType != null && (charset == null || !charset.equalsIgnoreCase(_charset)))
      {
        contentType = constructContentType( contentType, _charset );
        contentTypeHeader = null;
      }
      charset = _charset;
    }

    // addHeader appends, so each call adds another Content-Language line. For example en_US gives
    // "en-US", and a locale with only a language gives just the language.
    String language = locale.getLanguage();
    if( language != null && language.length() > 0 )
    {
        String country = locale.getCountry();
        if( country != null && country.length() > 0 )
        {
            addHeader( "Content-Language", new StringBuffer().append(language).append( "-" ).append( country ).toString() );
        }
        else
        {
            addHeader( "Content-Language", language );
        }
    }
  }

  /**
   * For example "a<b>" followed by a line separator and "c" becomes "a&lt;b&gt;<br>c". '&' is left
   * unchanged.
   */
  public static String markupEncode( String s )
  {
    if(s.indexOf('<') >= 0)
      s = StringUtils.replace( s, '<', "&lt;");
    if(s.indexOf('>') >= 0)
      s = StringUtils.replace( s, '>', "&gt;");
    if(s.indexOf(LINE_SEPARATOR) >= 0)
      s = StringUtils.replace( s, LINE_SEPARATOR, "<br>");
    return s;
  }

  /**
   * Always appends, so repeated names produce repeated header lines; unlike setHeader,
   * Content-Type and the prebuilt header fields get no special handling. The flat array doubles
   * when full.
   */
  public void addHeader ( String name, String value )
  {
    if (headers == null)
      headers = new String[4];

    if ( headerCount*2 >= headers.length)
    {
      String[] newHeaders = new String[headers.length*2];
      System.arraycopy( headers, 0, newHeaders, 0, headers.length );
      headers = newHeaders;
    }

    headers[headerCount*2] = name;
    headers[headerCount*2+1] = value;
    ++headerCount;
  }

  public void addIntHeader ( String name, int value )
  {
    addHeader( name, String.valueOf(value) );
  }

  public void addDateHeader ( String name, long date )
  {
    addHeader( name, HttpDateFormat.format(date) );
  }

  public void reset ()
  {
    reset( true );
  }

  /**
   * A writer's buffered characters are flushed into out while its contentLength is -3, so they are
   * thrown away; the original value is restored in finally. Resetting the counters then drops all
   * buffered body bytes.
   */
  public void resetBuffer ()
  {
    if (committed)
      throw new IllegalStateException ("Response has already been committed");

    if( writer != null )
    {
      final int outLength = out.contentLength;
      try
      {
        // special value so the flushed writer content is discarded
        out.contentLength = -3;
    	  writer.flush();
      }
      finally
      {
        out.contentLength = outLength;
      }
    }

    out.bytesWritten = 0;
    out.bufferPos = 0;
  }


  /**
   * Status returns to 0, which commit sends as 200; statusMessage, charset and locale are kept.
   * Passing false keeps headers and cookies, as sendError needs.
   */
  public void reset (boolean resetHeaders)
  {
    resetBuffer();
    contentLength = -1;
    contentLengthHeader = null;
    contentTypeHeader = null;
    contentType = null;
    if (resetHeaders)
    {
      headerCount = 0;
      headers = null;
      cookies = null;
    }
    status = 0;
  }

  public void flushBuffer ()
    throws IOException
  {
    out.flushBuffer();
  }

  /**
   * The 40960 cap is applied before the positive check, so 100000 becomes 40960 while 0 throws.
   * The array only ever grows: asking for 4096 on an 8192-byte buffer holding 100 bytes keeps the
   * array and sets bufferLength to 4096. Buffered bytes that exceed the new size throw.
   */
  public void setBufferSize(int size)
  {
    // buffer size is limited to 40K
    if ( size > 40960 )
    {
      size = 40960;
    }

    if (size <= 0)
      throw new IllegalArgumentException ("Negative buffer size");

    if (out.bytesWritten > 0)
      throw new IllegalStateException ("Data has already been written to the OutputStream");

    if (out.buffer == null)
      out.buffer = new byte[size];
    else if (out.buffer != null)
    {
      if (out.bufferPos>size)
        throw new IllegalStateException ("Data has already been written to the OutputStream");
      if (out.buffer.length < size)
      {
        byte[] newBuffer = new byte[size];
        if (out.bufferPos>0)
          System.arraycopy( out.buffer, 0, newBuffer, 0, out.bufferPos );
        out.buffer = newBuffer;
      }
    }
    out.bufferLength = size;
  }

  /**
   * Reports the array's length, which can be larger than the bufferLength set by a smaller
   * request.
   */
  public int getBufferSize()
  {
    if( out.buffer == null )
      return 0;
    else
      return out.buffer.length;
  }

  protected OutputStream getBasicOut()
  {
    return basicOut;
  }

  public java.util.Locale getLocale()
  {
    return this.locale;
  }

  /**
   * Each tracker servlet services this request and response while commit runs; a failing tracker
   * is logged by name and the rest still run.
   */
  protected void handleRequestTrackers (HttpApplication application)
  {
    for (int i=0; i<application.requestTracker.length; ++i)
      try
      {
        application.requestTracker[i].servlet.service (request, this);
      }
      catch (Throwable t)
      {
        application.log( new StringBuffer().append("Error in RequestTracker ").append(application.requestTracker[i].name).toString(), t, request );
      }
  }

  protected byte[] getResponseHeaderBuffer()
  {
    return responseHeaderBuffer;
  }

  protected String getStatusMessage()
  {
    return statusMessage;
  }

  protected Cookie[] getCookies()
  {
    return cookies;
  }

  public int getHeaderCount()
  {
    return headerCount;
  }

  /**
   * Returns the live flat array of name and value pairs; only the first 2 * getHeaderCount() slots
   * hold entries.
   */
  public String[] getHeaders()
  {
    return headers;
  }

    
  /**
   * Reads a charset parameter that appears after the first ';', replaces quotes with spaces and
   * trims. For example text/html; charset="UTF-8" gives UTF-8; a type with no ';' gives null.
   */
  private static String getCharsetFromContentType(String type)
  {
    if (type == null) return null;

    int semi = type.indexOf(";");
    if (semi != -1)
    {
      int charsetLoc = type.indexOf("charset=");
      if (charsetLoc != -1 && charsetLoc > semi)
        return type.substring(charsetLoc + 8).replace('"', ' ').trim();
    }
    return null;
  }


  /**
   * With an explicit charset the type is stored as given and the charset adopted, unless a writer
   * exists with a different charset, in which case the whole call is ignored. Without one,
   * text/html and text/plain get the stored charset only if isCharsetSet, and otherwise the
   * ready-made bytes. The == checks match only a string that is the same instance as the literal;
   * other equal strings take the last branch, which stores the same contentType without the
   * ready-made bytes.
   */
  public void setInternalContentType(String type)
  {
    String _charset = getCharsetFromContentType(type);

    if (_charset != null)
    {
      // set charset and content-type header
      if(  outputFetchStatus==STATUS_WRITER  && charset != null
           && !_charset.equalsIgnoreCase(charset))
        return;

      charset = _charset;
      isCharsetSet = true;
      contentType = type;
      contentTypeHeader = null;
    }
    else
    {
      // try to approximate the content type ...
      if (type == "text/html")
      {
        if (charset != null 
            && isCharsetSet)
        {
          // adjust charset if available
          contentTypeHeader = null; //will be constructed in commit: type+charset
          contentType = constructContentType( type, charset );
        }
        else
        {
          // use predefined content-type string
          contentTypeHeader = TEXT_HTML_BYTESTRING;
          contentType = type;
        }
      }
      else if (type == "text/plain")
      {
        if (charset != null 
            && isCharsetSet)
        {
          // adjust charset if available
          contentType = constructContentType( type, charset );
          contentTypeHeader = null; //will be constructed in commit: type+charset
        }
        else
        {
          // use predefined content-type
          contentTypeHeader = TEXT_PLAIN_BYTESTRING;
          contentType = type;
        }
      }

      else
      {
        // use new http header content-type
        contentTypeHeader = null;
        contentType = type;
      }
    }
  }

  /**
   * Every parameter after the first ';' is replaced by the charset alone. For example ("text/html;
   * level=1", "UTF-8") gives "text/html; charset=UTF-8".
   */
  private static String constructContentType( String type, String charset )
  {
    if( type == null )
    {
      return null;
    }

    // Return charset-less content-type if charset==null, e.g. called
    // from setLocale where no charset is mapped for the locale
    if( charset == null )
    {
      return type;
    }

    final int semi = type.indexOf(';');
    if (semi != -1)
      type = type.substring( 0, semi );
    return new StringBuffer().append(type).append("; charset=").append(charset).toString();
  }


  private boolean isEncodeable(String additionalInfo)
  {
    if( additionalInfo == null )
    {
      return false;
    }

    if (request.site.secure)
      return false;

    // URL fragments refer to the current page and must not get a session id
    if (additionalInfo.startsWith("#"))
    {
      return false;
    }

    HttpServletRequest hreq = this.request;
    HttpSession session = hreq.getSession(false);
    if (session == null)
      return false;

    if (hreq.isRequestedSessionIdFromCookie()) 
      return false;

    // Get the target url    
    URL url = null;
    boolean _wasAbsolute = true;
    try 
    {
      url = new URL( additionalInfo );
    } 
    catch (MalformedURLException e) 
    { // perhaps it's not an absolute url
      try 
      {
        _wasAbsolute = false;
        url = new URL(toAbsolute(additionalInfo));
      } 
      catch (MalformedURLException e2) 
      {
        return false;
      }
    }

    if (_wasAbsolute)
    {
      // Check if request and target are using the same protocol
      if ( ! hreq.getScheme().equalsIgnoreCase( url.getProtocol() ) ) 
        return false;

      // Check if request and target are using the same host
      if ( ! hreq.getServerName().equalsIgnoreCase(url.getHost()) ) 
        return false;

      // Get the port number of the request
      int serverPort = hreq.getServerPort();
      if (serverPort == -1)
      {
        if ("https".equals(hreq.getScheme()))
          serverPort = 443;
        else
          serverPort = 80;
      }

      // Get the port number of the target      
      int urlPort = url.getPort();
      if (urlPort == -1)
      {
        if ("https".equals(url.getProtocol()))
          urlPort = 443;
        else
          urlPort = 80;
      }

      // Port numbers must match
      if (serverPort != urlPort)
        return false;
    }    

    String contextPath = hreq.getContextPath();
    String file        = null;

    if (contextPath != null && contextPath.length() > 0)
    {
      // If something follows the context path - make sure its in the same context. 
      file = url.getFile();
      if (  file == null || !file.startsWith(contextPath))
        return false;
    }

    if ( contextPath != null && contextPath.length() == 0) 
    {
      file = url.getFile();
      if (file.startsWith(".."))
        return false;
    } 

    return true;
  }

  // Makes the location an absolute URL and removes "//", "./" and "../" segments from its path.
  private String toAbsolute(String location) {
        // Ensure that the redirection URL is absolute
        if (location.indexOf (":/") < 0) {

          // Locations without ":/" are treated as relative. The scheme comes from isSecure for AJP
          // requests and from getScheme otherwise, and the port is added only when it is not the
          // scheme's default.
          StringBuffer url        = new StringBuffer();

	  String scheme = null;
	  if(request instanceof AJPHttpServletRequest)
	    scheme = ((AJPHttpServletRequest)request).isSecure() ? "https" : "http";
          else
	    scheme = request.getScheme();
	  int    port	 = request.getServerPort();
	   
	  url.append (scheme).append ("://");
	  url.append (request.getServerName());
	  
	  // Append port number when needed.
	  if (scheme.equals("http") && port != 80 
              || scheme.equals ("https") && port != 443) 
          {
	    url.append (':').append (port);
	  }
	  
	  if (!location.startsWith("/")) 
          {
	    // relative location: resolve against the directory of the servlet path
	    url.append (request.getContextPath());
	    
	    String requestFile = request.getServletPath();
	    
	    final int slash = requestFile.lastIndexOf ('/') + 1;
	    url.append (requestFile.substring (0, slash));
	  } 
          else 
          {
	    // Diagnostics only, printed when HttpServer.DEBUG and the http.redirect.debug property are
	    // both set; the location is not changed.
	    try {
		if(HttpServer.DEBUG && System.getProperty("http.redirect.debug")!=null){
                    System.out.println(new StringBuffer().append("--------------------------- ")
                    .append(location)
		    .append(" -------------------------")
                    .toString());
		    System.out.println(new StringBuffer().append( "Not root app: " )
		                       .append(request.application!=request.site.getDefaultApplication())
		                       .append("(")
		                       .append(request.application.getConfig().getDisplayName())
		                       .append(" vs ")
		                       .append(request.site.getDefaultApplication().getConfig().getDisplayName())
		                       .append(")")
		                       .toString());
		    System.out.println(new StringBuffer().append( "Site-relative resource exists: " )
		                       .append((request.application.site.getDefaultApplication()
				                       .getRequestDispatcher(location)!=null))
		                       .toString());
		    System.out.println(new StringBuffer().append( "App-relative resource exists: " )
		                       .append(request.application.getRequestDispatcher(location)!=null)
		                       .toString());
		    System.out.println("------------------------------------------------------------------");
		    System.out.println();
                }

            }catch(InstantiationException ie){}
          }
          url.append (location);
          location = url.toString();
	}
	
        // remove ./
        // remove //
        // remove */../ except for ://../
        int pos = location.indexOf ("://");
        // Normalising starts after "://" so the scheme's slashes stay, stops at '?' so the query
        // is untouched, and ".." never climbs above pathStart, the first slash after the host.
        if (pos < 0)
            pos = 0;
        else
            pos += 3;
        final int pathStart = pos > 0 ? location.indexOf ('/', pos) : 0;

        while (pos < location.length() && location.charAt (pos) != '?') {
           if (location.charAt (pos) == '/') 
           {
            if (pos > 0 && location.charAt(pos-1)=='/') {
                location = new StringBuffer()
                    .append(location.substring (0, pos -1))
                    .append (location.substring (pos, location.length()))
                    .toString ();
                continue;
            }
            else if (pos > 1 && location.charAt(pos-1)=='.' 
                && location.charAt(pos-2)=='/') {
                location = new StringBuffer()
                    .append(location.substring (0, pos -2))
                    .append (location.substring (pos, location.length()))
                    .toString ();
                pos--;
                continue;
            }
            if (pos > 3 && location.charAt(pos-1)=='.' 
                && location.charAt(pos-2)=='.' 
                && location.charAt(pos-3)=='/') {
                int prevSegmentStart = Math.max(pos-4, pathStart);
                while (prevSegmentStart > pathStart && location.charAt(prevSegmentStart)!='/') prevSegmentStart--;
                location = new StringBuffer()
                    .append(location.substring (0, prevSegmentStart))
                    .append (location.substring (pos, location.length()))
                    .toString ();
                pos =prevSegmentStart;
                continue;
            }
           }
           pos++;
        }
        return location;
  }

  /**
   * Escapes <, > and &, except an & that already starts &amp;, &lt; or &gt;, so escaped text is
   * not escaped twice. Returns the same string when nothing changed. Example: "a & b &lt;c>" gives
   * "a &amp; b &lt;c&gt;".
   */
  protected static String escapeHTML( String message )
  {
    boolean   foundSpecialChar = false;
    int       counter, messagelen = message.length ();
    char      charElement;
    // An empty message is returned as it is; otherwise the original instance is returned when no
    // character needed escaping.
    if( (messagelen == 0) )
      return message;
    
    StringBuffer newMessage = new StringBuffer ();
    
    for( counter = 0; counter < messagelen; counter++ ) 
    {
      charElement = message.charAt (counter);
      //replace 
      //  < >  &   with
      // &lt; &gt; &amp;
      if( charElement == '<' )
      {
        newMessage.append( "&lt;" );
        foundSpecialChar = true;
      }
      else if( charElement == '>' )
      {
        newMessage.append( "&gt;" );
        foundSpecialChar = true;
      }
      else if( charElement == '&' 
             && !((messagelen - counter) > 4 
                 && message.charAt (counter+1) == 'a' 
                 && message.charAt (counter+2) == 'm'
                 && message.charAt (counter+3) == 'p'
                 && message.charAt (counter+4) == ';')  
             && !((messagelen - counter) > 3
                 && message.charAt (counter+1) == 'l' 
                 && message.charAt (counter+2) == 't'
                 && message.charAt (counter+3) == ';')  
             && !((messagelen - counter) > 3
                 && message.charAt (counter+1) == 'g' 
                 && message.charAt (counter+2) == 't'
                 && message.charAt (counter+3) == ';') 
          )
      {
        newMessage.append( "&amp;" );
        foundSpecialChar = true;
      }
      else
      {
        newMessage.append( charElement );
      }
    }
    if( foundSpecialChar )
      return newMessage.toString();
    else
      return message;
  }
  
  
  /*
   * This removes the charset information from the
   * content type.
   */
  static String removeCharsetFromContentType( String contentType )
  {
      // Drops everything from the first ';', so all parameters go, not only charset. For example
      // "text/html; charset=UTF-8" gives "text/html".
      int semi = contentType.indexOf(';');
      if (semi != -1)
          return contentType.substring(0, semi);
      else
          return contentType;
  }




}
