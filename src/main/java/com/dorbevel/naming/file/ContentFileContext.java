package com.dorbevel.naming.file;

import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Like a file context, but files are looked up as their content (byte arrays).
 */
public class ContentFileContext extends FileContext
{
  public ContentFileContext( File file, Hashtable environment )
  {
    super( file, environment );
  }

  protected Object getObject( File f ) throws IOException
  {
    return IOUtils.getContent( f );
  }

  protected String getObjectClassName()
  {
    return byte[].class.getName();
  }
}
