package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * A session of one web application. The requests that use it are counted (beginRequest,
 * endRequest): the application's timeout sweep skips a session while a request is in it.
 * getLastAccessedTime is the start of the last request before the current one.
 *
 * status and the login fields hold a form login in progress: bit 1 says the request that needed
 * the login is saved (method, parameters and path), bit 2 that the last login attempt failed.
 */
public class DorbevelHttpSession
  implements HttpSession, Serializable
{
  public ByteString id;
  public byte[] idBytes;
  public transient HttpApplication application;

  protected Map values;
  public User user;

  protected long creationTime;
  protected long lastAccessedTime;
  protected int maxInactiveInterval;

  public int status;
  public String loginMethod;
  public Map loginParameters;
  public ByteString loginPath;

  private transient int activeRequests;
  private transient long requestStartTime;
  private int requestCount;
  private boolean invalidated;

  /**
   * For a session whose state is read from a stream (read).
   */
  protected DorbevelHttpSession()
  {
  }

  /**
   * maxInactive in seconds; negative never times out.
   */
  public DorbevelHttpSession( HttpApplication application, ByteString id, byte[] idBytes, int maxInactive )
  {
    this.application = application;
    this.id = id;
    this.idBytes = idBytes;
    this.maxInactiveInterval = maxInactive;
    creationTime = System.currentTimeMillis();
    lastAccessedTime = creationTime;
  }

  public String getId()
  {
    return id.toString();
  }

  public long getCreationTime()
  {
    checkValid();
    return creationTime;
  }

  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public void setMaxInactiveInterval( int interval )
  {
    maxInactiveInterval = interval;
  }

  public int getMaxInactiveInterval()
  {
    return maxInactiveInterval;
  }

  /**
   * @deprecated the servlet API has no session contexts any more.
   */
  public HttpSessionContext getSessionContext()
  {
    return null;
  }

  /**
   * True until a second request has joined the session.
   */
  public boolean isNew()
  {
    checkValid();
    return requestCount <= 1;
  }

  public boolean isValid()
  {
    return !invalidated;
  }

  private void checkValid()
  {
    if ( invalidated )
      throw new IllegalStateException( "Session " + id + " has been invalidated" );
  }

  // the map of values, without events

  protected Object getValueFromMap( String name )
  {
    return values == null ? null : values.get( name );
  }

  protected void putValueToMap( String name, Object value )
  {
    if ( values == null )
      values = new HashMap();
    values.put( name, value );
  }

  /**
   * Replaces a value without telling listeners (or, in a cluster, the other servers).
   */
  protected void putValueSilently( String name, Object value )
  {
    putValueToMap( name, value );
  }

  // attributes

  public Object getAttribute( String name )
  {
    checkValid();
    return getValueFromMap( name );
  }

  public Object getValue( String name )
  {
    return getAttribute( name );
  }

  public Enumeration getAttributeNames()
  {
    checkValid();
    synchronized ( this )
    {
      return Collections.enumeration( values == null ? new ArrayList() : new ArrayList( values.keySet() ) );
    }
  }

  public String[] getValueNames()
  {
    checkValid();
    synchronized ( this )
    {
      return values == null ? new String[0] : (String[]) values.keySet().toArray( new String[values.size()] );
    }
  }

  /**
   * A null value removes the attribute. The old value, if it listens, is told it is unbound, the new
   * one that it is bound, and the application's attribute listeners hear of the change.
   */
  public void setAttribute( String name, Object value )
  {
    checkValid();
    if ( value == null )
    {
      removeAttribute( name );
      return;
    }

    Object old;
    synchronized ( this )
    {
      old = getValueFromMap( name );
      putValueToMap( name, value );
    }

    if ( value instanceof HttpSessionBindingListener )
      ( (HttpSessionBindingListener) value ).valueBound( new HttpSessionBindingEvent( this, name, value ) );
    if ( old instanceof HttpSessionBindingListener && old != value )
      ( (HttpSessionBindingListener) old ).valueUnbound( new HttpSessionBindingEvent( this, name, old ) );

    if ( application != null )
    {
      if ( old == null )
        application.fireSessionAttributeEvent( HttpApplication.ATTRIBUTE_ADDED, new HttpSessionBindingEvent( this, name, value ) );
      else
        application.fireSessionAttributeEvent( HttpApplication.ATTRIBUTE_REPLACED, new HttpSessionBindingEvent( this, name, old ) );
    }
  }

  public void putValue( String name, Object value )
  {
    setAttribute( name, value );
  }

  public void removeAttribute( String name )
  {
    checkValid();
    Object old;
    synchronized ( this )
    {
      old = values == null ? null : values.remove( name );
    }
    if ( old == null )
      return;

    if ( old instanceof HttpSessionBindingListener )
      ( (HttpSessionBindingListener) old ).valueUnbound( new HttpSessionBindingEvent( this, name, old ) );
    if ( application != null )
      application.fireSessionAttributeEvent( HttpApplication.ATTRIBUTE_REMOVED, new HttpSessionBindingEvent( this, name, old ) );
  }

  public void removeValue( String name )
  {
    removeAttribute( name );
  }

  /**
   * Unbinds every value and forgets the session in its application.
   */
  public void invalidate()
  {
    Map removed;
    synchronized ( this )
    {
      checkValid();
      invalidated = true;
      removed = values;
      values = null;
    }

    if ( removed != null )
    {
      List names = new ArrayList( removed.keySet() );
      for ( Iterator i = names.iterator(); i.hasNext(); )
      {
        String name = (String) i.next();
        Object old = removed.remove( name );
        if ( old instanceof HttpSessionBindingListener )
          ( (HttpSessionBindingListener) old ).valueUnbound( new HttpSessionBindingEvent( this, name, old ) );
        if ( application != null )
          application.fireSessionAttributeEvent( HttpApplication.ATTRIBUTE_REMOVED, new HttpSessionBindingEvent( this, name, old ) );
      }
    }

    if ( application != null )
      application.removeSession( this );
  }

  // the requests in the session

  /**
   * A request has started to use the session.
   */
  protected synchronized void beginRequest()
  {
    activeRequests++;
    requestCount++;
    requestStartTime = System.currentTimeMillis();
  }

  /**
   * A request that used the session has ended: its start becomes the last access.
   */
  protected synchronized void endRequest()
  {
    if ( activeRequests > 0 )
      activeRequests--;
    setLastAccessedTime( requestStartTime );
  }

  synchronized boolean isInRequest()
  {
    return activeRequests > 0;
  }

  protected void setLastAccessedTime( long time )
  {
    lastAccessedTime = time;
  }

  public void setUser( User user )
  {
    this.user = user;
  }

  /**
   * Whether the sweep, finding the session timed out, destroys it now.
   */
  protected boolean shouldDestroyOnTimeOut()
  {
    return true;
  }

  /**
   * Whether the session has been idle for longer than its max inactive interval at that time.
   */
  boolean isTimedOut( long now )
  {
    return maxInactiveInterval >= 0 && !isInRequest() && now - lastAccessedTime > maxInactiveInterval * 1000L;
  }

  // state as a stream, to move a session to another server

  /**
   * Writes what read reads: id, times, interval, the login status and the values that can be
   * serialized.
   */
  protected void write( ObjectOutputStream out )
    throws IOException
  {
    out.writeUTF( id.toString() );
    out.writeLong( creationTime );
    out.writeLong( lastAccessedTime );
    out.writeInt( maxInactiveInterval );
    out.writeInt( status );

    Map serializable = new HashMap();
    if ( values != null )
      for ( Iterator i = values.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        if ( entry.getValue() instanceof Serializable )
          serializable.put( entry.getKey(), entry.getValue() );
      }
    out.writeObject( serializable );
  }

  protected void read( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    id = new ByteString( in.readUTF() );
    idBytes = id.toString().getBytes();
    creationTime = in.readLong();
    lastAccessedTime = in.readLong();
    maxInactiveInterval = in.readInt();
    status = in.readInt();
    values = (Map) in.readObject();
  }

  public String toString()
  {
    return "HttpSession " + id;
  }
}
