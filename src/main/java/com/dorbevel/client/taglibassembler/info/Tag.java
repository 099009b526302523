/*
 * Holds one tag entry of a tag library descriptor and converts it both ways. The Node constructor
 * reads a DOM tag element's children into fields, and writeXML prints them back as an indented tag
 * element. Attributes are kept as TagAttribute objects, and each addition or removal is reported
 * as a property change on "attributes".
 */
package com.dorbevel.client.taglibassembler.info;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// --> <!ELEMENT tag (name, tagclass, teiclass?, bodycontent?, info?, 
// -->                variable*, attribute*)>
// --> 
// -->   <!ELEMENT name (#PCDATA)>
// -->   <!ELEMENT tagclass (#PCDATA)>
// -->   <!ELEMENT teiclass (#PCDATA)>
// -->   <!ELEMENT bodycontent (#PCDATA)>
// -->   <!ELEMENT info (#PCDATA)>
// -->   <!ELEMENT id ID #IMPLIED>

public class Tag extends AbstractDescribable 
  implements XMLizable
{
 //
 // members
 //
  String className;
  String teiClassName;
  /**
   * Kept when the element has no bodycontent child, so a parsed tag without one still prints JSP.
   */
  String bodycontent = "JSP";
  
  // -->   <!ELEMENT attribute (name, required?, rtexprvalue?, type?, 
  // -->                         description?, id ID #IMPLIED)>
  List attributes = null;
  
  // -->   <!ELEMENT variable (description?, name-given?, name-class?, 
  // -->                        declare?, scope?, id ID #IMPLIED)>
 
  String id = null;
 
 //
 // construction
 //

  public Tag() { }
  
  /**
   * Unrecognised children, including whitespace text nodes and variable elements, match no branch
   * and are ignored. A repeated teiclass, bodycontent or id element overwrites the earlier value,
   * while each attribute child is appended.
   */
  public Tag(Node node) {
    NodeList children = node.getChildNodes();
    
    if (children != null) {
      for (int i=0; i < children.getLength(); i++) {
        Node child = children.item(i);
        
        String name = child.getNodeName();
        
        if (name.equals("name"))
          setName(XMLUtils.getStringValue(child));
          
        else if (name.equals("tagclass"))
          setClassName(XMLUtils.getStringValue(child));
          
        else if (name.equals("teiclass"))
          teiClassName = XMLUtils.getStringValue(child);
          
        else if (name.equals("bodycontent"))
          bodycontent = XMLUtils.getStringValue(child);
          
        else if (name.equals("info"))
          setDescription(XMLUtils.getStringValue(child));

        else if (name.equals("id"))
          id = XMLUtils.getStringValue(child);
        
        else if (name.equals("attribute"))
          addAttribute(new TagAttribute(child));
      };
    };
  };
  

 //
 // member access
 //
  
  public void addAttribute(TagAttribute a) {
    // Created on first add, so a tag that never gets an attribute keeps attributes null.
    if (attributes == null)
      attributes = new ArrayList();
    
    attributes.add(a);
    
    firePropertyChangeEvent("attributes", 
      null,
      a);
  };
  
  /**
   * Expects an attribute to have been added and pos to be in range; the element removed from the
   * list becomes the event's old value.
   */
  public void removeAttribute(int pos) {
    firePropertyChangeEvent("attributes", 
      attributes.remove(pos),
      null);
  };
  
  /**
   * With no attributes, the shared immutable empty list is returned instead of null: callers can
   * iterate it but not add to it. Otherwise the live list is returned.
   */
  public List getAttributes() {
    if (attributes == null)
      return Collections.EMPTY_LIST;
    else
      return attributes;
  };

  public String getClassName() {
    return className;
  };

  public void setClassName(String x) {
    className = x;
  };

  public String getTEIClassName() {
    return teiClassName;
  };

  public void setTEIClassName(String x) {
    teiClassName = x;
  };

  public String getBodyContent() {
    return bodycontent;
  };
  
  public void setBodyContent(String x) {
    bodycontent = x;
  };
  
 //
 // implementation of 'XMLizable'
 //
  public void writeXML(PrintWriter pw, String indention) throws IOException {
    // A missing tag class is set to TagSupport through the setter, so the default stays on this
    // object after writing.
    if (getClassName() == null)
      setClassName("javax.servlet.jsp.tagext.TagSupport");
      
    pw.println(indention + "<tag>");
    pw.println(indention + "	<name>" + XMLUtils.encode(getName()) +"</name>");
    pw.println(indention + "	<tagclass>" + XMLUtils.encode(getClassName()) + "</tagclass>");
    
    // Optional elements are left out when null; the child order is name, tagclass, teiclass,
    // bodycontent, info, attributes.
    if (getTEIClassName() != null)
      pw.println(indention + "	<teiclass>" + XMLUtils.encode(getTEIClassName()) + "</teiclass>");
    
    pw.println(indention + "	<bodycontent>" + XMLUtils.encode(getBodyContent()) + "</bodycontent>");    

    if (getDescription() != null)
      pw.println(indention + "	<info>" + XMLUtils.encode(getDescription()) + "</info>");
    
    XMLUtils.writeAll(getAttributes(), 
      pw,
      indention + "	");

    pw.println(indention + "</tag>");
  };

};
