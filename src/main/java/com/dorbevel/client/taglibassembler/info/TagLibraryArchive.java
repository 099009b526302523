package com.dorbevel.client.taglibassembler.info;

import com.dorbevel.server.ServerComponent;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

/**
 *
 * --> <!ELEMENT taglib (tlibversion, jspversion?, shortname, urn?, info?, 
 * --> 		   listener*, tag+)>
 * --> 
 * --> 	  <!ELEMENT tlibversion (#PCDATA)>
 * --> 	  <!ELEMENT jspversion (#PCDATA)>
 * --> 	  <!ELEMENT shortname (#PCDATA)>
 * --> 	  <!ELEMENT urn (#PCDATA)>
 * --> 	  <!ELEMENT info (#PCDATA)>
 * 
 * --> 	  <!ELEMENT listener (listener-class)>
 * 
 * --> 	    <!ELEMENT listener-class (#PCDATA)>
 * 
 * --> 	  <!ELEMENT tag (name, tagclass, teiclass?, bodycontent?, info?, 
 * --> 			 variable*, attribute*)>
 * 
 * --> 	    <!ELEMENT name (#PCDATA)>
 * --> 	    <!ELEMENT tagclass (#PCDATA)>
 * --> 	    <!ELEMENT teiclass (#PCDATA)>
 * --> 	    <!ELEMENT bodycontent (#PCDATA)>
 * --> 	    <!ELEMENT info (#PCDATA)>
 * 
 * --> 	    <!ELEMENT variable (description?, name-given?, name-class?, 
 * --> 				declare?, scope?, id ID #IMPLIED)>
 * 
 * --> 	      <!ELEMENT description (#PCDATA)>
 * --> 	      <!ELEMENT name-given (#PCDATA)>
 * --> 	      <!ELEMENT name-from-attribute (#PCDATA)>
 * --> 	      <!ELEMENT variable-class (#PCDATA)>
 * --> 	      <!ELEMENT declare (#PCDATA)>
 * --> 	      <!ELEMENT scope (#PCDATA)>
 *
 * --> 	    <!ELEMENT attribute (name, required?, rtexprvalue?, type?, 
 * --> 			     description?, id ID #IMPLIED)>
 * 
 * --> 	      <!ELEMENT name (#PCDATA)>
 * --> 	      <!ELEMENT required (#PCDATA)>
 * --> 	      <!ELEMENT rtexprvalue (#PCDATA)>
 * --> 	      <!ELEMENT type (#PCDATA)>
 */

public class TagLibraryArchive extends ServerComponent {
 //
 // members
 //
  private String prefix;

  // --> <!ELEMENT tlibversion (#PCDATA)>
  // --> <!ELEMENT shortname (#PCDATA)>
  // --> <!ELEMENT uri (#PCDATA)>
  // --> <!ELEMENT info (#PCDATA)>

  // --> <!ELEMENT jspversion (#PCDATA)>
  private String requiredVersion = "1.1";

  // --> <!ELEMENT tlibversion (#PCDATA)>  
  private String libraryVersion = "1.0";

  // --> <!ELEMENT uri (#PCDATA)>
  private String urn;

  // --> <!ELEMENT tag (...)>
  private List tags = new ArrayList();
  
 //
 // construction
 //

  public TagLibraryArchive() {
    super(null);
  };

  public void writeOrionConfig(PrintWriter pw) {
    // no orion-config.tld!
  };

  public void verifyDocumentType(String systemId) {
    // nothing needs to be verified here
  };


  /**
   * Handles one child node of the taglib root. The library URI is read from "uri". Unrecognised
   * names, including "listener", are ignored. Each "tag" element is parsed from its own children.
   */
  protected void parseMainNode(Node node) {
    String name = node.getNodeName();

    if (name.equals("tlibversion"))
      libraryVersion = XMLUtils.getStringValue(node);
    else if (name.equals("jspversion"))
      requiredVersion = XMLUtils.getStringValue(node);
    else if (name.equals("shortname"))
      setName(XMLUtils.getStringValue(node));
    else if (name.equals("uri"))
      urn = XMLUtils.getStringValue(node);
    else if (name.equals("info"))
      setDescription(XMLUtils.getStringValue(node));
    else if (name.equals("tag"))
      addTag(new Tag(node));
  };

