/*
 * Compiles a generated Callable class gen.Hello through a LinkedCompiler, defines the returned
 * class bytes in a throwaway class loader and calls the instance to read the body's value. Each
 * test sets the build.compiler system property, which setUp saves and tearDown restores, and works
 * in a fresh temporary folder that tearDown deletes. Two tests call ExternalJavac directly with an
 * output stream set, to check how the compiler's messages and its result are reported.
 */
package com.dorbevel.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.util.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Generated sources compiled by the JDK's compiler, in process (Javac) and as a program
 * (ExternalJavac), written out, compiled and loaded by FileLinkedCompilation.
 */
public class FileLinkedCompilerTest
{
  private File dir;
  /**
   * The value build.compiler had before the test, or null if it was unset.
   */
  private String compilerProperty;

  @Before
  public void setUp() throws Exception
  {
    dir = Files.createTempDirectory( "compiler" ).toFile();
    compilerProperty = System.getProperty( "build.compiler" );
  }

  @After
  public void tearDown() throws Exception
  {
    // A null value needs clearProperty, since System.setProperty rejects a null value.
    if ( compilerProperty == null )
    {
      System.clearProperty( "build.compiler" );
    }
    else
    {
      System.setProperty( "build.compiler", compilerProperty );
    }
    try ( java.util.stream.Stream<java.nio.file.Path> paths = Files.walk( dir.toPath() ) )
    {
      // Reverse order puts children before their parents, so each folder is already empty when it
      // is deleted.
      paths.sorted( java.util.Comparator.reverseOrder() ).forEach( p -> p.toFile().delete() );
    }
  }

  private Collection compile( LinkedCompiler compiler, String body ) throws Exception
  {
    String source = "package gen;\npublic class Hello implements java.util.concurrent.Callable\n{\n"
      + "  public Object call()\n  {\n    " + body + "\n  }\n}\n";
    Map properties = new HashMap();
    // Tells the compiler in which folder to write the source files.
    properties.put( "source.directory", dir.getPath() );
    return compiler.compile( Collections.singletonList( new SourceObject( "gen.Hello", new ByteString( source ) ) ), properties );
  }

  private static Object call( Collection compiled ) throws Exception
  {
    // Maps each compiled class name to its bytes.
    final Map classes = new HashMap();
    for ( Iterator i = compiled.iterator(); i.hasNext(); )
    {
      CompiledObject object = (CompiledObject) i.next();
      classes.put( object.getName(), object.getData() );
    }
    // The parent is the test's loader, which resolves java.util.concurrent.Callable so the cast
    // below works; only names missing there reach findClass and are defined from the map.
    ClassLoader loader = new ClassLoader( FileLinkedCompilerTest.class.getClassLoader() )
    {
      protected Class findClass( String name ) throws ClassNotFoundException
      {
        byte[] data = (byte[]) classes.get( name );
        if ( data == null )
        {
          throw new ClassNotFoundException( name );
        }
        return defineClass( name, data, 0, data.length );
      }
    };
    return ( (Callable) loader.loadClass( "gen.Hello" ).getDeclaredConstructor().newInstance() ).call();
  }

  @Test
  public void inProcessJavacCompilesAndLoads() throws Exception
  {
    // Each test sets build.compiler for itself; tearDown puts the earlier value back.
    System.setProperty( "build.compiler", "modern" );
    Collection compiled = compile( new Javac( getClass().getClassLoader() ), "return \"in \" + 1;" );

    assertEquals( "in 1", call( compiled ) );
    // Checks that the in-process compile removes the source file it wrote under dir.
    assertTrue( "the generated source is deleted", !new File( dir, "gen/Hello.java" ).exists() );
  }

  @Test
  public void externalJavacCompilesAndLoads() throws Exception
  {
    System.setProperty( "build.compiler", "javac" );
    Collection compiled = compile( new ExternalJavac(), "return \"out \" + 2;" );

    assertEquals( "out 2", call( compiled ) );
  }

  @Test
  public void externalJavacReportsSuccessDespiteANoteOnStandardError() throws Exception
  {
    System.setProperty( "build.compiler", "javac" );
    File source = new File( dir, "Old.java" );
    // new Integer( 1 ) uses a deprecated constructor, so javac prints a note but still compiles
    // the class.
    Files.write( source.toPath(), "public class Old { Object o = new Integer( 1 ); }".getBytes( "UTF-8" ) );
    ExternalJavac compiler = new ExternalJavac();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    compiler.setOutputStream( out );

    // Raw javac arguments: class files go to dir, so Old.class is expected there.
    boolean succeeded = compiler.compile( new String[]{ "-d", dir.getPath(), source.getPath() } );

    // The note's text reaches the stream set with setOutputStream.
    assertTrue( out.toString(), out.toString().contains( "deprecated" ) );
    assertTrue( out.toString(), succeeded );
    assertTrue( new File( dir, "Old.class" ).exists() );
  }

  @Test
  public void sourceErrorGivesCompilationExceptionAndTheCompilersMessage() throws Exception
  {
    System.setProperty( "build.compiler", "javac" );
    ExternalJavac compiler = new ExternalJavac();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    compiler.setOutputStream( out );
    try
    {
      // undefinedName is not declared, so compile throws CompilationException, and the test
      // reaches fail only if compiling succeeds.
      compile( compiler, "return undefinedName;" );
      fail( "compiled a source with an error" );
    }
    catch ( CompilationException e )
    {
      // The exception carries this fixed message, while the compiler's own text goes to out.
      assertEquals( "Syntax error in source", e.getMessage() );
    }
    String message = out.toString();
    assertTrue( message, message.contains( "Hello.java:6: error: cannot find symbol" ) );
    assertTrue( message, message.contains( "undefinedName" ) );
  }
}
