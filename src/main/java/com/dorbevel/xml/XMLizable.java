package com.dorbevel.xml;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An object that writes itself as an XML element, each line starting with the given indention.
 */
public interface XMLizable
{
  public void writeXML( PrintWriter out, String indention ) throws IOException;
}
