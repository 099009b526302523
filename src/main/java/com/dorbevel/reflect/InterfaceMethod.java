/*
 * Keeps nothing: the constructor accepts a Method and ignores it.
 */
package com.dorbevel.reflect;

import java.lang.reflect.Method;

public class InterfaceMethod
{
  public InterfaceMethod(
    Method m
  )
  {
  }
}
