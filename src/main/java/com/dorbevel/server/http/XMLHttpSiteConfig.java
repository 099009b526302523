/*
 * Reads a web-site document through the base class's parse hooks, which fill the fields that reset
 * cleared, and writes the same attributes and elements back in writeConfig. Attributes left at
 * their defaults are omitted when writing, so a saved document stays close to its source. postInit
 * replaces the parsed port from a system property before the base finishes. After loading,
 * setters, addApplication and unBindApplication change the in-memory site. getHost and
 * getPosingAsPort fill gaps with fallbacks.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.ssl.SSLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A *-web-site.xml: the document &lt;web-site host="" port="" display-name="" secure=""
 * protocol="" virtual-hosts="" posing-as-port="" use-keep-alives=""&gt; with
 * &lt;default-web-app&gt; and &lt;web-app&gt; elements (HttpApplicationReference) and an optional
 * &lt;ssl-config&gt;. host "[ALL]" (or none) listens on every address; protocol "ajp13" makes the
 * site an AJP site. The system properties port.http, port.https and port.ajp, when set, replace
 * the port of a plain, a secure and an AJP site.
 */
public class XMLHttpSiteConfig
  extends XMLServerConfig
  implements HttpSiteConfig
{
  /**
   * The web server's configuration, separate from the parent given to the base class.
   */
  private XMLServerConfig serverConfig;

  private String displayName;
  private String host;
  private String virtualHosts;
  private boolean secure;
  private boolean ajp;
  private int posingAsPort;
  private boolean useKeepAlives;
  private SSLConfig sslConfig;
  private HttpApplicationReference defaultWebApp;
  private List webApps;

  /**
   * A new site of the web server whose configuration is serverConfig.
   */
  public XMLHttpSiteConfig( XMLServerConfig serverConfig, XMLApplicationServerConfig parent, XMLServerConfig parentUserManager )
  {
    super( parent, parentUserManager );
    this.serverConfig = serverConfig;
    // Defaults must be in place before any parsing, since the hooks only overwrite the attributes
    // and elements that are present.
    reset();
  }

  /**
   * The site the document at url describes.
   */
  public XMLHttpSiteConfig( URL url, XMLApplicationServerConfig parent )
    throws InstantiationException, IOException
  {
    // The parent application server config serves as server config, parent and user manager alike;
    // init then parses the document at url through the hooks below.
    this( parent, parent, parent );
    init( url );
  }

  protected void reset()
  {
    displayName = null;
    host = null;
    virtualHosts = null;
    secure = false;
    ajp = false;
    posingAsPort = 0;
    useKeepAlives = true;
    sslConfig = null;
    defaultWebApp = null;
    webApps = new ArrayList();
    // Also clears the base class's address and port, so a reset leaves no listening address from a
    // previous parse.
    address = null;
    port = 0;
  }

  public void verifyDocumentType( String name )
    throws InstantiationException
  {
    // Any other root element rejects the whole document.
    if ( !name.equals( "web-site" ) )
      throw new InstantiationException( "web-site document type expected in " + getName() );
  }

  protected int getDefaultPort()
  {
    // The default follows secure, so secure="true" with no port gives 443.
    return secure ? 443 : 80;
  }

  protected void parseDeploymentRootNodeValue( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "host" ) )
    {
      // "[ALL]" leaves host null and is not passed to the base class; writeConfig turns a null
      // host back into "[ALL]".
      if ( !value.equals( "[ALL]" ) )
      {
        host = value;
        super.parseDeploymentRootNodeValue( name, value );
      }
    }
    else if ( name.equals( "display-name" ) )
      displayName = value;
    else if ( name.equals( "secure" ) )
      secure = "true".equals( value );
    else if ( name.equals( "protocol" ) )
      ajp = value.equalsIgnoreCase( "ajp13" );
    else if ( name.equals( "virtual-hosts" ) )
      virtualHosts = value;
    else if ( name.equals( "posing-as-port" ) )
      posingAsPort = XMLUtils.parseInt( name, value );
    else if ( name.equals( "use-keep-alives" ) )
      useKeepAlives = !"false".equals( value );
    else
      super.parseDeploymentRootNodeValue( name, value );
  }

  protected void parseDeploymentMainNode( Node node )
    throws InstantiationException
  {
    String name = node.getNodeName();

    if ( name.equals( "default-web-app" ) )
      defaultWebApp = new HttpApplicationReference( node );
    else if ( name.equals( "web-app" ) )
      webApps.add( new HttpApplicationReference( node ) );
    else if ( name.equals( "ssl-config" ) )
      sslConfig = new SSLConfig( node, getURL() );
    else
      super.parseDeploymentMainNode( node );
  }

  protected void postInit()
    throws InstantiationException
  {
    // ajp is tested first, so an AJP site marked secure still reads port.ajp; e.g. port.http=8080
    // on a plain site makes its port 8080.
    String property = ajp ? "port.ajp" : secure ? "port.https" : "port.http";
    String override = System.getProperty( property );
    if ( override != null )
      port = XMLUtils.parseInt( property, override );

    // The override is applied before the base's postInit runs, so that step sees the replaced
    // port.
    super.postInit();
  }

  protected void writeConfig( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    // The current port is written, so a port taken from a system property is saved into the
    // document.
    out.print( "<web-site host=\"" + XMLUtils.encode( host == null ? "[ALL]" : host ) + "\" port=\"" + port + "\"" );
    if ( displayName != null )
      out.print( " display-name=\"" + XMLUtils.encode( displayName ) + "\"" );
    if ( secure )
      out.print( " secure=\"true\"" );
    if ( ajp )
      out.print( " protocol=\"ajp13\"" );
    if ( virtualHosts != null )
      out.print( " virtual-hosts=\"" + XMLUtils.encode( virtualHosts ) + "\"" );
    // A posing port of zero or less is the unset state and is left out.
    if ( posingAsPort > 0 )
      out.print( " posing-as-port=\"" + posingAsPort + "\"" );
    // Only false is written, as a missing attribute reads as true.
    if ( !useKeepAlives )
      out.print( " use-keep-alives=\"false\"" );
    out.println( ">" );

    // Base elements come first, then the default application, the other applications and the SSL
    // configuration.
    writeElements( out, "\t" );
    if ( defaultWebApp != null )
      defaultWebApp.writeXML( out, "\t", "default-web-app" );
    XMLUtils.writeAll( webApps, out, "\t" );
    if ( sslConfig != null )
      sslConfig.writeXML( out, "\t" );

    out.println( "</web-site>" );
  }

  /**
   * The configuration of the web server the site belongs to.
   */
  public XMLServerConfig getServerConfig()
  {
    return serverConfig;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName( String displayName )
  {
    this.displayName = displayName;
  }

  /**
   * Also makes the address the host name of the site's URLs.
   */
  public void setAddress( InetAddress address )
  {
    super.setAddress( address );
    // Clearing the address also clears host, so getHost falls back to the virtual hosts or the
    // machine name.
    host = address == null ? null : address.getHostName();
  }

  /**
   * The configured host, else the first virtual host, else this machine's name.
   */
  public String getHost()
  {
    if ( host != null )
      return host;
    // Only the first entry counts: virtual-hosts "x, y" gives "x".
    if ( virtualHosts != null && virtualHosts.trim().length() > 0 )
      return virtualHosts.split( "," )[0].trim();
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch ( UnknownHostException e )
    {
      // Used when this machine's own name cannot be resolved.
      return "localhost";
    }
  }

  public int getPosingAsPort()
  {
    // With no posing-as-port set (zero), the real port is reported.
    return posingAsPort > 0 ? posingAsPort : port;
  }

  public String getVirtualHosts()
  {
    return virtualHosts;
  }

  public void setVirtualHosts( String virtualHosts )
  {
    this.virtualHosts = virtualHosts;
  }

  public boolean isSecure()
  {
    return secure;
  }

  public void setSecure( boolean secure )
  {
    this.secure = secure;
  }

  public SSLConfig getSSLConfig()
  {
    return sslConfig;
  }

  public void setSSLConfig( SSLConfig sslConfig )
  {
    this.sslConfig = sslConfig;
  }

  public boolean isAjp()
  {
    return ajp;
  }

  public boolean getUseKeepAlives()
  {
    return useKeepAlives;
  }

  public HttpApplicationReference getDefaultWebApp()
  {
    return defaultWebApp;
  }

  /**
   * The first application bound without a site default becomes the default.
   */
  public void addApplication( HttpApplicationReference reference )
  {
    // Only a reference with root "/" can become the default, and only while none is set; a second
    // "/" reference goes into webApps.
    if ( defaultWebApp == null && "/".equals( reference.getRoot() ) )
      defaultWebApp = reference;
    else
      webApps.add( reference );
  }

  public List getWebApps()
  {
    return webApps;
  }

  public boolean unBindApplication( String applicationName )
  {
    boolean removed = false;
    // Every matching reference is removed, not only the first.
    for ( Iterator i = webApps.iterator(); i.hasNext(); )
      if ( ( (HttpApplicationReference) i.next() ).getApplication().equals( applicationName ) )
      {
        i.remove();
        removed = true;
      }

    // The default application is checked too, and a match there alone also makes the result true.
    if ( defaultWebApp != null && defaultWebApp.getApplication().equals( applicationName ) )
    {
      defaultWebApp = null;
      removed = true;
    }
    return removed;
  }

  public String toString()
  {
    // Falls back to the base name when no display name is set.
    return "web-site " + ( displayName != null ? displayName : getName() );
  }
}
