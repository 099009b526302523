/*
 * Gathers the settings and helpers for starting CORBA ORBs over IIOP and for building the object
 * keys that clients use to reach EJBs. The getORB overloads share one path: the boolean forms
 * choose a client or server ORB class, and the Hashtable form turns the settings into Properties
 * and calls ORB.init. One ORB is cached in the static _orb field, and the getSingletonORB methods
 * and setSingletonORB read and fill it. setPIFlags, setDebugFlags and checkDelegateProps write
 * interceptor, socket, debug and RMI-IIOP delegate settings into the given Properties or into
 * system properties. They take effect only if called before the ORB that reads them is built.
 */
package com.oracle.iiop.server;

import com.sun.corba.ee.internal.util.Utility;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * IIOP utility methods
 */

public class IIOPUtil {

  /**
   * Read once when the class loads; any casing of "true" turns it on, and every other value,
   * including an unset property, leaves it off.
   */
  public static boolean iiopRuntimeDebug = System.getProperty("iiop.runtime.debug", "false").equalsIgnoreCase("true");
  public final static String NAMING_THROUGH_SSL      = "ssl";

  // Static ORB instance
  private static ORB _orb = null;

  private final static String J2EE_INITIALIZER             = "com.oracle.iiop.common.J2EEInitializer";
  private final static String PI_ORB_INITIALIZER_CLASS_PREFIX =
      "org.omg.PortableInterceptor.ORBInitializerClass.";
  private final static String SOCKET_FACTORY_KEY =
    "com.sun.CORBA.connection.ORBSocketFactoryClass";
  private final static String SOCKET_FACTORY_VALUE =
    "com.sun.enterprise.iiop.IIOPSSLSocketFactory";

  private final static String SOCKET_LISTENER_PROPERTY =
    "com.sun.CORBA.connection.ORBListenSocket";
                                                                                
  /**
   * Key and class names placed in the table that getORB(boolean, boolean) passes to ORB.init,
   * which uses them to pick the ORB implementation.
   */
  static String ORBClassKey = "org.omg.CORBA.ORBClass";
  static String ORBClassValue = "com.oracle.iiop.server.OC4JORB";
  static String ORBClassClientValue = "com.oracle.iiop.client.OC4JClientORB";

  static String ORBSingletonORBClassKey = "org.omg.CORBA.ORBSingletonClass";
  static String ORBSingletonORBClassValue =
    "com.sun.corba.ee.internal.corba.ORBSingleton";

  public final static String KEYSTORE_LOC_PROP    = "oc4j.iiop.keyStoreLoc";
  public final static String KEYSTORE_PASS_PROP   = "oc4j.iiop.keyStorePass";

  public static final String TRUSTED_CLIENTS = "trusted-clients";

  /**
   * Layout of a key from createEJBKey: an 8-byte type id at offset 0, a 4-byte key length at
   * offset 8, then the key bytes from offset 12.
   */
  public static final int TYPEID_OFFSET        = 0;
  public static final int INSTANCEKEYLEN_OFFSET= TYPEID_OFFSET+8;
  public static final int INSTANCEKEY_OFFSET   = INSTANCEKEYLEN_OFFSET+4;

  // Object ID constants
  public static final long STATELESS_HOME_ID   = 100000L;
  public static final long STATEFULL_HOME_ID   = 200000L;
  public static final long STATELESS_OBJECT_ID = 300000L;
  public static final long STATEFULL_OBJECT_ID = 400000L;
  public static final long ENTITY_HOME_ID      = 500000L;
  public static final long ENTITY_OBJECT_ID    = 600000L;
  public static final long UNKNOWN_HOME_ID     = 700000L;

  /**
   * Puts "_" before and "_Tie" after the simple name and keeps the package. For example, a.b.Foo
   * becomes a.b._Foo_Tie, and a class with no package, Foo, becomes _Foo_Tie.
   */
  public static String getTieClassName(java.rmi.Remote poa) {
    String fullName = poa.getClass().getName();
    String className = fullName;
    String packageName = "";
    int lastDot = fullName.lastIndexOf('.');
    if (lastDot != -1) {
      className = fullName.substring(lastDot + 1, fullName.length());
      packageName = fullName.substring(0, lastDot + 1);
    }

    return packageName + "_" + className + "_Tie";
  }

