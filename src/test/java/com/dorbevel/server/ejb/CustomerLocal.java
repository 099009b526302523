package com.dorbevel.server.ejb;

import java.util.Collection;

import javax.ejb.EJBLocalObject;

/**
 * A customer of the shop application of EntityApplication (container-managed, with its orders).
 */
public interface CustomerLocal
  extends EJBLocalObject
{
  String getId();

  String getCity();

  void setCity( String city );

  Collection getOrders();
}
