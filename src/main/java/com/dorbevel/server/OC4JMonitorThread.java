/*
 * Runs a daemon loop that announces this server process over ONS as ready and keeps re-announcing
 * it. The constructor must run first: it fills the static UID, interval, logger, publisher and
 * subscriber that run() reads. run() gathers the bound AJP, RMI and JMS sockets into a connect
 * string, records each port and host as system properties and in the port-name list, and publishes
 * a first ready notification. It then loops forever, republishing the ready notification with an
 * optional load-balancing metric whenever a wait times out or a ready-typed event arrives.
 */
package com.dorbevel.server;

import com.dorbevel.server.http.AJPConnectionListener;
import com.dorbevel.server.http.HttpConnectionListener;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dms.instrument.State;
import oracle.oc4j.api.MetricCollector;
import oracle.ons.BodyBlock;
import oracle.ons.Notification;
import oracle.ons.Publisher;
import oracle.ons.Subscriber;
import oracle.ons.SubscriptionException;

/**
 * The fields set by the constructor are static, so a second instance replaces the UID, interval,
 * publisher and subscriber seen by any thread already running.
 */
public class OC4JMonitorThread implements Runnable
{
  // logger
  private static Logger logger;

  // ONS event names
  private static String ONS_OC4J_COMPONENT_NAME = "IAS/OC4J";
  /**
   * Used both as the type of every outgoing notification and as the incoming type that triggers an
   * immediate republish.
   */
  private static String ONS_READY_EVENT = "IAS/PM/PROC_READY";

  // oc4j load balancing metric
  private static final String OC4J_LOADBALANCING_METRIC = "oc4jlbmetric";
  
  // Override metric property and default value
  private static final String OC4J_OVERRIDE_METRIC_PROPERTY = "oc4j.metric.override";
  
  // Actual metric value to override
  private static final int OVERRIDE_METRIC = Integer.getInteger(OC4J_OVERRIDE_METRIC_PROPERTY, -1).intValue();
  
  // ONS first event
  private static String ONS_FIRST_EVENT = "OPMFirst";

  // ONS subscription timeout
  private static long ONS_SUB_TIMEOUT = 5000;

  // OPMN UID
  private static String UID;

  // ONS Publisher
  private static Publisher pub;

  // ONS Subscriber
  private static Subscriber sub;

  // ONS Interest
  private static String Interest = "(\"generatingComponent=IAS/APACHE\")&(\"OPMFirst=true\")"; 

  /**
   * In seconds; run() waits in milliseconds, so this becomes 30000.
   */
  public static final long DefaultInterval = 30;

  // Application server instance
  protected static ApplicationServer appSrv;
  
  // Poll interval
  protected static long interval;

  /**
   * Each name, such as "ajp" or "rmi", is looked up as the system properties "hostname.<name>" and
   * "port.<name>"; run() appends the names of the sockets it finds.
   */
  private ArrayList portNameList = null;

  // OC4J metric collector
  private MetricCollector m_metricCollector;
   
  /**
   * The UID has six '#'-separated fields taken from system properties, each "?" when unset, with a
   * literal "D" as the fifth, e.g. "c1#inst#42#D#home#default".
   */
  public OC4JMonitorThread(ApplicationServer appSrv, String UID) 
  {
    this.appSrv = appSrv;
    
    // Set UID
    this.UID = new StringBuffer().append(System.getProperty("oracle.ons.clustername", "?"))
                                 .append("#")
                                 .append(System.getProperty("oracle.ons.instancename", "?"))
                                 .append("#")
                                 .append(System.getProperty("oracle.ons.uid", "?"))
                                 .append("#")
                                 .append("D#")
                                 .append(System.getProperty("oracle.oc4j.instancename", "?"))
                                 .append("#")
                                 .append(System.getProperty("oracle.oc4j.islandname", "?"))
                                 .toString();
 
    try 
    {
      // Integer.parseInt(null) also throws NumberFormatException, so a missing property takes the
      // default too; "10" gives 10000 ms.
      interval = 1000 * Integer.parseInt(System.getProperty("opmnPingInterval"));
    }
    catch (NumberFormatException nfe) 
    {
      interval = DefaultInterval * 1000;
    }
  
    logger = appSrv.getConfig().getLogger();

    pub = new Publisher(ONS_OC4J_COMPONENT_NAME);
    
    try
    {
       // A failed subscription leaves sub null; run() then sleeps and retries the subscription
       // each cycle instead of receiving.
       sub = new Subscriber(Interest, ONS_OC4J_COMPONENT_NAME, ONS_SUB_TIMEOUT);
    } 
    catch(SubscriptionException e) 
    {
       sub = null;
    }
    
    portNameList = OC4JServer.getPortNameList();
  }

  /**
   * Set while an application is being deployed: the periodic ready notification pauses meanwhile.
   */
  private static volatile boolean opmnPingDisabled;

  public static void disableOpmnPing()
  {
    opmnPingDisabled = true;
  }