  /**
   * Does nothing unless iiopRuntimeDebug is set. Given Properties get the debug list, and a null
   * argument writes it as a system property instead, for an ORB that is built elsewhere.
   */
  public static void setDebugFlags(Properties props) {
     if (iiopRuntimeDebug) {
        if (props != null) {
            props.put("com.sun.CORBA.ORBDebug", "poa,orb,naming,subcontract,transport,giop");
        } else {
            System.setProperty("com.sun.CORBA.ORBDebug", "poa,orb,naming,subcontract,transport,giop");
        }
     }
  }

  public static void setPIFlags(Properties props) {
      // Passes ssl false, so the two port arguments are never read.
      setPIFlags(props, false, 0, -1);
  }

  /**
   * Non-null props always get the interceptor initializer and the socket factory. With ssl on,
   * both listeners are added, and a negative sport2 becomes sport + 1. For example, sport 3700
   * with sport2 -1 gives "SSL:3700,SSL_MUTUALAUTH:3701". A null props writes system properties
   * instead, and there only the "SSL:" + sport listener is set.
   */
  public static void setPIFlags(Properties props, boolean ssl, int sport, int sport2) {
    if (props != null) {
          props.put(PI_ORB_INITIALIZER_CLASS_PREFIX + J2EE_INITIALIZER, "");
          // Register the SSL socketFactory
          props.put(SOCKET_FACTORY_KEY, SOCKET_FACTORY_VALUE);
          if (ssl) {
              int ssl2 = sport2;
              if (sport2 < 0) {
                  ssl2 = sport + 1;
              }
              System.out.println("SSL port: " + sport);
              System.out.println("SSL port 2: " + ssl2);

              props.put(SOCKET_LISTENER_PROPERTY, "SSL:" + sport + "," + "SSL_MUTUALAUTH:" + ssl2);
          }

    } else {
          // The application has to do the ORB init, so set
          // corresponding system properties
          System.setProperty(PI_ORB_INITIALIZER_CLASS_PREFIX + J2EE_INITIALIZER, "");
          System.setProperty(SOCKET_FACTORY_KEY, SOCKET_FACTORY_VALUE);
          if (ssl) {
             System.setProperty(SOCKET_LISTENER_PROPERTY, "SSL:" + sport);
          }
    }
  }


