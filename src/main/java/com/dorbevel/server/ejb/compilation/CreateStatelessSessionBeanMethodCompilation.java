/*
 * Compiles one create method of a stateless session bean home into generated Java source. The
 * constructor applies the same throws-clause and return-type checks as the stateful variant. The
 * generated create method makes no new instance per call and never calls a bean create method.
 * Instead it lazily builds a single singletonInstance held by the home and returns it on every
 * call, inside the base class's method and transaction wrappers.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class CreateStatelessSessionBeanMethodCompilation extends BeanMethodCompilation
{
  StatelessSessionHomeCompilation home;

  public CreateStatelessSessionBeanMethodCompilation(StatelessSessionHomeCompilation home,
                                                     Method method,
                                                     Method beanMethod, boolean local) throws CompilationException
  {
    // Home, descriptor, method, the two flags and the local/remote choice are passed to
    // BeanMethodCompilation exactly as in the stateful create compilation.
    super(home, home.beanCompilation.descriptor, method, true, false, null, local);
    this.home = home;
    this.beanMethod = beanMethod;
    synced = false;
    // make sure that each "create" method throws RemoteException and CreateException
    exceptions = method.getExceptionTypes();
    boolean remoteSet = false;
    boolean createSet = false;
    // A declared supertype also satisfies a check, because isAssignableFrom is called on the
    // declared exception type.
    for(int i=0;i<exceptions.length;i++)
    {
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
      // newCreate ignores its context and user arguments and hands back the shared instance,
      // creating it on first use.
      source.append("if (singletonInstance == null)\n singletonInstance = new "+home.beanCompilation.getName()+"(this);\n");
      source.append("  return this.singletonInstance;\n");
      source.append("}\n");
    }

    addMethodWrapperStart();

    addTransactionWrapperStart(true);

    // Every create call yields the same object, so the create arguments are never used in the
    // generated body.
    source.append("if (singletonInstance == null)\n singletonInstance = new "+home.beanCompilation.getName()+"(this);\n");
    source.append("response = this.singletonInstance;\n");

    addTransactionWrapperEnd(true);

    addMethodWrapperEnd();
  }

  public String getResponseTypeName()
  {
    return home.beanCompilation.getName();
  }
  /**
   * Overridden to emit nothing.
   */
  protected void addClientInvocationDmsEnd()
  {
  }

  // when we create a session (!= entity) bean, we have to return the
  // remote object - not the true one
  protected void appendReturnResponse()
  {
    // A remote create on a bean compiled as local returns the result of __getRemoteObject()
    // instead of the shared instance.
    if(!local && home.beanCompilation.local)
      source.append("return response.__getRemoteObject();\n");
    else
      super.appendReturnResponse();
  }

  static Class remoteExceptionClass;
  static Class createExceptionClass;
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError so the constructor's lazy lookups need
   * no checked handling.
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
