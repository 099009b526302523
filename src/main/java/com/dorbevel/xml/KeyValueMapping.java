package com.dorbevel.xml;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A key and a value read from two child elements of one tag, such as
 * &lt;mime-mapping&gt;&lt;extension&gt;txt&lt;/extension&gt;&lt;mime-type&gt;text/plain&lt;/mime-type&gt;&lt;/mime-mapping&gt;.
 * Subclasses take further children through parseAdditionalField.
 */
public class KeyValueMapping
{
  private String key;
  private String value;

  public KeyValueMapping()
  {
  }

  public KeyValueMapping( Node node, String tagName, String keyTagName, String valueTagName )
    throws InstantiationException
  {
    parseXML( node, tagName, keyTagName, valueTagName );
  }

  public void parseXML( Node node, String tagName, String keyTagName, String valueTagName )
    throws InstantiationException
  {
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String name = child.getNodeName();
      if ( name.equals( keyTagName ) )
      {
        key = XMLUtils.getStringValue( child );
      }
      else if ( name.equals( valueTagName ) )
      {
        value = XMLUtils.getStringValue( child );
      }
      else
      {
        parseAdditionalField( tagName, child );
      }
    }
  }

  /**
   * Skips text and comments; any other child is an error.
   */
  protected void parseAdditionalField( String tagName, Node node ) throws InstantiationException
  {
    if ( !XMLUtils.isCommentOrID( node.getNodeName() ) )
    {
      throw new InstantiationException( "Unknown <" + tagName + "> subtag: " + node.getNodeName() );
    }
  }

  /**
   * Writes the tag with the key and value as child elements, or, when asAttributes is set, as
   * attributes of the tag. A key or value not set yet is written as the given default.
   */
  public void writeXML( PrintWriter out, String indent, String defaultKey, String defaultValue,
                        String tagName, String keyTagName, String valueTagName, boolean asAttributes )
  {
    String k = XMLUtils.encode( key == null ? defaultKey : key );
    String v = XMLUtils.encode( value == null ? defaultValue : value );
    if ( asAttributes )
    {
      out.println( indent + "<" + tagName + " " + keyTagName + "=\"" + k + "\" " + valueTagName + "=\"" + v
                   + "\" />" );
      return;
    }
    out.println( indent + "<" + tagName + ">" );
    out.println( indent + "\t<" + keyTagName + ">" + k + "</" + keyTagName + ">" );
    out.println( indent + "\t<" + valueTagName + ">" + v + "</" + valueTagName + ">" );
    out.println( indent + "</" + tagName + ">" );
  }

  public String getKey()
  {
    return key;
  }

  public void setKey( String key )
  {
    this.key = key;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue( String value )
  {
    this.value = value;
  }
}
