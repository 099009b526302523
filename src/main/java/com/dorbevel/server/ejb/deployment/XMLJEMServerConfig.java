package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * The &lt;jem-server-extension data-source-location=""&gt;&lt;data-bus data-bus-name=""/&gt;
 * &lt;/jem-server-extension&gt; of the server's EJB descriptor: the data source whose database
 * the JEM servers of the jar's JEM deployments run in, and the data bus they use.
 */
public class XMLJEMServerConfig
{
  protected EJBPackage ejbPackage;
  protected String dataSourceLocation;
  protected String databusName;

  public XMLJEMServerConfig( EJBPackage ejbPackage )
  {
    this.ejbPackage = ejbPackage;
  }

  public void parseDeploymentMainNode( Node node )
    throws InstantiationException
  {
    if ( ApplicationServer.DEBUG )
      System.out.println( this + ".parseDeploymentMainNode(" + node.getNodeName() + ")" );

    dataSourceLocation = XMLUtils.getNodeAttribute( node, "data-source-location" );
    if ( dataSourceLocation == null )
      throw new InstantiationException( "jem-server-extension tag with missing 'data-source-location' attribute" );

    Node databus = XMLUtils.getSubnode( node, "data-bus" );
    if ( databus != null )
      databusName = XMLUtils.getNodeAttribute( databus, "data-bus-name" );
  }

  /**
   * The location of the data source in the application's naming context.
   */
  public String getDataSourceLocation()
  {
    return dataSourceLocation;
  }

  /**
   * The data bus of the data-bus subtag; null when there is none.
   */
  public String getDatabusName()
  {
    return databusName;
  }

  public void writeOrionXML( PrintWriter out, String indention )
  {
    out.print( indention + "<jem-server-extension data-source-location=\"" + XMLUtils.encode( dataSourceLocation ) + "\"" );
    if ( databusName == null )
    {
      out.println( " />" );
      return;
    }
    out.println( ">" );
    out.println( indention + "\t<data-bus data-bus-name=\"" + XMLUtils.encode( databusName ) + "\" />" );
    out.println( indention + "</jem-server-extension>" );
  }
}
