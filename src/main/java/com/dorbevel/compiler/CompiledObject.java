package com.dorbevel.compiler;

import com.dorbevel.io.IOUtils;

import java.io.IOException;

/**
 * A compiled class: its name and its class file, held in memory or, with lazy binaries, only as
 * the path of the class file on disk.
 */
public class CompiledObject
{
  private String name;
  private byte[] data;
  private String path;

  public CompiledObject( String name, byte[] data )
  {
    this( name, data, null );
  }

  public CompiledObject( String name, byte[] data, String path )
  {
    this.name = name;
    this.data = data;
    this.path = path;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The class file's bytes; a lazy object reads them from its path on each call.
   */
  public byte[] getData() throws IOException
  {
    if ( data == null && path != null )
    {
      return IOUtils.getContent( path );
    }
    return data;
  }

  public String getPath()
  {
    return path;
  }
}
