package com.dorbevel.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object input stream that resolves classes through the given loader first. A null loader, or a
 * class the loader cannot find, falls back to the default resolution.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream
{
  protected ClassLoader loader;

  public ClassLoaderObjectInputStream( InputStream in, ClassLoader loader ) throws IOException
  {
    super( in );
    this.loader = loader;
  }

  protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
  {
    if ( loader != null )
    {
      try
      {
        return Class.forName( desc.getName(), false, loader );
      }
      catch ( ClassNotFoundException e )
      {
      }
    }
    return super.resolveClass( desc );
  }
}
