/*
 * Reads a servlet element of a web application descriptor from a DOM node and writes it back as
 * XML. The Node constructor walks the child elements once, filling the name, class or JSP file,
 * init parameters, start-up order, run-as role and role references. It rejects unknown tags, a
 * role reference without role-name, and a servlet lacking a name or lacking both a class and a JSP
 * file. writeXML emits the fields in a fixed order. getRoleLink resolves a role name through the
 * references gathered while parsing.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A servlet of web.xml: its name, class (or JSP file), init parameters, when it loads, the role it
 * runs as and the role names its code uses (security-role-ref, mapped to the application's roles).
 */
public class ServletDescriptor
  extends WebComponentDescriptor
  implements XMLizable
{
  private String jspFile;

  /**
   * Negative: loaded on first use; otherwise loaded when the application starts, lower first.
   */
  private int loadOnStartup = -1;
  private String runAs;
  /**
   * A LinkedHashMap keeps the references in the order they were read, so writeXML writes them back
   * in that order; a repeated role-name keeps its first position but takes the last link read.
   */
  private Map roleReferences = new LinkedHashMap();

  public ServletDescriptor()
  {
  }

  public ServletDescriptor( String name, String className )
  {
    setName( name );
    setClassName( className );
  }

  public ServletDescriptor( Node node )
    throws InstantiationException
  {
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String tag = child.getNodeName();
      // Children that XMLUtils.isCommentOrID accepts are skipped here, so they never reach the
      // unknown-subtag exception at the end of the chain.
      if ( XMLUtils.isCommentOrID( tag ) )
        continue;

      if ( tag.equals( "icon" ) )
        setIcon( new IconDescriptor( child ) );
      else if ( tag.equals( "servlet-name" ) )
        setName( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "display-name" ) )
        setDisplayName( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "description" ) )
        setDescription( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "servlet-class" ) )
        setClassName( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "jsp-file" ) )
        jspFile = XMLUtils.getStringValue( child );
      else if ( tag.equals( "init-param" ) )
        parseInitParameter( child, null, false );
      else if ( tag.equals( "load-on-startup" ) )
      {
        // an empty element loads the servlet at start, in no particular order
        String value = XMLUtils.getStringValue( child );
        // Whitespace is trimmed before parsing, so " 5 " gives 5, and the tag name is handed to
        // XMLUtils.parseInt along with the value.
        loadOnStartup = value == null || value.trim().length() == 0 ? 0 : XMLUtils.parseInt( "load-on-startup", value.trim() );
      }
      else if ( tag.equals( "run-as" ) )
        runAs = XMLUtils.getSubnodeValue( child, "role-name" );
      else if ( tag.equals( "security-role-ref" ) )
      {
        String roleName = XMLUtils.getSubnodeValue( child, "role-name" );
        String roleLink = XMLUtils.getSubnodeValue( child, "role-link" );
        if ( roleName == null )
          throw new InstantiationException( "security-role-ref without role-name in servlet " + getName() );
        // Without a role-link the name maps to itself, so getRoleLink("manager") returns "manager"
        // whether or not the link was written out.
        roleReferences.put( roleName, roleLink == null ? roleName : roleLink );
      }
      else
        throw new InstantiationException( "Unknown servlet subtag: " + tag );
    }

    // Both checks run after the loop, so the subtags may appear in any order; the role-ref error
    // above can still report a null name if servlet-name comes later.
    if ( getName() == null )
      throw new InstantiationException( "servlet tag with missing servlet-name subtag" );
    if ( getClassName() == null && jspFile == null )
      throw new InstantiationException( "servlet tag (" + getName() + ") with neither servlet-class nor jsp-file" );
  }

  public String getJspFile()
  {
    return jspFile;
  }

  public void setJspFile( String jspFile )
  {
    this.jspFile = jspFile;
  }

  public int getLoadOnStartup()
  {
    return loadOnStartup;
  }

  public void setLoadOnStartup( int loadOnStartup )
  {
    this.loadOnStartup = loadOnStartup;
  }

  public String getRunAs()
  {
    return runAs;
  }

  /**
   * The application role that a role name the servlet's code uses stands for: its role-link, or the
   * name itself when the servlet declares no reference for it.
   */
  public String getRoleLink( String roleName )
  {
    String link = (String) roleReferences.get( roleName );
    // A name with no declared reference passes through unchanged, e.g. getRoleLink("admin")
    // returns "admin".
    return link == null ? roleName : link;
  }

  public void writeXML( PrintWriter out, String indent )
  {
    out.println( indent + "<servlet>" );
    if ( getIcon() != null )
      getIcon().writeXML( out, indent + "\t" );
    // servlet-name is written unconditionally; a servlet read through the Node constructor always
    // has one.
    out.println( indent + "\t<servlet-name>" + XMLUtils.encode( getName() ) + "</servlet-name>" );
    if ( getDisplayName() != null )
      out.println( indent + "\t<display-name>" + XMLUtils.encode( getDisplayName() ) + "</display-name>" );
    if ( getDescription() != null )
      out.println( indent + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    // When both a JSP file and a class are set, only jsp-file is written.
    if ( jspFile != null )
      out.println( indent + "\t<jsp-file>" + XMLUtils.encode( jspFile ) + "</jsp-file>" );
    else
      out.println( indent + "\t<servlet-class>" + XMLUtils.encode( getClassName() ) + "</servlet-class>" );
    writeInitParams( out, indent + "\t" );
    // The default -1, or any negative value, omits the element so lazy loading survives a round
    // trip; an empty element was read as 0 and comes back as 0.
    if ( loadOnStartup >= 0 )
      out.println( indent + "\t<load-on-startup>" + loadOnStartup + "</load-on-startup>" );
    if ( runAs != null )
      out.println( indent + "\t<run-as><role-name>" + XMLUtils.encode( runAs ) + "</role-name></run-as>" );
    for ( java.util.Iterator i = roleReferences.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      out.println( indent + "\t<security-role-ref>" );
      out.println( indent + "\t\t<role-name>" + XMLUtils.encode( (String) entry.getKey() ) + "</role-name>" );
      out.println( indent + "\t\t<role-link>" + XMLUtils.encode( (String) entry.getValue() ) + "</role-link>" );
      out.println( indent + "\t</security-role-ref>" );
    }
    out.println( indent + "</servlet>" );
  }

  public String toString()
  {
    return getName();
  }
}
