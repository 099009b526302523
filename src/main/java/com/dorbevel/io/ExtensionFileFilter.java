package com.dorbevel.io;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Accepts files whose name ends in "." and one of the extensions (given with or without the
 * dot). A null list accepts every file. Directories are accepted only when acceptDirectories is
 * set.
 */
public class ExtensionFileFilter implements FileFilter
{
  private final List extensions;
  private final boolean acceptDirectories;

  public ExtensionFileFilter( List extensions, boolean acceptDirectories )
  {
    this.extensions = extensions;
    this.acceptDirectories = acceptDirectories;
  }

  public boolean accept( File file )
  {
    if ( file.isDirectory() )
    {
      return acceptDirectories;
    }
    if ( extensions == null )
    {
      return true;
    }
    String name = file.getName();
    for ( int i = 0; i < extensions.size(); i++ )
    {
      String extension = (String) extensions.get( i );
      if ( !extension.startsWith( "." ) )
      {
        extension = "." + extension;
      }
      if ( name.endsWith( extension ) )
      {
        return true;
      }
    }
    return false;
  }
}
