package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;

/**
 * An order of a customer of the shop application of EntityApplication.
 */
public interface OrderLocal
  extends EJBLocalObject
{
  String getId();

  int getAmount();

  /**
   * The amount, as the bean's single-value ejbSelect answers it.
   */
  int selectedAmount()
    throws FinderException;

  CustomerLocal getCustomer();

  void setCustomer( CustomerLocal customer );
}
