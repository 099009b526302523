/*
 * Print stream the compiler front end writes Java source text to; type nodes print their names
 * through printIdentifier.
 */
package oracle.aurora.ncomp.javac;

import java.io.OutputStream;
import java.io.PrintStream;

import oracle.aurora.ncomp.java.Identifier;

public class SourcePrintStream extends PrintStream
{
  public SourcePrintStream( OutputStream out )
  {
    super( out );
  }

  /**
   * print the identifier as it is written in source.
   */
  public void printIdentifier( Identifier id )
  {
    print( id.toString() );
  }
}
