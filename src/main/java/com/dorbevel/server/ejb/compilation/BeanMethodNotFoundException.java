package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * The bean class lacks the method that implements a method of an interface. Callers that can
 * do without the bean method (a finder the container can answer itself) catch this one.
 */
public class BeanMethodNotFoundException extends CompilationException
{
  /**
   * method is the interface method without an implementation; the message names it.
   */
  public BeanMethodNotFoundException( String message, Method method )
  {
    super( message );
  }
}
