package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the class file format (JVM specification, chapter 4) into a ClassData, as far as the
 * level asks: 1 reads the header, the constant pool, the access flags and the class's name;
 * 2 also reads the fields and methods; 3 also keeps each method's Code attribute. Reading stops
 * there, so the rest of the stream is left unread.
 */
public class ClassSerialization
{
  private static final int CONSTANT_UTF8 = 1;
  private static final int CONSTANT_CLASS = 7;

  /**
   * The class read last, which accessesPackage looks at.
   */
  private ClassData current;

  /**
   * Reads into data, or into a new ClassData when data is null, and returns it. With verbose set,
   * a summary line is printed.
   */
  public ClassData read( String name, DataInputStream in, ClassData data, int level, boolean verbose )
    throws IOException
  {
    if ( data == null )
    {
      data = new ClassData();
    }
    current = data;

    if ( in.readInt() != 0xCAFEBABE )
    {
      throw new IOException( name + " is not a class file" );
    }
    in.readUnsignedShort(); // minor version
    in.readUnsignedShort(); // major version
    readConstantPool( name, in, data );

    data.modifiers = in.readUnsignedShort();
    data.name = getClassName( data, in.readUnsignedShort() );
    in.readUnsignedShort(); // super class
    in.skipBytes( 2 * in.readUnsignedShort() ); // interfaces
    data.fieldCount = 0;
    data.methodCount = 0;

    if ( level >= 2 )
    {
      data.fieldCount = in.readUnsignedShort();
      if ( data.fields.length < data.fieldCount )
      {
        data.fields = new FieldData[data.fieldCount];
      }
      for ( int i = 0; i < data.fieldCount; i++ )
      {
        data.fields[i] = new FieldData();
        readMember( in, data, data.fields[i], false );
      }

      data.methodCount = in.readUnsignedShort();
      if ( data.methods.length < data.methodCount )
      {
        data.methods = new MethodData[data.methodCount];
      }
      for ( int i = 0; i < data.methodCount; i++ )
      {
        data.methods[i] = new MethodData();
        readMember( in, data, data.methods[i], level >= 3 );
      }
    }

    if ( verbose )
    {
      System.out.println( "Read class " + data.name + ": " + ( data.constantCount - 1 ) + " constant pool slots, "
                          + data.fieldCount + " fields, " + data.methodCount + " methods" );
    }
    return data;
  }

  private void readConstantPool( String name, DataInputStream in, ClassData data ) throws IOException
  {
    int count = in.readUnsignedShort();
    data.constantCount = count;
    if ( data.constantTags.length < count )
    {
      data.constantTags = new byte[count];
      data.constantTexts = new ByteString[count];
      data.constantIndexes = new int[count];
    }
    for ( int i = 1; i < count; i++ )
    {
      int tag = in.readUnsignedByte();
      data.constantTags[i] = (byte) tag;
      data.constantTexts[i] = null;
      data.constantIndexes[i] = 0;
      switch ( tag )
      {
        case CONSTANT_UTF8:
          byte[] text = new byte[in.readUnsignedShort()];
          in.readFully( text );
          data.constantTexts[i] = new ByteString( text );
          break;
        case CONSTANT_CLASS:
        case 8: // String
        case 16: // MethodType
        case 19: // Module
        case 20: // Package
          data.constantIndexes[i] = in.readUnsignedShort();
          break;
        case 3: // Integer
        case 4: // Float
          in.readInt();
          break;
        case 5: // Long
        case 6: // Double, which like Long takes two slots
          in.readLong();
          i++;
          if ( i < count )
          {
            data.constantTags[i] = 0;
          }
          break;
        case 9: // Fieldref
        case 10: // Methodref
        case 11: // InterfaceMethodref
        case 12: // NameAndType
        case 17: // Dynamic
        case 18: // InvokeDynamic
          data.constantIndexes[i] = in.readUnsignedShort();
          in.readUnsignedShort();
          break;
        case 15: // MethodHandle
          in.readUnsignedByte();
          data.constantIndexes[i] = in.readUnsignedShort();
          break;
        default:
          throw new IOException( name + ": unknown constant pool tag " + tag + " at entry " + i );
      }
    }
  }

  private static ByteString getClassName( ClassData data, int classIndex )
  {
    return data.constantTexts[data.constantIndexes[classIndex]];
  }

  /**
   * Reads a field_info or method_info. The Code attribute is kept when keepCode is set; other
   * attributes are skipped.
   */
  private static void readMember( DataInputStream in, ClassData data, FieldData member, boolean keepCode )
    throws IOException
  {
    member.modifiers = in.readUnsignedShort();
    member.name = data.constantTexts[in.readUnsignedShort()];
    member.descriptor = data.constantTexts[in.readUnsignedShort()];
    int attributeCount = in.readUnsignedShort();
    for ( int i = 0; i < attributeCount; i++ )
    {
      ByteString attributeName = data.constantTexts[in.readUnsignedShort()];
      int length = in.readInt();
      if ( keepCode && attributeName.toString().equals( "Code" ) )
      {
        RawCodeAttribute code = new RawCodeAttribute();
        in.readUnsignedShort(); // max stack
        in.readUnsignedShort(); // max locals
        byte[] bytes = new byte[in.readInt()];
        in.readFully( bytes );
        code.code = new ByteString( bytes );
        // The exception table and the attribute's own attributes.
        in.skipBytes( length - 8 - bytes.length );
        ( (MethodData) member ).codeAttribute = code;
      }
      else
      {
        in.skipBytes( length );
      }
    }
  }

  /**
   * The first class that the class read last names in its constant pool, whether as itself, a
   * supertype or the owner of a field or method it uses, whose name starts with packageName
   * (internal form, e.g. "com/example/"); null when there is none. Array classes count by their
   * element class.
   */
  public ByteString accessesPackage( ByteString packageName )
  {
    ClassData data = current;
    if ( data == null )
    {
      return null;
    }
    for ( int i = 1; i < data.constantCount; i++ )
    {
      if ( data.constantTags[i] != CONSTANT_CLASS )
      {
        continue;
      }
      ByteString className = data.constantTexts[data.constantIndexes[i]];
      int start = className.offset;
      int end = className.offset + className.length;
      while ( start < end && className.data[start] == '[' )
      {
        start++;
      }
      if ( start > className.offset && start < end && className.data[start] == 'L' )
      {
        // An array of objects: "[Lname;" names the element class.
        start++;
        end--;
      }
      if ( end - start >= packageName.length && regionMatches( className.data, start, packageName ) )
      {
        return new ByteString( className.data, start, end - start );
      }
    }
    return null;
  }

  private static boolean regionMatches( byte[] data, int start, ByteString prefix )
  {
    for ( int k = 0; k < prefix.length; k++ )
    {
      if ( data[start + k] != prefix.data[prefix.offset + k] )
      {
        return false;
      }
    }
    return true;
  }
}
