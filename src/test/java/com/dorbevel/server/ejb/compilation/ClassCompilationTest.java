/*
 * Generates a class that implements a nested interface, compiles it with Javac, loads it, and
 * calls its methods. The nested Wrapper subclass builds the class source from the methods that
 * compileMethods gathers. Each method body is written after the header produced by
 * appendMethodWrapperStart, and the test relies on that header naming the first parameter
 * argument0. The count method is declared in both Base and Counter, and the test expects it to be
 * generated only once.
 */
package com.dorbevel.server.ejb.compilation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.compiler.CompiledObject;
import com.dorbevel.compiler.Javac;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The method wrappers a generated class is made of: each method of the interface once, with
 * the header appendMethodWrapperStart writes (nested and array types, the throws clause).
 */
public class ClassCompilationTest
{
  /**
   * Declares count with an array of a nested type and a throws clause, which the generated header
   * must reproduce exactly enough for the class to compile.
   */
  public interface Base
  {
    int count( Map.Entry[] entries ) throws java.io.IOException;
  }

  /**
   * count is declared again here, as a second super-interface would.
   */
  public interface Counter extends Base
  {
    /**
     * Same signature as in Base, so an implementation that emitted both would have a duplicate
     * method and fail to compile.
     */
    int count( Map.Entry[] entries ) throws java.io.IOException;

    /**
     * The nested Outer.Inner parameter and the two checked exceptions exercise how the header
     * writes nested type names and a throws list of more than one exception.
     */
    String name( int index, Outer.Inner inner ) throws java.io.IOException, InterruptedException;
  }

  public static class Outer
  {
    public static class Inner
    {
    }
  }

  private File dir;

  @After
  public void tearDown() throws Exception
  {
    if ( dir != null )
      try ( java.util.stream.Stream<java.nio.file.Path> paths = Files.walk( dir.toPath() ) )
      {
        // Reverse order visits files before the directories that contain them, so each directory
        // is already empty when it is deleted.
        paths.sorted( java.util.Comparator.reverseOrder() ).forEach( p -> p.toFile().delete() );
      }
  }

  /**
   * A generated class whose methods return constants.
   */
  static class Wrapper extends ClassCompilation
  {
    Wrapper()
    {
      // Names the class after CounterWrapper; the test checks only the prefix, since getName may
      // add more to it.
      super( "CounterWrapper", Counter.class );
    }

    public void compile() throws com.dorbevel.compiler.CompilationException
    {
      compileMethods();
      // getName on a nested interface gives a binary name with '$', which source code cannot use;
      // replacing it with '.' gives the name that compiles.
      source.append( "public class " + getName() + " implements " + interfaceClass.getName().replace( '$', '.' ) + "\n{\n" );
      appendMethods();
      source.append( "}\n" );
    }

    public MethodCompilation compileMethod( Method method ) throws com.dorbevel.compiler.CompilationException
    {
      MethodCompilation compilation = new MethodCompilation( this, method )
      {
        public void compile()
        {
          appendMethodWrapperStart( false );
          // An int method returns the array's length and any other method returns its first
          // argument as text. For example, count with a two-element array gives 2, and name(7,
          // null) gives "7".
          source.append( "\n{\nreturn " + ( method.getReturnType() == int.class ? "argument0.length" : "\"\" + argument0" )
                         + ";\n}\n" );
        }
      };
      // The compilation is run here, before it is returned, so that its source is complete when
      // appendMethods writes it into the class.
      compilation.compile();
      return compilation;
    }
  }

  @Test
  public void generatedMethodsImplementTheInterfaceOnce() throws Exception
  {
    Wrapper wrapper = new Wrapper();
    wrapper.compile();

    // Two methods (count and name) even though three declarations are visible, proving that the
    // duplicate count is merged.
    assertEquals( 2, wrapper.methods.size() );
    assertTrue( wrapper.getName().startsWith( "CounterWrapper" ) );

    dir = Files.createTempDirectory( "wrappers" ).toFile();
    Map properties = new HashMap();
    properties.put( "source.directory", dir.getPath() );
    properties.put( "classpath", System.getProperty( "java.class.path" ) );
    // Selects the in-process compiler; the property is cleared afterwards so that it does not leak
    // into other tests in the same JVM.
    System.setProperty( "build.compiler", "modern" );
    Collection compiled;
    try
    {
      compiled = new Javac( getClass().getClassLoader() ).compile( Collections.singletonList( wrapper ), properties );
    }
    finally
    {
      System.clearProperty( "build.compiler" );
    }

    final Map classes = new HashMap();
    for ( Iterator i = compiled.iterator(); i.hasNext(); )
    {
      CompiledObject object = (CompiledObject) i.next();
      classes.put( object.getName(), object.getData() );
    }
    // Defines classes from the compiled bytes by name. The parent is asked first, so this loader
    // only defines classes that the test class path does not already have; any other name gets
    // ClassNotFoundException.
    ClassLoader loader = new ClassLoader( getClass().getClassLoader() )
    {
      protected Class findClass( String name ) throws ClassNotFoundException
      {
        byte[] data = (byte[]) classes.get( name );
        if ( data == null )
          throw new ClassNotFoundException( name );
        return defineClass( name, data, 0, data.length );
      }
    };
    // The class is instantiated through its no-argument constructor and cast to Counter; the cast
    // works because the interface comes from the shared parent loader.
    Counter counter = (Counter) loader.loadClass( wrapper.getName() ).getDeclaredConstructor().newInstance();

    assertEquals( 2, counter.count( new Map.Entry[2] ) );
    assertEquals( "7", counter.name( 7, null ) );
  }
}
