package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalObject;

/**
 * An order of a customer of the shop application of EntityApplication.
 */
public interface OrderLocal
  extends EJBLocalObject
{
  String getId();

  int getAmount();

  CustomerLocal getCustomer();

  void setCustomer( CustomerLocal customer );
}
