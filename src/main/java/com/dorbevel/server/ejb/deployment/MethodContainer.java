/*
 * Keeps a list of method descriptors for a describable owner and reports how strongly any of them
 * matches a reflected method. addMethod and removeMethod replace the backing array with a resized
 * copy, skip entries already present by equals, and fire a "methods" property change.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.util.AbstractDescribable;

import java.lang.reflect.Method;
import java.util.Arrays;

public class MethodContainer extends AbstractDescribable
{
  private EJBPackage jar;
  private MethodDescriptor[] methods;

  public MethodContainer(EJBPackage jar)
  {
    this.jar = jar;
  }

  /**
   * Maps the interface kind to a code: remote 1, remote home 2, local 3, local home 4. Each
   * descriptor is asked in turn and the highest answer is kept, returning at once on 3. An empty
   * container gives 0.
   */
  public int implies(String name, Method m, boolean home, boolean local)
  {
    int result = 0;

    if (methods != null)
      for (int i = 0; i < methods.length; i++)
      {
        int imply = methods[i].implies(name, m, local ? (home ? 4 : 3) : (home ? 2 : 1));

        if (imply > result)
        {
          if (imply == 3)
            return 3;

          result = imply;
        }
      }

    return result;
  }

  public int implies(String name, Method m, boolean home)
  {
    return implies(name, m, home, false);
  }

  public void addMethod(MethodDescriptor m)
  {
    if (methods != null)
      for (int i = 0; i < methods.length; i++)
        if (m.equals(methods[i]))
          return;

    // The array grows by exactly one per added method, so adding n methods copies O(n²) elements
    // in total.
    MethodDescriptor[] newMethods = new MethodDescriptor[(methods == null) ? 1 : methods.length + 1];

    if (methods != null)
      System.arraycopy(methods, 0, newMethods, 0, methods.length);

    methods = newMethods;
    methods[methods.length - 1] = m;

    firePropertyChangeEvent("methods", null, m);
  }

  public MethodDescriptor[] getMethods()
  {
    // Returns a new empty array when nothing was added, otherwise the internal array itself, so
    // writes by a caller change this container.
    if (methods == null)
      return new MethodDescriptor[0];

    return methods;
  }

  public EJBPackage getJar()
  {
    return jar;
  }

  public void removeMethod(MethodDescriptor m)
  {
    if (methods == null)
      return;

    for (int i = 0; i < methods.length; i++)
      if (m.equals(methods[i]))
      {
        MethodDescriptor[] newMethods = new MethodDescriptor[methods.length - 1];

        // Copy before current element
        System.arraycopy(methods, 0, newMethods, 0, i);

        // Copy after current element
        System.arraycopy(methods, i + 1, newMethods, i, newMethods.length - i);

        methods = newMethods;
        break;
      }

    // The event fires even when m was not found and nothing was removed.
    firePropertyChangeEvent("methods", m, null);
  }

  public String toString()
  {
    return "[" + getName() + ": " + Arrays.toString(methods) + "]";
  }
}
