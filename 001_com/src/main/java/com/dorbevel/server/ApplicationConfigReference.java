package com.dorbevel.server;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

/**
 * An <application> entry of server.xml: the application's name, the archive or folder it is read
 * from (its file name, in the applications directory when one is given), the application it
 * inherits from, and whether the server starts it at once.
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

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.print( indention + "<application name=\"" + XMLUtils.encode( name ) + "\" path=\"" + XMLUtils.encode( applicationDirectory == null ? path : applicationDirectory + "/" + path ) + "\"" );
    if ( parent != null )
      out.print( " parent=\"" + XMLUtils.encode( parent ) + "\"" );
    out.println( " auto-start=\"" + autoStart + "\" />" );
  }
}
