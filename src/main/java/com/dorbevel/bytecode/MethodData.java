package com.dorbevel.bytecode;

import java.lang.reflect.Modifier;

/**
 * A method of a class file. Its descriptor has the form "(parameter types)return type", e.g.
 * "(ILjava/lang/String;)V". The Code attribute is kept only when the class was read at level 3.
 */
public class MethodData extends FieldData
{
  RawCodeAttribute codeAttribute;

  /**
   * null for an abstract or native method, or when the code was not read.
   */
  public RawCodeAttribute getCodeAttribute()
  {
    return codeAttribute;
  }

  /**
   * Declaration-like text, e.g. "public static void main(java.lang.String[])".
   */
  public String getReadableForm()
  {
    String text = descriptor.toString();
    int[] position = { 1 };
    StringBuffer parameters = new StringBuffer();
    while ( text.charAt( position[0] ) != ')' )
    {
      if ( parameters.length() > 0 )
      {
        parameters.append( ", " );
      }
      parameters.append( typeName( text, position ) );
    }
    position[0]++;
    String modifierText = Modifier.toString( modifiers & Modifier.methodModifiers() );
    return ( modifierText.length() > 0 ? modifierText + " " : "" ) + typeName( text, position ) + " " + name
      + "(" + parameters + ")";
  }
}
