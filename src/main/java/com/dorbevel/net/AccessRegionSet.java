/*
 * Turns an access-mask DOM element into an ordered list of allow or deny rules and then answers
 * whether an address is allowed. getSet builds the list in document order, allow tests the rules
 * in that order, and writeXML writes them back in the same order, using the ip and netmask text as
 * given.
 */
package com.dorbevel.net;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The address mask of an access-mask element:
 * <pre>
 * &lt;access-mask default="deny"&gt;
 *   &lt;host-access domain="example.com" mode="allow" /&gt;
 *   &lt;ip-access ip="127.0.0.0" netmask="255.0.0.0" mode="allow" /&gt;
 * &lt;/access-mask&gt;
 * </pre>
 * The first rule that matches an address decides; an address no rule matches gets the default,
 * which is allow when the attribute is absent. A domain matches the host name itself and every
 * name ending in "." and the domain. An ip-access without netmask matches that address alone.
 */
public class AccessRegionSet
{
  /**
   * getSet overwrites this only when the default attribute is present.
   */
  private boolean allowByDefault = true;
  /**
   * Region objects in document order; this order decides which rule wins.
   */
  private final List regions = new ArrayList();

  public static AccessRegionSet getSet( Node node ) throws InstantiationException, UnknownHostException
  {
    AccessRegionSet set = new AccessRegionSet();
    String defaultMode = XMLUtils.getNodeAttribute( node, "default" );
    if ( defaultMode != null )
    {
      set.allowByDefault = parseMode( defaultMode );
    }

    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String name = child.getNodeName();
      // DOM names such as #text and #comment start with '#', so whitespace and comments between
      // tags are skipped and only elements become rules.
      if ( name.startsWith( "#" ) )
      {
        continue;
      }
      Region region = new Region();
      // The mode is parsed before the tag name is checked, so a missing or bad mode throws even on
      // an unknown tag.
      region.allow = parseMode( XMLUtils.getNodeAttribute( child, "mode" ) );
      if ( name.equals( "host-access" ) )
      {
        region.domain = XMLUtils.getNodeAttribute( child, "domain" );
        if ( region.domain == null )
        {
          throw new InstantiationException( "host-access tag without domain attribute" );
        }
      }
      else if ( name.equals( "ip-access" ) )
      {
        String ip = XMLUtils.getNodeAttribute( child, "ip" );
        if ( ip == null )
        {
          throw new InstantiationException( "ip-access tag without ip attribute" );
        }
        region.ipText = ip;
        // getByName takes a literal address or resolves a host name, hence UnknownHostException;
        // the bytes are 4 for IPv4 and 16 for IPv6.
        region.ip = InetAddress.getByName( ip ).getAddress();
        String netmask = XMLUtils.getNodeAttribute( child, "netmask" );
        region.netmask = netmask;
        // Without a netmask, mask stays null and matches compares every byte exactly.
        region.mask = netmask == null ? null : InetAddress.getByName( netmask ).getAddress();
      }
      else
      {
        throw new InstantiationException( "Unknown access-mask subtag: " + name );
      }
      set.regions.add( region );
    }
    return set;
  }

  /**
   * Case-sensitive: "Allow" throws, and a missing attribute shows up in the message as 'null'.
   */
  private static boolean parseMode( String mode ) throws InstantiationException
  {
    if ( "allow".equals( mode ) )
    {
      return true;
    }
    if ( "deny".equals( mode ) )
    {
      return false;
    }
    throw new InstantiationException( "Access mode must be 'allow' or 'deny', not '" + mode + "'" );
  }

  public boolean allow( InetAddress address )
  {
    for ( int i = 0; i < regions.size(); i++ )
    {
      Region region = (Region) regions.get( i );
      if ( region.matches( address ) )
      {
        return region.allow;
      }
    }
    return allowByDefault;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<access-mask default=\"" + ( allowByDefault ? "allow" : "deny" ) + "\">" );
    for ( int i = 0; i < regions.size(); i++ )
    {
      Region region = (Region) regions.get( i );
      // The shared suffix also closes the element with "/>", for both tag kinds.
      String mode = " mode=\"" + ( region.allow ? "allow" : "deny" ) + "\" />";
      if ( region.domain != null )
      {
        out.println( indention + "\t<host-access domain=\"" + XMLUtils.encode( region.domain ) + "\"" + mode );
      }
      else
      {
        out.println( indention + "\t<ip-access ip=\"" + region.ipText + "\""
                     + ( region.netmask == null ? "" : " netmask=\"" + region.netmask + "\"" ) + mode );
      }
    }
    out.println( indention + "</access-mask>" );
  }

  /**
   * One rule: domain is set for host-access, while ip, ipText and optionally mask and netmask are
   * set for ip-access.
   */
  private static class Region
  {
    boolean allow;
    String domain;
    String ipText;
    byte[] ip;
    String netmask;
    byte[] mask;

    boolean matches( InetAddress address )
    {
      if ( domain != null )
      {
        // When reverse lookup fails, getHostName returns the address text, which then matches no
        // domain.
        String host = address.getHostName();
        return host.equalsIgnoreCase( domain ) || host.toLowerCase().endsWith( "." + domain.toLowerCase() );
      }
      byte[] bytes = address.getAddress();
      // An IPv4 rule never matches an IPv6 address, or the reverse, because the byte counts
      // differ.
      if ( bytes.length != ip.length )
      {
        return false;
      }
      for ( int i = 0; i < bytes.length; i++ )
      {
        int m = mask == null || i >= mask.length ? 0xFF : mask[i] & 0xFF;
        if ( ( bytes[i] & m ) != ( ip[i] & m ) )
        {
          return false;
        }
      }
      return true;
    }
  }
}
