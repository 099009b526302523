package com.dorbevel.server.ejb;

/**
 * CMP 2.0 order: cmp-fields id and amount, the cmr-field customer (the many side).
 */
public abstract class OrderBean
  extends ContainerManagedBean
{
  public abstract String getId();

  public abstract void setId( String id );

  public abstract int getAmount();

  public abstract void setAmount( int amount );

  public abstract CustomerLocal getCustomer();

  public abstract void setCustomer( CustomerLocal customer );

  public String ejbCreate( String id, int amount )
  {
    setId( id );
    setAmount( amount );
    return null;
  }

  public void ejbPostCreate( String id, int amount )
  {
  }
}
