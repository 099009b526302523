/*
 * Drives a two-phase commit by hand through DriverManagerXADataSource wrapped around the declared
 * jdbc/testCore source. A plain connection outside any branch creates a table unique to the run
 * and counts its rows, so it sees only what has been committed. Two XA connections insert under
 * one Xid, then end, prepare and commit; afterwards one branch is ended with TMFAIL and rolled
 * back. The finally block closes both XA connections and drops the table.
 */
package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

/**
 * The emulated XA data source of config/data-sources.xml's xa-location in a two-phase commit
 * that this test coordinates, as the transaction manager does, against the PostgreSQL on this
 * machine.
 */
public class DriverManagerXADataSourceTest
{
  /**
   * The global id is the low byte of id, so ids above 255 wrap: 257 gives the same id as 1.
   */
  private static Xid xid( final int id )
  {
    return new Xid()
    {
      public int getFormatId()
      {
        return 1;
      }

      public byte[] getGlobalTransactionId()
      {
        return new byte[] { (byte) id };
      }

      public byte[] getBranchQualifier()
      {
        return new byte[] { 1 };
      }
    };
  }

  private static int count( Connection connection, String table )
    throws Exception
  {
    ResultSet result = connection.createStatement().executeQuery( "select count(*) from " + table );
    result.next();
    return result.getInt( 1 );
  }

  @Test
  public void twoBranchesCommitInTwoPhasesAndRollBack()
    throws Exception
  {
    DataSource declared = ConfiguredDataSources.declared( "jdbc/testCore" );
    DriverManagerXADataSource xaDataSource = new DriverManagerXADataSource( declared );
    // The nanoTime suffix gives each run its own table, so leftovers of an earlier run cannot
    // change the counts.
    String table = "xa_test_" + System.nanoTime();
    Connection check = declared.getConnection();
    check.createStatement().execute( "create table " + table + " (id int)" );
    XAConnection first = xaDataSource.getXAConnection();
    XAConnection second = xaDataSource.getXAConnection();
    try
    {
      XAResource firstResource = first.getXAResource();
      XAResource secondResource = second.getXAResource();
      Connection firstConnection = first.getConnection();
      Connection secondConnection = second.getConnection();
      // The two connections count as separate resource managers, so each gets its own prepare and
      // commit below.
      assertFalse( firstResource.isSameRM( secondResource ) );

      Xid committed = xid( 1 );
      firstResource.start( committed, XAResource.TMNOFLAGS );
      secondResource.start( committed, XAResource.TMNOFLAGS );
      firstConnection.createStatement().executeUpdate( "insert into " + table + " values (1)" );
      secondConnection.createStatement().executeUpdate( "insert into " + table + " values (2)" );
      // Zero rows before commit shows both inserts are held in uncommitted branches, not
      // auto-committed.
      assertEquals( 0, count( check, table ) );
      firstResource.end( committed, XAResource.TMSUCCESS );
      secondResource.end( committed, XAResource.TMSUCCESS );
      // Both branches must vote XA_OK before either is committed; commit is then called with
      // onePhase false.
      assertEquals( XAResource.XA_OK, firstResource.prepare( committed ) );
      assertEquals( XAResource.XA_OK, secondResource.prepare( committed ) );
      firstResource.commit( committed, false );
      secondResource.commit( committed, false );
      assertEquals( 2, count( check, table ) );
      // Once the branch is committed the connection is back in auto-commit mode.
      assertTrue( firstConnection.getAutoCommit() );

      Xid rolledBack = xid( 2 );
      firstResource.start( rolledBack, XAResource.TMNOFLAGS );
      firstConnection.createStatement().executeUpdate( "insert into " + table + " values (3)" );
      // TMFAIL marks the branch failed, and rollback without a prepare discards row 3, so the
      // count stays 2.
      firstResource.end( rolledBack, XAResource.TMFAIL );
      firstResource.rollback( rolledBack );
      assertEquals( 2, count( check, table ) );
    }
    finally
    {
      first.close();
      second.close();
      check.createStatement().execute( "drop table " + table );
      check.close();
    }
  }
}
