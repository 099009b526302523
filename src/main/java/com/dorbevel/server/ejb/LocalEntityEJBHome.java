/*
 * Entity home for local-interface beans, which answers true to __isLocal.
 */
package com.dorbevel.server.ejb;

public abstract class LocalEntityEJBHome extends EntityEJBHome
  implements javax.ejb.EJBLocalHome
{

  public LocalEntityEJBHome() throws java.rmi.RemoteException {}

  public boolean __isLocal() {
    return true;
  }

}
