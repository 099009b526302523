package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * A business method of a stateful session bean's wrapper. Calls of one session are serialized
 * by startCall, which also reads back a passivated bean; the bean instance is then the session
 * context's. A bean with bean-managed transactions keeps its transaction in the session across
 * calls: it is suspended when a call returns and resumed when the next one starts.
 */
public class StatefulSessionBeanMethodCompilation extends SessionBeanMethodCompilation
{
  public StatefulSessionBeanMethodCompilation( StatefulSessionBeanCompilation compilation, Method method,
                                               boolean local )
    throws CompilationException
  {
    super( compilation, method, local );
  }

  protected void addEJBInvocation() throws CompilationException
  {
    source.append( getBeanClassName() + " object = (" + getBeanClassName() + ")this.context.object;\n" );

    super.addEJBInvocation();
  }

  /**
   * Resumes the session's own transaction, after parking the caller's in savedTxn.
   */
  protected void resumeBMTTransaction()
  {
    appendTransactionSwitch( "savedTxn", "this.suspendedBMTTransaction" );
  }

  /**
   * Parks the transaction the bean left open in the session and gives the caller's back.
   */
  protected void suspendBMTTransaction()
  {
    appendTransactionSwitch( "this.suspendedBMTTransaction", "savedTxn" );
  }
}
