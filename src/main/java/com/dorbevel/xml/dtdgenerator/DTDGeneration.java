package com.dorbevel.xml.dtdgenerator;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A tag tree read from a definition file: every element under the document element defines one
 * tag, in the form TagDefinition reads. The first one defined is the root. Once all are read,
 * each tag's sub-tags are linked by name.
 */
public class DTDGeneration
{
  /**
   * By name, in definition order; a repeated name replaces the earlier definition.
   */
  protected Map tags = new LinkedHashMap();
  protected TagDefinition rootTag;

  public DTDGeneration( URL url ) throws SAXException, IOException, InstantiationException
  {
    NodeList list = XMLUtils.getDocument( url, null ).getDocumentElement().getChildNodes();
    for ( int i = 0; i < list.getLength(); i++ )
    {
      Node node = list.item( i );
      if ( node.getNodeType() != Node.ELEMENT_NODE )
      {
        continue;
      }
      TagDefinition tag = new TagDefinition( node );
      if ( rootTag == null )
      {
        rootTag = tag;
      }
      tags.put( tag.getName(), tag );
    }
    if ( rootTag == null )
    {
      throw new InstantiationException( "No tag definitions in " + url );
    }
    rootTag = (TagDefinition) tags.get( rootTag.getName() );

    Iterator iterator = tags.values().iterator();
    while ( iterator.hasNext() )
    {
      ( (TagDefinition) iterator.next() ).linkSubTags( tags );
    }
  }

  public TagDefinition getRootTag()
  {
    return rootTag;
  }
}
