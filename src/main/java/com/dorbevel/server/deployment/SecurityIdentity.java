/*
 * Turns a security-identity DOM element into fields and writes them back out. The constructor
 * requires exactly one of use-caller-identity or run-as. After that, whether runAsRole is null is
 * the only record of which one was given, and both getSpecifiedIdentity and writeXML rely on it.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Whom a bean's methods run as: the caller (&lt;use-caller-identity/&gt;) or a role
 * (&lt;run-as&gt;&lt;role-name&gt;role&lt;/role-name&gt;&lt;/run-as&gt;), read from and written
 * as &lt;security-identity&gt; with an optional &lt;description&gt;.
 */
public class SecurityIdentity
  implements XMLizable
{
  private String description;
  private String runAsDescription;
  private String runAsRole;

  public SecurityIdentity( Node identity )
    throws InstantiationException
  {
    // Kept local rather than stored, because the constructor's final check guarantees that a null
    // runAsRole already means the caller's identity.
    boolean callerIdentity = false;

    for ( Node child = identity.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = XMLUtils.getStringValue( child );
      else if ( tag.equals( "use-caller-identity" ) )
        callerIdentity = true;
      else if ( tag.equals( "run-as" ) )
      {
        runAsDescription = XMLUtils.getSubnodeValue( child, "description" );
        // If the element holds more than one run-as, each one overwrites the description and role
        // of the one before it.
        runAsRole = XMLUtils.getSubnodeValue( child, "role-name" );
        if ( runAsRole == null )
          throw new InstantiationException( "run-as tag with missing role-name subtag" );
      }
      else
        throw new InstantiationException( "Unknown security-identity subtag: " + tag );
    }

    // The element is rejected when both subtags are present (true == true) or when neither is
    // (false == false). Only use-caller-identity alone (true == false) or run-as alone (false ==
    // true) gets through.
    if ( callerIdentity == ( runAsRole != null ) )
      throw new InstantiationException( "security-identity tag needs either a use-caller-identity or a run-as subtag" );
  }

  /**
   * The role named by run-as; null when the caller's identity is used.
   */
  public String getSpecifiedIdentity()
  {
    return runAsRole;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<security-identity>" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    // A null role can only come from use-caller-identity here, since the constructor rejects every
    // other way of ending with no role.
    if ( runAsRole == null )
      out.println( indention + "\t<use-caller-identity/>" );
    else
    {
      out.println( indention + "\t<run-as>" );
      if ( runAsDescription != null )
        out.println( indention + "\t\t<description>" + XMLUtils.encode( runAsDescription ) + "</description>" );
      out.println( indention + "\t\t<role-name>" + XMLUtils.encode( runAsRole ) + "</role-name>" );
      out.println( indention + "\t</run-as>" );
    }
    out.println( indention + "</security-identity>" );
  }
}
