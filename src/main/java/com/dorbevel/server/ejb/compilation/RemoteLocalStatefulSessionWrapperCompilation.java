/*
 * Generates a wrapper class that implements a session bean's remote interface by forwarding each
 * call to a local bean instance. That instance is kept in a field named entity, and getLocalObject
 * returns it to the RemoteLocalSession superclass. compile first compiles the interface methods,
 * and each one adds its local counterpart to the bean's method list. It then writes the class
 * header, the constructor and the forwarding methods.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;

public class RemoteLocalStatefulSessionWrapperCompilation extends ClassCompilation
{
  public BeanCompilation bean;
  
  public RemoteLocalStatefulSessionWrapperCompilation(String name, Class remote, BeanCompilation bean)
  {
    super(name, remote);
    this.bean = bean;
  }

  public void cleanSource()
  {
    resetSource();
  }
  
  public void compile() throws CompilationException
  {
    compileMethods();

    source.append("import javax.ejb.*;\n"
      + "\npublic class " + getName()
      + " extends com.dorbevel.server.ejb.RemoteLocalSession implements " 
      + getDescriptor().getRemoteName() + "\n"
      + "{\n"
      + bean.getName() + " entity;\n"
      + "\n"
      + "public " + getName() +  "(" + bean.getName() + " entity)\n"
      + "{\n"
      + "this.entity = entity;\n"
      + "}\n"
      + "\n"
      + "protected EJBLocalObject getLocalObject()\n"
      + "{\n"
      + "\treturn entity;\n"
      + "}\n"
      + "\n");
            
    appendMethods();
          
    source.append("}\n");
  }
  
  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    // Methods declared by javax.ejb.EJBObject itself get no wrapper method and are skipped by
    // returning null.
    if (method.getDeclaringClass() == classForName("javax.ejb.EJBObject"))
    {
      return null;
    }
    // The local version is compiled and added to the bean first; the forwarding method built next
    // calls it through its __REMOTE__ name.
    MethodCompilation mi = bean.compileMethod(method, false);
    if (mi != null)
    {
      bean.methods.add(mi);
      mi = new RemoteLocalMethodCompilation(this, method);
      mi.compile();
      return mi;
    }
    return null;
    
  }  
  
  /**
   * Supplies the descriptor whose remote interface name goes into the implements clause; a bean
   * that is neither stateful nor stateless fails the cast in the else branch.
   */
  public SessionBeanDescriptor getDescriptor()
  {
    if (bean instanceof StatefulSessionBeanCompilation)
      return ((StatefulSessionBeanCompilation)bean).descriptor;
    else
      return ((StatelessSessionBeanCompilation)bean).descriptor;
  }
  
  /**
   * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with the same message, so
   * callers need no catch clause.
   */
  static Class classForName(String name) {
    try {
    
      return (Class.forName(name));
    }
    catch (ClassNotFoundException cnfe) {
      NoClassDefFoundError ncdfe = new NoClassDefFoundError(cnfe.getMessage());
      throw ncdfe;
    }
  }
}
