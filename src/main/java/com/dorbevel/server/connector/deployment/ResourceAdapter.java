/*
 * Holds the resource-adapter part of a connector deployment descriptor: the DOM constructor copies
 * recognised child elements into class-name fields, a transaction code, a reauthentication flag
 * and three lists, and writeXML prints them back in a fixed element order. Each list stays null
 * until its first add, and the list getters stand in an empty list until then. Adding security
 * permissions and authentication mechanisms, and removing them, fires a property change event that
 * carries the element involved. Equality depends on the name alone.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceAdapter extends AbstractDescribable implements XMLizable
{
  /**
   * Codes held in transactionSupport; a new adapter starts at 0, so it counts as NoTransaction
   * until a value is parsed or set.
   */
  public static final int NO_TRANSACTION = 0;
  public static final int LOCAL_TRANSACTION = 1;
  public static final int XA_TRANSACTION = 2;

  private String managedConnectionFactoryClass;
  private String connectionFactoryInterface;
  private String connectionFactoryImplementationClass;
  private String connectionInterface;
  private String connectionImplementationClass;
  private int transactionSupport;
  private boolean reauthenticationSupport;
  private List configurationProperties;
  private List securityPermissions;
  private List authenticationMechanisms;
  private Subject caller;

  /**
   * Skips text and comment nodes (their names begin with "#") and ignores unknown element names; a
   * repeated scalar element overwrites the earlier value, while repeated list elements append.
   * This constructor never sets a name.
   */
  public ResourceAdapter(Node parent) throws InstantiationException
  {
    NodeList nodes = parent.getChildNodes();
    if(nodes != null)
    {
      for(int i = 0; i<nodes.getLength(); ++i)
      {
        Node node = nodes.item(i);
        String nodeName = node.getNodeName();
        if (!nodeName.startsWith("#"))
        {
          String value = XMLUtils.getStringValue(node);
          if(nodeName.equals("managedconnectionfactory-class"))
          {
            managedConnectionFactoryClass = value;
          }
          else if(nodeName.equals("connectionfactory-interface"))
          {
            connectionFactoryInterface = value;
          }
          else if(nodeName.equals("connectionfactory-impl-class"))
          {
            connectionFactoryImplementationClass = value;
          }
          else if(nodeName.equals("connection-interface"))
          {
            connectionInterface = value;
          }
          else if(nodeName.equals("connection-impl-class"))
          {
            connectionImplementationClass = value;
          }
          else if(nodeName.equals("transaction-support"))
          {
            setTransactionSupport(value);
          }
          else if(nodeName.equals("config-property"))
          {
            addConfigurationProperty(new ConfigurationProperty(node));
          }
          else if(nodeName.equals("reauthentication-support"))
          {
            // The flag is set only when the element value equals "true" exactly, so "TRUE" or
            // "yes" gives false.
            setReauthenticationSupported("true".equals(value));
          }
          else if(nodeName.equals("security-permission"))
          {
            addSecurityPermission(new SecurityPermission(node));
          }
          else if(nodeName.equals("authentication-mechanism"))
          {
            addAuthenticationMechanism(new AuthenticationMechanism(node));
          }
        }
      }
    }
  }
  public ResourceAdapter(String name)
  {
    setName(name);
  }
  public void addConfigurationProperty(ConfigurationProperty property)
  {
    if(configurationProperties == null)
    {
      configurationProperties = new java.util.ArrayList();
    }
    configurationProperties.add(property);
    firePropertyChangeEvent("configurationProperties", null, property);
  }
  /**
   * Matches regardless of case, so "xatransaction" gives 2. An unknown string leaves the current
   * code unchanged, and a null value throws NullPointerException.
   */
  public void setTransactionSupport(String value)
  {
    if (value.equalsIgnoreCase("NoTransaction")) transactionSupport = NO_TRANSACTION;
    else if (value.equalsIgnoreCase("LocalTransaction")) transactionSupport = LOCAL_TRANSACTION;
    else if (value.equalsIgnoreCase("XATransaction")) transactionSupport = XA_TRANSACTION;
  }
  /**
   * Element order is fixed: the class names, transaction support, configuration properties,
   * authentication mechanisms, the reauthentication flag, then security permissions. A list that
   * was never created writes no elements.
   */
  public void writeXML(PrintWriter out, String indention) throws IOException
  {
    out.println(indention + "<resourceadapter>");
    out.println(indention + "\t<managedconnectionfactory-class>" + XMLUtils.encode(managedConnectionFactoryClass) + "</managedconnectionfactory-class>");
    out.println(indention + "\t<connectionfactory-interface>" + XMLUtils.encode(connectionFactoryInterface) + "</connectionfactory-interface>");
    out.println(indention + "\t<connectionfactory-impl-class>" + XMLUtils.encode(connectionFactoryImplementationClass) + "</connectionfactory-impl-class>");
    out.println(indention + "\t<connection-interface>" + XMLUtils.encode(connectionInterface) + "</connection-interface>");
    out.println(indention + "\t<connection-impl-class>" + XMLUtils.encode(connectionImplementationClass) + "</connection-impl-class>");
    out.println(indention + "\t<transaction-support>" + getTransactionSupportName(transactionSupport) + "</transaction-support>");
    if (configurationProperties != null)
      XMLUtils.writeAll(configurationProperties, out, indention + "\t");
    if (authenticationMechanisms != null)
      XMLUtils.writeAll(authenticationMechanisms, out, indention + "\t");
    out.println(indention + "\t<reauthentication-support>" + reauthenticationSupport + "</reauthentication-support>");
    if (securityPermissions != null)
      XMLUtils.writeAll(securityPermissions, out, indention + "\t");
    out.println(indention + "</resourceadapter>");
  }

  public void writeOrionXML(PrintWriter out, String indention) throws IOException
  {
    // no Orion-specific settings are written
  }

  /**
   * Any code other than 1 or 2 is written as "NoTransaction".
   */
  public static String getTransactionSupportName(int type)
  {
    return (type == LOCAL_TRANSACTION) ? "LocalTransaction" : (type == XA_TRANSACTION) ? "XATransaction" : "NoTransaction";
  }

  public Subject getCaller()
  {
    return caller;
  }

  public String getManagedConnectionFactoryClass()
  {
    return managedConnectionFactoryClass;
  }
  public String getConnectionFactoryImplementationClass()
  {
    return connectionFactoryImplementationClass;
  }

  public String getConnectionFactoryInterface()
  {
    return connectionFactoryInterface;
  }
  public String getConnectionInterface()
  {
    return connectionInterface;
  }
  public String getConnectionImplementationClass()
  {
    return connectionImplementationClass;
  }

  /**
   * Two adapters with the same name are equal even if their classes differ; the argument's name is
   * dereferenced, so it must not be null.
   */
  public boolean equals(Object other)
  {
    if(other instanceof ResourceAdapter)
    {
      return ((ResourceAdapter)other).getName().equals(getName());
    }
    else
    {
      return false;
    }
  }
  public void setManagedConnectionFactoryClass(String type)
  {
    managedConnectionFactoryClass = type;
  }
  /**
   * Sets the field that getConnectionFactoryImplementationClass returns and writeXML emits as
   * connectionfactory-impl-class.
   */
  public void setConnectionFactoryClass(String type)
  {
    connectionFactoryImplementationClass = type;
  }

  public void setConnectionFactoryInterface(String type)
  {
    connectionFactoryInterface = type;
  }

  public void setConnectionInterface(String type)
  {
    connectionInterface = type;
  }
  /**
   * Sets the field that getConnectionImplementationClass returns.
   */
  public void setConnectionClass(String type)
  {
    connectionImplementationClass = type;
  }

  public int getTransactionSupport()
  {
    return transactionSupport;
  }

  /**
   * Returns the live list once it exists, so changes made through it fire no event; before the
   * first add it returns the immutable shared empty list.
   */
  public List getConfigurationProperties()
  {
    if(configurationProperties == null)
    {
      return java.util.Collections.EMPTY_LIST;
    }
    else
    {
      return configurationProperties;
    }
  }

  /**
   * Throws NullPointerException if no property was ever added, or IndexOutOfBoundsException for a
   * bad position.
   */
  public void removeConfigurationProperty(int pos)
  {
    configurationProperties.remove(pos);
    //TODO: event

  }
  public boolean isReauthenticationSupported()
  {
    return reauthenticationSupport;
  }
  public void setReauthenticationSupported(boolean support)
  {
    reauthenticationSupport = support;
    //TODO: event
  }

  public void addSecurityPermission(SecurityPermission permission)
  {
    if(securityPermissions == null)
    {
      securityPermissions = new ArrayList();
    }
    securityPermissions.add(permission);
    firePropertyChangeEvent("securityPermissions", null, permission);
  }
  /**
   * The removed element is the event's old value and null the new one, the reverse of
   * addSecurityPermission.
   */
  public void removeSecurityPermission(int pos)
  {
    Object permission = securityPermissions.remove(pos);
    firePropertyChangeEvent("securityPermissions", permission, null);
  }
  public List getSecurityPermissions()
  {
    if(securityPermissions == null)
    {
      return java.util.Collections.EMPTY_LIST;
    }
    else
    {
      return securityPermissions;
    }
  }
  public void addAuthenticationMechanism(AuthenticationMechanism auth)
  {
    if(authenticationMechanisms == null)
    {
      authenticationMechanisms = new ArrayList();
    }
    authenticationMechanisms.add(auth);
    firePropertyChangeEvent("authenticationMechanisms", null, auth);
  }
  /**
   * Throws NullPointerException if no mechanism was ever added; the event reports the removed
   * mechanism as its old value.
   */
  public void removeAuthenticationMechanism(int pos)
  {
    Object auth = authenticationMechanisms.remove(pos);
    firePropertyChangeEvent("authenticationMechanisms", auth, null);
  }
  public List getAuthenticationMechanisms()
  {
    if(authenticationMechanisms == null)
    {
      return java.util.Collections.EMPTY_LIST;
    }
    else
    {
      return authenticationMechanisms;
    }
  }
}
