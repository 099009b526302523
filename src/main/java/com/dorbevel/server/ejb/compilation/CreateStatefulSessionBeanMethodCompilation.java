/*
 * Compiles one create method of a stateful session bean home into generated Java source. The
 * constructor rejects a create method whose throws clause or return type does not fit the bean
 * descriptor. compile() then writes code that builds a fresh StatefulSessionContext and bean
 * object, calls the matching bean method with the create arguments, and registers the new session.
 * The emitted code runs inside the method and transaction wrappers of the base class. Failures are
 * stored in methodException rather than thrown.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class CreateStatefulSessionBeanMethodCompilation extends BeanMethodCompilation
{
  /**
   * The home compilation whose beanCompilation is shared by every create method of the same bean;
   * the doneNewCreate flag on it is read and set here.
   */
  StatefulSessionHomeCompilation home;

  public CreateStatefulSessionBeanMethodCompilation(StatefulSessionHomeCompilation home,
                                                    Method method, Method beanMethod, boolean local) throws CompilationException
  {
    super(home, home.beanCompilation.descriptor, method, true, false, null, local);
    this.home = home;
    this.beanMethod = beanMethod;
    synced = false;
    // make sure that each "create" method throws RemoteException and CreateException
    exceptions = method.getExceptionTypes();
    boolean remoteSet = false;
    boolean createSet = false;
    // isAssignableFrom is tested from the declared type's side, so a supertype also counts: a
    // method declaring only "throws Exception" satisfies both the remote and the create check.
    for(int i=0;i<exceptions.length;i++)
    {
      // The Class objects are looked up once and cached in the static fields on first use.
      if(exceptions[i].isAssignableFrom(remoteExceptionClass == null ? (remoteExceptionClass = classForName("java.rmi.RemoteException")) : remoteExceptionClass))
        remoteSet = true;
      if(exceptions[i].isAssignableFrom(createExceptionClass == null ? (createExceptionClass = classForName("javax.ejb.CreateException")) : createExceptionClass))
        createSet = true;
    }
    if(!remoteSet && !local)
      throw new CompilationException("Method "+method+" in class "+method.getDeclaringClass().getName()+" must throw java.rmi.RemoteException");
    if(!createSet)
      throw new CompilationException("Method "+method+" in class "+method.getDeclaringClass().getName()+" must throw javax.ejb.CreateException");
    // make sure that the return value of "create" methods is the local or remote interface
    if(method.getReturnType()!=(local ? home.beanCompilation.descriptor.getLocal() : home.beanCompilation.descriptor.getRemote()))
    throw new CompilationException("Method "+method+" doesnt return a "+(local ? home.beanCompilation.descriptor.getLocalName() : home.beanCompilation.descriptor.getRemoteName()));
  }

  public void compile() throws CompilationException
  {
    // generate a "new" create method if not yet done
    // this code is emitted outside of addMethodWrapperStart
    if(!home.beanCompilation.doneNewCreate)
    {
      home.beanCompilation.doneNewCreate = true;
      source.append("public synchronized AbstractEJBObject newCreate (AbstractEJBContext _ctx, com.dorbevel.security.User _user) {\n");
      source.append("  return new "+home.beanCompilation.getName()+"((StatefulSessionContext)_ctx, _user, this);\n");
      source.append("}\n");
    }

    addMethodWrapperStart();

    addTransactionWrapperStart(true);

    source.append("try\n{\n");
    // The capacity check comes first, so no context or bean object is built when it fails.
    source.append(ClassCompilation.convertRemoteException("checkMaxInstancesCount()", local));
    source.append("StatefulSessionContext context = new StatefulSessionContext();\n");
    if(local)
      source.append("context.localHome = this;\n");
    else
      source.append("context.remoteHome = this;\n");
    source.append("context.object = new "+home.beanCompilation.descriptor.getEJBClassName()+"();\n");
    // Only the local variant wraps setSessionContext, turning any exception it raises into an
    // EJBException; in the remote variant such an exception reaches the outer catch below.
    if(local)
      source.append("try\n{\n");
    // inSetContext is true only while setSessionContext runs and goes back to false when it
    // returns normally.
    if(local)
      source.append("context.inSetContext = true;\n");
    else
      source.append("context.inSetContext = true;\n");
    source.append("context.object.setSessionContext(context);\n");
    if(local)
      source.append("context.inSetContext = false;\n");
    else
      source.append("context.inSetContext = false;\n");
    if(local)
      source.append("}\ncatch(Exception e)\n{\nthrow new javax.ejb.EJBException(\"Error in setSessionContext(...)\", e);\n}\n");
    // The client object is created before the bean's create method runs, so the bean method can
    // already reach it through the context.
    source.append("response = new "+home.beanCompilation.getName()+"(context, thread.getUser(), this);\n");

    // call ejbCreate accordingly
    addClientInvocationDmsStart();
    // Calls the bean method passed to the constructor on the new bean object, passing the
    // parameters in order; with two parameters this emits "(argument0, argument1);".
    source.append("((").append(descriptor.getEJBClassName()).append(")context.object).").append(beanMethod.getName()).append("(");
    for(int i=0;i<args.length;i++) {
      if(i>0) source.append(", ");
      source.append("argument").append(i);
    }
    source.append(");\n");
    addClientInvocationDmsEnd();

    // remember the session object
    source.append("response.addToInstances();\n");

    // A CreateException is treated as an application error: the transaction is neither rolled back
    // nor logged, but every Throwable still ends up in methodException.
    source.append("}\ncatch(Throwable t)\n{\nif(!(t instanceof javax.ejb.CreateException))\n{\n");
    source.append(getRollbackTransaction("\"Error while creating session: \" + t", "t"));
    source.append("log(t);\n");
    source.append("}\n");
    source.append("\n");
    source.append("methodException = t;\n");
    source.append("}\n");
    source.append("\n");

    addTransactionWrapperEnd(true);

    addMethodWrapperEnd();
  }
  public String getResponseTypeName()
  {
    return home.beanCompilation.getName();
  }
  // when we create a session (!= entity) bean, we have to return the
  // remote object - not the true one
  protected void appendReturnResponse()
  {
    // A remote create on a bean that is compiled as local returns the object from
    // __getRemoteObject() instead of the response itself.
    if(!local && home.beanCompilation.local)
      source.append("return response.__getRemoteObject();\n");
    else
      super.appendReturnResponse();
  }
  public boolean containerManagedTransactions()
  {
    // Any descriptor transaction type other than 1 counts as container-managed.
    return home.beanCompilation.descriptor.getTransactionType() != 1;
  }

  protected void suspendBMTTransaction()
  {
    // Home methods reach the transaction manager through this; other methods go through
    // getMyHome().
    String home = homeMethod ? "this" : "this.getMyHome()";

    // Emitted code parks an active thread transaction in suspendedBMTTransaction, then resumes
    // savedTxn if there is one. Either transaction failure becomes methodException: an
    // EJBException for local calls, an OrionRemoteException for remote ones.
    source.append("try { \n" +
          "if (thread.transaction != null && thread.transaction.getStatus() == "+
          "javax.transaction.Status.STATUS_ACTIVE) \n"+
          "this.suspendedBMTTransaction = (ApplicationServerTransaction)"+home+
          ".getTransactionManager().suspend();\n" +
          "if (savedTxn != null)\n" +
          home+".getTransactionManager().resume((javax.transaction.Transaction)savedTxn);\n" +
          "} catch (javax.transaction.SystemException e) { \n" +
          "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error suspending/resuming transaction\", e);\n"+
          "} catch (javax.transaction.InvalidTransactionException e) { \n" +
          "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error resuming transaction\", e);\n" +
          "}\n");

  }


  protected void resumeBMTTransaction()
  {
    String home = homeMethod ? "this" : "this.getMyHome()";
    // The reverse of suspendBMTTransaction: the active transaction moves into savedTxn, and the
    // parked one is resumed and cleared so it cannot be resumed twice.
    source.append("try { \n" +
          "if (thread.transaction != null && thread.transaction.getStatus() == "+
          "javax.transaction.Status.STATUS_ACTIVE)\n" +
          "savedTxn = (ApplicationServerTransaction)"+home+".getTransactionManager().suspend();\n" +
          "if (this.suspendedBMTTransaction != null) \n"+
          home+".getTransactionManager().resume((javax.transaction.Transaction)this.suspendedBMTTransaction);\n" +
          "this.suspendedBMTTransaction = null;\n" +
          "} catch (javax.transaction.SystemException e) { \n" +
          "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error suspending/resuming transaction\", e);\n"+
          "} catch (javax.transaction.InvalidTransactionException e) { \n" +
          "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error resuming transaction\", e);\n" +
          "}\n");

  }


  static Class remoteExceptionClass;
  static Class createExceptionClass;
  /**
   * Converts a missing class into NoClassDefFoundError, so callers need not handle a checked
   * exception.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
