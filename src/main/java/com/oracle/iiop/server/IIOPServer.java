/*
 * Starts the server-side ORB and its name service. The constructor stores the config and server
 * and calls run() directly on the caller's thread. run() creates the ORB only when none exists,
 * binds a root naming context as "NameService", and hands the application server to
 * DelegateNameService. Ports come from the system properties port.iiop, port.iiops1 and
 * port.iiops2 when set, otherwise from IIOPServerConfig. Startup errors are printed, not thrown;
 * destroy() shuts the ORB down and clears the field, so a later run() would build a new one.
 */
package com.oracle.iiop.server;

import com.dorbevel.util.ThreadPool;
import com.sun.corba.ee.internal.POA.POAORB;

import java.util.Properties;

import javax.naming.Context;

import org.omg.CORBA.ORB;

public class IIOPServer implements Runnable {
    /**
     * Set as org.omg.CORBA.ORBClass so ORB.init builds an OC4JORB; the casts in createORB and
     * destroy rely on that.
     */
    public  static final String OC4J_ORB_NAME = "com.oracle.iiop.server.OC4JORB";
    private int initialPort;
    private String initialHost;
    private ORB _orb;


    /**
     * Wether to print debug information based on the debugging flag iiopRuntimeDebug.
     */
    private boolean debug = IIOPUtil.iiopRuntimeDebug;

    private IIOPServerConfig config;

    private com.dorbevel.server.ApplicationServer server;

    private Context defaultContext = null;

    /**
    * Creation of an IIOP service from the given configuration; the service is started
    * right away.
    */
    public IIOPServer(IIOPServerConfig config,
                      com.dorbevel.util.AttributeContainer server,
                      ThreadPool threadPool)
    {
        this.config = config;
        this.server = (com.dorbevel.server.ApplicationServer)server;
        defaultContext = this.server.getDefaultApplication().getContext();

        if (debug) System.out.println("========= IIOP server being initialized ");
        run();
    }

    public void run(){
        try{
            Properties props = new Properties();
            // Guard so repeated run() calls do not create a second ORB.
            if (_orb == null){
                createORB(null, props);

                // createORB catches its own errors, so _orb may still be null here.
                if (_orb != null) {
                    // Binds the root naming context under "NameService"; the -ORBInitRef argument
                    // added in createORB points "NameService" at this ORB's own host and initial
                    // port via corbaloc.
                    startNameService();

                    org.omg.CORBA.Object ns = _orb.resolve_initial_references("NameService");
                    if (ns != null) {
                        String ior = _orb.object_to_string(ns);
                        if (debug) {
                            System.out.println("NS service created and started .." + ns);
                            System.out.println("NS ior =  .." + ior);
                        }

                        // Done only when the NameService reference resolved to a non-null object.
                        DelegateNameService.setAppServer(server);
                    }
                }
            }
        }catch(Exception e) {
            System.out.println("Error starting up the IIOPService .. "+e.getMessage());
            if (debug) e.printStackTrace();
        }
    }

