/*
 * Reads an icon element into two optional image paths and writes them back as the same element;
 * the constructor fills the fields from the DOM children, and writeXML emits only the paths that
 * were found.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * The icon of a descriptor part: &lt;icon&gt;&lt;small-icon&gt;path&lt;/small-icon&gt;
 * &lt;large-icon&gt;path&lt;/large-icon&gt;&lt;/icon&gt;, each path naming an image in the module.
 */
public class IconDescriptor
  implements XMLizable
{
  /**
   * Stays null when the subtag is absent; a repeated subtag overwrites the earlier value.
   */
  private String smallIcon;
  private String largeIcon;

  public IconDescriptor( Node icon )
    throws InstantiationException
  {
    for ( Node child = icon.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      // DOM gives text, comment and CDATA nodes names such as #text, so whitespace between subtags
      // is skipped rather than rejected.
      if ( tag.startsWith( "#" ) )
        continue;
      else if ( tag.equals( "small-icon" ) )
        smallIcon = XMLUtils.getStringValue( child );
      else if ( tag.equals( "large-icon" ) )
        largeIcon = XMLUtils.getStringValue( child );
      else
        throw new InstantiationException( "Unknown icon subtag: " + tag );
    }
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<icon>" );
    // A null path is left out, so an icon without subtags is written as an empty icon element.
    if ( smallIcon != null )
      out.println( indention + "\t<small-icon>" + XMLUtils.encode( smallIcon ) + "</small-icon>" );
    if ( largeIcon != null )
      out.println( indention + "\t<large-icon>" + XMLUtils.encode( largeIcon ) + "</large-icon>" );
    out.println( indention + "</icon>" );
  }
}
