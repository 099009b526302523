package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;

/**
 * The wrapper of a stateless session bean's local or remote interface. One instance per home
 * serves all callers; each call borrows a bean instance from the home's pool.
 */
public class StatelessSessionBeanCompilation extends SessionBeanCompilation
{
  public StatelessSessionBeanCompilation( Compilation compilation, SessionBeanDescriptor descriptor, boolean local )
  {
    super( compilation, "StatelessSessionBeanWrapper", descriptor, local );
  }

  protected SessionHomeCompilation createHome()
  {
    return new StatelessSessionHomeCompilation( this );
  }

  protected String getBaseClass()
  {
    return "StatelessSessionEJBObject";
  }

  protected void appendConstructor()
  {
    source.append( "public " + getName() + "(StatelessSessionEJBHome home)\n"
                   + "{\n"
                   + "super(home);\n" );
    appendBeanFields();
    source.append( "}\n" );
  }

  protected MethodCompilation createMethodCompilation( Method method, boolean local ) throws CompilationException
  {
    return new StatelessSessionBeanMethodCompilation( this, method, local );
  }
}
