package com.dorbevel.compiler;

/**
 * Describes a class or interface, by its name in slash form (java/lang/Object).
 */
public abstract class ClassDescription extends ReferenceDescription
{
  /**
   * The compiler that resolves the names the class refers to.
   */
  protected JavaCompiler compiler;

  protected ClassDescription superClassDescription;

  public abstract String getName();

  /**
   * The superclass, null for java/lang/Object and for interfaces.
   */
  public abstract ClassDescription getSuper();

  public abstract boolean isInterface();

  public abstract boolean isPrimitive();
}
