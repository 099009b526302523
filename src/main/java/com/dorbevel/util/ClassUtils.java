package com.dorbevel.util;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Type names and small Java expressions for the source generators: how a type is written in
 * source, its default value, boxing and unboxing between a type and its wrapper, and the parts of
 * generated equals, hashCode and serialization methods.
 */
public class ClassUtils
{
  public static final Class[] CLASS_NOARGS = new Class[0];

  private static final Class[] PRIMITIVES =
  {
    Boolean.TYPE, Character.TYPE, Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE,
    Double.TYPE
  };

  private static final Class[] WRAPPERS =
  {
    Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
    Float.class, Double.class
  };

  private static int primitiveIndex( Class[] table, Object type )
  {
    for ( int i = 0; i < table.length; i++ )
      if ( table[i] == type || table[i].getName().equals( type ) )
        return i;
    return -1;
  }

  /**
   * The type as written in source, with the given number of extra array dimensions:
   * String[] gives "java.lang.String[]", a nested class "a.Outer.Inner".
   */
  public static String getSourceNotation( Class type, int dimensions )
  {
    while ( type.isArray() )
    {
      dimensions++;
      type = type.getComponentType();
    }
    return getSourceNotation( type.getName(), dimensions );
  }

  /**
   * Also takes the JVM form of array names, so "[Ljava.lang.String;" gives "java.lang.String[]".
   */
  public static String getSourceNotation( String name, int dimensions )
  {
    if ( name.startsWith( "[" ) )
    {
      int depth = name.lastIndexOf( '[' ) + 1;
      String element = name.substring( depth );
      if ( element.startsWith( "L" ) )
        name = element.substring( 1, element.length() - 1 );
      else
        for ( int i = 0; i < PRIMITIVES.length; i++ )
          if ( element.equals( getDescriptor( PRIMITIVES[i] ) ) )
            name = PRIMITIVES[i].getName();
      dimensions += depth;
    }
    StringBuilder b = new StringBuilder( name.replace( '$', '.' ) );
    for ( int i = 0; i < dimensions; i++ )
      b.append( "[]" );
    return b.toString();
  }

  public static String getClassNameFromSourceNotation( Class type, int dimensions )
  {
    return getSourceNotation( type, dimensions );
  }

  /**
   * The JVM method descriptor of these parameter and return types, as the class file stores it:
   * (int, String) returning void gives "(ILjava/lang/String;)V".
   */
  public static String getCodedArguments( Class[] parameters, Class returnType )
  {
    StringBuilder b = new StringBuilder( "(" );
    for ( int i = 0; i < parameters.length; i++ )
      b.append( getDescriptor( parameters[i] ) );
    return b.append( ')' ).append( getDescriptor( returnType ) ).toString();
  }

  private static String getDescriptor( Class type )
  {
    if ( type.isArray() )
      return type.getName().replace( '.', '/' );
    if ( type == Void.TYPE )
      return "V";
    if ( type == Boolean.TYPE )
      return "Z";
    if ( type == Long.TYPE )
      return "J";
    if ( type.isPrimitive() )
      return type.getName().substring( 0, 1 ).toUpperCase();
    return "L" + type.getName().replace( '.', '/' ) + ";";
  }

  /**
   * The source literal a variable of this type starts with: "0", "0L", "false", "null" and so on.
   */
  public static String getDefaultValue( Class type )
  {
    if ( !type.isPrimitive() )
      return "null";
    if ( type == Boolean.TYPE )
      return "false";
    if ( type == Character.TYPE )
      return "'\\0'";
    if ( type == Long.TYPE )
      return "0L";
    if ( type == Float.TYPE )
      return "0.0f";
    if ( type == Double.TYPE )
      return "0.0";
    return "0";
  }

  /**
   * An expression that turns the value of expression, of type from, into a value of type to:
   * unboxing to a primitive (((java.lang.Integer)x).intValue()), boxing a primitive, a cast
   * where the types are not assignable, or the expression itself where they are.
   */
  public static String getConvertSource( String expression, Class from, Class to )
  {
    if ( from == to )
      return expression;
    if ( to.isPrimitive() )
    {
      if ( from.isPrimitive() )
        return "((" + to.getName() + ")" + expression + ")";
      return "((" + getNonPrimitiveName( to.getName() ) + ")" + expression + ")." + to.getName() + "Value()";
    }
    if ( from.isPrimitive() )
    {
      String boxed = convertFromPrimitive( from.getName(), expression );
      if ( to.isAssignableFrom( WRAPPERS[primitiveIndex( PRIMITIVES, from )] ) )
        return boxed;
      return "((" + getSourceNotation( to, 0 ) + ")" + boxed + ")";
    }
    if ( to.isAssignableFrom( from ) )
      return expression;
    return "((" + getSourceNotation( to, 0 ) + ")" + expression + ")";
  }

