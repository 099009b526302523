package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

import java.lang.reflect.Modifier;

/**
 * A field of a class file: access flags, name and type descriptor (such as "I" or
 * "Ljava/lang/String;").
 */
public class FieldData
{
  public int modifiers;
  public ByteString name;
  public ByteString descriptor;

  /**
   * Declaration-like text, e.g. "private static int[] counts".
   */
  public String getReadableForm()
  {
    String modifierText = Modifier.toString( modifiers & Modifier.fieldModifiers() );
    return ( modifierText.length() > 0 ? modifierText + " " : "" ) + typeName( descriptor.toString(), new int[1] )
      + " " + name;
  }

  /**
   * The Java name of the type whose descriptor starts at position[0] in descriptor, which is moved
   * past it: "[Ljava/lang/String;" gives "java.lang.String[]".
   */
  static String typeName( String descriptor, int[] position )
  {
    int dimensions = 0;
    while ( descriptor.charAt( position[0] ) == '[' )
    {
      dimensions++;
      position[0]++;
    }
    String name;
    char c = descriptor.charAt( position[0]++ );
    switch ( c )
    {
      case 'B': name = "byte"; break;
      case 'C': name = "char"; break;
      case 'D': name = "double"; break;
      case 'F': name = "float"; break;
      case 'I': name = "int"; break;
      case 'J': name = "long"; break;
      case 'S': name = "short"; break;
      case 'Z': name = "boolean"; break;
      case 'V': name = "void"; break;
      case 'L':
        int end = descriptor.indexOf( ';', position[0] );
        name = descriptor.substring( position[0], end ).replace( '/', '.' );
        position[0] = end + 1;
        break;
      default:
        throw new IllegalArgumentException( "Bad type descriptor: " + descriptor );
    }
    StringBuffer buffer = new StringBuffer( name );
    for ( int i = 0; i < dimensions; i++ )
    {
      buffer.append( "[]" );
    }
    return buffer.toString();
  }
}
