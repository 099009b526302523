package com.dorbevel.server.ejb;

import java.util.Collection;

/**
 * CMP 2.0 customer: cmp-fields id and city, the cmr-field orders (one to many).
 */
public abstract class CustomerBean
  extends ContainerManagedBean
{
  public abstract String getId();

  public abstract void setId( String id );

  public abstract String getCity();

  public abstract void setCity( String city );

  public abstract Collection getOrders();

  public abstract void setOrders( Collection orders );

  public String ejbCreate( String id, String city )
  {
    setId( id );
    setCity( city );
    return null;
  }

  public void ejbPostCreate( String id, String city )
  {
  }
}
