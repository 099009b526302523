/*
 * Server extension hooks that bring up the IIOP service. preInitApplicationServer keeps the
 * server's "threadpool" attribute; postInitApplicationServer then reads the "IIOP" map under the
 * "SEPS" config attribute and, unless OPMN mode is on without a port.iiop property, passes it to
 * startServer. startServer folds the recognised keys into an IIOPServerConfig, copies keystore and
 * truststore settings into system properties, and creates at most one IIOPServer, which starts at
 * once. postDestroyApplicationServer destroys that server and clears the field.
 */
package com.oracle.iiop.server;

import com.dorbevel.server.AbstractServerExtensionProvider;
import com.dorbevel.util.ThreadPool;

import java.util.Hashtable;
import java.util.Map;

public class IIOPServerExtensionProvider extends AbstractServerExtensionProvider
{

    private ThreadPool threadPool;

    /**
     * System property names that receive the keystore and truststore settings copied in
     * startServer.
     */
    private static final String KEYSTORE_LOC_PROP  = "oc4j.iiop.keyStoreLoc";
    private static final String KEYSTORE_PASS_PROP = "oc4j.iiop.keyStorePass";
    private static final String TRUSTSTORE_LOC_PROP  = "oc4j.iiop.trustStoreLoc";
    private static final String TRUSTSTORE_PASS_PROP = "oc4j.iiop.trustStorePass";

    private com.dorbevel.server.ApplicationServer server;

    /**
     * Post initialization hook. Starts the IIOP service if it is configured.
     */
    public void postInitApplicationServer(com.dorbevel.util.AttributeContainer config,
                                            com.dorbevel.util.AttributeContainer server){

        if (debug){
          System.out.println("================= IIOPServerExtensionProvider.postInitApplicationServer");
        }

        Map attribs = config.getAttributes();

        if (debug){
          System.out.println("================== config = "+attribs);
          System.out.println("================== server.getAttributes() = "+server.getAttributes());
          System.out.println("================== pool: "+(ThreadPool)server.getAttributes().get("threadpool"));
        }

        this.server = (com.dorbevel.server.ApplicationServer)server;

        Map seps = (Map)attribs.get("SEPS"),
            props = null;

        if (seps != null){
          props = (Map)seps.get("IIOP");

          if (props != null){

            // Only an OPMN value of "true", in any case, changes the flow: without port.iiop,
            // GenerateIIOP becomes "false" and no server starts; with it, GenerateIIOP becomes
            // "true" and startup continues. Otherwise GenerateIIOP is left untouched.
            String opmnStr = System.getProperty("OPMN", "false");

            if (opmnStr.equalsIgnoreCase("true"))
            {
              // see if port is specified in -DArgs
              String iiopPort = System.getProperty("port.iiop");

              if (iiopPort == null)
              {
                // no specific port specified in -DArgs
                System.setProperty("GenerateIIOP", "false");
                return;
              }
              else
                System.setProperty("GenerateIIOP", "true");
            }

            // The IIOP map must actually be a Hashtable, or this cast throws ClassCastException.
            startServer((Hashtable)props);
          }
        }
    }

    public void preInitApplicationServer(com.dorbevel.util.AttributeContainer config,
                                            com.dorbevel.util.AttributeContainer server){

        if (debug)
          System.out.println("================ IIOPServerExtensionProvider.preInitApplicationServer");

        config.getAttributes();
        this.threadPool = (ThreadPool)server.getAttributes().get("threadpool");
    }