    /**
     * Runs inside doPrivileged so that the property writes use this class's permissions and not
     * those of its callers. The three delegate classes are set only when UtilClass is unset or
     * empty; if UtilClass is already set, the Stub and PortableRemoteObject settings are left
     * unchanged too.
     */
    public static void checkDelegateProps() {
        java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction() {
            public Object run() {
               String utilDelegate = System.getProperty(
                        "javax.rmi.CORBA.UtilClass");

               if (utilDelegate == null || utilDelegate.equals("")) {
                   System.setProperty(
                        "javax.rmi.CORBA.UtilClass",
                        "com.sun.corba.ee.internal.POA.ShutdownUtilDelegate");

                   System.setProperty(
                        "javax.rmi.CORBA.StubClass",
                        "com.sun.corba.se.internal.javax.rmi.CORBA.StubDelegateImpl"
                    );

                   System.setProperty(
                        "javax.rmi.CORBA.PortableRemoteObjectClass",
                        "com.oracle.iiop.javax.rmi.PortableRemoteObjectImpl"
                    );
                }
                return null;
            }
         }
      );
   }

   /**
    * The first ORB given wins. Later calls only print a message and never replace the cached ORB.
    */
   static void setSingletonORB(ORB orb) {
     if (_orb == null) {
        _orb = orb;
     } else {
        System.out.println("Singleton ORB instance already set ..");
     }
   }

   // Return Singleton ORB instance, creating it if necessary
   public static synchronized ORB getSingletonORB() {
         // The ORB is built lazily on first use, and getORB(true) picks the client or server class
         // from isServer.
         if (_orb == null) {
             _orb = getORB(true);
         }
         return _orb;
    }

    /**
     * In the server, or when clientCall is false, a cached ORB is reused. Outside the server, a
     * client call rebuilds _orb every time and replaces the cached one.
     */
    public static ORB getSingletonORB(boolean clientCall) {
         // Outside the server, a client call always gets a fresh client ORB
         if (_orb == null ||
                 (!isServer( ) && clientCall)) {
             _orb = getORB(true, clientCall);
         }
         return _orb;
    }

    /**
     * The choice depends only on the environment: in the server a server ORB is made, and
     * otherwise a client ORB.
     */
    public static ORB getORB(boolean newORB) {
      if (isServer( )) {
        return getORB(newORB, false);
       } else {
        return getORB(newORB, true);
       }
    }

    public static ORB getORB(boolean newORB, boolean clientCall) {
        // newORB false sends the call to getSingletonORB(clientCall). If nothing is cached yet,
        // that calls back here with newORB true, so the recursion stops after one step.
        if(newORB == false) {
        return     getSingletonORB(clientCall);
        }
     Hashtable tbl = new Hashtable();
     if (clientCall) {
         tbl.put(ORBClassKey, ORBClassClientValue);
     } else {
        tbl.put(ORBClassKey, ORBClassValue);
     }
        tbl.put(ORBSingletonORBClassKey, ORBSingletonORBClassValue);
        // A null host and port -1 tell the Hashtable overload to add no initial host or port
        // settings.
        return IIOPUtil.getORB(null, -1, tbl);
    }



    public static ORB getClientORB(boolean newORB) {
        return getORB(newORB, true);
    }



    /**
     * A Properties env is cloned, so the caller's table is never changed. Any other table is
     * copied entry by entry, and non-String values are dropped; a key that is not a String would
     * throw ClassCastException at the cast below.
     */
    public static ORB getORB(String server, int port, Hashtable env ) {
        Properties orbProp;
        if(env != null) {
            if (env instanceof Properties)
                orbProp = (Properties) env.clone(); // cheaper
            else {
                // copy only the String-valued entries
                orbProp = new Properties();
                Enumeration envProp = env.keys();

                while(envProp.hasMoreElements()) {
                    String key = (String) envProp.nextElement();
                    Object val = env.get(key);

                    if (val instanceof String)
                        orbProp.put(key, val);
                }
            }
        } else
            orbProp = new Properties();

        if(server != null) // set host and port in Properties if asked for.
            orbProp.put("org.omg.CORBA.ORBInitialHost", server);

        // Port 0 is still set; only negative ports are skipped.
        if(port >= 0)
            orbProp.put("org.omg.CORBA.ORBInitialPort", ""+port);

        // make sure that applets are supported even when using this method.
        Applet applet = null;
        // A value under "java.naming.applet" that is not an Applet throws ClassCastException. An
        // Applet selects the applet form of ORB.init.
        if(env != null)
            applet = (Applet)env.get("java.naming.applet");

        if(applet != null) {
            return ORB.init(applet, orbProp);
        } else {
            return ORB.init(new String[0], orbProp);
        }
   }

  // Compilation.iiopGen determines whether or not to generate IIOP classes.
  public static boolean isIIOPEnabled( ) {
      return com.dorbevel.server.ejb.compilation.Compilation.iiopGen;
  }

  /**
   * Returns true only when IIOP generation is on and either the current thread state exists with
   * no application thread, or the INTEROP_HANDLES system property is "true" in any casing.
   */
  public static boolean iiop( ) {
        if (com.dorbevel.server.ejb.compilation.Compilation. iiopGen) {

            com.dorbevel.server.ThreadState ts =
                                com.dorbevel.server.ThreadState.getCurrentState();
            if ((ts != null) &&
                    (ts.applicationThread == null)) {
                return true;
            } else {
                if(System.getProperty("INTEROP_HANDLES","false").equalsIgnoreCase("true")) {
		    return true;
		}
            }
        }
        return false;
    }

    // Create the key that the client orb would use to reach the server.
    public static byte[] createEJBKey(long typeid,  byte[] appKey) {
                // The array is 12 header bytes plus the key. For example, a 5-byte appKey gives a
                // 17-byte array with the key at bytes 12 to 16. A null appKey throws
                // NullPointerException.
                byte[] ejbKey = new byte[INSTANCEKEY_OFFSET+appKey.length];

                // Set the repositoryID
                Utility.longToBytes(typeid,ejbKey,TYPEID_OFFSET);

                // Set the length of the object key
                Utility.intToBytes(appKey.length,ejbKey,INSTANCEKEYLEN_OFFSET);

                // Now copy the appKey after the header
                System.arraycopy(appKey,0,ejbKey,INSTANCEKEY_OFFSET,appKey.length);
                return ejbKey;
    }

    public static boolean isServer() {
        return com.dorbevel.server.ApplicationServer.isServerEnvironment();
    }

    public static POAProtocolMgr getProtocolManager() {
        return POAProtocolMgr.getManager();
    }
}
