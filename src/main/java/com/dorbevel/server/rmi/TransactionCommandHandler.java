/*
 * Handles one transaction command received on an RMI connection. It finds the local transaction
 * for the given server ID and data bytes through the application server's transaction manager,
 * then commits it, begins it from the master or rolls it back, and writes the outcome back under
 * the caller's call ID. A failure of the operation itself goes back to the caller as the
 * response's exception, while transaction-manager exceptions close the connection instead. Commit
 * and rollback remove the transaction from the connection's active set; begin leaves that set
 * alone.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.util.AwareRunnable;
import com.dorbevel.util.ByteString;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

public class TransactionCommandHandler implements Runnable, AwareRunnable {

    private RMIConnection connection;
    /**
     * Passed to writeTransactionResponse with every result, whether the operation succeeded or
     * failed.
     */
    private int callID;
    private int command;
    /**
     * Forwarded to beginFromMaster on prepare and to rollback; the commit path does not read it.
     */
    private boolean success;
    /**
     * Handed together with serverID to getTransaction to locate the transaction.
     */
    private byte[] data;
    private long serverID;

    public TransactionCommandHandler (RMIConnection connection,
                                      int callID,
                                      int command,
                                      boolean success,
                                      byte[] data,
                                      long serverID) {
        this.connection = connection;
        this.callID = callID;
        this.command = command;
        this.success = success;
        this.data = data;
        this.serverID = serverID;
    }

    /**
     * Delegates with the current thread so both entry points share one code path.
     */
    public void run() {
        run(Thread.currentThread());
    }

    /**
     * A command matching none of the three cases falls through the switch and writes no response.
     * The thread argument is not read by any case.
     */
    public void run(Thread thread) {
        switch (command) {

            case RMIConnection.TRANSACTION_COMMIT:
                // commit the local part of the transaction, answer with result code 3
                try {
                    // The lookup may return null, which is not thrown but reported back below as a
                    // RemoteException about an unknown transaction ID.
                    ApplicationServerTransaction transaction =
                            connection.server.
                                getApplicationServer().
                                getTransactionManager().
                                getTransaction(serverID, data, false);
                    try {
                        // Any Throwable from commitLocal, errors included, is captured and sent as
                        // the response rather than propagated, so this call ID still gets an
                        // answer.
                        Throwable exception = null;
                        if (transaction == null)
                            exception = new RemoteException("Unknown transaction ID");
                        else {
                            try {
                                transaction.commitLocal();
                            } catch (Throwable t) {
                                exception = t;
                            }
                        }
                        connection.writeTransactionResponse(callID, exception, 3);
                    } finally {
                        // Runs in finally so the entry is removed even if writing the response
                        // throws; the key is a ByteString wrapping the transaction's global ID
                        // bytes.
                        if (transaction != null)
                            connection.activeTransactions.remove(new ByteString(transaction.getGlobalID()));
                    }
                } catch (NotSupportedException e) {
                    // Reached only for these exceptions escaping the lookup or the response write,
                    // since the operation's own failures are caught inside; the connection is
                    // closed rather than answered, and return skips the break.
                    connection.disconnect("Distributed transactions not supported by this transaction manager: " + e, true);
                    return;
                } catch (SystemException e) {
                    connection.disconnect("System error in distributed transaction: " + e, true);
                    return;
                }
                break;


            case RMIConnection.TRANSACTION_PREPARE:
                // begin the transaction on behalf of the master, answer with result code 5
                try {
                    ApplicationServerTransaction transaction =
                            connection.server.
                                getApplicationServer().
                                getTransactionManager().
                                getTransaction(serverID, data, false);
                    // Unlike commit and rollback, this case has no finally block and does not
                    // remove the transaction from activeTransactions.
                    Throwable exception = null;
                    if (transaction == null)
                        exception = new RemoteException("Unknown transaction ID");
                    else {
                        try {
                            transaction.beginFromMaster(success);
                        } catch (Throwable t) {
                            exception = t;
                        }
                    }
                    connection.writeTransactionResponse(callID, exception, 5);
                } catch (NotSupportedException e) {
                    connection.disconnect("Distributed transactions not supported by this transaction manager: " + e, true);
                    return;
                } catch (SystemException e) {
                    connection.disconnect("System error in distributed transaction: " + e, true);
                    return;
                }
                break;


            case RMIConnection.TRANSACTION_ROLLBACK:
                // roll back the transaction, answer with result code 7
                try {
                    ApplicationServerTransaction transaction =
                            connection.server.
                                getApplicationServer().
                                getTransactionManager().
                                getTransaction(serverID, data, false);
                    try {
                        Throwable exception = null;
                        if (transaction == null)
                            exception = new RemoteException("Unknown transaction ID");
                        else {
                            try {
                                // The success flag is passed through unchanged, with null as the
                                // second argument.
                                transaction.rollback(success, null);
                            } catch (Throwable t) {
                                exception = t;
                            }
                        }
                        connection.writeTransactionResponse(callID, exception, 7);
                    } finally {
                        if (transaction != null)
                            connection.activeTransactions.remove(new ByteString(transaction.getGlobalID()));
                    }
                } catch (NotSupportedException e) {
                    connection.disconnect("Distributed transactions not supported by this transaction manager: " + e, true);
                    return;
                } catch (SystemException e) {
                    connection.disconnect("System error in distributed transaction: " + e, true);
                    return;
                }
                break;
        }
    }

}
