/*
 * Creates this session's messages, producers, consumers, browsers and destinations. Creators for
 * one domain check the session's domain code first: 0 for queue-only calls, 1 for topic-only
 * calls. Producers route sends through send, which fills the JMS headers and enqueues to the
 * broker under txName. Consumers obtain messages either by pulling them with getOneMessage or by
 * push delivery through handleMessage. Both paths run under m_deliveryLock, which localClose and
 * waitIdle also take, so delivery, close and idle waits never overlap. txName, isTxActive and
 * isXAActive decide how every broker call treats uncommitted work. m_attempts counts listener
 * failures per message ID across redeliveries.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A session of a connection, for the unified (2), queue (0) or topic (1) domain. The broker keeps
 * the session's uncommitted work under the session's name (txName): what a transacted session
 * sends and receives until commit or rollback, what a client-acknowledge session received until
 * acknowledge or recover, and the message a listener of an auto-acknowledge session is handling
 * until it returns. A message whose listener keeps failing goes, after a number of redeliveries,
 * to the server's exception queue. Deliveries of one session run one at a time; the session
 * delivers only while its connection is started.
 */
public class DorbevelSession
  extends JMSObject
  implements Session, QueueSession, TopicSession, JMSDomain
{
  /**
   * ackMode is validated only for non-transacted sessions. A transacted session stores
   * SESSION_TRANSACTED whatever was passed, so (true, 99) is accepted.
   */
  DorbevelSession( DorbevelConnection conn, boolean transacted, int ackMode, boolean isXA, int domain )
    throws JMSException
  {
    super( "Session", conn );

    if ( !transacted && ackMode != AUTO_ACKNOWLEDGE && ackMode != CLIENT_ACKNOWLEDGE && ackMode != DUPS_OK_ACKNOWLEDGE )
      throw new JMSException( ErrorCodes.getMessage( ErrorCodes.INVALID_ACK_MODE, new Integer( ackMode ) ) );

    m_conn = conn;
    m_transacted = transacted;
    m_ackMode = transacted ? SESSION_TRANSACTED : ackMode;
    m_isXA = isXA;
    m_domain = domain;

    m_conn.attach( this );

    state( "domain", JMSUtils.pp( m_domain ) );
    state( "transacted", "" + m_transacted );
    state( "acknowledgeMode", m_ackMode );
    state( "isXA", "" + m_isXA );
  }

  public String toString()
  {
    return JMSUtils.pp( m_isXA, m_domain ) + "Session[" + getID() + "]";
  }

  //===========================================================================
  // MESSAGES
  //===========================================================================

  public synchronized BytesMessage createBytesMessage()
    throws JMSException
  {
    lock( "createBytesMessage" );
    try
    {
      return new DorbevelBytesMessage();
    }
    finally
    {
      unlock();
    }
  }

  public synchronized MapMessage createMapMessage()
    throws JMSException
  {
    lock( "createMapMessage" );
    try
    {
      return new DorbevelMapMessage();
    }
    finally
    {
      unlock();
    }
  }

  public synchronized Message createMessage()
    throws JMSException
  {
    lock( "createMessage" );
    try
    {
      return new DorbevelMessage();
    }
    finally
    {
      unlock();
    }
  }

  public synchronized ObjectMessage createObjectMessage()
    throws JMSException
  {
    // A null object leaves the body empty, so getObject on the new message returns null.
    return createObjectMessage( null );
  }

  public synchronized ObjectMessage createObjectMessage( Serializable obj )
    throws JMSException
  {
    lock( "createObjectMessage" );
    try
    {
      DorbevelObjectMessage ret = new DorbevelObjectMessage();
      ret.setObject( obj );
      return ret;
    }
    finally
    {
      unlock();
    }
  }

  public synchronized StreamMessage createStreamMessage()
    throws JMSException
  {
    lock( "createStreamMessage" );
    try
    {
      return new DorbevelStreamMessage();
    }
    finally
    {
      unlock();
    }
  }

  public synchronized TextMessage createTextMessage()
    throws JMSException
  {
    // Delegates with null, so the new message starts with a null body.
    return createTextMessage( null );
  }

  public synchronized TextMessage createTextMessage( String text )
    throws JMSException
  {
    lock( "createTextMessage" );
    try
    {
      DorbevelTextMessage ret = new DorbevelTextMessage();
      ret.setText( text );
      return ret;
    }
    finally
    {
      unlock();
    }
  }

  //===========================================================================
  // TRANSACTIONS AND ACKNOWLEDGEMENT
  //===========================================================================

  public synchronized boolean getTransacted()
    throws JMSException
  {
    lock( "getTransacted" );
    try
    {
      return m_transacted;
    }
    finally
    {
      unlock();
    }
  }

  public synchronized int getAcknowledgeMode()
    throws JMSException
  {
    lock( "getAcknowledgeMode" );
    try
    {
      return m_ackMode;
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Makes what the session sent since the last commit visible and removes what it received.
   */
  public synchronized void commit()
    throws JMSException
  {
    lock( "commit" );
    try
    {
      assertLocalTransaction( "commit" );
      // The checks run before the broker is contacted, so an XA or non-transacted session fails
      // without touching the work held under txName.
      getServer().commit( txName() );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Drops what the session sent since the last commit and gives back what it received, to be
   * redelivered.
   */
  public synchronized void rollback()
    throws JMSException
  {
    lock( "rollback" );
    try
    {
      assertLocalTransaction( "rollback" );
      getServer().rollback( txName() );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Gives back the messages received and not yet acknowledged, to be redelivered.
   */
  public synchronized void recover()
    throws JMSException
  {
    lock( "recover" );
    try
    {
      if ( m_transacted )
        throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.IS_TRANSACTED, this, "recover" ) );
      // This is the same broker rollback used by rollback(), applied to the non-transacted work
      // held under this session's name.
      getServer().rollback( txName() );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Message.acknowledge of a client-acknowledge session: removes every message the session
   * received so far.
   */
  synchronized void acknowledge()
    throws JMSException
  {
    lock( "acknowledge" );
    try
    {
      // In any other acknowledge mode, or while a transaction is active, this does nothing.
      if ( m_ackMode == CLIENT_ACKNOWLEDGE && !isTxActive() )
        getServer().commit( txName() );
    }
    finally
    {
      unlock();
    }
  }

  private void assertLocalTransaction( String func )
    throws JMSException
  {
    // XA is tested first, so a transacted XA session gets TransactionInProgressException rather
    // than IllegalStateException.
    if ( m_isXA )
      throw new javax.jms.TransactionInProgressException( ErrorCodes.getMessage( ErrorCodes.IS_XA, this, func ) );
    if ( !m_transacted )
      throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.NOT_TRANSACTED, this, func ) );
  }

  //===========================================================================
  // SESSION LISTENER (for connection consumers)
  //===========================================================================

  public synchronized MessageListener getMessageListener()
    throws JMSException
  {
    lock( "getMessageListener" );
    try
    {
      return m_listener;
    }
    finally
    {
      unlock();
    }
  }

  public synchronized void setMessageListener( MessageListener listener )
    throws JMSException
  {
    lock( "setMessageListener" );
    try
    {
      JMSUtils.assertNotContainer( this, "setMessageListener" );
      // A session listener cannot be cleared while loaded messages wait for run, and it cannot be
      // set while any consumer of the session has its own listener; m_listeners holds the IDs of
      // those consumers.
      if ( listener == null && m_loaded.size() > 0 )
        throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.HAS_UNPROCESSED_MESSAGES, this, new Integer( m_loaded.size() ) ) );
      if ( listener != null && m_listeners.size() > 0 )
        throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.MULTI_LISTENER_ERROR, this, new Integer( m_listeners.size() ), m_conn ) );
      m_listener = listener;
      state( "sessionListener", "" + listener );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Hands the messages a connection consumer loaded to the session's listener.
   */
  public void run()
  {
    List msgs;
    MessageListener listener;
    synchronized ( this )
    {
      // The batch and the listener are taken under the monitor and delivered outside it. A
      // loadMessage call made during delivery is therefore not blocked and goes into the next run.
      msgs = new ArrayList( m_loaded );
      m_loaded.clear();
      listener = m_listener;
    }

    for ( Iterator iter = msgs.iterator(); iter.hasNext(); )
    {
      Message msg = (Message) iter.next();
      try
      {
        // Without a listener, each message of the batch is only logged. It has already been
        // removed from m_loaded, so it is not retried here.
        if ( listener == null )
          throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.NULL_LISTENER, this, this ) );
        listener.onMessage( msg );
      }
      catch ( Throwable ex )
      {
        // Any Throwable is caught, so one failing message does not stop the rest of the batch.
        JMSUtils.warn( "run(" + this + ")", ex );
      }
    }
  }

  synchronized void loadMessage( Message msg )
  {
    m_loaded.add( msg );
  }

  //===========================================================================
  // PRODUCERS, CONSUMERS, BROWSERS
  //===========================================================================

  public synchronized MessageProducer createProducer( Destination d )
    throws JMSException
  {
    lock( "createProducer" );
    try
    {
      // Domain 2 is the unified producer, and no domain check is made here.
      return new DorbevelMessageProducer( this, d, 2 );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized QueueSender createSender( Queue q )
    throws JMSException
  {
    lock( "createSender" );
    try
    {
      // Queue-only call: the required domain 0 is checked against the session's own.
      JMSUtils.assertDomain( this, 0, m_domain );
      return new DorbevelQueueSender( this, q );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized TopicPublisher createPublisher( Topic t )
    throws JMSException
  {
    lock( "createPublisher" );
    try
    {
      JMSUtils.assertDomain( this, 1, m_domain );
      return new DorbevelTopicPublisher( this, t );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized MessageConsumer createConsumer( Destination d )
    throws JMSException
  {
    return createConsumer( d, null, false );
  }

  public synchronized MessageConsumer createConsumer( Destination d, String selector )
    throws JMSException
  {
    return createConsumer( d, selector, false );
  }

  public synchronized MessageConsumer createConsumer( Destination d, String selector, boolean noLocal )
    throws JMSException
  {
    lock( "createConsumer" );
    try
    {
      // No domain check is made here. A queue gets a receiver, and any other destination gets a
      // subscriber with no name, so it is not durable.
      if ( JMSUtils.isQ( d ) )
        return new DorbevelQueueReceiver( this, (Queue) d, selector );
      return new DorbevelTopicSubscriber( this, d, null, selector, noLocal );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized QueueReceiver createReceiver( Queue q )
    throws JMSException
  {
    return createReceiver( q, null );
  }

  public synchronized QueueReceiver createReceiver( Queue q, String selector )
    throws JMSException
  {
    lock( "createReceiver" );
    try
    {
      JMSUtils.assertDomain( this, 0, m_domain );
      return new DorbevelQueueReceiver( this, q, selector );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized TopicSubscriber createSubscriber( Topic t )
    throws JMSException
  {
    return createSubscriber( t, null, false );
  }

  public synchronized TopicSubscriber createSubscriber( Topic t, String selector, boolean noLocal )
    throws JMSException
  {
    lock( "createSubscriber" );
    try
    {
      JMSUtils.assertDomain( this, 1, m_domain );
      return new DorbevelTopicSubscriber( this, t, null, selector, noLocal );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized TopicSubscriber createDurableSubscriber( Topic t, String name )
    throws JMSException
  {
    return createDurableSubscriber( t, name, null, false );
  }

  /**
   * The subscription lives on, keeping what is published to the topic, while no subscriber of
   * the connection's client ID and this name is open, until unsubscribe.
   */
  public synchronized TopicSubscriber createDurableSubscriber( Topic t, String name, String selector, boolean noLocal )
    throws JMSException
  {
    lock( "createDurableSubscriber" );
    try
    {
      JMSUtils.assertDomain( this, 1, m_domain );
      // A null or empty subscription name is reported as an invalid consumer name before a
      // subscriber is made.
      if ( JMSUtils.isNull( name ) )
        JMSUtils.toJMSException( ErrorCodes.getMessage( ErrorCodes.INVALID_CONSUMER_NAME, this ) );
      return new DorbevelTopicSubscriber( this, t, name, selector, noLocal );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized void unsubscribe( String name )
    throws JMSException
  {
    lock( "unsubscribe" );
    try
    {
      JMSUtils.assertDomain( this, 1, m_domain );
      // Only the subscription name goes to the broker; the connection's client ID is not passed
      // here.
      getServer().unsubscribe( name );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized QueueBrowser createBrowser( Queue q )
    throws JMSException
  {
    return createBrowser( q, null );
  }

  public synchronized QueueBrowser createBrowser( Queue q, String selector )
    throws JMSException
  {
    lock( "createBrowser" );
    try
    {
      JMSUtils.assertDomain( this, 0, m_domain );
      return new DorbevelQueueBrowser( this, q, selector );
    }
    finally
    {
      unlock();
    }
  }

  //===========================================================================
  // DESTINATIONS
  //===========================================================================

  /**
   * A queue the server defines.
   */
  public synchronized Queue createQueue( String name )
    throws JMSException
  {
    lock( "createQueue" );
    try
    {
      JMSUtils.assertDomain( this, 0, m_domain );
      checkName( name );
      // The connection looks the name up. A null result means the server defines no such queue,
      // and no queue is created.
      Queue ret = m_conn.createQueue( name );
      if ( ret == null )
        throw new InvalidDestinationException( ErrorCodes.getMessage( ErrorCodes.DESTINATION_UNKNOWN, this, name, m_conn.getID() ) );
      return ret;
    }
    finally
    {
      unlock();
    }
  }

  public synchronized Topic createTopic( String name )
    throws JMSException
  {
    lock( "createTopic" );
    try
    {
      JMSUtils.assertDomain( this, 1, m_domain );
      checkName( name );
      Topic ret = m_conn.createTopic( name );
      if ( ret == null )
        throw new InvalidDestinationException( ErrorCodes.getMessage( ErrorCodes.DESTINATION_UNKNOWN, this, name, m_conn.getID() ) );
      return ret;
    }
    finally
    {
      unlock();
    }
  }

  public synchronized TemporaryQueue createTemporaryQueue()
    throws JMSException
  {
    lock( "createTemporaryQueue" );
    try
    {
      JMSUtils.assertDomain( this, 0, m_domain );
      // The server registers the generated name first, with true marking a queue and false a
      // topic, and only then is the local object built on that name.
      String name = JMSUtils.newID( "TemporaryQueue" );
      getServer().createTemporary( name, true, m_domain );
      return new DorbevelTemporaryQueue( name, m_conn, m_domain );
    }
    finally
    {
      unlock();
    }
  }

  public synchronized TemporaryTopic createTemporaryTopic()
    throws JMSException
  {
    lock( "createTemporaryTopic" );
    try
    {
      JMSUtils.assertDomain( this, 1, m_domain );
      String name = JMSUtils.newID( "TemporaryTopic" );
      getServer().createTemporary( name, false, m_domain );
      return new DorbevelTemporaryTopic( name, m_conn, m_domain );
    }
    finally
    {
      unlock();
    }
  }

  private void checkName( String name )
    throws JMSException
  {
    if ( JMSUtils.isNull( name ) )
      throw new InvalidDestinationException( ErrorCodes.getMessage( ErrorCodes.INVALID_DESTINATION_NAME, this ) );
  }

  //===========================================================================
  // DOMAIN
  //===========================================================================

  public final boolean isXA()
  {
    return m_isXA;
  }

  public final int getDomain()
  {
    return m_domain;
  }

  //===========================================================================
  // FOR PRODUCERS AND CONSUMERS
  //===========================================================================

  final DorbevelConnection getConnection()
  {
    return m_conn;
  }

  final JMSCommands getServer()
    throws JMSException
  {
    return m_conn.getServer();
  }

  /**
   * Sends a message on behalf of a producer: sets its header fields as JMS requires, converts a
   * message of another provider, and hands it to the broker, held until commit in a transaction.
   */
  final void send( DorbevelMessageProducer producer, Destination dest, Message msg, int deliveryMode, int priority, long ttl, boolean noMsgID, boolean noTimestamp )
    throws JMSException
  {
    lock( "send" );
    try
    {
      // A single clock reading feeds both fields. With now 1000 and ttl 60000 the expiration is
      // 61000; ttl 0 gives expiration 0, which means the message never expires. noTimestamp gives
      // a timestamp of 0.
      long now = System.currentTimeMillis();
      // An ID is generated even when noMsgID is set, because setID below always receives it along
      // with the flag.
      String id = "ID:" + JMSUtils.newID( "Message" );

      // The headers are set on the caller's message before any conversion, and convert copies them
      // from that message.
      msg.setJMSDestination( dest );
      msg.setJMSDeliveryMode( deliveryMode );
      msg.setJMSPriority( priority );
      msg.setJMSExpiration( ttl > 0 ? now + ttl : 0 );
      msg.setJMSTimestamp( noTimestamp ? 0 : now );

      DorbevelMessage dmsg;
      if ( msg instanceof DorbevelMessage )
        dmsg = (DorbevelMessage) msg;
      else
      {
        // convert does not copy JMSMessageID, so this ID stays on the caller's foreign message;
        // the converted copy gets its ID from setID below.
        msg.setJMSMessageID( noMsgID ? null : id );
        dmsg = convert( msg );
      }
      dmsg.setID( id, noMsgID );
      // JMSXUserID is added only when the connection has a non-empty user.
      if ( !JMSUtils.isNull( m_conn.getUser() ) )
        dmsg.forceObjectProperty( "JMSXUserID", m_conn.getUser() );
      if ( isTxActive() )
        dmsg.forceObjectProperty( "JMSXProducerTXID", txName() );

      // The arguments are the destination name, the work name, whether the send is held until
      // commit, the message, and the XA flag.
      getServer().enqMessage( JMSUtils.getName( dest ), txName(), isTxActive(), dmsg, isXAActive() );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * The next message for a consumer, or null; synchronous receives of an auto-acknowledge session
   * remove the message at once.
   */
  final Message getOneMessage( int consID )
    throws JMSException
  {
    lock( "receive" );
    try
    {
      synchronized ( m_deliveryLock )
      {
        // When the connection is stopped or the session is closed, this returns null at once
        // rather than waiting for a message.
        if ( !m_conn.isStarted() || isClosed() )
          return null;
        // Transacted and client-acknowledge sessions ask the broker to keep the message under
        // txName until commit or acknowledge. Auto- and dups-ok-acknowledge sessions do not.
        boolean keepState = isTxActive() || m_ackMode == CLIENT_ACKNOWLEDGE;
        DorbevelMessage msg = getServer().deqMessage( consID, txName(), isTxActive() ? txName() : "", keepState, isXAActive() );
        if ( msg != null )
          received( msg );
        return msg;
      }
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Delivers one message to a consumer's listener; false when there was none. Outside a
   * transaction and client acknowledgement the message is acknowledged when the listener
   * returns, and given back for redelivery when it throws.
   */
  final boolean handleMessage( int consID, MessageListener listener, DorbevelMessageConsumer cons )
    throws JMSException
  {
    lock( "onMessage" );
    try
    {
      synchronized ( m_deliveryLock )
      {
        if ( !m_conn.isStarted() || isClosed() )
          return false;
        boolean autoAck = !isTxActive() && m_ackMode != CLIENT_ACKNOWLEDGE;
        // keepState is always true here, so a message whose listener fails can still be rolled
        // back for redelivery.
        DorbevelMessage msg = getServer().deqMessage( consID, txName(), isTxActive() ? txName() : "", true, isXAActive() );
        if ( msg == null )
          return false;
        received( msg );

        Throwable failure = null;
        // Only RuntimeException is caught. An Error leaves the method through the finally block
        // without acknowledgeDelivery running.
        try
        {
          listener.onMessage( msg );
        }
        catch ( RuntimeException ex )
        {
          failure = ex;
          JMSUtils.warn( "onMessage(" + cons + ")", ex );
        }

        // In a transacted or client-acknowledge session the message stays pending for the
        // application's commit or acknowledge, and a listener failure is only logged.
        if ( autoAck )
          acknowledgeDelivery( msg, listener, failure );
        return true;
      }
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Success clears the message's count and commits it. With LISTENER_ATTEMPTS 3, the first failure
   * sets n to 1 and the second to 2, and each rolls back for redelivery. The third failure makes n
   * 3, which is not below 3, so the message is committed and a copy goes to the exception queue.
   */
  private void acknowledgeDelivery( DorbevelMessage msg, MessageListener listener, Throwable failure )
    throws JMSException
  {
    String id = msg.getID();
    if ( failure == null )
    {
      m_attempts.remove( id );
      getServer().commit( txName() );
      return;
    }

    Integer attempts = (Integer) m_attempts.get( id );
    int n = attempts == null ? 1 : attempts.intValue() + 1;
    if ( n < LISTENER_ATTEMPTS )
    {
      m_attempts.put( id, new Integer( n ) );
      getServer().rollback( txName() );
      return;
    }

    m_attempts.remove( id );
    JMSUtils.warn( ErrorCodes.getMessage( ErrorCodes.LISTENER_ERROR, this, listener, msg.getID(), "" + n ) );
    // The commit removes the original before the copy is enqueued.
    getServer().commit( txName() );
    DorbevelMessage copy = msg.cloneMessage();
    // The delivered message was made read-only, so the clone must be writable before its
    // expiration can be reset. Expiration 0 means the copy never expires.
    copy.setReadOnly( false );
    copy.setPropsReadOnly( false );
    copy.setJMSExpiration( 0 );
    // false means the copy is not held in a transaction, and no XA flag is passed.
    getServer().enqMessage( JMSServer.EXCEPTION_QUEUE, txName(), false, copy, false );
  }

  private void received( DorbevelMessage msg )
  {
    // Attaching the session lets Message.acknowledge reach this session. Body and properties
    // become read-only for the receiver.
    msg.setSession( this );
    msg.setReadOnly( true );
    msg.setPropsReadOnly( true );
  }

  /**
   * A consumer with a listener cannot receive synchronously, nor can the other consumers of its
   * session.
   */
  final void assertNoListener()
    throws JMSException
  {
    synchronized ( m_listeners )
    {
      if ( m_listeners.size() > 0 )
        throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.SESSION_HAS_LISTENER, this, new Integer( m_listeners.size() ) ) );
    }
  }

  final void addListener( String consID )
    throws JMSException
  {
    synchronized ( m_listeners )
    {
      m_listeners.add( consID );
    }
    // The size is read after the lock on m_listeners has been released.
    state( "listeners", m_listeners.size() );
  }

  final void removeListener( String consID )
  {
    synchronized ( m_listeners )
    {
      m_listeners.remove( consID );
    }
  }

  /**
   * A message of another provider as one of ours.
   */
  private DorbevelMessage convert( Message msg )
    throws JMSException
  {
    // Every conversion logs a warning with the class name of the foreign message.
    JMSUtils.warn( ErrorCodes.getMessage( ErrorCodes.BAD_FOREIGN, "", msg.getClass().getName() ) );

    DorbevelMessage ret;
    if ( msg instanceof TextMessage )
    {
      DorbevelTextMessage tmsg = new DorbevelTextMessage();
      tmsg.setText( ( (TextMessage) msg ).getText() );
      ret = tmsg;
    }
    else if ( msg instanceof ObjectMessage )
    {
      DorbevelObjectMessage omsg = new DorbevelObjectMessage();
      omsg.setObject( ( (ObjectMessage) msg ).getObject() );
      ret = omsg;
    }
    else if ( msg instanceof MapMessage )
    {
      DorbevelMapMessage mmsg = new DorbevelMapMessage();
      for ( Enumeration names = ( (MapMessage) msg ).getMapNames(); names.hasMoreElements(); )
      {
        String name = (String) names.nextElement();
        mmsg.setObject( name, ( (MapMessage) msg ).getObject( name ) );
      }
      ret = mmsg;
    }
    else if ( msg instanceof BytesMessage )
    {
      BytesMessage bmsg = (BytesMessage) msg;
      // reset moves the read position to the start of the body so all of it is copied. The length
      // is cast to int.
      bmsg.reset();
      byte[] data = new byte[(int) bmsg.getBodyLength()];
      bmsg.readBytes( data );
      DorbevelBytesMessage dbmsg = new DorbevelBytesMessage();
      dbmsg.writeBytes( data );
      ret = dbmsg;
    }
    else if ( msg instanceof StreamMessage )
    {
      StreamMessage smsg = (StreamMessage) msg;
      smsg.reset();
      DorbevelStreamMessage dsmsg = new DorbevelStreamMessage();
      try
      {
        // The loop copies values until the foreign stream signals its end with
        // MessageEOFException.
        for ( ;; )
          dsmsg.writeObject( smsg.readObject() );
      }
      catch ( MessageEOFException ex )
      {
        JMSUtils.reallyDoNothing( ex );
      }
      ret = dsmsg;
    }
    else
      ret = new DorbevelMessage();

    // Headers and properties are copied after the body, whichever branch built it; JMSMessageID is
    // not among them.
    ret.setJMSDestination( msg.getJMSDestination() );
    ret.setJMSDeliveryMode( msg.getJMSDeliveryMode() );
    ret.setJMSPriority( msg.getJMSPriority() );
    ret.setJMSExpiration( msg.getJMSExpiration() );
    ret.setJMSTimestamp( msg.getJMSTimestamp() );
    ret.setJMSCorrelationID( msg.getJMSCorrelationID() );
    ret.setJMSReplyTo( msg.getJMSReplyTo() );
    ret.setJMSType( msg.getJMSType() );
    for ( Enumeration names = msg.getPropertyNames(); names.hasMoreElements(); )
    {
      String name = (String) names.nextElement();
      ret.forceObjectProperty( name, msg.getObjectProperty( name ) );
    }
    return ret;
  }

  //===========================================================================
  // TRANSACTION STATE (the XA session has its own)
  //===========================================================================

  /**
   * The name the broker keeps the session's uncommitted work under.
   */
  String txName()
  {
    // Each session's uncommitted work is kept by the broker under the session's own ID.
    return getID();
  }

  /**
   * Whether sends and receives are held until commit.
   */
  boolean isTxActive()
  {
    return m_transacted;
  }

  /**
   * Whether the work belongs to a global transaction, which any connection may end.
   */
  boolean isXAActive()
  {
    // false here, so every broker call of this session passes a non-XA flag.
    return false;
  }

  //===========================================================================
  // CLOSE
  //===========================================================================

  /**
   * Gives back what a transacted or client-acknowledge session has not committed or acknowledged.
   */
  protected void localClose()
    throws JMSException
  {
    synchronized ( m_deliveryLock )
    {
      // Loaded messages that were never run are logged and discarded.
      if ( m_loaded.size() > 0 )
        JMSUtils.warn( ErrorCodes.getMessage( ErrorCodes.HAS_UNPROCESSED_MESSAGES, this, new Integer( m_loaded.size() ) ) );
      m_loaded.clear();
      // The rollback runs for a local transaction, a client-acknowledge session, or any message
      // that still has a pending failure count.
      if ( ( m_transacted && !m_isXA ) || m_ackMode == CLIENT_ACKNOWLEDGE || m_attempts.size() > 0 )
        getServer().rollback( txName() );
    }
  }

  void waitIdle()
  {
    // Acquiring and releasing the lock makes the caller wait until no getOneMessage, handleMessage
    // or localClose holds it.
    synchronized ( m_deliveryLock )
    {
      // entered once the delivery in progress is over
    }
  }

  //===========================================================================
  // STATE
  //===========================================================================

  private final DorbevelConnection m_conn;
  private final boolean m_transacted;
  private final int m_ackMode;
  private final boolean m_isXA;
  private final int m_domain;
  /**
   * The session listener used by run for messages from connection consumers.
   */
  private MessageListener m_listener = null;
  /**
   * Messages queued by loadMessage and taken in batches by run.
   */
  private final List m_loaded = new ArrayList();
  private final Set m_listeners = new HashSet();
  /**
   * Maps a message ID to its count of listener failures; an entry is removed on success or when
   * the message goes to the exception queue.
   */
  private final Map m_attempts = new HashMap();
  private final Object m_deliveryLock = new Object();

  /**
   * Read once when the class loads; the knob must hold an Integer.
   */
  private static final int LISTENER_ATTEMPTS = ( (Integer) Knobs.getKnob( "oc4j.jms.listenerAttempts" ) ).intValue();
}
