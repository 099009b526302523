package com.dorbevel.compiler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Resolves the class names a parsed source refers to into descriptions of the classes its class
 * loader can load. Names are in slash form (java/lang/Object).
 */
public class JavaCompiler
{
  /**
   * No imports: the name must be fully qualified.
   */
  public static final Vector emptyVector = new Vector();

  private ClassLoader loader;
  private Map classes = new Hashtable();

  public JavaCompiler( ClassLoader loader )
  {
    this.loader = loader;
  }

  /**
   * A name with a '.' or '/' is taken as fully qualified; a simple name is looked up through the
   * imports in their order, where an entry ending with '/' is a package ("java/lang/") and any
   * other a single class ("java/util/Vector"). A null name stands for java/lang/Object, the super
   * of a class without extends.
   */
  public ClassDescription findClass( Vector imports, String name ) throws CompilationException
  {
    if ( name == null )
    {
      return loadClass( "java/lang/Object" );
    }

    if ( name.indexOf( '.' ) >= 0 || name.indexOf( '/' ) >= 0 )
    {
      ClassDescription description = loadClass( name.replace( '.', '/' ) );
      if ( description != null )
      {
        return description;
      }
    }
    else
    {
      Enumeration enumeration = imports.elements();
      while ( enumeration.hasMoreElements() )
      {
        String entry = (String) enumeration.nextElement();
        ClassDescription description = null;
        if ( entry == null )
        {
          continue;
        }
        if ( entry.endsWith( "/" ) )
        {
          description = loadClass( entry + name );
        }
        else if ( entry.endsWith( "/" + name ) || entry.equals( name ) )
        {
          description = loadClass( entry );
        }
        if ( description != null )
        {
          return description;
        }
      }
    }
    throw new CompilationException( "Class not found: " + name );
  }

  /**
   * The description of the class, or null when the loader does not have it.
   */
  private ClassDescription loadClass( String name )
  {
    ClassDescription description = (ClassDescription) classes.get( name );
    if ( description == null )
    {
      try
      {
        description = new LoadedClassDescription( this, Class.forName( name.replace( '/', '.' ), false, loader ) );
      }
      catch ( ClassNotFoundException e )
      {
        return null;
      }
      classes.put( name, description );
    }
    return description;
  }

  private ClassDescription describe( Class type )
  {
    return type == null ? null : loadClass( type.getName().replace( '.', '/' ) );
  }

  /**
   * A class the loader has.
   */
  private static class LoadedClassDescription extends ClassDescription
  {
    private Class type;

    LoadedClassDescription( JavaCompiler compiler, Class type )
    {
      this.compiler = compiler;
      this.type = type;
    }

    public String getName()
    {
      return type.getName().replace( '.', '/' );
    }

    public ClassDescription getSuper()
    {
      if ( superClassDescription == null )
      {
        superClassDescription = compiler.describe( type.getSuperclass() );
      }
      return superClassDescription;
    }

    public boolean isInterface()
    {
      return type.isInterface();
    }

    public boolean isPrimitive()
    {
      return type.isPrimitive();
    }
  }
}
