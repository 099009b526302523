/*
 * Describes a java.security.Permission by class name, target name and action, read from the
 * attributes of a permission XML element or passed in directly. getPermission loads the class with
 * the given loader and picks a constructor by which values are set: with no name it uses the
 * no-argument constructor, with a name alone (String), and with name plus action (String, String).
 * Every failure along the way is reported as InstantiationException. writeXML writes the same
 * attributes back and leaves out those that are null.
 */
package com.dorbevel.security;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import org.w3c.dom.Node;

public class PermissionDescriptor
  implements XMLizable
{
  private String type;
  private String name;
  private String action;

  public PermissionDescriptor(
    Node from
  ) throws InstantiationException
  {
    type = XMLUtils.getNodeAttribute(from, "type");
    name = XMLUtils.getNodeAttribute(from, "name");
    action = XMLUtils.getNodeAttribute(from, "action");

    // Only type is required; name and action may be absent and stay null.
    if (type == null)
    {
      throw new InstantiationException(
        "permission tag with missing type attribute");
    }
  }

  public PermissionDescriptor(
    String type,
    String name,
    String action
  )
  {
    this.type = type;
    this.name = name;
    this.action = action;
  }

  public Permission getPermission(ClassLoader loader)
    throws InstantiationException
  {
    Class clazz;
    try
    {
      // Initializes the class; a null loader means the bootstrap loader, as Class.forName defines.
      clazz = Class.forName(type, true, loader);
    }
    catch (ClassNotFoundException e)
    {
      throw new InstantiationException(
        "Permission type '" + type + "' not found");
    }
    Object result;
    // With no name, an action that is set is not used.
    if (name == null)
    {
      try
      {
        result = clazz.newInstance();
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException(
          "Error creating Permission instance of type '"
            + type
            + "': "
            + e);
      }
      catch (IllegalAccessException e)
      {
        throw new InstantiationException(
          "Error creating Permission instance of type '"
            + type
            + "': "
            + e);
      }
    }
    else
    {
      try
      {
        if (action == null)
        {
          // stringClass is resolved once through class$ and cached in the static field.
          Constructor constructor =
            clazz.getConstructor(new Class[] {
              stringClass == null ? (stringClass = class$("java.lang.String")) : stringClass });
          result =
            constructor.newInstance(new String[] { name });
        }
        else
        {
          Constructor constructor =
            clazz.getConstructor(
              new Class[] {
                stringClass == null ? (stringClass = class$("java.lang.String")) : stringClass,
                stringClass == null ? (stringClass = class$("java.lang.String")) : stringClass });
          result =
            constructor.newInstance(new String[] { name, action });
        }
      }
      catch (IllegalAccessException e)
      {
        throw new InstantiationException(
          "Error creating Permission instance of type '"
            + type
            + "': "
            + e);
      }
      catch (NoSuchMethodException e)
      {
        // For type "T" with an action this reads: Permission type 'T' lacks a valid class
        // T(String, String) constructor, it can not have a action set for it.
        throw new InstantiationException(
          "Permission type '"
            + type
            + "' lacks a valid "
            + clazz
            + "(String"
            + (action == null ? "" : ", String")
            + ") constructor, it can not have a "
            + (action == null ? "name" : "action")
            + " set for it");
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException(
          "Error creating Permission instance of type '"
            + type
            + "': "
            + e);
      }
      catch (InvocationTargetException e)
      {
        // Reports the exception that the permission's constructor threw rather than the wrapper.
        throw new InstantiationException(
          "Error creating Permission instance of type '"
            + type
            + "': "
            + e.getTargetException());
      }
    }

    // A class that loads and constructs but does not extend Permission is rejected here.
    if (!(result instanceof Permission))
    {
      throw new InstantiationException(
        type + " was not a Permission instance");
    }

    return (Permission) result;
  }

  public void writeXML(
    PrintWriter writer,
    String indent
  ) throws IOException
  {
    writer.print(indent + "<permission type=\"" + XMLUtils.encode(type) + "\"");
    if (name != null)
    {
      writer.print(" name=\"" + XMLUtils.encode(name) + "\"");
    }
    if (action != null)
    {
      writer.print(" action=\"" + XMLUtils.encode(action) + "\"");
    }
    writer.println(" />");
  }
  
  /**
   * Class.forName failures become NoClassDefFoundError, an unchecked error, so callers need not
   * catch ClassNotFoundException.
   */
  static Class class$(
    String className
  )
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
  
  static Class stringClass;
  

}
