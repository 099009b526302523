package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.Compilable;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One generated class: its name, the interface (or class) it is built from, and its source. The
 * methods of the interface are compiled one by one into MethodCompilations, whose sources
 * appendMethods copies into the class; static declarations and the static initializer code the
 * methods need are gathered in staticDeclSource and staticFuncSource. Generated classes live in
 * the default package, so getName is both the simple and the full class name.
 */
public abstract class ClassCompilation implements Compilable
{
  /**
   * Counter behind generated class and variable names. Generated wrapper classes of several EJB
   * jars of an application end up in one class loader, and a jar whose wrappers are reused from
   * the deployment cache keeps the names of an earlier server run; the counter therefore starts
   * from the clock, so that the names of a later run do not meet those of an earlier one.
   */
  private static int id = (int) ( System.currentTimeMillis() & 0x3fffffff );

  public String className;
  public Class interfaceClass;
  public List methods = new ArrayList();

  protected ByteString source = new ByteString( 4096 );
  protected ByteString staticDeclSource = new ByteString( 256 );
  protected ByteString staticFuncSource = new ByteString( 256 );

  /**
   * The class is named prefix plus a number that no other generated class has.
   */
  public ClassCompilation( String prefix, Class interfaceClass )
  {
    this.className = prefix + getNextID();
    this.interfaceClass = interfaceClass;
  }

  protected ClassCompilation()
  {
  }

  public static synchronized int getNextID()
  {
    return id++;
  }

  public String getName()
  {
    return className;
  }

  public ByteString getSource()
  {
    return source;
  }

  public void cleanSource()
  {
    resetSource();
  }

  /**
   * Empties the class source, the static sections and the compiled methods.
   */
  public void resetSource()
  {
    source.reset();
    staticDeclSource.reset();
    staticFuncSource.reset();
    methods.clear();
  }

  public abstract void compile() throws CompilationException;

  /**
   * The compiled method, or null when the method needs none in this class.
   */
  public abstract MethodCompilation compileMethod( Method method ) throws CompilationException;

  /**
   * Compiles each public non-static method of the interface once; a method that several
   * super-interfaces declare is met only the first time.
   */
  public void compileMethods() throws CompilationException
  {
    Method[] all = interfaceClass.getMethods();
    List seen = new ArrayList();

    for ( int i = 0; i < all.length; i++ )
    {
      Method method = all[i];

      if ( Modifier.isStatic( method.getModifiers() ) )
        continue;

      String signature = method.getName() + Arrays.asList( method.getParameterTypes() );
      if ( seen.contains( signature ) )
        continue;
      seen.add( signature );

      MethodCompilation compilation = compileMethod( method );
      if ( compilation != null )
        methods.add( compilation );
    }
  }

  public void appendMethods()
  {
    for ( int i = 0; i < methods.size(); i++ )
      source.append( ( (MethodCompilation) methods.get( i ) ).source );
  }

  /**
   * The DMS types the generated method wrappers name (NounIntf, PhaseEventIntf, SensorIntf).
   */
  public void addDmsImports()
  {
    source.append( "import oracle.dms.instrument.*;\n" );
  }

  /**
   * Ends the class body with the static declarations and the static initializer the methods
   * gathered.
   */
  protected void appendStaticSections()
  {
    source.append( staticDeclSource );
    addStaticFuncBgn( source );
    source.append( staticFuncSource );
    addStaticFuncEnd( source );
  }

  /**
   * Opens the static initializer that sets up the DMS nouns and phase events the method wrappers
   * declared; it runs only with DMS on.
   */
  public static void addStaticFuncBgn( ByteString source )
  {
    source.append( "\nprotected static NounIntf beanTypeNoun = null;\n\n"
                   + "static\n"
                   + "{\n"
                   + "if(com.dorbevel.server.ApplicationServer.DMS_GATE)\n"
                   + "{\n" );
  }

  public static void addStaticFuncEnd( ByteString source )
  {
    source.append( "}\n"
                   + "}\n\n" );
  }

  /**
   * The statement call, with a RemoteException it throws turned into an EJBException, as code
   * of a local interface must.
   */
  public static String convertRemoteException( String call )
  {
    String variable = "__remoteException" + getNextID();

    return "try\n"
      + "{\n"
      + call + ";\n"
      + "}\n"
      + "catch(java.rmi.RemoteException " + variable + ")\n"
      + "{\n"
      + "throw com.dorbevel.server.ejb.EJBUtils.getLocalUserException(" + variable + ", false);\n"
      + "}\n";
  }

  /**
   * As above for local code; remote code lets the RemoteException through.
   */
  public static String convertRemoteException( String call, boolean local )
  {
    if ( local )
      return convertRemoteException( call );
    else
      return call + ";\n";
  }
}
