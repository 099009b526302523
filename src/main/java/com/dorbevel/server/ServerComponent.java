package com.dorbevel.server;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.xml.XMLUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the parts an application is assembled from (enterprise archive, EJB jar, web and client
 * modules, tag libraries). A part lives in a context (its archive or directory) holding the
 * standard assembly descriptor at getAssemblyDescriptorPath(), for example META-INF/ejb-jar.xml;
 * the server's own deployment descriptor (getDeploymentDescriptorPath(), for example
 * orion-ejb-jar.xml) is kept in the deployment context. That is a separate directory when one is
 * set, and otherwise the getDefaultDeploymentSubname() folder of the part itself, where a
 * descriptor packaged with the part is found too.
 * <p>
 * init() hands each child of the assembly root to parseMainNode and then calls assemblyPostInit;
 * initDeployment() hands the deployment root's attributes to parseDeploymentRootNodeValue (which
 * reads deployment-version and deployment-time, the time in hexadecimal) and its children to
 * parseDeploymentMainNode. writeConfig and writeOrionConfig write the two documents back.
 */
public abstract class ServerComponent
  extends XMLServerConfig
  implements EntityResolver
{
  private Context context;
  private Context deploymentContext;
  private URL deploymentURL;
  private String name;
  private String displayName;
  private String description;
  private String altDD;
  private String documentEncoding;
  private long archiveLastModified;
  private final PropertyChangeSupport listeners = new PropertyChangeSupport( this );

  /**
   * The server version that wrote the deployment descriptor read last, or null.
   */
  protected String deploymentVersion;

  /**
   * When the deployment descriptor read last was written (milliseconds), or 0.
   */
  protected long deploymentTime;

  /**
   * True while the deployment descriptor is parsed, false while the assembly descriptor is.
   */
  protected boolean inDeploymentMode;

  public ServerComponent( XMLServerConfig parent )
  {
    super( null, parent );
  }

  /**
   * Where the standard descriptor lies in the part's context.
   */
  public abstract String getAssemblyDescriptorPath();

  /**
   * The name of the server's descriptor in the deployment context.
   */
  public abstract String getDeploymentDescriptorPath();

  /**
   * The folder of the part that holds its descriptors (META-INF, WEB-INF).
   */
  public abstract String getDefaultDeploymentSubname();

  public abstract void writeOrionConfig( PrintWriter out )
    throws IOException;

  /**
   * The text of the standard descriptor (writeConfig), as the part's managed object shows it.
   */
  public String getdeploymentDescriptor()
  {
    return writeDescriptor( false );
  }

  /**
   * The text of the server's descriptor (writeOrionConfig), as the part's managed object shows it.
   */
  public String getproprietaryDeploymentDescriptor()
  {
    return writeDescriptor( true );
  }

  private String writeDescriptor( boolean proprietary )
  {
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter( text );
    try
    {
      if ( proprietary )
        writeOrionConfig( out );
      else
        writeConfig( out );
    }
    catch ( IOException e )
    {
      throw new IllegalStateException( "Error writing the descriptor of " + this + ": " + e.getMessage() );
    }
    out.flush();
    return text.toString();
  }

  public Context getContext()
  {
    return context;
  }

  public void setContext( Context context )
  {
    this.context = context;
  }

  /**
   * The separate deployment context when one is set; otherwise the descriptor folder of the part
   * (null when the part has no context or no such folder).
   */
  public Context getDeploymentContext()
    throws InstantiationException
  {
    if ( deploymentContext != null )
      return deploymentContext;
    if ( deploymentURL != null )
    {
      try
      {
        deploymentContext = ContextUtils.getContext( deploymentURL, true );
      }
      catch ( IOException e )
      {
        throw new InstantiationException( "Error opening deployment directory " + deploymentURL + ": " + e.getMessage() );
      }
      return deploymentContext;
    }
    return getAttachedDeploymentContext();
  }

  public void setDeploymentContext( Context deploymentContext )
  {
    this.deploymentContext = deploymentContext;
  }

  public URL getDeploymentURL()
  {
    return deploymentURL;
  }

  /**
   * The directory the deployment context is opened on, created when missing.
   */
  public void setDeploymentURL( URL deploymentURL )
  {
    this.deploymentURL = deploymentURL;
    this.deploymentContext = null;
    if ( deploymentURL != null && "file".equals( deploymentURL.getProtocol() ) )
      new File( deploymentURL.getFile() ).mkdirs();
  }

  /**
   * True when the deployment descriptors are kept apart from the part (a deployment context or
   * directory was given).
   */
  public boolean isSeparateDeploymentContext()
  {
    return deploymentContext != null || deploymentURL != null;
  }

  /**
   * The part's own descriptor folder, or null.
   */
  private Context getAttachedDeploymentContext()
  {
    if ( context == null )
      return null;
    try
    {
      Object folder = context.lookup( getDefaultDeploymentSubname() );
      return folder instanceof Context ? (Context) folder : null;
    }
    catch ( NamingException e )
    {
      return null;
    }
  }

  /**
   * An alternate assembly descriptor that replaces the packaged one, or null.
   */
  public String getAltDD()
  {
    return altDD;
  }

  public void setAltDD( String altDD )
  {
    this.altDD = altDD;
  }

  /**
   * The name given with setName; else the URL of the document, if any.
   */
  public String getName()
  {
    return name != null ? name : super.getName();
  }

  public void setName( String name )
  {
    String old = this.name;
    this.name = name;
    firePropertyChangeEvent( "name", old, name );
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName( String displayName )
  {
    String old = this.displayName;
    this.displayName = displayName;
    firePropertyChangeEvent( "displayName", old, displayName );
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription( String description )
  {
    String old = this.description;
    this.description = description;
    firePropertyChangeEvent( "description", old, description );
  }

  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    listeners.addPropertyChangeListener( listener );
  }

  public void removePropertyChangeListener( PropertyChangeListener listener )
  {
    listeners.removePropertyChangeListener( listener );
  }

  /**
   * Tells the listeners (the assembler's editors) that a property changed; an added element comes
   * as the new value with a null old value, a removed one the other way round.
   */
  protected void firePropertyChangeEvent( String property, Object oldValue, Object newValue )
  {
    listeners.firePropertyChange( property, oldValue, newValue );
  }

  /**
   * The encoding declared by the deployment descriptor read last; UTF-8 when none was read or it
   * declared none. Written descriptors use it too.
   */
  public String getDocumentEncoding()
  {
    return documentEncoding == null ? "UTF-8" : documentEncoding;
  }

  /**
   * Reads the assembly descriptor (the alternate one when set: from the context, else as a file).
   * A part without a context stays empty.
   */
  public void init()
    throws InstantiationException
  {
    String path = altDD != null ? altDD : getAssemblyDescriptorPath();
    byte[] data = lookupBytes( context, path );

    if ( data == null && altDD != null )
      data = readFile( new File( altDD ) );
    if ( data == null )
    {
      if ( context == null )
        return;
      throw new InstantiationException( path + " not found in " + this );
    }

    try
    {
      init( data, 0, data.length, false );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error reading " + path + ": " + e.getMessage() );
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing " + path + " in " + this + ": " + e.getMessage() );
    }
    initLastModifieds();
  }

  /**
   * Parses a descriptor: the assembly descriptor when deployment is false, the server's deployment
   * descriptor otherwise.
   */
  public void init( byte[] data, int start, int length, boolean deployment )
    throws InstantiationException, IOException, SAXException
  {
    Document document = parse( new InputSource( new ByteArrayInputStream( data, start, length ) ) );
    Element root = document.getDocumentElement();

    boolean mode = inDeploymentMode;
    inDeploymentMode = deployment;
    try
    {
      verifyDocumentType( root.getNodeName() );
      if ( deployment )
      {
        if ( document.getXmlEncoding() != null )
          documentEncoding = document.getXmlEncoding();

        NamedNodeMap attributes = root.getAttributes();
        for ( int i = 0; i < attributes.getLength(); i++ )
          parseDeploymentRootNodeValue( attributes.item( i ).getNodeName(), attributes.item( i ).getNodeValue() );

        NodeList children = root.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++ )
          parseDeploymentMainNode( children.item( i ) );
      }
      else
      {
        NodeList children = root.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++ )
          parseMainNode( children.item( i ) );

        assemblyPostInit();
      }
    }
    finally
    {
      inDeploymentMode = mode;
    }
  }

  private Document parse( InputSource source )
    throws IOException, SAXException
  {
    DocumentBuilder builder;
    try
    {
      builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
    catch ( ParserConfigurationException e )
    {
      throw new SAXException( e.getMessage() );
    }
    builder.setEntityResolver( this );
    return builder.parse( source );
  }

  /**
   * Reads the deployment descriptor: from the deployment context, or, when it has none, the one
   * packaged with the part (copied into a separate deployment context by copyAndDeploy). Returns
   * the path the descriptor was read from, or null when there is none.
   */
  public String initDeployment()
    throws InstantiationException
  {
    String path = getDeploymentDescriptorPath();
    byte[] data = lookupBytes( getDeploymentContext(), path );
    String found = path;

    if ( data == null && isSeparateDeploymentContext() )
    {
      found = copyAndDeploy( true );
      if ( found != null )
        data = lookupBytes( context, found );
    }
    if ( data == null )
      return null;

    initDeployment( data );
    return found;
  }

  /**
   * Reads deployment settings given as the text of a deployment descriptor.
   */
  public String initDeployment( byte[] data )
    throws InstantiationException
  {
    try
    {
      init( data, 0, data.length, true );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error reading " + getDeploymentDescriptorPath() + ": " + e.getMessage() );
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing " + getDeploymentDescriptorPath() + " in " + this + ": " + e.getMessage() );
    }
    return getDeploymentDescriptorPath();
  }

  /**
   * Reads the deployment descriptor a previous deployment left in the deployment context; false
   * when there is none or it cannot be read.
   */
  public boolean readPreviousDeploymentDescriptor()
  {
    try
    {
      byte[] data = lookupBytes( getDeploymentContext(), getDeploymentDescriptorPath() );
      if ( data == null )
        return false;
      initDeployment( data );
      return true;
    }
    catch ( InstantiationException e )
    {
      return false;
    }
  }

  /**
   * The path of the deployment descriptor packaged with the part, or null when it has none. With
   * bindFlag it is also copied into the separate deployment context, where it then serves as the
   * part's deployment settings.
   */
  public String copyAndDeploy( boolean bindFlag )
    throws InstantiationException
  {
    String path = getDefaultDeploymentSubname() + "/" + getDeploymentDescriptorPath();
    byte[] data = lookupBytes( context, path );

    if ( data == null )
      return null;
    if ( bindFlag && isSeparateDeploymentContext() )
    {
      try
      {
        getDeploymentContext().rebind( getDeploymentDescriptorPath(), data );
      }
      catch ( NamingException e )
      {
        throw new InstantiationException( "Error copying " + path + " to the deployment directory: " + e.getMessage() );
      }
    }
    return path;
  }

  /**
   * Writes the deployment descriptor into the deployment context.
   */
  public void storeDeployment()
    throws IOException, InstantiationException
  {
    Context target = getDeploymentContext();
    if ( target == null )
      throw new InstantiationException( "No deployment directory to store " + getDeploymentDescriptorPath() + " of " + this + " in" );

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintWriter out = new PrintWriter( new OutputStreamWriter( bytes, getDocumentEncoding() ) );
    writeOrionConfig( out );
    out.flush();
    try
    {
      target.rebind( getDeploymentDescriptorPath(), bytes.toByteArray() );
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Error writing " + getDeploymentDescriptorPath() + ": " + e.getMessage() );
    }
    initLastModifieds();
  }

  /**
   * Writes the assembly descriptor into the part's context, and with deployment also the
   * deployment descriptor.
   */
  public void store( boolean deployment )
    throws IOException, NamingException
  {
    if ( context == null )
      throw new IOException( "No context to store " + getAssemblyDescriptorPath() + " of " + this + " in" );

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintWriter out = new PrintWriter( new OutputStreamWriter( bytes, getDocumentEncoding() ) );
    writeConfig( out );
    out.flush();
    bind( context, getAssemblyDescriptorPath(), bytes.toByteArray() );
    if ( deployment )
    {
      try
      {
        storeDeployment();
      }
      catch ( InstantiationException e )
      {
        throw new IOException( e.getMessage() );
      }
    }
  }

  /**
   * Binds data under a path, creating the folders on the way.
   */
  private static void bind( Context target, String path, byte[] data )
    throws NamingException
  {
    int slash = path.indexOf( '/' );
    if ( slash > 0 )
    {
      String folder = path.substring( 0, slash );
      Object sub;
      try
      {
        sub = target.lookup( folder );
      }
      catch ( NamingException e )
      {
        sub = target.createSubcontext( folder );
      }
      bind( (Context) sub, path.substring( slash + 1 ), data );
    }
    else
      target.rebind( path, data );
  }

  /**
   * Hands a child of the assembly root to the part. This base reads display-name and description
   * and skips comments and text; any other tag is an error.
   */
  protected void parseMainNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    if ( tag.startsWith( "#" ) || tag.equals( "id" ) )
      return;
    if ( tag.equals( "display-name" ) )
      setDisplayName( XMLUtils.getStringValue( node ) );
    else if ( tag.equals( "description" ) )
      setDescription( XMLUtils.getStringValue( node ) );
    else
      throw new InstantiationException( "Unknown tag in " + getAssemblyDescriptorPath() + " of " + this + ": <" + tag + ">" );
  }

  /**
   * Called when the assembly descriptor has been read, to resolve what refers across it.
   */
  protected void assemblyPostInit()
    throws InstantiationException
  {
  }

  /**
   * Reads deployment-version and deployment-time (hexadecimal milliseconds) from the deployment
   * root; other attributes go to the server config.
   */
  protected void parseDeploymentRootNodeValue( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "deployment-version" ) )
      deploymentVersion = value;
    else if ( name.equals( "deployment-time" ) )
    {
      try
      {
        deploymentTime = Long.parseLong( value, 16 );
      }
      catch ( NumberFormatException e )
      {
        throw new InstantiationException( "Invalid deployment-time value: '" + value + "'" );
      }
    }
    else
      super.parseDeploymentRootNodeValue( name, value );
  }

  /**
   * The DTD named by getDTDPath() from the class path, else an empty one, so no DTD is fetched
   * from the network.
   */
  public InputSource resolveEntity( String publicId, String systemId )
  {
    String path = getDTDPath();
    URL dtd = path == null ? null : getClass().getClassLoader().getResource( path );
    if ( dtd != null )
    {
      try
      {
        InputSource source = new InputSource( dtd.openStream() );
        source.setSystemId( dtd.toString() );
        return source;
      }
      catch ( IOException ignore )
      {
      }
    }
    return new InputSource( new StringReader( "" ) );
  }

  /**
   * Gives a deployed component's environment entry a new value, as an administrator does: the
   * entry takes it (it must suit the entry's type), the environment context binds it at once, and
   * the component's deployment descriptor is stored so that the value stays.
   */
  public static void setEnvironmentEntry( ServerComponent component, String name, Object value, EnvironmentEntry entry, Context environment )
    throws NamingException, InstantiationException, IOException
  {
    if ( entry == null )
      throw new InstantiationException( "No env-entry named '" + name + "' in " + component );

    entry.setValue( value == null ? null : value.toString() );
    Object typed = entry.getValue();
    if ( typed == null )
      environment.unbind( name );
    else
      environment.rebind( name, typed );
    component.storeDeployment();
  }

  /**
   * The time the deployment descriptor in the deployment context was last written; 0 when unknown.
   */
  public long getDeploymentFileLastModified()
  {
    try
    {
      Context target = getDeploymentContext();
      if ( !( target instanceof LastModifiedContainer ) )
        return 0;
      return ( (LastModifiedContainer) target ).getLastModified( getDeploymentDescriptorPath() );
    }
    catch ( IOException e )
    {
      return 0;
    }
    catch ( InstantiationException e )
    {
      return 0;
    }
  }

  /**
   * Notes the current time of the archive or directory holding the part, as the reference for
   * isArchiveUpdated; done after each descriptor read or written.
   */
  public void initLastModifieds()
  {
    archiveLastModified = getArchiveLastModified();
  }

  /**
   * True when the archive of the part changed after the previous deployment was written and after
   * it was last noted by initLastModifieds; false when either time is unknown.
   */
  public boolean isArchiveUpdated()
  {
    long time = getArchiveLastModified();
    return time > 0 && deploymentTime > 0 && time > deploymentTime && time > archiveLastModified;
  }

  private long getArchiveLastModified()
  {
    if ( context == null )
      return 0;
    try
    {
      URL url = ContextUtils.getURL( context, false );
      return url == null || !"file".equals( url.getProtocol() ) ? 0 : new File( url.getFile() ).lastModified();
    }
    catch ( IOException e )
    {
      return 0;
    }
  }

  /**
   * The bytes bound under path, or null when the context or the entry is missing.
   */
  protected static byte[] lookupBytes( Context from, String path )
  {
    if ( from == null )
      return null;
    try
    {
      Object data = from.lookup( path );
      return data instanceof byte[] ? (byte[]) data : null;
    }
    catch ( NamingException e )
    {
      return null;
    }
  }

  private static byte[] readFile( File file )
    throws InstantiationException
  {
    if ( !file.isFile() )
      return null;
    try
    {
      return java.nio.file.Files.readAllBytes( file.toPath() );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error reading " + file + ": " + e.getMessage() );
    }
  }
}
