package com.dorbevel.server.rmi;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NoPermissionException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * The client of RMIServerTest, run in a JVM of its own: java [-Dpause=MILLISECONDS] RMITestClient
 * URL USER PASSWORD; prints what it got, one result a line. The pause is between a call in a
 * transaction and its commit.
 */
public class RMITestClient
{
  public static void main( String[] args )
    throws Exception
  {
    Hashtable env = new Hashtable();
    env.put( Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName() );
    env.put( Context.PROVIDER_URL, args[0] );
    env.put( Context.SECURITY_PRINCIPAL, args[1] );
    env.put( Context.SECURITY_CREDENTIALS, args[2] );

    Context context;
    try
    {
      context = new InitialContext( env );
    }
    catch ( AuthenticationException e )
    {
      System.out.println( "refused" );
      return;
    }

    Echo echo;
    try
    {
      echo = (Echo) context.lookup( "test/Echo" );
    }
    catch ( NoPermissionException e )
    {
      System.out.println( "no read access" );
      return;
    }
    System.out.println( echo.echo( "hi" ) );

    try
    {
      echo.fail( "boom" );
    }
    catch ( EchoException e )
    {
      System.out.println( "thrown:" + e.getMessage() );
    }

    try
    {
      context.lookup( "test/none" );
    }
    catch ( NameNotFoundException e )
    {
      System.out.println( "not found" );
    }

    try
    {
      context.bind( "test/Other", "other" );
    }
    catch ( NoPermissionException e )
    {
      System.out.println( "no write access" );
    }

    UserTransaction transaction = (UserTransaction) context.lookup( "java:comp/UserTransaction" );
    transaction.begin();
    System.out.println( "in transaction:" + echo.inTransaction() );
    // the server's transaction outlives runs of its timeout check between calls
    Thread.sleep( Long.getLong( "pause", 0 ).longValue() );
    transaction.commit();
    System.out.println( "committed:" + ( transaction.getStatus() == Status.STATUS_NO_TRANSACTION ) + " " + echo.inTransaction() );

    transaction.begin();
    echo.echo( "undone" );
    transaction.rollback();
    System.out.println( "rolled back:" + ( transaction.getStatus() == Status.STATUS_NO_TRANSACTION ) + " " + echo.inTransaction() );

    System.exit( 0 );
  }
}
