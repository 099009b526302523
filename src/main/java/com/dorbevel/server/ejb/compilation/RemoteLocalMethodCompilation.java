/*
 * Generates the Java source for one method of a remote-to-local wrapper class. The generated body
 * passes its arguments on to a method with the same name and a __REMOTE__ prefix, and returns that
 * call's result when the method has one. Home wrappers make the call through their home field, and
 * all other wrappers through their entity field.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

public class RemoteLocalMethodCompilation extends MethodCompilation
{
  public RemoteLocalMethodCompilation(ClassCompilation declaringClass, Method method)
  {
    super(declaringClass, method);
  }

  public void compile() 
  {
    appendMethodWrapperStart(false);
    source.append("\n{\n");
    
    // Void.TYPE is the Class for a void return, so a method that returns nothing gets no response
    // variable and no return statement.
    boolean callReturns = (method.getReturnType() != Void.TYPE);
    
    boolean localToRemoteHandling = false;
    {
      if (callReturns) {
        if (this.declaringClass instanceof RemoteLocalEntityHomeWrapperCompilation) {
          String name = method.getName();
          localToRemoteHandling = name.startsWith("find") 
            && (method.getReturnType() == ((RemoteLocalEntityHomeWrapperCompilation)declaringClass).bean.descriptor.getRemote());
        }
      }
    }

    if (callReturns) {
      source.append(ClassUtils.getSourceNotation(method.getReturnType(), 0) + " response = ");
    }

    if (declaringClass instanceof RemoteLocalEntityHomeWrapperCompilation
      || declaringClass instanceof RemoteLocalStatefulSessionHomeWrapperCompilation
      || declaringClass instanceof RemoteLocalStatelessSessionHomeWrapperCompilation)
    {
      source.append("home.");
    }
    else
    {
      source.append("entity.");
    }
    
    // For example, an int method foo with two parameters on a session wrapper generates: int
    // response = entity.__REMOTE__foo(argument0, argument1); return response;
    source.append("__REMOTE__" + method.getName());
    source.append("(");
    // Arguments are named by position, from argument0 upward, with a comma before each one except
    // the first; a method with no parameters gets empty parentheses.
    for (int i = 0; i < method.getParameterTypes().length; i++)
    {
      if (i > 0)
        source.append(", ");
      source.append("argument" + i);
    }
    source.append(")");
    source.append(";\n");
    
    if (callReturns) {
      source.append("return response;\n");
    }

    source.append("}\n\n");
  }
}
