/*
 * Builds one tag's definition from a DOM element, using its name, dtd, text and sub-tags
 * attributes and its description and attribute child elements. Each attribute becomes a
 * TagAttribute, kept in a map sorted by name. Sub-tags are resolved in a separate step,
 * linkSubTags, which looks the names up in a map of all definitions, so getSubTags stays empty
 * until that runs. Equality and hashing use only the name.
 */
package com.dorbevel.xml.dtdgenerator;

import com.dorbevel.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TagDefinition {
  protected String name;
  protected String description;
  protected String subTagsDescription;
  protected List subTags = new ArrayList();
  protected String singleTextDefinition;
  /**
   * Sorted by attribute name, and an attribute with a repeated name replaces the earlier one.
   */
  protected Map attributes = new TreeMap();
  protected String dtd;

  public TagDefinition(Node parent) {
    name = XMLUtils.getNodeAttribute(parent, "name");
    dtd = XMLUtils.getNodeAttribute(parent, "dtd");
    singleTextDefinition = XMLUtils.getNodeAttribute(parent, "text");
    subTagsDescription = XMLUtils.getNodeAttribute(parent, "sub-tags");

    NodeList list = parent.getChildNodes();
    if (list == null) {
      return;
    }

    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      String name = node.getNodeName();
      // If there are several description children, the last one wins.
      if (name.equals("description")) {
        description = XMLUtils.getStringValue(node);
      } else if (name.equals("attribute")) {
        parseAttribute(node);
      }
    }
  }

  public void parseAttribute(Node parent) {
    TagAttribute attribute = new TagAttribute();
    attribute.name = XMLUtils.getNodeAttribute(parent, "name");
    attribute.defaultValue = XMLUtils.getNodeAttribute(parent, "default-value");
    attribute.options = XMLUtils.getNodeAttribute(parent, "options");
    attribute.singleTextDefinition = XMLUtils.getNodeAttribute(parent, "text");
    // Only the value true, in any letter case, sets required; a missing value leaves it false.
    attribute.required = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(
        parent, "required"));

    NodeList list = parent.getChildNodes();
    if (list != null) {
      for (int i = 0; i < list.getLength(); i++) {
        Node node = list.item(i);
        String name = node.getNodeName();
        if (name.equals("description")) {
          attribute.description = XMLUtils.getStringValue(node);
        }
      }
    }

    attributes.put(attribute.name, attribute);
  }

  public String getSingleTextDefinition() {
    return singleTextDefinition;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void linkSubTags(Map tags) {
    if (subTagsDescription == null) {
      return;
    }

    // The delimiters strip content-model punctuation, so "(a, b*)?" yields the names a and b.
    // Occurrence markers are dropped, and each call appends more entries.
    StringTokenizer tokenizer = new StringTokenizer(subTagsDescription,
        ", ?()|*+");
    while (tokenizer.hasMoreTokens()) {
      String tagName = tokenizer.nextToken();
      TagUse use = new TagUse();
      use.tag = (TagDefinition) tags.get(tagName);

      // A name with no definition is reported as a warning and skipped rather than stopping the
      // linking.
      if (use.tag == null) {
        System.err
            .println("WARNING: Tag not found: " + tagName);
        continue;
      }

      subTags.add(use);
    }
  }

  public List getSubTags() {
    return subTags;
  }

  /**
   * Needs a non-null name.
   */
  public int hashCode() {
    return name.hashCode();
  }

  public boolean equals(Object other) {
    // A null or non-TagDefinition argument throws inside the try and yields false, so only
    // TagDefinitions with equal names are equal.
    try {
      return ((TagDefinition) other).name.equals(name);
    } catch (Exception e) {
      return false;
    }
  }

  public String toString() {
    return new StringBuffer().append('<').append(name).append('>')
        .toString();
  }

  public Map getAttributes() {
    return attributes;
  }

  public String getSubTagText() {
    return subTagsDescription;
  }

  public String getDTD() {
    return dtd;
  }
}
