package com.dorbevel.sql;

import oracle.jdbc.internal.OracleConnection;

/**
 * <p>The purpose of this class is to ping an Oracle database
 * using a specified timeout.</p>
 *
 */
public class PingOracleDb
{

	/**
	 * Default timeout
	 */
	
	public static final int PING_UTIL_DEFAULT_TIMEOUT=5;
  
	protected int m_timeout;
	
	public PingOracleDb()
	{
		m_timeout=PING_UTIL_DEFAULT_TIMEOUT;
	}
	
	public int getTimeout()
	{
		return m_timeout;
	}
	
	/**
	 * In seconds; ping waits nsecs*1000 milliseconds, and 0 makes join wait without limit.
	 */
	public void setTimeout(int nsecs)
	{
		m_timeout=nsecs;
	}
	
	/**
	 * This method pings the database using a separate thread. 
	 * The timeout is setup before invoking ping, by default the timeout is 
	 * PING_UTIL_DEFAULT_TIMEOUT, but it can be adjusted with the
	 * method setTimeout
	 */
	 
	public int ping(OracleConnection connection)
	{
		// -2 is returned for a null connection, and also when the ping has not finished within the
		// timeout, because the thread's result starts at -2.
		int retVal=-2;
		
		if (connection!=null)
		{
			PingThread pingThread=null;
			
			try
			{
				pingThread=new PingThread(this,connection);
				// A ping still blocked after the timeout is left running, not stopped; as a daemon
				// it does not keep the JVM alive.
				pingThread.setDaemon(true);
				pingThread.start();
				
				// Wait for the thread to finish, at most the timeout
				pingThread.join(getTimeout()*1000);
			}
			catch (InterruptedException exc)
			{
				Thread.currentThread().interrupt();
				return retVal;
			}
			catch (Exception exc)
			{
			}
			
			// Get the result of the ping operation
			retVal=pingThread.getPingRes();
		}
		
		return retVal;
	}
	
	
	/**
	 * When the ping method is invoked, a separate thread is started, so it's possible
	 * to specify a timeout value on it.
	 */
	 
	private static class PingThread extends Thread
	{
		protected OracleConnection m_connection;
		protected int m_pingRes;
		private final PingOracleDb owner;		

		public PingThread(PingOracleDb owner, OracleConnection connection)
		{
			this.owner=owner;
			m_pingRes=-2;
			m_connection=connection;
		}
		
		/**
		 * Synchronized so the caller sees the value written by the ping thread.
		 */
		public synchronized int getPingRes()
		{
			return m_pingRes;
		}
		
		protected synchronized void setPingRes(int pingRes)
		{
			m_pingRes=pingRes;
		}
		
		public void run()
		{
			// Ping the database
			try
			{
				if (m_connection!=null)
				{
					int pingRes=m_connection.pingDatabase(0);
					setPingRes(pingRes);
				}
			}
			catch (Exception iexc)
			{
			}
		}
	}

}
