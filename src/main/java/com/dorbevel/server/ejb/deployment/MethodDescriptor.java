/*
 * Parses a <method> element, rejecting missing or unknown subtags, and scores how precisely it
 * names a reflected method through implies. It writes itself back as XML in the same form. equals
 * and hashCode let descriptors that name the same bean, method, interface and parameters be
 * compared as equal values.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dms.instrument.NounIntf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A &lt;method&gt; element: the methods of one bean it names, in one of three forms of growing
 * precision: every method ("*"), every method of a name, or the method of a name with the given
 * parameter types. An optional method-intf narrows it to one interface; the type codes are 0 for
 * any interface, 1 Remote, 2 Home, 3 Local and 4 LocalHome.
 */
public class MethodDescriptor
  implements XMLizable
{
  /**
   * These codes index INTERFACE_NAMES. ANY maps to a null name, so it is never parsed from or
   * written as a method-intf.
   */
  public static final int ANY = 0;
  public static final int REMOTE = 1;
  public static final int HOME = 2;
  public static final int LOCAL = 3;
  public static final int LOCAL_HOME = 4;

  private static final String[] INTERFACE_NAMES = { null, "Remote", "Home", "Local", "LocalHome" };

  private String description;
  private String beanName;
  private String name;
  private int type;
  private String[] parameterNames;

  public MethodDescriptor( String beanName, String name )
  {
    this.beanName = beanName;
    this.name = name;
  }

  public MethodDescriptor( Node node )
    throws InstantiationException
  {
    // If a subtag appears twice, the later value overwrites the earlier one.
    NodeList children = node.getChildNodes();

    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = XMLUtils.getStringValue( child );
      else if ( tag.equals( "ejb-name" ) )
        beanName = XMLUtils.getStringValue( child );
      else if ( tag.equals( "method-name" ) )
        name = XMLUtils.getStringValue( child );
      else if ( tag.equals( "method-intf" ) )
        type = getInterfaceType( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "method-params" ) )
        parameterNames = parseParameters( child );
      else
        throw new InvalidEJBAssemblyException( "Unknown method subtag: " + tag, "22.5" );
    }

    // Only ejb-name and method-name are required. Without method-intf the type stays ANY, and
    // without method-params parameterNames stays null.
    if ( beanName == null )
      throw new InvalidEJBAssemblyException( "method tag with missing ejb-name subtag", "22.5" );
    if ( name == null )
      throw new InvalidEJBAssemblyException( "method tag with missing method-name subtag for the bean " + beanName, "22.5" );
  }

  private static int getInterfaceType( String value )
    throws InstantiationException
  {
    // The loop starts at 1, so no text maps to ANY. Matching is case-sensitive: "LocalHome" gives
    // 4, but "localhome" throws.
    for ( int i = 1; i < INTERFACE_NAMES.length; i++ )
      if ( INTERFACE_NAMES[i].equals( value ) )
        return i;
    throw new InvalidEJBAssemblyException( "Illegal method-intf value: " + value + ", legal values are Home, Remote, LocalHome and Local", "22.5" );
  }

  private static String[] parseParameters( Node node )
  {
    List names = new ArrayList();
    NodeList children = node.getChildNodes();

    // Only method-param children count, so whitespace text nodes are ignored. An empty
    // method-params yields a zero-length array, which matches only no-argument methods, unlike
    // null, which matches every overload.
    for ( int i = 0; i < children.getLength(); i++ )
      if ( children.item( i ).getNodeName().equals( "method-param" ) )
        names.add( XMLUtils.getStringValue( children.item( i ) ) );
    return (String[]) names.toArray( new String[names.size()] );
  }

  /**
   * How closely this element names the method of the bean called through the interface of the
   * given type code: 0 not at all, 1 by "*", 2 by name, 3 by name and parameter types.
   */
  public int implies( String beanName, Method method, int interfaceType )
  {
    // An element with no method-intf matches any interface. A typed element must equal the
    // caller's code exactly. For example, Local (3) against Remote (1) scores 0, and so does
    // Remote queried with ANY (0).
    if ( !this.beanName.equals( beanName ) || ( type != ANY && type != interfaceType ) )
      return 0;
    // "*" scores 1 before the method name or parameters are looked at.
    if ( name.equals( "*" ) )
      return 1;
    if ( !name.equals( method.getName() ) )
      return 0;
    if ( parameterNames == null )
      return 2;

    Class[] parameters = method.getParameterTypes();
    // A method with two parameters never matches a list of one, whatever the names.
    if ( parameters.length != parameterNames.length )
      return 0;
    // Each listed name is trimmed and compared with ClassUtils.getSourceNotation of the real
    // parameter type. The first mismatch scores 0.
    for ( int i = 0; i < parameters.length; i++ )
      if ( !ClassUtils.getSourceNotation( parameters[i], 0 ).equals( parameterNames[i].trim() ) )
        return 0;
    return 3;
  }

  /**
   * The monitoring noun of a bean method, below the noun of its bean.
   */
  public static NounIntf getTheMethodNoun( NounIntf beanTypeNoun, String methodName )
  {
    // The noun is created as a child of the bean's noun, named after the method.
    return ApplicationServer.nounFactory().create( beanTypeNoun, methodName, "oc4j_ejb_method" );
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<method>" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    out.println( indention + "\t<ejb-name>" + XMLUtils.encode( beanName ) + "</ejb-name>" );
    // method-intf is written before method-name. ANY is left out, so re-reading restores type 0.
    if ( type != ANY )
      out.println( indention + "\t<method-intf>" + INTERFACE_NAMES[type] + "</method-intf>" );
    out.println( indention + "\t<method-name>" + XMLUtils.encode( name ) + "</method-name>" );
    // When parameterNames is null, no method-params element is written, and the re-read element
    // again matches all overloads.
    if ( parameterNames != null )
    {
      out.println( indention + "\t<method-params>" );
      XMLUtils.writeStrings( Arrays.asList( parameterNames ), "method-param", out, indention + "\t\t" );
      out.println( indention + "\t</method-params>" );
    }
    out.println( indention + "</method>" );
  }

  public String getBeanName()
  {
    return beanName;
  }

  public void setBeanName( String beanName )
  {
    this.beanName = beanName;
  }

  /**
   * The method name, or "*" for every method of the bean.
   */
  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public int getType()
  {
    return type;
  }

  public void setType( int type )
  {
    this.type = type;
  }

  /**
   * The parameter types as written in source, or null when the element matches every overload.
   */
  public String[] getParameterNames()
  {
    return parameterNames;
  }

  public void setParameterNames( String[] parameterNames )
  {
    this.parameterNames = parameterNames;
  }

  public String getDescription()
  {
    return description;
  }

  public boolean equals( Object other )
  {
    if ( !( other instanceof MethodDescriptor ) )
      return false;
    MethodDescriptor method = (MethodDescriptor) other;
    // Description is ignored. Parameter arrays are compared by content, with null equal only to
    // null.
    return equal( beanName, method.beanName ) && equal( name, method.name ) && type == method.type
      && Arrays.equals( parameterNames, method.parameterNames );
  }

  private static boolean equal( Object a, Object b )
  {
    return a == null ? b == null : a.equals( b );
  }

  public int hashCode()
  {
    // Parameters are left out of the hash, so overloads collide but equals still tells them apart.
    // Equal objects share bean, name and type, so their hashes agree.
    return ( beanName == null ? 0 : beanName.hashCode() ) ^ ( name == null ? 0 : name.hashCode() ) ^ type;
  }

  public String toString()
  {
    // A bean "Bank" with method "deposit", parameters {"int"} and type 1 gives "Bank.deposit(int)
    // [Remote]".
    StringBuffer text = new StringBuffer( beanName + "." + name );
    if ( parameterNames != null )
      text.append( "(" + String.join( ", ", parameterNames ) + ")" );
    if ( type != ANY )
      text.append( " [" + INTERFACE_NAMES[type] + "]" );
    return text.toString();
  }
}