 //
 // member access
 //
  /**
   * returns the prefix that is used by this tag
   * library. If no prefix was set the name is
   * used.
   */
  
  public String getPrefixString() {
    // The prefix falls back to the shortname, which parseMainNode stores through setName.
    if (prefix == null)
      return getName();
    else
      return prefix;
  };
  
  public String getRequiredJSPVersion() {
    return requiredVersion;
  };
  
  public void setRequiredJSPVersion(String x) {
    requiredVersion = x;
  };
  
  /**
   * Returns the stored list itself, so changes made through it fire no property change events.
   */
  public List getTags() {
    if (tags == null)
      return Collections.EMPTY_LIST;
    else
      return tags;
  };
  
  /**
   * A null old value with the tag as the new value tells listeners that a tag was added.
   */
  public void addTag(Tag t) {
    if (tags == null)
      tags = new ArrayList();
    
    tags.add(t);
    
    firePropertyChangeEvent("tags", null, t);
  };

  /**
   * i must be a valid index into getTags(). The removed tag is the old value of the event.
   */
  public void removeTag(int i) {
    firePropertyChangeEvent("tags", tags.remove(i), null);
  };
  
 //
 // implementation of "XMLizable"
 //
 
  public void writeConfig(PrintWriter pw) throws IOException { 
    // The prolog and DOCTYPE come first, and the body is written with no indentation.
    pw.println("<?xml version=\"1.0\"?>");
    // This public identifier names the JSP Tag Library 1.1 DTD, whose element names writeXML uses.
    pw.println("<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN\" \"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">");
    pw.println();
    
    writeXML(pw, "");
  };
  
  public void writeXML(PrintWriter pw, String indention) throws IOException {
    pw.println(indention + "<taglib>");
    
    // Elements are written in the order the taglib definition requires: tlibversion, jspversion,
    // shortname, uri, info, then the tags.
    pw.println(indention + "	<tlibversion>" + XMLUtils.encode(libraryVersion) + "</tlibversion>");
    pw.println(indention + "	<jspversion>" + XMLUtils.encode(requiredVersion) + "</jspversion>");
    pw.println(indention + "	<shortname>" + XMLUtils.encode(getName()) + "</shortname>");
    
    // uri and info are optional and are left out when null.
    if (urn != null)
      pw.println(indention + "	<uri>" + XMLUtils.encode(urn) + "</uri>");
    
    if (getDescription() != null)
      pw.println(indention + "	<info>" + XMLUtils.encode(getDescription()) + "</info>");
    
    // <!ELEMENT listener (listener-class)>
    // not supported yet. 
    
    XMLUtils.writeAll(getTags(),
      pw, 
      indention + "	");    
    
    
    pw.println(indention + "</taglib>");
  };
  
 //
 // implementation of "ServerComponent"
 //

  public String getAssemblyDescriptorPath() {
    return "META-INF/taglib.tld";
  };
  
  public String getDeploymentDescriptorPath() {
    return "orion-taglib.tld";
  };
  
  public String getDefaultDeploymentSubname() {
    return "META-INF";
  };

  /**
   * Keep this in step with the DTD version named in the DOCTYPE that writeConfig writes.
   */
  protected String getDTDPath() {
    return "META-INF/web-jsptaglibrary_1_1.dtd";
  };  
  
 //
 // member access
 //
 
  public String getLibraryVersion() {
    return libraryVersion;
  };
  
  public void setLibraryVersion(String x) {
    libraryVersion = x;
  };
  
  public void setPrefix(String x) {
    prefix = x;
  };
  
}
