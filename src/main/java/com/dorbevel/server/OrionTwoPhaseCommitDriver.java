package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIConnection;

import java.util.Properties;
import java.util.Vector;

import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Two-phase commit over the remote RMI participants and the local XA resources. A failure in phase
 * one rolls back the remote participants and the local resources and throws; failures in phase
 * two are collected and reported as false.
 */
public class OrionTwoPhaseCommitDriver implements TwoPhaseCommitProvider
{
  public static final int STATUS_ENLISTED = 1;
  public static final int STATUS_DELISTED = 2;

  public static final int STATUS_PREPARED = 3;
  public static final int STATUS_COMMITTED = 4;
  public static final int STATUS_ROLLEDBACK = 5;
  public static final int STATUS_READONLY = 5;


  public static final boolean DEBUG = System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");
  private int rmiConnectionsCount;
  private RMIConnection[] rmiConnections;
  private ThreadState threadState;
  private Vector exceptions;
  private ApplicationServerTransaction txn;
  private int status;

  public OrionTwoPhaseCommitDriver (RMIConnection[] rmiconn, int  rmiconn_count,
          ThreadState tstate, ApplicationServerTransaction appServerTxn)
  {
    // Only the first rmiconn_count entries of rmiconn are used.
    rmiConnectionsCount = rmiconn_count;
    rmiConnections = rmiconn;
    exceptions = new Vector ();
    threadState = tstate;
    this.txn = appServerTxn;
  }

  /**
   * The constructor the transaction makes the coordinator with when the application config names
   * this class in its commit-coordinator; it has no remote participants.
   */
  public OrionTwoPhaseCommitDriver ()
  {
    this (null, 0, null, null);
  }

  public void  setTransactionHandle (ApplicationServerTransaction t) { this.txn = t; }

  public void setProperties(Properties p)
  {
  }
  public boolean commit(XAResource[] resources, Xid[] xid)
          throws RollbackException,  HeuristicRollbackException
  {
    if(DEBUG) System.out.println("Into OrionTwoPhaseCommitDriver:commitTwoPhase: begin");
    boolean errorOccurred = false;
    // Mismatched arrays return false before any participant is contacted.
    if (resources.length != xid.length)
          return false;
    // The status each resource's prepare left, so that phase two and a rollback skip read-only ones.
    int[] prepared = new int[resources.length];

    status = Status.STATUS_PREPARING;

    /*
     * First, we send the prepare message to all transaction participants.
     */
    for (int i = 0; i < rmiConnectionsCount; i++)
    {
            try {
                     rmiConnections[i].transactionPrepare (txn, true);
      } catch (Throwable t) {
        addException(t);
        errorOccurred = true;
      }
    }
    if (resources != null)
    {
      for (int i=0; i < resources.length; i++)
      {
        try {
          if (!prepareResource (resources[i], xid[i]))
            errorOccurred = true;
          else
            prepared[i] = status;
        } catch (XAException e) {
          addException (e);
          errorOccurred = true;
        } catch (Throwable t) {
          addException (t);
          errorOccurred = true;
        }
      }
    }
    /*
     * If an error occurred at the first phase, we send the rollback message
     * to every participant.
     */
    if (errorOccurred)
    {
      errorOccurred = false;
      for (int i = 0; i < rmiConnectionsCount; i++)
      {
            try {
                     rmiConnections[i].transactionRollback (txn, true);
        } catch (Throwable t) {
          addException (t);
          errorOccurred = true;
        }
      }
      if (resources != null)
      {
        for (int i=0; i < resources.length; i++)
        {
          try {
            status = prepared[i];
            forgetAndRollbackResource (resources[i], xid[i]);
          } catch (XAException e) {
            addException (e);
            errorOccurred = true;
          } catch (Throwable t) {
            addException (t);
            errorOccurred = true;
          }
        }
      }
      // The thread is detached from the transaction before either exception is thrown.
      if (threadState != null)
        threadState.transaction = null;
      status = STATUS_ROLLEDBACK;

      // RollbackException when every resource rolled back cleanly, HeuristicRollbackException when
      // any rollback itself failed.
      if (!errorOccurred)
        throw new RollbackException ();
      else
        throw new HeuristicRollbackException ();
    }
    status = STATUS_PREPARED;
    /*
     * No error at the transaction Phase 1, send the Phase 2 commit message.
     */
    status = Status.STATUS_COMMITTING;
    // From here on, errors no longer cause a rollback; every remaining participant is still
    // committed, and the method returns false if any failed.
    for (int i = 0; i < rmiConnectionsCount; i++)
    {
            try {
                     rmiConnections[i].transactionCommit (txn, true);
      } catch (Throwable t) {
        addException (t);
        errorOccurred = true;
      }
    }
    if (resources != null)
    {
      for (int i=0; i < resources.length; i++)
      {
        try {
          // onePhase is false, so a failed commit leaves status unchanged.
          status = prepared[i];
          commitResource (resources[i], xid[i], false);
        } catch (XAException e) {
          addException (e);
          errorOccurred = true;
        } catch (Throwable t) {
          addException (t);
          errorOccurred = true;
        }
      }
    }
    if(DEBUG) System.out.println("Into OrionTwoPhaseCommitDriver:commitTwoPhase: end");
    if(errorOccurred) return false;
    return true;
  }

