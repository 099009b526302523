/*
 * Runs one global transaction on this server. It builds a global id, keeps the enlisted XA
 * branches and the registered Synchronization callbacks in arrays that grow as needed, and drives
 * them through suspend, resume, rollback and commit. Enlisting either joins an existing branch on
 * the same resource manager or adds a new TransactionEnlistment. commit runs the before-completion
 * step and ends every branch, then picks a no-op, one-phase or two-phase path by the branch count.
 * The shared status field is checked by most entry points through checkStatus and is copied into a
 * monitoring state when ApplicationServer.DMS_GATE is set. Most methods that change state are
 * synchronized on the instance.
 */
package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OracleXAPoolConnection;
import com.dorbevel.util.ArrayUtils;
import com.dorbevel.util.LogEvent;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.xa.client.OracleXAResource;

public class ApplicationServerTransaction
  extends ApplicationServerTransactionSynchronization
  implements Transaction, UserTransaction, Synchronization
{
  public static final boolean OPTIMIZE_ONE_PHASE_COMMIT = true;
  public static final int TX_DEFAULT = 0;
  public static final int TX_REQUIRED = 1;
  public static final int TX_NOT_SUPPORTED = 2;
  public static final int TX_MANDATORY = 3;
  public static final int TX_SUPPORTS = 4;
  public static final int TX_NEVER = 5;
  public static final int TX_REQUIRES_NEW = 6;

  /**
   * Owning manager. It supplies the logger, the server ID bytes for branch qualifiers and the
   * default commit coordinator settings. It also holds the queue the transaction is removed from
   * when it completes.
   */
  protected ApplicationServerTransactionManager manager;
  protected long serverID;
  protected long simpleID;
  /**
   * Global transaction id. When the constructor builds it, it has 24 bytes: serverID and simpleID
   * low byte first, a 16-bit serial number, then the low 48 bits of the creation time in
   * milliseconds.
   */
  byte[] idBytes;
  /**
   * Branch counter, post-incremented by getNextBranchID, so the first branch of a transaction gets
   * qualifier counter 0.
   */
  private long currentBranchID;          
  /**
   * Queue index passed to manager.removeTransaction. freeResources sets it to -1 afterwards.
   */
  int queueNumber;
  /**
   * Set once callSynchronizationBeforeCompletion has run, so the beforeCompletion callbacks fire
   * at most once even when the before-completion step is reached again from commit, rollback or
   * beginFromMaster.
   */
  private boolean synchronizationBeforeCompletionCalled;
  /**
   * setRollbackMessage and setRollbackOnly(String, Throwable) set this only while it is null.
   * rollback(boolean, String) overwrites it with any non-null message.
   */
  private String rollbackMessage;
  protected int status = Status.STATUS_ACTIVE;
  /**
   * Throwables gathered by addException, each kept once by identity. The first one feeds
   * getRollbackMessage, getFirstThrowable and the rethrow in beginFromMaster.
   */
  private List exceptions;
  long start;
  /**
   * Timeout in milliseconds. setTransactionTimeout converts from seconds.
   */
  long timeout = 60000L;
  /**
   * Enlisted branches occupy slots 0 to resourceCount-1. The array starts with 2 slots and doubles
   * when full.
   */
  private TransactionEnlistment[] resources;
  /**
   * Enlistment most recently added or joined by enlistResource or reEnlistResource, compared by
   * checkCurrentResourceIsEnlisted.
   */
  private TransactionEnlistment currentResource;
  private int resourceCount;
  /**
   * Registered callbacks in slots 0 to synchronizationCount-1, in registration order, growing the
   * same way as resources.
   */
  private Synchronization[] synchronizations;
  private int synchronizationCount;
  /**
   * Connections to other servers taking part. rollback notifies each one, and the default
   * two-phase path hands them to OrionTwoPhaseCommitDriver.
   */
  private RMIConnection[] rmiConnections;
  private int rmiConnectionsCount;
  /**
   * True from suspend until resume or reEnlistAllResources clears it.
   */
  private boolean statusSuspended = false;
  /**
   * Connection to the server that created the transaction. While it is set, suspend, resume,
   * commit, rollback() and end throw IllegalStateException on this server.
   */
  private RMIConnection master;
  
  protected NounIntf txnNoun=null;
  
  protected StateIntf statusState=null;
  
  /**
   * Creates the monitoring noun once, under the manager's noun and named by the id string. It adds
   * a "created" state with a timestamp and a "state" state holding the status name, and later
   * calls return the cached noun.
   */
  protected NounIntf createDmsNoun(){
    if(txnNoun!=null) return txnNoun;
    
    txnNoun = ApplicationServer.nounFactory().create(
                      ApplicationServerTransactionManager.getDmsNoun(),
                        getIDString(),
                        "oc4j_txn");

    ApplicationServer.stateFactory().create(
                        txnNoun,
                        "created",
                        "",
                        "" ,
                        DateFormat.getInstance().format(new Date()));

    statusState  =  ApplicationServer.stateFactory().
                      create(
                        txnNoun,
                        "state",
                        "",
                        "" ,
                        getStatusName(status));
     return txnNoun;                          
  }
  
  /**
   * Pushes the current status name into statusState. The callers guard this with DMS_GATE, the
   * same flag under which the constructor creates statusState.
   */
  protected void updateDmsTxnStatus(){
   if(ApplicationServer.DMS_GATE)
      statusState.update(getStatusName(status));
  }
  
  /**
   * Clearing the field after destroy makes a second call do nothing.
   */
  protected void destroyDmsNoun(){
    if(txnNoun!=null){
      txnNoun.destroy();
      txnNoun=null;
    }
  }

  /**
   * Records identity and timing and builds the global id when none is given. It then logs the
   * start and creates the monitoring noun.
   */
  public ApplicationServerTransaction(long simpleID, ApplicationServerTransactionManager manager,
                                      int queueNumber, long timeout, ThreadState creatorState,
                                      long serverID, byte[] id)
  {
    super(creatorState);
    setTransaction(this);

    long now = System.currentTimeMillis();

    this.serverID = serverID;
    this.simpleID = simpleID;
    this.start = now;
    this.manager = manager;
    this.queueNumber = queueNumber;
    this.timeout = timeout;

    // A null id means a new id is built here. A supplied id is kept as the global id unchanged.
    if (id == null)
    {
      id = new byte[16+8];

      // Writes low byte first. The shift works on the parameter copy, so the serverID and simpleID
      // fields assigned above keep their full values. Example: serverID 0x0102 gives 0x02, 0x01
      // and six zero bytes.
      for (int i = 0; i < 8; i++)
      {
        id[i] = (byte) ((serverID & 0xFF));
        serverID >>= 8;
      }

      for (int i = 0; i < 8; i++)
      {
        id[i+8] = (byte) ((simpleID & 0xFF));
        simpleID >>= 8;
      }
      // The serial number keeps ids distinct when two transactions share serverID, simpleID and
      // millisecond. Only its low 16 bits are stored, high byte first, so values 65536 apart give
      // the same two bytes.
      int sno = ApplicationServerTransaction.getSerialNumber();
      
      id[16] = (byte) (sno >> 8);
      id[16 + 1] = (byte) (sno);

      // Stores the low 48 bits of the creation time, most significant byte first.
      id[16+2+0] = (byte) (now >> 40);
      id[16+2+1] = (byte) (now >> 32);
      id[16+2+2] = (byte) (now >> 24);
      id[16+2+3] = (byte) (now >> 16);
      id[16+2+4] = (byte) (now >> 8);
      id[16+2+5] = (byte) (now);

      idBytes = id;
    }
    else idBytes = id;

    if (manager.logger != null)
      log("started");

    this.threadState = creatorState;
    if(ApplicationServer.DMS_GATE)
        createDmsNoun();
    
    if (ApplicationServerTransactionManager.DEBUG)
      DEBUG = true;
      
  }
  
  /**
   * Counter shared by all transactions. getSerialNumber is static synchronized, so concurrent
   * constructors get distinct values, starting at 1.
   */
  private static int serialNumberCntr=0;
  protected static synchronized int getSerialNumber(){
    return ++serialNumberCntr;
  }

  /**
   * Builds the text form from the global id with an empty branch qualifier. It is rebuilt on every
   * call, including every log line.
   */
  public String getIDString()
  {
    return new ApplicationServerTransactionID(0x1234, idBytes, new byte[0]).getIDString();
  }

  public String toString()
  {
    return "[Transaction " + getIDString() + "]";
  }

  public boolean enlistResource(XAResource resource)
    throws RollbackException, SystemException
  {
    return enlistResource(resource, null);
  }

  /**
   * Returns false when the resource joins an existing branch on the same resource manager and true
   * when a new enlistment is added. checkStatus(true) runs first: it throws RollbackException for
   * a transaction marked rollback and IllegalStateException once the transaction is completed. An
   * XA or SQL error while matching or creating marks the transaction for rollback, records the
   * cause and surfaces as SystemException.
   */
  public synchronized boolean enlistResource(XAResource resource, XAResourceIdentifier id)
    throws RollbackException, SystemException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("enlistResource(resource,identifier): begin"+" "+ "Begin_Resource_Count="+resourceCount);

    checkStatus(true);

    if (resources == null)
      resources = new TransactionEnlistment[2];

    if (resource == null)
      throw new NullPointerException();

    // Linear scan. The first enlistment that isSameRM matches is reused; for Oracle resources that
    // also requires the same database user.
    for (int i = 0; i < resourceCount; i++)
    {
      try
      {
        if (isSameRM(resources[i].getXAResource(), resource))
        {
	  // An Oracle branch is first suspended on its old XAResource. The new resource then joins the
	  // branch and replaces the old one in the enlistment.
	  if (resources[i].getXAResource() instanceof OracleXAResource)
	  {
	      resources[i].leave(resources[i].getXAResource(), XAResource.TMSUSPEND);
	  }
	  resources[i].join(resource);
          resources[i].setXAResource(resource);
          
          currentResource = resources[i];
          

          if (ApplicationServerTransactionSynchronization.DEBUG)
            debug("enlistResource(resource,identifier): end-isSameRM is true"+"--End_Resource_count="+resourceCount);

          return false;
        }
      }
      catch (javax.transaction.xa.XAException e)
      {
	e.printStackTrace();
        log(ThreadState.getCurrentState().toString() + ": " + "Failed to add the resource due to error in the resource", e);
		System.out.println("Marked rollback from enlistresource");
        status = Status.STATUS_MARKED_ROLLBACK;
        if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
        addException(e);

        throw new SystemException("Failed to add the resource due to error in the resource: " + e.getMessage());
      }
      catch (java.sql.SQLException e)
      {
        log(ThreadState.getCurrentState().toString() + ": " + "Failed to add the resource due to error in the resource", e);
		System.out.println("Marked rollback from enlistresource");
        status = Status.STATUS_MARKED_ROLLBACK;
	if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
        addException(e);
        throw new SystemException("Failed to add the resource due to error in the resource");
      }

    }

    // Grows by doubling before inserting. With 2 slots filled, the third enlistment moves
    // everything into a 4-slot array.
    if (resourceCount >= resources.length)
    {
      TransactionEnlistment[] newResources = resources;

      resources = new TransactionEnlistment[newResources.length * 2];

      System.arraycopy(newResources, 0, resources, 0, newResources.length);
    }

    try
    {
      if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("enlistResource(resource, identifier): Creating a new Transaction Enlistment Object");

      // If the enlistment constructor throws XAException, resourceCount is not incremented and no
      // slot is used.
      TransactionEnlistment enlistment = new TransactionEnlistment(this, resource, id);

      resources[resourceCount++] = enlistment;
      currentResource = enlistment;
    }
    catch (XAException e)
    {
      log(ThreadState.getCurrentState().toString() + ": " + "Failed to add the resource due to error in the resource", e);
	  System.out.println("Marked rollback from enlistresource");
      status = Status.STATUS_MARKED_ROLLBACK;
      if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
      addException(e);
      throw new SystemException("Failed to add the resource due to error in the resource");
    }

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("enlistResource(resource, identifier): end--End_Resource_Count="+resourceCount);

    return true;
  }

  /**
   * Uses the same matching as enlistResource but never adds a branch. It returns true after
   * joining an existing branch and false when no enlisted resource matches. A resources array that
   * was never allocated is reported as SystemException.
   */
  public synchronized boolean reEnlistResource(XAResource resource)
    throws RollbackException, SystemException
  {
     if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("reEnlistResource(resource): begin"+"--Begin_Resource_Count="+resourceCount);

     checkStatus(true);

    if (resources == null)
      throw new SystemException("Internal error: relisting non enlisted resources");

    if (resource == null)
      throw new NullPointerException();

    for (int i = 0; i < resourceCount; i++)
    {
      try
      {
        if (isSameRM(resources[i].getXAResource(), resource))
        {
          if (ApplicationServerTransactionSynchronization.DEBUG)
          debug("reEnlistResource(resource):: isSameRM is true");

	  if (resources[i].getXAResource() instanceof OracleXAResource)
	  {
            if (ApplicationServerTransactionSynchronization.DEBUG)
                debug("reEnlistResource(resource):: resource is an instanceof OracleXAResource");
	    resources[i].leave(resources[i].getXAResource(), XAResource.TMSUSPEND);
	  }
          resources[i].join(resource);
          resources[i].setXAResource(resource);
          currentResource = resources[i];

          return true;
        }
      }
      catch (javax.transaction.xa.XAException e)
      {
        log(ThreadState.getCurrentState().toString() + ": " + "Failed to add the resource due to error in the resource", e); 
        System.out.println("Marked rollback from reenlistresource");

        status = Status.STATUS_MARKED_ROLLBACK;
        if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
        addException(e);

        throw new SystemException("Failed to add the resource due to error in the resource");
      }
      catch (java.sql.SQLException e)
      {
        log(ThreadState.getCurrentState().toString() + ": " + "Failed to add the resource due to error in the resource", e);
        System.out.println("Marked rollback from reenlistresource");

        status = Status.STATUS_MARKED_ROLLBACK;
        if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
        addException(e);

        throw new SystemException("Failed to add the resource due to error in the resource");
      }
      finally
      {
        if (ApplicationServerTransactionSynchronization.DEBUG)
          debug("reEnlistResource(resource): end--End_Resource_Count="+resourceCount);
       }
    }

     if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("reEnlistResource(resource): end--End_Resource_Count="+resourceCount);

     return false;
  }

  /**
   * Joins every enlisted branch again through its stored resource, then clears the suspended flag.
   * The first XAException marks rollback and ends the loop, which leaves the flag set and later
   * branches unjoined.
   */
  public synchronized boolean reEnlistAllResources()
    throws RollbackException, SystemException
  {
     if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("reEnlistAllResources(): begin Begin_Reource_Count="+resourceCount);

     try
     {
        checkStatus(true);

        if (resources == null)
          throw new SystemException("Internal error: relisting non enlisted resources");

        for (int i = 0; i < resourceCount; i++)
        {
          try
          {
            resources[i].join();
          }
          catch (javax.transaction.xa.XAException e)
          {
            log("ReEnlistAllResources: " + "Failed to add the resource due to error in the resource", e);
            System.out.println("Marked rollback from reenlistresource");

            status = Status.STATUS_MARKED_ROLLBACK;
            if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
            addException(e);

            throw new SystemException("Failed to add the resource due to error in the resource");
          }
        }

        statusSuspended = false;


        return true;
      }
      finally
      {
        if (ApplicationServerTransactionSynchronization.DEBUG)
          debug("reEnlistAllResources(): end"+" "+"End_Reource_Count="+resourceCount);
      }
  }

  /**
   * Suspends every branch with TMSUSPEND and sets the suspended flag. checkStatus runs first, so a
   * rollback-marked transaction surfaces as a SystemException wrapping the RollbackException, and
   * a completed one as IllegalStateException.
   */
  void suspend()
    throws SystemException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
    debug("suspend(): begin--transaction="+this);

    try
    {
      checkStatus(true);
    }
    catch (RollbackException e)
    {
      throw new SystemException("RollbackException: " + e);
    }

    if (master != null)
     throw new IllegalStateException("A transaction can only be suspended from the server that created it");

    ThreadState current = this.threadState;

    if (manager.logger != null)
      log("suspend attempt");

    // checkStatus also lets PREPARING through, so this narrower test rejects it.
    if (status != Status.STATUS_ACTIVE)
     throw new SystemException("Cannot suspend non-active transaction");

    // leaveResources marks rollback on an XA failure instead of throwing, so the suspended flag is
    // still set afterwards.
    leaveResources();

    setStatusSuspended();

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("suspend(): end--transaction="+this);
  }

  /**
   * Moves ownership to the calling thread, resumes each branch and clears the suspended flag
   * before handleResume runs. The suspended flag must be set here, and resumeResources checks it
   * again.
   */
  void resume()
    throws SystemException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("resume(): begin--transaction="+this);

    ThreadState current;

    if (!statusSuspended)
      throw new SystemException("Cannot resume transaction that is not suspended");

    if (master != null)
      throw new IllegalStateException("A transaction can only be resumed from the server that created it");

    current = this.threadState;

    if (manager.logger != null)
      log("resume attempt");

    // The thread state is switched before the branches resume, so a later rollback clears the
    // transaction on the resuming thread's state.
    super.threadState = ThreadState.getCurrentState() ;

    resumeResources();

    statusSuspended = false;

    handleResume();

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("resume(): end--transaction="+this);
  }


  public void setStatusSuspended()
  {
     statusSuspended = true;
  }

  public boolean isStatusSuspended()
  {
     return statusSuspended;
  }

  /**
   * The XA check alone is not enough for Oracle here. Two connections to one database under
   * different users count as different resource managers, so each keeps its own branch. r2 is cast
   * to OracleXAResource whenever r1 is one and the XA check passed.
   */
  private boolean isSameRM(XAResource r1, XAResource r2)
    throws XAException, SQLException
  {
    if (!r1.isSameRM(r2))
    {
      return false;
    }


    if (r1 instanceof OracleXAResource)
    {
      OracleConnection c1 = (OracleConnection) ((OracleXAResource) r1).getConnection();
      OracleConnection c2 = (OracleConnection) ((OracleXAResource) r2).getConnection();

      if (!c1.getUserName().equals(c2.getUserName()))
        return false;
    }



    return true;
  }

  /**
   * Lets ACTIVE and PREPARING pass. MARKED_ROLLBACK throws RollbackException carrying
   * getRollbackMessage when okRollback is true and passes silently when it is false, as
   * addRMIConnection uses it. Any other status throws IllegalStateException. Example: a committed
   * transaction with no rollback message gives "Transaction expired (Committed)".
   */
  protected void checkStatus(boolean okRollback)
    throws RollbackException
  {
    if ((status != Status.STATUS_ACTIVE) && (status != Status.STATUS_PREPARING))
    {
      if (status == Status.STATUS_MARKED_ROLLBACK)
      {
        if (okRollback)
        {
          if (getRollbackMessage() != null)
            throw new RollbackException("The transaction has been marked for " +
                                        "rollback (" + getRollbackMessage() + ")");
          else
            throw new RollbackException("The transaction has been marked for " +
                                        "rollback (no reason given)");
        }
      }
      else
      {
        if (rollbackMessage != null)
          throw new IllegalStateException("Transaction expired: " + rollbackMessage);
        else
          throw new IllegalStateException("Transaction expired (" + getStatusName(status) + ")");
      }
    }
  }

  /**
   * Ignores the transaction itself and any callback equal to one already registered. Callbacks are
   * kept in registration order, which is the order in which beforeCompletion and afterCompletion
   * reach them.
   */
  public synchronized void registerSynchronization(Synchronization sync)
    throws RollbackException, SystemException
  {
    if (sync == this)
      return;

    if (sync == null)
      throw new NullPointerException("synchronization was null");

    // Goes through debug(String, Object), which writes only when the manager has a logger.
    if (manager.logger != null)
      debug("added synchronization ", sync);

    checkStatus(true);

    if (synchronizations == null)
      synchronizations = new Synchronization[2];

    for (int i = 0; i < synchronizationCount; i++)
    {
      if (synchronizations[i].equals(sync))
        return;
    }

    if (synchronizationCount >= synchronizations.length)
    {
      Synchronization[] newSynchronizations = synchronizations;

      synchronizations = new Synchronization[newSynchronizations.length * 2];

      System.arraycopy(newSynchronizations, 0, synchronizations, 0, newSynchronizations.length);
    }

    synchronizations[synchronizationCount++] = sync;
  }

  /**
   * Only an ACTIVE transaction moves to MARKED_ROLLBACK. In any other status this method only
   * logs.
   */
  public synchronized void setRollbackOnly()
    throws SystemException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("Setrollbackonly(): begin--transaction="+this);

    if (manager.logger != null)
      log("setRollbackOnly");

    if (status == Status.STATUS_ACTIVE)
    {
      status = Status.STATUS_MARKED_ROLLBACK;
      if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
    }

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("Setrollbackonly(): end");
  }

  /**
   * Makes the same move as setRollbackOnly(), and also keeps the first message and records the
   * cause. Both are stored only when the status was ACTIVE, so later calls on a marked transaction
   * add nothing.
   */
  public synchronized void setRollbackOnly(String message, Throwable t)
    throws SystemException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
     debug("setRollbackOnly(message, Throwable_Obj): begin");

    if (ApplicationServerTransactionSynchronization.DEBUG)
     debug("setRollbackOnly(message, Throwable_Obj): begin--transaction="+this);

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("setRollbackOnly(message, Throwable_Obj): begin--message="+ message);

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("setRollbackOnly(message, Throwable_Obj): begin--Throwable_Obj="+ t);

    if (manager.logger != null)
      log("setRollbackOnly: " + message);

    if (status == Status.STATUS_ACTIVE)
    {
      if (rollbackMessage == null)
        rollbackMessage = message;

      if (t != null)
        addException(t);

      status = Status.STATUS_MARKED_ROLLBACK;
      if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
    }

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("setRollbackOnly(message, Throwable_Obj): end");
  }

  /**
   * Only the creating server may roll back through this entry point. It rolls back the local
   * branches and tells the participants to do the same.
   */
  public void rollback()
    throws SystemException
  {
    if (master != null)
      throw new IllegalStateException("A transaction can only be rolled back by the server that created it");

    rollback(true, null);
  }

  /**
   * Returns at once if the transaction is already rolled back. Otherwise it runs the
   * before-completion step, ends every branch, notifies each RMI connection and then rolls back
   * each branch, recording failures so every branch is attempted. The finally block delivers
   * afterCompletion and removes the transaction from its queue even when the status check throws.
   */
  public synchronized void rollback(boolean rollbackLocal, String message)
    throws SystemException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
    {
      debug("rollback(sessionCheck, rollbackMessage): begin");
      debug("rollback(sessionCheck, rollbackMessage): begin--transaction="+this);
      debug("rollback(sessionCheck, rollbackMessage): begin--sessionCheck="+rollbackLocal);
      debug("rollback(sessionCheck, rollbackMessage): begin--rollbackMessage="+message);
    }

    if (status == Status.STATUS_ROLLEDBACK)
    {
      if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("rollback(sessionCheck, rollbackMessage): end--status=" + getStatusName(status));

      return;
    }

    try
    {
      beforeCompletion(false);

      if (message != null)
        rollbackMessage = message;
      if (manager.logger != null)
        log("rolling back");

      endResources(true); // Let the drivers know about the rollback

      // Errors from participants are recorded but never stop the local rollback.
      for (int i = 0; i < rmiConnectionsCount; i++)
      {
        try
        {
          rmiConnections[i].transactionRollback(this, rollbackLocal);
        }
        catch (Throwable t)
        {
          addException(t);
        }
      }

      // This check comes after participants are notified and branches ended, so those steps happen
      // even for a status that makes this throw.
      if ((status != Status.STATUS_ACTIVE) && (status != Status.STATUS_MARKED_ROLLBACK))
        throw new IllegalStateException("Not active or marked for rollback");


      status = Status.STATUS_ROLLING_BACK;
      if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();


      Throwable lastFailure = null;
      Application current = null;

      for (int i = 0; i < resourceCount; i++)
      {
        try
        {
          resources[i].rollback();
        }
        catch (XAException e)
        {
          addException(e);
          lastFailure = e;
        }
        catch (Throwable t)
        {
          addException(t);
          lastFailure = t;
        }
      }

      // Detaches the transaction from its thread state before marking it rolled back.
      threadState.transaction = null;
      status = Status.STATUS_ROLLEDBACK;
      if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();


      // Only the last failure's class and message reach the caller. Earlier ones stay in the
      // exception list.
      if (lastFailure != null)
      {
		  log("Error in resource driver", lastFailure);
          throw new SystemException(lastFailure.getClass().getName() + ": " + lastFailure.getMessage());
      }
    }
    finally
    {
      afterCompletion(status);
      manager.removeTransaction(queueNumber, simpleID);

      if (ApplicationServerTransactionSynchronization.DEBUG)
         debug("rollback(sessionCheck, rollbackMessage): end");
    }
  }

  /**
   * A rollback-marked transaction is rolled back and reported as RollbackException. This is
   * checked both before and after the beforeCompletion callbacks, since a callback may mark it.
   * After all branches are ended, the count picks the path: 0 sets COMMITTED without contacting a
   * resource, 1 uses one-phase commit, and 2 or more use two-phase commit.
   */
  public synchronized void commit()
    throws RollbackException, SystemException, HeuristicRollbackException,
           HeuristicMixedException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
       debug("commit(): begin--transaction="+this);

    if (master != null)
      throw new IllegalStateException("A transaction can only be committed from the server " +
                                      "that created it");

    ThreadState current = this.threadState ;

    if (manager.logger != null)
      log("commit attempt");

    // This path leaves through rollback's own cleanup and does not reach the freeResources call
    // below.
    if (status == Status.STATUS_MARKED_ROLLBACK)
    {
      rollback(true, null);
      throw new RollbackException();
    }

    checkStatus(true);

    try
    {
      beforeCompletion(true);

      // Inside the try block, so both rollback's cleanup and freeResources run on this path.
      if (status == Status.STATUS_MARKED_ROLLBACK)
      {
        rollback(true, null);
        throw new RollbackException(rollbackMessage);
      }

      // endResources records an XA failure through setRollbackOnly rather than throwing, so the
      // commit path continues after it.
      endResources(true);

      switch (resourceCount)
      {
      case 0:
        status = Status.STATUS_COMMITTED;
        break;

      case 1:
        singlePhaseCommit();
        break;

      default:
        twoPhaseCommit();
        break;
      }
    }
    finally
    {
      // Runs on success and on every failure inside the try, delivering afterCompletion with
      // whatever status was reached.
      freeResources();
      if (ApplicationServerTransactionSynchronization.DEBUG)
         debug("commit(): end");
    }
  }

  /**
   * Goes straight to two-phase commit with no status check, no callbacks and no ending of
   * branches, then frees resources.
   */
  public synchronized void commitLocal()
    throws RollbackException, SystemException, HeuristicRollbackException,
           HeuristicMixedException
  {

    try
    {
      twoPhaseCommit();
    }
    finally
    {
      freeResources();
    }
  }

  /**
   * Commits the only branch with the one-phase flag. If that fails, the branch is forgotten and
   * rolled back. A clean rollback gives RollbackException, and a second failure gives
   * HeuristicRollbackException. Either way the status ends as ROLLEDBACK and the thread state is
   * detached.
   */
  public synchronized void singlePhaseCommit()
    throws RollbackException, SystemException, HeuristicRollbackException,
           HeuristicMixedException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("singlePhaseCommit(): begin");

    status = Status.STATUS_COMMITTING;
    if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();
    boolean error = false;

    try
    {
      resources[0].commit(true);
    }
    catch (XAException e)
    {
      addException(e);
      error = true;
    }
    catch (Throwable t)
    {
      addException(t);
      error = true;
    }

    try
    {
      if (error)
      {
        // Reused to track whether the forget-and-rollback attempt failed.
        error = false;

        try
        {
          resources[0].forgetAndRollback();
        }
        catch (XAException e)
        {
          addException(e);
          error = true;
        }
        catch (Throwable t)
        {
          addException(t);
          error = true;
        }

        if (threadState != null)
          threadState.transaction = null;

        status = Status.STATUS_ROLLEDBACK;
        if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();

        if (!error)
          throw new RollbackException();
        else
          throw new HeuristicRollbackException();
      }

      status = Status.STATUS_COMMITTED;
         if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();

    }
    finally
    {
       if (ApplicationServerTransactionSynchronization.DEBUG)
           debug("singlePhaseCommit(): end");

    }
  }

  /**
   * Gathers each branch's XAResource and Xid into parallel arrays and hands them to a commit
   * driver. The driver is OrionTwoPhaseCommitDriver unless every branch is an Oracle type; then
   * the class named by twopc_className is loaded instead. Any driver failure triggers
   * errorRollback on all branches, and a failure of that rollback turns the error into
   * HeuristicRollbackException.
   */
  public synchronized void twoPhaseCommit()
    throws RollbackException, SystemException, HeuristicRollbackException,
           HeuristicMixedException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
    debug("twoPhaseCommit(): begin");

    status = Status.STATUS_COMMITTING;

   if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();

    boolean okOracle2PhaseCommit = resourceCount > 0;

    XAResource[] xares = new XAResource[resourceCount];
    Xid[] ids = new Xid[resourceCount];

    for (int i = 0; i < resourceCount; i++)
    {
      xares[i] = resources[i].getXAResource();
      ids[i] = resources[i].getXid();

      // The configured coordinator is used only when there are branches and every one is an
      // OracleXAResource or an OracleXAPoolConnection. A single other resource switches the commit to
      // OrionTwoPhaseCommitDriver, which also drives the RMI connections.
      if (!(xares[i] instanceof OracleXAResource) && !(xares[i] instanceof OracleXAPoolConnection))
      {
        okOracle2PhaseCommit = false;
      }
    }

    TwoPhaseCommitProvider commitDriver;

    if (!okOracle2PhaseCommit)
    {
      if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("twoPhaseCommit()--OrionCommitDriver");

      commitDriver = new OrionTwoPhaseCommitDriver(rmiConnections, rmiConnectionsCount, this.threadState, this);

    }
    else
    {
        Object twopc_className=null;
        Object twopc_properties=null;

        
        // Both names are looked up in the calling thread's application context. Naming errors are
        // swallowed so the manager defaults can apply.
        try{
          twopc_className = this.threadState.getCurrentState().getContextContainer().getApplication().getContext().lookup("twopc_className");
          twopc_properties = this.threadState.getCurrentState().getContextContainer().getApplication().getContext().lookup("twopc_properties");
        }catch(NameNotFoundException e){
        }catch(NamingException e){
        }
        
        // The properties follow the class name: when the context has no class name, both values
        // come from the manager, even if the context had properties.
        if( (twopc_className == null))
        {
           if (ApplicationServerTransactionSynchronization.DEBUG)
           debug("twoPhaseCommit()--twopc_className=null, Context.lookup in commit = null");
           twopc_className=manager.get2pc_className();
           twopc_properties=manager.get2pc_properties();
        }

      // With no coordinator configured anywhere, every branch is rolled back, and the exception
      // type depends on whether that rollback failed.
      if (twopc_className == null)
      {
        System.out.println("commit()--Cannot do twoPhaseCommit: no commit co-ordinator specified in global application.xml");
        if(errorRollback("No CommitCoordinator found in global application.xml"))
          throw new javax.transaction.HeuristicRollbackException("No CommitCoordinator found in global application.xml: error during rollback also");
        else
          throw new RollbackException("Cannot do twoPhaseCommit: no commit co-ordinator specified in global application.xml");
      }
      else
      {
        try
        {
          if (ApplicationServerTransactionSynchronization.DEBUG)
             debug("twoPhaseCommit(): CommitDriver is "+twopc_className);

          // Loaded and initialised through this class's loader, and created with a no-argument
          // constructor. The settings must be a String class name and a Properties object or null,
          // or the casts throw ClassCastException.
          Class driverClass = Class.forName((String) twopc_className, true, this.getClass().getClassLoader());
          commitDriver = (TwoPhaseCommitProvider) driverClass.newInstance();
          commitDriver.setProperties((Properties) twopc_properties);
          commitDriver.setTransactionHandle(this);
        }
        catch (ClassNotFoundException e)
        {
          if(errorRollback("No CommitCoordinator found in global application.xml"))
            throw new HeuristicRollbackException("No CommitCoordinator found in global application.xml: error during rollback also");
          else
            throw new SystemException("Class for commit co-ordinator not found: " + twopc_className);
        }
        catch (InstantiationException e)
        {
          if(errorRollback("No CommitCoordinator found in global application.xml: error during rollback also"))
            throw new HeuristicRollbackException("No CommitCoordinator found in global application.xml");
          else
            throw new SystemException("Instantiation error for commit co-ordinator : " + twopc_className);
        }
        catch (IllegalAccessException e)
        {
            throw new SystemException("Illegal access for commit co-ordinator : " + twopc_className);
        }
      }
    }

    try
    {
      // A false return means the driver failed without throwing, so the branches are rolled back
      // before the failure is reported.
      if (!commitDriver.commit(xares, ids))
      {
         if(errorRollback("TwoPhase Commit failed"))
           throw new HeuristicRollbackException("Commit failed and even rollback also failed");
        else
          throw new SystemException("Two phase Commit failed ");
      }
    }
    catch (RollbackException e)
    {
      if(errorRollback(e.getMessage()))
         throw new HeuristicRollbackException(e.getMessage());
      else
         throw new RollbackException(e.getMessage());
    }
    catch (HeuristicMixedException e)
    {
      if(errorRollback(e.getMessage()))
         throw new HeuristicRollbackException(e.getMessage());
      else
         throw new HeuristicMixedException(e.getMessage());
    }
    catch(HeuristicRollbackException e)
    {
      errorRollback(e.getMessage());
      throw e;
    }
    catch (SystemException e)
    {
       if(errorRollback(e.getMessage()))
         throw new HeuristicRollbackException(e.getMessage());
      else
         throw new SystemException(e.getMessage());
    }

    // Reached only when the driver returned true.
    status = Status.STATUS_COMMITTED;

    if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();


    if (manager.logger != null)
      log("commit succeeded");

    if (ApplicationServerTransactionSynchronization.DEBUG)
     debug("twoPhaseCommit(): end");
  }


  /**
   * Records msg unless a rollback message already exists, then rolls back every branch without
   * stopping on a failure and sets ROLLEDBACK. It returns true if any branch failed, which callers
   * use to choose between a heuristic and a plain exception.
   */
  private boolean errorRollback(String msg)
       throws RollbackException, SystemException,
              HeuristicRollbackException, HeuristicMixedException
   {
    if (ApplicationServerTransactionSynchronization.DEBUG)
     debug("errorRollback(msg): begin");

    if (ApplicationServerTransactionSynchronization.DEBUG)
     debug("errorRollback(msg): begin--msg="+msg);

     setRollbackMessage(msg);

     boolean error = false;
     for (int i = 0; i < resourceCount; i++)
     {
        try
        {
          resources[i].rollback();
        }
        catch (XAException e)
        {
          System.out.println("XAException in errorRollback "+ e.getMessage());
          addException(e);
          error = true;
        }
        catch (Throwable t)
        {
          addException(t);
          error = true;
        }
     }

     status = Status.STATUS_ROLLEDBACK;
    if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();

     if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("errorRollback(msg): end");

     return error;
  }
 

  /**
   * Same as errorRollback except each branch is forgotten before it is rolled back. Returns true
   * if any branch failed.
   */
  private boolean errorForgetRollback(String msg)
       throws RollbackException, SystemException,
              HeuristicRollbackException, HeuristicMixedException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("errorForgetRollback("+msg+"): begin");


     setRollbackMessage(msg);
     boolean error = false;
     for (int i = 0; i < resourceCount; i++)
     {
        try
        {
          resources[i].forgetAndRollback();
        }
        catch (XAException e)
        {
          System.out.println("XAException in errorForgetRollback "+e.getMessage());
          addException(e);
          error = true;
        }
        catch (Throwable t)
        {
          System.out.println("Throwable t in errorForgetRollback ");
          addException(t);
          error = true;
        }
    }

    status = Status.STATUS_ROLLEDBACK;
   if(ApplicationServer.DMS_GATE)
              updateDmsTxnStatus();

    if (ApplicationServerTransactionSynchronization.DEBUG)
     debug("errorForgetRollback(msg): end");

    return error;
  }

  /**
   * Completes the transaction either way and reports whether it committed. It returns false after
   * rolling back a marked transaction, or when commit throws anything other than SystemException,
   * which is recorded and rethrown.
   */
  public synchronized boolean end()
    throws SystemException
  {
    if (master != null)
      throw new IllegalStateException("A transaction can only be ended from the server that "
                                      + "created it");

    if (status == Status.STATUS_MARKED_ROLLBACK)
    {
      rollback(true, null);
      return false;
    }

    try
    {
      commit();
      return true;
    }
    catch (SystemException e)
    {
      addException(e);
      throw e;
    }
    catch (Throwable t)
    {
      addException(t);
      return false;
    }
  }

  public int getStatus()
    throws SystemException
  {
    return status;
  }

  /**
   * Compares the full global id arrays with ArrayUtils.compare, together with the creator server
   * IDs.
   */
  public boolean equals(Object object)
  {
    if (!(object instanceof ApplicationServerTransaction))
      return false;

    ApplicationServerTransaction transaction = (ApplicationServerTransaction) object;

    return (ArrayUtils.compare(idBytes, 0, idBytes.length,
                               transaction.idBytes, 0, transaction.idBytes.length) &&
            (serverID == transaction.serverID));
  }

  /**
   * Arrays.equals compares lengths and then each byte, and treats two null arrays as equal.
   */
  public boolean equals(long serverID, byte[] idBytes)
  {
    return ((this.serverID == serverID) && Arrays.equals(idBytes, this.idBytes));
  }

  /**
   * Stored in milliseconds: 30 seconds becomes 30000. The int multiplication overflows above about
   * 2.1 million seconds.
   */
  public void setTransactionTimeout(int seconds)
  {
    timeout = seconds * 1000;
  }

  /**
   * Returns the stored milliseconds: after setTransactionTimeout(30) this gives 30000.
   */
  public int getTransactionTimeout()
  {
    return (int) timeout;
  }

  /**
   * Does nothing. The status is already ACTIVE from construction.
   */
  public void begin()
  {
  }

  /**
   * Finds the first enlistment on the same resource manager using only the XA check, with no user
   * comparison. It ends the given resource's association with the given flag and returns true. An
   * XAException on one entry marks rollback and the scan moves on; false means no entry matched.
   */
  public synchronized boolean delistResource(XAResource resource, int flag)
    throws SystemException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG) {
       debug("delistResource(resource, mode): begin");
       debug("delistResource(resource, mode): begin--Begin_Resource_Count = " +
        resourceCount);
       debug("delistResource(resource, mode): begin--mode = " + flag);
    }
    if (resources != null)
    {
      for (int i = 0; i < resourceCount; i++)
      {
        if (resources[i] != null)
        {
          try
          {
            if (resources[i].getXAResource().isSameRM(resource))
            {
              resources[i].leave(resource, flag);
              return true;
            }
          }
          catch (XAException e)
          {
            if (ApplicationServerTransactionSynchronization.DEBUG) {
               System.out.println("mode is " + flag);

               e.printStackTrace(System.out);
            }

            setRollbackOnly("Error delisting resource: " + e, e);
          }
        finally
        {
          if (ApplicationServerTransactionSynchronization.DEBUG)
              debug("delistResource(resource,mode): end--End_Resource_Count="+resourceCount);
        }
       }
      }
    }
    if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("delistResource(resource,mode): end--End_Resource_Count="+resourceCount);

    return false;
  }


  /**
   * Uses checkStatus with okRollback false, so a rollback-marked transaction still accepts
   * connections while a completed one throws IllegalStateException. Duplicates are found by
   * identity over the whole array, and true means the connection was added.
   */
  public boolean addRMIConnection(RMIConnection connection)
    throws RollbackException
  {
    checkStatus(false);

    if (rmiConnections != null)
    {
      for (int i = 0; i < rmiConnections.length; i++)
      {
        if (connection == rmiConnections[i])
          return false;
      }
    }
    else
      rmiConnections = new RMIConnection[2];

    if (rmiConnectionsCount >= rmiConnections.length)
    {
      RMIConnection[] newRMIConnections = rmiConnections;

      rmiConnections = new RMIConnection[newRMIConnections.length * 2];

      System.arraycopy(newRMIConnections, 0, rmiConnections, 0, newRMIConnections.length);
    }

    rmiConnections[rmiConnectionsCount++] = connection;

    return true;
  }

  /**
   * Server ID the constructor received.
   */
  public long getCreatorID()
  {
    return serverID;
  }

  /**
   * Prefers the recorded message, then "Error in transaction: " followed by the first recorded
   * throwable, and otherwise null.
   */
  public String getRollbackMessage()
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("getRollbackMessage(): begin");

    if (rollbackMessage != null){
      if (ApplicationServerTransactionSynchronization.DEBUG) debug("getRollbackMessage(): end--returning "+rollbackMessage);
      return rollbackMessage;
    }
    else if ((exceptions != null) && !exceptions.isEmpty()){
      if (ApplicationServerTransactionSynchronization.DEBUG) debug("getRollbackMessage(): end--"+"returning "+"Error in transaction: " +
                          exceptions.get(0));
      return "Error in transaction: " + exceptions.get(0);
    }

    if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("getRollbackMessage(): end--"+"returning null");

    return null;
  }

  /**
   * First recorded throwable, or null if none has been recorded.
   */
  public Throwable getFirstThrowable()
  {
    if ((exceptions != null) && !exceptions.isEmpty())
      return (Throwable) exceptions.get(0);
    else
      return null;
  }

  /**
   * Builds a 16-byte branch qualifier from the manager's first 8 server ID bytes and the branch
   * counter, most significant byte first. Example: the third call uses counter 2, so byte 15 is
   * 0x02 and bytes 8 to 14 are zero. serverIDBytes must hold at least 8 bytes.
   */
  protected byte[] getNextBranchID()
  {
    byte[] i = new byte[16];

    for (int j = 0; j < 8; j++)
      i[j] = manager.serverIDBytes[j];

    long branchCounter = currentBranchID++;

    i[8] = (byte) (branchCounter >> 56);
    i[8 + 1] = (byte) (branchCounter >> 48);
    i[8 + 2] = (byte) (branchCounter >> 40);
    i[8 + 3] = (byte) (branchCounter >> 32);
    i[8 + 4] = (byte) (branchCounter >> 24);
    i[8 + 5] = (byte) (branchCounter >> 16);
    i[8 + 6] = (byte) (branchCounter >> 8);
    i[8 + 7] = (byte) (branchCounter);

    return i;
  }

  /**
   * Each call gives a new branch Xid under the same global id.
   */
  protected Xid getNextXid()
  {
    return new ApplicationServerTransactionID(0x1234, idBytes, getNextBranchID());
  }

  /**
   * Duplicates by identity, not equals, are dropped. A throwable reported by several paths is kept
   * once, in order of first report.
   */
  public void addException(Throwable t)
  {
    if (exceptions != null)
    {
      for (int i = 0; i < exceptions.size(); i++)
      {
        if (exceptions.get(i) == t)
          return;
      }
    }
    else
      exceptions = new ArrayList();

    exceptions.add(t);
  }

  /**
   * With sessionKey false, an active transaction is marked for rollback first. It then runs the
   * before-completion step and rethrows the first recorded throwable, if any. Example: sessionKey
   * true with status ACTIVE and no errors returns true.
   */
  public boolean beginFromMaster(boolean sessionKey)
    throws Throwable
  {
    if (!sessionKey && (status == Status.STATUS_ACTIVE))
	{
    	System.out.println("Marked rollback from beginfromMaster");
    	status = Status.STATUS_MARKED_ROLLBACK;
    	if(ApplicationServer.DMS_GATE)
            updateDmsTxnStatus();
	}

    beforeCompletion(sessionKey);

    if ((exceptions != null) && !exceptions.isEmpty())
      throw (Throwable) exceptions.get(0);

    return sessionKey && (status != Status.STATUS_MARKED_ROLLBACK);
  }

  /**
   * Skipped while PREPARING. A failing callback is logged and swallowed here, since
   * callSynchronizationBeforeCompletion has already recorded it, and the superclass hook runs
   * afterwards.
   */
  protected void beforeCompletion(boolean sessionKey)
  {
    if (status == Status.STATUS_PREPARING)
      return;

    if (synchronizationCount > 0)
    {
      try
      {
        callSynchronizationBeforeCompletion();
      }
      catch (Throwable t)
      {
        log("Error in Synchronization.beforeCompletion()", t);
      }
    }

    super.beforeCompletion();
  }

  /**
   * Ends each branch. An XA failure marks rollback with the branch's resource and Xid in the
   * message, and the loop continues so every branch gets ended.
   */
  protected void endResources(boolean responseRequired)
  {
    for (int i = 0; i < resourceCount; i++)
    {
      try
      {
        resources[i].end(responseRequired);
      }
      catch (XAException e)
      {
        try
        {
          setRollbackOnly("Error ending resource TX for " + resources[i].getXAResource() + " (" +
                          resources[i].getXid() + "): " + e, e);
        }
        catch (SystemException se)
        {
          // not actually thrown by setRollbackOnly
          addException(se);
        }
      }
    }
  }

  /**
   * Suspends each branch with TMSUSPEND. A failure marks rollback but does not stop the loop.
   */
  protected void leaveResources()
    throws SystemException
  {
    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("leaveResources:"+" "+ "begin ");

    for (int i = 0; i < resourceCount; i++)
    {
      try
      {
        resources[i].leave(XAResource.TMSUSPEND);
      }
      catch (XAException e)
      {
        try
        {
          setRollbackOnly("Error suspending resource TX for " + resources[i].getXAResource() + " (" +
                          resources[i].getXid() + "): " + e, e);
        }
        catch (SystemException se)
        {
          // not actually thrown by setRollbackOnly
          addException(se);
        }
      }
    }

     if (ApplicationServerTransactionSynchronization.DEBUG)
          debug("leaveResources: end");
  }


  /**
   * Resumes each branch. A failure marks rollback and the loop continues, so the caller still
   * clears the suspended flag.
   */
  protected void resumeResources()
    throws SystemException
  {
     if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("resumeResources: begin ");

    if (!statusSuspended)
      throw new SystemException("transaction was not suspended properly");

    for (int i = 0; i < resourceCount; i++)
    {
      try
      {
        resources[i].resume();
      }
      catch (XAException e)
      {
        try
        {
          setRollbackOnly("Error resuming resource TX for " + resources[i].getXAResource() + " (" +
                          resources[i].getXid() + "): " + e, e);
        }
        catch (SystemException se)
        {
          // not actually thrown by setRollbackOnly
          addException(se);
        }
      }
    }

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("resumeResources: end  ");


  }

  /**
   * Removes the transaction from its queue and delivers afterCompletion(status) to each callback
   * in order, logging failures. It then calls the superclass cleanup and, under DMS_GATE, counts
   * the outcome and drops the monitoring noun. Every status other than ROLLEDBACK is counted as
   * committed.
   */
  public void freeResources()
  {
     if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("freeResources(): begin");

    manager.removeTransaction(queueNumber, simpleID);
    // -1 shows that the transaction has already left its queue.
    queueNumber = -1;

    for (int i = 0; i < synchronizationCount; i++)
    {
      try
      {
        synchronizations[i].afterCompletion(status);
      }
      catch (Throwable t)
      {
        log("Error freeing Synchronization after TX", t);
      }
    }

    super.freeResources();
    if(ApplicationServer.DMS_GATE){

        if(status == Status.STATUS_ROLLEDBACK)
                ApplicationServerTransactionManager.incrAborted();
        else
                ApplicationServerTransactionManager.incrCommitted();

        destroyDmsNoun();
    }


    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("freeResources(): end");
  }

  /**
   * Returns the id array field itself.
   */
  public byte[] getGlobalID()
  {
    return idBytes;
  }

  public void setMasterConnection(RMIConnection connection)
  {
    master = connection;
  }

  public RMIConnection getMasterConnection()
  {
    return master;
  }

  /**
   * Runs each callback's beforeCompletion at most once per transaction. Every callback is called
   * even if an earlier one throws; all throwables are recorded and the first is rethrown. The flag
   * is set in finally, so a failure never lets a later call run the callbacks again.
   */
  public void callSynchronizationBeforeCompletion()
    throws Throwable
  {
    if (synchronizationBeforeCompletionCalled)
      return;

    Throwable t = null;

    try
    {
      for (int i = 0; i < synchronizationCount; i++)
      {
        try
        {
          synchronizations[i].beforeCompletion();
        }
        catch (Throwable t1)
        {
          if (t == null)
            t = t1;

          addException(t1);
        }
      }
    }
    finally
    {
      synchronizationBeforeCompletionCalled = true;
    }

    if (t != null)
      throw t;
  }

  /**
   * A transaction counts as distributed when it has a master or at least one registered RMI
   * participant.
   */
  public boolean isDistributed() {
      return (master != null) || (rmiConnectionsCount > 0);
  }

  /**
   * Keeps the first message: once one is set, later calls do nothing.
   */
  protected void setRollbackMessage(String rollbackMessage) {
      if (this.rollbackMessage == null)
          this.rollbackMessage = rollbackMessage;
  }

  /**
   * Runs one branch's prepare or second-phase commit and stores the result or the thrown error. It
   * then sets done and notifies under its own monitor, so a thread waiting on the handler can wake
   * and read the outcome.
   */
  public class PrepareCommitHandler
  implements Runnable
  {
	private TransactionEnlistment enlistment;
	private boolean prepare;
	private Throwable exception;
	private boolean errorOccurred;
	private boolean done;
	
	public PrepareCommitHandler(TransactionEnlistment enlistment, boolean prepare) {
	    this.enlistment = enlistment;
	    this.prepare = prepare;
	}
	
	public void run() {
	    try {
		if (prepare)
		    errorOccurred = enlistment.prepare();
		else
		    enlistment.commit(false);
	    }
	    catch (Throwable t) {
		exception = t;
	    }
	    
	    // done is written inside the monitor, so a thread waiting on this handler sees it together
	    // with the notify.
	    synchronized (this) {
		done = true;
		notify();
	    }
	}
    }


  // Debug methods

  protected void debug(String s) {
      System.out.println("Thr["+ThreadState.getCurrentState().toString() + "]-ApplicationServerTransaction." + s);
  }

  /**
   * Goes through log, so it writes only when the manager has a logger, whatever DEBUG is set to.
   */
  protected void debug(String prefix, Object object) {
      if (manager.logger != null)
         log(prefix + object);
  }

  /**
   * Writes to the server's log rather than the manager's logger.
   */
  protected void logToGlobalServer(String msg, Throwable t) {
      manager.server.log(msg, t);
  }

  /**
   * Sets the status directly, with none of the transition checks that setRollbackOnly or commit
   * make. With DriverManagerDataSource.DEBUG on, returning to STATUS_ACTIVE prints a
   * stack trace.
   */
  public void setStatus(int status) {
  	 this.status=status;
     if(ApplicationServer.DMS_GATE){
        updateDmsTxnStatus();
     }
     if(DriverManagerDataSource.DEBUG){ 
         if(status == Status.STATUS_ACTIVE ){
           // The caller's thread-state id labels the trace. The exception is only printed, never
           // thrown.
           String thrInfo = Integer.toString( ThreadState.getCurrentState().id);
           String ss = "THR("+thrInfo+")"+" "+"currentMillTime" + "("+System.currentTimeMillis()+")" + " "+"conn(NA)"+" "+ "setting_txn_to_be_active_again"+" "+getStatusName(status);
           (new Exception(ss)).printStackTrace(System.out);
         }
    }
  }

  /**
   * Identity check against the most recently enlisted or joined resource only, so the resource of
   * an earlier branch gives false.
   */
  public boolean checkCurrentResourceIsEnlisted(XAResource resource){
    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("checkCurrentResourceIsEnlisted(resource): begin");

    if (currentResource == null){
      if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("checkCurrentResourceIsEnlisted(resource): end--currentResource==NULL--returning false");

      return false;
    }

    if (currentResource.getXAResource() == resource)
    {
      if (ApplicationServerTransactionSynchronization.DEBUG)
        debug("checkCurrentResourceIsEnlisted(resource): end--returning true");

      return true;
    }

    if (ApplicationServerTransactionSynchronization.DEBUG)
      debug("checkCurrentResourceIsEnlisted(resource): end--returning false");

    return false;
  }

  /**
   * Maps javax.transaction.Status codes to display names. An unlisted code n gives "Unknown: n".
   */
  public static String getStatusName(int status)
  {
    switch (status)
    {
    case Status.STATUS_ACTIVE:
      return "Active";

    case Status.STATUS_COMMITTED:
      return "Committed";

    case Status.STATUS_COMMITTING:
      return "Committing";

    case Status.STATUS_MARKED_ROLLBACK:
      return "Marked for rollback";

    case Status.STATUS_NO_TRANSACTION:
      return "No transaction";

    case Status.STATUS_PREPARED:
      return "Prepared";

    case Status.STATUS_PREPARING:
      return "Preparing";

    case Status.STATUS_ROLLEDBACK:
      return "Rolled back";

    case Status.STATUS_ROLLING_BACK:
      return "Rolling back";

    case Status.STATUS_UNKNOWN:
      return "Unknown";

    default:
      return "Unknown: " + status;
    }
  }

  /**
   * Prefixes the text with the current date and the transaction id. Nothing is written when the
   * manager has no logger.
   */
  public void log(String text) {
    if (manager.logger != null) {
	StringBuffer prefixBuffer = new StringBuffer();
	prefixBuffer.append(getIDString());
	manager.logger.log(new LogEvent(new Date() + ": " + prefixBuffer.toString() + ": " + text));
    }
  }
}