  /**
   * Boxes a value of the named primitive type: ("int", "x") gives "java.lang.Integer.valueOf(x)".
   */
  public static String convertFromPrimitive( String primitiveName, String expression )
  {
    return getNonPrimitiveName( primitiveName ) + ".valueOf(" + expression + ")";
  }

  /**
   * The wrapper class name of a primitive type name; any other name comes back unchanged.
   */
  public static String getNonPrimitiveName( String name )
  {
    int i = primitiveIndex( PRIMITIVES, name );
    return i < 0 ? name : WRAPPERS[i].getName();
  }

  /**
   * The primitive type a wrapper class stands for; any other class comes back unchanged.
   */
  public static Class getPrimitiveType( Class type )
  {
    int i = primitiveIndex( WRAPPERS, type );
    return i < 0 ? type : PRIMITIVES[i];
  }

  /**
   * A source expression for a primitive type's Class object, such as "int.class".
   */
  public static String getPrimitiveTypeName( Class type )
  {
    return type.getName() + ".class";
  }

  public static boolean containsType( Class[] types, Class type )
  {
    return Arrays.asList( types ).contains( type );
  }

  /**
   * Same name and same parameter types; the declaring classes and return types may differ.
   */
  public static boolean signatureEquals( Method a, Method b )
  {
    return a.getName().equals( b.getName() )
      && Arrays.equals( a.getParameterTypes(), b.getParameterTypes() );
  }

  /**
   * A boolean expression that is true when every named field holds equal values under both
   * prefixes: == for primitives, null-safe equals for objects; "true" for no fields.
   */
  public static String getComparationExpression( String prefix, String otherPrefix,
                                                 String[] names, Class[] types )
  {
    if ( names.length == 0 )
      return "true";
    StringBuilder b = new StringBuilder();
    for ( int i = 0; i < names.length; i++ )
    {
      String a = prefix + names[i], o = otherPrefix + names[i];
      if ( i > 0 )
        b.append( " && " );
      if ( types[i].isPrimitive() )
        b.append( a ).append( " == " ).append( o );
      else
        b.append( "(" ).append( a ).append( " == null ? " ).append( o ).append( " == null : " )
         .append( a ).append( ".equals(" ).append( o ).append( "))" );
    }
    return b.toString();
  }

  /**
   * An int expression combining the hash codes of the named fields with ^; "0" for no fields.
   */
  public static String getHashCodeExpression( String prefix, String[] names, Class[] types )
  {
    if ( names.length == 0 )
      return "0";
    StringBuilder b = new StringBuilder();
    for ( int i = 0; i < names.length; i++ )
    {
      String a = prefix + names[i];
      Class type = types[i];
      if ( i > 0 )
        b.append( " ^ " );
      if ( !type.isPrimitive() )
        b.append( "(" ).append( a ).append( " == null ? 0 : " ).append( a ).append( ".hashCode())" );
      else if ( type == Boolean.TYPE || type == Long.TYPE || type == Float.TYPE || type == Double.TYPE )
        b.append( getNonPrimitiveName( type.getName() ) ).append( ".hashCode(" ).append( a ).append( ")" );
      else
        b.append( "(int)" ).append( a );
    }
    return b.toString();
  }

  /**
   * A statement writing the field to the named ObjectOutput: "out.writeInt(id)" or
   * "out.writeObject(name)".
   */
  public static String getWriteStream( String name, Class type, String stream )
  {
    return stream + ".write" + getStreamMethodType( type ) + "(" + name + ")";
  }

  /**
   * A statement reading the field back from the named ObjectInput: "id = in.readInt()" or
   * "name = (java.lang.String)in.readObject()".
   */
  public static String getReadStream( String name, Class type, String stream )
  {
    String cast = type.isPrimitive() ? "" : "(" + getSourceNotation( type, 0 ) + ")";
    return name + " = " + cast + stream + ".read" + getStreamMethodType( type ) + "()";
  }

  private static String getStreamMethodType( Class type )
  {
    if ( !type.isPrimitive() )
      return "Object";
    String n = type.getName();
    return Character.toUpperCase( n.charAt( 0 ) ) + n.substring( 1 );
  }
}
