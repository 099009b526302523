package com.dorbevel.io.serialization;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Base of the object output streams that remote calls write through.
 */
public class MoldedObjectOutputStream extends ObjectOutputStream
{
  public MoldedObjectOutputStream( OutputStream out ) throws IOException
  {
    super( out );
  }
}
