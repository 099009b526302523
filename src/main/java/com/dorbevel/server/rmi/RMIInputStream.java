/*
 * Reads call data for an RMIConnection and turns wire placeholders back into objects. An
 * ObjectInfo becomes a proxy from the connection's invocation handler, a CallbackReference becomes
 * the object this side bound earlier in usedObjects, and on cluster connections other objects go
 * through EJBInputStream. Classes load through the connection's overriding loader or the current
 * remote domain's loader, with one retry through an RMIClassLoader. readType decodes exactly what
 * RMIOutputStream.writeType writes.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.EJBInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.rmi.RemoteException;

public class RMIInputStream extends EJBInputStream
{
  protected RMIConnection connection;

  public RMIInputStream(InputStream in, RMIConnection connection)
    throws IOException
  {
    // No fixed loader is passed; classes resolve through getClassLoader, which follows the
    // connection's current state.
    super(in, (ClassLoader)null);
    this.connection = connection;

    // Without this, resolveObject is never called and remote references would stay raw ObjectInfo.
    enableResolveObject(true);
  }

  public Object resolveObject(Object object)
    throws IOException
  {
    if (object instanceof ObjectInfo)
    {
      ObjectInfo info = (ObjectInfo)object;

      try
      {
        setType(info);

        connection.lockedRemoteObjects++;

        return connection.getRemoteInvocationHandler(info).object;
      }
      catch (ClassNotFoundException e)
      {
        throw new IOException("Class Not Found: "+e.getMessage());
      }
    }
    else if (object instanceof CallbackReference)
    {
      synchronized (connection.usedObjects)
      {
        // Same lock RMIOutputStream holds while binding; an unknown id yields null.
        BoundObject bound = (BoundObject)connection.usedObjects.get(((CallbackReference)object).id);

        return (bound != null) ? bound.object : null;
      }
    }
    else if (connection.clusterConnection)
    {
      return super.resolveObject(object);
    }

    return object;
  }

  public ClassLoader getClassLoader()
  {
    return (connection.overridingLoader != null) ?
      connection.overridingLoader :
      connection.currentRemoteDomain.getClassLoader();
  }

  static Class stringClass;

  public Object readType(Class type)
    throws IOException, ClassNotFoundException
  {
    if (type == void.class)
    {
      return null;
    }
    else if (type == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass))
    {
      return readBoolean() ? IOUtils.readLongUTF(this) : (String)null;
    }
    else if (type == int.class)
    {
      return new Integer(IOUtils.readCompressedInt(this));
    }
    else if (type == float.class)
    {
      return new Float(readFloat());
    }
    else if (type == long.class)
    {
      return new Long(readLong());
    }
    else if (type == double.class)
    {
      return new Double(readDouble());
    }
    else if (type == byte.class)
    {
      return new Byte(readByte());
    }
    else if (type == char.class)
    {
      return new Character(readChar());
    }
    else if (type == short.class)
    {
      return new Short(readShort());
    }
    else if (type == boolean.class)
    {
      return readBoolean() ? Boolean.TRUE : Boolean.FALSE;
    }

    return readObject();
  }

  public Class resolveClass(ObjectStreamClass type)
    throws IOException, ClassNotFoundException
  {
    try
    {
      return Class.forName(type.getName(), true, getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      // One retry through an RMIClassLoader built on the current loader; a second failure, or a
      // failure with an RMIClassLoader already, propagates.
      if (!(getClassLoader() instanceof RMIClassLoader))
      {
        RMIClassLoader loader = connection.getRMIClassLoader(getClassLoader());

        return Class.forName(type.getName(), true, loader);
      }
      else
      {
        throw e;
      }
    }
  }

  protected void setType(ObjectInfo info)
    throws ClassNotFoundException, RemoteException
  {
    // A negative type means the sender included interface names for a type new to this connection;
    // registering them stores the new id in the info.
    if (info.type < 0)
    {
      info.type = connection.addReceivedType(info.interfaceNames, info);
    }
    
  }
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
