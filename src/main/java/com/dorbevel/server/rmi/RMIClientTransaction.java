package com.dorbevel.server.rmi;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

/**
 * A transaction that a client began (through RMIClientUserTransaction) and is the master of. Calls
 * made in it carry its id; the servers they reach join it, and commit and rollback are sent to
 * each of them as transaction commands: prepare (4) then commit (2), or rollback (6).
 */
public class RMIClientTransaction
{
  /**
   * Stands for this JVM in the ids of its transactions, as a server's id does for its own.
   */
  private static final long CLIENT_ID = new SecureRandom().nextLong();
  private static int counter;

  long   serverID;
  byte[] id;

  private List connections = new ArrayList();
  private int  status = Status.STATUS_ACTIVE;

  /**
   * A new transaction, begun on the connection through whose user transaction the client began
   * it. The id has the layout of a server's: 8 bytes of this JVM's id and 8 of a serial number
   * (both low byte first), then the time in milliseconds.
   */
  public RMIClientTransaction( RMIConnection connection )
  {
    long serial;
    synchronized ( RMIClientTransaction.class )
    {
      serial = ++counter;
    }

    serverID = CLIENT_ID;
    id = new byte[24];
    long now = System.currentTimeMillis();

    for ( int i = 0; i < 8; i++ )
    {
      id[i] = (byte) ( CLIENT_ID >> ( 8 * i ) );
      id[i + 8] = (byte) ( serial >> ( 8 * i ) );
      id[23 - i] = (byte) ( now >> ( 8 * i ) );
    }
  }

  /**
   * Records a connection that a call of this transaction went out on.
   */
  void addConnection( RMIConnection connection )
  {
    synchronized ( connections )
    {
      if ( !connections.contains( connection ) )
        connections.add( connection );
    }
  }

  private RMIConnection[] getConnections()
  {
    synchronized ( connections )
    {
      return (RMIConnection[]) connections.toArray( new RMIConnection[connections.size()] );
    }
  }

  public int getStatus()
  {
    return status;
  }

  public void setRollbackOnly()
  {
    if ( status == Status.STATUS_ACTIVE )
      status = Status.STATUS_MARKED_ROLLBACK;
  }

  /**
   * Asks every server the transaction reached to prepare, then to commit. A server that fails to
   * prepare rolls the whole transaction back; a server that fails to commit leaves a heuristic
   * outcome (rolled back when none committed, mixed otherwise).
   */
  public void commit()
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    if ( status == Status.STATUS_MARKED_ROLLBACK )
    {
      rollback();
      throw new RollbackException( "The transaction was marked for rollback" );
    }
    if ( status != Status.STATUS_ACTIVE )
      throw new IllegalStateException( "The transaction is not active" );

    RMIConnection[] participants = getConnections();
    status = Status.STATUS_PREPARING;

    for ( int i = 0; i < participants.length; i++ )
    {
      try
      {
        participants[i].sendTransactionCommand( RMIConnection.TRANSACTION_PREPARE, true, serverID, id );
      }
      catch ( Throwable t )
      {
        status = Status.STATUS_MARKED_ROLLBACK;
        try
        {
          rollback();
        }
        catch ( IllegalStateException ignored )
        {
          // the prepare failure is the one reported
        }

        RollbackException e = new RollbackException( "Error preparing the transaction at " + participants[i] + ": " + t );
        e.initCause( t );
        throw e;
      }
    }

    status = Status.STATUS_COMMITTING;
    Throwable failure = null;
    int committed = 0;

    for ( int i = 0; i < participants.length; i++ )
    {
      try
      {
        participants[i].sendTransactionCommand( RMIConnection.TRANSACTION_COMMIT, true, serverID, id );
        committed++;
      }
      catch ( Throwable t )
      {
        if ( failure == null )
          failure = t;
      }
    }

    status = committed > 0 ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;

    if ( failure != null )
    {
      if ( committed > 0 )
      {
        HeuristicMixedException e = new HeuristicMixedException( "Error committing the transaction: " + failure );
        e.initCause( failure );
        throw e;
      }
      if ( failure instanceof RollbackException )
        throw (RollbackException) failure;

      HeuristicRollbackException e = new HeuristicRollbackException( "Error committing the transaction: " + failure );
      e.initCause( failure );
      throw e;
    }
  }

  /**
   * Asks every server the transaction reached to roll it back; all are asked even when one
   * fails, and the first failure is then thrown.
   */
  public void rollback()
  {
    if ( status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK )
      throw new IllegalStateException( "The transaction is not active" );

    RMIConnection[] participants = getConnections();
    status = Status.STATUS_ROLLING_BACK;
    Throwable failure = null;

    for ( int i = 0; i < participants.length; i++ )
    {
      try
      {
        participants[i].sendTransactionCommand( RMIConnection.TRANSACTION_ROLLBACK, true, serverID, id );
      }
      catch ( Throwable t )
      {
        if ( failure == null )
          failure = t;
      }
    }

    status = Status.STATUS_ROLLEDBACK;

    if ( failure != null )
    {
      IllegalStateException e = new IllegalStateException( "Error rolling back the transaction: " + failure );
      e.initCause( failure );
      throw e;
    }
  }
}
