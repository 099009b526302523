/*
 * Checks how ClassType renders a class type built from its signature and identifier.
 */
package oracle.aurora.ncomp.java;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import oracle.aurora.ncomp.javac.SourcePrintStream;

import org.junit.Test;

public class ClassTypeTest
{
  @Test
  public void typeStringAbbreviatesOnRequestAndPrintGivesTheWholeName()
  {
    ClassType type = new ClassType( "Ljava/util/Map;", new Identifier( "java.util.Map" ) );

    // With the first flag set, typeString shortens the name to its simple name and follows it with
    // the given variable name. With it cleared, the full name is kept, which print writes as well.
    assertEquals( "Map m", type.typeString( "m", true, true ) );
    assertEquals( "java.util.Map", type.typeString( "", false, true ) );

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    SourcePrintStream out = new SourcePrintStream( bytes );
    type.print( out );
    out.flush();
    assertEquals( "java.util.Map", bytes.toString() );
  }
}
