package com.dorbevel.server.connector;

import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.login.LoginContext;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * What the connection manager keeps of a connection handed out: the JAAS login it was opened
 * under, and the transaction it is enlisted in (the global one with its XA resource, or the local
 * transaction begun for it). It is registered with the global transaction, and when that completes
 * it ends the local transaction the same way and lets the manager return a connection already
 * closed to the pool.
 */
public class ConnectionContext
  implements Synchronization
{
  private ApplicationConnectionManager manager;
  private ManagedConnection connection;
  private LoginContext loginContext;
  private LocalTransaction localTransaction;
  private Transaction xaTransaction;
  private XAResource resource;
  private boolean transactionEnded;

  public ConnectionContext( ApplicationConnectionManager manager, ManagedConnection connection, LoginContext loginContext )
  {
    this.manager = manager;
    this.connection = connection;
    this.loginContext = loginContext;
  }

  public LoginContext getLoginContext()
  {
    return loginContext;
  }

  public LocalTransaction getLocalTransaction()
  {
    return localTransaction;
  }

  public void setLocalTransaction( LocalTransaction localTransaction )
  {
    this.localTransaction = localTransaction;
  }

  /**
   * The global transaction the connection was last enlisted in, or null.
   */
  public Transaction getXATransaction()
  {
    return xaTransaction;
  }

  public void setXATransaction( Transaction xaTransaction )
  {
    this.xaTransaction = xaTransaction;
  }

  public XAResource getResource()
  {
    return resource;
  }

  public void setResource( XAResource resource )
  {
    this.resource = resource;
  }

  /**
   * True once the transaction the connection took part in has completed.
   */
  public boolean isTransactionEnded()
  {
    return transactionEnded;
  }

  public void beforeCompletion()
  {
  }

  /**
   * The transaction is over: the connection belongs to none now; its local transaction is
   * committed or rolled back as the global one was.
   */
  public void afterCompletion( int status )
  {
    LocalTransaction ended = localTransaction;

    transactionEnded = true;
    localTransaction = null;
    xaTransaction = null;
    manager.jtaTransactionEnded( connection, ended, status );
  }
}
