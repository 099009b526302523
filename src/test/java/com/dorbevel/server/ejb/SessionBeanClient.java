/*
 * Logs in as admin to the server URL given as its one argument, calls the Greeter and Tally beans
 * remotely and prints one line per result, so the output lines follow the order of the calls
 * below.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.transaction.UserTransaction;

/**
 * The remote client of SessionBeanDeploymentTest, run in a JVM of its own: java SessionBeanClient
 * URL; prints what it got, one result a line.
 */
public class SessionBeanClient
{
  public static void main( String[] args )
    throws Exception
  {
    Hashtable env = new Hashtable();
    env.put( Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName() );
    env.put( Context.PROVIDER_URL, args[0] );
    env.put( Context.SECURITY_PRINCIPAL, "admin" );
    env.put( Context.SECURITY_CREDENTIALS, "welcome" );
    Context context = new InitialContext( env );

    GreeterHome greeterHome = (GreeterHome) PortableRemoteObject.narrow( context.lookup( "Greeter" ), GreeterHome.class );
    Greeter greeter = greeterHome.create();
    System.out.println( greeter.greet( "world" ) );

    Tally tally = ( (TallyHome) context.lookup( "Tally" ) ).create( 10 );
    System.out.println( tally.add( 5 ) + " " + tally.add( 7 ) );
    System.out.println( tally.greetVia( "env" ) );
    System.out.println( greeter.countLocally() );

    // secret is allowed only to the role boss, so a refusal arrives as a RemoteException and
    // prints refused.
    try
    {
      System.out.println( greeter.secret() );
    }
    catch ( RemoteException e )
    {
      System.out.println( "refused" );
    }

    UserTransaction transaction = (UserTransaction) context.lookup( "java:comp/UserTransaction" );
    // Two adds inside a transaction that is rolled back, then one outside it, so events shows how
    // the stateful bean saw the rollback.
    transaction.begin();
    tally.add( 1 );
    tally.add( 1 );
    transaction.rollback();
    tally.add( 1 );
    System.out.println( tally.events() );

    tally.remove();
    // A call after remove prints removed on NoSuchObjectException, the exception itself on any
    // other, and still there if it succeeds.
    try
    {
      tally.add( 1 );
      System.out.println( "still there" );
    }
    catch ( NoSuchObjectException e )
    {
      System.out.println( "removed" );
    }
    catch ( Exception e )
    {
      System.out.println( e );
    }
    // exit ends the JVM even while RMI threads are still running.
    System.exit( 0 );
  }
}
