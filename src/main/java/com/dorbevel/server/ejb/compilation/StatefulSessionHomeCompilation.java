package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * The home of a stateful session bean: each create<X> method makes a new bean instance and
 * session wrapper and calls the bean's ejbCreate<X> with the same arguments. The first create
 * method also writes newCreate, with which the runtime home makes the wrappers of stored
 * sessions.
 */
public class StatefulSessionHomeCompilation extends SessionHomeCompilation
{
  public StatefulSessionHomeCompilation( StatefulSessionBeanCompilation beanCompilation )
  {
    super( beanCompilation, "StatefulSessionHomeWrapper" );
  }

  protected String getBaseClass()
  {
    return "StatefulSessionEJBHome";
  }

  protected void appendHomeMembers()
  {
  }

  /**
   * A stateful session home has only create<X> methods.
   */
  protected MethodCompilation createCreateCompilation( Method method, boolean local ) throws CompilationException
  {
    if ( !method.getName().startsWith( "create" ) )
      throw new CompilationException( "Illegal method " + method + " in the home of the stateful session bean "
                                      + descriptor.getName() + ", it may only have create methods" );

    String beanMethodName = "ejbC" + method.getName().substring( 1 );
    Method beanMethod;
    try
    {
      beanMethod = descriptor.getEJBClass().getMethod( beanMethodName, method.getParameterTypes() );
    }
    catch ( NoSuchMethodException e )
    {
      throw new CompilationException( beanMethodName + "(...) method matching " + method
                                      + " not found in bean-class " + descriptor.getEJBClassName() );
    }

    return new CreateStatefulSessionBeanMethodCompilation( this, method, beanMethod, local );
  }
}
