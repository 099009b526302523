package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * One generated method of a ClassCompilation: the method of the interface it implements and the
 * source compile() writes. Parameters are always named argument0 to argumentN-1. Static
 * declarations and static initializer code go to the declaring class's static sections, which
 * staticDeclSource and staticFuncSource share.
 */
public abstract class MethodCompilation
{
  protected ClassCompilation declaringClass;
  protected Method method;
  protected Class[] args;
  protected Class[] exceptions;

  protected ByteString source = new ByteString( 1024 );
  protected ByteString staticDeclSource;
  protected ByteString staticFuncSource;

  public MethodCompilation( ClassCompilation declaringClass, Method method )
  {
    this.declaringClass = declaringClass;
    this.method = method;
    args = method.getParameterTypes();
    exceptions = method.getExceptionTypes();
    staticDeclSource = declaringClass.staticDeclSource;
    staticFuncSource = declaringClass.staticFuncSource;
  }

  public abstract void compile() throws CompilationException;

  public static int getNextID()
  {
    return ClassCompilation.getNextID();
  }

  /**
   * The name the generated method gets.
   */
  public String getMethodName()
  {
    return method.getName();
  }

  /**
   * Writes the method's header, "public [synchronized] type name(type0 argument0, ...) throws
   * ...", without the opening brace. Returns the method as DMS names it, its name with the
   * parameter types.
   */
  public String appendMethodWrapperStart( boolean synced )
  {
    StringBuffer dmsName = new StringBuffer( method.getName() ).append( '(' );

    source.append( "\npublic " );
    if ( synced )
      source.append( "synchronized " );
    source.append( ClassUtils.getSourceNotation( method.getReturnType(), 0 ) );
    source.append( ' ' );
    source.append( getMethodName() );
    source.append( '(' );

    for ( int i = 0; i < args.length; i++ )
    {
      if ( i > 0 )
      {
        source.append( ", " );
        dmsName.append( ", " );
      }
      source.append( ClassUtils.getSourceNotation( args[i], 0 ) );
      source.append( " argument" );
      source.append( i );
      dmsName.append( ClassUtils.getSourceNotation( args[i], 0 ) );
    }
    source.append( ')' );

    for ( int i = 0; i < exceptions.length; i++ )
    {
      source.append( i == 0 ? " throws " : ", " );
      source.append( ClassUtils.getSourceNotation( exceptions[i], 0 ) );
    }

    return dmsName.append( ')' ).toString();
  }

  /**
   * Requires the method to declare type, or a supertype of it, because the generated body throws
   * it.
   */
  public void checkThrows( Class type ) throws CompilationException
  {
    for ( int i = 0; i < exceptions.length; i++ )
      if ( exceptions[i].isAssignableFrom( type ) )
        return;

    throw new CompilationException( method.getDeclaringClass().getName() + "." + method.getName()
                                    + "() must throw " + type.getName() );
  }

  /**
   * Hook for helper methods the generated method calls; they follow it in the class.
   */
  public void addSupportingMethods() throws CompilationException
  {
  }
}
