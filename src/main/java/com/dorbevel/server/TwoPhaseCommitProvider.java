package com.dorbevel.server;

import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A coordinator that a transaction hands its prepared branches to: the application config names
 * its class and properties, and the transaction calls commit or rollback with every enlisted
 * resource and the Xid of its branch.
 */
public interface TwoPhaseCommitProvider
{
  public void setProperties( Properties properties );

  public void setTransactionHandle( ApplicationServerTransaction transaction );

  /**
   * Returns false when the branches were rolled back instead.
   */
  public boolean commit( XAResource[] resources, Xid[] xids )
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException;

  public boolean rollback( XAResource[] resources, Xid[] xids )
    throws SystemException;

  public int getStatus();
}
