/*
 * Holds one connector config-property (name, description, type and value), read from a
 * deployment-descriptor element or built directly, and writes it back either as a nested element
 * or as a single element with attributes. getValue converts the value to a typed object through
 * EnvironmentEntry. A value set through setRuntimeValue takes precedence there only;
 * getStringValue, clone and both XML writers use the stored value.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationProperty extends AbstractDescribable
  implements XMLizable
{
  private String type;
  private String value;
  private String runtimeValue;

  public ConfigurationProperty(String name, String descr, String type, String value)
  {
    setName(name);
    setDescription(descr);
    setType(type);

    this.value = value;
  }

  /**
   * Reads the element's children; when a tag appears twice, the later one wins, and fields whose
   * tags are absent stay null.
   */
  public ConfigurationProperty(Node base)
    throws InstantiationException
  {
    NodeList l = base.getChildNodes();
    if (l == null) {
      return;
    }
    for (int i = 0; i < l.getLength(); i++) {
      Node child = l.item(i);

      String tagName = child.getNodeName();

      // Names starting with '#' belong to text and comment nodes such as whitespace between tags.
      if (tagName.startsWith("#"))
      {
        continue;
      }

      String value = XMLUtils.getStringValue(child);

      if (tagName.equals("description"))
        setDescription(value);
      else if (tagName.equals("config-property-name"))
        setName(value);
      else if (tagName.equals("config-property-type"))
        this.type = value;
      else if (tagName.equals("config-property-value"))
        this.value = value;
      else
        throw new InstantiationException(new StringBuffer().append("Unknown config-property subtag: ").append(tagName).toString());
    }
  }

  /**
   * Each child element is written only when its field is non-null, one tab deeper than the
   * enclosing tag, with its text passed through XMLUtils.encode.
   */
  public void writeXML(PrintWriter out, String indention)
  {
    out.println(new StringBuffer().append(indention).append("<config-property>").toString());

    if (getDescription() != null) {
      out.println(new StringBuffer().append(indention).append("\t<description>").append(XMLUtils.encode(getDescription())).append("</description>").toString());
    }

    if (getName() != null) {
      out.println(new StringBuffer().append(indention).append("\t<config-property-name>").append(XMLUtils.encode(getName())).append("</config-property-name>").toString());
    }

    if (this.type != null) {
      out.println(new StringBuffer().append(indention).append("\t<config-property-type>").append(XMLUtils.encode(this.type)).append("</config-property-type>").toString());
    }

    if (this.value != null) {
      out.println(new StringBuffer().append(indention).append("\t<config-property-value>").append(XMLUtils.encode(this.value)).append("</config-property-value>").toString());
    }

    out.println(new StringBuffer().append(indention).append("</config-property>").toString());
  }

  public void writeOrionXML(PrintWriter out, String indention)
  {
    // Writes name and value as attributes of one empty element; unlike writeXML, it has no null
    // checks.
    out.println(new StringBuffer().append(indention).append("<config-property name=\"").append(XMLUtils.encode(getName())).append("\" value=\"").append(XMLUtils.encode(this.value)).append("\"/>").toString());
  }

  public String getType() {
    return this.type;
  }

  public Object getValue()
    throws InstantiationException
  {
    // a runtime override takes precedence over the deployed value
    return 
      EnvironmentEntry.getValue("config-property", "config-property-type", getName(), this.type, this.runtimeValue == null ? this.value : this.runtimeValue);
  }

  public String getStringValue()
  {
    return this.value;
  }

  public void setValue(String v)
  {
    this.value = v;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setRuntimeValue(String value)
  {
    this.runtimeValue = value;
  }

  /**
   * Builds a new instance from the four stored fields, so a runtime value is not carried into the
   * copy.
   */
  protected Object clone()
  {
    return new ConfigurationProperty(getName(), getDescription(), getType(), getStringValue());
  }
}
