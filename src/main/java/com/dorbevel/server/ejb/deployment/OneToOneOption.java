package com.dorbevel.server.ejb.deployment;

/**
 * How the peer of a one-to-one relation is read with its entity: by a select of its own (the
 * default), or joined into the entity's select, as an inner join ("inner-join") or an outer join
 * ("outer-join").
 */
public class OneToOneOption
{
  private String name;

  public OneToOneOption( String name )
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

  public boolean isInnerJoin()
  {
    return "inner-join".equalsIgnoreCase( name );
  }

  public boolean isOuterJoin()
  {
    return "outer-join".equalsIgnoreCase( name );
  }

  public boolean isJoined()
  {
    return isInnerJoin() || isOuterJoin();
  }
}
