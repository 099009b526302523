/*
 * Holds the jms-server XML configuration: host, port, queues and topics keyed by name, and lists
 * of unified, queue and topic connection factories. The parse hooks parseDeploymentRootNodeValue
 * and parseDeploymentMainNode fill this model. Errors from child elements are collected in
 * m_exList and reported together by validate, and postInit indexes the factories by location.
 * Runtime edits (server, addFactory, removeFactory, addDestination, removeDestination) change the
 * in-memory model and set the dirty flag. sync stores the model and clears the flag, while
 * writeConfig and list render it back as XML.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.QueueConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public final class XMLJMSServerConfig
    extends XMLServerConfig
    implements JMSServerConfig {

  public XMLJMSServerConfig(XMLApplicationServerConfig config) {
    super(config);
  }

  public static void removeAllJMSResourceMBeans() {
  }

  public String toString() {
    return "XMLJMSServerConfig[" + super.toString() + "]";
  }

  /**
   * When OC4JServer.getOPMNEnabled() is true, the port comes from JMSUtils.getPort(9127), and
   * validate then leaves the port string unchecked.
   */
  public synchronized void init(URL url) throws InstantiationException, IOException {
    super.init(url);
    if (OC4JServer.getOPMNEnabled()) {
      setPort(JMSUtils.getPort(9127));
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  protected String getDTDPath() {
    return "META-INF/jms-server-9_04.dtd";
  }

  /**
   * Only a root element named jms-server is accepted; any other name yields XML_CONFIG_ROOT.
   */
  public synchronized void verifyDocumentType(String name) throws InstantiationException {
    if (! (name.equals("jms-server"))) {
      JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.XML_CONFIG_ROOT,
          this, name));
    }
  }

  /**
   * Output order is fixed: the header, then the root element with the normalized host, the stored
   * port string and the encoded display name, then queues, topics, unified, queue and topic
   * factories. Each section is sorted through JMSUtils.sortXMLs, and the base class's generic
   * elements come last.
   */
  protected synchronized void writeConfig(PrintWriter out) throws IOException {
    out.println("<?xml version=\"1.0\"?>");
    out.println("");
    out.println("<!DOCTYPE jms-server PUBLIC \"-//Oracle//DTD OC4J JMS Configuration 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/jms-server-9_04.dtd\">");
    out.println("");
    out.println("<!-- configuration auto-generated [" + new Date() + "] -->");
    out.println("");
    out.println("<jms-server host=\"" + JMSUtils.normalize(m_host) + "\" " +
                "port=\"" + m_port + "\" " +
                "display-name=\"" + displayName() + "\">");
    out.println("\n");

    writeXML(out, "queues", m_queues);
    writeXML(out, "topics", m_topics);
    writeXML(out, "unified connection factories", m_cfs.iterator());
    writeXML(out, "queue   connection factories", m_qcfs.iterator());
    writeXML(out, "topic   connection factories", m_tcfs.iterator());

    out.println("    <!-- generic -->");
    super.writeElements(out, "    ");
    out.println("\n");

    out.println("</jms-server>");
  }

  protected synchronized int getDefaultPort() {
    return 9127;
  }

  /**
   * The host and port attributes are kept as raw strings and only resolved in validate; any other
   * root attribute goes to the base class.
   */
  protected synchronized void parseDeploymentRootNodeValue(String name, String value) throws
      InstantiationException {
    if (HOST.equals(name)) {
      m_host = value;
    }
    else if (PORT.equals(name)) {
      m_port = value;
    }
    else {
      super.parseDeploymentRootNodeValue(name, value);
    }
  }

  /**
   * Each recognised element adds one entry, and the xa- variants build the same config class with
   * true as the second argument. Any Throwable is saved in m_exList instead of propagating, so one
   * bad element does not stop the remaining ones from being parsed, and validate reports them all.
   */
  protected synchronized void parseDeploymentMainNode(Node node) throws InstantiationException {
    String name = node.getNodeName();
    try {
      if (name.equals("queue")) {
        parseQueueNode(node);
      }
      else if (name.equals("topic")) {
        parseTopicNode(node);
      }
      else if (name.equals("connection-factory")) {
        m_cfs.add(new ConnectionFactoryConfig(node, false));
      }
      else if (name.equals("xa-connection-factory")) {
        m_cfs.add(new ConnectionFactoryConfig(node, true));
      }
      else if (name.equals("queue-connection-factory")) {
        m_qcfs.add(new QueueConnectionFactoryConfig(node, false));
      }
      else if (name.equals("xa-queue-connection-factory")) {
        m_qcfs.add(new QueueConnectionFactoryConfig(node, true));
      }
      else if (name.equals("topic-connection-factory")) {
        m_tcfs.add(new TopicConnectionFactoryConfig(node, false));
      }
      else if (name.equals("xa-topic-connection-factory")) {
        m_tcfs.add(new TopicConnectionFactoryConfig(node, true));
      }
      else {
        super.parseDeploymentMainNode(node);
      }
    }
    catch (Throwable ex) {
      m_exList.add(ex);
    }
  }

  /**
   * buildMaps indexes the parsed factories by location and rejects duplicate locations. The dirty
   * flag is cleared because the model now matches what was read.
   */
  protected synchronized void postInit() throws InstantiationException {
    super.postInit();
    buildMaps();
    m_isDirty.set(false);
  }

  /**
   * All parsed state and both indexes are emptied, so a later parse starts from nothing.
   */
  protected synchronized void reset() {
    super.reset();
    m_queues.clear();
    m_topics.clear();
    m_cfs.clear();
    m_qcfs.clear();
    m_tcfs.clear();
    m_n2L.clear();
    m_n2O.clear();
    m_exList.clear();
    m_isDirty.set(false);
  }

  /**
   * The host is resolved to an address. The port string is checked only when OPMN is off, and
   * m_port is then rewritten from the resulting numeric port, so writeConfig emits the port
   * actually in use. Collected parse errors are reported last, all together.
   */
  public synchronized void validate() throws InstantiationException {
    setAddress(JMSUtils.toAddress(m_host));
    if (! (OC4JServer.getOPMNEnabled())) {
      setPort(JMSUtils.checkPort(m_port, getDefaultPort()));
      m_port = "" + getPort();
    }
    if (m_exList.size() != 0) {
      JMSUtils.toInstantiationException(this.toString(), m_exList);
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  public synchronized Map getQueueMappings() {
    // This getter and those below return the live collections, not copies, so changes made through
    // them alter this config without setting the dirty flag.
    return m_queues;
  }

  public synchronized Map getTopicMappings() {
    return m_topics;
  }

  public synchronized List getConnectionFactories() {
    return m_cfs;
  }

  public synchronized List getQueueConnectionFactories() {
    return m_qcfs;
  }

  public synchronized List getTopicConnectionFactories() {
    return m_tcfs;
  }

  /**
   * Reads the flag without taking the object's lock.
   */
  public boolean isDirty() { // not necessary synchronized
    return m_isDirty.test();
  }

  /**
   * The configuration is rendered through writeConfig into a string, and both writers are closed
   * in the finally block.
   */
  public synchronized String list() throws IOException {
    StringWriter sw = null;
    PrintWriter pw = null;
    try {
      sw = new StringWriter();
      pw = new PrintWriter(sw, true);
      writeConfig(pw);
      pw.flush();
      sw.flush();
      return sw.toString();
    }
    finally {
      JMSUtils.closeIt(pw);
      JMSUtils.closeIt(sw);
    }
  }

  /**
   * The dirty flag is cleared only after storeDeployment returns, so a failed store leaves it set.
   */
  public synchronized void sync() throws IOException, InstantiationException {
    storeDeployment();
    m_isDirty.set(false);
  }

  /**
   * JMSUtils.checkPort is called with the current port as its default, and the raw host and port
   * strings are then stored for validate and writeConfig.
   */
  public synchronized void server(String host, String port) throws InstantiationException {
    JMSUtils.checkPort(port, getPort());
    m_host = host;
    m_port = port;
    m_isDirty.set(true);
  }

  /**
   * The factory's "location" entry must not already be indexed (CF_LOCATION_REUSE). Domain 0 means
   * queue, 1 topic and 2 unified; any other value yields INVALID_DOMAIN. After the add, the whole
   * location index is rebuilt.
   */
  public synchronized void addFactory(int domain, Map info) throws InstantiationException {
    String l = (String)info.get("location");
    if (m_n2O.containsKey(l)) {
      JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.CF_LOCATION_REUSE,
          this, l, info, m_n2O.get(l)));
    }
    switch (domain) {
      case 0:
        m_qcfs.add(new QueueConnectionFactoryConfig(info));
        break;
      case 1:
        m_tcfs.add(new TopicConnectionFactoryConfig(info));
        break;
      case 2:
        m_cfs.add(new ConnectionFactoryConfig(info));
        break;
      default:
        JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.INVALID_DOMAIN,
            this, new Integer(domain)));
    }
    buildMaps();
    m_isDirty.set(true);
  }

  /**
   * m_n2O gives the config object and m_n2L gives the list that owns it. For example, removing a
   * location held by a queue factory takes that object out of m_qcfs, and both index entries are
   * dropped.
   */
  public synchronized void removeFactory(String location) throws InstantiationException {
    if (! (m_n2O.containsKey(location)))
      JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.UNKNOWN_FACTORY_NAME,
          this, location));
    Object o = m_n2O.remove(location);
    List l = (List) m_n2L.remove(location);
    l.remove(o);
    m_isDirty.set(true);
  }

  /**
   * The new queue or topic is built from info with the deployment URL, and add then merges it with
   * a same-named destination of the same kind or rejects a name used by the other kind.
   */
  public synchronized void addDestination(boolean isQ, Map info) throws InstantiationException {
    if (isQ) {
      DorbevelQueue q = new DorbevelQueue(info, this.getDeploymentURL());
      add(q);
    }
    else {
      DorbevelTopic t = new DorbevelTopic(info, this.getDeploymentURL());
      add(t);
    }
    m_isDirty.set(true);
  }

  /**
   * Queues are checked before topics; a name in neither map yields UNKNOWN_DESTINATION_NAME.
   */
  public synchronized void removeDestination(String name) throws InstantiationException {
    if (m_queues.containsKey(name))
      m_queues.remove(name);
    else if (m_topics.containsKey(name))
      m_topics.remove(name);
    else
      JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.UNKNOWN_DESTINATION_NAME,
          this, name));
    m_isDirty.set(true);
  }

  ///////////////////////////////////////////////////////////////////////////

  private String displayName() {
    // The display name is folded and then XML-encoded so it can be written inside the display-name
    // attribute.
    return XMLUtils.encode(JMSUtils.fold(getDisplayName()));
  }

  private void parseQueueNode(Node node) throws InstantiationException {
    DorbevelQueue q = new DorbevelQueue(node, getDeploymentURL());
    add(q);
  }

  /**
   * Queues and topics share one namespace, so a queue named like an existing topic is refused with
   * XML_CONFIG_DEST. A queue with the same name as an existing queue is merged into the existing
   * object, which stays in the map.
   */
  private void add(DorbevelQueue q) throws InstantiationException {
    String name = q.getName();
    if (m_topics.containsKey(name))
      JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.XML_CONFIG_DEST,
          this, "Queue", name, m_topics.get(name)));
    if (m_queues.containsKey(name)) {
      DorbevelQueue oq = (DorbevelQueue)m_queues.get(name);
      oq.merge(q);
    }
    else
      m_queues.put(name, q);
  }

  private void parseTopicNode(Node node) throws InstantiationException {
    DorbevelTopic t = new DorbevelTopic(node, getDeploymentURL());
    add(t);
  }

  /**
   * This mirrors add(DorbevelQueue): a name already held by a queue is refused, and a repeated
   * topic name is merged into the existing topic.
   */
  private void add(DorbevelTopic t) throws InstantiationException {
    String name = t.getName();
    if (m_queues.containsKey(name))
      JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.XML_CONFIG_DEST,
          this, "Topic", name, m_queues.get(name)));

    if (m_topics.containsKey(name)) {
      DorbevelTopic ot = (DorbevelTopic)m_topics.get(name);
      ot.merge(t);
    }
    else
      m_topics.put(name, t);
  }

  /**
   * Both indexes are cleared and rebuilt from the unified, queue and topic lists in that order. A
   * location appearing twice anywhere yields CF_LOCATION_REUSE naming both configs.
   */
  private void buildMaps() throws InstantiationException {
    m_n2L.clear();
    m_n2O.clear();
    buildMap(m_cfs);
    buildMap(m_qcfs);
    buildMap(m_tcfs);
  }

  private void buildMap(List list) throws InstantiationException {
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      ConnectionFactoryConfig c = (ConnectionFactoryConfig) iter.next();
      String l = c.getLocation();
      if (m_n2O.containsKey(l)) {
        JMSUtils.toInstantiationException(ErrorCodes.getMessage(ErrorCodes.CF_LOCATION_REUSE,
            this, l, c, m_n2O.get(l)));
      }
      m_n2L.put(l, list);
      m_n2O.put(l, c);
    }
  }

  /**
   * The keys are sorted, and each mapped value is written as XML with a four-space indent.
   */
  private void writeXML(PrintWriter out, String msg, Map map) throws IOException {
    out.println("    <!-- " + msg + " -->");
    Iterator iter = JMSUtils.sortXMLs(map.keySet().iterator());
    while (iter.hasNext()) {
      XMLizable xml = (XMLizable) map.get(iter.next());
      xml.writeXML(out, "    ");
    }
    out.println("\n");
  }

  /**
   * Here the elements themselves are sorted before being written.
   */
  private void writeXML(PrintWriter out, String msg, Iterator iter) throws IOException {
    out.println("    <!-- " + msg + " -->");
    iter = JMSUtils.sortXMLs(iter);
    while (iter.hasNext()) {
      XMLizable xml = (XMLizable) iter.next();
      xml.writeXML(out, "    ");
    }
    out.println("\n");
  }

  /**
   * Maps each queue name to its DorbevelQueue; merged duplicates keep the first object.
   */
  private final Map m_queues = new HashMap();
  private final Map m_topics = new HashMap();
  private final List m_cfs = new ArrayList();
  private final List m_qcfs = new ArrayList();
  private final List m_tcfs = new ArrayList();
  /**
   * Maps each factory location to whichever of the three factory lists holds it, so removeFactory
   * knows where to remove it from.
   */
  private final Map m_n2L = new HashMap(); // Name to List
  /**
   * Maps each factory location to its config object; it also serves as the duplicate check in
   * addFactory and buildMap.
   */
  private final Map m_n2O = new HashMap(); // Name to Object

  /**
   * Errors collected while parsing elements, reported together by validate and cleared by reset.
   */
  private final List m_exList = new ArrayList();

  /**
   * Host and port are kept as unvalidated strings until validate resolves them.
   */
  private String m_host = null;
  private String m_port = null;

  private final Tset m_isOk = new Tset(true);
  /**
   * Set by runtime edits and cleared by postInit, reset and sync.
   */
  private final Tset m_isDirty = new Tset(false);

  ///////////////////////////////////////////////////////////////////////////

  private static final String HOST = "host";
  private static final String PORT = "port";

  static final long serialVersionUID = -6556696856015797395L;
}
