package com.dorbevel.server.http;

import java.io.IOException;

/**
 * What the server's JSP writers (the page's DorbevelJSPWriter and a tag's DorbevelBodyContent)
 * take besides characters: bytes already encoded in their character encoding, as an included
 * resource writes them.
 */
public interface JspCommonExtraWriter
{
  public void write( byte[] bytes, int offset, int length )
    throws IOException;

  /**
   * The encoding of the bytes the writer holds; null for ISO-8859-1.
   */
  public String getCharacterEncoding();
}
