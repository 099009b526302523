/*
 * Maps each request of one web module to a servlet, a file or an error answer, and runs the
 * module's life. init reads the descriptor into a class loader, path mappings, filters, error
 * pages, an authenticator and listeners, then loads the startup servlets; destroy undoes this, and
 * reset runs destroy, drops cached configuration and runs init again. service switches the
 * thread's container, user and context class loader to this application, runs checkSecurity, then
 * resolves the path through getRequestDispatcher and findDispatcher, which try servlet mappings
 * before files and welcome files. Files go out through include, using FileInformation header bytes
 * cached per path; sessions sit in a synchronized map keyed by their id.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ApplicationRoleManager;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;
import com.dorbevel.server.http.deployment.ErrorPage;
import com.dorbevel.server.http.deployment.ExpirationSetting;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.FilterMapping;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ListenerDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import oracle.dms.instrument.NounIntf;

/**
 * A running web application: the ServletContext of one web module bound to a site at a context
 * root. It maps request paths to its servlets by the rules of Servlet 2.3 (exact path, longest
 * path prefix, extension, default servlet "/"), serves the files of its folder otherwise (with
 * welcome files, MIME types, Last-Modified, ranges and If-Modified-Since), runs its filters and
 * listeners, keeps its sessions (cookie JSESSIONID, or ";jsessionid=" in URLs), applies its
 * security constraints with BASIC or FORM login, and sends its error pages.
 *
 * Its classes come from WEB-INF/classes and the jars of WEB-INF/lib, over the enterprise
 * application's classes.
 */
