package com.dorbevel.server.rmi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The naming state a server hands to a node joining its cluster.
 */
public class RMIContextReplicationTest
{
  /**
   * A binding whose mask does not allow TRANSFER_SERIALIZABLE (an EJB home, bound with mask 4 by
   * each server's own deployment) stays out of the state, so it never shadows the joining node's
   * own binding of the name.
   */
  @Test
  public void theJoiningNodeGetsOnlyTheBindingsTheirMasksAllow()
    throws Exception
  {
    RMIContext sender = new RMIContext( new RMIServer( null ), "app", null, false );
    sender.bind( "shared", "value" );
    sender.rebind( "home", "sender's", 4 );
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    sender.writeEntries( new DataOutputStream( bytes ) );

    RMIContext receiver = new RMIContext( new RMIServer( null ), "app", null, false );
    receiver.rebind( "home", "receiver's", 4 );
    receiver.readEntries( new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) );

    assertEquals( "value", receiver.lookup( "shared" ) );
    assertEquals( "receiver's", receiver.lookup( "home" ) );
  }
}
