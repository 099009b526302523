/*
 * Exposes an application to JMX as a dynamic MBean with start, stop and restart operations and no
 * declared attributes. Each entry point prints its arguments to standard output while debug is
 * set. getAttribute and invoke return null for every name or action. As a result, the bulk methods
 * setAttributes and getAttributes, which go through the single ones, yield entries whose values
 * are null.
 */
package com.dorbevel.server.jmx;

import com.dorbevel.server.Application;
import com.dorbevel.server.administration.ApplicationAdministrator;

import java.util.Arrays;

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

public class ApplicationMBean
  implements DynamicMBean
{
  private Application application;
  private ApplicationAdministrator administrator;
  private boolean debug = true;

  public ApplicationMBean()
  {
    if (debug) System.out.println("ApplicationMBean created!");
  }

  public synchronized Object getAttribute(String name)
    throws MBeanException
  {
    if (debug) System.out.println("getAttribute: "+name);

    return null;
  }

  public synchronized Object invoke(String action, Object[] parameters, String[] signatures)
    throws MBeanException
  {
    if (debug) System.out.println("invoke: "+action+" ("+Arrays.toString(parameters)+") ("+Arrays.toString(signatures)+")");

    return null;
  }

  /**
   * Entries are rewritten in place: after setAttribute, the value read back replaces the given one
   * as its string form, or null. Any Throwable stops the loop once its stack trace is printed, and
   * the partly rewritten list is returned.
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
        // An MBeanException for one name does not abort the batch; that name is added with a null
        // value, so the result has one entry per requested name, in order.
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

    attribute.getName();
  }

  /**
   * Lists no constructors, attributes or notifications; the three operations take no parameters
   * and return void.
   */
  public MBeanInfo getMBeanInfo()
  {
    MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[] {
    };

    MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[] {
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
