/*
 * Base for web component descriptors that carry a class name, an icon and init parameters.
 * Parameters and their descriptions live in two Properties objects created on first write, which
 * lets the read methods answer 0, null or an empty iterator without allocating. parseInitParameter
 * fills both from an init-param element, writeInitParams writes them back as init-param elements,
 * and the PropertyContainer methods expose the parameters by name.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.PropertyContainer;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class WebComponentDescriptor extends AbstractDescribable
  implements XMLizable, PropertyContainer
{
  private String     className = null;
  private IconDescriptor icon;
  /**
   * Null until first written; hasInitParameters, getPropertyCount, getPropertyNames and
   * getProperty test for null directly instead of calling getInitParameters, so reading never
   * creates it.
   */
  private Properties parameters = null;
  /**
   * Keyed by parameter name; an entry exists only for parameters whose init-param element carried
   * a description.
   */
  private Properties parameterDescriptions = null;

  public void setClassName (String className)
  {
    this.className = className;
  }

  public String getClassName ()
  {
    return className;
  }

  public void setIcon (IconDescriptor icon)
  {
    this.icon = icon;
  }

  public IconDescriptor getIcon ()
  {
    return icon;
  }

  /**
   * Creates the map on first call, so callers may put into the returned object and the change is
   * kept.
   */
  public Properties getInitParameters ()
  {
    if (parameters == null)
      parameters = new Properties ();

    return parameters;
  }

  public boolean hasInitParameters ()
  {
    return (parameters != null && !parameters.isEmpty ());
  }

  public int getPropertyCount ()
  {
    return parameters == null ? 0 : parameters.size ();
  }

  public Iterator getPropertyNames ()
  {
    return parameters == null ? Collections.EMPTY_LIST.iterator () :
      parameters.keySet ().iterator ();
  }

  public String getProperty (final String name)
  {
    return parameters == null ? null : parameters.getProperty (name);
  }

  public void setProperty (final String name, final String value)
  {
    getInitParameters ().setProperty (name, value);
    firePropertyChangeEvent ("properties", value, value);
  }

  public void writeInitParams (final PrintWriter out, final String indention)
  {
    if (hasInitParameters ())
      for (final Iterator iterator = getInitParameters ().entrySet ().iterator ();
           iterator.hasNext ();)
      {
        final Map.Entry entry = (Map.Entry) iterator.next ();
        // getInitParamDescriptions creates the description map here if absent; a missing entry
        // yields null and the description element is left out.
        final String description = getInitParamDescriptions ().getProperty
          (entry.getKey ().toString ());

        out.println (indention + "<init-param>");
        out.println (indention + "\t<param-name>" +
          XMLUtils.encode (entry.getKey ().toString ()) +
          "</param-name>");
        out.println (indention + "\t<param-value>" +
          XMLUtils.encode (entry.getValue ().toString ()) +
          "</param-value>");

        if (description != null)
          out.println (indention + "\t<description>" +
            XMLUtils.encode (description) + "</description>");

        out.println (indention + "</init-param>");
      }
  }

  public void remove (final String name)
  {
    getInitParameters ().remove (name);
    firePropertyChangeEvent ("properties", name, null);
  }

  public void addInitParameter (final String name, final String value)
  {
    getInitParameters ().put (name, value);
    firePropertyChangeEvent ("initParameters", null, name);
  }

  /**
   * Reads one init-param element. Children whose node names start with "#", such as text and
   * comments, are skipped; any other element besides param-name, param-value and description, or a
   * second copy of one, aborts with InstantiationException.
   */
  protected void parseInitParameter (final Node node,
                                     final URL url,
                                     final boolean relative)
    throws InstantiationException
  {
    final NodeList nodes = node.getChildNodes ();
    String paramName = null;
    String paramValue = null;
    String paramDescription = null;

    for (int i = 0; i < nodes.getLength (); ++i)
    {
      final String name = nodes.item (i).getNodeName ();

      if (name.startsWith ("#"))
        continue;

      if (name.equals ("param-name"))
      {
        if (paramName != null)
          throw new InstantiationException
            ("Duplicate param-name subtag in init-param tag");

        paramName = XMLUtils.getStringValue (nodes.item (i));
      }
      else
      if (name.equals ("param-value"))
      {
        if (paramValue != null)
          throw new InstantiationException
            ("Duplicate param-value subtag in init-param tag");

        paramValue = XMLUtils.getStringValue (nodes.item (i));
      }
      else
      if (name.equals ("description"))
      {
        if (paramDescription != null)
          throw new InstantiationException
            ("Duplicate description subtag in init-param tag");

        paramDescription = XMLUtils.getStringValue (nodes.item (i));
      }
      else
        throw new InstantiationException ("Unknown init-param subtag: " + name);
    }

    // When relative, the value is resolved against url by ConfigUtils.getURL; a file URL becomes a
    // canonical file path where possible, and any other protocol becomes its external URL form.
    // Any exception leaves the value as written.
    if (relative && paramValue != null)
    {
      try
      {
        final URL paramURL = ConfigUtils.getURL (url, paramValue);

        if (paramURL.getProtocol ().equalsIgnoreCase ("file"))
        {
          File file = new File (paramURL.getFile ());

          try
          {
            file = file.getCanonicalFile ();
          } catch (IOException e) {}

          paramValue = file.getPath ();
        }
        else
          paramValue = paramURL.toExternalForm ();
      } catch (Exception e) {}
    }

    // An init-param missing its name or value is dropped without error, and its description with
    // it.
    if (paramName != null && paramValue != null)
    {
      getInitParameters ().put (paramName, paramValue);

      if (paramDescription != null)
        getInitParamDescriptions ().put (paramName, paramDescription);
    }
  }

  public Set getKnownKeys ()
  {
    // Returns a new empty set on each call, so callers may change it without touching this
    // descriptor.
    return new HashSet ();
  }

  private Properties getInitParamDescriptions ()
  {
    if (parameterDescriptions == null)
      parameterDescriptions = new Properties ();

    return parameterDescriptions;
  }
}
