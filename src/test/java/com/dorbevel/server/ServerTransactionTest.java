/*
 * Starts a server whose default application names OrionTwoPhaseCommitDriver as its commit
 * coordinator. Transactions are then run in that application, and the calls that
 * RecordingXAResource instances append to a per-test list are compared with the expected order.
 * begin starts a UserTransaction and enlists two resources in the current Transaction from the
 * TransactionManager, so every list opens with two starts; commit, rollback or a timeout then adds
 * the ends and the outcome calls. A resource built with true as its third argument makes the
 * commit fail with every branch rolled back.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dorbevel.server.rmi.RecordingRMIConnection;
import com.dorbevel.sql.OracleXAPoolConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transactions of code running in the default application of a started server, over two resource
 * managers that record what the transaction manager asks of them.
 */
public class ServerTransactionTest
{
  private static File home;
  private static ApplicationServer server;

  @BeforeClass
  public static void start()
    throws Exception
  {
    home = Files.createTempDirectory( "transactions" ).toFile();
    File config = new File( home, "config" );
    // Only the default application is configured; its application.xml supplies the commit
    // coordinator.
    InDefaultApplication.write( new File( config, "server.xml" ), "<application-server><global-application name=\"default\" path=\"application.xml\" /></application-server>" );
    InDefaultApplication.write( new File( config, "application.xml" ), "<orion-application><commit-coordinator>"
      + "<commit-class class=\"com.dorbevel.server.OrionTwoPhaseCommitDriver\" /></commit-coordinator></orion-application>" );
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( config, "server.xml" ).getPath(), "-verbosity", "0" } );
  }

  @AfterClass
  public static void stop()
  {
    // The check covers a launch in start that threw before assigning server.
    if ( server != null )
      server.destroy( "test" );
    InDefaultApplication.delete( home );
  }

  private static UserTransaction userTransaction()
    throws Exception
  {
    return (UserTransaction) new InitialContext().lookup( "java:comp/UserTransaction" );
  }

  /**
   * Begins a transaction of the calling thread and enlists the resources in it.
   */
  private static Transaction begin( XAResource first, XAResource second )
    throws Exception
  {
    userTransaction().begin();
    // Enlisting needs the Transaction object, which the TransactionManager gives for the thread
    // that just called begin.
    Transaction transaction = ( (TransactionManager) new InitialContext().lookup( "java:comp/pm/TransactionManager" ) ).getTransaction();
    transaction.enlistResource( first );
    transaction.enlistResource( second );
    return transaction;
  }

  private static void waitFor( List calls, String call )
    throws Exception
  {
    // Polls up to 100 times at 100 ms, about ten seconds in all, and returns quietly if the call
    // never shows up; the assertion that follows then reports the failure.
    for ( int i = 0; i < 100 && !calls.contains( call ); i++ )
      Thread.sleep( 100 );
  }

  @Test( timeout = 60000 )
  public void aUserTransactionCommitsBothResourcesWithPrepareThenCommit()
    throws Exception
  {
    final List calls = new ArrayList();
    Object status = InDefaultApplication.run( server, () ->
    {
      // One object serves both as the UserTransaction and as the TransactionManager.
      assertSame( server.getTransactionManager(), userTransaction() );
      assertSame( server.getTransactionManager(), new InitialContext().lookup( "java:comp/pm/TransactionManager" ) );
      begin( new RecordingXAResource( "A", calls, false ), new RecordingXAResource( "B", calls, false ) );
      userTransaction().commit();
      return userTransaction().getStatus();
    } );
    assertEquals( Status.STATUS_NO_TRANSACTION, status );
    // Two resources make the commit two-phase: both prepare before either commits.
    assertEquals( "[A start, B start, A end, B end, A prepare, B prepare, A commit, B commit]", calls.toString() );
  }

  @Test( timeout = 60000 )
  public void aRollbackRollsBothBack()
    throws Exception
  {
    final List calls = new ArrayList();
    InDefaultApplication.run( server, () ->
    {
      begin( new RecordingXAResource( "A", calls, false ), new RecordingXAResource( "B", calls, false ) );
      userTransaction().rollback();
      return null;
    } );
    assertEquals( "[A start, B start, A end, B end, A rollback, B rollback]", calls.toString() );
  }

  @Test( timeout = 60000 )
  public void aResourceVotingNoRollsTheOtherAndTheRemoteParticipantsBack()
    throws Exception
  {
    final List calls = new ArrayList();
    try
    {
      InDefaultApplication.run( server, () ->
      {
        // B, built with true, makes the commit fail after the prepares.
        Transaction transaction = begin( new RecordingXAResource( "A", calls, false ), new RecordingXAResource( "B", calls, true ) );
        ( (ApplicationServerTransaction) transaction ).addRMIConnection( new RecordingRMIConnection( "R", calls ) );
        userTransaction().commit();
        return null;
      } );
      fail( "the commit succeeded: " + calls );
    }
    catch ( HeuristicRollbackException e )
    {
      // the remote participant and the prepared branch are rolled back (the branch's forget is
      // refused: it ended on no heuristic); the transaction then rolls back every branch again
      assertEquals( "[A start, B start, A end, B end, R prepare, A prepare, B prepare, R rollback, A forget, A rollback, B forget, B rollback, "
        + "A rollback, B rollback]", calls.toString() );
    }
  }

  @Test( timeout = 60000 )
  public void aTransactionPastItsTimeoutIsRolledBack()
    throws Exception
  {
    // one its thread still has: it may only roll back
    final List calls = new ArrayList();
    try
    {
      InDefaultApplication.run( server, () ->
      {
        // The one-second timeout applies to the transaction begun next on this thread.
        userTransaction().setTransactionTimeout( 1 );
        Transaction transaction = begin( new RecordingXAResource( "A", calls, false ), new RecordingXAResource( "B", calls, false ) );
        // Waits up to ten seconds until the transaction leaves the active state, after which
        // commit can only throw.
        for ( int i = 0; i < 100 && transaction.getStatus() == Status.STATUS_ACTIVE; i++ )
          Thread.sleep( 100 );
        userTransaction().commit();
        return null;
      } );
      fail( "a timed out transaction committed: " + calls );
    }
    catch ( RollbackException e )
    {
      assertEquals( "[A start, B start, A end, B end, A rollback, B rollback]", calls.toString() );
    }

    // one its thread left behind: the server rolls it back
    final List abandoned = new ArrayList();
    // The lambda returns the unfinished transaction, so its status can be read after the thread
    // has left it.
    Transaction transaction = (Transaction) InDefaultApplication.run( server, () ->
    {
      userTransaction().setTransactionTimeout( 1 );
      return begin( new RecordingXAResource( "C", abandoned, false ), new RecordingXAResource( "D", abandoned, false ) );
    } );
    // The rollback happens on the server's own schedule, so the test waits for D's rollback, the
    // last expected call.
    waitFor( abandoned, "D rollback" );
    assertEquals( "[C start, D start, C end, D end, C rollback, D rollback]", abandoned.toString() );
    assertEquals( Status.STATUS_ROLLEDBACK, transaction.getStatus() );
  }

  @Test( timeout = 60000 )
  public void theCommitCoordinatorTheConfigNamesCommitsVendorBranches()
    throws Exception
  {
    // branches of the vendor's XA connections go to the coordinator of the default application's
    // commit-coordinator; without one they would be rolled back
    final List calls = new ArrayList();
    InDefaultApplication.run( server, () ->
    {
      // The resources are wrapped in OracleXAPoolConnection; the wrapped recorders still append to
      // calls.
      begin( new OracleXAPoolConnection( new RecordingXAResource( "A", calls, false ) ), new OracleXAPoolConnection( new RecordingXAResource( "B", calls, false ) ) );
      userTransaction().commit();
      return null;
    } );
    assertEquals( "[A start, B start, A end, B end, A prepare, B prepare, A commit, B commit]", calls.toString() );
  }

  /**
   * A resource that answers prepare read-only: it has nothing to commit or roll back.
   */
  private static XAResource readOnly( String name, List calls )
  {
    // Prepare still records through super before the read-only vote.
    return new RecordingXAResource( name, calls, false )
    {
      public synchronized int prepare( Xid xid )
        throws XAException
      {
        super.prepare( xid );
        // The transaction manager leaves B out of the commit phase, as the expected list without
        // "B commit" shows.
        return XA_RDONLY;
      }
    };
  }

  @Test( timeout = 60000 )
  public void aReadOnlyResourceIsNotCommitted()
    throws Exception
  {
    final List calls = new ArrayList();
    InDefaultApplication.run( server, () ->
    {
      begin( new RecordingXAResource( "A", calls, false ), readOnly( "B", calls ) );
      userTransaction().commit();
      return null;
    } );
    assertEquals( "[A start, B start, A end, B end, A prepare, B prepare, A commit]", calls.toString() );
  }

  @Test( timeout = 60000 )
  public void aResourceVotingNoRollsBackEveryPreparedOne()
    throws Exception
  {
    final List calls = new ArrayList();
    try
    {
      InDefaultApplication.run( server, () ->
      {
        // C is enlisted on the Transaction returned by begin and prepares last; being built with
        // true, it makes the commit fail.
        begin( new RecordingXAResource( "A", calls, false ), new RecordingXAResource( "B", calls, false ) ).enlistResource( new RecordingXAResource( "C", calls, true ) );
        userTransaction().commit();
        return null;
      } );
      fail( "the commit succeeded: " + calls );
    }
    catch ( HeuristicRollbackException e )
    {
      // the coordinator rolls back every branch; the transaction then rolls them all back again
      assertEquals( "[A start, B start, C start, A end, B end, C end, A prepare, B prepare, C prepare, A forget, A rollback, B forget, B rollback, C forget, C rollback, "
        + "A rollback, B rollback, C rollback]", calls.toString() );
    }
  }
}
