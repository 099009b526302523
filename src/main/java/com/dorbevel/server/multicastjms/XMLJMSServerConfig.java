/*
 * Builds a JMS server's configuration from a jms-server XML deployment document and mirrors each
 * queue and topic it defines as a JMSResource MBean on the OC4J MBean server.
 * parseDeploymentMainNode dispatches each top-level element by tag name. Queues and topics go into
 * maps keyed by location and are registered as MBeans, while the four connection-factory tags
 * become factory configs that fall back to the server port. reset creates fresh maps and
 * unregisters JMSResource MBeans, and init lets the port.jms system property override the port
 * after the superclass initialization.
 */
package com.dorbevel.server.multicastjms;

import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.multicastjms.deployment.QueueConnectionFactoryConfig;
import com.dorbevel.server.multicastjms.deployment.TopicConnectionFactoryConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.management.callbackinterfaces.JMSResourceCallBackIf;
import oracle.oc4j.admin.management.mbeans.JMSResource;

import org.w3c.dom.Node;

public class XMLJMSServerConfig extends XMLServerConfig implements JMSServerConfig {
  /**
   * Keyed by queue location and created only by reset, so reset has to run before any queue node
   * is parsed; topics follows the same rule.
   */
  protected Map queues;
  protected Map topics;
  /**
   * Both factory lists stay null until the first factory of their kind is added; the getters hide
   * this by returning an empty list.
   */
  protected List queueConnectionFactories;
  protected List topicConnectionFactories;

  public XMLJMSServerConfig(XMLApplicationServerConfig parent) {
    super(parent);
  }

  public Map getTopicMappings() {
    return topics;
  }

  public Map getQueueMappings() {
    return queues;
  }

  /**
   * Any tag not matched here, including unknown ones, goes to the superclass; each xa- tag builds
   * the same config type as its plain counterpart with the XA flag set to true.
   */
  public void parseDeploymentMainNode(Node n) throws InstantiationException {
    String name = n.getNodeName();

    if (name.equals("queue")) {
      parseQueueNode(n);
    } else if (name.equals("topic")) {
      parseTopicNode(n);
    } else if (name.equals("queue-connection-factory")) {
      addQueueConnectionFactory(new QueueConnectionFactoryConfig(n, false));
    } else if (name.equals("xa-queue-connection-factory")) {
      addQueueConnectionFactory(new QueueConnectionFactoryConfig(n, true));
    } else if (name.equals("topic-connection-factory")) {
      addTopicConnectionFactory(new TopicConnectionFactoryConfig(n, false));
    } else if (name.equals("xa-topic-connection-factory")) {
      addTopicConnectionFactory(new TopicConnectionFactoryConfig(n, true));
    } else {
      super.parseDeploymentMainNode(n);
    }
  }

  /**
   * A factory with no positive port, for example 0 or -1, takes this server's port as it stands
   * when the factory is added.
   */
  public void addQueueConnectionFactory(QueueConnectionFactoryConfig qcf) {
    if (queueConnectionFactories == null) queueConnectionFactories =
      new ArrayList();

    if (qcf.getPort() <= 0) qcf.setPort(getPort());

    queueConnectionFactories.add(qcf);
  }

  /**
   * Same rule as for queue factories: a non-positive port is replaced by getPort().
   */
  public void addTopicConnectionFactory(TopicConnectionFactoryConfig tcf) {
    if (topicConnectionFactories == null) topicConnectionFactories =
      new ArrayList();

    if (tcf.getPort() <= 0) tcf.setPort(getPort());

    topicConnectionFactories.add(tcf);
  }

  /**
   * A queue lacking either a location or a queue name is dropped without error; a later queue with
   * the same location replaces the earlier one in the map and in its MBean registration.
   */
  public void parseQueueNode(Node n) throws InstantiationException {
    DorbevelQueue q = new DorbevelQueue(n, getDeploymentURL());

    if ((q.getLocation() != null) && (q.getQueueName() != null)) {
      queues.put(q.getLocation(), q);
      addJMSResourceMBean(q);
    }
  }

  public void parseTopicNode(Node n) throws InstantiationException {
    String name = XMLUtils.getNodeAttribute(n, "name");
    String location = XMLUtils.getNodeAttribute(n, "location");

    // Unlike queues, a topic with no location aborts parsing with an exception, while a topic with
    // a location but no name is skipped.
    if (location == null) {
      throw new InstantiationException("topic tag with missing location attribute");
    }

    if ((name != null) && (location != null)) {
      DorbevelTopic topic = new DorbevelTopic(name, location);

      // Keyed by location, so a duplicate location overwrites the earlier topic and re-registers
      // its MBean.
      topics.put(location, topic);
      addJMSResourceMBean(topic);
    }
  }

  @Override
  protected String getDTDPath() {
    return "META-INF/jms-server-9_04.dtd";
  }

