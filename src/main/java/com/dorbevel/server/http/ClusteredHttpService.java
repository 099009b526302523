package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.cluster.AbstractClusteredService;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.ejb.EJBOutputStream;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

/**
 * The sessions of a distributable web application in the cluster that rmi.xml configures. Each
 * change the application's ClusteredHttpSessions announce goes to the same application on the
 * other servers, which keep a replicant of the session: a value travels serialized after
 * SESSIONVALUE_HEADER and is deserialized when first read there, a remote object that cannot be
 * serialized is bound in the replicated RMI naming tree and looked up there. A server that joins
 * asks for the sessions the others have, and waits (STATE_WAIT at most) until each server it knows
 * has sent them, so that its first request finds them.
 */
public class ClusteredHttpService
  extends AbstractClusteredService
{
  /**
   * Starts a session value that travels as bytes; the value follows it, serialized.
   */
  public static final byte[] SESSIONVALUE_HEADER = { 5, 78, 2, 6, 1, 10, 98, -34 };

  static final byte VALUE = 1;
  static final byte RMI_VALUE = 2;
  static final byte USER = 3;
  static final byte MAX_INACTIVE_INTERVAL = 4;
  static final byte LAST_ACCESSED_TIME = 5;
  static final byte STATE_REQUEST = 6;
  static final byte STATE = 7;
  static final byte STATE_END = 8;

  /**
   * How long a joining service waits for the sessions of the other servers, in milliseconds; a
   * server that does not run the application does not answer.
   */
  static final long STATE_WAIT = 2000;

  public HttpApplication application;

  /**
   * Where the remote values of the sessions are bound in the RMI naming tree, before the session
   * id and the value's name.
   */
  public String rmiRoot;

  private ClusterListener listener;

  /**
   * This service's request for the sessions, and how many servers have not yet answered it.
   */
  private final String stateRequest = UUID.randomUUID().toString();
  private int stateAwaited;

  ClusteredHttpService( HttpApplication application )
  {
    super( "http:" + application.getApplication().getName() + ( application.contextPath.length() == 0 ? "/" : application.contextPath ) );
    this.application = application;
    rmiRoot = "http-sessions:" + name.substring( "http:".length() ).replace( '/', '_' ) + ":";
  }

  /**
   * Joins the application's sessions to the cluster rmi.xml configures; null when it configures
   * none.
   */
  static ClusteredHttpService join( HttpApplication application )
    throws InstantiationException
  {
    ApplicationServer server = application.getApplication().getServer();
    RMIServerConfig rmiConfig = server.getConfig().getRMIServerConfig();

    if ( rmiConfig == null || !rmiConfig.isClustered() )
      return null;

    ClusteredHttpService service = new ClusteredHttpService( application );
    try
    {
      service.listener = server.getClusterListener( rmiConfig.getClusterAddress(), rmiConfig.getClusterPort(), rmiConfig.getClusterID() );
    }
    catch ( Exception e )
    {
      throw new InstantiationException( "Error joining the cluster at " + rmiConfig.getClusterAddress() + ":" + rmiConfig.getClusterPort() + ": " + e.getMessage() );
    }
    service.listener.addService( service );
    service.awaitState();
    return service;
  }

  /**
   * Waits until each server known when the sessions were asked for has sent them, or STATE_WAIT.
   */
  private synchronized void awaitState()
  {
    long end = System.currentTimeMillis() + STATE_WAIT;
    try
    {
      for ( long left = STATE_WAIT; stateAwaited > 0 && left > 0; left = end - System.currentTimeMillis() )
        wait( left );
    }
    catch ( InterruptedException e )
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The application stops: its sessions' changes are no longer exchanged.
   */
  void leave()
  {
    listener.removeService( name );
  }

  /**
   * Asks the other servers for their sessions of the application.
   */
  public void setContext( com.dorbevel.server.cluster.ClusteredServiceContext context )
  {
    super.setContext( context );

    try
    {
      synchronized ( this )
      {
        stateAwaited = context.getKnownPeers().length;
      }
      Message request = context.getSession().createMessage();
      request.setByteProperty( "command", STATE_REQUEST );
      request.setStringProperty( "request", stateRequest );
      send( request );
    }
    catch ( JMSException e )
    {
      application.log( "Error asking the cluster for the sessions of " + name, e );
    }
  }

  /**
   * A message about the session: its command, the session's id and its timeout.
   */
  private Message prepare( Message message, byte command, ByteString id )
    throws JMSException
  {
    message.setByteProperty( "command", command );
    message.setStringProperty( "session", id.toString() );

    DorbevelHttpSession session = application.getSession( id.toString() );
    message.setIntProperty( "timeout", session == null ? -1 : session.getMaxInactiveInterval() );

    return message;
  }

  /**
   * The value serialized after SESSIONVALUE_HEADER.
   */
  static byte[] serialize( Object value )
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write( SESSIONVALUE_HEADER );
    ObjectOutputStream out = new EJBOutputStream( bytes );
    out.writeObject( value );
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Sends a value of the session; a null value removes it.
   */
  public void sendSessionValueUpdate( ByteString id, String name, Object value )
  {
    try
    {
      BytesMessage message = (BytesMessage) prepare( context.getSession().createBytesMessage(), VALUE, id );
      message.setStringProperty( "name", name );
      if ( value != null )
        message.writeBytes( serialize( value ) );
      send( message );
    }
    catch ( Exception e )
    {
      application.log( "Error replicating the value " + name + " of session " + id, e );
    }
  }

  /**
   * Binds a remote value of the session in the replicated naming tree, where the other servers
   * look it up.
   */
  public void updateSessionRMIValue( ByteString id, String name )
  {
    try
    {
      ClusteredHttpSession session = (ClusteredHttpSession) application.getSession( id.toString() );
      rmiContext().rebind( session.getRMIPath( name ), session.getValueFromMap( name ) );
    }
    catch ( NamingException e )
    {
      application.log( "Error binding the remote value " + name + " of session " + id, e );
      return;
    }
    sendSessionProperty( RMI_VALUE, id, "name", name );
  }

  private RMIContext rmiContext()
  {
    return application.getApplication().getServer().getRMIServer().getContext( null, null, null, true, false );
  }

  /**
   * Sends a message about the session with one property.
   */
  private void sendSessionProperty( byte command, ByteString id, String property, Object value )
  {
    try
    {
      Message message = prepare( context.getSession().createMessage(), command, id );
      message.setObjectProperty( property, value );
      send( message );
    }
    catch ( JMSException e )
    {
      application.log( "Error replicating the " + property + " of session " + id, e );
    }
  }

  public void sendSessionUserUpdate( ByteString id, String userName )
  {
    sendSessionProperty( USER, id, "user", userName );
  }

  public void changeSessionMaxInactiveInterval( ByteString id, int interval )
  {
    sendSessionProperty( MAX_INACTIVE_INTERVAL, id, "interval", Integer.valueOf( interval ) );
  }

  public void setSessionLastAccessedTime( ByteString id, long time )
  {
    sendSessionProperty( LAST_ACCESSED_TIME, id, "time", Long.valueOf( time ) );
  }

  /**
   * The replicant of the session the message is about; made when it is the first news of it.
   */
  private ClusteredHttpSession replicant( Message message )
    throws JMSException
  {
    String id = message.getStringProperty( "session" );
    DorbevelHttpSession session = application.getSession( id );

    if ( session != null )
      return (ClusteredHttpSession) session;

    byte[] idBytes = id.getBytes();
    ClusteredHttpSession created = new ClusteredHttpSession( this, application, new ByteString( idBytes ), idBytes, message.getIntProperty( "timeout" ) );
    created.makeReplicant();
    application.addSession( created );
    return created;
  }

  public void receive( Message message )
  {
    try
    {
      byte command = message.getByteProperty( "command" );

      if ( command == STATE_REQUEST )
        sendState( message.getStringProperty( "request" ) );
      else if ( command == STATE )
        receiveState( (BytesMessage) message );
      else if ( command == STATE_END )
      {
        synchronized ( this )
        {
          if ( stateRequest.equals( message.getStringProperty( "request" ) ) )
            stateAwaited--;
          notifyAll();
        }
      }
      else
      {
        ClusteredHttpSession session = replicant( message );
        String name = message.getStringProperty( "name" );

        if ( command == VALUE )
        {
          BytesMessage bytes = (BytesMessage) message;
          byte[] value = new byte[(int) bytes.getBodyLength()];
          bytes.readBytes( value );

          synchronized ( session )
          {
            if ( value.length == 0 )
              session.values.remove( name );
            else
              session.putValueSilently( name, value );
          }
        }
        else if ( command == RMI_VALUE )
          session.putValueSilently( name, rmiContext().lookup( session.getRMIPath( name ) ) );
        else if ( command == USER )
        {
          User user = application.getUserManager().getUser( message.getStringProperty( "user" ) );
          session.setUserSilently( user );
        }
        else if ( command == MAX_INACTIVE_INTERVAL )
          session.maxInactiveInterval = message.getIntProperty( "interval" );
        else if ( command == LAST_ACCESSED_TIME )
          session.setLastAccessedTime( message.getLongProperty( "time" ) );
      }
    }
    catch ( Exception e )
    {
      application.log( "Error in a cluster message of " + name, e );
    }
  }

  /**
   * Sends each session of the application, one message each, then the end of the answer to the
   * request.
   */
  private void sendState( String request )
    throws JMSException, IOException
  {
    for ( Iterator i = application.getSessions().iterator(); i.hasNext(); )
    {
      DorbevelHttpSession session = (DorbevelHttpSession) i.next();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new EJBOutputStream( bytes );

      synchronized ( session )
      {
        session.write( out );
      }
      out.close();

      BytesMessage message = context.getSession().createBytesMessage();
      message.setByteProperty( "command", STATE );
      message.writeBytes( bytes.toByteArray() );
      send( message );
    }

    Message end = context.getSession().createMessage();
    end.setByteProperty( "command", STATE_END );
    end.setStringProperty( "request", request );
    send( end );
  }

  /**
   * Takes a session another server sent, unless this one has it already.
   */
  private void receiveState( BytesMessage message )
    throws JMSException, IOException, ClassNotFoundException
  {
    byte[] state = new byte[(int) message.getBodyLength()];
    message.readBytes( state );

    HttpApplicationInputStream in = new HttpApplicationInputStream( new ByteArrayInputStream( state ), application );
    ClusteredHttpSession session = ClusteredHttpSession.read( in, this );
    in.close();

    if ( application.getSession( session.getId() ) == null )
    {
      session.makeReplicant();
      application.addSession( session );
    }
  }
}
