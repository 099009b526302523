/*
 * Stress-tests the EJBUser home by repeatedly creating, finding and removing entities under random
 * keys from "0" to "99", from several threads at once. main builds a JNDI context with an explicit
 * factory, provider and credentials, then starts six threads that share one home. Each attempt
 * prints a marker character, and each expected failure prints a digit. Any other Throwable ends
 * the thread's loop and sets the static endTest flag, so every loop stops after its current
 * iteration.
 */
package com.dorbevel.sql.test;

import com.dorbevel.ejb.EJBUserHome;

import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EJBTester implements Runnable
{
    private EJBUserHome   home;

    /**
     * Static and volatile so one failing thread is seen by all others; it is never reset, so later
     * doTest calls in the same JVM exit at once.
     */
    private static volatile boolean endTest = false;

    public EJBTester(EJBUserHome home) {
        this.home = home;
    }

    public
    static
    void main( String[] args )
    {
        EJBUserHome home = null;
        
        PrintStream systemOut = System.out;

        // If the naming setup fails, the trace is printed and no threads start.
        try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
            env.put(Context.PROVIDER_URL, "ormi://localhost/ejbsamples");
            env.put(Context.SECURITY_PRINCIPAL, "admin");
            env.put(Context.SECURITY_CREDENTIALS, "<password>");
            Context ctx = new InitialContext(env);
            home = (EJBUserHome) ctx.lookup("com.dorbevel.ejb.EJBUser");
            systemOut.println("Home: "+ home);
        }
        catch( NamingException e ) {
            e.printStackTrace(System.err);
            return;
        }

        new Thread(new EJBTester(home)).start();
        new Thread(new EJBTester(home)).start();
        new Thread(new EJBTester(home)).start();
        new Thread(new EJBTester(home)).start();
        new Thread(new EJBTester(home)).start();
        new Thread(new EJBTester(home)).start();
    }

    public
    void run()
    {
        try {
            doTest();
        }
        catch( Throwable t ) {
            System.err.println("************************************************************");
            t.printStackTrace(System.err);
            System.err.println("************************************************************");
            // Stops every tester, not only this one.
            endTest = true;
        }
    }

    public
    void doTest()
        throws Throwable
    {
        PrintStream out = System.out;
        
        // Each pass makes three independent attempts; an exception not caught in a block escapes
        // doTest and ends the loop.
        while( !endTest ){
            
            try {
                // Math.random()*100 lies in [0,100) and the cast truncates, so 0.4237 gives 42.37
                // and then "42". The small key space makes duplicate creates and missing finds
                // common.
                String key = String.valueOf((int) (Math.random()*100));
                out.print("-");
                out.flush();
                home.create(key,key).getName();
            }
            catch( CreateException e ) {
                out.print("1");
                out.flush();
            }
            catch( NoSuchEntityException e ) {
                out.print("2");
                out.flush();
            }
            
            try {
                String key = String.valueOf((int) (Math.random()*100));
                out.print("$");
                out.flush();
                home.findByPrimaryKey(key).getName();
            }
            catch( FinderException e ) {
                out.print("3");
                out.flush();
            }
            catch( EJBException e ) {
                out.print("4");
                out.flush();
            }
            
            try {
                String key = String.valueOf((int) (Math.random()*100));
                out.print("&");
                out.flush();
                // Removing a random key often misses, giving "6".
                home.remove(key);
            }
            catch( RemoveException e ) {
                out.print("6");
                out.flush();
            }
            catch( EJBException e ) {
                out.print("7");
                out.flush();
            }
            catch( RemoteException e ) {
                out.print("8");
                out.flush();
            }
            // A pass where every call succeeds prints "-$&", while one where all three fail prints
            // "-1$3&6".
            out.println();
        }
    }
}
