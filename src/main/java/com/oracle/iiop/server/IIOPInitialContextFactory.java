/*
 * Builds JNDI contexts for IIOP lookups from the provider URL in the environment. A plain
 * "corbaname:" URL goes straight to the shared corbaname URL context factory. An
 * "opmn:corbaname::" URL is parsed for host, port and instance name, OpmnHelper is asked for the
 * matching servers, and one corbaname URL, or an array of them for several servers, is built and
 * passed to the same factory. Each result is wrapped in an IIOPContext and stored in a static
 * synchronized map keyed by URL, principal and credentials, which resetContexts empties. The
 * static initializer sets the client ORB system properties once, when the class loads.
 */
package com.oracle.iiop.server;

import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.util.OpmnHelper;
import com.sun.jndi.url.corbaname.corbanameURLContextFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The Jndi CORBA name provider. Returns a CORBA jndi context to the
 * calling program.
 */

public class IIOPInitialContextFactory implements InitialContextFactory {

  // contexts already created, keyed by url, principal and credentials
  private static final Map contexts= Collections.synchronizedMap(new HashMap());

  public static final int DEFAULT_IIOP_PORT = 900;
  /**
   * Default client-side ports; IIOPServerExtensionProvider.startServer uses them, and IIOPServer
   * falls back to DEFAULT_IIOP_PORT when the configured port is 0.
   */
  public static final int OC4J_IIOP_PORT = 5555;
  public static final int OC4J_IIOP_SSL_PORT = 5556;
  public static final int OC4J_IIOP_SSL_CLIENT_SERVER_AUTH_PORT = 5557;

  /**
   * A single factory instance is shared by every call, including getCorbanameContext.
   */
  private static corbanameURLContextFactory factory = new corbanameURLContextFactory();
  /**
   * Its length, 16 characters, marks where the host part of an OPMN URL begins.
   */
  private static String OPMN_IIOP_LOOKUP_URL = "opmn:corbaname::";

  /**
   * The constructor for the class.
   */
  public IIOPInitialContextFactory(){
    // debug is an instance field, so its initializer has already run before this constructor body
    // reads it.
    if (debug)
      System.out.println("In IIOPInitialContextFactory ..");
  }

