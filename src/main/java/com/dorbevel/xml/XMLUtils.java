package com.dorbevel.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reading values from DOM nodes and writing them back as XML text.
 */
public class XMLUtils
{
  /**
   * Resolves every external entity to an empty one, so that a DOCTYPE naming a remote DTD never
   * causes a download.
   */
  private static final EntityResolver EMPTY_RESOLVER = new EntityResolver()
  {
    public InputSource resolveEntity( String publicId, String systemId )
    {
      return new InputSource( new StringReader( "" ) );
    }
  };

  /**
   * Parses the document at url without validating it. The resolver supplies the DTDs; when it is
   * null, or returns null, the DTD is taken as empty.
   */
  public static Document getDocument( URL url, final EntityResolver resolver )
    throws IOException, SAXException
  {
    DocumentBuilder builder;
    try
    {
      builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
    catch ( ParserConfigurationException e )
    {
      throw new SAXException( e.getMessage() );
    }
    builder.setEntityResolver( new EntityResolver()
    {
      public InputSource resolveEntity( String publicId, String systemId )
        throws SAXException, IOException
      {
        InputSource source = resolver == null ? null : resolver.resolveEntity( publicId, systemId );
        return source != null ? source : EMPTY_RESOLVER.resolveEntity( publicId, systemId );
      }
    } );
    InputStream in = url.openStream();
    try
    {
      InputSource source = new InputSource( in );
      source.setSystemId( url.toString() );
      return builder.parse( source );
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The attribute's value, or null when the node has no such attribute.
   */
  public static String getNodeAttribute( Node node, String name )
  {
    if ( node.getAttributes() == null )
    {
      return null;
    }
    Node attribute = node.getAttributes().getNamedItem( name );
    return attribute == null ? null : attribute.getNodeValue();
  }

  /**
   * The node's text and CDATA children joined and trimmed; null when that leaves nothing.
   */
  public static String getStringValue( Node node )
  {
    StringBuffer buffer = new StringBuffer();
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      if ( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE )
      {
        buffer.append( child.getNodeValue() );
      }
    }
    String value = buffer.toString().trim();
    return value.length() == 0 ? null : value;
  }

  /**
   * The first child with this name, or null.
   */
  public static Node getSubnode( Node node, String name )
  {
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      if ( children.item( i ).getNodeName().equals( name ) )
      {
        return children.item( i );
      }
    }
    return null;
  }

  /**
   * The string value of the first child with this name; null when there is no such child.
   */
  public static String getSubnodeValue( Node node, String name )
  {
    Node subnode = getSubnode( node, name );
    return subnode == null ? null : getStringValue( subnode );
  }

  /**
   * True for the names DOM gives to text, comment and other non-element nodes ("#text",
   * "#comment", ...), and for "id".
   */
  public static boolean isCommentOrID( String name )
  {
    return name.startsWith( "#" ) || name.equals( "id" );
  }

  /**
   * The value as a decimal int; a non-numeric value fails with a message naming the field.
   */
  public static int parseInt( String name, String value ) throws InstantiationException
  {
    try
    {
      return Integer.parseInt( value.trim() );
    }
    catch ( NumberFormatException e )
    {
      throw new InstantiationException( "Invalid " + name + " value: '" + value + "', must be numeric" );
    }
  }

  /**
   * Escapes the five characters XML reserves, for use in text and in quoted attribute values.
   * null stays null.
   */
  public static String encode( String value )
  {
    if ( value == null )
    {
      return null;
    }
    StringBuffer buffer = new StringBuffer( value.length() );
    for ( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      switch ( c )
      {
        case '&': buffer.append( "&amp;" ); break;
        case '<': buffer.append( "&lt;" ); break;
        case '>': buffer.append( "&gt;" ); break;
        case '"': buffer.append( "&quot;" ); break;
        case '\'': buffer.append( "&apos;" ); break;
        default: buffer.append( c );
      }
    }
    return buffer.toString();
  }

  /**
   * Writes each element, in list order; every element must be XMLizable.
   */
  public static void writeAll( List list, PrintWriter out, String indention ) throws IOException
  {
    for ( int i = 0; i < list.size(); i++ )
    {
      ( (XMLizable) list.get( i ) ).writeXML( out, indention );
    }
  }

  /**
   * One &lt;tag&gt;value&lt;/tag&gt; line for each string.
   */
  public static void writeStrings( List strings, String tag, PrintWriter out, String indention )
  {
    for ( int i = 0; i < strings.size(); i++ )
    {
      out.println( indention + "<" + tag + ">" + encode( (String) strings.get( i ) ) + "</" + tag + ">" );
    }
  }

  /**
   * One &lt;tag attribute="value" /&gt; line for each string.
   */
  public static void writeAttributeTags( List values, String tag, String attribute, PrintWriter out,
                                         String indention )
  {
    for ( int i = 0; i < values.size(); i++ )
    {
      out.println( indention + "<" + tag + " " + attribute + "=\"" + encode( (String) values.get( i ) )
                   + "\" />" );
    }
  }

  /**
   * One &lt;tag keyAttribute="key" valueAttribute="value" /&gt; line for each entry.
   */
  public static void writeCompressedMap( Map map, String tag, PrintWriter out, String keyAttribute,
                                         String valueAttribute, String indention )
  {
    Iterator entries = map.entrySet().iterator();
    while ( entries.hasNext() )
    {
      Map.Entry entry = (Map.Entry) entries.next();
      out.println( indention + "<" + tag + " " + keyAttribute + "=\"" + encode( entry.getKey().toString() )
                   + "\" " + valueAttribute + "=\"" + encode( entry.getValue().toString() ) + "\" />" );
    }
  }
}
