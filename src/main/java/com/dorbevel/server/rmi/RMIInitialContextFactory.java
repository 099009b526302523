/*
 * Builds a JNDI context from a comma-separated java.naming.provider.url. getInitialContext walks
 * the entries in order. For each one it strips lookup:, http:, https:, ormis: or opmn: prefixes,
 * splits out host, port, application and tunnel path, resolves the host, and asks an RMIServer for
 * connections. A lookup: or opmn: entry first fetches a server list and connects to each listed
 * server, an entry naming this server's own address and port reuses an existing connection for the
 * domain, and any other entry is connected directly. The static tunneling helpers choose the
 * tunnel servlet path from system properties read at class load.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.GetInetAddressPrivilegedAction;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.util.OpmnHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * This class allows you to get an initial context into the server to
 * access registered EJBs and objects from
 */
public class RMIInitialContextFactory
  implements InitialContextFactory
{
  public static void main(String[] args) throws Throwable
  {
  }

  /**
   * True whenever the http.proxyHost system property is set, whatever its value.
   */
  private static boolean usingProxy()
  {
    return (System.getProperty("http.proxyHost") != null);
  }
  
  /**
   * Read once at class load; Boolean.getBoolean makes it true only when the tunneling.shortcut
   * system property equals true, ignoring case.
   */
  public static boolean tunneling_shortcut = Boolean.getBoolean("tunneling.shortcut");
  
  /**
   * Behind an HTTP proxy proper tunneling is always used; the shortcut applies only with no proxy
   * and tunneling.shortcut true.
   */
  public static boolean usingProperTunneling()
  {
    return (usingProxy() || !tunneling_shortcut);
  }

  /**
   * Read once at class load; when set it overrides the http.tunnel.path given in each environment.
   */
  private static String sysEnvTunnelPath = System.getProperty("http.tunnel.path");
  /**
   * Only the servlet path; a web context may be prefixed onto it below, for example
   * /j2ee/invoke.tunnelrmi when the shortcut is in use.
   */
  public static String getTunnelingURL()
  {
    if (usingProperTunneling())
      return "/invoke.tunnelrmip";
    else
      return "/invoke.tunnelrmi";
  }
  
  /**
   * Shared by every instance; resetContexts is what clears it.
   */
  private static final Map contexts = new HashMap();
  
  /**
   * Connects to the servers listed in the comma separated provider URL
   * and returns a context for the given application.
   */
  public Context getInitialContext(Hashtable environment) throws NamingException
  {
    String application = null;
    String httpTunnelPath;
    String defaultWebMapping = null;
    boolean lookupURLServerFound = false;
    boolean remoteServerFound = false;
    boolean providedURLFound = false;
    boolean needDefaultWebAppMapping = false;
    // A dedicated.connection entry wins over the system property of that name; only the string
    // true or Boolean.TRUE count as true, any other value means not dedicated.
    Object dedicatedConnectionObject = environment.get("dedicated.connection");
    boolean dedicated =   dedicatedConnectionObject  == null
                        ? Boolean.getBoolean("dedicated.connection")
                          : "true".equals(dedicatedConnectionObject)
                            || Boolean.TRUE.equals(dedicatedConnectionObject);
    // A dedicated request gets its own RMIServer, so its connections are not mixed with those of
    // the process-wide instance.
    RMIServer server =   dedicated
                       ? new RMIServer(null)
                         : RMIServer.getInstance();
    
    // The static flag is only ever set to true here; a later non-dedicated call leaves it as it
    // is.
    if (dedicated)
    {
      /*
       * The server that provides the context that is returned from this method
       * is dedicated for all remote method invocations.
       */
      RMIServer.dedicatedConnection = dedicated;
    }
    
    // get the list of comma separated provider URLs and loop through them
    String comboURLString = (environment == null)
                            ? null
                              : (String) environment.get("java.naming.provider.url");
    // The whole call fails before any connection is attempted when no provider URL is given.
    if (comboURLString == null)
    {
      throw new NamingException("Environment is missing a java.naming.provider.url attribute - nowhere to connect");
    }

    // Set by https: and ormis: entries; together with the tunnel path it chooses the default port
    // below.
    boolean secure = false; // default to un-secured connection
    
    if (comboURLString != null)
    {
      StringTokenizer tokenizer = new StringTokenizer(comboURLString, ",");
      
      while (tokenizer.hasMoreTokens())
      {
        boolean lookupURL = false;
        boolean isOPMNLookup = false;
        String urlInstance = tokenizer.nextToken();
        String httpTunnelPathSysEnv = sysEnvTunnelPath;        

        // Reset for every entry so a web context prefixed for one entry does not carry into the
        // next; the system property wins over the environment value.
        httpTunnelPath = (httpTunnelPathSysEnv != null) ? httpTunnelPathSysEnv : ((String)environment.get("http.tunnel.path"));

        if (urlInstance.startsWith("lookup:"))
        {
          lookupURL = true;
          urlInstance = urlInstance.substring("lookup:".length());
        }
        
        if (urlInstance.startsWith("http:"))
        { 
          // http tunneling is being used
          urlInstance = urlInstance.substring("http:".length());
          
          // Only a computed default path is marked for the /j2ee prefix; a path from property or
          // environment is used as given.
          if (httpTunnelPath == null)
          {
            httpTunnelPath = getTunnelingURL();

            needDefaultWebAppMapping = true;
          }
        }
        else if (urlInstance.startsWith("https:"))
        {
          // https tunneling is being used
          urlInstance = urlInstance.substring("https:".length());
          
          if (httpTunnelPath == null)
          {
            httpTunnelPath = getTunnelingURL();

            needDefaultWebAppMapping = true;
          }
          
          secure = true;
        }
        else if (urlInstance.startsWith("ormis:"))
        {
          // secured ORMI is being used
          secure = true;
        } 
        // the servers of an opmn: URL are looked up through OPMN
        else if (urlInstance.startsWith("opmn:"))
        {
          // Reached only when no http:, https: or ormis: prefix matched, so opmn: is never
          // combined with tunneling.
          lookupURL = true;
          isOPMNLookup = true;
          urlInstance = urlInstance.substring("opmn:".length());
        }
        
        // make sure that we have the :// before trying to extract the server/port info
        int slashIndex = urlInstance.indexOf("://");
        
        // An entry without ://, such as a bare host:port, aborts the whole list.
        if (slashIndex < 0)
        {
          throw new NamingException("Invalid provider URL");
        }
        
        // trim the :// and everything before it
        urlInstance = urlInstance.substring(slashIndex + 3); 
        
        // The first / after the host starts the application name; a / at position 0 (empty host)
        // is not treated as a path.
        int slashPos = urlInstance.indexOf("/");
        
        if (slashPos > 0)
        {
          // application keeps the value of the last entry that had a path, and that value names
          // the context returned at the end.
          application = urlInstance.substring(slashPos + 1);
          
          // an application name of the form app@web-context gives the tunnel
          // servlet's context; otherwise the default /j2ee context is used
          int atSign = application.indexOf("@");
                    
          // With the computed path /invoke.tunnelrmip, app@/web gives application app and tunnel
          // path /web/invoke.tunnelrmip, while plain app gives /j2ee/invoke.tunnelrmip.
          if (atSign == -1)
          {
            if (needDefaultWebAppMapping)
            {
              httpTunnelPath = "/j2ee" + httpTunnelPath;
            }
          }
          else
          {
            String bigAppNm = application;
            
            application = bigAppNm.substring(0, atSign);
            httpTunnelPath = bigAppNm.substring(atSign + 1) + httpTunnelPath; 
          }
          
          urlInstance = urlInstance.substring(0, slashPos);
        }
        
        // Default port depends on tunneling and security
        int colonPos = urlInstance.indexOf(":");
        // 23791 for direct connections, 443 for a secure tunnel and 80 for a plain one; secure
        // alone does not change the direct default.
        int port = (httpTunnelPath == null) ? 23791 : (secure ? 443 : 80);
        if (isOPMNLookup)
          port = 6003; // Default opmn request port

        // Get the oc4jInstanceName on the machine.
        // This is currently only supported when the url is in the format opmn://host:opmnport:oc4jinstancename 
        String oc4jInstanceName = "home";
          
        if (colonPos > 0)
        {
          try
          {
            if (isOPMNLookup)
            {
              int nextColonPos = urlInstance.indexOf(":", colonPos + 1);
              if (nextColonPos > 0)
              {
                port = Integer.parseInt(urlInstance.substring(colonPos + 1, nextColonPos));
                oc4jInstanceName = urlInstance.substring(nextColonPos + 1);
              }
              else
                port = Integer.parseInt(urlInstance.substring(colonPos + 1));
            }
            else
            {
              port = Integer.parseInt(urlInstance.substring(colonPos + 1));
            }
          }
          catch (NumberFormatException e)
          {
          }

          urlInstance = urlInstance.substring(0, colonPos);
        }
        
        try
        {
          InetAddress address;
          
          try
          {
            address = InetAddress.getByName(urlInstance);
            
            if (address != null)
            {
              String host = address.getHostAddress(); 

              // Treated as this server only when the address is local and the port equals the
              // RMIServer's own port; any other resolved address counts as remote.
              if (((   address.equals(InetAddress.getLocalHost())
                    || host.equals("127.0.0.1")
                    || host.equals("0.0.0.0"))
                   && (server.port == port)))
              {
                // remoteServerFound ends up reflecting the last entry resolved here and later
                // decides whether the returned context skips the RMI context cache.
                remoteServerFound = false;
                providedURLFound = true;
              }
              else
              {
                remoteServerFound = true;
              }
            }
          }
          catch (AccessControlException e)
          {
            // When a security manager denies the lookup it is retried in a privileged action; in
            // that case neither found flag changes.
            address = (InetAddress)AccessController
                .doPrivileged( // BEGIN PRIVILEGED BLOCK
                new GetInetAddressPrivilegedAction( urlInstance ) ); 
                // END PRIVILEGED BLOCK          
          }
          
          // a lookup URL resolves to a list of servers, each of which is connected
          if (lookupURL)
          {
            RMIConnection connection;
            try
            {              
              ServerIdentification[] servers;
                
              if (isOPMNLookup)
              {
                if (OpmnHelper._debug)
                  System.out.println("Querying opmn at host: "+ address.getHostName() + ", port: "+port + "for oc4jInstanceName: "+oc4jInstanceName);

                // only the rmi ports are requested
                servers = OpmnHelper.getOc4jServers(address.getHostName(), port, oc4jInstanceName, "rmi");

                if (OpmnHelper._debug)
                {
                  for (int i=0; i < servers.length; i++)
                    System.out.println("servers["+i+"]: "+ servers[i].getAddress() + ", port: " + servers[i].getPort());
                }
              }
              else
              {
                // Without opmn: the named host itself is asked for the server list for this
                // application.
                servers = RMIConnection.getServers(urlInstance, port, application);
              }
              
              String _username = (String) environment.get   ("java.naming.security.principal");
              String _password = (String) environment.get   ("java.naming.security.credentials");

              for (int i = 0; i < servers.length; i++)
              {
                try
                {
                  InetAddress _address = InetAddress.getByName  ( servers[i].getAddress() );
                  int         _port    =                         servers[i].getPort();
                  // Each listed server gets a freshly built context for the same application and
                  // the same credentials; any non-null connection marks the lookup as successful.
                  RMIContext  _ctx     = server.getContext      (application, environment, null, false, dedicated);
                  connection           = server.getConnection   (_address, _port ,_username ,_password, _ctx, false, httpTunnelPath, secure);

                  if (connection != null)
                  {
                    lookupURLServerFound = true;
                  }
                }
                catch (IOException | CommunicationException e)
                {
                  // a server that cannot be reached is passed over; the last one's failure
                  // counts only when none of them was connected
                  if (i == servers.length - 1 && !lookupURLServerFound)
                  {
                    // A rethrown IOException reaches the outer catch; a CommunicationException is
                    // a NamingException and leaves getInitialContext directly.
                    throw e;
                  }
                }
              }
            }
            catch (IOException e)
            {
              // if there are more servers to try, or one was already found, go on
              if (tokenizer.hasMoreElements() || lookupURLServerFound)
              {
                continue;
              }
              
              // Reached only on the last entry with nothing connected; the message carries the
              // IOException text.
              throw new NamingException("Unable to connect to lookup server: "+e);
            }
          }
          else
          {
            // For this server's own address and port, a connection is opened only if none already
            // serves the requested application's domain.
            if (providedURLFound)
            {
              // reuse an existing connection for this domain, otherwise open one
              Iterator iterator = server.serverConnections.iterator();  
              RMIContext tempContext = server.getContext(application, environment, null, false, dedicated);

              while (iterator.hasNext()) 
              {
                RMIConnection connection = (RMIConnection)iterator.next();

                // Matching compares the connection's domain.domain with the domain of a context
                // built for this application.
                if (connection.domain.domain.equals(tempContext.domain))
                {
                  providedURLFound = true;
                  break;
                }

                // With an empty serverConnections the loop never runs, the flag stays true and no
                // connection is opened.
                providedURLFound = false;
              }

              if (!providedURLFound)
              {
                server.getConnection   (
                                        address ,
                                        port ,    
                                        (String) environment.get   ("java.naming.security.principal"),
                                        (String) environment.get   ("java.naming.security.credentials"),
                                        tempContext, 
                                        false, 
                                        httpTunnelPath, 
                                        secure
                                       );
              }

              // Cleared so the next entry starts its own local check.
              providedURLFound = false;
            }
            else
            {
              // Each remote entry requests a connection through the shared or dedicated server.
              server.getConnection   (
                                      address ,
                                      port ,    
                                      (String) environment.get   ("java.naming.security.principal"),
                                      (String) environment.get   ("java.naming.security.credentials"),
                                      server.getContext(application, environment, null, false, dedicated), 
                                      false, 
                                      httpTunnelPath, 
                                      secure
                                     );
            }
          }
        }
        catch (UnknownHostException e)
        {
          // An unresolvable host fails the whole call, even after earlier entries connected.
          throw new NamingException("Unknown host: "+urlInstance);
        }
      }
    }
           
    // Built for the last application parsed; if no entry had a path, application is null.
    RMIContext context = server.getContext(application, environment, null, false, dedicated);  

    // a context connected to a remote server does not use the local context cache
    if (remoteServerFound)
    {
      context.setNoRMIContextCache(true);
    }
    
    // With no owning server and no class loader yet, the thread's context loader is used if it can
    // load and initialize the administrator class, otherwise this factory's own loader.
    if ((context.server.server == null) && (context.classLoader == null))
    {
      try
      {
        Class.forName("com.dorbevel.server.administration.ApplicationServerAdministrator", true, Thread.currentThread().getContextClassLoader()); 
        context.setClassLoader(Thread.currentThread().getContextClassLoader());   
      }
      catch (ClassNotFoundException e)
      {
        context.setClassLoader(getClass().getClassLoader());
      }
    }
   
    // A copy, so later changes to the caller's Hashtable do not reach the context.
    context.environment = new HashMap(environment);
    
    return context;
  }

  /**
   * Clears only the contexts map; other static state such as RMIServer.dedicatedConnection is left
   * as is.
   */
  public static void resetContexts()
  {
    contexts.clear();
  }
}
