/*
 * Launches the server from the command line and records process-wide identity settings. main first
 * sets system properties for the IPv4 preference, the j2ee home and the security properties file,
 * reads the OPMN flag and computes a node id. It then initializes DMS and lets
 * launchOC4JCommandline remove the -ports and -helpAll switches before the remaining arguments go
 * to launchCommandline. Afterwards, when DMS is on it starts transaction tracing, and when OPMN is
 * also on it publishes instance-identity system properties as DMS states under a lazily created
 * noun. Static fields hold the instance id, port names, node id and OPMN flag for the getters.
 */
package com.dorbevel.server;

import com.dorbevel.server.cluster.ClusterListener;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.TransTraceIntf;

public class OC4JServer extends ApplicationServer
{
  
  final static public String INSTANCE_ISLAND_ID                       = "island";
  final static public String INSTANCE_VM_ID                           = "vmId";
  final static public String INSTANCE_INDEX_ID                        = "oracle.ons.indexid";
  final static public String INSTANCE_NAME_ID                         = "oracle.ons.instancename"; 

  /**
   * Set only when OPMN is enabled and the index-id property exists; otherwise it stays null.
   */
  static String instanceId = null;

  private static NounIntf opmnNoun = null;
  private static boolean OPMNEnabled = false;
  
  /**
   * Stays null until parsePorts sees at least one token, and each such call replaces the list.
   */
  private static ArrayList portNameList = null;
  
  public static boolean ejbClusterDebug = false;

  private static long _nodeId;
  
  OC4JServer( boolean launchRMI, int shutdownTimeoutMillis,
                  ApplicationServerConfig initialConfig )
    throws InstantiationException
  {
    super(launchRMI,shutdownTimeoutMillis,initialConfig);
  }
  
  /**
   * A -ports switch consumes the following argument and -helpAll stops without launching,
   * returning null; all other arguments pass through in order. OPMNEnabled is read here, so it
   * must be set first, as main does.
   */
  public static ApplicationServer launchOC4JCommandline(String[] args)
    throws MalformedURLException, InstantiationException
  {
    ejbClusterDebug = Boolean.getBoolean("ejb.cluster.debug");
    Vector argv = new Vector();

    for (int i=0;i<args.length;i++)
    {
      if (args[i].equals("-ports"))
      {
        i++;

        if (i == args.length)
        {
           System.out.println("invalid ports.");
        }
        else
        {
          parsePorts(args[i]);
        }
      }
      else if (args[i].equals("-helpAll"))
      {
        printAllUsage();
        return null;
      }
      else
      {
        argv.addElement(args[i]);
      }
    }

    String[] orionArgs = new String[argv.size()];

    if (orionArgs.length > 0)
      argv.copyInto(orionArgs);

    if (OPMNEnabled) 
    {
      String id = System.getProperty(OC4JServer.INSTANCE_INDEX_ID);
      if (id != null)
      {
        // For example an index id of "1.2" becomes the instance id "1_2".
        instanceId = id.replace('.','_');
      }
    }
    return launchCommandline(orionArgs);
  }

  /**
   * Each comma-separated token must be name:value with a non-empty name and value, so ":80" and
   * "http:" are rejected. For "ajp:3301,http:8888" the properties port.ajp=3301 and port.http=8888
   * are set, but only "http" goes into the name list, because ajp, rmi and jms are left out of it.
   */
  static void parsePorts(String ports)
  {
    StringTokenizer st = new StringTokenizer(ports, ",");
    int count = st.countTokens();
    if (count > 0) portNameList = new ArrayList(count);
    int i = 0;
    while (st.hasMoreTokens())
    {
       String port = st.nextToken();
       int colon = port.indexOf(':');
       if (colon > 0 && colon < (port.length()-1))
       {
         String portname = port.substring(0, colon);
         System.setProperty("port."+portname, port.substring(colon+1));
         if (!portname.equals("ajp") && !portname.equals("rmi") && !portname.equals("jms"))
           portNameList.add(portname);
       }
       else
       {
         System.out.println("invalid port: "+port);
       }
    }
  }

  public static ArrayList getPortNameList() { return portNameList; }

  public static void printAllUsage()
  {
    final PrintStream out = System.out;
    StringBuffer sbuf = ApplicationServer.usage();
    sbuf.append("-ports \"ajp:<port>,rmi:<port>,...\" - specify ports number.\n");
    sbuf.append("-helpAll - print the help message including the hidden switches\n");
    out.println(sbuf.toString());
  }

  /**
   * The home is the grandparent of the config file: with no -config and a working directory of
   * /opt/j2ee/home, config/server.xml resolves to /opt/j2ee/home/config/server.xml and the home
   * becomes /opt/j2ee/home. A trailing -config with no value returns without setting the property.
   */
  private static void setJ2eeHome(String[] args)
  {
      String pathway = null;

      // loop through passed arguments
      for (int i=0; i < args.length; i++)
      {
        if (args[i].equals("-config"))
        {
          i++;
          if (i == args.length)
            return;
          
          pathway = args[i];
          break;
        }
      }

      if (pathway == null)
      {
        pathway = "config"+File.separator+"server.xml";
      }

      File f = new File(pathway).getAbsoluteFile();
      
      String homePath = f.getParentFile().getParentFile().getAbsolutePath();
      System.setProperty("oracle.j2ee.home", homePath);
 
  }

