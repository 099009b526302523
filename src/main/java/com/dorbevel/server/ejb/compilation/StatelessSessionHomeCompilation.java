/*
 * Generates the source of a stateless session bean's home, whose runtime base class is chosen by
 * the view (Local or Remote). appendHomeMembers writes members for making pooled bean instances,
 * running ejbCreate() on them and handing out one shared wrapper. createCreateCompilation accepts
 * only the no-argument create() and pairs it with the bean's ejbCreate().
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * The home of a stateless session bean. It makes the bean instances of the home's pool (with
 * the bean's ejbCreate()) and hands every caller the one wrapper of the bean.
 */
public class StatelessSessionHomeCompilation extends SessionHomeCompilation
{
  public StatelessSessionHomeCompilation( StatelessSessionBeanCompilation beanCompilation )
  {
    super( beanCompilation, "StatelessSessionHomeWrapper" );
  }

  protected String getBaseClass()
  {
    return "StatelessSessionEJBHome";
  }

  protected void appendHomeMembers()
  {
    String ejbClass = ClassUtils.getSourceNotation( descriptor.getEJBClass(), 0 );

    // Holds the one wrapper that getSingletonInstance hands out; it stays null until that method
    // is first called.
    source.append( beanCompilation.getName() + " singletonInstance;\n\n" );
    // Makes a new bean instance through the bean class's no-argument constructor; the compiled
    // home fails to compile if the class has none.
    source.append( "protected SessionBean createInstance() throws Throwable\n"
                   + "{\n"
                   + "return new " + ejbClass + "();\n"
                   + "}\n\n" );
    // Casts the instance held in a context to the bean class so that its ejbCreate() can be called
    // directly.
    source.append( "public void callCreate(StatelessSessionContext context) throws Throwable\n"
                   + "{\n"
                   + "((" + ejbClass + ")context.object).ejbCreate();\n"
                   + "}\n\n" );
    // Synchronized so that two first callers at once cannot each build a wrapper; every later call
    // returns the same instance.
    source.append( "public synchronized StatelessSessionEJBObject getSingletonInstance()\n"
                   + "{\n"
                   + "if(singletonInstance == null)\n"
                   + "singletonInstance = new " + beanCompilation.getName() + "(this);\n"
                   + "return singletonInstance;\n"
                   + "}\n\n" );
  }

  /**
   * A stateless session home has only create(), matched by the bean's ejbCreate().
   */
  protected MethodCompilation createCreateCompilation( Method method, boolean local ) throws CompilationException
  {
    // Only create() is allowed: create(String), createFoo() or any other name throws here.
    if ( !method.getName().equals( "create" ) || method.getParameterTypes().length > 0 )
      throw new CompilationException( "Illegal method " + method + " in the home of the stateless session bean "
                                      + descriptor.getName() + ", it may only have create()" );

    Method beanMethod;
    try
    {
      // getMethod finds only public methods, so a bean with a non-public ejbCreate() fails here as
      // if it had none.
      beanMethod = descriptor.getEJBClass().getMethod( "ejbCreate", new Class[0] );
    }
    catch ( NoSuchMethodException e )
    {
      throw new CompilationException( "ejbCreate() method not found in bean-class " + descriptor.getEJBClassName() );
    }

    return new CreateStatelessSessionBeanMethodCompilation( this, method, beanMethod, local );
  }
}
