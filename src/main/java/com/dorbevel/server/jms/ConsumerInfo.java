/*
 * Records one consumer registered on a server destination: its destination, subscription name,
 * parsed selector, noLocal flag, client and connection IDs, a process-wide sequence count and a
 * generated id. A consumer is durable when its destination is a Topic and its name passes
 * JMSUtils.isNull as non-null. Static maps index every registered consumer by count, and durable
 * ones also by clientID and then name. Durable consumers can also be rendered as XML and publish
 * JMSStats state, including an isActive value that follows open and close. The shared maps are
 * reached only through static synchronized methods.
 */
package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;

public final class ConsumerInfo implements Serializable
{
  //===========================================================================
  // INSTANCE CREATION
  //===========================================================================

  ConsumerInfo(ServerDestination sdest, String name, String selector,
               boolean noLocal, String clientID, String connID)
    throws JMSException
  {
    // Registration in the static maps happens before the destination is told about the consumer,
    // so a CONSUMER_EXISTS report from addMap comes before sdest.addConsumer runs.
    this(sdest.getDestination(), name, selector, noLocal, clientID, connID,
         JMSUtils.newID("ServerConsumer"));
    addMap(this);
    sdest.addConsumer(this);
  }

  private ConsumerInfo(Destination dest, String name, String selector,
                       boolean noLocal, String clientID, String connID,
                       String id)
    throws JMSException
  {
    // The cast fails with ClassCastException for a Destination that is not Serializable.
    m_dest       = (Serializable)dest;
    m_name       = name;
    m_selector   = MessageSelector.getSelector(selector);
    m_noLocal    = noLocal;
    // Example: a Topic with name "orders" is durable, and if nextCount returns 3, m_dmsName
    // becomes "/JMS/DurableSubscriber.3"; a Queue with the same name, or a Topic with no name, is
    // not durable and gets no stats name.
    m_isDurable  = ((m_dest instanceof Topic) && !(JMSUtils.isNull(m_name)));
    m_clientID   = clientID;
    m_connID     = connID;
    m_count      = nextCount();
    m_id         = id;
    m_dmsName    = (m_isDurable
                    ? ("/JMS/DurableSubscriber."+m_count)
                    : null);
  }

  //===========================================================================
  // OBJECT METHODS
  //===========================================================================

  public boolean equals(Object obj)
  {
    // Equality is decided by the private isSame, which compares by id for non-durable consumers
    // and by the subscription fields for durable ones.
    return ((obj == null) ? false
                          : ((obj instanceof ConsumerInfo)
                             ? isSame((ConsumerInfo)obj) : false));
  }

  public int hashCode()
  {
    // Matches isSame: non-durable consumers hash by id, durable ones by name and clientID, both of
    // which isSame compares, so equal objects hash alike.
    if (!isDurable())
      return m_id.hashCode();
    return 31 * m_name.hashCode()
           + ((m_clientID == null) ? 0 : m_clientID.hashCode());
  }

  public String toString()
  {
    return "ConsumerInfo["+
           "destination="+m_dest+
           ",name="+m_name+
           ",selector="+m_selector+
           ",noLocal="+m_noLocal+
           ",clientID="+m_clientID+
           ",connection="+m_connID+
           ",count="+m_count+
           ",id="+m_id+
           "]";
  }

  public String toXML()
  {
    // Non-durable consumers produce the empty string, so a caller that joins the XML of all
    // consumers simply skips them.
    if (!m_isDurable)
      return "";
    StringWriter sw = null;
    PrintWriter  pw = null;
    try {
      sw = new StringWriter();
      pw = new PrintWriter(sw, true);
      pw.println("<durable-consumer");
      // Attribute values pass through XMLUtils.encode so that quotes and markup characters inside
      // a name, selector or clientID cannot end the attribute early.
      pw.println("    name=\""+XMLUtils.encode(JMSUtils.fold(m_name))+"\"");
      pw.println("    destination=\""+
                 XMLUtils.encode(JMSUtils.getName((Destination)m_dest))+"\"");
      pw.println("    selector=\""+
                 XMLUtils.encode(m_selector.getSelectorString())+"\"");
      pw.println("    noLocal=\""+m_noLocal+"\"");
      pw.println("    clientID=\""+
                 XMLUtils.encode(JMSUtils.fold(m_clientID))+"\" />");
      pw.flush();
      sw.flush();
      return sw.toString();
    } catch (Throwable ex) {
      // Any failure is logged through warn and yields the empty string instead of propagating.
      JMSUtils.warn("toXML", ex);
      return "";
    } finally {
      JMSUtils.closeIt(sw);
      JMSUtils.closeIt(pw);
    }
  }

  //===========================================================================
  // SERIALIZATION
  //===========================================================================

  synchronized byte[] toBytes()
    throws IOException
  {
    // Builds the record in memory through writeTo; the streams are closed in finally even when
    // writing fails.
    ByteArrayOutputStream bout = null;
    DataOutputStream      dout = null;
    byte[]                buf  = null;
    try {
      bout = new ByteArrayOutputStream();
      dout = new DataOutputStream(bout);
      writeTo(dout);
      dout.flush();
      bout.flush();
      buf = bout.toByteArray();
    } finally {
      JMSUtils.closeIt(dout);
      JMSUtils.closeIt(bout);
    }
    return buf;
  }

