/*
 * Base class for named JMS destinations. A destination can be built from a name alone, from a name
 * with one location and a file (a form marked special), or from an XML node or a map holding name,
 * location, persistence-file and description. Equality and hashing use only the name, and merge
 * combines same-named definitions by uniting their locations and reconciling their persistence
 * files. writeXML emits one element per location but skips special destinations, which only toXML
 * writes.
 */
package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;

import org.w3c.dom.Node;

public class DorbevelDestination
    implements Serializable, Destination, XMLizable
{

  protected DorbevelDestination(String name) {
    JMSUtils.checkNull("DorbevelDestination", "name", name);
    m_name      = name;
    m_desc      = null;
    m_rfile = null;
    m_file = null;
    m_isSpecial = false;
  }
  /**
   * Destinations built this way are flagged special, so the public writeXML omits them, and the
   * file is stored unresolved as both relative and absolute path.
   */
  protected DorbevelDestination(String name, String loc, String file) {
    m_name      = name;
    m_desc      = null;
    m_rfile = file;
    m_file = file;
    m_isSpecial = true;
    m_locs.add(loc);
  }
  protected DorbevelDestination(Node parent, URL url)
     throws InstantiationException {
    this(makeMap(parent), url);
  }
  protected DorbevelDestination(Map info, URL url)
     throws InstantiationException {
    m_name = (String)info.get(NAME);
    JMSUtils.noNull(info, NAME, m_name);
    String loc = (String)info.get(LOCATION);
    JMSUtils.noNull(info, LOCATION, loc);
    m_locs.add(loc);
    m_desc = (String)info.get(DESCRIPTION);
    m_rfile = (String)info.get(PERSISTENCE);
    // m_rfile keeps the configured path for XML output, while m_file holds it resolved against the
    // URL for use.
    m_file = JMSUtils. getAbsolutePath(m_rfile, url);
    m_isSpecial = false;
  }
  /**
   * Any DorbevelDestination with the same name is equal, whatever its subclass, consistent with
   * hashCode using only the name.
   */
  public boolean equals(Object obj) {
    return (obj == null ? false :
        ((obj instanceof DorbevelDestination) ?
          ((DorbevelDestination)obj).getName().equals(m_name) :
          false));
  }
  public int hashCode() {
    return m_name.hashCode();
  }
  public String toString() {
    return JMSUtils.pp(this) + "[" + m_name + "]";
  }
  public String toXML() {
    StringWriter sw = null;
    PrintWriter pw = null;
    try {
      sw = new StringWriter();
      pw = new PrintWriter(sw, true);
      // Synchronized because merge can change locations and file fields while the XML is being
      // written.
      synchronized (this) {
        writeXML(pw, "", true);
      }
      pw.flush();
      sw.flush();
      return sw.toString();
    } catch (Throwable t) {
      JMSUtils.warn("toXML", t);
      // Any failure yields an empty string after logging, never an exception.
      return "";
    } finally {
      JMSUtils.closeIt(pw);
      JMSUtils.closeIt(sw);
    }
  }
  public final synchronized void writeXML(PrintWriter out, String indent)
     throws IOException {
    writeXML(out, indent, false);
  }
  private void writeXML(PrintWriter out, String indent, boolean doSpecial)
     throws IOException {

    // With two locations, two elements are written, each repeating the name and persistence file
    // with a different location.
    if (m_isSpecial && !doSpecial) return;
    Iterator iter = m_locs.iterator();
    while (iter.hasNext()) {
      out.println(indent + "<" + prefix());
      JMSUtils.encode(out, indent, NAME, m_name);
      JMSUtils.encode(out, indent, LOCATION, (String)iter.next());
      if (!JMSUtils.isNull(m_rfile))
        JMSUtils.encode(out, indent, PERSISTENCE, m_rfile);
      out.println(indent + ">");
      if (!JMSUtils.isNull(m_desc))
        out.println(indent + "    <" + DESCRIPTION +
            ">" + XMLUtils.encode(getDescription()) + "</" + DESCRIPTION + ">");
      out.println(indent + "</" + prefix() + ">");
    }
  }
  final String getName() {
    // package-scope
    return m_name;
  }
  /**
   * Returns the live set, so changes by callers affect this destination.
   */
  final Set getLocations() {
    // package-scope
    return m_locs;
  }
  final String getDescription() {
    // package-scope
    return m_desc;
  }
  final String getPersistenceFile() {
    // package-scope
    return m_file;
  }
  /**
   * Only a configured file is re-resolved against the new URL; without one the absolute path stays
   * as it is.
   */
  final void setPersistenceURL(URL newurl)
    throws InstantiationException {
    if (!JMSUtils.isNull(m_rfile))
      m_file = JMSUtils.getAbsolutePath(m_rfile, newurl);
  }
  static void checkDestination(Destination d)
     throws InvalidDestinationException {
    // Null passes; any other object must be one of the four provider destination types or an
    // InvalidDestinationException is thrown.
    if ((d != null) &&
        !(d instanceof DorbevelQueue) &&
        !(d instanceof DorbevelTopic) &&
        !(d instanceof DorbevelTemporaryQueue) &&
        !(d instanceof DorbevelTemporaryTopic))
      throw new InvalidDestinationException(ErrorCodes.getMessage(
          ErrorCodes.INVALID_DESTINATION_TYPE, d, JMSUtils.getType(d)));
  }
  final synchronized void merge(DorbevelDestination d)
     throws InstantiationException {

    if (!m_name.equals(d.m_name))
      JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.DESTINATION_NAME_MISMATCH, this, d.m_name));

    // add the other destination's locations
    m_locs.addAll(d.m_locs);

    // If this has no file, the other's relative and absolute paths are adopted; if only the other
    // lacks one, this keeps its own; two different non-null files, such as a.xml and b.xml, are
    // rejected.
    if (JMSUtils.isNull(m_rfile)) {
      m_rfile = d.m_rfile;
      m_file = d.m_file;
    } else if (!JMSUtils.isNull(m_rfile) &&
        !JMSUtils.isNull(d.m_rfile) &&
          !m_rfile.equals(d.m_rfile))
      JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.DESTINATION_FILE_MISMATCH, this,
            m_rfile, d.m_rfile));
  }
  private static Map makeMap(Node parent) {
    Map map = new HashMap();
    map.put(NAME, JMSUtils.get(parent, NAME, null));
    map.put(LOCATION, JMSUtils.get(parent, LOCATION, null));
    map.put(PERSISTENCE, JMSUtils.get(parent, PERSISTENCE, null));
    // Name, location and file are read with JMSUtils.get defaulting to null, and the description
    // from a child node's value.
    map.put(DESCRIPTION, XMLUtils.getSubnodeValue(parent, DESCRIPTION));
    return map;
  }
  private String prefix() {
    // The element tag is the lowercased JMSUtils.pp name of the runtime class.
    return JMSUtils.pp(this).toLowerCase();
  }

  private final String m_name;
  private final String m_desc;
  private final boolean m_isSpecial;
  /**
   * Set of location strings; duplicates from merged definitions collapse into one entry.
   */
  private final Set m_locs = new HashSet();
  private String m_rfile = null;
  private String m_file = null;

  static final long serialVersionUID = 4534439564919779477L;

  public final static String NAME = "name";
  public final static String LOCATION = "location";
  public final static String DESCRIPTION = "description";
  public final static String PERSISTENCE = "persistence-file";
}