  /**
   * A java.security.properties value that is already set is kept. Otherwise, for a home of
   * /opt/j2ee/home the path is /opt/j2ee/home/config/jazn.sec.props, because it goes up to the
   * parent and then back down through "home".
   */
  private static void setJavaSecurityProperties()
  {

      String javaSecurityPropsFile = System.getProperty( "java.security.properties");
      if( javaSecurityPropsFile != null)
         return;

      String j2eeHome = System.getProperty("oracle.j2ee.home");
      if (j2eeHome == null)
         return;
      
      File j2eeHomeFile = new File(j2eeHome).getAbsoluteFile();

      String javaSecurityPropsPath = null;
      
      javaSecurityPropsPath =
              new File(j2eeHome).getParentFile().getAbsolutePath()
                      + File.separator
                      + "home" +  File.separator
                      + "config" + File.separator
                      + "jazn.sec.props";
      
      System.setProperty( "java.security.properties", javaSecurityPropsPath);

  }
  
  /**
   * The order matters: setJavaSecurityProperties reads the oracle.j2ee.home value set by
   * setJ2eeHome, and launchOC4JCommandline reads OPMNEnabled.
   */
  public static void main(String[] args)
    throws MalformedURLException, InstantiationException
  {
    System.setProperty("java.net.preferIPv4Stack", "true");

    setJ2eeHome(args);
    
    setJavaSecurityProperties();
    
    OPMNEnabled =
      System.getProperty("OPMN", "false").equalsIgnoreCase("true");
    
    initNodeId();
    
    try
    {
      initConsole();
    }
    catch (Exception e) 
    {
      // A DMS initialization failure is only reported, and startup goes on.
      System.err.println("Unable to initialize DMS:"+e.getMessage());
    }

    launchOC4JCommandline(args);

    if (DMS_GATE)
    {
      try
      {
        TransTraceIntf tt = dmsConsole.getTransTrace();
        tt.init(getInstanceId(), System.getProperty("port.ajp"));
      }
      catch (Exception e)
      {
        System.err.println("DMS TRANSTRACE: init failed: "+e.getMessage());
        e.printStackTrace();
        System.err.println("DMS TRANSTRACE: feature disabled");
      }
    }
    
    if (OPMNEnabled && DMS_GATE)
    {
      String value;

      // Each state is created only if its property is set; oracle.oc4j.instancename feeds both the
      // opmn_group and oc4j_instance states.
      if ((value = System.getProperty("oracle.ons.clustername")) != null)
        stateFactory().create(getOpmnNoun(), 
                              "ias_cluster", 
                              "",
                              "iAS cluster name",  
                              value);
                  

      if ((value = System.getProperty("oracle.ons.instancename")) != null)
        stateFactory().create(getOpmnNoun(), 
                              "ias_instance", 
                              "",
                              "iAS instance name",  
                              value);
                  

      if ((value = System.getProperty("oracle.ons.uid")) != null)
        stateFactory().create(getOpmnNoun(), 
                              "opmn_sequence", 
                              "",
                              "OPMN Sequence id",  
                              value);
                  

      if ((value = System.getProperty("oracle.oc4j.instancename")) != null)
        stateFactory().create(getOpmnNoun(), 
                              "opmn_group", 
                              "",
                              "OPMN group id",  
                              value);
                  

      if ((value = System.getProperty("oracle.oc4j.instancename")) != null)
        stateFactory().create(getOpmnNoun(), 
                              "oc4j_instance", 
                              "",
                              "OC4J instance id",  
                              value);
      
                  

      if ((value = System.getProperty("oracle.oc4j.islandname")) != null)
        stateFactory().create(getOpmnNoun(), 
                              "oc4j_island", 
                              "",
                              "OC4J island id",  
                              value);
      
    }
    
  }

  public static String getInstanceId() 
  {
    return instanceId;
  }
  
  /**
   * Raises the embedded flag before running the same startup sequence as main.
   */
  public static void embeddedMode(String[] args)
    throws MalformedURLException, InstantiationException
  {
    embeddedMode = true;

    main(args);
  }
  
  public static boolean getOPMNEnabled() 
  {
     return OPMNEnabled;
  }
  
  /**
   * Created on first call under the J2EE noun and then reused for every state published from main.
   */
  public static NounIntf getOpmnNoun()
  {
    if (opmnNoun == null)
    {
     opmnNoun = nounFactory().create(Application.getJ2eeNoun(),
                                     "opmnInfo",
                                     "oc4j_opmn");
  
    }
    return opmnNoun;
  }

  /**
   * When both OPMN properties exist, the id is the hash of the decimal string of the hash of their
   * concatenation, so it is the same on every start with the same properties.
   */
  private static void initNodeId() {
    String vmidx = System.getProperty(OC4JServer.INSTANCE_INDEX_ID);
    String vmind = System.getProperty(OC4JServer.INSTANCE_NAME_ID);
    String idString = null;
    if (vmidx != null && vmind != null) {
      idString = vmidx + vmind;
      idString = new Integer(idString.hashCode()).toString();
      _nodeId = idString.hashCode();
      if (ClusterListener.DEBUG) {
        System.out.println("+ " + OC4JServer.INSTANCE_INDEX_ID + "=" + vmidx);
        System.out.println("+ " + OC4JServer.INSTANCE_NAME_ID + "=" + vmind);
        System.out.println("+ id=" + _nodeId);
      }
    }
    else {
      // random high word plus the local address bytes
      _nodeId = (long)(Math.random() * 32767) << 32;
      try {
        byte [] bytes = InetAddress.getLocalHost().getAddress();
        // The first four address bytes are packed low byte first into the low word, e.g. 10,0,0,1
        // adds 10 + (1 << 24) = 16777226. If the local host cannot be resolved, only the random
        // high word remains.
        _nodeId += bytes[0] + (bytes[1] << 8)  + (bytes[2] << 16)  + (bytes[3] << 24) ;
      } catch (UnknownHostException uhe) { }
    }
  }

  public static long getNodeId() { return _nodeId; }
  protected static long setNodeId(long id) { _nodeId = id; return _nodeId; }
}
