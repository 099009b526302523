/*
 * Manages the lifecycle of one application server over JMX as a dynamic MBean. The start operation
 * launches the server from configurationPath on a separate launcher thread, takes the result and
 * wraps it in an administrator; stop destroys it and clears both references. Whether server is
 * null is the only running/stopped state. All attributes except status and configurationPath are
 * read from the administrator's statistics map, so they are null while stopped. The
 * single-attribute methods and invoke are synchronized on the instance, and the bulk methods go
 * through them.
 */
package com.dorbevel.server.jmx;

import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerLauncher;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

public class OrionMBean
  implements DynamicMBean
{
  private boolean debug = true;
  /**
   * Read at each start, so changing it affects only the next launch, not a running server.
   */
  private String configurationPath = "./config/server.xml";
  private ApplicationServer server;
  private ApplicationServerAdministrator administrator;
  /**
   * This and the four fields below are handed unchanged to the ApplicationServerLauncher at each
   * start.
   */
  private boolean secure;
  private int verbosity = 2;
  private boolean monitorEvents = false;
  private InetAddress defaultHost;
  private String defaultID;

  public OrionMBean()
  {
    if (debug) System.out.println("OrionMBean created!");
  }

  public OrionMBean(String configurationPath)
  {
    this.configurationPath = configurationPath;
  }

  public synchronized Object getAttribute(String name)
    throws MBeanException
  {
    if (debug) System.out.println("getAttribute: "+name);

    if (name.equals("status"))
      return (server == null ? "stopped" : "running");

    if (name.equals("configurationPath"))
      return this.configurationPath;

    // Unknown names, and every statistics name while stopped, fall through to the final null.
    if (server != null)
    {
      try
      {
        // The statistics value under startTime must be a Long of epoch milliseconds for Date;
        // another type throws ClassCastException out of this method.
        if (name.equals("started"))
          return new Date(((Long) administrator.getStatistics().get("startTime")).longValue());
        if (name.equals("uptime"))
        {
          // Formatting failures of any kind are printed and give null instead of propagating.
          try
          {
            return GUIUtils.formatTime((Long) administrator.getStatistics().get("uptime"));
          }
          catch (Throwable t)
          {
            t.printStackTrace();
            return null;
          }
        }
        if (name.equals("transactionsInProgress"))
          return administrator.getStatistics().get(name);
        if (name.equals("transactionsHandled"))
          return administrator.getStatistics().get(name);
        if (name.equals("transactionsHandledLastHour"))
          return administrator.getStatistics().get(name);
        if (name.equals("transactionsHandledLastMinute"))
          return administrator.getStatistics().get(name);
      }
      catch (RemoteException e)
      {
        // Remote failures from the administrator reach the JMX caller as MBeanException with the
        // original as cause.
        throw new MBeanException(e, e.getMessage());
      }
    }

    return null;
  }

  public synchronized Object invoke(String action, Object[] parameters, String[] signatures)
    throws MBeanException
  {
    if (debug) System.out.println("invoke: "+action+" ("+Arrays.toString(parameters)+") ("+Arrays.toString(signatures)+")");

    // Restart calls this method recursively; the instance lock is reentrant, so stop then start
    // run under the one held lock, and any exception start throws is what restart throws.
    if (action.equals("restart"))
    {
      this.invoke("stop", parameters, signatures);
      return this.invoke("start", parameters, signatures);
    }

    if (action.equals("start"))
    {
      // Starting a running server does nothing and returns null.
      if (server == null)
      {
        ApplicationServerLauncher launcher = new ApplicationServerLauncher(configurationPath, secure, verbosity, monitorEvents, defaultHost, defaultID);
        try
        {
          ApplicationServerThread thread = new ApplicationServerThread(null, launcher, "Orion Launcher");

          thread.start();

          // The server is taken from the launcher's waitFor after the launcher thread is started;
          // a Throwable here is printed and leaves server null.
          server = launcher.waitFor();
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }

        if (server == null)
        {
          // The InstantiationException carries the launcher's failure reason, or Start failed when
          // it has none; the MBeanException message is the reason as given, possibly null.
          throw new MBeanException(new InstantiationException(launcher.getFailureReason() == null ? "Start failed" : launcher.getFailureReason()), launcher.getFailureReason());
        }

        // The administrator is created only after a server exists, so getAttribute can rely on it
        // being set whenever server is.
        administrator = new DefaultApplicationServerAdministrator(server);
      }
    }
    else if (action.equals("stop"))
    {
      if (server != null)
      {
        // Stopping while stopped is a no-op; after destroy, both references are cleared so status
        // reports stopped and a later start launches afresh.
        server.destroy("Shutdown by JMX administrator");

        server = null;
        administrator = null;
      }
    }

    return null;
  }

  /**
   * Each entry is replaced by the value read back after setting, as a string or null; names other
   * than configurationPath are not stored but are still read back. A Throwable ends the loop early
   * once its stack trace is printed.
   */
  public AttributeList setAttributes(AttributeList list)
  {
    if (debug) System.out.println("setAttributes: "+list);
    try
    {
      // Set each attribute and replace it in the list with its value read back afterwards
      for  (int i = 0; i < list.size(); i++)
      {
        Attribute attribute = (Attribute) list.get(i);
        setAttribute( attribute );
        Object newValue = getAttribute( attribute.getName() );
        list.set(i, new Attribute(attribute.getName(), (newValue == null ? null : newValue.toString() )) );
      }
      return list;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    return list;
  }

  public AttributeList getAttributes(String[] names)
  {
    if (debug) System.out.println("getAttributes: "+Arrays.asList(names));

    AttributeList list = new AttributeList();

    for (int i = 0; i < names.length; i++)
    {
      try
      {
        // A failing read becomes a null-valued entry, so the result keeps one entry per requested
        // name.
        list.add(new Attribute(names[i], getAttribute(names[i])));
      }
      catch (MBeanException e)
      {
        list.add(new Attribute(names[i], null));
      }
    }

    return list;
  }

  public synchronized void setAttribute(Attribute attribute)
  {
    if (debug) System.out.println("setAttribute: "+attribute.getName()+"="+attribute.getValue()+" ("+attribute.getClass()+")");

    String name = attribute.getName();
    // Only configurationPath is writable; other names are ignored, and a non-String value throws
    // ClassCastException.
    if (name.equals("configurationPath"))
    {
      this.configurationPath = (String) attribute.getValue();
    }
  }

  public MBeanInfo getMBeanInfo()
  {
    // Declares one constructor taking the configuration path as a String.
    MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[] {
      new MBeanConstructorInfo("default", "Default Constructor", new MBeanParameterInfo[] {
        new MBeanParameterInfo(
          "configurationPath",
          "java.lang.String",
          "The path to the server.xml configuration file"
        ),
      }),
    };

    // Of the eight attributes, all readable, only configurationPath is writable, matching
    // setAttribute.
    MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[] {
      new MBeanAttributeInfo(
        "status",
        "java.lang.String",
        "The status of the server (running, stopped)",
        true,
        false,
        false
      ),
      new MBeanAttributeInfo(
        "configurationPath",
        "java.lang.String",
        "The path to the main server configuration file",
        true,
        true,
        false
      ),
      new MBeanAttributeInfo(
        "started",
        "java.util.Date",
        "The time that the server was started",
        true,
        false,
        false
      ),
      new MBeanAttributeInfo(
        "uptime",
        "java.lang.String",
        "For how long the server has been up",
        true,
        false,
        false
      ),
      new MBeanAttributeInfo(
        "transactionsInProgress",
        "int",
        "Number of transactions currently under progress",
        true,
        false,
        false
      ),
      new MBeanAttributeInfo(
        "transactionsHandled",
        "int",
        "Number of transactions handled since startup",
        true,
        false,
        false
      ),
      new MBeanAttributeInfo(
        "transactionsHandledLastHour",
        "int",
        "Number of transactions handled in average during the last hour",
        true,
        false,
        false
      ),
      new MBeanAttributeInfo(
        "transactionsHandledLastMinute",
        "int",
        "Number of transactions handled in average during the last minute",
        true,
        false,
        false
      ),
    };

    MBeanOperationInfo[] operations = new MBeanOperationInfo[] {
      new MBeanOperationInfo("start", "Starts the server", new MBeanParameterInfo[] {}, "void", MBeanOperationInfo.ACTION),
      new MBeanOperationInfo("stop", "Stops the server", new MBeanParameterInfo[] {}, "void", MBeanOperationInfo.ACTION),
      new MBeanOperationInfo("restart", "Restarts the server", new MBeanParameterInfo[] {}, "void", MBeanOperationInfo.ACTION),
    };

    MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[] {
    };

    return new MBeanInfo("com.dorbevel.server.jmx.OrionMBean", "Orion Application Server", attributes, constructors, operations, notifications);
  }
}
