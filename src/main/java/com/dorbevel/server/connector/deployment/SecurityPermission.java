/*
 * Parses a security-permission element of a resource adapter's descriptor into its description and
 * permission spec, and writes the same element back with writeXML. The constructor is the only
 * place the spec is set.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A permission a resource adapter asks for (ra.xml), in the policy file syntax:
 * &lt;security-permission&gt;&lt;description/&gt;&lt;security-permission-spec/&gt;&lt;/security-permission&gt;
 */
public class SecurityPermission extends AbstractDescribable
  implements XMLizable
{
  private String spec;

  public SecurityPermission( Node node )
    throws InstantiationException
  {
    // Text and comment nodes, whose names start with "#", are skipped; any other unknown tag fails
    // the whole parse, and a second spec element replaces the first.
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) )
        continue;
      else if ( tag.equals( "description" ) )
        setDescription( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "security-permission-spec" ) )
        spec = XMLUtils.getStringValue( child );
      else
        throw new InstantiationException( "Unknown security-permission subtag: " + tag );
    }
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<security-permission>" );
    if ( getDescription() != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    // The spec element is written even when none was read; only the description is optional.
    out.println( indention + "\t<security-permission-spec>" + XMLUtils.encode( spec ) + "</security-permission-spec>" );
    out.println( indention + "</security-permission>" );
  }
}
