/*
 * Reads a web application's configuration from two documents, web.xml and the server's deployment
 * document, keeps it in fields, answers the server's questions about it and writes both documents
 * back out. Parsing goes through parseMainNode for each web.xml element and through
 * parseDeploymentRootNodeValue and parseDeploymentMainNode for the deployment document. The
 * deployment document's mapping elements look up entries already parsed from web.xml or from an
 * earlier nested web-app element, and fail with an InstantiationException when the entry is
 * missing. Several getters merge the chain of parent descriptors recursively, each level building
 * a new collection from its parent's result and laying its own entries over it.
 * SecurityConstraint, patternMatches and LoginConfig hold the security parts of web.xml and decide
 * which paths a constraint covers.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.ejb.deployment.ResourceReference;
import com.dorbevel.server.http.HttpApplicationConfig;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A web application's configuration: its WEB-INF/web.xml (Servlet 2.3) and the server's own
 * deployment document for it (orion-web.xml, root &lt;orion-web-app&gt;). A descriptor inherits
 * from its parent (the global web application): servlets, servlet and filter mappings, MIME
 * mappings, welcome files, error pages and context parameters of the parent apply where the
 * application does not define its own.
 *
 * The deployment document's root takes the attributes development, autojoin-session,
 * default-mime-type and http-compression ("true"/"false"), and the elements
 * &lt;servlet-chaining mime-type="" servlet-name=""/&gt;, &lt;request-tracker servlet-name=""/&gt;,
 * &lt;expiration-setting url-pattern="" expires=""/&gt;, &lt;context-param-mapping
 * name=""&gt;value&lt;/context-param-mapping&gt;, &lt;mime-mapping-deployment type=""
 * request-handler=""/&gt;, &lt;security-filter class="" authenticate-on-dispatch=""&gt; with
 * &lt;init-param&gt;s, the mappings of the environment (&lt;env-entry-mapping name=""&gt;,
 * &lt;ejb-ref-mapping name="" location=""/&gt;, &lt;resource-ref-mapping name="" location=""/&gt;,
 * &lt;resource-env-ref-mapping name="" location=""/&gt;), and a &lt;web-app&gt; element holding
 * web.xml's content (as the global web application's document does).
 */
