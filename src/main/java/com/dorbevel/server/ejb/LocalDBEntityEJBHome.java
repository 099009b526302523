/*
 * Local-interface DB entity home whose exportObject does nothing for its objects.
 */
package com.dorbevel.server.ejb;

public abstract class LocalDBEntityEJBHome extends DBEntityEJBHome
  implements javax.ejb.EJBLocalHome {

  public void exportObject(DBEntityEJBObject obj) {
    //ignore
  }

}
