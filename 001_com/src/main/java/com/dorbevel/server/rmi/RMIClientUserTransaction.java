package com.dorbevel.server.rmi;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class RMIClientUserTransaction
        implements UserTransaction {
  private RMIConnection connection;
  private ThreadLocal transactions;

  public RMIClientUserTransaction(RMIConnection connection) {
    this.connection = connection;
  }

  public void commit()
          throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
    RMIClientTransaction ct = getCurrentTransaction();
    if (ct == null)
      throw new IllegalStateException("No active transaction");

  }

  public int getStatus() {
    return 0;

  }

  public void rollback() {

  }

  public void setTransactionTimeout(int param) {

  }

  public void setRollbackOnly() {

  }

  public void begin()
          throws NotSupportedException {

  }

  protected RMIClientTransaction getCurrentTransaction() {
    if (transactions == null)
      return null;

    return (RMIClientTransaction) transactions.get();
  }

}