    private void startServer(Hashtable props) {
        if (debug)
          System.out.println("====================== In startServer ...");

        java.util.Enumeration keys = props.keys();
        // The SSL port locals reach the config only when their keys appear, so otherwise the SSL
        // ports keep IIOPServerConfig's own values.
        int port = IIOPInitialContextFactory.OC4J_IIOP_PORT, sslPort = IIOPInitialContextFactory.OC4J_IIOP_SSL_PORT, sslPort2 = IIOPInitialContextFactory.OC4J_IIOP_SSL_CLIENT_SERVER_AUTH_PORT;
        String host = "localhost";

        boolean nssl = false;
        IIOPServerConfig config = new IIOPServerConfig(port, host);

        // Keys match case-insensitively and unknown keys are ignored. Both "keystore" and
        // "truststore" write the truststore system properties, so when both are given, the final
        // value depends on the Hashtable's enumeration order.
        while (keys.hasMoreElements()) {

          String name = (String)keys.nextElement(),
              value;

          if ("port".equalsIgnoreCase(name)){
              value = (String)props.get(name);

              // A non-numeric value throws NumberFormatException, which is not caught here or in
              // postInitApplicationServer.
              port = Integer.parseInt(value);
              config.setPort(port);
          }else if ("host".equalsIgnoreCase(name)){
              host =  (String)props.get(name);
              config.setHost(host);
          } else if ("ssl".equalsIgnoreCase(name)){
              String nsslString = (String)props.get(name);
              // Any value other than "true", including a missing one, turns SSL off.
              nssl = "true".equalsIgnoreCase(nsslString);
              config.setSSL(nssl);
          } else if ("ssl-port".equalsIgnoreCase(name)){
              value = (String)props.get(name);
              sslPort = Integer.parseInt(value);
              config.setSSLPort(sslPort);
          } else if ("ssl-client-server-auth-port".equalsIgnoreCase(name)){
              value = (String)props.get(name);
              sslPort2 = Integer.parseInt(value);
              config.setSSLPort2(sslPort2);
          } else if (KEYSTORE_LOC.equalsIgnoreCase(name)) {
              String keyStoreLoc = (String)props.get(name);
              config.setKeyStoreLoc(keyStoreLoc);
              // The keystore location also becomes the truststore location unless a "truststore"
              // key sets its own.
              System.setProperty(KEYSTORE_LOC_PROP, keyStoreLoc);
              System.setProperty(TRUSTSTORE_LOC_PROP, keyStoreLoc);
          } else if (KEYSTORE_PASS.equalsIgnoreCase(name)) {
              String keyStorePass = (String)props.get(name);
              config.setKeyStorePass(keyStorePass);
              System.setProperty(KEYSTORE_PASS_PROP, keyStorePass);
              System.setProperty(TRUSTSTORE_PASS_PROP, keyStorePass);
          } else if (TRUSTSTORE_LOC.equalsIgnoreCase(name)) {
              String trustStoreLoc = (String)props.get(name);
              config.setTrustStoreLoc(trustStoreLoc);
              System.setProperty(TRUSTSTORE_LOC_PROP, trustStoreLoc);
          } else if (TRUSTSTORE_PASS.equalsIgnoreCase(name)) {
              String trustStorePass = (String)props.get(name);
              config.setTrustStorePass(trustStorePass);
              System.setProperty(TRUSTSTORE_PASS_PROP, trustStorePass);
          } else if ("trusted-clients".equalsIgnoreCase(name)){
              String trustedClients = (String)props.get(name);
              config.setTrustedClients(trustedClients);
          }

       } // end of while hasMoreElements

       if (debug)
         System.out.println("==================== Creating an IIOPServer ...");

       // Only the first call creates a server; IIOPServer's constructor starts it immediately.
       if (this._iiopServer == null)
       {
         this._iiopServer = new IIOPServer(config, server, 
             this.threadPool);
       }
    }

    /**
      * Destroy the IIOP Service piece.
      */
     public void postDestroyApplicationServer(com.dorbevel.util.AttributeContainer conf,
                                              com.dorbevel.util.AttributeContainer server)
     {
         // Checked again under the lock so two concurrent calls destroy the server only once;
         // clearing the field makes later calls do nothing.
         if (this._iiopServer != null)
         {
             synchronized (this)
             {
                 if (this._iiopServer != null)
                 {
                     this._iiopServer.destroy();
                     this._iiopServer = null;
                 }
             }
         }
     }

    private IIOPServer _iiopServer = null;

/*------------------------------debug----------------------------------*/
    private boolean debug = IIOPUtil.iiopRuntimeDebug;

    /**
     * Config key names for the key and trust stores, matched case-insensitively in startServer.
     */
    static String KEYSTORE_LOC = "keystore", KEYSTORE_PASS = "keystore-password",
        TRUSTSTORE_LOC = "truststore", TRUSTSTORE_PASS = "truststore-password";

}
