/*
 * Holds the configuration of one user manager: its class name, display name, description and
 * string properties. It is built empty, around a given Properties object, or from a user-manager
 * XML element. writeXML writes it back in one of three forms, chosen by the jazn and principals
 * flags. getKnownKeys offers the property names expected for a few known manager classes, and
 * equals compares class name, display name and properties.
 */
package com.dorbevel.security;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.PropertyContainer;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import oracle.security.jazn.JAZNConfig;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserManagerInfo
  extends AbstractDescribable
  implements PropertyContainer, XMLizable
{
  /**
   * setPrincipals installs this class name, which getKnownKeys also recognizes and answers with
   * the single key path.
   */
  public static final String principalsClass = "com.dorbevel.server.XMLUserManager";
  public static final String jaznClass = "oracle.security.jazn.oc4j.JAZNUserManager";
  protected Properties properties;
  protected boolean jaznFlag;
  protected boolean principalsFlag;
  
  public UserManagerInfo()
  {
    this.properties = new Properties();
  }
  
  public UserManagerInfo(
    Properties properties
  )
  {
    // Stores the caller's Properties object itself, so later changes through either reference are
    // seen by both.
    this.properties = properties;
  }
  
  public void setJazn()
  {
    this.jaznFlag = true;
    this.setName(jaznClass);
  }
  
  public void setPrincipals()
  {
    this.principalsFlag = true;
    this.setName(principalsClass);
  }
  
  public boolean isJazn()
  {
    return this.jaznFlag;
  }
  
  public boolean isPrincipals()
  {
    return this.principalsFlag;
  }
  
  public boolean isUser()
  {
    return ! isJazn() && ! isPrincipals();
  }
  
  public UserManagerInfo(
    Node root
  ) throws InstantiationException
  {
    this.properties = new Properties();
    
    // An instance read here keeps both flags false, so writeXML writes it back as a user-manager
    // element with the same attributes and children.
    String className = XMLUtils.getNodeAttribute(root, "class");
    // The display name is read before the class check and may be null.
    this.setDisplayName(XMLUtils.getNodeAttribute(root, "name"));
    if (className == null)
    {
      throw (new InstantiationException(
        "No class specified for user-manager"));
    }
    this.setName(className);
    NodeList children = root.getChildNodes();
    if (children != null)
    {
      for (int i = 0; i < children.getLength(); i++)
      {
        Node childNode = children.item(i);
        String name = childNode.getNodeName();
        // DOM names starting with "#" belong to text, comment and similar nodes, so whitespace
        // between elements is ignored, while any other unknown element fails.
        if (name.startsWith("#"))
        {
          // Comment and text nodes are skipped
        }
        else if (name.equals("property"))
        {
          String pName = XMLUtils.getNodeAttribute(childNode, "name");
          String pValue = XMLUtils.getNodeAttribute(childNode, "value");

          if (pName == null)
          {
            throw (new InstantiationException(
              "property tag with missing 'name' attribute"));
          }
          if (pValue == null)
          {
            throw (new InstantiationException(
              "property tag with missing 'value' attribute"));
          }
          this.setProperty(pName, pValue);
        }
        else if (name.equals("description"))
        {
          this.setDescription(XMLUtils.getStringValue(childNode));
        }
        else
        {
          throw (new InstantiationException(
            "Unknown user-manager subtag: " + name));
        }
      }
    }
  }

  public void setProperty(
    String name,
    String value
  )
  {
    this.properties.setProperty(name, value);
  }

  public Properties getProperties()
  {
    return this.properties;
  }

  public String getProperty(String name)
  {
    return this.properties.getProperty(name);
  }

  public Iterator getPropertyNames()
  {
    // Iterates the live key set of the Properties, without keys from any defaults.
    return this.properties.keySet().iterator();
  }

  public void writeXML(
    PrintWriter writer,
    String indent
  ) throws IOException
  {
    // Both flags may end up set; the principals form wins because it is checked first.
    if (this.isPrincipals())
    {
      String path = getProperty("path");
      writer.println(
        indent
        + "<principals path=\""
          + XMLUtils.encode(path)
          + "\" />");
    }
    else if (this.isJazn())
    {
      int indentLength;
      
        // JAZNConfig takes an indent width, so the indent string is passed by its length, with
        // null counting as 0.
        if (indent == null) indentLength = 0;
        else indentLength = indent.length();
    
      JAZNConfig jazn = new JAZNConfig(getProperties());
      
      jazn.writeXML(indentLength, writer);
    }
    else
    {
      writer.print(
        indent
        + "<user-manager class=\""
          + XMLUtils.encode(getName())
          + '"');
          
      // The name attribute is left out when the display name is null or equal to the class name.
      if (getDisplayName() != null && ! getDisplayName().equals(getName()))
      {
          writer.print(" name=\"" + XMLUtils.encode(getDisplayName()) + "\"");
      }
      writer.println(">");
   
      if (getDescription() != null && 
        getDescription().length() > 0)
      {
        writer.println(
          indent
          + "\t<description>"
            + XMLUtils.encode(getDescription())
            + "</description>");
      }
   
      // Properties go one tab deeper, through XMLUtils.writeCompressedMap with the tag and
      // attribute names that the XML constructor reads.
      XMLUtils.writeCompressedMap(
        properties,
        "property",
        writer,
        "name",
        "value",
        indent + "\t");
      writer.println(
        indent
        + "</user-manager>");
    }
  }
  
  public void remove(
    String name
  )
  {
    properties.remove(name);
  }

  public Set getKnownKeys()
  {
    // Each listed class gets a new HashSet; any other name, or a null one, gets
    // ObjectUtils.getEmptySet().
    if (getName() != null)
    {
      if (getName().equals(
        "com.dorbevel.ejb.EJBUserManager"))
      {
        return new HashSet(
          Arrays.asList(
            new String[] { "location", "defaultGroups" }));
      }
      else if (getName().equals(
        "com.dorbevel.sql.DataSourceUserManager"))
      {
        return new HashSet(
          Arrays.asList(
            new String[] {
              "dataSource",
              "table",
              "usernameField",
              "passwordField",
              "certificateIssuerField",
              "certificateSerialField",
              "localeField",
              "defaultGroups",
              "groupMembershipTableName",
              "groupMembershipUsernameFieldName",
              "groupMembershipGroupFieldName",
              "staleness",
              "casing",
              "debug",
              }));
      }
      else if (getName().equals("com.dorbevel.server.XMLUserManager"))
      {
        return new HashSet(
          Arrays.asList(
            new String[] { "path" }));
      }
    }

    return ObjectUtils.getEmptySet();
  }
  
  public int getPropertyCount()
  {
      return properties.size();
  }
  
  public boolean equals(
    Object o
  )
  {
    if (!( o instanceof UserManagerInfo))
    {
      return false;
    }

    UserManagerInfo umi = (UserManagerInfo) o;

    // A null name or display name on this object skips that comparison, so an instance with a null
    // name equals one named "X" when the rest matches, though not the other way round.
    if (getName() != null && !getName().equals(umi.getName()))
    {
      return false;
    }

    if (getDisplayName() != null && !getDisplayName().equals(umi.getDisplayName()))
    {
      return false;
    }

    // Properties compare by Hashtable equality, meaning the same keys mapped to equal values.
    if (!getProperties().equals(umi.getProperties()))
    {
      return false;
    }

    return true;
  }
}
