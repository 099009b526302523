package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

/**
 * A class file as ClassSerialization reads it. Names are in the class file's internal form, with
 * '/' between package parts. The arrays are reused by later reads into the same object, so only
 * the first fieldCount and methodCount entries belong to the current class.
 */
public class ClassData
{
  public ByteString name;
  /**
   * The class's access flags, which use the bit values of java.lang.reflect.Modifier.
   */
  public int modifiers;

  public int fieldCount;
  public FieldData[] fields = new FieldData[0];
  public int methodCount;
  public MethodData[] methods = new MethodData[0];

  /**
   * The constant pool, by index (entry 0 and the second slot of long and double are unused): each
   * entry's tag, the text of Utf8 entries, and the first index of entries that refer to others
   * (for a Class entry, the Utf8 entry of its name).
   */
  int constantCount;
  byte[] constantTags = new byte[0];
  ByteString[] constantTexts = new ByteString[0];
  int[] constantIndexes = new int[0];
}
