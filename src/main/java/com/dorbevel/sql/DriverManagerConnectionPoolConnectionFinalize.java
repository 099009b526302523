package com.dorbevel.sql;

import java.sql.SQLException;

public class DriverManagerConnectionPoolConnectionFinalize extends DriverManagerConnectionPoolConnection
{
  public DriverManagerConnectionPoolConnectionFinalize(DriverManagerPooledConnection pooledConnection)
  {
    super(pooledConnection);
  }

  /**
   * Runs only when a logical handle is collected while still open. It reports the leak on stderr
   * and then closes the handle.
   */
  protected void finalize()
  {
    if (!isClosed())
    {
      if (isJTADebug())
      {
        debug("finalize(): begin");
        debug("finalize(): begin---this = " + this);
        debug("finalize(): begin---this.pooledConnection = " + super.getPooledConnection());
      }
      
      System.err.println("DriverManagerConnectionPoolConnection not closed, check your code!");
      if(super.getStackTrace() == null)
        System.err.println("(Use -Djdbc.connection.debug=true to find out where the leaked connection was created)");
      else
      {
        System.err.println(this + " was Created at: ");
        super.getStackTrace().printStackTrace();
      }
      // The SQLException is dropped because an exception thrown from finalize reaches no caller.
      try
      {
        super.close();
      }
      catch (SQLException sqle)
      {
        // ignored
      }

      if (super.isJTADebug())
      {
        debug("finalize(): end");
      }
    }
  }
}
