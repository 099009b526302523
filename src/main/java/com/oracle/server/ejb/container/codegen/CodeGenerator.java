package com.oracle.server.ejb.container.codegen;

import com.dorbevel.compiler.Compilable;

/**
 * Generates the source of a wrapper class, or a piece of one, for an entity whose persistence
 * is handled by a pluggable persistence manager. A generator that produces a whole class is
 * handed to the Compilation as a Compilable; getName is then the generated class's name.
 * The home and bean generators of one view know each other through their sibling setters,
 * since each refers to the other's class name.
 */
public interface CodeGenerator extends Compilable
{
  public void setLocal( boolean local );

  public boolean getLocal();

  public void setHome( boolean home );

  public boolean getHome();

  public void setHomeGenerator( CodeGenerator homeGenerator );

  public CodeGenerator getHomeGenerator();

  public void setBeanGenerator( CodeGenerator beanGenerator );

  public CodeGenerator getBeanGenerator();

  /**
   * Builds the source that getSource returns afterwards.
   */
  public void generateCode();
}