    /**
      * Create a new ORB for the server piece.
      */
    private synchronized void createORB(String args[], Properties props)
    {
            // JVM-wide setting that replaces the client ORB class set by
            // IIOPInitialContextFactory's static initializer.
            System.setProperty("org.omg.CORBA.ORBClass", OC4J_ORB_NAME);

        IIOPUtil.checkDelegateProps();

        this.initialHost = (this.config.getHost());

        try
        {
            // port.iiop takes precedence over the configured port and also publishes the
            // configured host as hostname.iiop.
            String tmpPort = System.getProperty("port.iiop");
            int initialSport1 = 0;
            int initialSport2 = 0;
            boolean isSSL = config.isSSL();

            if (tmpPort != null) {
                this.initialPort = (Integer.parseInt(tmpPort));
                System.setProperty("hostname.iiop", this.initialHost);
            } else
                this.initialPort = (this.config.getPort());

            String tmpSport = System.getProperty("port.iiops1");
            if (tmpSport != null) {
                initialSport1 = Integer.parseInt(tmpSport);
                // port.iiops1 being set turns SSL on even when the config has it off; port.iiops2
                // does not change the SSL flag.
                isSSL = true;
                System.setProperty("hostname.iiops1", this.initialHost);
            } else
                initialSport1 = this.config.getSSLPort();

            tmpSport = System.getProperty("port.iiops2");
            if (tmpSport != null) {
                initialSport2 = Integer.parseInt(tmpSport);
                System.setProperty("hostname.iiops2", this.initialHost);
            } else
                initialSport2 = this.config.getSSLPort2();

            // Port 0 means 900 for the name service reference and both the initial and the
            // persistent server port.
            if (this.initialPort == 0)
                this.initialPort = IIOPInitialContextFactory.DEFAULT_IIOP_PORT;

            // run() passes null args, so the result holds only the two -ORBInitRef entries.
            args = addORBInitRef(args, this.initialHost, Integer.toString(this.initialPort));

            props.put("org.omg.CORBA.ORBInitialPort", Integer.toString(this.initialPort));

            IIOPUtil.setDebugFlags(props);
            IIOPUtil.setPIFlags(props, isSSL, initialSport1, initialSport2);

            // The same port serves as both the initial port and the persistent server port, as the
            // comment above says.
            props.put("com.sun.CORBA.POA.ORBPersistentServerPort", Integer.toString(this.initialPort));

            this._orb = org.omg.CORBA.ORB.init(args, props);

            ((OC4JORB)this._orb).setConfig(this.config);

            if (this.debug) {
                System.out.println("ORB created .." + this._orb);
            }

            // Registers this ORB through IIOPUtil so other code can reach the server ORB without a
            // reference to this object.
            IIOPUtil.setSingletonORB(this._orb);
        }
        catch (Exception ex)
        {
            if (this.debug) ex.printStackTrace();
            System.out.println("Error creating the ORB : " + ex.getMessage());
        }
    }

    private void startNameService()
    {
        if (this._orb != null)
        {
            try
            {
                com.sun.corba.ee.ActivationIDL.InitialNameService ins = 
                    com.sun.corba.ee.ActivationIDL.InitialNameServiceHelper.narrow(
                        this._orb.resolve_initial_references("InitialNameService"));
                // The cast requires the ORB built from OC4J_ORB_NAME to be a POAORB.
                org.omg.CORBA.Object obj = OC4JORB.initializeRootNamingContext((POAORB)this._orb);
                ins.bind("NameService", obj, false);
            }
            catch (Exception e)
            {
                System.out.println("Unable to register the NameService: " + e.getMessage());
            }
        }
    }

    /*
     * Adds ORB init reference to arguments.
     */
    private static String[] addORBInitRef(String[] args, String orbInitialHost, String initialPort)
    {
        // After copying, i equals args.length, so the two new entries land after the caller's
        // arguments; for example {"-a"} with host h and port 900 becomes {"-a", "-ORBInitRef",
        // "NameService=corbaloc:iiop:1.2@h:900/NameService"}.
        int i = 0;

        String[] newArgs;
        if (args == null)
            newArgs = new String[2];
        else
        {
            newArgs = new String[args.length + 2];

            for (; i < args.length; i++)
                newArgs[i] = args[i];
        }

        newArgs[(i++)] = "-ORBInitRef";

        newArgs[(i++)] =
                "NameService=corbaloc:iiop:1.2@" + orbInitialHost +
                ":" + initialPort + "/NameService";

        return newArgs;
    }

    /**
     * Synchronized like createORB, so the ORB is not destroyed while it is being created; a second
     * call finds _orb null and does nothing.
     */
    public synchronized void destroy()
    {
        if (this._orb != null)
        {
            ((OC4JORB)this._orb).destroy();
            this._orb = null;
        }
    }
}
