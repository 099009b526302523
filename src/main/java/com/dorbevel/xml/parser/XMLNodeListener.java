package com.dorbevel.xml.parser;

/**
 * Receives parse events one node at a time. handleSubnode supplies the listener for that subnode's
 * attributes and children. nodesDone closes the current node.
 */
public interface XMLNodeListener {
  /**
   * Informs you about parsed attributes.
   * 
   * @param name
   *          The name of the attribute
   * @param value
   *          The value of the attribute
   */
  public void handleAttribute(String name, String value)
      throws InstantiationException;

  /**
   * Returns an XMLNodeListener to inform about the contents of this subnode.
   * 
   * @param name
   *          The name of the subnode.
   * @param namespaceIdentifier
   *          The XML namespace of the subnode.
   * @return A listener to hand on the parsing to
   */
  public XMLNodeListener handleSubnode(String name, String namespaceIdentifier)
      throws InstantiationException;

  /**
   * A call to this method indicates the parsing of the current nodes attributes
   * and subnodes is done.
   */
  public void nodesDone() throws InstantiationException;
}