public class HttpApplication
  implements ServletContext, ContextContainer
{
  /**
   * Read once from the system property "http.session.debug", false when unset; when true,
   * createSession and removeSession print each new and ended session to standard output.
   */
  public static final boolean DEBUG_HTTP_SESSIONS = SystemUtils.getSystemBoolean( "http.session.debug", false );

  /**
   * The cookie attribute that limits a cookie to secure connections, kept ready as bytes.
   */
  public static final byte[] SECURE_COOKIE_ATTRIBUTE = "; secure".getBytes();

  /**
   * Kinds of session attribute change for fireSessionAttributeEvent; a value other than
   * ATTRIBUTE_ADDED or ATTRIBUTE_REPLACED is delivered as a removal.
   */
  static final int ATTRIBUTE_ADDED = 1;
  static final int ATTRIBUTE_REPLACED = 2;
  static final int ATTRIBUTE_REMOVED = 3;

  /**
   * The start of the session cookie header line, built once for the class; the session id and then
   * getSessionCookieSuffix come after it.
   */
  private static final byte[] SESSION_COOKIE_PREFIX = ( "Set-Cookie: " + DorbevelHttpServletRequest.SESSION_COOKIE_NAME + "=" ).getBytes();

  /**
   * Minutes a session lives unused when neither web.xml nor the site sets it.
   */
  private static final int DEFAULT_SESSION_TIMEOUT = 20;

  /**
   * The text getServerInfo gives servlets.
   */
  private static final String SERVER_INFO = "Dorbevel Application Server/1.0";

  /**
   * Types of the common file extensions; web.xml's mime-mappings come first.
   */
  private static final Map DEFAULT_MIME_TYPES = new HashMap();

  /**
   * Fills DEFAULT_MIME_TYPES once, when the class loads; init copies it for each start.
   */
  static
  {
    // Pairs laid out flat: an extension at each even index, its type at the next. Extensions are
    // lowercase because getMimeType lowercases before looking up.
    String[] types = {
      "html", "text/html", "htm", "text/html", "txt", "text/plain", "css", "text/css", "xml", "text/xml", "xsl", "text/xml", "dtd", "text/xml",
      "js", "application/x-javascript", "json", "application/json", "csv", "text/comma-separated-values", "rtf", "application/rtf",
      "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "jpe", "image/jpeg", "png", "image/png", "bmp", "image/bmp", "ico", "image/x-icon",
      "svg", "image/svg+xml", "tif", "image/tiff", "tiff", "image/tiff",
      "pdf", "application/pdf", "ps", "application/postscript", "zip", "application/zip", "gz", "application/x-gzip", "tar", "application/x-tar",
      "jar", "application/java-archive", "war", "application/java-archive", "ear", "application/java-archive", "class", "application/java-vm",
      "ser", "application/java-serialized-object", "doc", "application/msword", "xls", "application/vnd.ms-excel", "ppt", "application/vnd.ms-powerpoint",
      "wav", "audio/x-wav", "mp3", "audio/mpeg", "au", "audio/basic", "mid", "audio/midi", "mpg", "video/mpeg", "mpeg", "video/mpeg",
      "mov", "video/quicktime", "avi", "video/x-msvideo", "swf", "application/x-shockwave-flash", "wml", "text/vnd.wap.wml"
    };
    // Steps by two over the pairs; an array of odd length would make the last types[i + 1] throw
    // ArrayIndexOutOfBoundsException while the class loads.
    for ( int i = 0; i < types.length; i += 2 )
      DEFAULT_MIME_TYPES.put( types[i], types[i + 1] );
  }

  /**
   * Set by init from the config context; descriptor holds the same object cast to
   * HttpApplicationDescriptor.
   */
  public HttpApplicationConfig config;
  public HttpSite site;
  public Application application;
  /**
   * contextPath as a ByteString, for request paths kept in that form.
   */
  public ByteString root;
  /**
   * "" for the site root, otherwise the root as configured, such as "/shop"; it is prefixed to
   * redirects and 404 messages.
   */
  public String contextPath;

  /**
   * One runtime mapping per filter-mapping of the descriptor, in its order; null when the
   * descriptor maps no filter.
   */
  public RuntimeFilterMapping[] filterMappings;
  public boolean development;
  public boolean autoJoinSession;
  /**
   * Made by initFilters from the descriptor's security filter class; null when none is named or
   * making it failed, in which case init stops.
   */
  public Filter securityFilter;
  /**
   * destroy calls the security filter's destroy only when this is true.
   */
  public boolean securityFilterInited;

  /**
   * The error page of each status code (index), a path or "*" and a URL to redirect to.
   */
  public Object[] errorPage;

  /**
   * The error pages of exception types (ErrorPage), in the order tried.
   */
  public Collection exceptionPages;

  /**
   * The servlet each response type is chained to: its name, or its ServletInstanceInfo once found.
   */
  public Map chainingHandlers;
  /**
   * The request tracker servlets named by the descriptor, in its order, made and initialized by
   * init; null when it names none.
   */
  public ServletInstanceInfo[] requestTracker;
  public String defaultContentType;
  public boolean distributable;
  /**
   * Joined by init for a distributable application and left by destroy, which sets it back to null
   * so that a reset joins again.
   */
  public ClusteredHttpService clusterService;
  public boolean useHttpCompression;

  /**
   * Whether the site serves the application both plainly and over SSL.
   */
  boolean shared;

  /**
   * Supplies the root, the configuration, the maximum inactivity time and the short module name;
   * reset flushes its configuration.
   */
  private HttpApplicationConfigContext configContext;
  private HttpApplicationDescriptor descriptor;
  /**
   * The module's folder when its URL uses the file protocol, else null; with null there are no
   * files to serve, no resources or real paths, and no WEB-INF entries on the class path.
   */
  private File directory;
  /**
   * Replaced by flushServlet with reload, so servlets made afterwards load their classes anew.
   */
  private ClassLoader classLoader;

  /**
   * ByteString servlet name to its ServletInstanceInfo; every read and change happens while
   * holding this map's monitor.
   */
  private Map servlets = new HashMap();
  /**
   * Exact url-patterns to servlet names.
   */
  private Map exactMappings;
  /**
   * Entries are String pairs {prefix, servlet name}, kept longest prefix first, so
   * findPrefixMapping can take the first that matches.
   */
  private List prefixMappings;
  /**
   * Extension without its "*." to servlet name, compared case-sensitively.
   */
  private Map extensionMappings;
  /**
   * The servlet mapped to "/", or null, in which case unmatched paths fall through to files.
   */
  private String defaultServlet;

  /**
   * The common types with the descriptor's mime-mappings laid over them.
   */
  private Map mimeTypes;
  private List welcomeFiles;
  private Map initParameters;
  private Map attributes = Collections.synchronizedMap( new HashMap() );
  /**
   * Filter name to its made and initialized configuration; guarded by its own monitor.
   */
  private Map filterConfigs = new HashMap();
  /**
   * Normalized path to FileInformation; entries are replaced when the file changes and dropped on
   * reset.
   */
  private Map fileInformation = Collections.synchronizedMap( new HashMap() );
  private List expirationSettings;

  /**
   * The four listener lists are filled by initListeners; one listener object sits in each list
   * whose interface it implements.
   */
  private List contextListeners = new ArrayList();
  private List contextAttributeListeners = new ArrayList();
  private List sessionListeners = new ArrayList();
  private List sessionAttributeListeners = new ArrayList();

  /**
   * Session id string to session; synchronized, but iteration needs the map's lock or a copy.
   */
  private Map sessions = Collections.synchronizedMap( new HashMap() );
  /**
   * In minutes; sessions are given it multiplied by 60.
   */
  private int sessionTimeout;
  private SecureRandom random = new SecureRandom();

  /**
   * FORM or BASIC login, chosen by initSecurity; null when neither a form login nor any security
   * constraint is configured.
   */
  private HttpAuthenticator authenticator;
  /**
   * Made on the first role check and kept afterwards, across resets too.
   */
  private ApplicationRoleManager roleManager;
  private Context environmentContext;
  private NounIntf servletsNoun;
  /**
   * Makes a second destroy do nothing; init sets it back to false.
   */
  private boolean destroyed;

  public HttpApplication( HttpSite site, Application application, HttpApplicationConfigContext configContext )
    throws InstantiationException
  {
    // Only records where the application lives; configuration, mappings and class loader stay
    // unset until init runs.
    this.site = site;
    this.application = application;
    this.configContext = configContext;
    // the servlets of the server (the RMI tunnel servlets) find the application they serve here
    attributes.put( "orion.application", application );

    // A root of null or "/" becomes the empty context path, so "/" maps to "" while "/shop" stays
    // "/shop".
    String rootPath = configContext.getRoot();
    contextPath = rootPath == null || rootPath.equals( "/" ) ? "" : rootPath;
    root = new ByteString( contextPath );
    // Only an XML config context carries the shared setting; any other kind counts as not shared.
    shared = configContext instanceof XMLHttpApplicationConfigContext && ( (XMLHttpApplicationConfigContext) configContext ).shared;
  }

  /**
   * Reads the configuration and starts the application: class loader, servlets and filters known,
   * listeners told, servlets with load-on-startup loaded.
   */
  public synchronized void init()
    throws InstantiationException
  {
    // Reads the configuration anew on each init, so a reset after flushConfig sees a changed
    // descriptor.
    config = configContext.getConfiguration();
    descriptor = (HttpApplicationDescriptor) config;
    destroyed = false;

    // Only a file URL gives a folder; for any other protocol directory is null and the module
    // serves no files.
    URL url = descriptor.getURL();
    directory = url != null && "file".equals( url.getProtocol() ) ? new File( url.getFile() ) : null;
    // Comes after directory is set, since createClassLoader looks into WEB-INF under it.
    classLoader = createClassLoader();

    development = descriptor.isDevelopment();
    autoJoinSession = descriptor.isAutoJoinSession();
    defaultContentType = descriptor.getDefaultContentType();
    distributable = descriptor.isDistributable();
    // clusterService is null on first start and after destroy, so each start of a distributable
    // application joins once.
    if ( distributable && clusterService == null )
      clusterService = ClusteredHttpService.join( this );
    useHttpCompression = descriptor.useHttpCompression();
    initParameters = descriptor.getContextParameters();
    welcomeFiles = descriptor.getWelcomeFiles();
    expirationSettings = descriptor.getExpirationSettings();

    // A negative timeout means web.xml sets none: the config context's maximum inactivity time
    // counts when positive, else 20 minutes; for -1 and 0, the result is 20.
    int timeout = descriptor.getSessionTimeout();
    if ( timeout < 0 )
      timeout = configContext.getMaxInactivityTime() > 0 ? (int) configContext.getMaxInactivityTime() : DEFAULT_SESSION_TIMEOUT;
    sessionTimeout = timeout;

    // The copy keeps DEFAULT_MIME_TYPES unchanged; a descriptor entry for an extension, such as
    // "xml", replaces the common one.
    mimeTypes = new HashMap( DEFAULT_MIME_TYPES );
    mimeTypes.putAll( descriptor.getMimeTypes() );

    // Mappings are rebuilt from scratch, so a reset drops patterns removed from the descriptor.
    initMappings();
    initFilters();
    // initFilters only logs a failure to make the security filter; here a configured filter that
    // could not be made stops the start.
    if ( descriptor.getSecurityFilterClass() != null && securityFilter == null )
      throw new InstantiationException( "Error making the security filter " + descriptor.getSecurityFilterClass() + " of " + this );
    initErrorPages();
    initSecurity();

    // Chaining maps a response type to a servlet name; the name is stored as a ByteString and
    // later replaced by its ServletInstanceInfo once found.
    Map chaining = descriptor.getServletChaining();
    // Left null when nothing is chained, so other code can tell there is no chaining without
    // looking into an empty map.
    chainingHandlers = null;
    if ( !chaining.isEmpty() )
    {
      chainingHandlers = Collections.synchronizedMap( new HashMap() );
      for ( Iterator i = chaining.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        chainingHandlers.put( entry.getKey(), new ByteString( (String) entry.getValue() ) );
      }
    }

    // Listeners and startup servlets run with this application as the thread's container and with
    // its class loader, so they load the module's classes; the finally restores both even when
    // starting fails.
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previous = state.contextContainer;
    ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
    state.contextContainer = this;
    Thread.currentThread().setContextClassLoader( classLoader );
    try
    {
      // Listener construction errors leave as InstantiationException directly; contextInitialized
      // runs before any startup servlet is loaded.
      initListeners();

      // Each tracker is made and initialized through findServlet, so a name the descriptor does
      // not know stops init.
      List trackers = descriptor.getRequestTrackers();
      requestTracker = null;
      if ( !trackers.isEmpty() )
      {
        requestTracker = new ServletInstanceInfo[trackers.size()];
        for ( int i = 0; i < requestTracker.length; i++ )
          requestTracker[i] = findServlet( new ByteString( (String) trackers.get( i ) ) );
      }

      // Runs last, after listeners were told the context is ready.
      loadStartupServlets();
    }
    catch ( ServletException e )
    {
      // Only the message of the ServletException is kept in the InstantiationException.
      throw new InstantiationException( "Error starting web application " + this + ": " + e.getMessage() );
    }
    finally
    {
      state.contextContainer = previous;
      Thread.currentThread().setContextClassLoader( previousLoader );
    }
  }

  private ClassLoader createClassLoader()
    throws InstantiationException
  {
    // WEB-INF/classes goes first, then the .jar and .zip files of WEB-INF/lib in the order
    // listFiles returns them, which the platform does not define.
    List urls = new ArrayList();
    try
    {
      if ( directory != null )
      {
        File classes = new File( directory, "WEB-INF/classes" );
        if ( classes.isDirectory() )
          urls.add( classes.toURI().toURL() );
        // listFiles gives null when WEB-INF/lib is missing or no folder, and then no jars are
        // added.
        File[] jars = new File( directory, "WEB-INF/lib" ).listFiles();
        if ( jars != null )
          for ( int i = 0; i < jars.length; i++ )
            if ( jars[i].getName().endsWith( ".jar" ) || jars[i].getName().endsWith( ".zip" ) )
              urls.add( jars[i].toURI().toURL() );
      }
    }
    catch ( MalformedURLException e )
    {
      throw new InstantiationException( "Bad class path of " + this + ": " + e.getMessage() );
    }

    // the application's classes: its EJB modules' (through the bean loader) and its libraries
    ClassLoader parent = application.getClassLoader();
    // Without an application loader, the loader of the server's own classes is the parent.
    if ( parent == null )
      parent = HttpApplication.class.getClassLoader();
    // URLClassLoader asks its parent first, so a class the parent can load is taken from there
    // before a copy in WEB-INF.
    return new URLClassLoader( (URL[]) urls.toArray( new URL[urls.size()] ), parent );
  }

  /**
   * The class file of a class the application loads from WEB-INF/classes; null for one it does not.
   */
  File getClassFile( String className )
  {
    // No folder, no class files: the module's classes then cannot be found this way.
    if ( directory == null )
      return null;
    // A class name such as "a.b.C" becomes WEB-INF/classes/a/b/C.class; a class inside a jar or
    // from the parent gives null.
    File file = new File( directory, "WEB-INF/classes/" + className.replace( '.', '/' ) + ".class" );
    return file.isFile() ? file : null;
  }

  private void initMappings()
  {
    // Fresh maps on each init, so patterns removed from the descriptor stop matching after a
    // reset.
    exactMappings = new HashMap();
    prefixMappings = new ArrayList();
    extensionMappings = new HashMap();
    defaultServlet = null;

    for ( Iterator i = descriptor.getServletMappings().entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      String pattern = (String) entry.getKey();
      String name = (String) entry.getValue();

      if ( pattern.equals( "/" ) )
        defaultServlet = name;
      else if ( pattern.endsWith( "/*" ) )
      {
        String prefix = pattern.substring( 0, pattern.length() - 2 );
        // Skips entries at least as long as the new prefix, keeping the list longest first; with
        // "/a/b" and "/x" listed, "/c" goes after "/x", so equal lengths stay in insertion order.
        int at = 0;
        while ( at < prefixMappings.size() && ( (String[]) prefixMappings.get( at ) )[0].length() >= prefix.length() )
          at++;
        prefixMappings.add( at, new String[] { prefix, name } );
      }
      else if ( pattern.startsWith( "*." ) )
        extensionMappings.put( pattern.substring( 2 ), name );
      else
        exactMappings.put( pattern, name );
    }
  }

  private void initFilters()
  {
    // Filters themselves are made later, on first use, through getFilterConfig.
    List mappings = descriptor.getFilterMappings();
    filterMappings = null;
    if ( !mappings.isEmpty() )
    {
      filterMappings = new RuntimeFilterMapping[mappings.size()];
      for ( int i = 0; i < filterMappings.length; i++ )
        filterMappings[i] = new RuntimeFilterMapping( (FilterMapping) mappings.get( i ) );
    }
    // Cached filter configs are dropped, so filters are made and initialized again at their next
    // use after a reset.
    filterConfigs.clear();

    securityFilter = null;
    securityFilterInited = false;
    String securityFilterClass = descriptor.getSecurityFilterClass();
    if ( securityFilterClass != null )
    {
      try
      {
        // The security filter class is loaded through the application's class loader; any failure,
        // including a class that is no Filter, is logged and leaves securityFilter null.
        securityFilter = (Filter) classLoader.loadClass( securityFilterClass ).getDeclaredConstructor().newInstance();
      }
      catch ( Exception e )
      {
        log( "Error making the security filter " + securityFilterClass, e );
      }
    }
  }

  private void initErrorPages()
  {
    // Walking the pages backwards and inserting each exception page at the front keeps byException
    // in descriptor order, while for status codes the first declared page for a code is written
    // last and wins.
    errorPage = null;
    List byException = new ArrayList();
    List pages = descriptor.getErrorPages();
    for ( int i = pages.size() - 1; i >= 0; i-- )
    {
      ErrorPage page = (ErrorPage) pages.get( i );
      if ( page.getExceptionType() != null )
        byException.add( 0, page );
      else if ( page.getErrorCode() >= 0 )
      {
        // The array grows to at least 600 entries, enough for every standard status code; a page
        // for code 404 gives 600 entries, one for 999 gives 1000.
        if ( errorPage == null || errorPage.length <= page.getErrorCode() )
        {
          Object[] grown = new Object[Math.max( 600, page.getErrorCode() + 1 )];
          if ( errorPage != null )
            System.arraycopy( errorPage, 0, grown, 0, errorPage.length );
          errorPage = grown;
        }
        // The location stands at the index of its code; codes without a page stay null.
        errorPage[page.getErrorCode()] = page.getLocation();
      }
    }
    // null instead of an empty list when no exception pages exist.
    exceptionPages = byException.isEmpty() ? null : byException;
  }

  private void initSecurity()
  {
    authenticator = null;
    HttpApplicationDescriptor.LoginConfig login = descriptor.getLoginConfig();
    // FORM login needs a login page; its error page defaults to the login page. A FORM
    // configuration without a login page falls back to BASIC when constraints exist.
    if ( login != null && "FORM".equalsIgnoreCase( login.getAuthMethod() ) && login.getLoginPage() != null )
      authenticator = new FormHttpAuthenticator( login.getLoginPage(), login.getErrorPage() == null ? login.getLoginPage() : login.getErrorPage() );
    else if ( !descriptor.getSecurityConstraints().isEmpty() )
      authenticator = new BasicAuthenticator( login == null || login.getRealmName() == null ? getServletContextName() : login.getRealmName() );
  }

  private void initListeners()
    throws InstantiationException
  {
    // Lists are cleared so a reset does not keep the listeners of the previous start.
    contextListeners.clear();
    contextAttributeListeners.clear();
    sessionListeners.clear();
    sessionAttributeListeners.clear();

    for ( Iterator i = descriptor.getListeners().iterator(); i.hasNext(); )
    {
      String className = ( (ListenerDescriptor) i.next() ).getClassName();
      Object listener;
      try
      {
        // Each listener class is loaded with the application's loader and made through its
        // no-argument constructor.
        listener = classLoader.loadClass( className ).getDeclaredConstructor().newInstance();
      }
      catch ( Exception e )
      {
        // Any failure to make one listener stops the whole start.
        throw new InstantiationException( "Error making the listener " + className + " of " + this + ": " + e );
      }
      // The checks are independent, so one object implementing several interfaces goes into
      // several lists.
      if ( listener instanceof ServletContextListener )
        contextListeners.add( listener );
      if ( listener instanceof ServletContextAttributeListener )
        contextAttributeListeners.add( listener );
      if ( listener instanceof HttpSessionListener )
        sessionListeners.add( listener );
      if ( listener instanceof HttpSessionAttributeListener )
        sessionAttributeListeners.add( listener );
    }

    // Context listeners hear contextInitialized in declaration order; destroy tells them in
    // reverse order.
    ServletContextEvent event = new ServletContextEvent( this );
    for ( Iterator i = contextListeners.iterator(); i.hasNext(); )
      ( (ServletContextListener) i.next() ).contextInitialized( event );
  }

  /**
   * Loads the servlets with load-on-startup, lowest number first.
   */
  private void loadStartupServlets()
    throws ServletException
  {
    // Servlets with a negative load-on-startup are loaded on first request instead.
    List startup = new ArrayList();
    for ( Iterator i = descriptor.getServlets().values().iterator(); i.hasNext(); )
    {
      ServletDescriptor servlet = (ServletDescriptor) i.next();
      if ( servlet.getLoadOnStartup() < 0 )
        continue;
      // Inserts after every entry with an equal or lower number, so equal numbers keep the
      // descriptor's iteration order: 2, 0, 2 loads as 0, 2, 2.
      int at = 0;
      while ( at < startup.size() && ( (ServletDescriptor) startup.get( at ) ).getLoadOnStartup() <= servlet.getLoadOnStartup() )
        at++;
      startup.add( at, servlet );
    }

    for ( Iterator i = startup.iterator(); i.hasNext(); )
      findServlet( new ByteString( ( (ServletDescriptor) i.next() ).getName() ) );
  }

  /**
   * Stops the application: servlets and filters destroyed, listeners told, sessions dropped.
   */
  public synchronized void destroy()
  {
    // Checked under the object's lock, so concurrent calls destroy only once.
    if ( destroyed )
      return;
    destroyed = true;

    // The cluster is left first, before servlets and sessions go.
    if ( clusterService != null )
    {
      clusterService.leave();
      clusterService = null;
    }

    // Servlets and filters are destroyed with this application as the thread's container; the
    // previous one is restored in the finally.
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previous = state.contextContainer;
    state.contextContainer = this;
    try
    {
      // Holding the map's monitor keeps findServlet from making new servlets while these are
      // destroyed.
      synchronized ( servlets )
      {
        for ( Iterator i = servlets.values().iterator(); i.hasNext(); )
          ( (ServletInstanceInfo) i.next() ).destroy();
        servlets.clear();
      }

      synchronized ( filterConfigs )
      {
        for ( Iterator i = filterConfigs.values().iterator(); i.hasNext(); )
        {
          DorbevelFilterConfig filterConfig = (DorbevelFilterConfig) i.next();
          // A failing filter is logged, so the remaining filters are still destroyed.
          try
          {
            filterConfig.instance.destroy();
          }
          catch ( Throwable t )
          {
            log( "Error destroying filter " + filterConfig.getFilterName(), t );
          }
        }
        filterConfigs.clear();
      }
      // The security filter is destroyed only when marked initialized.
      if ( securityFilter != null && securityFilterInited )
        securityFilter.destroy();

      // A copy of the sessions is iterated, so the map can change while each session is
      // invalidated.
      List all = new ArrayList( sessions.values() );
      for ( Iterator i = all.iterator(); i.hasNext(); )
      {
        DorbevelHttpSession session = (DorbevelHttpSession) i.next();
        if ( session.isValid() )
          session.invalidate();
      }

      ServletContextEvent event = new ServletContextEvent( this );
      // Reverse of the order in which contextInitialized was called.
      for ( int i = contextListeners.size() - 1; i >= 0; i-- )
        ( (ServletContextListener) contextListeners.get( i ) ).contextDestroyed( event );
    }
    finally
    {
      state.contextContainer = previous;
    }
  }

  /**
   * Starts the application again from its configuration as it is now (development mode, after a
   * class or descriptor changed).
   */
  public void reset()
  {
    // destroy, flushed configuration and an empty file cache make init start from the descriptor
    // and files as they are now.
    destroy();
    configContext.flushConfig();
    fileInformation.clear();
    try
    {
      init();
    }
    catch ( InstantiationException e )
    {
      // A failed restart is only logged; reset itself throws nothing.
      log( "Error restarting " + this + ": " + e.getMessage() );
    }
  }

  // serving a request from the client

  /**
   * Answers a request whose path (requestURI) is within the application: security constraints and
   * login first, then the servlet or file of the path behind the filters mapped to it.
   */
  void service( DorbevelHttpServletRequest request, DorbevelHttpServletResponse response )
    throws IOException
  {
    // The serving thread must be an ApplicationServerThread; its container, user and context class
    // loader are saved here and restored in the finally.
    ApplicationServerThread thread = (ApplicationServerThread) Thread.currentThread();
    ContextContainer previous = thread.state.contextContainer;
    User previousUser = thread.state.user;
    ClassLoader previousLoader = thread.getContextClassLoader();
    thread.state.contextContainer = this;
    thread.setContextClassLoader( classLoader );

    try
    {
      // checkSecurity answers the request itself when it returns false, so nothing more is sent
      // then.
      if ( checkSecurity( request, response ) )
      {
        // the beans the request calls run as its logged-in user
        thread.state.user = request.getUser();
        // Passing the request enables the folder redirect and the 404 answer behind the filters.
        RequestDispatcher dispatcher = getRequestDispatcher( request.requestURI, null, request );

        // The server's own dispatcher types are run through forwardInternal; any other dispatcher
        // goes through the RequestDispatcher interface.
        if ( dispatcher instanceof ServletRequestDispatcher )
          ( (ServletRequestDispatcher) dispatcher ).forwardInternal( request, response );
        else if ( dispatcher instanceof FileRequestDispatcher )
          ( (FileRequestDispatcher) dispatcher ).forwardInternal( request, response );
        else if ( dispatcher instanceof GenericFilterRequestDispatcher )
          ( (GenericFilterRequestDispatcher) dispatcher ).forwardInternal( request, response );
        else
          dispatcher.forward( request, response );

        // Set by the response when its content type is chained to a servlet, in which case the
        // output produced so far becomes that servlet's input.
        if ( response.chainingHandler != null )
          runChainingServlet( request, response );
      }
    }
    catch ( Throwable t )
    {
      // Any Throwable, Errors included, becomes the response's error answer rather than leaving
      // service.
      response.handleException( t, request );
    }
    finally
    {
      thread.state.contextContainer = previous;
      thread.state.user = previousUser;
      thread.setContextClassLoader( previousLoader );
    }
  }

  /**
   * The response went to a servlet chained to its type: that servlet gets it as its request body
   * and answers the client.
   */
  private void runChainingServlet( DorbevelHttpServletRequest request, DorbevelHttpServletResponse response )
    throws IOException, ServletException
  {
    ServletInstanceInfo chained = response.chainingHandler;
    // The writer is flushed first, so text it still buffers is in the captured bytes.
    if ( response.writer != null )
      response.writer.flush();
    // The response output must have been captured into a ByteArrayOutputStream for a chained type;
    // its content and type are read before the response is reset.
    byte[] output = ( (ByteArrayOutputStream) response.out.out ).toByteArray();
    String type = response.contentType;

    // The response is reset and pointed back at the client stream, so only the chained servlet's
    // answer reaches the client.
    response.resetState();
    response.preset( response.getBasicOut() );
    // The captured output becomes the request body with its content type; inputFetchStatus 0 lets
    // the chained servlet read it as a fresh body.
    request.in = new ByteArrayInputStream( output );
    request.contentType = type;
    request.inputFetchStatus = 0;

    // The chained servlet gets the same request URI, servlet path and path info as the first one.
    ServletRequestDispatcher dispatcher = new ServletRequestDispatcher( this );
    dispatcher.info = chained;
    dispatcher.requestURI = request.requestURI;
    dispatcher.servletPath = request.servletPath;
    dispatcher.pathInfo = request.pathInfo;
    dispatcher.forwardInternal( request, response );
  }

  /**
   * Applies the security constraints to the request; false when it has been answered (a login
   * asked for, a login handled, or access refused).
   */
  private boolean checkSecurity( DorbevelHttpServletRequest request, DorbevelHttpServletResponse response )
    throws IOException, ServletException
  {
    String path = request.requestURI.toString();

    // With FORM login, any path ending in "/j_security_check" is the login post, wherever it lies
    // in the application.
    if ( authenticator instanceof FormHttpAuthenticator && path.endsWith( "/j_security_check" ) )
    {
      handleFormLogin( request, response );
      return false;
    }

    DorbevelHttpSession session = (DorbevelHttpSession) request.getSession( false );
    // Bit 1 of status, together with loginPath, loginMethod and loginParameters, holds a request
    // stopped for a login; once the user is set and that path is requested again, the stored
    // method and parameters replace the current ones and the record is cleared.
    if ( session != null && ( session.status & 1 ) != 0 && session.user != null && request.requestURI.equals( session.loginPath ) )
    {
      // the request that needed the login, as it was made
      request.method = session.loginMethod.intern();
      request.resetParameters( session.loginParameters );
      session.status &= ~1;
      session.loginPath = null;
      session.loginParameters = null;
      session.loginMethod = null;
    }

    // All constraints covering the path and method are merged: any covering one without roles lets
    // anyone in, any transport guarantee other than NONE demands SSL, and the roles of all are
    // pooled.
    boolean covered = false;
    boolean anyone = false;
    boolean confidential = false;
    Set roles = new HashSet();
    for ( Iterator i = descriptor.getSecurityConstraints().iterator(); i.hasNext(); )
    {
      HttpApplicationDescriptor.SecurityConstraint constraint = (HttpApplicationDescriptor.SecurityConstraint) i.next();
      if ( !constraint.covers( path, request.method ) )
        continue;
      covered = true;
      if ( constraint.getRoles() == null )
        anyone = true;
      else
        roles.addAll( constraint.getRoles() );
      String guarantee = constraint.getTransportGuarantee();
      if ( guarantee != null && !guarantee.equalsIgnoreCase( "NONE" ) )
        confidential = true;
    }

    // A path no constraint covers needs no login.
    if ( !covered )
      return true;

    // Checked before the open-access case, so even a resource anyone may see needs SSL when a
    // guarantee asks for it.
    if ( confidential && !request.isSecure() )
    {
      response.sendError( HttpServletResponse.SC_FORBIDDEN, "This resource must be requested over SSL" );
      return false;
    }

    if ( anyone )
      return true;

    // Covering constraints whose role sets are all empty refuse everyone.
    if ( roles.isEmpty() )
    {
      response.sendError( HttpServletResponse.SC_FORBIDDEN, "Access to this resource is denied" );
      return false;
    }

    // BASIC reads credentials on every request; with FORM the user comes only from a login stored
    // in the session. authenticator is never null here, since covering constraints mean
    // initSecurity made one.
    User user = request.getUser();
    if ( user == null && !( authenticator instanceof FormHttpAuthenticator ) )
    {
      PasswordAuthentication credentials = authenticator.getAuthentication( request );
      if ( credentials != null )
        user = getUserManager().getUser( credentials.getUserName() );
    }

    // Without a user the authenticator asks for a login: BASIC answers 401 with its challenge,
    // FORM shows its login page, and the page is marked a login page.
    if ( user == null )
    {
      response.isLoginOrErrorPage = true;
      authenticator.reject( request, response );
      return false;
    }

    request.setRemoteUser( user );
    request.setAuthType( authenticator.getAuthType() );

    // Holding any one of the pooled roles is enough; the role "*" accepts any role web.xml
    // declares.
    for ( Iterator i = roles.iterator(); i.hasNext(); )
    {
      String role = (String) i.next();
      if ( role.equals( "*" ) ? isInAnyRole( user ) : isInApplicationRole( user, role ) )
        return true;
    }

    response.sendError( HttpServletResponse.SC_FORBIDDEN, "User " + user.getName() + " may not access this resource" );
    return false;
  }

  /**
   * The form of the login page was posted (j_username, j_password): the user goes on to the page
   * that needed the login, or a wrong login gets the error page.
   */
  private void handleFormLogin( DorbevelHttpServletRequest request, DorbevelHttpServletResponse response )
    throws IOException, ServletException
  {
    // null credentials mean the posted user name and password are missing or wrong.
    PasswordAuthentication credentials = authenticator.getAuthentication( request );
    DorbevelHttpSession session = (DorbevelHttpSession) request.getSession( true );

    if ( credentials == null )
    {
      // reject records this post as the request that needed the login; the page asked for before
      // stays the one the next login goes on to
      int asked = session.status & 1;
      ByteString path = session.loginPath;
      String method = session.loginMethod;
      Map parameters = session.loginParameters;
      session.status |= 2;
      response.isLoginOrErrorPage = true;
      authenticator.reject( request, response );
      session.status = session.status & ~1 | asked;
      session.loginPath = path;
      session.loginMethod = method;
      session.loginParameters = parameters;
      return;
    }

    // the logged-in session gets a new id, so that an id known before the login (one given in a
    // URL, say) does not reach it: the old session ends, a new one takes its values and login state
    DorbevelHttpSession old = session;
    // The attributes are copied before the old session is invalidated; a session with no attribute
    // map gives an empty copy.
    Map values = old.values == null ? new HashMap() : new HashMap( old.values );
    old.invalidate();
    session = (DorbevelHttpSession) request.getSession( true );
    for ( Iterator i = values.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      session.setAttribute( (String) entry.getKey(), entry.getValue() );
    }
    // Status and the stored request are taken from the old session object, which keeps them in its
    // fields after invalidation.
    session.status = old.status;
    session.loginPath = old.loginPath;
    session.loginMethod = old.loginMethod;
    session.loginParameters = old.loginParameters;
    // The user comes from the user manager by the checked name.
    session.setUser( getUserManager().getUser( credentials.getUserName() ) );
    session.status &= ~2;
    // Goes on to the stored path when a request was stopped for the login, else to the root: with
    // context path "/shop" and stored "/cart" the redirect is "/shop/cart"; encodeRedirectURL adds
    // the session id when the client needs it in the URL.
    ByteString target = ( session.status & 1 ) != 0 && session.loginPath != null ? session.loginPath : new ByteString( "/" );
    response.sendRedirect( response.encodeRedirectURL( contextPath + target ) );
  }

  /**
   * Checks a user name and password against the users of the request's application: the
   * credentials when they are right, else null.
   */
  public static PasswordAuthentication getAuthentication( String user, String password, DorbevelHttpServletRequest request )
  {
    // Any missing argument, or a request not bound to an application, gives null.
    if ( user == null || password == null || request == null || request.application == null )
      return null;

    UserManager users = request.application.getUserManager();
    // Either an unknown name or a wrong password gives null.
    User found = users == null ? null : users.getUser( user );
    if ( found == null || !found.authenticate( password ) )
      return null;

    // The returned credentials carry the password as given.
    return new PasswordAuthentication( user, password.toCharArray() );
  }

  public UserManager getUserManager()
  {
    // The module's own user manager, when the descriptor has one, comes before the application's;
    // before init there is no descriptor and the application's is used.
    UserManager users = descriptor == null ? null : descriptor.getUserManager();
    return users != null ? users : application.getUserManager();
  }

  /**
   * Whether the user has the role, as the servlet's code names it (its security-role-ref maps it
   * to the application's role).
   */
  boolean isUserInRole( User user, String role, ByteString servletName )
  {
    // Without a servlet name, or for an unknown servlet, the role name is taken as the
    // application's own.
    if ( servletName != null )
    {
      ServletDescriptor servlet = descriptor.getServletDescriptor( servletName.toString(), true );
      if ( servlet != null )
        role = servlet.getRoleLink( role );
    }
    return isInApplicationRole( user, role );
  }

  private boolean isInApplicationRole( User user, String role )
  {
    try
    {
      // Made once, on the first role check.
      if ( roleManager == null )
        roleManager = new ApplicationRoleManager( application );
      return roleManager.isPrincipalInRole( user, role );
    }
    catch ( IllegalArgumentException e )
    {
      // no such role, or a user the application does not know
      return false;
    }
  }

  /**
   * For the role "*" of an auth-constraint: any role web.xml declares; any user when it declares
   * none.
   */
  private boolean isInAnyRole( User user )
  {
    List declared = descriptor.getSecurityRoles();
    // An application declaring no roles lets every logged-in user through "*".
    if ( declared.isEmpty() )
      return true;
    for ( Iterator i = declared.iterator(); i.hasNext(); )
      if ( isInApplicationRole( user, (String) i.next() ) )
        return true;
    return false;
  }

  /**
   * BASIC login: the Authorization header's user and password, asked for with 401.
   */
  private static class BasicAuthenticator
    implements HttpAuthenticator
  {
    /**
     * Put into the WWW-Authenticate challenge as given.
     */
    private String realm;

    BasicAuthenticator( String realm )
    {
      this.realm = realm;
    }

    public String getAuthType()
    {
      return HttpServletRequest.BASIC_AUTH;
    }

    public PasswordAuthentication getAuthentication( HttpServletRequest request )
    {
      String header = request.getHeader( "Authorization" );
      // The scheme is matched case-insensitively on the first six characters, so "basic " also
      // counts.
      if ( header == null || !header.regionMatches( true, 0, "Basic ", 0, 6 ) )
        return null;

      String decoded;
      try
      {
        // The rest is Base64-decoded and read as ISO-8859-1, one char per byte; input that is no
        // valid Base64 gives null.
        decoded = new String( Base64.getDecoder().decode( header.substring( 6 ).trim() ), "ISO-8859-1" );
      }
      catch ( Exception e )
      {
        return null;
      }
      // The user name ends at the first colon, so "a:b:c" gives the user "a" and the password
      // "b:c"; no colon gives null.
      int colon = decoded.indexOf( ':' );
      if ( colon < 0 )
        return null;

      // A request a filter wrapped is replaced by the thread's original server request, which
      // knows its application.
      DorbevelHttpServletRequest dorbevelRequest = request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : DorbevelHttpServletRequest.getOriginalRequest();
      return HttpApplication.getAuthentication( decoded.substring( 0, colon ), decoded.substring( colon + 1 ), dorbevelRequest );
    }

    public void reject( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      // The challenge header must be set before sendError commits the 401 answer.
      response.setHeader( "WWW-Authenticate", "Basic realm=\"" + realm + "\"" );
      response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
    }
  }

  // dispatchers

  public RequestDispatcher getRequestDispatcher( String path )
  {
    // Only absolute paths within the application are accepted; a relative path gives null.
    if ( path == null || !path.startsWith( "/" ) )
      return null;

    // A query string is split off and later added to the parameters: "/list?page=2" dispatches to
    // "/list" with page=2.
    int question = path.indexOf( '?' );
    ByteString query = question < 0 ? null : new ByteString( path.substring( question + 1 ) );
    if ( question >= 0 )
      path = path.substring( 0, question );

    try
    {
      // No request is passed, so there is no folder redirect and no 404 dispatcher: an unknown
      // path gives null.
      return getRequestDispatcher( new ByteString( path ), query, null );
    }
    catch ( ServletException e )
    {
      log( "Error finding the resource " + path, e );
      return null;
    }
  }

  /**
   * The dispatcher of a path within the application, with the query string given added to the
   * parameters. request is the client's request when it is the one being served (not a dispatch):
   * a folder named without its slash is then redirected to it, and a path nothing serves gets the
   * 404 answer behind the filters mapped to it; for a dispatch these are null.
   */
  public RequestDispatcher getRequestDispatcher( ByteString uri, ByteString queryString, DorbevelHttpServletRequest request )
    throws ServletException
  {
    // Only a client request (request not null) may produce the redirect for a folder named without
    // its slash.
    RequestDispatcher dispatcher = findDispatcher( uri.toString(), request != null );

    // The 404 answer still runs behind the filters mapped to the path; the path in its message is
    // HTML-escaped.
    if ( dispatcher == null && request != null )
      dispatcher = GenericFilterRequestDispatcher.getRequestDispatcher( this, request, uri, new ErrorRequestDispatcher( HttpServletResponse.SC_NOT_FOUND, "File not found: " + DorbevelHttpServletResponse.escapeHTML( contextPath + uri ) ) );

    // The query parameters are added by wrapping the dispatcher, whatever kind it is.
    if ( dispatcher != null && queryString != null )
      dispatcher = new GetParametersRequestDispatcher( this, dispatcher, queryString );
    return dispatcher;
  }

  private RequestDispatcher findDispatcher( String path, boolean fromClient )
    throws ServletException
  {
    // A path climbing above the application's root with ".." gives null and so a 404.
    String normal = normalize( path );
    if ( normal == null )
      return null;

    // Compared in upper case, so "/web-inf/x" is hidden too; both the folders themselves and
    // everything in them are.
    String upper = normal.toUpperCase();
    if ( upper.startsWith( "/WEB-INF/" ) || upper.equals( "/WEB-INF" ) || upper.startsWith( "/META-INF/" ) || upper.equals( "/META-INF" ) )
      return null;

    // The empty path, asked for as the context root without a slash, skips servlet mappings and
    // goes to the folder check, where it becomes "/".
    if ( normal.length() > 0 )
    {
      // Servlet mappings come before files, so a servlet mapped to a path hides a file of the same
      // name.
      RequestDispatcher servlet = findServletDispatcher( normal );
      if ( servlet != null )
        return servlet;
    }

    File file = directory == null ? null : new File( directory, normal );
    if ( file == null || !file.exists() )
      return null;

    // For a dispatch the welcome resource of the slashed path is returned as it is; for a client
    // it is wrapped with the slashless path, which leads to the redirect.
    if ( file.isDirectory() )
    {
      if ( !normal.endsWith( "/" ) )
      {
        RequestDispatcher welcome = findDispatcher( normal + "/", false );
        if ( !fromClient || welcome == null )
          return welcome;
        FixPathRequestDispatcher fix = new FixPathRequestDispatcher( welcome );
        fix.application = this;
        fix.requestURI = new ByteString( normal );
        return fix;
      }

      // The first welcome file that exists as a file in the folder wins; only when none exists do
      // welcome names reachable through exact or prefix mappings count. With welcome files
      // index.html and index.jsp and only index.jsp present, index.jsp is served.
      for ( Iterator i = welcomeFiles.iterator(); i.hasNext(); )
      {
        String name = (String) i.next();
        if ( new File( file, name ).isFile() )
          return findDispatcher( normal + name, false );
      }
      for ( Iterator i = welcomeFiles.iterator(); i.hasNext(); )
      {
        String name = (String) i.next();
        // Extension mappings are not checked here, so a welcome name only an extension mapping
        // serves is found only as an existing file.
        if ( exactMappings.containsKey( normal + name ) || findPrefixMapping( normal + name ) != null )
          return findServletDispatcher( normal + name );
      }
      // A folder with no welcome resource gives null, and so a 404 for the client.
      return null;
    }

    // The file's type, length and headers come from the cache, rebuilt when the file changed.
    FileInformation information = getFileInformation( normal, file );
    return new FileRequestDispatcher( this, file, new ByteString( normal ), information.contentType, information.contentTypeString, information );
  }

  /**
   * The path with "." and ".." segments resolved and doubled slashes joined; null when it leaves
   * the application.
   */
  static String normalize( String path )
  {
    // The empty path stays empty.
    if ( path.length() == 0 )
      return path;

    List segments = new ArrayList();
    // Splitting with -1 keeps empty parts; empty and "." parts are dropped and ".." removes the
    // last segment. "/a/./b//../c" gives "a", "c" and so "/a/c"; "/.." gives null.
    String[] parts = path.split( "/", -1 );
    for ( int i = 0; i < parts.length; i++ )
    {
      String part = parts[i];
      if ( part.length() == 0 || part.equals( "." ) )
        continue;
      if ( part.equals( ".." ) )
      {
        if ( segments.isEmpty() )
          return null;
        segments.remove( segments.size() - 1 );
      }
      else
        segments.add( part );
    }

    StringBuffer result = new StringBuffer();
    for ( Iterator i = segments.iterator(); i.hasNext(); )
      result.append( '/' ).append( i.next() );
    // A trailing slash survives, and a path that reduces to nothing becomes "/": "/a/" gives
    // "/a/", "/./" gives "/".
    if ( path.endsWith( "/" ) || path.endsWith( "/." ) || path.endsWith( "/.." ) || segments.isEmpty() )
      result.append( '/' );
    return result.toString();
  }

  private String[] findPrefixMapping( String path )
  {
    for ( Iterator i = prefixMappings.iterator(); i.hasNext(); )
    {
      String[] mapping = (String[]) i.next();
      if ( path.equals( mapping[0] ) || path.startsWith( mapping[0] + "/" ) || mapping[0].length() == 0 )
        return mapping;
    }
    return null;
  }

  /**
   * The servlet the path maps to: exact path, longest prefix, extension, default servlet.
   */
  private RequestDispatcher findServletDispatcher( String path )
    throws ServletException
  {
    String name;
    String servletPath = path;
    String pathInfo = null;

    String[] prefix;
    // An exact match keeps the whole path as servlet path and no path info.
    if ( ( name = (String) exactMappings.get( path ) ) != null )
      ;
    else if ( ( prefix = findPrefixMapping( path ) ) != null )
    {
      name = prefix[1];
      servletPath = prefix[0];
      // With the prefix "/admin", "/admin/users/1" gets servlet path "/admin" and path info
      // "/users/1"; "/admin" alone gets no path info.
      pathInfo = path.length() > servletPath.length() ? path.substring( servletPath.length() ) : null;
    }
    else
    {
      // Only a dot after the last slash starts an extension, so "/v1.2/list" has none.
      int slash = path.lastIndexOf( '/' );
      int dot = path.lastIndexOf( '.' );
      if ( dot > slash )
        name = (String) extensionMappings.get( path.substring( dot + 1 ) );
      // Paths no mapping matches go to the default servlet when there is one.
      if ( name == null )
        name = defaultServlet;
    }

    // Without any servlet, null lets findDispatcher look for a file.
    if ( name == null )
      return null;

    ServletRequestDispatcher dispatcher = new ServletRequestDispatcher( this );
    // The servlet is made here if needed; a name unknown to the descriptor throws
    // ServletException.
    dispatcher.info = findServlet( new ByteString( name ) );
    dispatcher.requestURI = new ByteString( path );
    dispatcher.servletPath = new ByteString( servletPath );
    dispatcher.pathInfo = pathInfo == null ? null : new ByteString( pathInfo );
    return dispatcher;
  }

  public RequestDispatcher getNamedDispatcher( String name )
  {
    try
    {
      // A named dispatcher carries no request URI, servlet path or path info.
      ServletRequestDispatcher dispatcher = new ServletRequestDispatcher( this );
      dispatcher.info = findServlet( new ByteString( name ) );
      return dispatcher;
    }
    catch ( ServletException e )
    {
      // An unknown name or a servlet that fails to start gives null.
      return null;
    }
  }

  // servlets and filters

  /**
   * The servlet of that name, made and initialized on first use.
   */
  public ServletInstanceInfo findServlet( ByteString name )
    throws ServletException
  {
    // Lookup, creation and init all hold the map's monitor, so each name gets one instance; a slow
    // init makes other lookups wait.
    synchronized ( servlets )
    {
      ServletInstanceInfo info = (ServletInstanceInfo) servlets.get( name );
      if ( info != null )
        return info;

      ServletDescriptor servlet = descriptor.getServletDescriptor( name.toString(), true );
      // Servlet names the descriptor does not declare are refused.
      if ( servlet == null )
        throw new ServletException( "No servlet named " + name + " in " + this );

      info = new ServletInstanceInfo( this, servlet );
      info.init();
      // Stored only after init succeeded, so a servlet whose init throws is tried again next time.
      servlets.put( info.name, info );
      return info;
    }
  }

  /**
   * Destroys the servlet of that name, so that it is made again at its next use; with reload from
   * a new class loader, so that changed classes are read again.
   */
  public void flushServlet( ByteString name, boolean reload )
  {
    ServletInstanceInfo info;
    synchronized ( servlets )
    {
      // Removal and the new class loader happen under the monitor; the servlet is destroyed after
      // it is released.
      info = (ServletInstanceInfo) servlets.remove( name );
      if ( reload )
      {
        try
        {
          // A new loader affects every servlet and filter made from then on, not only the flushed
          // one; failure is logged and the old loader kept.
          classLoader = createClassLoader();
        }
        catch ( InstantiationException e )
        {
          log( e.getMessage() );
        }
      }
    }
    if ( info != null )
    {
      // The entry is marked invalidated before it is destroyed.
      info.invalidated = true;
      info.destroy();
    }
  }

  /**
   * The configuration of the filter of that name, with its filter made and initialized.
   */
  public DorbevelFilterConfig getFilterConfig( String name )
    throws InstantiationException
  {
    synchronized ( filterConfigs )
    {
      // Each filter is made and initialized once and then shared.
      DorbevelFilterConfig filterConfig = (DorbevelFilterConfig) filterConfigs.get( name );
      if ( filterConfig != null )
        return filterConfig;

      FilterDescriptor filter = (FilterDescriptor) descriptor.getFilters().get( name );
      if ( filter == null )
        throw new InstantiationException( "No filter named " + name + " in " + this );

      // A filter without init parameters gets null instead of a map.
      filterConfig = new DorbevelFilterConfig( this, filter.hasInitParameters() ? filter.getInitParameters() : null, name, filter.getClassName() );
      try
      {
        filterConfig.instance = (Filter) classLoader.loadClass( filter.getClassName() ).getDeclaredConstructor().newInstance();
        filterConfig.instance.init( filterConfig );
      }
      catch ( Exception e )
      {
        // A failed filter is not cached, so its next use tries again.
        throw new InstantiationException( "Error making filter " + name + " (" + filter.getClassName() + "): " + e );
      }
      filterConfigs.put( name, filterConfig );
      return filterConfig;
    }
  }

  // files

  private FileInformation getFileInformation( String path, File file )
  {
    // The cached entry is reused while the file keeps its time, to the second, and its length;
    // otherwise it is rebuilt with the type of the path.
    FileInformation information = (FileInformation) fileInformation.get( path );
    if ( information == null || !information.isUpToDate() )
    {
      information = new FileInformation( file, getMimeType( path ) );
      fileInformation.put( path, information );
    }
    return information;
  }

  /**
   * Serves a file of the application to the server's own request and response: as the response
   * (include false) with its headers, answering If-Modified-Since, If-None-Match and a Range of
   * bytes; or included in the output of another resource.
   */
  public void include( ServletRequest genericRequest, ServletResponse genericResponse, File file, ByteString requestURI, boolean include, FileInformation information )
    throws IOException, ServletException
  {
    // Needs the server's own request and response classes; includeGeneric handles wrapped ones.
    DorbevelHttpServletRequest request = (DorbevelHttpServletRequest) genericRequest;
    DorbevelHttpServletResponse response = (DorbevelHttpServletResponse) genericResponse;

    // An included file is copied whole, as text through the writer when the including resource
    // already took the writer, otherwise as bytes.
    if ( include )
    {
      copyFile( file, 0, information.length, response, response.outputFetchStatus == DorbevelHttpServletResponse.STATUS_WRITER );
      return;
    }

    // Files answer only GET, HEAD and POST; other methods get 405 with the allowed list.
    if ( !request.method.equals( "GET" ) && !request.method.equals( "HEAD" ) && !request.method.equals( "POST" ) )
    {
      response.setHeader( "Allow", "GET, HEAD, POST" );
      response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
      return;
    }

    // an error page or login page keeps its status and is always sent whole
    boolean plain = ( response.status == 0 || response.status == HttpServletResponse.SC_OK ) && !response.isLoginOrErrorPage;

    // The entity tag and expiry go on every answer including 304, while Last-Modified is set only
    // after the 304 check, so a 304 carries none.
    response.lastModified = information.lastModified;
    response.eTagHeader = information.eTagHeader;
    response.expiresHeader = getExpiresHeader( requestURI.toString() );

    // Conditional requests only count for a plain answer.
    if ( plain && isNotModified( request, information ) )
    {
      response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
      return;
    }

    response.lastModifiedHeader = information.lastModifiedHeader;

    // Ranges only for a plain answer; error and login pages are always sent whole.
    long[] range = plain ? getRange( request, information ) : null;
    if ( range != null )
    {
      if ( range[0] < 0 )
      {
        response.lastModifiedHeader = null;
        response.setHeader( "Content-Range", "bytes */" + information.length );
        response.sendError( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
        return;
      }
      response.setStatus( HttpServletResponse.SC_PARTIAL_CONTENT );
      // For a 1000-byte file and the range 0-499 the header is "bytes 0-499/1000" and the length
      // 500.
      response.setHeader( "Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + information.length );
      response.setContentLength( (int) ( range[1] - range[0] + 1 ) );
      if ( request.method != "HEAD" )
        copyFile( file, range[0], range[1] - range[0] + 1, response, false );
      return;
    }

    // The whole file, with its length as both the response's value and ready header bytes.
    response.setContentLength( (int) information.length );
    response.contentLengthHeader = information.contentLengthHeader;
    if ( request.method != "HEAD" )
      copyFile( file, 0, information.length, response, false );
  }

  /**
   * The same for a request or response that a filter or servlet wrapped, through their interfaces.
   */
  public void includeGeneric( ServletRequest genericRequest, ServletResponse genericResponse, File file, ByteString requestURI, boolean include, FileInformation information )
    throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest) genericRequest;
    HttpServletResponse response = (HttpServletResponse) genericResponse;

    if ( !include )
    {
      // getDateHeader gives -1 for a missing header and throws IllegalArgumentException for an
      // unparsable one, which is then treated as missing.
      long since = -1;
      try
      {
        since = request.getDateHeader( "If-Modified-Since" );
      }
      catch ( IllegalArgumentException e )
      {
      }
      // Only If-Modified-Since is honoured here, with no entity tags or ranges; a date at or after
      // the file's time gives 304.
      if ( since >= information.lastModified )
      {
        response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
        return;
      }
      response.setDateHeader( "Last-Modified", information.lastModified );
      response.setHeader( "ETag", information.eTag );
      response.setContentLength( (int) information.length );
      // HEAD gets the headers and no body.
      if ( "HEAD".equals( request.getMethod() ) )
        return;
    }

    InputStream in = new FileInputStream( file );
    try
    {
      OutputStream out;
      try
      {
        // When the including resource took the writer, getOutputStream throws
        // IllegalStateException and the file goes out as text through the writer instead.
        out = response.getOutputStream();
      }
      catch ( IllegalStateException e )
      {
        // the including resource took the writer
        copyText( in, response.getCharacterEncoding(), response.getWriter() );
        return;
      }
      byte[] bytes = new byte[8192];
      int count;
      while ( ( count = in.read( bytes ) ) > 0 )
        out.write( bytes, 0, count );
    }
    finally
    {
      in.close();
    }
  }

  private static boolean isNotModified( DorbevelHttpServletRequest request, FileInformation information )
  {
    // If-None-Match, when present, decides alone: "*" or any header containing the file's tag
    // matches, and If-Modified-Since is then ignored.
    String match = request.getHeader( "If-None-Match" );
    if ( match != null )
      return match.trim().equals( "*" ) || match.indexOf( information.eTag ) >= 0;

    String since = request.getHeader( "If-Modified-Since" );
    if ( since == null )
      return false;
    // A negative parse result counts as no date; a date at or after the file's time, in whole
    // seconds, means not modified.
    long time = HttpDateFormat.parse( since );
    return time >= 0 && information.lastModified <= time;
  }

  /**
   * The first and last byte of a single "Range: bytes=first-last" (or "-suffix", "first-") the
   * request asks for; {-1, -1} when it lies beyond the file; null when there is none to honour.
   */
  private static long[] getRange( DorbevelHttpServletRequest request, FileInformation information )
  {
    String header = request.getHeader( "Range" );
    // Only one range is honoured; a list with a comma, or a unit other than bytes, gives the whole
    // file.
    if ( header == null || !header.trim().startsWith( "bytes=" ) || header.indexOf( ',' ) >= 0 )
      return null;

    String ifRange = request.getHeader( "If-Range" );
    // If-Range must equal the entity tag or name exactly the file's time; otherwise the whole file
    // is sent.
    if ( ifRange != null && !ifRange.trim().equals( information.eTag ) && HttpDateFormat.parse( ifRange ) != information.lastModified )
      return null;

    String spec = header.trim().substring( 6 ).trim();
    int dash = spec.indexOf( '-' );
    if ( dash < 0 )
      return null;

    long length = information.length;
    long first;
    long last;
    try
    {
      // For a 1000-byte file: "-200" gives 800 to 999, "-2000" gives 0 to 999, "500-" gives 500 to
      // 999, and "0-5000" is cut to 0 to 999.
      if ( dash == 0 )
      {
        long suffix = Long.parseLong( spec.substring( 1 ) );
        first = Math.max( 0, length - suffix );
        last = length - 1;
      }
      else
      {
        first = Long.parseLong( spec.substring( 0, dash ) );
        last = dash == spec.length() - 1 ? length - 1 : Math.min( Long.parseLong( spec.substring( dash + 1 ) ), length - 1 );
      }
    }
    catch ( NumberFormatException e )
    {
      // Numbers that do not parse give the whole file.
      return null;
    }

    // "1200-1300" on a 1000-byte file, "-0" and "9-3" all give {-1, -1} and so 416.
    if ( first >= length || first > last )
      return new long[] { -1, -1 };
    return new long[] { first, last };
  }

  private void copyFile( File file, long offset, long length, DorbevelHttpServletResponse response, boolean throughWriter )
    throws IOException
  {
    // The stream is closed in the finally whatever happens.
    InputStream in = new FileInputStream( file );
    try
    {
      // Starting bytes are skipped for a range.
      if ( offset > 0 )
        in.skip( offset );

      // Through the writer the rest of the file goes out as text, and the length is not applied.
      if ( throughWriter )
      {
        copyText( in, response.getCharacterEncoding(), response.writer );
        return;
      }

      ServletOutputStream out = response.getOutputStream();
      byte[] bytes = new byte[8192];
      while ( length > 0 )
      {
        // Reads at most 8192 bytes and no more than remain; the loop ends at the length or at the
        // end of the file.
        int count = in.read( bytes, 0, (int) Math.min( bytes.length, length ) );
        if ( count < 0 )
          break;
        out.write( bytes, 0, count );
        length -= count;
      }
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Copies a file's bytes as text of that encoding to a writer.
   */
  private static void copyText( InputStream in, String encoding, Writer writer )
    throws IOException
  {
    // The encoding is the response's character encoding; chars go out 4096 at a time.
    Reader reader = new InputStreamReader( in, encoding );
    char[] chars = new char[4096];
    int count;
    while ( ( count = reader.read( chars ) ) > 0 )
      writer.write( chars, 0, count );
  }

  /**
   * "Expires: date" for a path an expiration-setting of the deployment document covers; null for
   * one it does not.
   */
  private byte[] getExpiresHeader( String path )
  {
    // The first setting whose pattern matches the path counts.
    for ( Iterator i = expirationSettings.iterator(); i.hasNext(); )
    {
      ExpirationSetting setting = (ExpirationSetting) i.next();
      if ( setting.getURLPattern() != null && HttpApplicationDescriptor.patternMatches( setting.getURLPattern(), path ) )
      {
        // An expiration time of -1 means ten years; 3600 means one hour from now. The date is
        // computed on each request.
        long seconds = setting.getExpirationTime() == -1 ? 10L * 365 * 24 * 3600 : setting.getExpirationTime();
        return ( "Expires: " + HttpDateFormat.format( System.currentTimeMillis() + seconds * 1000 ) ).getBytes();
      }
    }
    return null;
  }

  // sessions

  DorbevelHttpSession getSession( String id )
  {
    // null for an id the application does not hold.
    return (DorbevelHttpSession) sessions.get( id );
  }

  Collection getSessions()
  {
    // Iterating a synchronized map's values needs the map's lock, so the copy is made while
    // holding it.
    synchronized ( sessions )
    {
      return new ArrayList( sessions.values() );
    }
  }

  /**
   * Adds a session that came from another server of the cluster.
   */
  void addSession( DorbevelHttpSession session )
  {
    // Replaces any session with the same id; no session listener hears of it.
    sessions.put( session.getId(), session );
  }

  /**
   * A new session for the request, identified by its SSL session on a secure site that tracks
   * them so, else by a new random id.
   */
  DorbevelHttpSession createSession( DorbevelHttpServletRequest request )
  {
    String id;
    // With SSL session tracking the id is the one the request carries.
    if ( request.useSSLSession() )
      id = request.getRequestedSessionId();
    else
    {
      // Sixteen random bytes become 32 lowercase hex digits; masking after the shift handles
      // negative bytes, so 0xFF gives "ff" and 0x3F gives "3f".
      byte[] bytes = new byte[16];
      random.nextBytes( bytes );
      StringBuffer hex = new StringBuffer();
      for ( int i = 0; i < bytes.length; i++ )
        hex.append( Character.forDigit( ( bytes[i] >> 4 ) & 0xF, 16 ) ).append( Character.forDigit( bytes[i] & 0xF, 16 ) );
      id = hex.toString();
    }

    byte[] idBytes = id.getBytes();
    // A clustered session is made only when the application is distributable and joined the
    // cluster; the timeout in minutes becomes seconds, 20 giving 1200.
    DorbevelHttpSession session = distributable && clusterService != null
      ? new ClusteredHttpSession( clusterService, this, new ByteString( idBytes ), idBytes, sessionTimeout * 60 )
      : new DorbevelHttpSession( this, new ByteString( idBytes ), idBytes, sessionTimeout * 60 );
    // Registered before listeners hear of it, so they can find it by id.
    sessions.put( id, session );

    if ( DEBUG_HTTP_SESSIONS )
      System.out.println( "New session " + id + " in " + this );

    HttpSessionEvent event = new HttpSessionEvent( session );
    for ( Iterator i = sessionListeners.iterator(); i.hasNext(); )
      ( (HttpSessionListener) i.next() ).sessionCreated( event );
    return session;
  }

  void removeSession( DorbevelHttpSession session )
  {
    // Only the first removal fires events; a second call for the same session finds nothing and
    // returns.
    if ( sessions.remove( session.getId() ) == null )
      return;

    if ( DEBUG_HTTP_SESSIONS )
      System.out.println( "Session " + session.id + " of " + this + " ended" );

    HttpSessionEvent event = new HttpSessionEvent( session );
    for ( Iterator i = sessionListeners.iterator(); i.hasNext(); )
      ( (HttpSessionListener) i.next() ).sessionDestroyed( event );
  }

  /**
   * Invalidates the sessions idle longer than their timeout (that agree to go).
   */
  void timeoutSessions( long now )
  {
    // A copy is iterated, since invalidation changes the map.
    List all = new ArrayList( sessions.values() );
    for ( Iterator i = all.iterator(); i.hasNext(); )
    {
      DorbevelHttpSession session = (DorbevelHttpSession) i.next();
      // A session goes only when valid, idle past its timeout and agreeing to go.
      if ( session.isValid() && session.isTimedOut( now ) && session.shouldDestroyOnTimeOut() )
      {
        try
        {
          session.invalidate();
        }
        catch ( IllegalStateException e )
        {
          // invalidated meanwhile
        }
      }
    }
  }

  void fireSessionAttributeEvent( int type, HttpSessionBindingEvent event )
  {
    // Listeners hear the event in declaration order.
    for ( Iterator i = sessionAttributeListeners.iterator(); i.hasNext(); )
    {
      HttpSessionAttributeListener listener = (HttpSessionAttributeListener) i.next();
      if ( type == ATTRIBUTE_ADDED )
        listener.attributeAdded( event );
      else if ( type == ATTRIBUTE_REPLACED )
        listener.attributeReplaced( event );
      else
        listener.attributeRemoved( event );
    }
  }

  byte[] getSessionCookiePrefix()
  {
    return SESSION_COOKIE_PREFIX;
  }

  /**
   * What follows the id in the session cookie: its path, the context root.
   */
  public byte[] getSessionCookieSuffix()
  {
    // Built on each call: "; Path=/" for the root application, "; Path=/shop" otherwise.
    return ( "; Path=" + ( contextPath.length() == 0 ? "/" : contextPath ) ).getBytes();
  }

  /**
   * Each session's id and user name (null before a login).
   */
  public String[][] getSessionIDs()
  {
    // The copy is a snapshot; sessions made or ended afterwards are not in it.
    List all = new ArrayList( sessions.values() );
    String[][] ids = new String[all.size()][2];
    for ( int i = 0; i < ids.length; i++ )
    {
      DorbevelHttpSession session = (DorbevelHttpSession) all.get( i );
      ids[i][0] = session.getId();
      // The user name is null until the session has a logged-in user.
      ids[i][1] = session.user == null ? null : session.user.getName();
    }
    return ids;
  }

  public HttpSessionRuntimeInfo getSessionByID( String id )
  {
    DorbevelHttpSession session = getSession( id );
    // Unknown and invalidated sessions both give null.
    return session == null || !session.isValid() ? null : new HttpSessionRuntimeInfo( session );
  }

  public void setSessionAttribute( String id, String name, Object value )
  {
    DorbevelHttpSession session = getSession( id );
    // Unlike getSessionByID, an unknown id throws instead of giving null.
    if ( session == null )
      throw new IllegalArgumentException( "No session " + id + " in " + this );
    session.setAttribute( name, value );
  }

  /**
   * Invalidates the sessions of those ids.
   */
  public void invalidateSessions( Collection ids )
  {
    for ( Iterator i = ids.iterator(); i.hasNext(); )
    {
      // Ids are turned into strings with String.valueOf; unknown or already invalid sessions are
      // skipped.
      DorbevelHttpSession session = getSession( String.valueOf( i.next() ) );
      if ( session != null && session.isValid() )
        session.invalidate();
    }
  }

  // ContextContainer

  public Application getApplication()
  {
    return application;
  }

  public HttpApplicationConfig getConfig()
  {
    return config;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  /**
   * The class path of the application's classes, for compiling code that uses them.
   */
  public String getClasspath()
  {
    StringBuffer path = new StringBuffer();
    // The module's entries come first, then the application's class path, joined with the
    // platform's path separator.
    if ( classLoader instanceof URLClassLoader )
    {
      URL[] urls = ( (URLClassLoader) classLoader ).getURLs();
      for ( int i = 0; i < urls.length; i++ )
      {
        if ( path.length() > 0 )
          path.append( File.pathSeparatorChar );
        try
        {
          path.append( new File( urls[i].toURI() ).getPath() );
        }
        catch ( URISyntaxException e )
        {
          // A URL that is no valid URI falls back to its file part.
          path.append( new File( urls[i].getFile() ).getPath() );
        }
      }
    }
    String parent = application.getClasspath();
    if ( parent != null && parent.length() > 0 )
    {
      if ( path.length() > 0 )
        path.append( File.pathSeparatorChar );
      path.append( parent );
    }
    return path.toString();
  }

  public Context getAssemblyContext()
  {
    // The context of the configuration, not java:comp/env.
    return config.getContext();
  }

  /**
   * java:comp/env of the application: its env-entries and references, built on first use.
   */
  public synchronized Context getEnvironmentContext()
  {
    // Built once; when building fails the failure is logged, null is returned, and the next call
    // tries again.
    if ( environmentContext == null )
    {
      try
      {
        // Mail sessions are passed only when the application has a configuration.
        List mailSessions = application.getConfig() == null ? null : application.getConfig().getAllMailSessions();
        environmentContext = ApplicationClientContext.createContext( getServletContextName(), new ApplicationResourceFinder( application ), application.getContext(), descriptor.getEnvironmentEntries(), descriptor.getResourceReferences(), descriptor.getResourceEnvironmentReferences(), descriptor.getEJBReferences(), mailSessions );
      }
      catch ( InstantiationException e )
      {
        log( "Error making the environment of " + this, e );
      }
    }
    return environmentContext;
  }

  /**
   * The monitoring noun under which the application's servlets report:
   * /oc4j/&lt;application&gt;/WEBs/&lt;web module&gt;/SERVLETs, where the servlets' and web modules'
   * statistics (ServletStatsImpl, WebModuleStatsImpl) read them.
   */
  public synchronized NounIntf getServletsNoun()
  {
    if ( servletsNoun == null )
    {
      // An XML config context gives its short module name; otherwise the context name is used.
      String module = configContext instanceof XMLHttpApplicationConfigContext ? ( (XMLHttpApplicationConfigContext) configContext ).shortName : getServletContextName();
      servletsNoun = oracle.dms.instrument.Noun.create( "/oc4j/" + application.getName() + "/WEBs/" + module + "/SERVLETs", "oc4j_servlets" );
    }
    return servletsNoun;
  }

  /**
   * The text of an error page, with the names of the page classes it mentions as the pages' names.
   * Pages reach the server already compiled, as servlet classes of the application's own naming
   * (there is no page translator), so their class names are the names to show and the text stays
   * as it is.
   */
  public String jspPageNameEncode( String text, String pageName )
  {
    return text;
  }

  // ServletContext

  public ServletContext getContext( String uripath )
  {
    // Only absolute paths are looked up; the site finds the application serving them, and a
    // failure to start it gives null.
    if ( uripath == null || !uripath.startsWith( "/" ) )
      return null;
    try
    {
      return site.getApplication( new ByteString( uripath ) );
    }
    catch ( InstantiationException e )
    {
      return null;
    }
  }

  public int getMajorVersion()
  {
    // Servlet API 2.3, with getMinorVersion.
    return 2;
  }

  public int getMinorVersion()
  {
    return 3;
  }

  /**
   * By the file's extension: web.xml's mime-mappings, those the application inherits, then the
   * common ones; null for an unknown extension.
   */
  public String getMimeType( String file )
  {
    if ( file == null )
      return null;
    // "a/b.HTML" is looked up as "html"; a dot before the last slash, as in "v1.2/readme", gives
    // null.
    int dot = file.lastIndexOf( '.' );
    if ( dot < 0 || dot < file.lastIndexOf( '/' ) )
      return null;
    return (String) mimeTypes.get( file.substring( dot + 1 ).toLowerCase() );
  }

  public Set getResourcePaths( String path )
  {
    // Lists one folder level: "/img" gives entries such as "/img/logo.png" and, for folders,
    // "/img/icons/".
    if ( directory == null || path == null || !path.startsWith( "/" ) )
      return null;
    File folder = new File( directory, path );
    String[] names = folder.list();
    // A path that is no folder gives null.
    if ( names == null )
      return null;

    String base = path.endsWith( "/" ) ? path : path + "/";
    Set paths = new HashSet();
    for ( int i = 0; i < names.length; i++ )
      paths.add( base + names[i] + ( new File( folder, names[i] ).isDirectory() ? "/" : "" ) );
    return paths;
  }

  public URL getResource( String path )
    throws MalformedURLException
  {
    // A path without a leading slash throws MalformedURLException, as the servlet API asks.
    if ( path == null || !path.startsWith( "/" ) )
      throw new MalformedURLException( "Path must start with /: " + path );
    String normal = normalize( path );
    // Paths leaving the application, and modules without a folder, give null.
    if ( directory == null || normal == null )
      return null;
    File file = new File( directory, normal );
    return file.exists() ? file.toURI().toURL() : null;
  }

  public InputStream getResourceAsStream( String path )
  {
    try
    {
      URL url = getResource( path );
      // Any failure while opening gives null rather than an exception.
      return url == null ? null : url.openStream();
    }
    catch ( IOException e )
    {
      return null;
    }
  }

  public String getRealPath( String path )
  {
    // A path without a leading slash gets one, so "x/y" maps to the folder's x/y.
    String normal = path == null ? null : normalize( path.startsWith( "/" ) ? path : "/" + path );
    if ( directory == null || normal == null )
      return null;
    return new File( directory, normal ).getPath();
  }

  /**
   * @deprecated the servlet API no longer gives out servlets.
   */
  public Servlet getServlet( String name )
  {
    return null;
  }

  /**
   * @deprecated the servlet API no longer gives out servlets.
   */
  public Enumeration getServlets()
  {
    return Collections.enumeration( Collections.EMPTY_LIST );
  }

  /**
   * @deprecated the servlet API no longer gives out servlets.
   */
  public Enumeration getServletNames()
  {
    return Collections.enumeration( Collections.EMPTY_LIST );
  }

  public void log( String message )
  {
    // Every message is prefixed with the context name in brackets and logged by the application.
    application.log( "[" + getServletContextName() + "] " + message );
  }

  /**
   * @deprecated the servlet API's older form.
   */
  public void log( Exception exception, String message )
  {
    log( message, exception );
  }

  public void log( String message, Throwable throwable )
  {
    application.log( "[" + getServletContextName() + "] " + message, throwable );
  }

  /**
   * An error a servlet caused while serving the request, with the request it served.
   */
  public void log( String message, Throwable throwable, HttpServletRequest request )
  {
    // Appends the method and request URI of the request being served.
    log( message + " (" + request.getMethod() + " " + request.getRequestURI() + ")", throwable );
  }

  public String getServerInfo()
  {
    return SERVER_INFO;
  }

  public String getInitParameter( String name )
  {
    return (String) initParameters.get( name );
  }

  public Enumeration getInitParameterNames()
  {
    // A copy of the names, so the enumeration is not affected by later changes.
    return Collections.enumeration( new ArrayList( initParameters.keySet() ) );
  }

  public Object getAttribute( String name )
  {
    return attributes.get( name );
  }

  public Enumeration getAttributeNames()
  {
    return Collections.enumeration( new ArrayList( attributes.keySet() ) );
  }

  public void setAttribute( String name, Object value )
  {
    // A null value removes the attribute, firing attributeRemoved instead.
    if ( value == null )
    {
      removeAttribute( name );
      return;
    }
    Object old = attributes.put( name, value );
    // Listeners get the new value on an addition and the replaced value on a replacement.
    for ( Iterator i = contextAttributeListeners.iterator(); i.hasNext(); )
    {
      ServletContextAttributeListener listener = (ServletContextAttributeListener) i.next();
      if ( old == null )
        listener.attributeAdded( new ServletContextAttributeEvent( this, name, value ) );
      else
        listener.attributeReplaced( new ServletContextAttributeEvent( this, name, old ) );
    }
  }

  public void removeAttribute( String name )
  {
    Object old = attributes.remove( name );
    // Removing a missing attribute fires nothing.
    if ( old == null )
      return;
    for ( Iterator i = contextAttributeListeners.iterator(); i.hasNext(); )
      ( (ServletContextAttributeListener) i.next() ).attributeRemoved( new ServletContextAttributeEvent( this, name, old ) );
  }

  public String getServletContextName()
  {
    // The display name first, then the descriptor's name, then the context path, which for the
    // root application is "".
    String name = config == null ? null : config.getDisplayName();
    return name != null ? name : descriptor != null && descriptor.getName() != null ? descriptor.getName() : contextPath;
  }

  public String toString()
  {
    // For the root application the path shows as "/", as in "web application Shop at /".
    return "web application " + getServletContextName() + " at " + ( contextPath.length() == 0 ? "/" : contextPath );
  }
}
