package com.dorbevel.xml.dtdgenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * Writes a DTD for a definition file, one element declaration per tag in definition order, and
 * closes the writer. A tag's content model is its dtd attribute when given, else its sub-tags
 * text, mixed with #PCDATA when the tag also has text, else (#PCDATA) for a tag with text, else
 * EMPTY. An attribute with options gets those as
 * its enumerated values; it is #REQUIRED when required, else its default value, else #IMPLIED.
 */
public class DTDGenerator extends DTDGeneration
{
  public DTDGenerator( URL url, PrintWriter out ) throws SAXException, IOException, InstantiationException
  {
    super( url );
    Iterator iterator = tags.values().iterator();
    while ( iterator.hasNext() )
    {
      writeTag( (TagDefinition) iterator.next(), out );
    }
    out.close();
  }

  protected void writeTag( TagDefinition tag, PrintWriter out )
  {
    if ( tag.getDescription() != null )
    {
      out.println( "<!-- " + toComment( tag.getDescription() ) + " -->" );
    }
    out.println( "<!ELEMENT " + tag.getName() + " " + getContentModel( tag ) + ">" );

    if ( !tag.getAttributes().isEmpty() )
    {
      out.println( "<!ATTLIST " + tag.getName() );
      Iterator iterator = tag.getAttributes().values().iterator();
      while ( iterator.hasNext() )
      {
        TagAttribute attribute = (TagAttribute) iterator.next();
        out.println( "\t" + attribute.name + " " + getType( attribute ) + " " + getDefault( attribute ) );
      }
      out.println( ">" );
    }
    out.println();
  }

  protected String getContentModel( TagDefinition tag )
  {
    if ( tag.getDTD() != null )
    {
      return tag.getDTD();
    }
    String subTags = tag.getSubTagText();
    boolean text = tag.getSingleTextDefinition() != null;
    if ( subTags == null )
    {
      return text ? "(#PCDATA)" : "EMPTY";
    }
    if ( !text )
    {
      return subTags.trim().startsWith( "(" ) ? subTags.trim() : "(" + subTags.trim() + ")";
    }
    // Text and sub-tags together can only be declared as mixed content, which drops the order and
    // counts.
    StringBuffer mixed = new StringBuffer( "(#PCDATA" );
    StringTokenizer tokenizer = new StringTokenizer( subTags, ", ?()|*+" );
    while ( tokenizer.hasMoreTokens() )
    {
      mixed.append( " | " ).append( tokenizer.nextToken() );
    }
    return mixed.append( ")*" ).toString();
  }

  /**
   * Options may be separated by '|', ',' or blanks: "a|b", "a, b" and "a b" all give (a|b).
   */
  protected String getType( TagAttribute attribute )
  {
    if ( attribute.options == null )
    {
      return "CDATA";
    }
    StringBuffer type = new StringBuffer( "(" );
    StringTokenizer tokenizer = new StringTokenizer( attribute.options, "|, \t" );
    while ( tokenizer.hasMoreTokens() )
    {
      type.append( tokenizer.nextToken() );
      if ( tokenizer.hasMoreTokens() )
      {
        type.append( '|' );
      }
    }
    return type.append( ')' ).toString();
  }

  protected String getDefault( TagAttribute attribute )
  {
    if ( attribute.required )
    {
      return "#REQUIRED";
    }
    return attribute.defaultValue != null ? "\"" + toLiteral( attribute.defaultValue ) + "\"" : "#IMPLIED";
  }

  /**
   * Character references for the characters that cannot stand as they are in a quoted default value.
   */
  private static String toLiteral( String value )
  {
    return value.replace( "&", "&#38;" ).replace( "\"", "&#34;" ).replace( "%", "&#37;" ).replace( "<", "&#60;" );
  }

  /**
   * One line, and no "--", which would end the comment early.
   */
  private static String toComment( String text )
  {
    text = text.replace( '\n', ' ' ).replace( '\r', ' ' ).replace( '\t', ' ' );
    while ( text.indexOf( "--" ) >= 0 )
    {
      text = text.replace( "--", "- -" );
    }
    return text;
  }
}
