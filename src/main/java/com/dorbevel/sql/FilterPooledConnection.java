package com.dorbevel.sql;

import java.sql.Connection;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/** A FilterConnection that also acts as its own PooledConnection and
 *  keeps a list of connection event listeners.
 */
public class FilterPooledConnection extends FilterConnection implements PooledConnection
{
    /**
     * The listener list is created on the first add; null means no listener was ever added.
     * Nothing in this class fires events to the listeners.
     */
    protected java.util.List connectionEventListeners;

    public FilterPooledConnection(Connection backEndConnection)
    {
        super(backEndConnection);
    }

    public Connection getConnection()
    {
        // This object is its own logical connection, so every call returns the same instance.
        return this;
    }

    public void addConnectionEventListener(ConnectionEventListener connectionEventListener)
    {
        if (connectionEventListeners == null) connectionEventListeners = new java.util.ArrayList();
        connectionEventListeners.add(connectionEventListener);
    }

    public void removeConnectionEventListener(ConnectionEventListener connectionEventListener)
    {
        if (connectionEventListeners == null) return;
        connectionEventListeners.remove(connectionEventListener);
    }

    /** Does nothing. */
    public void closeAll()
    {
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
