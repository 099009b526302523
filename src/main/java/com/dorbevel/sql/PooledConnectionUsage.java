/*
 * Wraps one pooled connection drawn lazily from an OrionPooledDataSource and listens for its
 * events. A close event hands the usage back to the data source with
 * removeUsedConnection(this,true), while an error event closes the physical connection and calls
 * removeOnError, then cleanAvailableConnections. Messages go to the data source's logWriter when
 * it is set, otherwise to standard output only when DriverManagerDataSource.DEBUG is on.
 */
package com.dorbevel.sql;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public class PooledConnectionUsage implements ConnectionEventListener
{
	private OrionPooledDataSource	    pooledDataSource;
	public  PooledConnection    connection;

	public PooledConnectionUsage ( OrionPooledDataSource arg )
	{
		pooledDataSource = arg;
	}

	/**
	 * The connection is fetched only on the first call; later calls return the same cached
	 * instance.
	 */
	public PooledConnection getPooledConnection() throws SQLException
	{
		if (connection == null)
		{
			try
			{
				connection = pooledDataSource.getPooledConnection();
				if (pooledDataSource.logWriter!=null)
					pooledDataSource.logWriter.println("Created new physical connection: "+connection);
				else if (DriverManagerDataSource.DEBUG)
					System.out.println("Created new physical connection: "+connection);
			}
			finally
			{
				// If the data source throws, this usage is first removed with the flag false, then
				// the exception propagates to the caller.
				if (connection == null)
					pooledDataSource.removeUsedConnection( this,false);
			}
			// The listener is registered once, on creation, so close and error events for this
			// connection come back to this object.
			connection.addConnectionEventListener( this );
		}
		return connection;
	}

	public void connectionClosed(ConnectionEvent evt)
	{
		pooledDataSource.removeUsedConnection( this,true);

		if (pooledDataSource.logWriter!=null)
			pooledDataSource.logWriter.println(pooledDataSource.source+": Releasing connection " + evt.getSource()+" to pool (Pool size: "+pooledDataSource.getCachedConnectionsNonSynced()+")");
		else if (DriverManagerDataSource.DEBUG)
			System.out.println(pooledDataSource.source+": Releasing connection " + evt.getSource()+" to pool (Pool size: "+pooledDataSource.getCachedConnectionsNonSynced()+")");
	}

	public void connectionErrorOccurred(ConnectionEvent connectionEvent)
	{
		if (pooledDataSource.logWriter!=null)
		{
			pooledDataSource.logWriter.println("Error in connection:");
			connectionEvent.getSQLException().printStackTrace(pooledDataSource.logWriter);
		}
		else if (DriverManagerDataSource.DEBUG)
			connectionEvent.getSQLException().printStackTrace();
		
		// Deregistering before close keeps any further events from this connection from reaching
		// this listener.
		connection.removeConnectionEventListener( this );
		try{
			connection.close();
		}catch(SQLException exc){}

		pooledDataSource.removeOnError(this);
		pooledDataSource.cleanAvailableConnections();
	}
}
