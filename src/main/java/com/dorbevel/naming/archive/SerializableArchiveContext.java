/*
 * Stores one serialized object per jar entry by overriding two hooks of its archive base class:
 * getObject deserializes an entry with SerializableFileContext.readObject, and writeObject
 * serializes the bound object into a new entry.
 */
package com.dorbevel.naming.archive;

import com.dorbevel.naming.file.SerializableFileContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

/**
 * Like an archive context, but each entry holds one serialized object: binding writes it, lookup
 * reads it back.
 */
public class SerializableArchiveContext extends ArchiveContext
{
  public SerializableArchiveContext( File file, boolean burstMode )
  {
    super( file, burstMode );
  }

  protected Object getObject( JarEntry entry ) throws IOException, NamingException
  {
    InputStream in = getJar().getInputStream( entry );
    // readObject leaves the stream open, so the finally closes it even when deserializing fails.
    try
    {
      return SerializableFileContext.readObject( in );
    }
    finally
    {
      in.close();
    }
  }

  protected void writeObject( ZipOutputStream out, String entryName, Object obj )
    throws IOException
  {
    // Serializing first means an object that cannot be serialized throws before any entry is
    // opened in out.
    byte[] b = SerializableFileContext.serialize( obj );

    out.putNextEntry( new JarEntry( entryName ) );
    out.write( b );
    out.closeEntry();
  }
}
