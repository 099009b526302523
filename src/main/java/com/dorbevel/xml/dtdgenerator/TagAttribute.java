/*
 * Holds one attribute parsed from an attribute element, including its text and required flag.
 */
package com.dorbevel.xml.dtdgenerator;

public class TagAttribute {
  public String name;
  public String description;
  public String singleTextDefinition;
  public String defaultValue;
  public String options;
  public boolean required;
}
