/*
 * Reads the class-file bytes of the nested Sample class through ClassSerialization. It then checks
 * the parsed name, modifiers, field, method descriptor, readable forms and Code attributes, and
 * asks which referenced class falls in a given package. The helpers load the bytes as a resource
 * and look up a parsed method by name.
 */
package com.dorbevel.bytecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.Test;

public class ClassSerializationTest
{
  /**
   * Long and double constants take two constant pool slots; entries after them must still be found.
   */
  public abstract static class Sample
  {
    /**
     * This is the only field, and the test expects exactly one, with the readable form "private
     * static double[] factors".
     */
    private static double[] factors = { 2.5 };

    /**
     * The CRC32 calls make the class refer to java/util/zip/CRC32, the name that accessesPackage
     * later returns for the prefix java/util/zip/.
     */
    public static long mix( long value, String text )
    {
      CRC32 crc = new CRC32();
      crc.update( text.getBytes( StandardCharsets.UTF_8 ) );
      return value * 1234567890123L + crc.getValue() + (long) factors[0];
    }

    protected abstract int size();
  }

  /**
   * Uses the name after the last dot, so for Sample it reads "ClassSerializationTest$Sample.class"
   * from the same package directory on the class path.
   */
  static byte[] classBytes( Class type ) throws Exception
  {
    InputStream in = type.getResourceAsStream( type.getName().substring( type.getName().lastIndexOf( '.' ) + 1 )
      + ".class" );
    return in.readAllBytes();
  }

  /**
   * Linear search over the first methodCount entries; it returns the first method with that name,
   * or null when none matches.
   */
  static MethodData method( ClassData data, String name )
  {
    for ( int i = 0; i < data.methodCount; i++ )
    {
      if ( data.methods[i].name.toString().equals( name ) )
      {
        return data.methods[i];
      }
    }
    return null;
  }

  @Test
  public void readsMembersCodeAndReferencedPackagesOfACompiledClass() throws Exception
  {
    ClassSerialization serialization = new ClassSerialization();
    ClassData data = serialization.read( "Sample", new DataInputStream( new ByteArrayInputStream( classBytes(
      Sample.class ) ) ), null, 3, false );

    // Class names come back in internal form, with slashes for dots and a $ before the nested
    // class name.
    assertEquals( "com/dorbevel/bytecode/ClassSerializationTest$Sample", data.name.toString() );
    assertEquals( true, Modifier.isAbstract( data.modifiers ) );
    assertEquals( 1, data.fieldCount );
    assertEquals( "private static double[] factors", data.fields[0].getReadableForm() );

    MethodData mix = method( data, "mix" );
    // J is long, and the descriptor ends with the return type J; the readable form then spells out
    // the Java types.
    assertEquals( new ByteString( "(JLjava/lang/String;)J" ), mix.descriptor );
    assertEquals( "public static long mix(long, java.lang.String)", mix.getReadableForm() );
    assertNotNull( mix.getCodeAttribute() );
    // The code ends with lreturn.
    ByteString code = mix.getCodeAttribute().getCode();
    // The code is a slice of code.data that starts at code.offset and runs for code.length bytes,
    // so its last byte sits at offset + length - 1.
    assertEquals( (byte) 0xAD, code.data[code.offset + code.length - 1] );
    // The abstract size() has no body, so it has no Code attribute and the getter returns null.
    assertNull( method( data, "size" ).getCodeAttribute() );

    // accessesPackage gives back a referenced class whose name starts with the prefix, or null
    // when none does, as with java/sql/ here.
    assertEquals( "java/util/zip/CRC32", serialization.accessesPackage( new ByteString( "java/util/zip/" ) ).toString() );
    assertNull( serialization.accessesPackage( new ByteString( "java/sql/" ) ) );
  }
}
