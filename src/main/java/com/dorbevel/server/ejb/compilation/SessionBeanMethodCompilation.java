package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * A business method of a session bean's wrapper. A bean with bean-managed transactions
 * (transaction type 1) runs without container transactions; the kinds differ in what becomes
 * of the caller's transaction and the bean's own.
 */
public abstract class SessionBeanMethodCompilation extends BeanMethodCompilation
{
  public SessionBeanMethodCompilation( SessionBeanCompilation compilation, Method method, boolean local )
    throws CompilationException
  {
    super( compilation, compilation.descriptor, method, false, false, method.getName(), local );
    setSynchronized( false );
  }

  public boolean containerManagedTransactions()
  {
    return descriptor.getTransactionType() != 1;
  }

  /**
   * The bean class as the generated source names it.
   */
  protected String getBeanClassName()
  {
    return ClassUtils.getSourceNotation( descriptor.getEJBClass(), 0 );
  }

  /**
   * The system exception the view reports failures of the container with.
   */
  protected String getSystemExceptionName()
  {
    return isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException";
  }

  /**
   * Suspends the thread's active transaction into suspendInto and resumes the transaction in
   * resume, if there is one, which is then cleared.
   */
  protected void appendTransactionSwitch( String suspendInto, String resume )
  {
    source.append( "try\n{\n"
                   + "if(thread.transaction != null && thread.transaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE)\n"
                   + suspendInto + " = (ApplicationServerTransaction)this.getMyHome().getTransactionManager().suspend();\n"
                   + "if(" + resume + " != null)\n"
                   + "this.getMyHome().getTransactionManager().resume((javax.transaction.Transaction)" + resume + ");\n"
                   + resume + " = null;\n"
                   + "}\n"
                   + "catch(javax.transaction.SystemException e)\n{\n"
                   + "methodException = new " + getSystemExceptionName() + "(\"Error suspending/resuming transaction\", e);\n"
                   + "}\n"
                   + "catch(javax.transaction.InvalidTransactionException e)\n{\n"
                   + "methodException = new " + getSystemExceptionName() + "(\"Error resuming transaction\", e);\n"
                   + "}\n" );
  }
}
