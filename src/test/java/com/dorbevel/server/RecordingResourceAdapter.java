package com.dorbevel.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import oracle.j2ee.connector.TinyManagedConnectionFactory;

/**
 * The managed connection factory of a resource adapter for the tests, with nothing behind it: a
 * connection handle tells the login its managed connection was opened with, closing it gives that
 * connection back to the container, and each managed connection's XA resource writes the calls it
 * gets into calls. A connection matches a request for the same login.
 */
public class RecordingResourceAdapter
  extends TinyManagedConnectionFactory
{
  static final List calls = new ArrayList();

  public Object createConnectionFactory( ConnectionManager manager )
  {
    return new Factory( this, manager );
  }

  /**
   * The user/password of the subject's password credential for this factory, or "none".
   */
  private String login( Subject subject )
  {
    if ( subject != null )
      for ( Iterator i = subject.getPrivateCredentials( PasswordCredential.class ).iterator(); i.hasNext(); )
      {
        PasswordCredential credential = (PasswordCredential) i.next();
        if ( credential.getManagedConnectionFactory() == this )
          return credential.getUserName() + "/" + new String( credential.getPassword() );
      }
    return "none";
  }

  public ManagedConnection createManagedConnection( Subject subject, ConnectionRequestInfo info )
  {
    return new Connection( login( subject ) );
  }

  public ManagedConnection matchManagedConnections( Set candidates, Subject subject, ConnectionRequestInfo info )
  {
    String login = login( subject );
    for ( Iterator i = candidates.iterator(); i.hasNext(); )
    {
      Connection candidate = (Connection) i.next();
      if ( Objects.equals( candidate.login, login ) )
        return candidate;
    }
    return null;
  }

  /**
   * The connection factory the server binds.
   */
  public static class Factory
  {
    private final ManagedConnectionFactory factory;
    private final ConnectionManager manager;

    Factory( ManagedConnectionFactory factory, ConnectionManager manager )
    {
      this.factory = factory;
      this.manager = manager;
    }

    public Handle getConnection()
      throws ResourceException
    {
      return (Handle) manager.allocateConnection( factory, null );
    }
  }

  /**
   * What the application holds.
   */
  public static class Handle
  {
    final Connection connection;

    Handle( Connection connection )
    {
      this.connection = connection;
    }

    public String login()
    {
      return connection.login;
    }

    public void close()
    {
      ConnectionEvent event = new ConnectionEvent( connection, ConnectionEvent.CONNECTION_CLOSED );
      event.setConnectionHandle( this );
      for ( Iterator i = new ArrayList( connection.listeners ).iterator(); i.hasNext(); )
        ( (ConnectionEventListener) i.next() ).connectionClosed( event );
    }
  }

  static class Connection
    extends TinyManagedConnectionFactory.Connection
  {
    private static int count;

    final String login;
    final List listeners = new ArrayList();
    final XAResource resource;

    Connection( String login )
    {
      this.login = login;
      synchronized ( Connection.class )
      {
        resource = new RecordingXAResource( "connection " + ++count, calls, false );
      }
    }

    public Object getConnection( Subject subject, ConnectionRequestInfo info )
    {
      return new Handle( this );
    }

    public void addConnectionEventListener( ConnectionEventListener listener )
    {
      listeners.add( listener );
    }

    public void removeConnectionEventListener( ConnectionEventListener listener )
    {
      listeners.remove( listener );
    }

    public XAResource getXAResource()
    {
      return resource;
    }
  }
}