  /**
   * Any vote other than XA_OK or XA_RDONLY marks the transaction rollback-only and returns false;
   * exceptions from prepare propagate to the caller.
   */
  private boolean prepareResource (XAResource resource, Xid xid) throws XAException, SystemException, RollbackException
  {
            int response = resource.prepare (xid);
            if(txn.manager.logger!=null)
              txn.log( xid + " (" + resource + "): prepared");
      if (response != XAResource.XA_OK && response != XAResource.XA_RDONLY)
      {
              txn.setRollbackOnly ("Error preparing resource " + resource +" ("+ xid + ")", null);
              return false;
      }

      status = STATUS_PREPARED;
      // a read-only resource is treated as finished, later commit or rollback is skipped
      if (response == XAResource.XA_RDONLY)
        status = STATUS_ROLLEDBACK;
      return true;
  }

  /**
   * Does nothing once status is STATUS_ROLLEDBACK. forget is called before rollback; an
   * XAException from forget is passed over, one from rollback leaves status unchanged.
   */
  public void forgetAndRollbackResource (XAResource resource, Xid xid) throws XAException
  {
      if (status != STATUS_ROLLEDBACK)
      {
        try {
          resource.forget (xid);
        } catch (XAException e) {
          // a branch with no heuristic outcome has nothing to forget; it is still rolled back
        }
            if(txn.manager.logger!=null)
              txn.log (xid + " (" + resource + "): forgot");
        resource.rollback (xid);
        status = STATUS_ROLLEDBACK;
        if(txn!=null && txn.manager.logger!=null)
          txn.log (xid + " (" + resource + "): rolled back");
      }
  }

  /**
   * Does nothing once status is STATUS_ROLLEDBACK. A failed one-phase commit sets
   * STATUS_ROLLEDBACK before the exception is rethrown; a failed two-phase commit leaves status as
   * it was.
   */
  public void commitResource (XAResource resource, Xid xid, boolean onePhase) throws XAException
  {
      if (status != STATUS_ROLLEDBACK)
      {
        try
        {
          resource.commit (xid, onePhase);
              if(txn.manager.logger!=null)
                txn.log (xid + " (" + resource + "): commited");
            }
            catch (XAException e)
            {
                if (onePhase)
                    status = STATUS_ROLLEDBACK;
                throw e;
        }
      }
  }

  public boolean rollback(XAResource[] resources, Xid[] xids) throws SystemException
  {
    return true;
  }

  /**
   * Exceptions are appended in the order they occur and are never cleared.
   */
  public void addException (Throwable e)
  {
        exceptions.addElement (e);
  }

  /*
   * Returns the status of the transaction:
   *
   * PREPARING,
   * PREPARED,
   * COMMITTING,
   * ROLLEDBACK
   */
  public int getStatus()
  {
    return status;
  }
}
