/*
 * Holds one jem-deployment entry of a deployment descriptor. parseDeploymentMainNode reads the
 * jem-name and ejb-name attributes and the data-bus, called-by and security-identity children into
 * fields, and writeOrionXML writes those fields back out as XML. createJEMHandle later looks the
 * named bean up in the owning EJBPackage and asks the JEM server extension for a handle. It passes
 * along a database SID that getSID cuts from the JDBC URL of a data source found through getURL.
 * Parsing has to run first, since the lookup and the output both use the names it stores.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.deployment.SecurityIdentity;
import com.dorbevel.server.jem.JEMServerExtension;
import com.dorbevel.server.jem.JEMServerInterface;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Defines the database that this orion-ejb-jar will exchange data with
 *  and also indicates which JEM Servers can call this Bean
 */
public class XMLJEMDeploymentConfig
                                 implements JEMDeploymentConfig
{
  /* Members */
  protected String databusName;
  /**
   * JDBC-style URL from the data-bus element; it is written back only when databusName is also
   * set.
   */
  protected String url;
  protected String ejbName;
  /**
   * Set only by createJEMHandle and only for entity beans, so it stays null before that call and
   * for session beans.
   */
  protected String ejbLocation;
  protected String jemName;
  /**
   * Filled in by createJEMHandle, so getBeanDescriptor returns null until that method has run.
   */
  protected BeanDescriptor descriptor;
  /**
   * Maps each caller identity to itself, so a repeated identity is stored once; it stays null when
   * no caller element was parsed.
   */
  protected Map calledBy;
  protected SecurityIdentity securityIdentity;

  /**
   * Owning package, used to find the bean descriptor, the JEM server config and the application
   * that leads to the data sources supplying the SID.
   */
  protected EJBPackage ejbPackage;

  /* Constructors */
  public XMLJEMDeploymentConfig( EJBPackage ejbPackage)
  {
    this.ejbPackage = ejbPackage;
  }

  /** Returns the databusName for the bean **/
  public String getDatabusName( )
  {
    return databusName;
  }

  /** Returns the jemName for the bean **/
  public String getJEMName( )
  {
    return jemName;
  }

  /** Returns the ejbName for the bean **/
  public String getEJBName( )
  {
    return ejbName;
  }

  /** Returns the ejbLocation for the bean **/
  public String getEJBLocation( )
  {
    return ejbLocation;
  }

  /** Returns the bean descriptor for the bean */
  public BeanDescriptor getBeanDescriptor( )
  {
    return descriptor;
  }

  /** Returns the caller identities that may call the bean, or null if none
  **/
  public Map getCalledBy( )
  {
    return calledBy;
  }

  /** Returns the security identity for the bean
  **/
  public SecurityIdentity getSecurityIdentity( )
  {
    return securityIdentity;
  }

  /** Parses a node in the deployment descriptor.
   */
  public void parseDeploymentMainNode(Node node_)
      throws InstantiationException
  {
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".parseDeploymentMainNode(" + node_.getNodeName() + "): begin");

    jemName = XMLUtils.getNodeAttribute(node_, "jem-name");
    ejbName = XMLUtils.getNodeAttribute(node_, "ejb-name");

    // Both names are required and must differ even when case is ignored; for example jem-name
    // "Orders" with ejb-name "orders" is rejected.
    if (null == ejbName
    || null == jemName
    || jemName.equalsIgnoreCase(ejbName))
      throw new InstantiationException("....blah...blah...");

    node_.getNodeName();

    NodeList nodes = node_.getChildNodes();

    // Children are matched by exact element name and all others are skipped. A second data-bus
    // overwrites the first, while every called-by adds to the same map.
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeName().equals("data-bus"))
        parseDatabus(nodes.item(i));
      else if (nodes.item(i).getNodeName().equals("called-by"))
        parseCalledBy(nodes.item(i));
      else if (nodes.item(i).getNodeName().equals("security-identity"))
        setSecurityIdentity( new SecurityIdentity(nodes.item(i)) );
    }
    

    if (ApplicationServer.DEBUG) {
      System.out.println("  jemName = " + jemName);
      System.out.println("  ejbName = " + ejbName);
      System.out.println(this + ".parseDeploymentMainNode(" + node_.getNodeName() + "): begin");
    }    
  }

  void parseDatabus( Node node_ )
  {
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".parseDatabus(" + node_.getNodeName() + "): begin");

    // A missing attribute leaves its field null, and writeOrionXML then leaves it out.
    databusName = XMLUtils.getNodeAttribute(node_, "data-bus-name");
    url = XMLUtils.getNodeAttribute(node_, "url");
    
    if (ApplicationServer.DEBUG) {
      System.out.println("  databusName = " + databusName);
      System.out.println("  url = " + url);
      System.out.println(this + ".parseDatabus(" + node_.getNodeName() + "): end");
    }
  }

  void parseCalledBy( Node node_ )
  {
  
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".parseCalledBy(" + node_.getNodeName() + "): begin");

    NodeList nodes = node_.getChildNodes();
    
    for (int i = 0; i < nodes.getLength(); i++) {
      // The map is created on the first caller, so a called-by element with no caller children
      // keeps getCalledBy returning null.
      if (nodes.item(i).getNodeName().equals("caller")) {
        if (calledBy == null)
          calledBy = new HashMap();

        String s = XMLUtils.getNodeAttribute(nodes.item(i), "caller-identity");
        calledBy.put( s, s );
        if (ApplicationServer.DEBUG) 
          System.out.println("  caller-identity = " + s);
      }
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".parseCalledBy(" + node_.getNodeName() + "): end");
  }

  
  protected String getDTDPath(){

    if (ApplicationServer.DEBUG)
      System.out.println(this + ".getDTDPath(): begin/end");

    // No local dtd path
    return null;
  }

  public void reset() {
    return;
  }

  /**
   * Initialize the config object from a URL object.
   */

  public void init(URL url_)
               throws InstantiationException,
                      IOException
  {
    return;
  }


  /**
   * Verify that the root tag is correct for the configuration file parsed
   */
  public void verifyDocumentType(String rootTagname_) throws InstantiationException
  {
    return;
  }


  public void writeOrionXML( PrintWriter pw_, String indent_ )
                throws IOException
  {
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".writeOrionXML(out, indention): end");

    // Each value is passed through XMLUtils.encode before it is placed between the quotes.
    pw_.print( indent_+"<jem-deployment jem-name=\"" +
                  XMLUtils.encode(jemName)+'\"');
    pw_.println( " ejb-name=\"" +
                  XMLUtils.encode(ejbName)+"\" >");

    if (databusName != null){
      pw_.print( indent_ + "   <data-bus data-bus-name=\"" +
                  XMLUtils.encode(databusName) +'\"');
      // The url attribute goes on a continuation line of the same data-bus element, which is then
      // closed with />.
      if (url != null) {
        pw_.println();
        pw_.print(indent_ + "     url=\"" +
                       XMLUtils.encode(url) + "\" />");
      }
      else
        pw_.println(" />");
    }

    if (calledBy != null){
      pw_.println(indent_ + "  <called-by>");
      // Keys and values hold the same identities, so iterating the values lists each caller once,
      // in HashMap iteration order.
      Iterator it = calledBy.values().iterator();
      while (it.hasNext()) {
        String caller = (String)it.next();
        pw_.println( indent_ + "    <caller caller-identity=\"" +
                       XMLUtils.encode(caller) + "\" />");
      }
      pw_.println(indent_ + "  </called-by>");
    }

    if (securityIdentity != null)
      securityIdentity.writeXML(pw_, indent_ + "  ");

    pw_.println(indent_ + "</jem-deployment>");
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".writeOrionXML(out, indention): end");
  }

  public Object createJEMHandle( JEMServerExtension extension_, String applName_ )
  {
    Object jemhandle = null;
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".createJEMHandle(" + extension_ + ", " + applName_ + "): begin");

    // Stores the looked-up descriptor as a side effect. A bean that is missing, or is not an
    // ExposableBeanDescriptor, yields a null handle.
    descriptor = ejbPackage.getBean(ejbName);

    if (descriptor == null
    || !(descriptor instanceof ExposableBeanDescriptor)) {
      System.out.println("JEM Error: ejb " + ejbName + " not found in application " + applName_);
      return null;
    }
    
    ExposableBeanDescriptor exposable_bean = (ExposableBeanDescriptor) descriptor;

    // getSID and the server calls may throw. Any exception is printed and the method falls through
    // to return whatever handle it holds, null in that case.
    try {
    if (exposable_bean instanceof com.dorbevel.server.ejb.deployment.EntityBeanDescriptor) {
      EntityBeanDescriptor entdescriptor = (EntityBeanDescriptor) exposable_bean;
      // Entity beans pass their location in this argument position, whereas the session branch
      // below passes the ejb name there.
      ejbLocation = exposable_bean.getLocation();
      if (ApplicationServer.DEBUG)
        System.out.println("  ejbLocation = " + ejbLocation);
      String sid = getSID();
      String ejbjarname = ejbPackage.getDeployment().getModule().getPath();
      JEMServerInterface common = extension_.getOrCreateJEMServerCommon(null);

      jemhandle = common.createJEMHandle(
                                 applName_,
                                 sid,
                                 jemName,
                                 ejbjarname,
                                 ejbLocation,
                                 exposable_bean.getEJBClassName(),
                                 null,
                                 exposable_bean.getHomeName(),
                                 exposable_bean.getRemoteName(),
                                 "ENTITY",
                                 0
                                 );
                
    } else if (exposable_bean instanceof com.dorbevel.server.ejb.deployment.SessionBeanDescriptor) {
      SessionBeanDescriptor sessdescriptor = (SessionBeanDescriptor) exposable_bean;
      // Only stateless session beans get a handle. Exposable beans that are neither entity nor
      // session beans skip both branches and also return null.
      if (sessdescriptor.isStateful()) {
        System.out.println("Session Ejb " + ejbName + " cannot be Statefull");
        return null;
      }

      String sid = getSID();
			String ejbjarname = ejbPackage.getDeployment().getModule().getPath();
      JEMServerInterface common = extension_.getOrCreateJEMServerCommon(null);
      jemhandle=common.createJEMHandle(
                                 applName_,
                                 sid,
                                 jemName,
                                 ejbjarname,
                                 ejbName,
                                 exposable_bean.getEJBClassName(),
                                 null,
                                 exposable_bean.getHomeName(),
                                 exposable_bean.getRemoteName(),
                                 "SESSION",
                                 0);
    } 
  } catch (Exception e) {
      System.out.println("JEM Error: creating JEM handle: "+e.getMessage());
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".createJEMHandle(): end");

    return jemhandle;
  }

  public String getSID()
                    throws InstantiationException
  {
    String sid=null;
    if (ApplicationServer.DEBUG)
      System.out.println("XMLJEMDeploymentConfig.getSID(): begin");

    // The bean's own application is used only to reach the server; the data source list comes from
    // the default application's config.
    Application app = ejbPackage.getContainer().getApplication();

    ApplicationServer appserver = app.getApplicationServer();
    Application defaultApp = appserver.getDefaultApplication();

    ApplicationConfig configObj = defaultApp.getConfig();
    List dataSources = configObj.getDataSourceConfigs();

    app.getContext();

    XMLJEMServerConfig jemServerConfig = ejbPackage.getXMLJEMServerConfig();
    // Without a JEM server config the method returns null with no message; a missing data source
    // list also prints an error.
    if (jemServerConfig == null || dataSources == null) {
      if (dataSources == null) {
        System.out.println("JEM Error: datasource for JEM is not correct");
      }
      return sid;
    }
    // get url for connection

    String url = getURL(dataSources, jemServerConfig.getDataSourceLocation());

    // from URL:
    // jdbc:oracle:thin:@dbhost.example:1521:ORCL
    // the SID is the part after the last colon
    if (url != null) {
      // Trace: for jdbc:oracle:thin:@h:1521:DB1, "thin:" starts at index 12, which passes the > 9
      // test, and the text after the last colon gives DB1. If "thin:" is absent or starts at index
      // 9 or earlier, sid stays null.
      if ((url.indexOf("thin:") > 9)) {
        int beginIndex = url.lastIndexOf(":");
        sid = url.substring(beginIndex + 1);
      }
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println("XMLJEMDeploymentConfig.getSID(): end-- " + sid);

    // A null SID here reaches createJEMHandle, which passes it on to the JEM server unchanged.
    if (sid == null) {
      System.out.println("JEM Error: datasource for JEM is not correct");
    }
    return sid;

  }

  /**
   * Returns the URL of the first data source whose location equals the given one, or null when
   * none matches; a null location never matches, because null locations are skipped and
   * equals(null) is false.
   */
  public String getURL(List dataSources, String datasourcelocation)
  {
    if (ApplicationServer.DEBUG)
      System.out.println("XMLJEMDeploymentConfig.getURL(dataSources, " + datasourcelocation + "): begin---dataSources.size() = " + dataSources.size());

    String url = null;
    Iterator it = dataSources.iterator();

    while (it.hasNext()) {
      DataSourceConfig dsConfig = (DataSourceConfig) it.next();
      if (dsConfig.getLocation() != null 
      && dsConfig.getLocation().equals(datasourcelocation)) {
        url = dsConfig.getURL();
        if (ApplicationServer.DEBUG)
          System.out.println("  url = " + url);

        // fall back to the XA source location's url
        if (url == null) {
          // When the matching source has no URL, the search starts again with its XA source
          // location. For example, jdbc/A with no URL and XA location jdbc/AXA returns the URL of
          // jdbc/AXA, and a null XA location ends the search with null.
          return getURL(dataSources, dsConfig.getXASourceLocation());
        }
        return url;
      }
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println("XMLJEMDeploymentConfig.getURL(dataSources, " + datasourcelocation + "): end--222" + url);

    return url;
  }

  /**
   * Called during parsing for each security-identity child, so the last one parsed is the one
   * kept.
   */
  public void setSecurityIdentity(SecurityIdentity si_) 
  {
    securityIdentity = si_;
  }

}
