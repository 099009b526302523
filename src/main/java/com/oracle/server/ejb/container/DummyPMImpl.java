/*
 * Implements the persistence-manager callbacks as tracing stubs: most methods just print their
 * name and arguments, and startCall and both finders return null. generateBeanSubclass writes Java
 * source for a subclass of the bean class that gives every abstract method a body. postInit looks
 * up a transaction manager and the descriptor's data source through JNDI to check the environment,
 * prints what it finds, and always closes the context.
 */
package com.oracle.server.ejb.container;

import com.dorbevel.util.ClassUtils;
import com.oracle.server.ejb.persistence.container.WrapperObject;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.pm.PersistenceManager;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

public class DummyPMImpl implements PersistenceManager {

  public void getPMDescriptorContents(EntityDescriptor desc, PrintWriter out) {
    System.out.println("********************* getPMDescriptorContents(EntityDescriptor desc, PrintWriter out)");
    System.out.println("***** desc = " + desc);
  }
  public void preInit(EntityDescriptor desc) {
    System.out.println("********************* preInit(EntityDescriptor desc)");
    System.out.println("***** desc = " + desc);
    return;
  }
  public void generateBeanSubclass(EntityDescriptor desc, PrintWriter out){
    System.out.println("********************* generateBeanSubclass(EntityDescriptor desc, PrintWriter out)");
    System.out.println("***** desc = " + desc);
    // The generated class takes the descriptor's concrete bean class name and extends the bean
    // class. Its body comes from appendAbstractMethods, and the writer is flushed after the
    // closing brace is written.
    out.println("public class " + desc.getConcreteBeanClassName() + " extends " + desc.getBeanClass().getName() + " {");
    appendAbstractMethods (desc,out);

    out.println("}");
    out.flush();
  }
  public void undeploy(EntityDescriptor desc) {
    System.out.println("********************* undeploy(EntityDescriptor desc)");
    System.out.println("***** desc = " + desc);
    return;
  }
  public void postInit(EntityDescriptor desc) {
    System.out.println("********************* postInit(EntityDescriptor desc)");
    System.out.println("***** desc = " + desc);
    System.out.println("Doing JNDI lookup");
    Context context = null;
    TransactionManager txMgr = null;
    DataSource ds = null;
    try {
      context = new InitialContext();
      // Let's do a JNDI lookup in order to test the environment
      txMgr = (TransactionManager) context.lookup("java:comp/pm/TransactionManager");
      System.out.println("txMgr = " + txMgr);
      ds = (DataSource) context.lookup(desc.getDataSourceName());
      System.out.println("ds = " + ds);
      // Try to get the generated class name
      System.out.println("Generated class name = " + desc.getConcreteBeanClassName());
    } catch(NamingException e) {
      e.printStackTrace();
    } finally {
      // Close is attempted only if InitialContext was created, and its own NamingException is
      // printed, not thrown.
      try {
        if (context != null) {
          context.close();
        }
      } catch(NamingException e) {
        e.printStackTrace();
      }
    }
  }

  public Object startCall (int op, WrapperObject wrapper) {
    System.out.println("********************* startCall(int op, WrapperObject wrapper)");
    System.out.println("***** op = " + op);
    System.out.println("***** wrapper = " + wrapper);
    return null;
  }
  public void endCall (int op, Object obj, WrapperObject wrapper, Throwable t) {
    System.out.println("********************* starendCalltCall(int op, Object obj, WrapperObject wrapper, Throwable t)");
    System.out.println("***** op = " + op);
    System.out.println("***** obj = " + obj);
    System.out.println("***** wrapper = " + wrapper);
    System.out.println("***** t = " + t);
  }
  public void createBean(WrapperObject wrapper, Object obj) throws CreateException {
    System.out.println("********************* createBean(WrapperObject wrapper)");
    System.out.println("***** wrapper = " + wrapper);
  }
  public void removeBean(WrapperObject wrapper) throws RemoveException {
    System.out.println("********************* removeBean(WrapperObject wrapper)");
    System.out.println("***** wrapper = " + wrapper);
  }
  public WrapperObject findSingleValuedBean(Method finderMethod, List args, boolean local)
      throws FinderException
  {
    System.out.println("********************* findSingleValuedBean(Method finderMethod, List args, boolean local)");
    System.out.println("***** finderMethod = " + finderMethod);
    System.out.println("***** args = " + args);
    System.out.println("***** local = " + local);
    return null;
  }
  public Collection findMultiValuedBean(Method finderMethod, List args, boolean local)
  throws FinderException
  {
    System.out.println("********************* findMultiValuedBean(Method finderMethod, List args, boolean local)");
    System.out.println("***** finderMethod = " + finderMethod);
    System.out.println("***** args = " + args);
    System.out.println("***** local = " + local);
    return null;
  }
  public void shutdown(int status) {
    System.out.println("********************* shutdown(int status)");
    System.out.println("***** status = " + status);
  }

  /*
   * Abstract methods in bean class
   * @param out PrintWriter for the source generation
   */
  private void appendAbstractMethods (EntityDescriptor desc, PrintWriter out) {
    // getMethods returns public methods, including inherited ones, so abstract methods declared in
    // public superclasses or interfaces also get stubs.
    Method[] methodDefinitions =
      desc.getBeanClass ().getMethods ();

    //
    // Output a stub body for each abstract method
    //
    for (int index = 0; index < methodDefinitions.length; index++) {
      Method method = methodDefinitions[index];
      if (!
         Modifier.isAbstract (method.getModifiers ()))
        continue;

      // Each stub is public, and its parameters are named argument0, argument1 and so on. For
      // example, an abstract "int count(String s) throws E" becomes "public int count(String
      // argument0) throws " followed by the name of E, then a body on the next lines.
      out.print ("\npublic ");
      out.print (ClassUtils.getSourceNotation (method.getReturnType (), 0));
      out.print (' ');
      out.print (method.getName ());
      out.print ('(');

      Class[] args = method.getParameterTypes ();
      Class[] exceptions = method.getExceptionTypes ();

      for (int i = 0; i < args.length; i++) {
        if (i > 0)
          out.print (", ");

        out.print (ClassUtils.getSourceNotation (args[i], 0));
        out.print (" argument");
        out.print (i);
      }

      if (exceptions.length > 0) {
        out.print (") throws ");

        for (int i = 0; i < exceptions.length; i++) {
          if (i > 0)
            out.print (", ");

          // getName gives the fully qualified class name, so the generated source needs no imports
          // for the exception types.
          out.print (exceptions[i].getName ());
        }
      } else {
        out.print (")");
      }

      out.println ("");
      out.println ("{");

      // If the bean returns a value, create a return value
      // else just return.
      if (method.getReturnType ()!= void.class) {
        out.print (getResponseTypeName (method));
        out.print (" response = ");
        out.print (ClassUtils.getDefaultValue (method.getReturnType ()));
        out.println (";\n");
        out.println ("return response;");
      }

      out.println ("}");
    }
  }

  /**
   * Get Response Type Name
   */
  private String getResponseTypeName (Method method) {
    return ClassUtils.getSourceNotation (method.getReturnType (), 0);
  }

}
