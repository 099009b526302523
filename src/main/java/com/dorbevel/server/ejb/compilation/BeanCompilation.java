package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.EJBContainer;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The generated wrapper of a bean's local or remote interface (the EJB object). Subclasses add
 * the bean kind's descriptor and home compilation.
 */
public abstract class BeanCompilation extends ClassCompilation
{
  public Compilation compilation;
  public EJBContainer container;
  public boolean local;

  /**
   * Set once the home's newCreate method has been written, so that only the first create method
   * writes it.
   */
  public boolean doneNewCreate;

  public BeanCompilation( Compilation compilation, String prefix, Class interfaceClass, boolean local )
  {
    super( prefix, interfaceClass );
    this.compilation = compilation;
    this.container = compilation.container;
    this.local = local;
  }

  /**
   * Compiles a method of the local (local true) or remote interface into this wrapper.
   */
  public abstract MethodCompilation compileMethod( Method method, boolean local ) throws CompilationException;

  /**
   * The static variable that holds the runtime role of these allowed role names; see
   * Compilation.getCallerVariable.
   */
  public String getCallerVariable( List allowedRoleNames, String trialVariable )
  {
    return compilation.getCallerVariable( allowedRoleNames, trialVariable );
  }

  /**
   * The text as the contents of a Java string literal may hold it: each backslash doubled.
   */
  public static String escapeBackSlash( String text )
  {
    if ( text == null || text.indexOf( '\\' ) < 0 )
      return text;

    StringBuffer buffer = new StringBuffer( text.length() + 8 );
    for ( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      if ( c == '\\' )
        buffer.append( '\\' );
      buffer.append( c );
    }
    return buffer.toString();
  }
}
