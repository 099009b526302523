package com.dorbevel.server.ejb;

import javax.ejb.FinderException;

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

  /**
   * The amount of the order of the key, by the EJB QL of the descriptor.
   */
  public abstract int ejbSelectAmount( String id )
    throws FinderException;

  public int selectedAmount()
    throws FinderException
  {
    return ejbSelectAmount( getId() );
  }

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
