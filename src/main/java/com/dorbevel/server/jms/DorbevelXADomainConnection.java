/*
 * Adds XA session creation to a domain connection whose superclass is built with true.
 * createXASession goes through createSession. The queue and topic forms lock the connection, check
 * the domain with 0 or 1 and that a session may be made, then build a DorbevelXASession with that
 * same number.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * The connection of the XA factories: its XA sessions take part in global transactions.
 */
public final class DorbevelXADomainConnection
  extends DorbevelDomainConnection
  implements XAConnection, XAQueueConnection, XATopicConnection
{
  DorbevelXADomainConnection( InetAddress addr, int port, String user, String pass, String clientID, int domain )
    throws JMSException
  {
    super( addr, port, user, pass, clientID, true, domain );
  }

  public synchronized XASession createXASession()
    throws JMSException
  {
    // The cast relies on createSession returning an XASession for this connection.
    return (XASession) createSession( true, 0 );
  }

  public synchronized XAQueueSession createXAQueueSession()
    throws JMSException
  {
    lock( "createXAQueueSession" );
    try
    {
      JMSUtils.assertDomain( this, 0, getDomain() );
      assertSession();
      return new DorbevelXASession( this, 0 );
    }
    finally
    {
      // The unlock sits in finally so that a failed domain or session check still releases the
      // lock.
      unlock();
    }
  }

  public synchronized XATopicSession createXATopicSession()
    throws JMSException
  {
    lock( "createXATopicSession" );
    try
    {
      JMSUtils.assertDomain( this, 1, getDomain() );
      assertSession();
      return new DorbevelXASession( this, 1 );
    }
    finally
    {
      unlock();
    }
  }
}
