package com.dorbevel.gui;

/**
 * A tree node that names the icon it is drawn with: "directory", "document", "fields", ...
 */
public interface IconAware
{
  public String getIconName();
}
