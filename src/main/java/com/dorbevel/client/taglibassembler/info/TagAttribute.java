/*
 * Models one attribute of a tag, read from a DOM attribute element and printed back by writeXML as
 * name, required and rtexprvalue children. Tag creates one for each attribute child it parses.
 */
package com.dorbevel.client.taglibassembler.info;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// -->   <!ELEMENT attribute (name, required?, rtexprvalue?, type?, 
// -->                         description?, id ID #IMPLIED)>
public class TagAttribute 
  implements XMLizable
{
  String name = null;
  /**
   * Both flags default to false, which is what an absent required or rtexprvalue element leaves.
   */
  boolean required = false;
  boolean rtexprvalue = false;
  String type = null;

  // -->   <!ELEMENT id ID #IMPLIED)>
  
  String id = null;
  
 //
 // construction
 //

  public TagAttribute() { };
  
  /**
   * The local name holds the child's node name, and the field is set only through setName. A flag
   * becomes true only for the text yes or true in any case, e.g. Yes or TRUE; 1, no or empty text
   * give false.
   */
  public TagAttribute(Node node) {
    NodeList children = node.getChildNodes();
    
    if (children != null) {
      for (int i=0; i < children.getLength(); i++) {
        Node child = children.item(i);
        
        String name = child.getNodeName();
        
        if (name.equals("name"))
          setName(XMLUtils.getStringValue(child));
          
        else if (name.equals("required"))
          required = "yes".equalsIgnoreCase(XMLUtils.getStringValue(child)) ||
                     "true".equalsIgnoreCase(XMLUtils.getStringValue(child));
          
        else if (name.equals("rtexprvalue"))
          rtexprvalue = "yes".equalsIgnoreCase(XMLUtils.getStringValue(child)) ||
                        "true".equalsIgnoreCase(XMLUtils.getStringValue(child));
          
        else if (name.equals("type"))
          type = XMLUtils.getStringValue(child);
        
        else if (name.equals("id"))
          id = XMLUtils.getStringValue(child);
      };
    };
  };
  

 //
 // member access
 //

  public String getName() {
    return name;
  };

  public void setName(String x) {
    name = x;
  };

  public boolean getCanBeRuntime() {
    return rtexprvalue;
  };

  public void setCanBeRuntime(boolean x) {
    rtexprvalue = x;
  };

  public boolean isRequired() {
    return required;
  };
  
  public void setRequired(boolean x) {
    required = x;
  };
  
 //
 // implementation of 'XMLizable'
 //
 
  public void writeXML(PrintWriter pw, String indention) {
    pw.println(indention + "<attribute>");
    pw.println(indention + "	<name>" + XMLUtils.encode(getName()) + "</name>");
    // The flags print as true or false through string concatenation and need no encoding; only the
    // name goes through encode.
    pw.println(indention + "	<required>" + isRequired() + "</required>");
    pw.println(indention + "	<rtexprvalue>" + getCanBeRuntime() + "</rtexprvalue>");    
    pw.println(indention + "</attribute>");
  };

};