  public static void enableOpmnPing()
  {
    opmnPingDisabled = false;
  }

  /**
   * As a daemon thread the endless loop in run() does not keep the JVM alive.
   */
  public void start() throws IllegalThreadStateException 
  {
    Thread thr = new Thread(this);
    thr.setDaemon(true);
    thr.start();
  }


  private void _addPortsToNotificationBody(BodyBlock bodyBlock) {
    if (portNameList == null || portNameList.size() <= 0) return;
    for (int i=0; i < portNameList.size(); i++) {
      String portname = (String) portNameList.get(i);
      String hostname = System.getProperty("hostname."+portname);
      bodyBlock.putBodyElement("DMS", "opmn_connect@"+portname+"/host", gethostname(hostname));
      bodyBlock.putBodyElement("DMS", "opmn_connect@"+portname+"/port", System.getProperty("port."+portname, "?"));
      bodyBlock.putBodyElement("DMS", "opmn_connect@"+portname+"/desc", "");
    }
  }

  public void run() 
  {
    HttpServer httpSrv = appSrv.getHttpServer();
    RMIServer  rmiSrv  = appSrv.getRMIServer();
    JMSServer  jmsSrv  = appSrv.getJMSServer();
    ServerSocket ss;
    String hostname;

    String buf        = "";
    BodyBlock bodyBlock = null;
    String logFile = null;
    long rtoken = 0;

    Thread.currentThread().setName("OC4JMonitorThread");

    // get the metric collector class
    String metricCollectorClassName = appSrv.getConfig().getMetricCollectorClassName();
    // m_metricCollector is assigned only after setParameters returns, so any failure below is
    // printed and leaves it null, and no metric is ever published.
    if ( ( metricCollectorClassName  != null ) && ( metricCollectorClassName.length() > 0 ) ) {
        try {
            Class metricCollectorClass = Class.forName(metricCollectorClassName);
            // create an instance of the metric collector class
            MetricCollector mc = (MetricCollector)metricCollectorClass.newInstance();
            // set the params
            mc.setParameters(appSrv.getConfig().getMetricCollectorParams());
            this.m_metricCollector = mc;
        } catch (IllegalArgumentException iae) {
             System.err.println(iae);
             iae.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            System.err.println("Error: could not find metric collector class: " + metricCollectorClassName);
                cnfe.printStackTrace();
        } catch (ClassCastException cce) {
            System.err.println("Error: Class is not a MetricCollector: " + metricCollectorClassName);
            cce.printStackTrace();
        } catch (InstantiationException ia) {
            System.err.println("Error: could not instantiate metric collector class: " + metricCollectorClassName);
            ia.printStackTrace();
        } catch (IllegalAccessException iae) {
            System.err.println("Error: Illegal access exception in metric collector class: " + metricCollectorClassName);
            iae.printStackTrace();
        } 
        catch (RuntimeException re) {
            System.err.println("Error: could not use metric collector class: " + metricCollectorClassName);
            re.printStackTrace();
        }
    }
   
    if (this.m_metricCollector != null)
    this.m_metricCollector.setEnabled(true);
   
    if (httpSrv != null) {
      List listeners = httpSrv.getListeners();
      if (listeners != null) {
        Iterator iterator = listeners.iterator();
        // only the first AJP listener with a bound socket is registered
        while (iterator.hasNext()) {
          HttpConnectionListener listener = (HttpConnectionListener) iterator.next();
          if (listener instanceof AJPConnectionListener) {
             ss = listener.getSocket();
             if (ss != null) {
               hostname = gethostname(ss.getInetAddress().getHostName());
               // Appends a segment such as "&HTTP:web1#12501".
               buf += "&" + "HTTP" + ":" + hostname +"#"+ ss.getLocalPort();
               // Secure listeners are recorded as "ajps" and plain ones as "ajp", so each gets its
               // own properties and port elements.
               if (listener.isSecure()) {
                  System.setProperty("port.ajps", Integer.toString(ss.getLocalPort()));
                  System.setProperty("hostname.ajps", hostname);
                  portNameList.add("ajps");
               } else {
                  System.setProperty("port.ajp", Integer.toString(ss.getLocalPort()));
                  System.setProperty("hostname.ajp", hostname);
                  portNameList.add("ajp");
               }
               break;
             }
          }
        }
      }
    }
   
    if (rmiSrv != null) {
      ss = rmiSrv.getSocket();
      if (ss != null) {
        hostname = gethostname(ss.getInetAddress().getHostName());
        // Same pattern as the AJP listener: segment, system properties and port name.
        buf +=  "&" + "RMI" + ":" + hostname +"#"+ ss.getLocalPort();
        System.setProperty("port.rmi", Integer.toString(ss.getLocalPort()));
        System.setProperty("hostname.rmi", hostname);
        portNameList.add("rmi");
      }
    }

    if (jmsSrv != null) {
      ss = jmsSrv.getSocket();
      if (ss != null) {
        hostname = gethostname(ss.getInetAddress().getHostName());
        // Same pattern for the JMS socket.
        buf +=  "&" + "JMS" + ":" + hostname +"#"+ ss.getLocalPort();
        System.setProperty("port.jms", Integer.toString(ss.getLocalPort()));
        System.setProperty("hostname.jms", hostname);
        portNameList.add("jms");
      }
    }

    // Puts UID and local host in front, e.g. "<UID>&web1&HTTP:web1#12501&RMI:web1#12401".
    buf = UID + "&" + gethostname(null) + buf;
    // Exposes the UID as a DMS state metric under /oc4j/opmnInfo.
    State.create("/oc4j/opmnInfo/vmId", "" , "vmId", UID);

    bodyBlock = new BodyBlock(); 
    bodyBlock.putOldSegment(buf);
    _addPortsToNotificationBody(bodyBlock);
    bodyBlock.putBodyElement("DMS", "opmn_oc4j_proc@specialized/oc4jInstance",
            System.getProperty("oracle.oc4j.instancename", "?"));
    bodyBlock.putBodyElement("DMS", "opmn_oc4j_proc@specialized/oc4jIsland",
            System.getProperty("oracle.oc4j.islandname", "?"));
    Notification out_n = new Notification(ONS_READY_EVENT, "", "", bodyBlock.generateBody());
    out_n.setProperty("OPMN_UID", System.getProperty("oracle.ons.uid", "?"));
    // Only this first notification carries the OPMFirst property; the periodic ones in the loop
    // omit it.
    out_n.setProperty(ONS_FIRST_EVENT, "true");
    pub.publish(out_n);

    LogEvent log_event = new LogEvent("Published an event: "+ buf);
    // server.xml may name no log
    if (logger != null)
      logger.log(log_event);

    // The loop has no exit; it ends only when the daemon thread dies with the JVM.
    while(true) {
      Notification in_n = null;

      // With no subscriber, in_n stays null after the sleep, so the republish below still happens
      // about once per interval.
      if (sub == null) {
        // Try to create a new sub, instead of calling sub.receive()
        // and waste our time.
        try {
          Thread.sleep(interval);
        } catch (Exception e) {}
          
        try {
          sub = new Subscriber(Interest, ONS_OC4J_COMPONENT_NAME, ONS_SUB_TIMEOUT);
        } catch (SubscriptionException e) {
          sub = null;
        }
      }
      else
        in_n = sub.receive(interval);

      // Any notification of another type is ignored and the loop waits again.
      if (!opmnPingDisabled && (in_n == null || in_n.type().compareTo(ONS_READY_EVENT) == 0)) {
        bodyBlock = new BodyBlock();
        bodyBlock.putOldSegment(buf);
        _addPortsToNotificationBody(bodyBlock);
        bodyBlock.putBodyElement("DMS", "opmn_oc4j_proc@specialized/oc4jInstance",
                System.getProperty("oracle.oc4j.instancename", "?"));
        bodyBlock.putBodyElement("DMS", "opmn_oc4j_proc@specialized/oc4jIsland",
                System.getProperty("oracle.oc4j.islandname", "?"));
        // metric processing
        if ( this.m_metricCollector != null ) {
            // The body is rebuilt every cycle, so the metric reflects the collector's value at
            // send time.
            int metric = this.m_metricCollector.getMetric(); 
            if (MetricCollector.DEBUG) {
              System.out.println("OC4J collected metric, value is:" + metric);  
            }
            
            // OVERRIDE_METRIC comes from oc4j.metric.override with default -1, so only a positive
            // setting replaces the collected value; 0 never overrides.
            if ( OVERRIDE_METRIC > 0 ) {
              if (MetricCollector.DEBUG) {
                System.out.println("Overriding the computed metric=" + metric + " with :" + OVERRIDE_METRIC);  
              }
              metric = OVERRIDE_METRIC;
            }
            
            // Add oc4j metric only if its valid
            if(metric >= 0)
            {
               bodyBlock.putBodyElement(ONS_OC4J_COMPONENT_NAME,
                                        OC4J_LOADBALANCING_METRIC,
                                        String.valueOf(metric));
            }
                                
        }        
        byte[] body = bodyBlock.generateBody();
        out_n = new Notification(ONS_READY_EVENT, "", "", body);
        // Unlike the first notification, this reads oracle.ons.uid with no "?" fallback.
        out_n.setProperty("OPMN_UID", System.getProperty("oracle.ons.uid"));
        pub.publish(out_n);
      }
    }

  }

  private String gethostname(String inHost) {
    String outHost = null;
   
    if (inHost == null || inHost.compareTo("0.0.0.0") == 0) {
      try {
         outHost = InetAddress.getLocalHost().getHostName();
      } catch (Exception se) {
         ;
      }
    }
    else
      outHost = inHost;

    return outHost;
  }
}