  /**
   * The field order written here must match readConsumer exactly: tag 7, destination, name,
   * selector, noLocal, clientID, connection id, consumer id.
   */
  private void writeTo(DataOutput dout)
    throws IOException
  {
    // type tag for a serialized consumer
    dout.writeByte(7);
    JMSUtils.cuteWrite((Destination)m_dest, dout);
    JMSUtils.packWrite(m_name, dout);
    dout.writeUTF(m_selector.getSelectorString());
    dout.writeBoolean(m_noLocal);
    dout.writeUTF(JMSUtils.fold(m_clientID));
    dout.writeUTF(m_connID);
    dout.writeUTF(m_id);
  }

  static synchronized ConsumerInfo toConsumer(byte[] buf)
    throws IOException
  {
    ByteArrayInputStream binp = null;
    DataInputStream      dinp = null;
    ConsumerInfo         cons = null;
    try {
      binp = new ByteArrayInputStream(buf);
      dinp = new DataInputStream(binp);
      // Only tag 7 is decoded; any other first byte returns null, while an empty buffer makes
      // readByte throw EOFException.
      int   code = dinp.readByte();
      if (code == 7)
        cons = readConsumer(dinp);
    } catch (JMSException ex) {
      // A JMSException from building the consumer is rethrown as an IOException carrying its pp
      // text, to fit the declared signature.
      throw new IOException(JMSUtils.pp(ex));
    } finally {
      JMSUtils.closeIt(dinp);
      JMSUtils.closeIt(binp);
    }
    return cons;
  }

  private static ConsumerInfo readConsumer(DataInput dinp)
    throws IOException, JMSException
  {
    Destination dest     = JMSUtils.cuteRead(dinp);
    String      name     = (String)JMSUtils.packRead(dinp);
    String      selector = dinp.readUTF();
    boolean     noLocal  = dinp.readBoolean();
    String      clientID = dinp.readUTF();
    String      connID   = dinp.readUTF();
    String      id       = dinp.readUTF();
    // If a consumer with this clientID and name is already registered, that instance is returned
    // and the decoded fields are dropped; a new instance comes from the private constructor and is
    // not added to any map.
    ConsumerInfo ret     = find(clientID, name);
    if (ret == null)
      ret = new ConsumerInfo(dest, name, selector,
                             noLocal, clientID, connID, id);
    return ret;
  }

  //===========================================================================
  // GETTERS
  //===========================================================================

  Destination getDestination()
  {
    return (Destination)m_dest;
  }

  String getName()
  {
    return m_name;
  }

  MessageSelector getSelector()
  {
    return m_selector;
  }

  boolean isNoLocal()
  {
    return m_noLocal;
  }

  boolean isDurable()
  {
    return m_isDurable;
  }

  String getClientID()
  {
    return m_clientID;
  }

  String getConnID()
  {
    return m_connID;
  }

  int getCount()
  {
    return m_count;
  }

  String getID()
  {
    return m_id;
  }

  //===========================================================================
  // UTILITY FUNCTIONS
  //===========================================================================

  boolean isSame(String dName, String selector, boolean noLocal)
    throws JMSException
  {
    // Compares the destination's name, not the object, and checks the selector by calling its
    // equals with the raw selector string.
    return (JMSUtils.getName((Destination)m_dest).equals(dName)
            && m_selector.equals(selector)
            && (m_noLocal == noLocal));
  }

  synchronized void close()
  {
    // Both close and open push the new state into the isActive statistic, which only durable
    // consumers have.
    m_isClosed.set(true);
    updateActive();
  }

  synchronized void open()
  {
    m_isClosed.set(false);
    updateActive();
  }

  synchronized boolean isClosed()
  {
    return m_isClosed.test();
  }

  void remove(ServerDestination sdest)
    throws JMSException
  {
    // The destination forgets the consumer before the static maps and its stats entry are removed.
    sdest.removeConsumer(this);
    removeMap(this);
  }

  static synchronized void clear()
  {
    s_intCons.clear();
    s_nameCons.clear();
  }

