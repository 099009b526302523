package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A &lt;resource-ref&gt; (a connection factory: data source, mail session, JMS connection
 * factory, URL) or, as an environment reference, a &lt;resource-env-ref&gt; (an administered
 * object such as a JMS destination) in a bean's environment. The server's descriptor maps it to
 * the location of the resource: &lt;resource-ref-mapping name="" location=""/&gt; or
 * &lt;resource-env-ref-mapping name="" location=""/&gt;.
 */
public class ResourceReference
  implements XMLizable
{
  private boolean environment;
  private String name;
  private String description;
  private String type;
  private String authentication;
  private String sharingScope;
  private String location;

  public ResourceReference( Node node, boolean environment )
    throws InstantiationException
  {
    this.environment = environment;

    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String tag = child.getNodeName();
      String value = XMLUtils.getStringValue( child );

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = value;
      else if ( tag.equals( environment ? "resource-env-ref-name" : "res-ref-name" ) )
        name = value;
      else if ( tag.equals( environment ? "resource-env-ref-type" : "res-type" ) )
        type = value;
      else if ( !environment && tag.equals( "res-auth" ) )
        authentication = value;
      else if ( !environment && tag.equals( "res-sharing-scope" ) )
        sharingScope = value;
      else
        throw new InvalidEJBAssemblyException( "Unknown " + node.getNodeName() + " subtag: " + tag, "22.5" );
    }

    if ( name == null )
      throw new InvalidEJBAssemblyException( node.getNodeName() + " tag with missing name", "22.5" );
    if ( authentication != null && !authentication.equals( "Container" ) && !authentication.equals( "Application" ) )
      throw new InvalidEJBAssemblyException( "Illegal res-auth value for " + name + ": " + authentication + ", legal values are Container and Application", "20.4.1.2" );
  }

  /**
   * The name in the environment (java:comp/env/...).
   */
  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * The Java type of the resource.
   */
  public String getType()
  {
    return type;
  }

  /**
   * "Container" or "Application" (who signs on to the resource); null for environment references.
   */
  public String getAuthentication()
  {
    return authentication;
  }

  /**
   * The location of the resource in the application's naming context, as mapped by the server's
   * descriptor; null when not mapped.
   */
  public String getLocation()
  {
    return location;
  }

  public void setLocation( String location )
  {
    this.location = location;
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    String tag = environment ? "resource-env-ref" : "resource-ref";

    out.println( indention + "<" + tag + ">" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    if ( environment )
    {
      out.println( indention + "\t<resource-env-ref-name>" + XMLUtils.encode( name ) + "</resource-env-ref-name>" );
      if ( type != null )
        out.println( indention + "\t<resource-env-ref-type>" + XMLUtils.encode( type ) + "</resource-env-ref-type>" );
    }
    else
    {
      out.println( indention + "\t<res-ref-name>" + XMLUtils.encode( name ) + "</res-ref-name>" );
      if ( type != null )
        out.println( indention + "\t<res-type>" + XMLUtils.encode( type ) + "</res-type>" );
      if ( authentication != null )
        out.println( indention + "\t<res-auth>" + XMLUtils.encode( authentication ) + "</res-auth>" );
      if ( sharingScope != null )
        out.println( indention + "\t<res-sharing-scope>" + XMLUtils.encode( sharingScope ) + "</res-sharing-scope>" );
    }
    out.println( indention + "</" + tag + ">" );
  }

  /**
   * The mapping of the server's descriptor; nothing when no location is mapped.
   */
  public void writeOrionXML( PrintWriter out, String indention )
  {
    if ( location != null )
      out.println( indention + "<" + ( environment ? "resource-env-ref-mapping" : "resource-ref-mapping" ) + " name=\""
                   + XMLUtils.encode( name ) + "\" location=\"" + XMLUtils.encode( location ) + "\" />" );
  }
}
