/*
 * Implements UserTransaction while holding an RMIConnection, but each method body is empty: begin,
 * commit, rollback, setRollbackOnly and setTransactionTimeout do nothing.
 */
package com.dorbevel.server.rmi;

import javax.transaction.UserTransaction;

public class RMIUserTransaction implements UserTransaction
{
  private RMIConnection connection;

  public RMIUserTransaction(RMIConnection connection)
  {
    this.connection = connection;
  }
  
  // javax.transaction.UserTransaction

  public void   begin()                                {                                                    }
  public void   commit()                               {                                                    }
  /**
   * Returns 0 regardless of any earlier calls.
   */
  public int    getStatus()                            {  return 0;                                         }
  public void   rollback()                             {                                                    }
  public void   setRollbackOnly()                      {                                                    }
  public void   setTransactionTimeout(int seconds)     {                                                    }
}