public class HttpApplicationDescriptor
  extends ServerComponent
  implements HttpApplicationConfig
{
  /**
   * Passed to the superclass as well; kept here so getArchive can return it.
   */
  private EnterpriseArchive archive;
  private HttpApplicationDescriptor parent;
  private UserManager userManager;
  /**
   * True when the application was read from an archive file rather than a folder; settable later
   * through setPackaged.
   */
  private boolean packaged;
  /**
   * The name given at construction; getName falls back to it when no name has been set explicitly.
   */
  private String moduleName;
  /**
   * Set only through setName; null means the application goes by moduleName.
   */
  private String explicitName;

  private IconDescriptor icon;
  private boolean distributable;
  /**
   * ContextParam objects in document order; only these, not the parent's, can be targeted by a
   * context-param-mapping.
   */
  private List contextParams = new ArrayList();
  /**
   * Filter name to FilterDescriptor; a second filter with the same name replaces the first but
   * keeps the first one's place in the order.
   */
  private Map filters = new LinkedHashMap();
  private List filterMappings = new ArrayList();
  private List listeners = new ArrayList();
  /**
   * Servlet name to ServletDescriptor, in document order; a repeated name replaces the earlier
   * servlet in its original position.
   */
  private Map servlets = new LinkedHashMap();
  /**
   * Normalized URL pattern to servlet name; mapping the same pattern twice keeps only the last
   * servlet name.
   */
  private Map servletMappings = new LinkedHashMap();
  /**
   * Minutes; -1 means unset, so getSessionTimeout asks the parent.
   */
  private int sessionTimeout = -1;
  private List mimeMappings = new ArrayList();
  private List welcomeFiles = new ArrayList();
  private List errorPages = new ArrayList();
  /**
   * Taglib URI to taglib location, written back in the order read.
   */
  private Map taglibs = new LinkedHashMap();
  private List securityConstraints = new ArrayList();
  private LoginConfig loginConfig;
  /**
   * Plain role names from security-role elements.
   */
  private List securityRoles = new ArrayList();
  private List environmentEntries = new ArrayList();
  private List ejbReferences = new ArrayList();
  private List resourceReferences = new ArrayList();
  private List resourceEnvironmentReferences = new ArrayList();

  private boolean development;
  private boolean autoJoinSession;
  /**
   * Null means the deployment document gave no default-mime-type, so the parent or text/plain
   * applies.
   */
  private String defaultContentType;
  private boolean httpCompression;
  /**
   * MIME type to the name of the servlet that handles output of that type.
   */
  private Map servletChaining = new LinkedHashMap();
  private List requestTrackers = new ArrayList();
  private List expirationSettings = new ArrayList();
  private String securityFilterClass;
  /**
   * Init parameters of the security filter, filled from its init-param children.
   */
  private Properties securityFilterProperties = new Properties();
  private boolean authenticateOnDispatch;

  /**
   * name is the web application's name in its enterprise archive; parent the descriptor it
   * inherits from (or null); packaged whether it comes from an archive (a WAR) rather than a
   * folder.
   */
  public HttpApplicationDescriptor( EnterpriseArchive archive, String name, HttpApplicationDescriptor parent, UserManager userManager, boolean packaged )
  {
    // The archive goes to the superclass as well as to the field below.
    super( archive );
    this.archive = archive;
    this.parent = parent;
    this.userManager = userManager;
    this.packaged = packaged;
    // Only the module name is set here; explicitName stays null until setName is called.
    moduleName = name;
  }

  /**
   * The name set for the application; else its module's name.
   */
  public String getName()
  {
    // Precedence is the explicit name, then the module name, then the superclass's name; for
    // example with no explicit name and module "shop" the result is "shop".
    return explicitName != null ? explicitName : moduleName != null ? moduleName : super.getName();
  }

  public void setName( String name )
  {
    // Recording the name here makes getName prefer it over the module name from now on; it is also
    // passed on to the superclass.
    explicitName = name;
    super.setName( name );
  }

  /**
   * The name set for the application, or null when it goes by its module's name.
   */
  public String getExplicitName()
  {
    return explicitName;
  }

  public EnterpriseArchive getArchive()
  {
    return archive;
  }

  public HttpApplicationDescriptor getParent()
  {
    return parent;
  }

  public UserManager getUserManager()
  {
    // Walks up the parent chain until a descriptor has its own manager; returns null when no
    // descriptor in the chain has one.
    return userManager != null || parent == null ? userManager : parent.getUserManager();
  }

  public boolean isPackaged()
  {
    return packaged;
  }

  public void setPackaged( boolean packaged )
  {
    this.packaged = packaged;
  }

  // the documents

  public String getAssemblyDescriptorPath()
  {
    return "WEB-INF/web.xml";
  }

  public String getDeploymentDescriptorPath()
  {
    return "orion-web.xml";
  }

  public String getDefaultDeploymentSubname()
  {
    return "WEB-INF";
  }

  public void verifyDocumentType( String type )
    throws InstantiationException
  {
    // Both root names are accepted because one descriptor reads both web.xml (web-app) and the
    // deployment document (orion-web-app).
    if ( !type.equals( "web-app" ) && !type.equals( "orion-web-app" ) )
      throw new InstantiationException( "web-app document type expected, not " + type );
  }

  /**
   * Unpacks a packaged application (its archive file) into a folder beside it, so its files can
   * be served and its classes loaded, then reads the deployment document.
   */
  public void deployAndInit()
    throws InstantiationException
  {
    // Unpacking is only needed when the URL is not a local folder: it is null, not a file URL, or
    // points at something that is not a directory.
    if ( getURL() == null || !"file".equals( getURL().getProtocol() ) || !new File( getURL().getFile() ).isDirectory() )
    {
      // Asks the component's context for the file behind it; this is the archive to unpack.
      File archiveFile = ContextUtils.getFile( getContext(), false );
      // Only an existing regular file is unpacked; otherwise the URL stays as it was.
      if ( archiveFile != null && archiveFile.isFile() )
      {
        try
        {
          // The component's URL is replaced by the result of unpacking, so later steps work
          // against the unpacked location.
          setURL( ApplicationServer.autoUnpack( archiveFile.toURI().toURL(), false, null ) );
        }
        catch ( IOException e )
        {
          // The IOException becomes an InstantiationException carrying only its message.
          throw new InstantiationException( "Error unpacking " + archiveFile + ": " + e.getMessage() );
        }
      }
    }
    // Runs in both cases, after the URL has been settled.
    initDeployment();
  }

  /**
   * An element of web.xml.
   */
  public void parseMainNode( Node node )
    throws InstantiationException
  {
    String name = node.getNodeName();

    // Names that XMLUtils reports as comments or IDs carry no configuration and are skipped.
    if ( XMLUtils.isCommentOrID( name ) )
      return;

    if ( name.equals( "icon" ) )
      icon = new IconDescriptor( node );
    else if ( name.equals( "display-name" ) )
      setDisplayName( XMLUtils.getStringValue( node ) );
    else if ( name.equals( "description" ) )
      setDescription( XMLUtils.getStringValue( node ) );
    else if ( name.equals( "distributable" ) )
      distributable = true;
    else if ( name.equals( "context-param" ) )
    {
      // param-name is required; param-value and description may be missing and are then passed as
      // null.
      String paramName = XMLUtils.getSubnodeValue( node, "param-name" );
      if ( paramName == null )
        throw new InstantiationException( "context-param without param-name" );
      contextParams.add( new ContextParam( paramName, XMLUtils.getSubnodeValue( node, "param-value" ), XMLUtils.getSubnodeValue( node, "description" ) ) );
    }
    else if ( name.equals( "filter" ) )
    {
      FilterDescriptor filter = new FilterDescriptor( node );
      // Keyed by name, so a duplicate filter name overwrites the earlier descriptor in place.
      filters.put( filter.getName(), filter );
    }
    else if ( name.equals( "filter-mapping" ) )
      filterMappings.add( new FilterMapping( node ) );
    else if ( name.equals( "listener" ) )
      listeners.add( new ListenerDescriptor( node ) );
    else if ( name.equals( "servlet" ) )
    {
      ServletDescriptor servlet = new ServletDescriptor( node );
      // Keyed by name like filters; the same duplicate rule applies.
      servlets.put( servlet.getName(), servlet );
    }
    else if ( name.equals( "servlet-mapping" ) )
    {
      String servletName = XMLUtils.getSubnodeValue( node, "servlet-name" );
      String pattern = XMLUtils.getSubnodeValue( node, "url-pattern" );
      // A mapping missing either part is rejected rather than stored half-filled.
      if ( servletName == null || pattern == null )
        throw new InstantiationException( "servlet-mapping needs servlet-name and url-pattern" );
      // Patterns are normalized before storing, so "foo" and "/foo" end up as the same key.
      servletMappings.put( normalizePattern( pattern ), servletName );
    }
    else if ( name.equals( "session-config" ) )
    {
      // Only the session-timeout child is read; when it is missing the timeout keeps its previous
      // value, -1 at first.
      String timeout = XMLUtils.getSubnodeValue( node, "session-timeout" );
      if ( timeout != null )
        sessionTimeout = XMLUtils.parseInt( "session-timeout", timeout.trim() );
    }
    else if ( name.equals( "mime-mapping" ) )
      mimeMappings.add( new MimeMapping( node ) );
    else if ( name.equals( "welcome-file-list" ) )
    {
      // Only welcome-file children count; several welcome-file-list elements append to the same
      // list.
      NodeList files = node.getChildNodes();
      for ( int i = 0; i < files.getLength(); i++ )
        if ( files.item( i ).getNodeName().equals( "welcome-file" ) )
          welcomeFiles.add( XMLUtils.getStringValue( files.item( i ) ) );
    }
    else if ( name.equals( "error-page" ) )
    {
      String code = XMLUtils.getSubnodeValue( node, "error-code" );
      String type = XMLUtils.getSubnodeValue( node, "exception-type" );
      String location = XMLUtils.getSubnodeValue( node, "location" );
      // An error page needs a location plus at least one of error-code and exception-type.
      if ( location == null || ( code == null && type == null ) )
        throw new InstantiationException( "error-page needs a location and an error-code or exception-type" );
      // A missing error-code is stored as -1; the code text is trimmed before parsing, so " 404 "
      // gives 404.
      errorPages.add( new ErrorPage( code == null ? -1 : XMLUtils.parseInt( "error-code", code.trim() ), type, location ) );
    }
    else if ( name.equals( "taglib" ) )
      taglibs.put( XMLUtils.getSubnodeValue( node, "taglib-uri" ), XMLUtils.getSubnodeValue( node, "taglib-location" ) );
    else if ( name.equals( "security-constraint" ) )
      securityConstraints.add( new SecurityConstraint( node ) );
    else if ( name.equals( "login-config" ) )
      loginConfig = new LoginConfig( node );
    else if ( name.equals( "security-role" ) )
    {
      // A security-role without a role-name is dropped without error.
      String role = XMLUtils.getSubnodeValue( node, "role-name" );
      if ( role != null )
        securityRoles.add( role );
    }
    else if ( name.equals( "env-entry" ) )
      environmentEntries.add( new EnvironmentEntry( node ) );
    else if ( name.equals( "ejb-ref" ) || name.equals( "ejb-local-ref" ) )
      ejbReferences.add( new EJBReference( node, name.equals( "ejb-local-ref" ) ) );
    else if ( name.equals( "resource-ref" ) )
      resourceReferences.add( new ResourceReference( node, false ) );
    else if ( name.equals( "resource-env-ref" ) )
      resourceEnvironmentReferences.add( new ResourceReference( node, true ) );
    else
      super.parseMainNode( node );
  }

  /**
   * "foo" becomes "/foo"; "*.ext" and "/..." stay.
   */
  private static String normalizePattern( String pattern )
  {
    // Trimming first makes " *.jsp " match the "*." test; "servlet/x" becomes "/servlet/x", while
    // "/a" and "*.jsp" stay as they are.
    pattern = pattern.trim();
    return pattern.startsWith( "/" ) || pattern.startsWith( "*." ) ? pattern : "/" + pattern;
  }

  protected void parseDeploymentRootNodeValue( String name, String value )
    throws InstantiationException
  {
    // Only the exact text "true" turns a flag on; "TRUE" or "yes" leave it false.
    if ( name.equals( "development" ) )
      development = "true".equals( value );
    else if ( name.equals( "autojoin-session" ) )
      autoJoinSession = "true".equals( value );
    else if ( name.equals( "default-mime-type" ) )
      defaultContentType = value;
    else if ( name.equals( "http-compression" ) )
      httpCompression = "true".equals( value );
    else
      super.parseDeploymentRootNodeValue( name, value );
  }

  protected void parseDeploymentMainNode( Node node )
    throws InstantiationException
  {
    String name = node.getNodeName();

    // A web-app element inside the deployment document is fed child by child through
    // parseMainNode, so web.xml content can live in this document too.
    if ( name.equals( "web-app" ) )
    {
      NodeList children = node.getChildNodes();
      for ( int i = 0; i < children.getLength(); i++ )
        parseMainNode( children.item( i ) );
    }
    else if ( name.equals( "servlet-chaining" ) )
      servletChaining.put( XMLUtils.getNodeAttribute( node, "mime-type" ), XMLUtils.getNodeAttribute( node, "servlet-name" ) );
    else if ( name.equals( "request-tracker" ) )
      requestTrackers.add( XMLUtils.getNodeAttribute( node, "servlet-name" ) );
    else if ( name.equals( "expiration-setting" ) )
      expirationSettings.add( new ExpirationSetting( node ) );
    else if ( name.equals( "context-param-mapping" ) )
    {
      // Looks only among this application's own context parameters, so an inherited parameter
      // cannot be mapped here.
      ContextParam param = getContextParam( XMLUtils.getNodeAttribute( node, "name" ) );
      if ( param == null )
        throw new InstantiationException( "context-param-mapping for an unknown context-param: " + XMLUtils.getNodeAttribute( node, "name" ) );
      // The ContextParam reads the rest of the mapping element itself.
      param.parseOrionXML( node );
    }
    else if ( name.equals( "mime-mapping-deployment" ) )
    {
      // Every MIME mapping whose key equals the type attribute receives the element; when none
      // matches, the element is silently ignored.
      String type = XMLUtils.getNodeAttribute( node, "type" );
      for ( Iterator i = mimeMappings.iterator(); i.hasNext(); )
      {
        MimeMapping mapping = (MimeMapping) i.next();
        if ( mapping.getKey().equals( type ) )
          mapping.parseDeploymentXML( node );
      }
    }
    else if ( name.equals( "env-entry-mapping" ) )
    {
      // The entry must already be declared; the element's text becomes its value.
      EnvironmentEntry entry = getEnvironmentEntry( XMLUtils.getNodeAttribute( node, "name" ) );
      if ( entry == null )
        throw new InstantiationException( "env-entry-mapping for an env-entry " + getName() + " does not declare: " + XMLUtils.getNodeAttribute( node, "name" ) );
      entry.setValue( XMLUtils.getStringValue( node ) );
    }
    else if ( name.equals( "ejb-ref-mapping" ) )
      ( (EJBReference) getNamed( ejbReferences, node ) ).setLocation( XMLUtils.getNodeAttribute( node, "location" ) );
    else if ( name.equals( "resource-ref-mapping" ) )
      ( (ResourceReference) getNamed( resourceReferences, node ) ).setLocation( XMLUtils.getNodeAttribute( node, "location" ) );
    else if ( name.equals( "resource-env-ref-mapping" ) )
      ( (ResourceReference) getNamed( resourceEnvironmentReferences, node ) ).setLocation( XMLUtils.getNodeAttribute( node, "location" ) );
    else if ( name.equals( "security-filter" ) )
    {
      // Replaces any earlier class setting; authenticate-on-dispatch is on only for the exact text
      // "true".
      securityFilterClass = XMLUtils.getNodeAttribute( node, "class" );
      authenticateOnDispatch = "true".equals( XMLUtils.getNodeAttribute( node, "authenticate-on-dispatch" ) );
      NodeList children = node.getChildNodes();
      for ( int i = 0; i < children.getLength(); i++ )
        if ( children.item( i ).getNodeName().equals( "init-param" ) )
          securityFilterProperties.setProperty( XMLUtils.getSubnodeValue( children.item( i ), "param-name" ), XMLUtils.getSubnodeValue( children.item( i ), "param-value" ) );
    }
    else
      super.parseDeploymentMainNode( node );
  }

  /**
   * The reference of the list named by the mapping's name attribute; an error when there is none.
   */
  private Object getNamed( List references, Node mapping )
    throws InstantiationException
  {
    // The name is taken from the mapping's name attribute and compared with each reference in list
    // order; the first match wins.
    String name = XMLUtils.getNodeAttribute( mapping, "name" );
    for ( Iterator i = references.iterator(); i.hasNext(); )
    {
      Object reference = i.next();
      // Any reference that is not an EJBReference is treated as a ResourceReference, so a list
      // must hold only these two types.
      String referenceName = reference instanceof EJBReference ? ( (EJBReference) reference ).getName() : ( (ResourceReference) reference ).getName();
      if ( referenceName.equals( name ) )
        return reference;
    }
    // The message names the mapping element and the application, for example "resource-ref-mapping
    // for a reference shop does not declare: jdbc/x".
    throw new InstantiationException( mapping.getNodeName() + " for a reference " + getName() + " does not declare: " + name );
  }

  // what the application reads

  /**
   * The env-entry of that name, or null.
   */
  public EnvironmentEntry getEnvironmentEntry( String name )
  {
    // Linear search in document order; the first entry with that name is returned, and a null name
    // never matches.
    for ( Iterator i = environmentEntries.iterator(); i.hasNext(); )
    {
      EnvironmentEntry entry = (EnvironmentEntry) i.next();
      if ( entry.getName().equals( name ) )
        return entry;
    }
    return null;
  }

  public List getEnvironmentEntries()
  {
    // Returns the live list, so changes a caller makes alter this descriptor; the list is not
    // merged with the parent's.
    return environmentEntries;
  }

  /**
   * The ejb-refs and ejb-local-refs, as EJBReferences.
   */
  public List getEJBReferences()
  {
    // Live list, not inherited from the parent.
    return ejbReferences;
  }

  public List getResourceReferences()
  {
    return resourceReferences;
  }

  public List getResourceEnvironmentReferences()
  {
    return resourceEnvironmentReferences;
  }

  public boolean isDistributable()
  {
    return distributable;
  }

  public boolean isDevelopment()
  {
    return development;
  }

  public boolean isAutoJoinSession()
  {
    return autoJoinSession;
  }

  public boolean useHttpCompression()
  {
    return httpCompression;
  }

  public boolean isExplicitDefaultContentType()
  {
    // True when this descriptor or any ancestor sets default-mime-type.
    return defaultContentType != null || ( parent != null && parent.isExplicitDefaultContentType() );
  }

  /**
   * The type of a resource whose type nothing else tells: the document's default-mime-type, the
   * parent's, or text/plain.
   */
  public String getDefaultContentType()
  {
    if ( defaultContentType != null )
      return defaultContentType;
    // With no own value and a parent saying "text/html" the result is "text/html"; with no value
    // anywhere in the chain it is "text/plain".
    return parent != null ? parent.getDefaultContentType() : "text/plain";
  }

  public Properties getSecurityFilterProperties()
  {
    return securityFilterProperties;
  }

  public String getSecurityFilterClass()
  {
    return securityFilterClass;
  }

  public boolean getAuthenticateOnDispatch()
  {
    return authenticateOnDispatch;
  }

  /**
   * The session timeout in minutes; negative when neither this nor the parent sets one.
   */
  public int getSessionTimeout()
  {
    // Only a negative own value defers to the parent: an own 0 gives 0, while -1 with a parent of
    // 30 gives 30.
    return sessionTimeout >= 0 || parent == null ? sessionTimeout : parent.getSessionTimeout();
  }

  /**
   * The parent's context parameters, with this application's over them.
   */
  public Map getContextParameters()
  {
    // Each level starts from a new map built by its parent, so adding to the result never changes
    // a parent; parent a=1, b=2 with own b=3 gives a=1, b=3.
    Map result = parent == null ? new LinkedHashMap() : parent.getContextParameters();
    for ( Iterator i = contextParams.iterator(); i.hasNext(); )
    {
      ContextParam param = (ContextParam) i.next();
      result.put( param.getName(), param.getValue() );
    }
    return result;
  }

  /**
   * Searches only this level's parameters, never the parent's.
   */
  private ContextParam getContextParam( String name )
  {
    for ( Iterator i = contextParams.iterator(); i.hasNext(); )
    {
      ContextParam param = (ContextParam) i.next();
      if ( param.getName().equals( name ) )
        return param;
    }
    return null;
  }

  public List getLocallyDefinedServlets()
  {
    // A copy in document order; changing it does not change the descriptor.
    return new ArrayList( servlets.values() );
  }

  /**
   * The servlet of that name, defined here or (with inherited) by a parent.
   */
  public ServletDescriptor getServletDescriptor( String name, boolean inherited )
  {
    ServletDescriptor servlet = (ServletDescriptor) servlets.get( name );
    // The parent is asked only when the caller allows inheritance and the name is not defined
    // here.
    if ( servlet == null && inherited && parent != null )
      servlet = parent.getServletDescriptor( name, true );
    return servlet;
  }

  /**
   * Every servlet this application has, the parent's first, by name.
   */
  public Map getServlets()
  {
    // putAll keeps the parent's insertion order, so a servlet redefined here keeps the parent's
    // position but takes this application's descriptor.
    Map result = parent == null ? new LinkedHashMap() : parent.getServlets();
    result.putAll( servlets );
    return result;
  }

  /**
   * URL pattern to servlet name, the parent's with this application's over them.
   */
  public Map getServletMappings()
  {
    // Patterns are already normalized on both levels, so a local "*.jsp" to "myjsp" replaces a
    // parent's "*.jsp" to "jsp".
    Map result = parent == null ? new LinkedHashMap() : parent.getServletMappings();
    result.putAll( servletMappings );
    return result;
  }

  public void addServletMapping( String pattern, String servletName )
  {
    // Normalized like parsed mappings, so an added "foo" and a parsed "/foo" are the same key.
    servletMappings.put( normalizePattern( pattern ), servletName );
  }

  public void addServlet( ServletDescriptor servlet )
  {
    // Replaces any servlet already stored under the same name.
    servlets.put( servlet.getName(), servlet );
  }

  /**
   * The filters by name, the parent's first.
   */
  public Map getFilters()
  {
    // Merged like getServlets: a local filter with the parent's name replaces it in the parent's
    // place.
    Map result = parent == null ? new LinkedHashMap() : parent.getFilters();
    result.putAll( filters );
    return result;
  }

  /**
   * The parent's filter mappings, then this application's, in the order they run.
   */
  public List getFilterMappings()
  {
    // The lists are concatenated, not merged, so duplicates stay and the parent's mappings come
    // first.
    List result = parent == null ? new ArrayList() : parent.getFilterMappings();
    result.addAll( filterMappings );
    return result;
  }

  public List getListeners()
  {
    // Live list of this level only; listeners are not inherited.
    return listeners;
  }

  /**
   * Extension to MIME type, the parent's with this application's over them.
   */
  public Map getMimeTypes()
  {
    // Keys are lower-cased, so a mapping for "HTML" is found under "html"; a HashMap is used
    // because order does not matter here.
    Map result = parent == null ? new HashMap() : parent.getMimeTypes();
    for ( Iterator i = mimeMappings.iterator(); i.hasNext(); )
    {
      MimeMapping mapping = (MimeMapping) i.next();
      result.put( mapping.getKey().toLowerCase(), mapping.getValue() );
    }
    return result;
  }

  /**
   * This application's welcome files, or the parent's when it names none.
   */
  public List getWelcomeFiles()
  {
    // All or nothing: one welcome file defined here hides every welcome file of the parent.
    if ( welcomeFiles.isEmpty() && parent != null )
      return parent.getWelcomeFiles();
    return welcomeFiles;
  }

  /**
   * This application's error pages, then the parent's.
   */
  public List getErrorPages()
  {
    // The application's own pages come before the parent's, so a caller scanning from the front
    // meets them first for the same code or type.
    List result = new ArrayList( errorPages );
    if ( parent != null )
      result.addAll( parent.getErrorPages() );
    return result;
  }

  /**
   * The taglib, security constraint, login and role getters below return this level's own data and
   * never consult the parent.
   */
  public Map getTaglibs()
  {
    return taglibs;
  }

  public List getSecurityConstraints()
  {
    return securityConstraints;
  }

  public LoginConfig getLoginConfig()
  {
    return loginConfig;
  }

  public List getSecurityRoles()
  {
    return securityRoles;
  }

  public Map getServletChaining()
  {
    // Merged like servlets: a MIME type chained here replaces the parent's chaining for that type.
    Map result = parent == null ? new LinkedHashMap() : parent.getServletChaining();
    result.putAll( servletChaining );
    return result;
  }

  public List getRequestTrackers()
  {
    // Live list of this level only.
    return requestTrackers;
  }

  public List getExpirationSettings()
  {
    // Own settings first, then the parent's, as in getErrorPages.
    List result = new ArrayList( expirationSettings );
    if ( parent != null )
      result.addAll( parent.getExpirationSettings() );
    return result;
  }

  // writing

  /**
   * Writes web.xml.
   */
  public void writeConfig( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">" );
    // Starts at no indentation; writeXML nests each child one tab deeper.
    writeXML( out, "" );
  }

  public void writeXML( PrintWriter out, String indent )
    throws IOException
  {
    // Child elements go one tab deeper than the web-app element.
    String inner = indent + "\t";
    out.println( indent + "<web-app>" );
    // The writes below follow the element order the Servlet 2.3 DTD named in the DOCTYPE demands,
    // so reordering them makes the document invalid against it.
    if ( icon != null )
      icon.writeXML( out, inner );
    if ( getDisplayName() != null )
      out.println( inner + "<display-name>" + XMLUtils.encode( getDisplayName() ) + "</display-name>" );
    if ( getDescription() != null )
      out.println( inner + "<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    if ( distributable )
      out.println( inner + "<distributable/>" );
    // Only this level's own data is written; inherited entries stay in the parent's document.
    XMLUtils.writeAll( contextParams, out, inner );
    XMLUtils.writeAll( new ArrayList( filters.values() ), out, inner );
    XMLUtils.writeAll( filterMappings, out, inner );
    XMLUtils.writeAll( listeners, out, inner );
    XMLUtils.writeAll( new ArrayList( servlets.values() ), out, inner );
    // One servlet-mapping per stored pattern, with the normalized pattern written back.
    for ( Iterator i = servletMappings.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      out.println( inner + "<servlet-mapping>" );
      out.println( inner + "\t<servlet-name>" + XMLUtils.encode( (String) entry.getValue() ) + "</servlet-name>" );
      out.println( inner + "\t<url-pattern>" + XMLUtils.encode( (String) entry.getKey() ) + "</url-pattern>" );
      out.println( inner + "</servlet-mapping>" );
    }
    // An unset timeout of -1 is left out, so reading the document back keeps it unset.
    if ( sessionTimeout >= 0 )
      out.println( inner + "<session-config><session-timeout>" + sessionTimeout + "</session-timeout></session-config>" );
    XMLUtils.writeAll( mimeMappings, out, inner );
    // An empty list is omitted, which keeps inheritance of the parent's welcome files after a
    // round trip.
    if ( !welcomeFiles.isEmpty() )
    {
      out.println( inner + "<welcome-file-list>" );
      XMLUtils.writeStrings( welcomeFiles, "welcome-file", out, inner + "\t" );
      out.println( inner + "</welcome-file-list>" );
    }
    XMLUtils.writeAll( errorPages, out, inner );
    for ( Iterator i = taglibs.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      out.println( inner + "<taglib>" );
      out.println( inner + "\t<taglib-uri>" + XMLUtils.encode( (String) entry.getKey() ) + "</taglib-uri>" );
      out.println( inner + "\t<taglib-location>" + XMLUtils.encode( (String) entry.getValue() ) + "</taglib-location>" );
      out.println( inner + "</taglib>" );
    }
    // resource-env-ref before resource-ref, as the DTD orders them.
    XMLUtils.writeAll( resourceEnvironmentReferences, out, inner );
    XMLUtils.writeAll( resourceReferences, out, inner );
    XMLUtils.writeAll( securityConstraints, out, inner );
    if ( loginConfig != null )
      loginConfig.writeXML( out, inner );
    for ( Iterator i = securityRoles.iterator(); i.hasNext(); )
      out.println( inner + "<security-role><role-name>" + XMLUtils.encode( (String) i.next() ) + "</role-name></security-role>" );
    XMLUtils.writeAll( environmentEntries, out, inner );
    XMLUtils.writeAll( ejbReferences, out, inner );
    out.println( indent + "</web-app>" );
  }

  /**
   * Writes the deployment document (orion-web.xml).
   */
  public void writeOrionConfig( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    // Attributes are written only when on or set, matching the defaults that parsing assumes when
    // they are absent.
    out.print( "<orion-web-app" );
    if ( development )
      out.print( " development=\"true\"" );
    if ( autoJoinSession )
      out.print( " autojoin-session=\"true\"" );
    if ( defaultContentType != null )
      out.print( " default-mime-type=\"" + XMLUtils.encode( defaultContentType ) + "\"" );
    if ( httpCompression )
      out.print( " http-compression=\"true\"" );
    out.println( ">" );

    for ( Iterator i = servletChaining.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      out.println( "\t<servlet-chaining mime-type=\"" + XMLUtils.encode( (String) entry.getKey() ) + "\" servlet-name=\"" + XMLUtils.encode( (String) entry.getValue() ) + "\" />" );
    }
    XMLUtils.writeAttributeTags( requestTrackers, "request-tracker", "servlet-name", out, "\t" );
    XMLUtils.writeAll( expirationSettings, out, "\t" );
    // Only parameters holding a runtime value get a mapping element.
    for ( Iterator i = contextParams.iterator(); i.hasNext(); )
    {
      ContextParam param = (ContextParam) i.next();
      if ( param.hasRuntimeValue() )
        param.writeOrionXML( out, "\t" );
    }
    // Only MIME mappings with a request handler get a deployment element.
    for ( Iterator i = mimeMappings.iterator(); i.hasNext(); )
    {
      MimeMapping mapping = (MimeMapping) i.next();
      if ( mapping.getRequestHandler() != null )
        mapping.writeDeploymentXML( out, "\t" );
    }
    // Every reference is handed to its own writer, whatever location it holds.
    for ( Iterator i = ejbReferences.iterator(); i.hasNext(); )
      ( (EJBReference) i.next() ).writeOrionXML( out, "\t" );
    for ( Iterator i = resourceReferences.iterator(); i.hasNext(); )
      ( (ResourceReference) i.next() ).writeOrionXML( out, "\t" );
    for ( Iterator i = resourceEnvironmentReferences.iterator(); i.hasNext(); )
      ( (ResourceReference) i.next() ).writeOrionXML( out, "\t" );
    // Entries without a string value are skipped, so their web.xml default stands.
    for ( Iterator i = environmentEntries.iterator(); i.hasNext(); )
    {
      EnvironmentEntry entry = (EnvironmentEntry) i.next();
      if ( entry.getStringValue() != null )
        out.println( "\t<env-entry-mapping name=\"" + XMLUtils.encode( entry.getName() ) + "\">" + XMLUtils.encode( entry.getStringValue() ) + "</env-entry-mapping>" );
    }
    // The whole security-filter element is omitted when no class is set, along with its
    // properties.
    if ( securityFilterClass != null )
    {
      out.println( "\t<security-filter class=\"" + XMLUtils.encode( securityFilterClass ) + "\"" + ( authenticateOnDispatch ? " authenticate-on-dispatch=\"true\"" : "" ) + ">" );
      // Properties iteration order is not defined, so init-params may come out in another order
      // than they were read.
      for ( Iterator i = securityFilterProperties.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        out.println( "\t\t<init-param><param-name>" + XMLUtils.encode( (String) entry.getKey() ) + "</param-name><param-value>" + XMLUtils.encode( (String) entry.getValue() ) + "</param-value></init-param>" );
      }
      out.println( "\t</security-filter>" );
    }
    out.println( "</orion-web-app>" );
  }

  /**
   * A security-constraint: the resources (web-resource-collections) it covers, the roles allowed
   * (null: no auth-constraint, anyone may; empty: nobody may) and the transport guarantee.
   */
  public static class SecurityConstraint
    implements XMLizable
  {
    /**
     * ResourceCollection objects, one per web-resource-collection.
     */
    private List collections = new ArrayList();
    /**
     * Null when there is no auth-constraint; an empty list when the auth-constraint names no
     * roles.
     */
    private List roles;
    private String transportGuarantee;

    public SecurityConstraint( Node node )
    {
      NodeList children = node.getChildNodes();
      for ( int i = 0; i < children.getLength(); i++ )
      {
        Node child = children.item( i );
        String name = child.getNodeName();
        if ( name.equals( "web-resource-collection" ) )
          collections.add( new ResourceCollection( child ) );
        else if ( name.equals( "auth-constraint" ) )
        {
          // Each auth-constraint starts a new list, so with several of them only the last one's
          // roles remain.
          roles = new ArrayList();
          NodeList names = child.getChildNodes();
          for ( int j = 0; j < names.getLength(); j++ )
            if ( names.item( j ).getNodeName().equals( "role-name" ) )
              roles.add( XMLUtils.getStringValue( names.item( j ) ) );
        }
        else if ( name.equals( "user-data-constraint" ) )
          transportGuarantee = XMLUtils.getSubnodeValue( child, "transport-guarantee" );
      }
    }

    /**
     * Whether a request of that method for the path (within the application) is one of the
     * resources, by the URL patterns of the Servlet 2.3 rules.
     */
    public boolean covers( String path, String method )
    {
      for ( Iterator i = collections.iterator(); i.hasNext(); )
      {
        ResourceCollection collection = (ResourceCollection) i.next();
        // An empty method mask means the collection covers every method; otherwise the request
        // method is upper-cased first, so "get" is tested as "GET".
        Map methods = collection.getMethodMask();
        if ( !methods.isEmpty() && !methods.containsKey( method.toUpperCase() ) )
          continue;

        // One matching pattern in any applicable collection is enough.
        for ( Iterator p = collection.getURLPatterns().iterator(); p.hasNext(); )
          if ( patternMatches( (String) p.next(), path ) )
            return true;
      }
      // False also when the constraint has no collections at all.
      return false;
    }

    /**
     * The roles allowed, "*" for every role of the application; null when no auth-constraint.
     */
    public List getRoles()
    {
      return roles;
    }

    public String getTransportGuarantee()
    {
      return transportGuarantee;
    }

    public void writeXML( PrintWriter out, String indent )
      throws IOException
    {
      out.println( indent + "<security-constraint>" );
      XMLUtils.writeAll( collections, out, indent + "\t" );
      // Writing nothing for null roles keeps the difference between no auth-constraint and an
      // empty one after a round trip.
      if ( roles != null )
      {
        out.println( indent + "\t<auth-constraint>" );
        XMLUtils.writeStrings( roles, "role-name", out, indent + "\t\t" );
        out.println( indent + "\t</auth-constraint>" );
      }
      if ( transportGuarantee != null )
        out.println( indent + "\t<user-data-constraint><transport-guarantee>" + XMLUtils.encode( transportGuarantee ) + "</transport-guarantee></user-data-constraint>" );
      out.println( indent + "</security-constraint>" );
    }
  }

  /**
   * Whether a URL pattern of web.xml covers the path: "/a/*" covers "/a" and what lies below it,
   * "*.ext" every path ending so, "/" everything, any other pattern only that path.
   */
  public static boolean patternMatches( String pattern, String path )
  {
    if ( pattern.equals( "/" ) || pattern.equals( "/*" ) )
      return true;
    if ( pattern.endsWith( "/*" ) )
    {
      String prefix = pattern.substring( 0, pattern.length() - 2 );
      return path.equals( prefix ) || path.startsWith( prefix + "/" );
    }
    if ( pattern.startsWith( "*." ) )
      return path.endsWith( pattern.substring( 1 ) );
    // Anything else is an exact match, so "/a" does not cover "/a/".
    return path.equals( pattern );
  }

  /**
   * The login-config: auth-method (BASIC or FORM), realm-name and, for FORM, the login and error
   * pages.
   */
  public static class LoginConfig
    implements XMLizable
  {
    private String authMethod;
    private String realmName;
    private String loginPage;
    private String errorPage;

    public LoginConfig( Node node )
    {
      // Missing elements give null fields.
      authMethod = XMLUtils.getSubnodeValue( node, "auth-method" );
      realmName = XMLUtils.getSubnodeValue( node, "realm-name" );
      Node form = XMLUtils.getSubnode( node, "form-login-config" );
      // Login and error pages are read only when a form-login-config element is present; otherwise
      // both stay null.
      if ( form != null )
      {
        loginPage = XMLUtils.getSubnodeValue( form, "form-login-page" );
        errorPage = XMLUtils.getSubnodeValue( form, "form-error-page" );
      }
    }

    public String getAuthMethod()
    {
      return authMethod;
    }

    public String getRealmName()
    {
      return realmName;
    }

    public String getLoginPage()
    {
      return loginPage;
    }

    public String getErrorPage()
    {
      return errorPage;
    }

    public void writeXML( PrintWriter out, String indent )
    {
      out.println( indent + "<login-config>" );
      if ( authMethod != null )
        out.println( indent + "\t<auth-method>" + XMLUtils.encode( authMethod ) + "</auth-method>" );
      if ( realmName != null )
        out.println( indent + "\t<realm-name>" + XMLUtils.encode( realmName ) + "</realm-name>" );
      // The form-login-config element is written when either page is set, and only the pages that
      // are set go inside it.
      if ( loginPage != null || errorPage != null )
      {
        out.println( indent + "\t<form-login-config>" );
        if ( loginPage != null )
          out.println( indent + "\t\t<form-login-page>" + XMLUtils.encode( loginPage ) + "</form-login-page>" );
        if ( errorPage != null )
          out.println( indent + "\t\t<form-error-page>" + XMLUtils.encode( errorPage ) + "</form-error-page>" );
        out.println( indent + "\t</form-login-config>" );
      }
      out.println( indent + "</login-config>" );
    }
  }
}
