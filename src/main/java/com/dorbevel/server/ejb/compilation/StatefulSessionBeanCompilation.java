/*
 * Supplies the stateful parts of a session bean wrapper's generated source for one view, local or
 * remote: StatefulSessionHomeCompilation as its home generator, its runtime base class, a
 * constructor per session, and a StatefulSessionBeanMethodCompilation for each business method.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;

/**
 * The wrapper of a stateful session bean's local or remote interface; each session has its own
 * wrapper, made by the home's create methods.
 */
public class StatefulSessionBeanCompilation extends SessionBeanCompilation
{
  public StatefulSessionBeanCompilation( Compilation compilation, SessionBeanDescriptor descriptor, boolean local )
  {
    super( compilation, "StatefulSessionBeanWrapper", descriptor, local );
  }

  protected SessionHomeCompilation createHome()
  {
    return new StatefulSessionHomeCompilation( this );
  }

  protected String getBaseClass()
  {
    return "StatefulSessionEJBObject";
  }

  protected void appendConstructor()
  {
    // The generated constructor hands the session context and user to the base class and records
    // the home before appendBeanFields adds its own lines, so the closing brace is appended only
    // afterwards.
    source.append( "public " + getName()
                   + "(StatefulSessionContext context, com.dorbevel.security.User user, AbstractEJBHome home)\n"
                   + "{\n"
                   + "super(context, user);\n"
                   + "setMyHome(home);\n" );
    appendBeanFields();
    source.append( "}\n" );
  }

  protected MethodCompilation createMethodCompilation( Method method, boolean local ) throws CompilationException
  {
    return new StatefulSessionBeanMethodCompilation( this, method, local );
  }
}
