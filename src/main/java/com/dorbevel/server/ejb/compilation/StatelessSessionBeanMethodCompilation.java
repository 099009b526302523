package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * A business method of a stateless session bean's wrapper. The wrapper is shared by all
 * callers, so calls are not serialized on it; each call takes a bean instance from the home's
 * pool and gives it back afterwards, or drops it after a system exception. A bean with
 * bean-managed transactions runs without the caller's transaction and must end its own before
 * the method returns.
 */
public class StatelessSessionBeanMethodCompilation extends SessionBeanMethodCompilation
{
  public StatelessSessionBeanMethodCompilation( StatelessSessionBeanCompilation compilation, Method method,
                                                boolean local )
    throws CompilationException
  {
    super( compilation, method, local );
  }

  protected boolean getInvokeStartCall()
  {
    return false;
  }

  protected void addEJBInvocation() throws CompilationException
  {
    source.append( "StatelessSessionContext context = this.home.get" + ( local ? "Local" : "" )
                   + "ContextInstance();\n"
                   + getBeanClassName() + " object = (" + getBeanClassName() + ")context.object;\n" );

    super.addEJBInvocation();

    source.append( "this.home.releaseContextInstance(context);\n" );
  }

  /**
   * A bean instance that threw a system exception is released without going back to the pool.
   */
  public String getMethodErrorActionSource()
  {
    return "context.object = null;\n";
  }

  protected void resumeBMTTransaction()
  {
    source.append( "try\n{\n"
                   + "if(thread.transaction != null)\n"
                   + "savedTxn = (ApplicationServerTransaction)this.home.getTransactionManager().suspend();\n"
                   + "}\n"
                   + "catch(javax.transaction.SystemException e)\n{\n"
                   + "methodException = new " + getSystemExceptionName() + "(\"Error suspending transaction\", e);\n"
                   + "}\n" );
  }

  /**
   * A transaction the bean left open is rolled back and reported.
   */
  protected void suspendBMTTransaction()
  {
    source.append( "try\n{\n"
                   + "if(thread.transaction != null)\n{\n"
                   + "this.home.getTransactionManager().rollback();\n"
                   + "if(methodException == null) methodException = new " + getSystemExceptionName()
                   + "(\"Stateless session bean method " + method.getName()
                   + "() returned without completing its transaction, it was rolled back\");\n"
                   + "}\n"
                   + "if(savedTxn != null)\n"
                   + "this.home.getTransactionManager().resume((javax.transaction.Transaction)savedTxn);\n"
                   + "}\n"
                   + "catch(Exception e)\n{\n"
                   + "methodException = new " + getSystemExceptionName() + "(\"Error resuming transaction\", e);\n"
                   + "}\n" );
  }
}
