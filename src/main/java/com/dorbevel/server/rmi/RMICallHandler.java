/*
 * Runs one incoming remote call on a worker thread and writes its response back on the connection.
 * On the server side it binds the user, application and transaction into the thread's ThreadState,
 * then invokes the method by reflection. The response is RESPONSE and the call ID, an optional
 * altered-transaction notice, then RETURN or EXCEPTION with the payload, written under the output
 * stream's lock. Thread state is reset on every exit from the main try.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.AwareRunnable;

import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.HashMap;

public class RMICallHandler
        implements Runnable, AwareRunnable {
  public RMIConnection connection;

  // invocation data follows:
  private User user;
  private ApplicationServerTransaction transaction;
  private Method method;
  private Object object;
  private Object[] args;
  public int callID;
  public Long objectId = new Long(-1);


  public RMICallHandler(RMIConnection connection,
                        Method method,
                        Object object,
                        Object[] args,
                        int callID,
                        User user,
                        ApplicationServerTransaction transaction) {
    this.connection = connection;
    this.method = method;
    this.object = object;
    this.args = args;
    this.callID = callID;
    this.user = user;
    this.transaction = transaction;
  }


  /**
   * Renames the thread only for the call. Any Throwable that escapes is logged rather than
   * propagated, including the ClassCastException from a server-side call running on a thread that
   * is not an ApplicationServerThread.
   */
  public void run() {
    Thread thread = Thread.currentThread();
    String oldThreadName = thread.getName();
    try {
      thread.setName("RMICallHandler");
      run(thread);
    } catch (Throwable throwable) {
      System.err.println("Uncaught exception RMICallHandler " + throwable + " - " + throwable.getMessage());
      throwable.printStackTrace(System.err);
    } finally {
      thread.setName(oldThreadName);
    }
  }

  public void run(Thread thread) {
    ApplicationServerThread applicationServerThread = null;
    ThreadState threadState = null;

    // Client connections leave threadState null, so all of the transaction bookkeeping below is
    // skipped.
    if (!connection.isClient()) {
      applicationServerThread = (ApplicationServerThread) thread;
      threadState = applicationServerThread.state;

      applicationServerThread.setName("RMICallHandler-" + applicationServerThread.getThreadNumber());
    }

    RMIOutputStream out = connection.out;
    Object ret = null;

    boolean error = false;

    try {
      ApplicationServerTransaction txn = transaction;

      if (threadState != null) {
        threadState.user = user;
        threadState.contextContainer = connection.application;
        threadState.rmiHandler = this;

        try {
          if (txn != null && !connection.clusterConnection) {
            // Transaction is tracked only for non-cluster connections
            synchronized (connection) {
              // The transaction is removed from the connection's table while this call holds it,
              // so two calls cannot hold it at once. If the mapped value is not the same instance,
              // the connection is dropped, and the outer finally still runs.
              if (connection.clientTransactions.remove(txn) != txn) {
                connection.disconnect("Duplicate transaction usage", true);
                return;
              } else {
                threadState.transaction = txn;
              }
            }
          }
        } catch (Exception e) {
          // A failure here, such as clientTransactions still being null, is logged and the call
          // ends without writing any response.
          System.err.println("Connection error ");
          System.err.println("connection =  " + connection + " transaction=" + txn);

          if (connection != null)
            System.err.println("connection.clientTransactions =  " + connection.clientTransactions);

          return;
        }
      }

      try {

        // callerIsORMI is set only for the invocation: it is cleared right after a normal return,
        // and by throwRemoteException when the invocation throws.
        ThreadState.getCurrentState().set_callerIsORMI();
        ThreadState.getCurrentState().set_firstEJBOnStack();

        ret = method.invoke(object, args);

        ThreadState.getCurrentState().reset_callerIsORMI();
      } catch (InvocationTargetException ite) {
        throwRemoteException(out, threadState, txn, ite);
        return;
      } catch (Throwable e) {
        throwRemoteException(out, threadState, txn, e);
        return;
      }

      // The lock on out keeps concurrent handlers from interleaving their frames; a dead
      // connection gets no response.
      synchronized (out) {
        if (connection == null || !connection.isAlive())
          return;

        IOUtils.writeCompressedInt(out, RMIConnection.RESPONSE);
        IOUtils.writeCompressedInt(out, callID);

        if (threadState != null) {
          // A transaction the method changed is reported before the result, and the current one is
          // put back in the table so a later call can claim it.
          if (threadState.transaction != txn)
            writeAlteredReturnTransaction(threadState.transaction);

          if (threadState.transaction != null) {
            synchronized (connection) {
              if (connection.clientTransactions == null)
                connection.clientTransactions = new HashMap();

              connection.clientTransactions.put(threadState.transaction,
                      threadState.transaction);
            }
          }
        }

        IOUtils.writeCompressedInt(out, RMIConnection.RETURN);


        try {
          // A return value that cannot be serialized sets error and is not rethrown, and the
          // stream is still flushed and reset.
          out.writeType(method.getReturnType(), ret);
        } catch (NotSerializableException nse) {
          if (RMIServer.DEBUG)
            System.err.println("Socket Write Error (3): " + nse);
          error = true;
        } finally {
          try {
            out.flush();
            letMeCatchInterruptedException();
          } catch (SocketException socketException) {
          }
          catch (InterruptedException interruptedException) {
          }

          out.reset();
        }
      }
    } catch (IOException ie) {
      synchronized (out) {
        connection.disconnect("RMICallHandler IO error: " + ie, true);
        System.err.println("RMICallHandler IO error: " + ie);
        ie.printStackTrace(System.err);

        return;
      }
    } finally {
      // Runs after the early returns as well, clearing this call's transaction and resetting the
      // thread for the connection's application.
      if (threadState != null) {
        if (threadState.transaction != null)
          threadState.transaction = null;

        threadState.reset(connection == null ? null : connection.application);
      }

    }
  }

  /**
   * Declares InterruptedException without throwing it so the caller's catch clause compiles; Java
   * rejects catching a checked exception that the try cannot throw.
   */
  static void letMeCatchInterruptedException()
          throws InterruptedException {
  }


  /**
   * Uses the same framing and transaction handling as a normal return. An
   * InvocationTargetException is unwrapped to the method's own exception, and one that cannot be
   * serialized is replaced by the NotSerializableException.
   */
  private void throwRemoteException(RMIOutputStream out, ThreadState threadState, ApplicationServerTransaction txn, Throwable e)
          throws IOException {
    ThreadState.getCurrentState().reset_callerIsORMI();

    synchronized (out) {
      if (connection == null || !connection.isAlive())
        return;

      IOUtils.writeCompressedInt(out, RMIConnection.RESPONSE);
      IOUtils.writeCompressedInt(out, callID);

      if (threadState != null) {
        if (threadState.transaction != txn)
          writeAlteredReturnTransaction(threadState.transaction);

        if (threadState.transaction != null) {
          synchronized (connection) {
            if (connection.clientTransactions == null)
              connection.clientTransactions = new HashMap();

            connection.clientTransactions.put(threadState.transaction,
                    threadState.transaction);
          }
        }
      }

      IOUtils.writeCompressedInt(out, RMIConnection.EXCEPTION);

      if (RMIServer.DEBUG) {
        System.err.println("RMI Exception passing by to client");
        e.printStackTrace(System.err);
      }

      try {
        if (e instanceof InvocationTargetException) {
          InvocationTargetException ite =
                  (InvocationTargetException) e;
          out.writeException(ite.getTargetException());
        } else
          out.writeException(e);
      } catch (NotSerializableException nse) {
        if (RMIServer.DEBUG)
          System.err.println("Socket Write Error (1): " + nse);
        out.writeException(nse);
      } finally {
        try {
          out.flush();
        } catch (SocketException socketException) {
        }

        out.reset();
      }
    }
  }


  /**
   * The marker is followed by a boolean telling whether a transaction ID follows, so a call that
   * leaves no transaction on the thread sends the marker and false.
   */
  protected void writeAlteredReturnTransaction(ApplicationServerTransaction transaction)
          throws IOException {
    RMIOutputStream out = this.connection.out;

    IOUtils.writeCompressedInt(out, RMIConnection.ALTERED_TRANSACTION);

    if (transaction == null)
      out.writeBoolean(false);
    else {
      out.writeBoolean(true);
      connection.writeTransactionID(transaction);
    }
  }

}
