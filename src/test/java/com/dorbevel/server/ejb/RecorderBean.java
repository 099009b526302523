package com.dorbevel.server.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Message-driven bean of the shop application of EntityApplication: writes the text of each
 * message it gets, and whether it is a redelivery, into the table its env-entry "table" names
 * (through the data source of its resource-ref jdbc/shop, in the container's transaction). A
 * text beginning "fail" makes it throw on the first delivery.
 */
public class RecorderBean
  implements MessageDrivenBean, MessageListener
{
  public void setMessageDrivenContext( MessageDrivenContext context )
  {
  }

  public void ejbCreate()
  {
  }

  public void ejbRemove()
  {
  }

  public void onMessage( Message message )
  {
    try
    {
      String text = ( (TextMessage) message ).getText();
      Context environment = (Context) new InitialContext().lookup( "java:comp/env" );
      Connection connection = ( (DataSource) environment.lookup( "jdbc/shop" ) ).getConnection();
      try
      {
        PreparedStatement statement = connection.prepareStatement( "insert into " + environment.lookup( "table" ) + " (text, redelivered) values (?, ?)" );
        statement.setString( 1, text );
        statement.setBoolean( 2, message.getJMSRedelivered() );
        statement.executeUpdate();
      }
      finally
      {
        connection.close();
      }
      if ( text.startsWith( "fail" ) && !message.getJMSRedelivered() )
        throw new EJBException( "failing the first delivery of " + text );
    }
    catch ( EJBException e )
    {
      throw e;
    }
    catch ( Exception e )
    {
      throw new EJBException( e );
    }
  }
}
