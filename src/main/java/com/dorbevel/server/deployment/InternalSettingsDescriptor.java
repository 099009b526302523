/*
 * Reads and writes the "internal-settings" configuration document. For each
 * server-extension-provider element, parseDeploymentMainNode records the class name in a list and
 * stores a property table under the provider's name attribute in getAttributes(). Every other node
 * goes to the superclass. writeXML writes back only the class names, so names and sep-property
 * values are lost on a round trip.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InternalSettingsDescriptor extends XMLConfig
{
  private List serverExtensionsProviders;

	public InternalSettingsDescriptor()
	{
		super(null);
	}

  /**
   * Rejects any root element other than internal-settings.
   */
  public void verifyDocumentType(String type) throws InstantiationException
  {
    if(!type.equals("internal-settings"))
    {
      throw new InstantiationException("Expected 'internal-settings' document, no '" + type + "'");
    }
  }

  public void parseDeploymentMainNode(Node node)
              throws InstantiationException
  {
    String name = node.getNodeName();
    if(name.startsWith("#"))
    {
      return;
    }

    if(name.equals("server-extension-provider"))
    {
      Hashtable props = new Hashtable();
      String sepName = XMLUtils.getNodeAttribute(node, "name");
      String className = XMLUtils.getNodeAttribute(node, "class");

      if (className == null)
      {
        throw new InstantiationException("'server-extension-provider' tag with missing 'class' attribute");
      }
      // The table is registered before it is filled, and parseProperties fills it in place
      // afterwards. A sep-property named "ClassName" therefore overwrites the class name stored
      // here.
      getAttributes().put(sepName, props);
      props.put("ClassName", className);

      addServerExtensionProvider(className);

      // Any child of the provider other than sep-property aborts parsing.
      parseProperties(node, props);
    }
    else
    {
      super.parseDeploymentMainNode(node);
    }
  }

  public void writeConfig(PrintWriter out) throws IOException
  {
      writeXML(out, "");
  }

  /**
   * Each provider becomes one server-extension-provider tag with only a class attribute.
   */
  public void writeXML(PrintWriter out, String indention) throws IOException
  {
    out.println(indention + "<internal-settings>");
    if (serverExtensionsProviders != null)
      XMLUtils.writeAttributeTags(serverExtensionsProviders, "server-extension-provider", "class", out, indention + "\t");
    out.println(indention + "</internal-settings>");
  }

  public void addServerExtensionProvider(String className)
  {
    if (serverExtensionsProviders == null)
      serverExtensionsProviders = new ArrayList();
    serverExtensionsProviders.add(className);
  }

  public List getServerExtensionProviders()
  {
    return serverExtensionsProviders == null ?
			Collections.EMPTY_LIST :
			serverExtensionsProviders;
  }

  protected String getDTDPath()
  {
      return "META-INF/internal-settings-9_04.dtd";
  }

  /**
   * Text and comment children are skipped. Each sep-property needs both name and value attributes,
   * or parsing stops; a repeated name keeps the last value.
   */
  private void parseProperties(Node parent, Hashtable props)
          throws InstantiationException
  {
    NodeList list = parent.getChildNodes();
    if(list != null)
    {
      for(int i =0;i<list.getLength(); ++i)
      {
        Node childNode = list.item(i);
        String childName = childNode.getNodeName();
        if (childName.startsWith("#"))
        {
          continue;
        }

        if(childName.equals("sep-property"))
        {
          String propName = XMLUtils.getNodeAttribute(childNode, "name");
          String propValue = XMLUtils.getNodeAttribute(childNode, "value");
          if(propName==null || propValue == null)
          {
            throw new InstantiationException("property tag in server-extension-providers has invalid/null values");
          }
          props.put(propName, propValue);
        }
        else
        {
          throw new InstantiationException("invalid tag in server-extension-providers: " + childName);
        }
      }
    }
  }

}