  /**
   * Obtain a context for the IIOP bootstrap.
   * @param environment user specified environment to use while
   * creating the InitContext
   * @return javax.naming.context
   * @exception javax.naming.NamingException
   */
  public Context getInitialContext(Hashtable environment)
    throws NamingException{

    if (debug) System.out.println("In IIOPInitialContextFactory getInitialContext..");

    String application = null;

    // make sure we got an URL
    String urlString = environment==null?null:(String)environment.get(Context.PROVIDER_URL);
    // A null environment also ends here, because urlString is then null.
    if (urlString==null)
      throw new NamingException("Environment is missing a java.naming.provider.url attribute - nowhere to connect");
    String un = (String)environment.get(Context.SECURITY_PRINCIPAL);
    String up = (String)environment.get(Context.SECURITY_CREDENTIALS);
    // Cache key: trimmed URL, principal and credentials joined by '$', with absent values left
    // empty; for example "corbaname::h:900#app" with principal "admin" and no credentials gives
    // "corbaname::h:900#app$admin$".
    String url = new StringBuffer().append(urlString.trim()).append("$").append(un==null?"":un.trim()).
          append("$").append(up==null?"":up.trim()).toString();

    if ((!urlString.startsWith("corbaname:")) &&
        (!urlString.startsWith(OPMN_IIOP_LOOKUP_URL)))
    {
      throw new NamingException("URL provider must start with [opmn:]corbaname://");
    }
    // The text after '#' names the application; the cache is only consulted when a '#' appears
    // after position 0, so URLs without one always build a new context.
    int hashPos = urlString.indexOf("#");
    if (hashPos > 0)
    {
      application = urlString.substring(hashPos + 1);
      IIOPContext context = (IIOPContext) contexts.get(url);
      if (context != null)
      {
        // cache hit
        return context;
      }
    }

    try {
      Context ctx = null;
      if (urlString.startsWith(OPMN_IIOP_LOOKUP_URL))
      {
        String host = null;
        String oc4jInstanceName = null;
        String port = null;

        int opmnAddrStart = OPMN_IIOP_LOOKUP_URL.length();
        port = "6003";  // default to port 6003
        oc4jInstanceName = "home";  // default instance name is 'home'

        // Parsing example: "opmn:corbaname::h1:6004:inst#app" gives host "h1", port "6004",
        // instance "inst"; "opmn:corbaname::h1:6004#app" keeps instance "home";
        // "opmn:corbaname::h1" keeps port "6003". A second colon with no '#' still leaves the
        // instance at "home".
        int colonPos = urlString.indexOf(":", opmnAddrStart + 1);
        if (colonPos > 0)
        {
          // grab address
          host = urlString.substring(opmnAddrStart, colonPos);

          // grab port
          int nextColonPos = urlString.indexOf(":", colonPos + 1);
          if (nextColonPos > 0)
          {
            port = urlString.substring(colonPos + 1, nextColonPos);

            // grab oc4jInstanceName
            if (hashPos > 0)
            {
              oc4jInstanceName = urlString.substring(nextColonPos + 1, hashPos);
            }
           }
          else
          {
            if (hashPos > 0)
            {
              port = urlString.substring(colonPos + 1, hashPos);
            }
            else
            {
              port = urlString.substring(colonPos + 1);
            }
          }
         }
        else
        {
          if (hashPos > 0)
          {
            host = urlString.substring(opmnAddrStart, hashPos);
          }
          else
          {
            host = urlString.substring(opmnAddrStart);
          }
        }

        if (OpmnHelper._debug)
        System.out.println("Querying opmn at host: " + host +
            ", port: " + port + "for oc4jInstanceName: " + oc4jInstanceName);
        // A non-numeric port makes parseInt throw; the catch below turns that into a
        // NamingException.
        ServerIdentification[] servers = OpmnHelper.getOc4jServers(host,
            Integer.parseInt(port), oc4jInstanceName, "iiop");

        if (OpmnHelper._debug)
        {
          for (int i = 0; i < servers.length; i++)
          {
            System.out.println("servers[" + i + "]: " + servers[i].getAddress()
                + ", port: " + servers[i].getPort());
          }
        }
        if (servers.length > 0)
        {
          // must always have 'corbaname::' as url string for
          // string_to_object to correctly deserialize the
          // object reference
          StringBuffer buf = new StringBuffer("corbaname::");
          // One server is passed as a single URL string; several are passed as a String array to
          // the same factory.
          if (servers.length == 1)
          {
            buf.append(servers[0].getAddress());
            buf.append(":");
            buf.append(servers[0].getPort());
            if (application != null)
            {
              buf.append("#");
              buf.append(application);
            }
            ctx = (Context) factory.getObjectInstance(buf.toString(), null, null, environment);
          }
          else
          {
            String[] urls = new String[servers.length];
            for (int i = 0; i < urls.length; i++)
            {
              buf.append(servers[i].getAddress());
              buf.append(":");
              buf.append(servers[i].getPort());
              if (application != null)
              {
                buf.append("#");
                buf.append(application);
              }
              urls[i] = buf.toString();
              buf.delete(11, buf.length());  // "corbaname::" is 11 characters,
                                             //     so this keeps only that prefix
            }
            ctx = (Context) factory.getObjectInstance(urls, null, null, environment);
          }
        }
        else
        {
          // Thrown inside the try, so the catch below prints it and rethrows it as a new
          // NamingException with the same message.
          throw new NamingException("No OC4J instances found");
        }
      }
      else
      {
        ctx = (Context) factory.getObjectInstance(urlString,  null, null, environment);
      }

      IIOPContext context = new IIOPContext(ctx, environment);
      // The put happens whether or not the URL had a '#', so a fragment-less URL overwrites its
      // earlier entry on every call.
      contexts.put(url, context);
      return context;
    }
    catch (Exception ex) {
      if (debug) ex.printStackTrace();
      System.out.println("Error creating the IIOP context .."+ex.getMessage());
      // The caller sees only the message text; the original exception is not attached as a cause.
      throw new NamingException(ex.getMessage());
    }
  }

  /**
   * Reset the context cache used by this factory
   */
  public static void resetContexts()
  {
    // Later getInitialContext calls then build fresh contexts instead of returning earlier ones.
    contexts.clear();
  }

  /**
   * Getting the initial context for a specific environment.
   */

  public static Context getCorbanameContext(Hashtable env) throws Exception
  {
      // Depend on the corbaname jndi provider. Contexts made here bypass the cache.
      return (Context)factory.getObjectInstance(null, null, null, env);
  }

  /**
   * Sets the client ORB classes for the whole JVM; IIOPServer.createORB later overwrites ORBClass
   * with the server ORB when the server starts.
   */
  private static void initializeProps()
  {
    // set the properties for RMI-IIOP
    System.setProperty("org.omg.CORBA.ORBClass",
            "com.oracle.iiop.client.OC4JClientORB");
    System.setProperty("org.omg.CORBA.ORBSingletonClass",
              "com.sun.corba.ee.internal.corba.ORBSingleton");

    System.setProperty("java.net.preferIPv4Stack", "true");

    IIOPUtil.checkDelegateProps();

    // Null properties are passed here, unlike the server ORB setup in IIOPServer.
    IIOPUtil.setDebugFlags(null);
    IIOPUtil.setPIFlags(null);
  }



  private boolean debug = IIOPUtil.iiopRuntimeDebug;

//----------------------------Class initialization method-----------------
  static{
    // Runs once when the class loads, so the ORB properties are in place before any context is
    // created.
    initializeProps();
  }
}
