package com.dorbevel.server.ejb;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface CustomerLocalHome
  extends EJBLocalHome
{
  CustomerLocal create( String id, String city )
    throws CreateException;

  CustomerLocal findByPrimaryKey( String id )
    throws FinderException;

  /**
   * The customers of a city, by the EJB QL of the descriptor.
   */
  Collection findByCity( String city )
    throws FinderException;
}
