package com.dorbevel.naming.url;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.net.URL;

/**
 * Like a URL context, but entries are looked up as their content (byte arrays).
 */
public class ContentURLContext extends URLContext
{
  public ContentURLContext( URL url )
  {
    super( url );
  }

  protected Object getObject( URL entry ) throws IOException
  {
    return IOUtils.getContent( entry );
  }
}
