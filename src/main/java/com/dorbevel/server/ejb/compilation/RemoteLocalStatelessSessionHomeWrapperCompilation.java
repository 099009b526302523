/*
 * Generates a wrapper class that implements a stateless session bean's home interface on top of
 * the bean's local home. That local home is kept in a field named home and is also passed to the
 * RemoteLocalSessionEJBHome superclass. Each interface method is compiled twice: once on the
 * bean's local home, which adds it to that home's method list, and once here as a forwarding
 * method.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class RemoteLocalStatelessSessionHomeWrapperCompilation extends ClassCompilation
{
  public StatelessSessionBeanCompilation bean;
  
  public RemoteLocalStatelessSessionHomeWrapperCompilation(String name, Class remote, StatelessSessionBeanCompilation bean)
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
    source.append("public class " + getName()
      + " extends com.dorbevel.server.ejb.RemoteLocalSessionEJBHome implements " 
      + bean.descriptor.getHomeName() + "\n"
      + "{\n"
      + "\t" + bean.home.getName() + " home;\n"
      + "\n");
      
    source.append(getName() +  "(" + bean.home.getName() + " home)\n"
      + "{\n"
      + "super(home);\n"
      + "this.home = home;\n"
      + "}\n"
      + "\n");
            
    appendMethods();
          
    source.append("}\n");
  }
  
  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    // Methods declared by javax.ejb.EJBHome itself get no wrapper method; null is also returned
    // when the local home yields no compilation for the method.
    if (method.getDeclaringClass() == classForName("javax.ejb.EJBHome"))
    {
      return null;
    }
    MethodCompilation mi = bean.home.compileMethod(method, false);
    if (mi != null)
    {
      bean.home.methods.add(mi);
      mi = new RemoteLocalMethodCompilation(this, method);
      mi.compile();
      return mi;
    }
    return null;
    
  }

  /**
   * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with the same message, so
   * compileMethod does not need to catch it.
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
