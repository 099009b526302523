package com.dorbevel.server.ejb.deployment;

/**
 * When a new entity is written to its table: at ejbStore (the default) or already after
 * ejbPostCreate ("ejbPostCreate").
 */
public class DataSynchronizationOption
{
  private String name;

  public DataSynchronizationOption( String name )
  {
    this.name = name;
  }

  /**
   * The option as the descriptor writes it; null for the default.
   */
  public String getName()
  {
    return name;
  }

  public boolean isSynchronizedAtEjbPostCreate()
  {
    return "ejbPostCreate".equalsIgnoreCase( name );
  }
}
