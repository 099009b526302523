/*
 * Implements UserTransaction on the client by keeping at most one RMIClientTransaction per thread
 * in a lazily created ThreadLocal. begin creates it, commit and rollback delegate and then clear
 * it even when they throw, and the other operations act on whatever the current thread holds.
 */
package com.dorbevel.server.rmi;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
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

    try {
      ct.commit();
    } finally {
      transactions.set(null);
    }
  }

  public int getStatus() {
    RMIClientTransaction ct = getCurrentTransaction();
    // A thread that never began a transaction, or whose last one finished, reports
    // STATUS_NO_TRANSACTION.
    return ct == null ? Status.STATUS_NO_TRANSACTION : ct.getStatus();
  }

  public void rollback() {
    RMIClientTransaction ct = getCurrentTransaction();
    if (ct == null)
      throw new IllegalStateException("No active transaction");

    try {
      ct.rollback();
    } finally {
      transactions.set(null);
    }
  }

  /**
   * The timeout value is ignored.
   */
  public void setTransactionTimeout(int param) {

  }

  public void setRollbackOnly() {
    RMIClientTransaction ct = getCurrentTransaction();
    if (ct == null)
      throw new IllegalStateException("No active transaction");

    ct.setRollbackOnly();
  }

  public void begin()
          throws NotSupportedException {
    // Nesting is refused, so a thread must commit or roll back before it begins again.
    if (getCurrentTransaction() != null)
      throw new NotSupportedException("Nested transactions are not supported");

    // The ThreadLocal is created once, under this object's lock, on the first begin; until then
    // every thread sees no transaction.
    synchronized (this) {
      if (transactions == null)
        transactions = new ThreadLocal();
    }
    transactions.set(new RMIClientTransaction(connection));
  }

  protected RMIClientTransaction getCurrentTransaction() {
    if (transactions == null)
      return null;

    return (RMIClientTransaction) transactions.get();
  }

}
