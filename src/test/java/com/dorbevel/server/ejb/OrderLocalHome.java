/*
 * Local home of orders: create stores one by key and amount, findByPrimaryKey finds it again.
 */
package com.dorbevel.server.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface OrderLocalHome
  extends EJBLocalHome
{
  OrderLocal create( String id, int amount )
    throws CreateException;

  OrderLocal findByPrimaryKey( String id )
    throws FinderException;
}
