/*
 * Records one reference from a tag's sub-tag list to a definition.
 */
package com.dorbevel.xml.dtdgenerator;

public class TagUse {
  public boolean optional;
  public boolean multipleAllowed;
  public TagDefinition tag;
}
