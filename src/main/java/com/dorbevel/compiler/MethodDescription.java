package com.dorbevel.compiler;

/**
 * Describes a method of a class.
 */
public abstract class MethodDescription
{
  /**
   * The type the method returns.
   */
  protected ReferenceDescription returnValue;
}
