package com.dorbevel.server;

import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.transaction.Transaction;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;

/**
 *  A class to manage all of the transaction within the J2EE application server.
 */
public class ApplicationServerTransactionManager
       implements javax.transaction.TransactionManager,
                  javax.jts.TransactionService, 
                  javax.transaction.UserTransaction
{
	public Logger                               logger;
	protected TransactionManagerConnector       externalConnector;           // An external transaction manager connector (if one is installed as the top level transaction manager)
	public TwoPhaseCommitProvider               twoPhaseCommitProvider;      // A connecton to the two phase commit mechanism.
        private java.util.List                      orbs = new java.util.ArrayList();

        /**
         * Guards the transaction table, currentID and the statistics counters.
         */
        private Object                              lock = new Object();
	private long                                currentID;
        private long                                transactionsHandled;
        private long                                transactionsHandledLastMinute;
        private long                                transactionsHandledLastMinutePrevious;
        private long                                transactionsHandledLastHour;
        private long                                transactionsHandledLastHourPrevious;
	byte                                        serverIDBytes[];
	protected ApplicationServer                 server;                      // The application server (if any).
	protected ApplicationServerTransaction      transactions[] = new ApplicationServerTransaction[10];             // a table of all transactions currently in progress.
	protected int                               transactionsInProgress;      // number of transactions currently in progress.
	protected String                            default2pc_className;        // the default two phase commit coordinator class.
	protected java.util.Properties              default2pc_properties;       // the default connection properties for two phase commit coordinator.
	public long                                 transactionsHandledLastHourCleared = System.currentTimeMillis();
	public long                                 transactionsHandledLastHourClearedPrevious = transactionsHandledLastHourCleared;
	public long                                 transactionsHandledLastMinuteCleared = transactionsHandledLastHourCleared;
	public long                                 transactionsHandledLastMinuteClearedPrevious = transactionsHandledLastHourCleared;
	protected String		            transactionLogOutPath;
	protected OutputStream                      transactionLogOut;
	protected int				    commitsInProgress;
	protected int				    commitsPerformedSinceCleaning;
	protected byte[]		            transactionLogScrapboard = new byte[0];

	/**
	 * Read once at class load from the transaction.debug system property.
	 */
	public static final boolean                         DEBUG = System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");


    

	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------


	protected static NounIntf txnMngrNoun = null;

	protected static StateIntf committedState = null;
	protected static StateIntf abortedState = null;
	protected static StateIntf openTxnCountState = null;

	/**
	 * Creates the noun and its three states once, on first call. The incr and update methods
	 * dereference those states whenever DMS_GATE is set, so this must have been called first.
	 */
	protected static NounIntf getDmsNoun()
	{
		if (txnMngrNoun != null)
			return txnMngrNoun;
		
		txnMngrNoun = ApplicationServer.nounFactory().create(
				Application.getJ2eeNoun(),
				"Transaction Manager",
				"oc4j_txnMgr" );

		committedState = ApplicationServer.stateFactory().create(
				txnMngrNoun,
				"committed transactions",
				"", "",
				0 );

		abortedState = ApplicationServer.stateFactory().create(
				txnMngrNoun,
				"aborted transactions",
				"", "",
				0 );

		openTxnCountState = ApplicationServer.stateFactory().create(
				txnMngrNoun,
				"open transactions",
				"", "",
				0 );		

		return txnMngrNoun;
	}

	protected static void incrCommitted() {
		if (ApplicationServer.DMS_GATE) {
			committedState.increment(1);
		}
	}
	protected static void incrAborted() {
		if (ApplicationServer.DMS_GATE) {
			abortedState.increment(1);
		}
	}

	/**
	 * Adds count, so removal passes -1 to decrement.
	 */
	protected static void updateOpenTxnCount( int count ) {
		if (ApplicationServer.DMS_GATE) {
			openTxnCountState.increment (count);
		}
	}

	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------



        /**
         *  Construct a new transaction manager for an application server.
         *
         * @param  applicationServer The application server to manage the transactions for.
         */
	public ApplicationServerTransactionManager(ApplicationServer applicationServer)
	{
		server = applicationServer;
	}


        
        //-------------------------------------------------------------------------------------------------
        //-------------------------------------------------------------------------------------------------
        // UserTransaction methods



	public void begin() throws javax.transaction.NotSupportedException, javax.transaction.SystemException
	{
		if (DEBUG)
		{
			debug("begin(): begin");
		}

		ThreadState state = ThreadState.getCurrentState();

		try
		{			
		        // A JTA transaction cannot start while JCA local transactions are open on this
		        // thread.
		        if (state.hasConnectorLocalTransactions()) {
				// There are resource adapter local transactions currently outstanding.
				throw new javax.transaction.SystemException("Cannot start JTA transaction when there are outstanding JCA local transactions");
			}

			// An existing transaction is only replaced if it has committed or rolled back; any
			// other status counts as nesting.
			if (state.transaction != null)
			{
				int transactionStatus = state.transaction.getStatus();

				if ((transactionStatus != javax.transaction.Status.STATUS_COMMITTED) && (transactionStatus != javax.transaction.Status.STATUS_ROLLEDBACK))
				{
					// A previous transaction hasn't been terminated.
					throw new javax.transaction.NotSupportedException("OC4J does NOT support nested transactions");
				}
			}
			
			state.transaction = createTransaction(state);

		}
		finally
		{
			if (DEBUG)
			{
				if (state.transaction != null)
				{
					debug("begin(): end---transaction=" + state.transaction + "   transaction_Start_Time=" + state.transaction.start + "   transaction_Timeout=" + state.transactionTimeout);
				}
				else
				{
					debug("begin(): end---transaction Could not be started");					
				}
				debug("begin(): end");
			}
		}
	}
	
	public ApplicationServerTransaction createTransaction(ThreadState ts) throws javax.transaction.NotSupportedException, javax.transaction.SystemException
	{
		return createTransaction(ts, server.getClusterID(), null);
	}
	public ApplicationServerTransaction createTransaction(ThreadState ts, long serverID, byte id[]) throws javax.transaction.NotSupportedException, javax.transaction.SystemException
	{
		return createTransaction(ts, serverID, id, null);
	}
	public ApplicationServerTransaction createTransaction(ThreadState ts, long serverID, byte id[], javax.transaction.Transaction external) throws javax.transaction.NotSupportedException, javax.transaction.SystemException
	{
		if (DEBUG)
		{
			debug("createTransaction(threadState, serverID, id, external): begin");
		}

		ThreadState state = ThreadState.getCurrentState();
		
		if (state.transactionTimeout == 0)
		{
			// Applies only when the thread has no timeout yet. The server value is used when
			// positive, and otherwise 60000 ms applies.
			state.transactionTimeout = server.transactionTimeout <= 0 ? 60000 : server.transactionTimeout;	
		}
		
		ApplicationServerTransaction transaction = null;
		
		try
		{			
			// Without an external connector any passed external transaction is ignored and a plain
			// transaction is created. With one, a missing external transaction is begun first so
			// the new transaction always wraps one.
			if (externalConnector == null)
			{
				external = null;
			}
			else if (external == null)
			{
				// There are no transactions in progress, so create one right now.
				externalConnector.getTransactionManager().begin();

				// Look up the transaction that was just created.
				external = externalConnector.getTransactionManager().getTransaction();
			}


			
			// The ID is allocated and the table updated under the same lock, so simpleIDs are
			// unique and the table count stays consistent with removeTransaction.
			synchronized (lock)
			{
				if (external != null)
				{
					transaction = new ExternalizableApplicationServerTransaction(currentID++, this, transactionsInProgress, state.transactionTimeout, ts, serverID, id, external);
				}
				else
				{
					transaction = new ApplicationServerTransaction(currentID++, this, transactionsInProgress, state.transactionTimeout, ts, serverID, id);
				}
				
				// The table doubles when full, so it grows from 10 to 20 to 40 slots and never
				// shrinks.
				if (transactionsInProgress == transactions.length)
				{
					// the table of transactions isn't big enough, so expand it.
					ApplicationServerTransaction[] newTransactions = new ApplicationServerTransaction[transactions.length * 2];

					System.arraycopy(transactions, 0, newTransactions, 0, transactions.length);
					
					transactions = newTransactions;
				}

				transactions[transactionsInProgress++] = transaction;

				updateOpenTxnCount(1);
				
				return transaction;
			}						
		}
		finally
		{
			if (DEBUG)
			{
				if (transaction != null)
				{
					debug("createTransaction(threadState, serverID, id, external): end---transaction=" + transaction + "   transaction_Start_Time=" + transaction.start + "   transaction_Timeout=" + state.transactionTimeout);
				}
				else
				{
					debug("createTransaction(threadState, serverID, id, external): end---transaction Could not be started");					
				}
				debug("createTransaction(threadState, serverID, id, external): end");
			}
		}
	}

	private int timeoutCounter = 30;
	
	/**
	 * Finds a transaction by serverID and a byte-by-byte match of id. id must not be null.
	 * createTransaction is called while holding the lock, which works because Java monitors are
	 * reentrant.
	 */
	public ApplicationServerTransaction getTransaction(long serverID, byte id[], boolean create) throws javax.transaction.NotSupportedException, javax.transaction.SystemException
	{
		synchronized (lock)
		{
			for (int i = 0; i < transactionsInProgress; i++)
			{
				ApplicationServerTransaction transaction = transactions[i];

				if (serverID == transaction.serverID)
				{
					byte[] txID = transaction.idBytes;
					int y;

					if (txID.length == id.length)
					{
						for (y = 0; y < id.length; y++)
						{
							if (id[y] != txID[y])
							{
								break;
							}
						}
						if (y == id.length)
						{
							// found one.
							return transaction;
						}
					}
				}
			}

			// The transaction was not found in the current list of transactions.
 			// The transaction must have been completed, or was started by a different server.
			// We assume that the transaction was started by another server and create a new one. 
			javax.transaction.Transaction external = null;
			
			// With an external connector, an ID it does not know yields null even when create is
			// true.
			if (externalConnector != null)
			{
				external = externalConnector.getTransaction(id);

				if (external == null)
				{
					return null;
				}
			}			
						
			if (create)
			{
				return createTransaction(ThreadState.getCurrentState(), serverID, id, external);
			}
			
			return null;
		}
	}

	
	public void timeoutTransactions(boolean timeoutCheck)
	{
		if (externalConnector != null)
		{
			// the external connector will handle time outs for us.
			return;
		}
		
		ApplicationServerTransaction[] transactions;
		
		// The table is copied under the lock so the loop below runs without holding it. Rollbacks
		// in the loop call removeTransaction, which takes the lock and reorders the table.
		synchronized (lock)
		{
			transactions = new ApplicationServerTransaction[transactionsInProgress];
			
			System.arraycopy(this.transactions, 0, transactions, 0, transactionsInProgress);
		}
		
		
		long currentTime = System.currentTimeMillis();

		// With the counter starting at 30, statistics roll on the second call and then every 32
		// calls.
		if (timeoutCounter++ > 30)
		{
			updateStatistics(currentTime);

			timeoutCounter = 0;
		}
		
		for (int i = 0, length = transactions.length; i < length; i++)
		{
			final ApplicationServerTransaction transaction = transactions[i];

			// Skips a transaction that is within its deadline, also one joined from another server
			// between its calls; on shutdown (timeoutCheck false) every transaction is processed.
			if ( timeoutCheck && (transaction.start  + transaction.timeout) >= currentTime )
			{
				// If the transaction hasn't timed out yet then we skip it (only if we're checking for timeouts).
				continue; 
			}

			if (transaction.status == javax.transaction.Status.STATUS_ROLLEDBACK)
			{
				// a transaction that is already rolled back doesn't need to be rolled back again.
				continue;
			}
			
			try
			{
				if (transaction.getThreadState().waitingForResource != null)
				{
					transaction.getThreadState().interruptMessage = 
						"Transaction was rolled back: " + (timeoutCheck ? "timed out" : "shutdown") + ", while waiting for " +
						transaction.getThreadState().waitingForResource +
						" (started at " + new java.util.Date(transaction.start) +
						", terminated at " + new java.util.Date(currentTime) + ")" ;
					
					// The transaction is timed out and blocked waiting for some resource.
					// Interrupt the transacton's thread and it'll be correctly rolled back.
					// Note: this will in return stop any threads active in the transaction which
					// would be correct.
					transaction.getThreadState().thread.interrupt();
				}
								
				// A transaction still bound to its thread, or suspended, is only marked
				// rollback-only so its own thread ends it. Unbound transactions are rolled back
				// here.
				if (transaction.getThreadState().transaction == transaction || transaction.isStatusSuspended())
				{
					// This transaction is associated with a thread so when the thread terminates or the resource times out, the transaction will no longer be active.

					// We'll set the transaction (and any other transactions with it's nesting) to be rollback only.  this will mean that they can't be committed.
					transaction.setRollbackOnly(timeoutCheck ? "timed out" : "shutdown", null);
				}
				else
				{
					// this transaction is not associated with a thread, so we can just rollback this transaction (and any child transactions).				
					synchronized (transaction)
					{
						// Rechecked under the transaction's monitor because another thread may
						// have resumed or completed it after the checks above.
						if (transaction.getThreadState().transaction == transaction ||
                            (transaction.getStatus() != javax.transaction.Status.STATUS_ACTIVE &&
                             transaction.getStatus() != javax.transaction.Status.STATUS_MARKED_ROLLBACK)
                            )
						{
							// Something bizzare must have happened in the meantime, and the transaction is being handled by another thread. (this prevents concurrent modification situations)
							continue;
						}
						try
						{
							if (DEBUG)
							{
								if (timeoutCheck)
								{	
									debug("timeoutTransactions(timeoutCheck)----Rolling Back due to timed out");
								}
								else
								{
									debug("timeoutTransactions(timeoutCheck)----Rolling Back due to shutdown");
								}
							}
							
							// The transaction has timed out so roll it back.						
							transaction.rollback(true, timeoutCheck ? "timed out" : "shutdown");
						}
						finally
						{
							// Runs even when rollback throws, so a failed rollback does not leave
							// the entry in the table.
							removeTransaction(transaction.queueNumber, transaction.simpleID);
						}
					}
				}
			}
			catch (Throwable e)
            {
				// Catches Throwable so that one failing transaction does not stop the rest from
				// being processed.
				server.log("Error rolling back transaction", e);
			}
		}
	}


	/**
	 * Removes by swapping the last table entry into the freed slot, so table order is not stable
	 * and an entry's queueNumber need not match its current index. For that reason the match is
	 * made on simpleID, and queueNumber is only checked for being negative. The vacated last slot
	 * is nulled so the table holds no reference to a finished transaction. Each removal counts
	 * toward the current minute's statistics.
	 */
	void removeTransaction(int queueNumber, long simpleID)
	{	
		if (queueNumber < 0)
		{
			// the transaction has already been removed from the queue.
			return; 
		}
		
		// the transaction has just been committed/rolled back, so remove it from the transactions table. 
		synchronized (lock)
		{
			for (int j = 0; j < transactionsInProgress; j++)
			{
				if (simpleID == transactions[j].simpleID)
				{
					transactions[j] = transactions[--transactionsInProgress];

					updateOpenTxnCount (-1);

					transactions[transactionsInProgress] = null;

					transactionsHandledLastMinute++;
					
					break;
				}
			}
		}
	}
	


	public javax.transaction.Transaction getTransaction() throws javax.transaction.SystemException
	{
		return ThreadState.getCurrentTransaction();
	}
	
	
	public void rollback()
		throws IllegalStateException,
		   SecurityException,
		   javax.transaction.SystemException
	{
		if (DEBUG)
		{
			debug("rollback(): begin");
			debug("rollback(): begin---state.transaction=" + ThreadState.getCurrentState().transaction);
		}

		ThreadState state = ThreadState.getCurrentState();
		
		if (state.transaction == null)
		{
			throw new IllegalStateException("No active Transaction");
		}

		try
		{			
			// The thread is dissociated in finally even when rollback throws.
			state.transaction.rollback();
		}
		finally
		{
			state.transaction = null;
			
			if (DEBUG)
			{
				debug("rollback(): end");
			}
		}
	}
	
	public void commit()
		throws javax.transaction.RollbackException,
		   javax.transaction.HeuristicMixedException,
		   javax.transaction.HeuristicRollbackException,
		   SecurityException,
		   IllegalStateException,
		   javax.transaction.SystemException
	{
		if (DEBUG)
		{
			debug("commit(): begin");
			debug("commit(): begin---state.transaction=" + ThreadState.getCurrentState().transaction);
		}

		ThreadState state = ThreadState.getCurrentState();
		
		if (state.transaction == null)
		{
			throw new IllegalStateException("No active Transaction");
		}

		try
		{			
			// The thread is dissociated in finally even when commit throws.
			state.transaction.commit();
		}
		finally
		{
			state.transaction = null;
			
			if (DEBUG)
			{
				debug("commit(): end");
			}
		}
	}
	

	public void setCommitCoOrdinator()
	{
	    // Assumes the default application's config is an EnterpriseArchive; the cast fails
	    // otherwise.
	    default2pc_className
		= ((EnterpriseArchive)
				server.getDefaultApplication().getConfig()).getCommitClass();
	    default2pc_properties
		= ((EnterpriseArchive)
				server.getDefaultApplication().getConfig()).getProperties();
	}

	public void setTransactionTimeout(int timeout)
	{
		if (DEBUG)
		{
			debug("setTransactionTimeout(timeout): begin");			
			debug("setTransactionTimeout(timeout): begin---timeout=" + timeout);
		}
		
		// Set the transaction timeout in milliseconds.
			
		
		ThreadState state = ThreadState.getCurrentState();
		
		// Takes seconds and stores milliseconds, so 30 becomes 30000. A non-positive value falls
		// back to the server's timeout, which is used unchanged as milliseconds.
		state.transactionTimeout = timeout <= 0 ? server.transactionTimeout : timeout * 1000;

		if (state.transaction != null)
		{
			state.transaction.setTransactionTimeout(timeout);
		}
				
		if (DEBUG)
		{
			debug("setTransactionTimeout(timeout): end---set transaction_Timeout to " + state.transactionTimeout + " milliseconds");
		}
	}
	
	public void setRollbackOnly()
		throws javax.transaction.SystemException
	{
		ThreadState state = ThreadState.getCurrentState();
		
		if (state.transaction == null)
		{
			throw new IllegalStateException("No active Transaction");
		}

		state.transaction.setRollbackOnly();
	}
	
	public int getStatus()
		throws javax.transaction.SystemException
	{
		javax.transaction.Transaction trans = getTransaction();

		if (trans == null)
		{
			// STATUS_NO_TRANSACTION is returned when the thread has no transaction, rather than
			// null or an exception.
			return javax.transaction.Status.STATUS_NO_TRANSACTION;
		}
		return trans.getStatus();
	}

	

	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------
	// JTS methods



	public String get2pc_className()
	{
	    return default2pc_className;
	}



	public java.util.Properties get2pc_properties()
	{
	    return default2pc_properties;
	}



	public ApplicationServer getApplicationServer()
	{
		return server;
	}



	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------
	// TransactionManager methods



	public void resume(javax.transaction.Transaction transaction)
		throws javax.transaction.InvalidTransactionException,
		   javax.transaction.SystemException
	{
		if (DEBUG)
		{		
			debug("resume(transaction): begin");
			debug("resume(transaction): begin---transaction=" + transaction);
		}
		
		try
		{
		
			if (!(transaction instanceof ApplicationServerTransaction))
			{
				throw new javax.transaction.InvalidTransactionException();
			}

			ThreadState state = ThreadState.getCurrentState();

			// Only an ACTIVE current transaction blocks the resume; one in any other status is
			// replaced.
			if ((state.transaction != null) && (state.transaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE))
			{
				throw new IllegalStateException("A Transaction is already active");
			}

			// With an external connector, the transaction must be an
			// ExternalizableApplicationServerTransaction, or the cast fails.
			if (externalConnector != null)
			{
				externalConnector.getTransactionManager().resume(((ExternalizableApplicationServerTransaction)transaction).external);
			}
			
			state.transaction = (ApplicationServerTransaction)transaction;
		
			state.transaction.resume();
		}
		finally
		{
			if (DEBUG)
			{		
				debug("resume(transaction): end");
			}
		}
	}

	public javax.transaction.Transaction suspend()
		throws javax.transaction.SystemException
	{
		if (DEBUG)
		{
			debug("suspend(): begin");
		}
		
		try
		{			
			ThreadState state = ThreadState.getCurrentState();

			if (state.transaction == null)
			{
				throw new IllegalStateException("No active Transaction");
			}

			// The external transaction is suspended before the local one, the reverse of resume.
			if (externalConnector != null)
			{
				externalConnector.getTransactionManager().suspend();
			}
			
			Transaction transaction = state.transaction;
		
			state.transaction.suspend();
		
			state.transaction = null;
			
			if (DEBUG)
			{
				debug("suspend(): end---returning transaction= " + transaction);
			}
	
			return transaction;
		}
		finally
		{
			if (DEBUG)
			{
				debug("suspend(): end");
			}			
		}
	}



	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------
	// TransactionService methods



	public void identifyORB(org.omg.CORBA.ORB orb, org.omg.CORBA.TSIdentification ts_identification, java.util.Properties properties)
	{
            // Only the ORB is kept; the identification and properties are ignored.
            orbs.add(orb);
	}



	public void putTransactionStatistics(java.util.Map statistics)
	{
                long currentTime = System.currentTimeMillis();

                synchronized (lock)
                {
                        statistics.put("transactionsInProgress", new Long(transactionsInProgress));
                
                        // The total adds every bucket not yet rolled into transactionsHandled, so
                        // each removed transaction is counted exactly once.
                        statistics.put("transactionsHandled", new Long(transactionsHandled + transactionsHandledLastHourPrevious + transactionsHandledLastHour + transactionsHandledLastMinute + transactionsHandledLastMinutePrevious));

                        // Rates are counts divided by the elapsed time since the older clear. For
                        // example, 120 transactions across both minute buckets with 90 s elapsed
                        // gives 1.5 minutes and reports 80 per minute.
                        double hourCount = (double)(currentTime - transactionsHandledLastHourClearedPrevious) / (60.0 * 60.0 * 1000);

                        statistics.put("transactionsHandledLastHour", new Long((long)((double)(transactionsHandledLastHour + transactionsHandledLastHourPrevious + transactionsHandledLastMinute + transactionsHandledLastMinutePrevious) / hourCount)));

                        double minCount = (double)(currentTime - transactionsHandledLastMinuteClearedPrevious) / (60.0 * 1000);

                        statistics.put("transactionsHandledLastMinute", new Long((long)((double)(transactionsHandledLastMinute + transactionsHandledLastMinutePrevious) / minCount)));
                }
	}



        /**
         * Rolls two-stage buckets. After 60 s the previous minute's count moves into the hour and
         * the current minute becomes "previous". After an hour the previous hour's count moves
         * into the total. The time checks are read outside the lock; only the updates are locked.
         */
        public void updateStatistics(long currentTime)
        {
                if ((transactionsHandledLastMinuteCleared + (60 * 1000)) < currentTime)
                {
                        synchronized (lock)
                        {
                                transactionsHandledLastMinuteClearedPrevious = transactionsHandledLastMinuteCleared;

                                transactionsHandledLastMinuteCleared = currentTime;

                                transactionsHandledLastHour += transactionsHandledLastMinutePrevious;

                                transactionsHandledLastMinutePrevious = transactionsHandledLastMinute;

                                transactionsHandledLastMinute = 0;
                        }

                        if ((transactionsHandledLastHourCleared + (60 * 60 * 1000)) < currentTime)
                        {
				synchronized (lock)
				{
					transactionsHandledLastHourClearedPrevious = transactionsHandledLastHourCleared;

					transactionsHandledLastHourCleared = currentTime;

					transactionsHandled += transactionsHandledLastHourPrevious;

					transactionsHandledLastHourPrevious = transactionsHandledLastHour;

					transactionsHandledLastHour = 0;
				}
                        }
                }
        }

	/**
	 * Appends a record of marker byte 1 followed by the ID bytes, so a 16-byte ID writes 17 bytes.
	 * The scrapboard buffer only grows and is shared with logCommitEnd, so filling and writing it
	 * must stay inside the lock on this manager. transactionLogOut must already be open.
	 */
	public void logCommitStart(byte[] transactionID) throws IOException
	{
		synchronized (this)
		{
			commitsInProgress++;
                        
			// It is important to order the following three commands like this:
			// 1. Create the byte array
			// 2. Write the marker byte
			// 3. Write the ID bytes
			
			if (transactionLogScrapboard.length < transactionID.length + 1)
			{
				transactionLogScrapboard = new byte[transactionID.length + 1];
			}
	
			// marker byte for a commit start
			transactionLogScrapboard[0] = 1;
			System.arraycopy(transactionID, 0, transactionLogScrapboard, 1, transactionID.length);
			
			transactionLogOut.write(transactionLogScrapboard, 0, transactionID.length + 1);
			transactionLogOut.flush();
		}
	}

	public synchronized void logCommitEnd(byte[] transactionID) throws IOException
	{	
		synchronized (transactionLogOut)
		{
			commitsInProgress--;
			commitsPerformedSinceCleaning++;

			// It is important to order the following three commands like this:
			// 1. Create the byte array
			// 2. Write the marker byte
			// 3. Write the ID bytes
			
			if (transactionLogScrapboard.length < transactionID.length + 1)
			{
				transactionLogScrapboard = new byte[transactionID.length + 1];
			}
	
			// The log is only truncated when no commit is between its start and end records, so no
			// unmatched start record is lost. The new file begins with a two-byte big-endian
			// length of serverIDBytes and then the bytes; a length of 300 is written as 0x01,
			// 0x2C. This commit's end record is not written because its start record went with the
			// old file.
			if (commitsInProgress == 0 && commitsPerformedSinceCleaning >= 1000)
			{
				transactionLogOut.close();
				transactionLogOut = new FileOutputStream(transactionLogOutPath);

				transactionLogOut.write((byte)(serverIDBytes.length >> 8));
				transactionLogOut.write((byte)serverIDBytes.length);
				transactionLogOut.write(serverIDBytes);
				transactionLogOut.flush();

				commitsPerformedSinceCleaning = 0;
			}
			else
			{
				// marker byte for a commit end
				transactionLogScrapboard[0] = 2;
				System.arraycopy(transactionID, 0, transactionLogScrapboard, 1, transactionID.length);

				transactionLogOut.write(transactionLogScrapboard, 0, transactionID.length + 1);
				transactionLogOut.flush();
			}
		}
	}

	protected void debug(String message)
	{
		System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-ApplicationServerTransactionManager." + message);
	}
}
