package com.dorbevel.server.deployment;

import com.dorbevel.util.ObjectUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An environment entry of a component, bound under java:comp/env: read from and written as
 * &lt;env-entry&gt;&lt;description/&gt;&lt;env-entry-name/&gt;&lt;env-entry-type/&gt;
 * &lt;env-entry-value/&gt;&lt;/env-entry&gt;. The type is java.lang.String or a wrapper of a
 * primitive type (java.lang.Integer, java.lang.Boolean, ...).
 */
public class EnvironmentEntry
  implements XMLizable
{
  private String name;
  private String description;
  private String type;
  private String value;

  public EnvironmentEntry( String name, String type, String value )
  {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public EnvironmentEntry( Node entry )
    throws InstantiationException
  {
    for ( Node child = entry.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = XMLUtils.getStringValue( child );
      else if ( tag.equals( "env-entry-name" ) )
        name = XMLUtils.getStringValue( child );
      else if ( tag.equals( "env-entry-type" ) )
        type = XMLUtils.getStringValue( child );
      else if ( tag.equals( "env-entry-value" ) )
        value = XMLUtils.getStringValue( child );
      else
        throw new InstantiationException( "Unknown env-entry subtag: " + tag );
    }

    if ( name == null )
      throw new InstantiationException( "env-entry tag with missing env-entry-name subtag" );
  }

  public String getName()
  {
    return name;
  }

  /**
   * The value as an object of the entry's type; null when the entry has no value.
   */
  public Object getValue()
    throws InstantiationException
  {
    return getValue( "env-entry", "env-entry-type", name, type, value );
  }

  /**
   * The value as the descriptor gives it.
   */
  public String getStringValue()
  {
    return value;
  }

  /**
   * Replaces the value, as a deployer's setting does.
   */
  public void setValue( String value )
  {
    this.value = value;
  }

  /**
   * The text value of the setting named name as an object of the given type; tag and typeTag name
   * the XML elements in the messages. A missing value gives null. The type must be
   * java.lang.String or the wrapper of a primitive type; a value the type cannot hold is an error.
   */
  public static Object getValue( String tag, String typeTag, String name, String type, String value )
    throws InstantiationException
  {
    if ( value == null )
      return null;
    if ( type == null )
      throw new InstantiationException( tag + " '" + name + "' with missing " + typeTag + " subtag" );
    if ( type.equals( "java.lang.String" ) )
      return value;

    Object result;
    try
    {
      result = type.startsWith( "java.lang." ) ? ObjectUtils.toBasicType( value, type ) : value;
    }
    catch ( NumberFormatException e )
    {
      throw new InstantiationException( "Invalid value '" + value + "' of " + tag + " '" + name + "' for type " + type );
    }
    catch ( StringIndexOutOfBoundsException e )
    {
      throw new InstantiationException( "Empty value of " + tag + " '" + name + "' for type " + type );
    }
    // toBasicType hands back the text itself for a type it does not know
    if ( result == value )
      throw new InstantiationException( "Unsupported " + typeTag + " of " + tag + " '" + name + "': " + type );
    return result;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<env-entry>" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    out.println( indention + "\t<env-entry-name>" + XMLUtils.encode( name ) + "</env-entry-name>" );
    if ( type != null )
      out.println( indention + "\t<env-entry-type>" + XMLUtils.encode( type ) + "</env-entry-type>" );
    if ( value != null )
      out.println( indention + "\t<env-entry-value>" + XMLUtils.encode( value ) + "</env-entry-value>" );
    out.println( indention + "</env-entry>" );
  }
}
