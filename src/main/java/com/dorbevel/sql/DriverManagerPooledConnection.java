package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ClassOptimizerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import oracle.jdbc.driver.OracleConnection;

/**
 * Wraps one physical connection and hands out logical handles for it. Listeners are told when a
 * handle is closed or a fatal error occurs. Once closed, it hands out no more handles.
 */
public class DriverManagerPooledConnection implements PooledConnection
{
  /**
  * Used for transaction JTA\JTS Debug
  */
  private boolean JTADebug = false;

  protected List   connectionEventListeners;
  protected ConnectionEventListener defaultListener;

  /**
   * Non-null from construction until close or forceClose, which set it to null.
   */
  private Connection m_physicalConnection;

  /**
   * Whether this pooled connection has been closed
   */
  private boolean m_closed;
  
  /**
   * This may not be the same instance as the physical connection m_physicalConnection
   * This can be a wrapper for m_physicalConnection
   */
  private Connection m_currentLogicalConnection = null;

  public DriverManagerPooledConnection(Connection connection) throws IllegalArgumentException
  {
    if(connection == null)
    {
      throw new IllegalArgumentException("The constructor's connection cannot be null.");
    }
    m_physicalConnection = connection;
    if("true".equalsIgnoreCase(System.getProperty("transaction.debug")))
    {
      JTADebug = true;
    }

    if (JTADebug)
    {
      debug("Constructor(m_physicalConnection): begin");
      debug("Constructor(m_physicalConnection): begin---this.m_physicalConnection="+m_physicalConnection);
      debug("Constructor(m_physicalConnection): end---Created:: "+this);
      debug("Constructor(m_physicalConnection): end");

    }
  }

  public synchronized void addConnectionEventListener(ConnectionEventListener listener)
  {
    if (JTADebug)
    {
      debug("addConnectionEventListener(listener): begin");
      debug("addConnectionEventListener(listener): begin---listener = "+listener);

    }
    // The first listener is held in defaultListener and later ones go in the list. A listener
    // already registered is not added again.
    if (defaultListener == null)
    {
      defaultListener = listener;
    }
    else
    {
      if(defaultListener == listener)
      {
        return;
      }
      if (connectionEventListeners == null)
      {
        connectionEventListeners = new ArrayList();
      }
      else if(connectionEventListeners.contains(listener))
      {
        return;
      }
      connectionEventListeners.add(listener);
    }

    if (JTADebug)
    {
      debug("addConnectionEventListener(listener): end");
    }
  }

  public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
  {
    // When the default listener is removed, the first list entry takes its place. This keeps
    // defaultListener non-null whenever any listener remains.
    if(defaultListener != null)
    {
      if(defaultListener.equals(listener))
      {
        if((connectionEventListeners == null) || (connectionEventListeners.isEmpty()))
        {
          defaultListener = null;
        }
        else
        {
          defaultListener = (ConnectionEventListener) connectionEventListeners.remove(0);
        }
      }
    }
    if (connectionEventListeners == null)
    {
      return;
    }
    connectionEventListeners.remove(listener);
  }

  public synchronized Connection getConnection() throws SQLException
  {
    if (JTADebug)
    {
      debug("getConnection(): begin");
      debug("getConnection(): begin---this = "+this);
      debug("getConnection(): begin---this.m_closed = "+m_closed);

    }

    try
    {
      if(m_closed)
      {
        if (JTADebug)
        {
          debug("getConnection()---this.m_closed is TRUE throwing SQLException...");
        }
        throw new SQLException("Connection was m_closed");
      }
      // This may not be the same instance as the m_physicalConnection
      // This can be a wrapper for m_physicalConnection
      m_currentLogicalConnection =
          ClassOptimizerFactory.getInstance().getDriverManagerConnectionPoolConnection(this);
      return m_currentLogicalConnection;
    }
    finally
    {
      if (JTADebug)
      {
        debug("getConnection(): end---this.m_closed = "+m_closed);
        debug("getConnection(): end");
      }
    }

  }

  /**
   * Not synchronized, so it can run while another thread holds this object's lock inside a
   * synchronized method. It does nothing unless the physical connection is an OracleConnection.
   */
  public void forceCancel() throws SQLException
  {
    if (JTADebug)
    {
      debug("forceCancel(): begin");
      debug("forceCancel(): begin---this.m_closed = "+m_closed);
    }

    try
    {
      // cancel the work running on the physical connection
      if(m_physicalConnection != null )
      {
	if ( m_physicalConnection instanceof OracleConnection )
	{
	  ((OracleConnection)m_physicalConnection).cancel();
	}
      }
    }
    finally
    {
      if (JTADebug)
      {
        debug("forceCancel(): end---this.m_closed = "+m_closed);
        debug("forceCancel(): end");
      }
    }

  }
  
  /**
   * Not synchronized. Rolls back when auto-commit is off, then closes both connections. Every
   * error is swallowed.
   */
  public void forceClose() throws SQLException
  {
    if (JTADebug)
    {
      debug("forceClose(): begin");
      debug("forceClose(): begin---this.m_closed = "+m_closed);
    }

    if(m_physicalConnection == null)
    {
      if (JTADebug)
      {
        debug("forceClose(): end---Already Closed:: "+this);
        debug("forceClose(): end");
      }
      return;
    }

    try
    {
      // Set before closing, so this stays marked closed even if closing fails.
      m_closed = true;
      
      // close the physical connection
      if(m_physicalConnection != null )
      {
        if(!getAutoCommitIgnoreExceptions() )
        {
          rollbackIgnoreExceptions();
        }
        closeIgnoreExceptions();
      }
    }
    finally
    {
      m_physicalConnection = null;

      if (JTADebug)
      {
        debug("forceClose(): end---this.m_closed = "+m_closed);
        debug("forceClose(): end---Closed:: "+this);
        debug("forceClose(): end");
      }
    }

  }

