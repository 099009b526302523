/*
 * Holds one web resource collection from a deployment descriptor: its URL patterns, HTTP methods,
 * name and description. The DOM constructor reads the child elements into these fields, and
 * writeXML writes them back in the same element shape, so a parsed collection can be written out
 * again. addURLPattern and removeURLPattern fire property change events named "urlPatterns", which
 * the constructor also triggers for each pattern it reads.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceCollection extends AbstractDescribable
  implements XMLizable
{
  public final static int METHOD_GET = 1;
  public final static int METHOD_POST = 2;
  public final static int METHOD_PUT = 4;
  public final static int METHOD_DELETE = 8;
  public final static int METHOD_ALL = 16;

  protected List urlPatterns = new ArrayList ();
  /**
   * Keyed by the upper-cased method name, with the text as written as the value, so "get" and
   * "GET" share one entry and the later one is kept; an empty map means every method.
   */
  protected HashMap methods = new HashMap();

  public ResourceCollection ()
  {
  }

  public ResourceCollection (final Node parent)
  {
    NodeList list = parent.getChildNodes ();

    if (list != null)
      for (int i = 0; i < list.getLength (); ++i)
      {
        final Node node = list.item (i);
        final String name = node.getNodeName ();

        if (name.equals ("web-resource-name"))
          setName (XMLUtils.getStringValue (node));
        else
        if (name.equals ("url-pattern"))
        {
          String urlPattern = XMLUtils.getStringValue (node);

          if (urlPattern != null)
          {
            if (!urlPattern.startsWith ("/") &&
                !urlPattern.startsWith ("*."))
            {
              urlPattern = "/" + urlPattern;
            }

            addURLPattern (urlPattern);
          }
        }
        else
        if (name.equals ("description"))
          setDescription (XMLUtils.getStringValue (node));
        else
        if (name.equals ("http-method"))
        {
          String value = XMLUtils.getStringValue (node);

          // A "*" entry adds nothing, since an empty map already stands for all methods and
          // writeXML writes it back as "*".
          if (value != null && !value.equals ("*"))
            methods.put (value.toUpperCase (), value);
        }
      }

    if (getName () == null)
      setName ("Unnamed");
  }

  public HashMap getMethodMask ()
  {
    return methods;
  }

  public void setMethodMask (final HashMap mask)
  {
    // Merges into the current entries instead of replacing them, so keys absent from mask stay.
    methods.putAll (mask);
  }

  public List getURLPatterns ()
  {
    return urlPatterns;
  }

  public void writeXML (final PrintWriter out, final String indention)
    throws IOException
  {
    out.println (indention + "<web-resource-collection>");

    // send name first
    if (getName () != null)
      out.println (indention + "\t<web-resource-name>" +
        XMLUtils.encode (getName ()) + "</web-resource-name>");

    if (getDescription () != null)
      out.println (indention + "\t<description>" +
        XMLUtils.encode (getDescription ()) + "</description>");

    if (urlPatterns != null)
      XMLUtils.writeStrings (urlPatterns, "url-pattern", out, indention + "\t");

    if (methods.isEmpty ())
      out.println (indention + "\t<http-method>*</http-method>");
    else
    {
      final Collection c = methods.values ();

      for (final Iterator itr = c.iterator (); itr.hasNext ();)
        out.println (indention + "\t<http-method>" + itr.next () +
          "</http-method>");
    }

    out.println (indention + "</web-resource-collection>");
  }

  public void removeURLPattern (final int pos)
  {
    // List.remove runs first, so a bad index throws IndexOutOfBoundsException before any event
    // fires; the removed pattern becomes the event's old value.
    firePropertyChangeEvent ("urlPatterns", urlPatterns.remove (pos), null);
  }

  public void addURLPattern (final String pattern)
  {
    urlPatterns.add (pattern);
    firePropertyChangeEvent ("urlPatterns", null, pattern);
  }
}
