package com.dorbevel.server;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * An outside transaction manager that the server's transactions run under: each server transaction
 * then has a transaction of that manager behind it.
 */
public interface TransactionManagerConnector
{
  public TransactionManager getTransactionManager();

  /**
   * The outside transaction with that id, or null when the manager does not know it.
   */
  public Transaction getTransaction( byte[] id )
    throws SystemException;

  /**
   * Whether the outside manager enlists the XA resources itself, rather than the server.
   */
  public boolean handleXAResources();

  public boolean enlistResource( Transaction transaction, XAResource resource, XAResourceIdentifier identifier )
    throws RollbackException, SystemException;
}