  /**
   * Every loaded consumer must be durable; each one is registered and then closed, so it stays
   * inactive until open is called. Any Throwable is passed to toInstantiationException.
   */
  static synchronized void loadConsumers(List dcons)
    throws InstantiationException
  {
    try {
      Iterator iter = dcons.iterator();
      while (iter.hasNext()) {
        ConsumerInfo cons = (ConsumerInfo)iter.next();
        if (!cons.isDurable())
          JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.CONSUMER_NOT_DURABLE,
                                                                  cons));
        addMap(cons);
        cons.close();
      }
    } catch (Throwable ex) {
      JMSUtils.toInstantiationException("loadConsumers", ex);
    }
  }

  static synchronized List listDurables()
  {
    List     ret  = new ArrayList();
    // s_intCons holds every registered consumer, so scanning it and keeping the durable ones finds
    // all of them.
    Iterator iter = s_intCons.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry    entry = (Map.Entry)iter.next();
      ConsumerInfo cons  = (ConsumerInfo)entry.getValue();
      if (cons.isDurable())
        ret.add(cons);
    }
    return ret;
  }

  static synchronized ConsumerInfo find(String clientID, String name)
  {
    // A null name returns null at once, so consumers without a name can never be found here.
    if (JMSUtils.isNull(name))
      return null;
    if (!s_nameCons.containsKey(clientID))
      return null;
    Map m = (Map)s_nameCons.get(clientID);
    if (!m.containsKey(name))
      return null;
    return (ConsumerInfo)m.get(name);
  }

  static synchronized ConsumerInfo find(int consID)
  {
    // The key is the count handed out by nextCount, not the string id.
    Integer i = new Integer(consID);
    if (!s_intCons.containsKey(i))
      return null;
    return (ConsumerInfo)s_intCons.get(i);
  }

  private boolean isSame(ConsumerInfo cons)
  {
    if (!isDurable())
      return getID().equals(cons.getID());
    return (m_dest.equals(cons.m_dest)
            && m_name.equals(cons.m_name)
            && m_selector.equals(cons.m_selector)
            && m_clientID.equals(cons.m_clientID)
            && (m_noLocal == cons.m_noLocal));
  }

  private static synchronized int nextCount()
  {
    // clear() does not reset s_count, so counts stay unique for the life of the class.
    return ++s_count;
  }

  private static synchronized void addMap(ConsumerInfo cons)
    throws JMSException
  {
    // Only durable consumers are stored in s_nameCons, so this conflict check can match only an
    // already registered durable consumer with the same clientID and name.
    ConsumerInfo old = find(cons.m_clientID, cons.m_name);
    if (old != null)
      JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.CONSUMER_EXISTS,
                                                    cons, old));
    s_intCons.put(new Integer(cons.m_count), cons);
    // The inner map for a clientID is created on first use; a null clientID works as a HashMap
    // key.
    if (cons.isDurable()) {
      Map m = (Map)s_nameCons.get(cons.m_clientID);
      if (m == null) {
        m = new HashMap();
        s_nameCons.put(cons.m_clientID, m);
      }
      m.put(cons.m_name, cons);
      // Stats are set up only after both map entries exist.
      cons.initDms();
    }
  }

  private static synchronized void removeMap(ConsumerInfo cons)
    throws JMSException
  {
    // A non-durable consumer appears only in s_intCons, so removing it there is enough.
    s_intCons.remove(new Integer(cons.m_count));
    if (!cons.isDurable())
      return;
    find(cons.m_clientID, cons.m_name);
    Map          m   = (Map)s_nameCons.get(cons.m_clientID);
    m.remove(cons.m_name);
    // Ends the stats entry that initDms opened for this durable consumer.
    if (!JMSUtils.isNull(cons.m_dmsName))
      JMSStats.close(cons.m_dmsName);
  }

  //===========================================================================
  // STATISTICS FUNCTIONS
  //===========================================================================

  private void initDms() throws JMSException
  {
    // Registers the JMSDurableSubscriberStats entry and its fixed attributes once, then sets
    // isActive from the current closed flag.
    if (JMSUtils.isNull(m_dmsName))
      return;
    JMSStats.noun(m_dmsName, "JMSDurableSubscriberStats");
    JMSStats.state(m_dmsName, "name",
                   m_name);
    JMSStats.state(m_dmsName, "destination",
                   JMSUtils.getName((Destination)m_dest));
    JMSStats.state(m_dmsName, "clientID",
                   JMSUtils.fold(m_clientID));
    JMSStats.state(m_dmsName, "selector",
                   m_selector.getSelectorString());
    JMSStats.state(m_dmsName, "noLocal",
                   ""+m_noLocal);
    updateActive();
  }

  private void updateActive()
  {
    // Reports "true" while open and "false" after close; does nothing for consumers without a
    // stats name.
    if (!JMSUtils.isNull(m_dmsName))
      JMSStats.state(m_dmsName, "isActive",
                     ""+(!m_isClosed.test()));
  }

  //===========================================================================
  // INSTANCE VARIABLES
  //===========================================================================

  private final Serializable      m_dest; 
  private final String            m_name;
  private final MessageSelector   m_selector;
  private final boolean           m_noLocal; 
  private final boolean           m_isDurable;
  private final String            m_clientID;
  private final String            m_connID;
  private final int               m_count;
  private final String            m_id;
  /**
   * Starts as false, so a new consumer counts as open until close is called.
   */
  private final Tset              m_isClosed = new Tset(false);
  private final String            m_dmsName;

  //===========================================================================
  // CLASS VARIABLES
  //===========================================================================

  private static int              s_count    = 0;
  private static final Map        s_intCons  = new HashMap();
  /**
   * Two-level index: clientID maps to an inner map from subscription name to the durable
   * ConsumerInfo.
   */
  private static final Map        s_nameCons = new HashMap();

  //===========================================================================
  // SERIALIZATION IDENTIFIER
  //===========================================================================

  static final long               serialVersionUID = -6201211890272364113L;
}