  /**
   * The MBean removal is static and pattern-based, so it clears every JMSResource MBean of the
   * standalone server, not only those this config registered.
   */
  public void reset() {
    queues = new HashMap();
    topics = new HashMap();

    removeAllJMSResourceMBeans();
  }

  public void init(URL url) throws InstantiationException, IOException {
    super.init(url);

    // A numeric port.jms property overrides the port; a non-numeric one is rewritten to the
    // current port, so later readers of the property see a number.
    String port = System.getProperty("port.jms");

    if (port != null) {
      try {
        this.port = Integer.parseInt(port);
      } catch (NumberFormatException e) {
        System.setProperty("port.jms", Integer.toString(this.port));
      }
    }
  }

  /**
   * Any root type other than jms-server rejects the file, naming this config in the message.
   */
  public void verifyDocumentType(String doctype)
    throws InstantiationException {
    if (!doctype.equals("jms-server")) {
      throw new InstantiationException(getName() + " contained a " + doctype +
        " file, not a jms-server file as expected");
    }
  }

  public void writeConfig(PrintWriter os) throws IOException {
  }

  /**
   * Returns the field itself, so changes by callers reach this config; the empty fallback is the
   * shared immutable list.
   */
  public List getQueueConnectionFactories() {
    if (queueConnectionFactories == null) return Collections.EMPTY_LIST;

    return queueConnectionFactories;
  }

  public List getTopicConnectionFactories() {
    if (topicConnectionFactories == null) return Collections.EMPTY_LIST;

    return topicConnectionFactories;
  }

  /**
   * The MBean is named from the resource's location, and an existing registration under that name
   * is removed first so a repeated location replaces it instead of failing. Checked JMX exceptions
   * are printed and rethrown unchecked with only their message.
   */
  private final void addJMSResourceMBean(JMSResourceCallBackIf cback)
  {
    MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
 
    String name = cback.getLocation();
    JMSResource mbean = new JMSResource(cback, name);
    try
      {
	if (oc4jMBeanServer.isRegistered(mbean.getobjectName()))
	  { removeJMSResourceMBean(name); }

        oc4jMBeanServer.registerMBean(mbean, mbean.getobjectName()); 
      }
    catch (MalformedObjectNameException e)
      { e.printStackTrace();
        throw new RuntimeException(e.getMessage()); }
    catch (MBeanRegistrationException e)
      { e.printStackTrace();
        throw new RuntimeException(e.getMessage()); }
    catch (InstanceAlreadyExistsException e)
      { e.printStackTrace();
        throw new RuntimeException(e.getMessage()); }
    catch (NotCompliantMBeanException e)
      { e.printStackTrace();
	throw new RuntimeException(e.getMessage()); }
  }
 
  private final void removeJMSResourceMBean(String name)
  {
    try
      {
        // A JMSResource with a null callback is built only to derive the ObjectName for this
        // location; nothing happens if that name is not registered.
        JMSResource mbean = new JMSResource(null, name);
        ObjectName jmsResMBean =  mbean.getobjectName();
        MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
        if (oc4jMBeanServer.isRegistered(jmsResMBean))
          { oc4jMBeanServer.unregisterMBean(jmsResMBean); }
      }
    catch (MalformedObjectNameException MONEx)
      { MONEx.printStackTrace();
        throw new RuntimeException(MONEx.getMessage()); }
    catch(InstanceNotFoundException INFEx)
      { INFEx.printStackTrace();
	throw new RuntimeException(INFEx.getMessage()); }
    catch(MBeanRegistrationException MBRegEx)
      { MBRegEx.printStackTrace();
	throw new RuntimeException(MBRegEx.getMessage()); }
  }

  public static void removeAllJMSResourceMBeans()
  {
    try
      {
        MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();

        // Unregister all child mbeans
        ObjectName childPattern = new ObjectName("oc4j:j2eeType=JMSResource,J2EEServer=standalone,*");
	// The trailing * lets the pattern match names with any further key properties, so all
	// JMSResource MBeans of the standalone server are returned.
	Set childs = oc4jMBeanServer.queryNames(childPattern,null);
	Iterator iter = childs.iterator();
        while (iter.hasNext())
	  {
	    ObjectName objName = (ObjectName) iter.next();
            // The set was taken before the loop, so each name is checked again before
            // unregistering.
            if (oc4jMBeanServer.isRegistered(objName))
              {
		// Unregister this mbean
		oc4jMBeanServer.unregisterMBean(objName); 
	      }
	  }
      }
    catch (MalformedObjectNameException MONEx)
      { MONEx.printStackTrace();
	throw new RuntimeException(MONEx.getMessage()); }
    catch(InstanceNotFoundException INFEx)
      { INFEx.printStackTrace();
	throw new RuntimeException(INFEx.getMessage()); }
    catch(MBeanRegistrationException MBRegEx)
      { MBRegEx.printStackTrace();
	throw new RuntimeException(MBRegEx.getMessage()); }
  }
}
