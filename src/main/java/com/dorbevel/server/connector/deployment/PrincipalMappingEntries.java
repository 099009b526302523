package com.dorbevel.server.connector.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The user and password a resource adapter signs on with for each caller, read from the text of a
 * &lt;principal-mapping-entries&gt; element of the adapter's deployment settings:
 * <pre>
 * &lt;principal-mapping-entries&gt;
 *   &lt;default-mapping&gt;&lt;res-user/&gt;&lt;res-password/&gt;&lt;/default-mapping&gt;
 *   &lt;principal-mapping-entry&gt;
 *     &lt;initiating-user/&gt;&lt;res-user/&gt;&lt;res-password/&gt;
 *   &lt;/principal-mapping-entry&gt;
 * &lt;/principal-mapping-entries&gt;
 * </pre>
 */
public class PrincipalMappingEntries
{
  private Map entries = new HashMap();
  private Entry defaultEntry;

  public PrincipalMappingEntries( String xml )
    throws InstantiationException
  {
    if ( xml == null )
      throw new InstantiationException( "No principal-mapping-entries given" );

    Node root;
    try
    {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) ).getDocumentElement();
    }
    catch ( ParserConfigurationException | SAXException | IOException e )
    {
      throw new InstantiationException( "Error parsing principal-mapping-entries: " + e.getMessage() );
    }

    for ( Node child = root.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) || tag.equals( "description" ) )
        continue;
      else if ( tag.equals( "default-mapping" ) )
        defaultEntry = new Entry( child );
      else if ( tag.equals( "principal-mapping-entry" ) )
      {
        String user = XMLUtils.getSubnodeValue( child, "initiating-user" );
        if ( user == null )
          throw new InstantiationException( "<principal-mapping-entry> without <initiating-user>" );
        entries.put( user, new Entry( child ) );
      }
      else
        throw new InstantiationException( "Unknown principal-mapping-entries subtag: " + tag );
    }
  }

  /**
   * The entry of the caller named user; the default mapping when the caller has none (or is not
   * known); null when there is no default either.
   */
  public Entry getResourceEntry( String user )
  {
    Entry entry = user == null ? null : (Entry) entries.get( user );
    return entry == null ? defaultEntry : entry;
  }

  /**
   * A resource user and its password.
   */
  public static class Entry
  {
    private String user;
    private String password;

    Entry( Node node )
    {
      user = XMLUtils.getSubnodeValue( node, "res-user" );
      password = XMLUtils.getSubnodeValue( node, "res-password" );
    }

    public String getUser()
    {
      return user;
    }

    public String getPassword()
    {
      return password;
    }
  }
}