  private boolean getAutoCommitIgnoreExceptions()
  {
    // If getAutoCommit throws, this default of true means the rollback is skipped.
    boolean autoCommit = true;
    try
    {
      autoCommit = m_physicalConnection.getAutoCommit();
    }
    catch(Exception e ) {}
    return autoCommit;
  }
  
  private void rollbackIgnoreExceptions()
  {
    try
    {
      m_physicalConnection.rollback();
    }
    catch(Exception e ) {}
  }
  
  private void closeIgnoreExceptions()
  {
    try
    {
      if(m_physicalConnection != null )
      {
        m_physicalConnection.close();
      }   
    }
    catch(Exception e ) {}
    // A separate try, so the logical handle is still closed when the physical close failed.
    try
    {
      if(m_currentLogicalConnection != null )
      {
        m_currentLogicalConnection.close();
      }
    }
    catch(Exception e )
    {
      // ignore all exceptions
    }
  }


  /**
   * Unlike forceClose, this does no rollback and lets exceptions through. If both closes throw,
   * the logical close's exception replaces the physical one.
   */
  public synchronized void close() throws SQLException
  {
    if (JTADebug)
    {
      debug("close(): begin");
      debug("close(): begin---this.m_physicalConnection = "+m_physicalConnection);
      debug("close(): begin---this.m_closed = "+m_closed);
      (new Exception()).printStackTrace();
    }

    if(m_physicalConnection == null)
    {
      if (JTADebug)
      {
        debug("close(): end---Already m_closed:: "+this);
        debug("close(): end");
      }
      return;
    }

    try
    {
      // Set first, so even a failed close leaves this marked closed.
      m_closed = true;
      
      // close the physical connection
      try
      {
        if(m_physicalConnection != null )
        {
          m_physicalConnection.close();
        }
      }
      finally
      {
        // close the logical connection
        if(m_currentLogicalConnection != null )
        {
          m_currentLogicalConnection.close();
        }
      }
    }
    finally
    {
      m_physicalConnection = null;

      if (JTADebug)
      {
        debug("close(): end---this.m_closed = "+m_closed);
        debug("close(): end---Closed:: "+this);
        debug("close(): end");
      }
    }
  }

  /**
   * Only notifies listeners. It neither closes the physical connection nor changes m_closed, so
   * the connection stays usable.
   */
  synchronized void fireCloseLogicalConnectionEvent() throws SQLException
  {
    if (JTADebug)
    {
      debug("fireCloseLogicalConnectionEvent(): begin");
      debug("fireCloseLogicalConnectionEvent(): begin---this.m_closed = "+m_closed);
    }

    sendClosedEvent();

    if (JTADebug)
    {
      debug("fireCloseLogicalConnectionEvent(): end---this.m_closed = "+m_closed);
      debug("fireCloseLogicalConnectionEvent(): end---Closed:: "+this);
      debug("fireCloseLogicalConnectionEvent(): end");
    }
  }

  /**
   * Marked closed before notifying, so getConnection throws from then on. The physical connection
   * is left open.
   */
  synchronized void fatalError(SQLException sqle) throws SQLException
  {
    m_closed = true;
    sendError(sqle);
  }

  private void sendClosedEvent()
  {

    if (defaultListener != null)
    {
      defaultListener.connectionClosed(new ConnectionEvent(this));
    }
    if (connectionEventListeners != null)
    {
      // Iterates over a copy so a listener can add or remove listeners during the callback without
      // a ConcurrentModificationException. The default listener is notified first.
      Iterator iterator = new ArrayList(connectionEventListeners).iterator();
      while (iterator.hasNext())
      {
        ConnectionEventListener listener = (ConnectionEventListener) iterator.next();
        listener.connectionClosed(new ConnectionEvent(this));
      }
    }
  }

  /**
   * Public and unsynchronized, unlike fatalError. It does not mark the connection closed.
   */
  public void sendError(SQLException sqle)
  {
    if (defaultListener != null)
    {
      defaultListener.connectionErrorOccurred(new ConnectionEvent(this, sqle));
    }
    if (connectionEventListeners != null)
    {
      Iterator iterator = new ArrayList(connectionEventListeners).iterator();
      while (iterator.hasNext())
      {
        ConnectionEventListener listener = (ConnectionEventListener) iterator.next();
        listener.connectionErrorOccurred(new ConnectionEvent(this, sqle));
      }
    }

  }

  /**
   * Returns the current logical handle of the corresponding physical connection.
   * This may not be the same instance as the physical connection see: m_physicalConnection
   * But it can be a wrapper for m_physicalConnection
   */
  protected Connection getCurrentLogicalConnection()
  {
    return m_currentLogicalConnection;
  }

  /**
   * This function prints debug information , which includes the thread state .
   * @param msg The msg you want to print.
   */
  protected void debug(String msg)
  {
    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]" + "-" +
        "DriverManagerPooledConnection." + msg);
  }

  protected Connection getPhysicalConnection()
  {
    return m_physicalConnection;
  }
    
  public boolean isClosed()
  {
    return m_closed;
  }

  /**
   * No statement events are sent: this pooled connection pools no statements.
   */
  public void addStatementEventListener(StatementEventListener listener)
  {
  }

  public void removeStatementEventListener(StatementEventListener listener)
  {
  }
}
