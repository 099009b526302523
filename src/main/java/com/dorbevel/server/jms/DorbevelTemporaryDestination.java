/*
 * Represents a temporary JMS destination identified by a name, an owning connection ID and a
 * domain. The constructor that takes a connection registers the instance in a static name-keyed
 * map and keeps weak references to that connection and to attached readers. Instances built from a
 * bare connection ID, or deserialized, have no such state, so delete looks up the registered
 * instance and delegates to it. purgeConnection drops every registered entry belonging to a given
 * connection ID.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

public class DorbevelTemporaryDestination
  implements Serializable, Destination
{
  protected DorbevelTemporaryDestination (String name, String connID, int domain)
  {
    m_name = name;
    m_connID = connID;
    m_domain = domain;
    
  }
  
  protected DorbevelTemporaryDestination (String name, DorbevelConnection conn, int domain)
  {
    m_name = name;
    m_connID = conn.getID ();
    m_domain = domain;
    
    // Held weakly so this destination does not keep a closed connection alive; a cleared reference
    // makes delete fail.
    m_conn = new WeakReference (conn);
    m_readers = new HashSet ();
    
    // A later destination with the same name replaces this entry.
    s_map.put (m_name, this);
    
  }
  /**
   * Only the name counts, so a deserialized copy equals its registered, connection-bound instance.
   */
  public boolean equals (Object obj)
  {
    if (obj == null)
      return false;
      
    if (obj instanceof DorbevelTemporaryDestination)
      return ((DorbevelTemporaryDestination)obj).m_name.equals (m_name);
    else
      return false;
  }
  public int hashCode ()
  {
    return m_name.hashCode ();
  }
  public String toString ()
  {
    String c = JMSUtils.isNull (m_connID) ? "" : new StringBuffer ().append (",").append (m_connID).toString ();
    return new StringBuffer ()
      .append (JMSUtils.pp (this)).append ("[")
      .append (m_name).append (c).append (",")
      .append (JMSUtils.pp (m_domain)).append ("]")
      .toString ();
      
  }
  
  public final synchronized void delete ()
    throws JMSException
  {
    if (m_conn == null || m_readers == null)
    {
      // not the connection-bound instance: delegate to the registered original
      DorbevelTemporaryDestination orig = (DorbevelTemporaryDestination)s_map.get (m_name);
      
      if (orig == null || orig.m_conn == null || orig.m_readers == null)
        JMSUtils.toJMSException (ErrorCodes.getMessage (ErrorCodes.DELETE_REMOTE, this));
        
      orig.delete ();
    }
    else
    {
      JMSUtils.sync (m_readers);
      if (m_readers.size () > 0)
        JMSUtils.toJMSException (ErrorCodes.getMessage (ErrorCodes.TEMPORARY_IN_USE, this));
        
      // Checked after the reader test, so an in-use destination is reported before a closed
      // connection.
      DorbevelConnection conn = (DorbevelConnection)m_conn.get ();
      if (conn == null || conn.isClosed ())
        throw new InvalidDestinationException (ErrorCodes.getMessage (ErrorCodes.TEMPORARY_CLOSED, this));
        
      // The server deletion runs first; if it throws, the map entry is kept.
      conn.getServer ().deleteTemporary (m_name);
      
      s_map.remove (m_name);
    }
  }
  
  final void assertConnection (String connID)
    throws InvalidDestinationException
  {
    // Throws when connID is null or differs from the owning connection's ID.
    if (!m_connID.equals (connID))
      throw new InvalidDestinationException (ErrorCodes.getMessage (ErrorCodes.INVALID_CONNECTION, this, connID));
  }
  
  final synchronized void attach (JMSObject reader)
  {
    m_readers.add (new WeakReference (reader));
  }
  
  final String getName ()
  {
    return m_name;
  }
  
  final String getConnectionID ()
  {
    return m_connID;
  }
  
  final int getDomain ()
  {
    return m_domain;
  }
  
  static void purgeConnection (String connID)
  {
    // Iterating a synchronized map's entry set requires holding the map's lock, or concurrent puts
    // could corrupt the walk.
    synchronized (s_map)
    {
      Iterator iter = s_map.entrySet ().iterator ();
      while (iter.hasNext ())
      {
        Map.Entry entry = (Map.Entry)iter.next ();
        DorbevelTemporaryDestination td = (DorbevelTemporaryDestination)entry.getValue ();
        if (td.m_connID.equals (connID))
        {
          iter.remove ();
        }
      }
    }
  }
  
  private final String m_name;
  private final String m_connID;
  private final int m_domain;
  
  
  /**
   * Transient, so both fields are null after deserialization, which is how delete recognises a
   * copy.
   */
  private transient WeakReference m_conn = null;
  private transient Set m_readers = null;
  
  private static final Map s_map = Collections.synchronizedMap (new HashMap ());
  
  static final long serialVersionUID = 2609554313067510663L;
}
