package com.dorbevel.server;

import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An <application> entry of server.xml: the application's name, the archive or folder it is read
 * from (its file name, in the applications directory when one is given), the application it
 * inherits from, whether the server starts it at once, and the folder of its deployment files when
 * it has one of its own (deployment-directory, relative to server.xml).
 */
public class ApplicationConfigReference
  implements XMLizable
{
  private URL url;
  private String name;
  private String path;
  private boolean autoStart;
  private String applicationDirectory;
  private String parent;
  private String deploymentDirectory;
  private URL deploymentURL;
  private ApplicationConfig config;
  private boolean enableIIOP;

  public ApplicationConfigReference( URL url, String name, String path, boolean autoStart, String applicationDirectory, String parent )
  {
    this.url = url;
    this.name = name;
    this.path = path;
    this.autoStart = autoStart;
    this.applicationDirectory = applicationDirectory;
    this.parent = parent;
  }

  public URL getURL()
  {
    return url;
  }

  public String getName()
  {
    return name;
  }

  public String getParent()
  {
    return parent;
  }

  public boolean isAutoStart()
  {
    return autoStart;
  }

  /**
   * The configuration a deployment has read already; null when the application reads it from the
   * URL.
   */
  public ApplicationConfig getConfig()
  {
    return config;
  }

  public void setConfig( ApplicationConfig config )
  {
    this.config = config;
  }

  /**
   * The application's own deployment folder: path resolved against base.
   */
  public void setDeploymentDirectory( URL base, String path )
    throws MalformedURLException
  {
    deploymentDirectory = path;
    deploymentURL = ConfigUtils.getURL( base, path );
  }

  /**
   * The application's own deployment folder, or null when it uses the server's.
   */
  public URL getDeploymentDirectory()
  {
    return deploymentURL;
  }

  /**
   * Whether the deployment generates the IIOP stubs of its beans.
   */
  public boolean isEnableIIOP()
  {
    return enableIIOP;
  }

  public void setEnableIIOP( boolean enableIIOP )
  {
    this.enableIIOP = enableIIOP;
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.print( indention + "<application name=\"" + XMLUtils.encode( name ) + "\" path=\"" + XMLUtils.encode( applicationDirectory == null ? path : applicationDirectory + "/" + path ) + "\"" );
    if ( parent != null )
      out.print( " parent=\"" + XMLUtils.encode( parent ) + "\"" );
    if ( deploymentDirectory != null )
      out.print( " deployment-directory=\"" + XMLUtils.encode( deploymentDirectory ) + "\"" );
    out.println( " auto-start=\"" + autoStart + "\" />" );
  }
}
