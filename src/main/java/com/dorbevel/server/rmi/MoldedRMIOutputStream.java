/*
 * A MoldedObjectOutputStream over the given stream that adds nothing; its constructor passes on
 * the superclass IOException.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.serialization.MoldedObjectOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class MoldedRMIOutputStream extends MoldedObjectOutputStream {

  public MoldedRMIOutputStream(OutputStream out)
    throws IOException {
    super(out);
  }

}
