/*
 * Sends and receives cluster messages for one application's EJB container. Each message is a
 * BytesMessage whose command and node properties carry the command code and the sending node.
 * Session bodies hold a binding path, then session records, then a -1 terminator, and are written
 * by MigrateSFSBAtEndCall or writeSessions and read back by readSessions. Nothing is sent until
 * setContext supplies a context.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.cluster.ClusteredService;
import com.dorbevel.server.cluster.ClusteredServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The EJB part of an application in a cluster: it sends the state of replicated stateful sessions
 * to the other servers (after each call, or all at once when the application stops) and takes in
 * theirs, and tells the others to drop an entity from their caches when it changed here.
 */
public class ClusteredEJBService
  implements ClusteredService, SessionClusterInteraction
{
  /**
   * Values of the "command" byte property, which receive dispatches on. SESSIONS_REQUEST is sent
   * without a body.
   */
  static final byte SESSIONS = 1;
  static final byte FLUSH = 2;
  static final byte SESSIONS_REQUEST = 3;

  private EJBContainer container;
  /**
   * Stamped on every outgoing message so that receive can recognise and skip messages from this
   * node.
   */
  private long nodeID;
  /**
   * Null until setContext is called. While it is null, hasPeers, restoreSessions and flushEJB do
   * nothing; send dereferences it without a check, so its callers must check first.
   */
  private ClusteredServiceContext context;

  public ClusteredEJBService( EJBContainer container, long nodeID )
  {
    this.container = container;
    this.nodeID = nodeID;
  }

  public String getName()
  {
    // Used as the destination name in send; an application named "shop" gives "shop-ejb".
    return container.getApplication().getName() + "-ejb";
  }

  public void setContext( ClusteredServiceContext context )
  {
    this.context = context;
  }

  private boolean hasPeers()
  {
    // A null or empty peer array means no other server is known.
    return context != null && context.getKnownPeers() != null && context.getKnownPeers().length > 0;
  }

  private void send( byte command, byte[] body )
    throws JMSException
  {
    BytesMessage message = context.getSession().createBytesMessage();
    message.setByteProperty( "command", command );
    message.setLongProperty( "node", nodeID );
    if ( body != null )
      message.writeBytes( body );
    context.send( message, getName() );
  }

  /**
   * Asks the other servers for the replicated sessions of this application.
   */
  public void restoreSessions()
    throws JMSException
  {
    if ( context != null )
      send( SESSIONS_REQUEST, null );
  }

  /**
   * Sends the state of a session after a call to it.
   */
  public void MigrateSFSBAtEndCall( StatefulSessionEJBObject session )
  {
    if ( !hasPeers() )
      return;

    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      EJBInternalOutputStream out = new EJBInternalOutputStream( bytes );
      // The binding path goes first so that the receiving node can find the matching home before
      // it reads the session record. The -1 written after the session ends the record loop in
      // readSessions.
      out.writeUTF( session.getMyHome().getBindingPath() );
      out.sessionContext = session.context;
      session.writeSession( out );
      out.writeLong( -1 );
      out.close();
      send( SESSIONS, bytes.toByteArray() );
      // Only set after a successful send. On any failure the error is logged and the flag is left
      // unchanged.
      session.migrated = true;
    }
    catch ( Exception e )
    {
      session.log( "Error replicating session " + session, e );
    }
  }

  /**
   * Hands all sessions of the home over to the other servers; they end here. False when no other
   * server is there to take them.
   */
  public boolean attemptSessionMigration( StatefulSessionEJBHome home )
  {
    if ( !hasPeers() )
      return false;

    try
    {
      send( SESSIONS, writeSessions( home, true ) );
      return true;
    }
    catch ( Exception e )
    {
      home.log( "Error handing the sessions over to the cluster", e );
      return false;
    }
  }

  private byte[] writeSessions( StatefulSessionEJBHome home, boolean handOver )
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    EJBInternalOutputStream out = new EJBInternalOutputStream( bytes );
    out.writeUTF( home.getBindingPath() );
    // Uses the same framing as MigrateSFSBAtEndCall: the binding path, then the records
    // storeSessions writes, then -1.
    container.storeSessions( out, home, handOver, handOver );
    out.writeLong( -1 );
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Tells the other servers that the entity changed, so that they read it anew.
   */
  public void flushEJB( String bindingPath, Object primaryKey )
    throws JMSException
  {
    if ( context == null )
      return;

    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Written with EJBOutputStream, and read by flush through an EJBInputStream on the beans'
      // class loader, so the key's class can be resolved there.
      EJBOutputStream out = new EJBOutputStream( bytes );
      out.writeUTF( bindingPath );
      out.writeObject( primaryKey );
      out.close();
      send( FLUSH, bytes.toByteArray() );
    }
    catch ( IOException e )
    {
      // The IOException is wrapped, with the original linked, so callers only deal with
      // JMSException.
      JMSException jmsException = new JMSException( "Error writing the key " + primaryKey + ": " + e.getMessage() );
      jmsException.setLinkedException( e );
      throw jmsException;
    }
  }

  public void receive( Message message )
  {
    try
    {
      if ( message.getLongProperty( "node" ) == nodeID )
        return;

      byte command = message.getByteProperty( "command" );
      if ( command == SESSIONS_REQUEST )
      {
        for ( Iterator i = homes( StatefulSessionEJBHome.class, null ).iterator(); i.hasNext(); )
        {
          StatefulSessionEJBHome home = (StatefulSessionEJBHome) i.next();
          // Only homes with a non-zero replicationType answer the request. Each home's sessions go
          // out as a separate SESSIONS message, written with handOver false, unlike
          // attemptSessionMigration.
          if ( home.replicationType != 0 )
            send( SESSIONS, writeSessions( home, false ) );
        }
        return;
      }

      // The cast relies on SESSIONS and FLUSH being sent as bytes messages; any exception here is
      // caught and logged below.
      BytesMessage bytesMessage = (BytesMessage) message;
      byte[] body = new byte[(int) bytesMessage.getBodyLength()];
      bytesMessage.readBytes( body );

      // A command that matches none of the codes is ignored.
      if ( command == SESSIONS )
        readSessions( body );
      else if ( command == FLUSH )
        flush( body );
    }
    catch ( Exception e )
    {
      container.getApplication().log( "Error in a cluster message of " + getName(), e );
    }
  }

  private List homes( Class type, String bindingPath )
  {
    List result = new ArrayList();
    // The matching homes are copied while holding the lock on container.homes, so callers can loop
    // over the copy without holding it. A null binding path matches homes of any path.
    synchronized ( container.homes )
    {
      for ( Iterator i = container.homes.iterator(); i.hasNext(); )
      {
        Object home = i.next();
        if ( type.isInstance( home ) && ( bindingPath == null || bindingPath.equals( ( (AbstractEJBHome) home ).getBindingPath() ) ) )
          result.add( home );
      }
    }
    return result;
  }

  private void readSessions( byte[] body )
    throws Exception
  {
    // This first pass reads only the binding path, with no home, in order to find the home. The
    // body is then read again from the start with that home.
    EJBInternalInputStream peek = new EJBInternalInputStream( new ByteArrayInputStream( body ), (AbstractEJBHome) null );
    String bindingPath = peek.readUTF();
    List homes = homes( StatefulSessionEJBHome.class, bindingPath );
    if ( homes.isEmpty() )
    {
      // a home is made on its first lookup: the sessions may come before any
      container.getApplication().getContext().lookup( bindingPath );
      homes = homes( StatefulSessionEJBHome.class, bindingPath );
    }
    // If there is still no home after the lookup, the message is dropped.
    if ( homes.isEmpty() )
      return;

    StatefulSessionEJBHome home = (StatefulSessionEJBHome) homes.get( 0 );
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previous = state.contextContainer;
    try
    {
      // The home is the thread's context container while the sessions are read; the finally block
      // restores the previous one even if reading fails.
      state.contextContainer = home;
      EJBInternalInputStream in = new EJBInternalInputStream( new ByteArrayInputStream( body ), home );
      in.readUTF();
      // Each record is a session id followed by a second long, both passed to readSession; an id
      // of -1 ends the loop.
      for ( long id; ( id = in.readLong() ) != -1; )
        in.readSession( home, id, in.readLong() );
    }
    finally
    {
      state.contextContainer = previous;
    }
  }

  private void flush( byte[] body )
    throws Exception
  {
    EJBInputStream in = new EJBInputStream( new ByteArrayInputStream( body ), container.getBeansClassLoader() );
    String bindingPath = in.readUTF();
    Object primaryKey = in.readObject();

    for ( Iterator i = homes( EntityEJBHome.class, bindingPath ).iterator(); i.hasNext(); )
    {
      EntityEJBHome home = (EntityEJBHome) i.next();
      List stale = new ArrayList();
      // Matching objects are only collected while holding the lock; they are removed afterwards
      // from the copy, outside the lock.
      synchronized ( home.instances )
      {
        for ( Iterator j = home.instances.iterator(); j.hasNext(); )
        {
          EntityEJBObject object = (EntityEJBObject) j.next();
          if ( primaryKey.equals( object.getPrimaryKey_X() ) )
            stale.add( object );
        }
      }
      for ( Iterator j = stale.iterator(); j.hasNext(); )
      {
        EntityEJBObject object = (EntityEJBObject) j.next();
        // Objects that are in a call are skipped and stay in the cache.
        if ( !object.isInCall() )
          object.removeFromCache( false, true );
      }
    }
  }
}
