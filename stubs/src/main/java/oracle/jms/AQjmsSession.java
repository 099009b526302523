// Stands in for the database queue JMS provider's session (oracle.jms.AQjmsSession): a JMS session
// over a JDBC connection. No provider of that kind is here, so a subclass supplies the JMS side.
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.Session;

public abstract class AQjmsSession implements Session
{
  private final Connection connection;

  protected AQjmsSession( Connection connection )
  {
    this.connection = connection;
  }

  /** Returns the session's JDBC connection; a closed or broken one throws, with the cause linked. */
  public Connection getDBConnection() throws JMSException
  {
    try
    {
      if( !connection.isClosed() )
        return connection;
      throw new SQLException( "connection closed" );
    }
    catch( SQLException e )
    {
      JMSException jmse = new JMSException( "no database connection: " + e.getMessage() );
      jmse.setLinkedException( e );
      throw jmse;
    }
  }
}
