/*
 * Pairs an external JTA Transaction with the server's own transaction state and chooses a mode on
 * each call. When the manager has an external connector that handles XA resources, enlistment,
 * synchronizations, commit and rollback go to the external transaction, with enlistment going
 * through the connector. Otherwise they use the inherited implementation, and commit and rollback
 * are applied to both. Status always comes from the external transaction, and rollback-only
 * marking is applied to both in either mode.
 */
package com.dorbevel.server;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class ExternalizableApplicationServerTransaction extends ApplicationServerTransaction {

  protected Transaction external;

  public ExternalizableApplicationServerTransaction(long idLong, ApplicationServerTransactionManager manager, int queueNumber, long timeout, ThreadState threadState, long serverID, byte[] id, Transaction external) throws SystemException {
    super(idLong, manager, queueNumber, timeout, threadState, serverID, id);
    this.external = external;

    // Registration as a synchronization on the external transaction happens only in connector
    // mode. A RollbackException from that registration is rethrown as a SystemException carrying
    // its text.
    if (manager.externalConnector == null || !manager.externalConnector.handleXAResources())
      return;

    try {
      external.registerSynchronization(this);
    } catch (RollbackException ex) {
      throw new SystemException("Rollback when registering Orion transaction synchronization: " + ex);
    }

  }

  public boolean enlistResource(XAResource res, XAResourceIdentifier identifier) throws RollbackException, SystemException {
    if (manager.externalConnector == null || !manager.externalConnector.handleXAResources())
      return super.enlistResource(res, identifier);

    return manager.externalConnector.enlistResource(external, res, identifier);
  }

  public boolean delistResource(XAResource res, int flag) throws SystemException {
    if (manager.externalConnector == null || !manager.externalConnector.handleXAResources())
      return super.delistResource(res, flag);

    return external.delistResource(res, flag);
  }

  public void registerSynchronization(Synchronization sync) throws RollbackException, SystemException {
    if (manager.externalConnector != null && manager.externalConnector.handleXAResources())
      external.registerSynchronization(sync);
    else
      super.registerSynchronization(sync);
  }

  /**
   * In the non-connector mode too, the inherited status is ignored.
   */
  public int getStatus() throws SystemException {
    return external.getStatus();
  }

  public void setRollbackOnly() throws SystemException {
    // The external side is marked first; if that call throws, the inherited flag is never set.
    external.setRollbackOnly();
    super.setRollbackOnly();
  }

  public void setRollbackOnly(String who, Throwable exception) throws SystemException {
    external.setRollbackOnly();
    super.setRollbackOnly(who, exception);
  }

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, RollbackException, SystemException {
    // Commit the external transaction and then the super transaction
    if (manager.externalConnector != null && manager.externalConnector.handleXAResources())
      external.commit();
    else {
      // The external transaction commits first, then the inherited one. A failure in either rolls
      // back the inherited side and rethrows the original exception. When the external commit has
      // already succeeded, the only effect of the rollback is on the inherited side.
      try {
        external.commit();
        super.commit();
      } catch (RollbackException ex) {
        super.rollback();
        throw ex;
      } catch (HeuristicMixedException ex) {
        super.rollback();
        throw ex;
      } catch (HeuristicRollbackException ex) {
        super.rollback();
        throw ex;
      } catch (SystemException ex) {
        super.rollback();
        throw ex;
      }
    }
  }

  public void rollback() throws SystemException {
    if (manager.externalConnector != null && manager.externalConnector.handleXAResources())
      external.rollback();
    else
      try {
        // The finally block makes the inherited rollback run even when the external rollback
        // throws. That exception still propagates unless the inherited rollback throws in turn.
        external.rollback();
      } finally {
        super.rollback();
      }
  }
}
