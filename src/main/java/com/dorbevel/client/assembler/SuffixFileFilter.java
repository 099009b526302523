package com.dorbevel.client.assembler;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter showing the files whose names end in one of the suffixes (".war",
 * "web.xml", ...), and, when directories is set, the directories.
 */
public class SuffixFileFilter
  extends FileFilter
{
  private String description;
  private String[] suffixes;
  private boolean directories;

  public SuffixFileFilter( String description, String[] suffixes, boolean directories )
  {
    this.description = description;
    this.suffixes = suffixes;
    this.directories = directories;
  }

  public boolean accept( File file )
  {
    if( file.isDirectory() )
    {
      return directories;
    }
    String name = file.getName().toLowerCase();

    for( int i = 0; i < suffixes.length; i++ )
    {
      if( name.endsWith( suffixes[i].toLowerCase() ) )
      {
        return true;
      }
    }
    return false;
  }

  public String getDescription()
  {
    return description;
  }
}
