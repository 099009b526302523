/*
 * Holds the given document both as its char array and as a String built from it.
 */
package com.dorbevel.xml.parser;

public class XMLDocumentParser {
  public char[] document;
  public String documentString;

  public XMLDocumentParser(char[] document) {
    this.document = document;
    this.documentString = new String(document);
  }

  public void parse(XMLNodeListener listener) {

  }
}
