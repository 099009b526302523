package com.dorbevel.server.rmi;

import com.dorbevel.server.ApplicationServerTransaction;

import java.util.List;

/**
 * A remote participant of a transaction for the transaction tests: it writes each transaction
 * command the coordinator sends it ("R prepare") into the list of the test instead of sending it.
 */
public class RecordingRMIConnection
  extends RMIConnection
{
  private final String name;
  private final List calls;

  public RecordingRMIConnection( String name, List calls )
  {
    super( null, null, true );
    this.name = name;
    this.calls = calls;
  }

  private void record( String call )
  {
    synchronized ( calls )
    {
      calls.add( name + " " + call );
    }
  }

  public void transactionPrepare( ApplicationServerTransaction transaction, boolean success )
  {
    record( "prepare" );
  }

  public void transactionCommit( ApplicationServerTransaction transaction, boolean success )
  {
    record( "commit" );
  }

  public void transactionRollback( ApplicationServerTransaction transaction, boolean rollbackLocal )
  {
    record( "rollback" );
  }
}
