package com.dorbevel.sql;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

import javax.sql.PooledConnection;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

/**
 * The SharedConnectionContext represents a collection of Connections that are
 * able to share the underlying Transaction, physical connection, and pooled
 * connection objects due to involvement in the same JTA transaction.
 *
**/
public class SharedConnectionContext implements Synchronization
{
    private OrionCMTDataSource m_dataSource;
    private HashSet m_sharedConnections = new HashSet();
    private ApplicationServerTransaction m_transaction;
    private Connection m_physicalConnection;
    private PooledConnectionUsage m_pooledConnectionUsage;
    private PooledConnection m_pooledConnection;

    /**
     * Create a new instance of the SharedConnectionContext object.
    **/
    public SharedConnectionContext(ApplicationServerTransaction transaction,
                                   Connection physicalConnection,
                                   PooledConnection pooledConnection,
                                   PooledConnectionUsage pooledConnectionUsage,
                                   OrionCMTDataSource dataSource)
         throws SQLException
    {
        // A null transaction is rejected because this object registers as its Synchronization, and
        // all cleanup runs from afterCompletion.
        if (transaction == null)
        {
            throw new SQLException("Cannot construct a SharedConnectionContext if the transaction is null.");
        }
        m_transaction = transaction;
        try
        {
            // Registration comes before the fields are set. RollbackException and SystemException
            // are rethrown as SQLException, so the caller never receives a half-built context.
            m_transaction.registerSynchronization(this);
        }
        catch (RollbackException e)
        {
            throw new SQLException("A RollbackException occured registering the synchronization object in the SharedConnectionContext constructor: " + e);
        }
        catch (SystemException e)
        {
            throw new SQLException("A SystemException occured registering the synchronization object in the SharedConnectionContext constructor: " + e);
        }
        m_physicalConnection = physicalConnection;
        m_pooledConnection = pooledConnection;
        m_pooledConnectionUsage = pooledConnectionUsage;
        m_dataSource = dataSource;
    }

    /**
     * Adds a shared connection to the set that share the same raw physical connection.
    **/
    public void addSharedConnection(OrionCMTConnection sharedConnection)
    {
        m_sharedConnections.add(sharedConnection);
    }

    /**
     * Removes a shared connection from the list of shared connections.  This method should
     * be called when the connection is closed by the application.
    **/
    public void removeSharedConnection(OrionCMTConnection sharedConnection)
    {
        // While any connection remains in the set, afterCompletion hands the close to one of them
        // instead of closing the physical connection directly.
        m_sharedConnections.remove(sharedConnection);
    }

    /**
     * Gets a collection of all the shared connections.
    **/
    OrionCMTConnection[] getSharedConnections()
    {
        // Returns a snapshot array, so callers can iterate while the set changes. The order
        // follows HashSet iteration.
        OrionCMTConnection[] sharedConnections = new OrionCMTConnection[m_sharedConnections.size()];
        m_sharedConnections.toArray(sharedConnections);
        return sharedConnections;
    }

    /**
     * Gets the data source.
    **/
    OrionCMTDataSource getDataSource()
    {
        return m_dataSource;
    }

    /**
     * Gets the current transaction
    **/
    ApplicationServerTransaction getTransaction()
    {
        return m_transaction;
    }

    /**
     * Gets the physical connection
    **/
    public Connection getPhysicalConnection()
    {
        return m_physicalConnection;
    }

    /**
     * Gets the pooled connection usage
    **/
    public PooledConnectionUsage getPooledConnectionUsage()
    {
        return m_pooledConnectionUsage;
    }

    /**
     * Gets the pooled connection
    **/
    public PooledConnection getPooledConnection()
    {
        return m_pooledConnection;
    }

    /**
     * Nothing-to-do
    **/
    public void beforeCompletion()
    {
    }

    /**
     * Effectivelt closes the connection if it hasn't already been closed.
    **/
    public void afterCompletion(int status)
    {
        if (OrionCMTConnection.JTAdebug)
        {
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-SharedConnectionContext." +
                               "  In afterComletion number of sharedConnections = " + m_sharedConnections.size());
        }
        // With no connection left, the physical connection is closed and the pooled connection
        // released directly. Close failures are only logged, and only when JTAdebug is on.
        if (m_sharedConnections.size() == 0)
        {
            try
            {
                OrionCMTConnection.closePhysicalConnection(m_physicalConnection,
                                                           m_pooledConnectionUsage,
                                                           m_pooledConnection);
            }
            catch (SQLException e)
            {
                if (OrionCMTConnection.JTAdebug)
                {
                    String msg = "SQLException: " + e + " encountered closing the physical connection.";
                    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-OrionCMTConnection." + msg);
                }
            }
        }
        else
        {
            OrionCMTConnection[] sharedConnections = getSharedConnections();

            // Every connection except index 0 is detached. Index 0, whichever element HashSet
            // iteration yields first, closes the saved physical connection for all of them.
            for (int numConnections=1; numConnections < sharedConnections.length; numConnections++)
            {
                OrionCMTConnection connection = sharedConnections[numConnections];
                connection.disassociateSharedConnection();
            }

            try
            {
                sharedConnections[0].closeSavedConnection();
            }
            catch (SQLException e)
            {
                if (OrionCMTConnection.JTAdebug)
                {
                    String msg = "SQLException: " + e + " encountered closing the saved physical connection.";
                    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-OrionCMTConnection." + msg);
                }
            }
            // Cleared so a later afterCompletion on this context takes the empty-set branch.
            m_sharedConnections.clear();
        }
        // Runs on both branches, so a later lookup for this transaction on the data source finds
        // no context.
        m_dataSource.removeAllSharedConnectionContexts(m_transaction);
    }
}
