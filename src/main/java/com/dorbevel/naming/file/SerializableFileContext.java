/*
 * Keeps one serialized object per file: writeObject serializes the bound object and
 * FileContext.write stores the bytes as the whole file, while getObject opens the file and
 * deserializes it. The static readObject and serialize are shared with the archive variant, so
 * both store the same format.
 */
package com.dorbevel.naming.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Like a file context, but each file holds one serialized object: binding writes it, lookup reads
 * it back.
 */
public class SerializableFileContext extends FileContext
{
  public SerializableFileContext( File file, Hashtable environment )
  {
    super( file, environment );
  }

  protected Object getObject( File f ) throws IOException, NamingException
  {
    InputStream in = new FileInputStream( f );
    // readObject does not close the stream, so the finally does.
    try
    {
      return readObject( in );
    }
    finally
    {
      in.close();
    }
  }

  protected String getObjectClassName()
  {
    // Any serializable type may be stored in a file, so listings can only name Object.
    return Object.class.getName();
  }

  protected void writeObject( File f, Object obj ) throws IOException
  {
    write( f, serialize( obj ) );
  }

  /**
   * Reads one serialized object; the stream is left open.
   */
  public static Object readObject( InputStream in ) throws IOException, NamingException
  {
    try
    {
      // The ObjectInputStream wrapper is not closed, which is what leaves in open for the caller.
      return new ObjectInputStream( in ).readObject();
    }
    catch( ClassNotFoundException e )
    {
      throw new NamingException( "Class not found: " + e.getMessage() );
    }
  }

  public static byte[] serialize( Object obj ) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream( bout );
    out.writeObject( obj );
    // Closing flushes the buffered object data into bout; calling toByteArray before it could miss
    // the tail.
    out.close();
    return bout.toByteArray();
  }
}
