/*
 * Writes call data for an RMIConnection and replaces each Remote object with a small placeholder.
 * A Replaceable supplies its own replacement, a proxy belonging to this same connection becomes a
 * CallbackReference, and any other remote is bound in usedObjects under a new id and random
 * checksum and sent as ObjectInfo, NamedObjectInfo or a factory-made info. writeMainObject marks
 * one object as the named main object for a single write, and writeType encodes values in the form
 * RMIInputStream.readType expects.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.Remote;
import java.security.SecureRandom;

public class RMIOutputStream extends ObjectOutputStream
{
  // source of the checksums that guard bound object references
  private static final SecureRandom checksumRandom = new SecureRandom();

  protected RMIConnection connection;
  public Object           mainObject;
  public String           mainName;

  public RMIOutputStream(OutputStream out, RMIConnection connection)
    throws IOException
  {
    super(out);

    // Needed for replaceObject to run on each object written.
    enableReplaceObject(true);
    this.connection = connection;
  }

  /**
   * finally clears the fields even on failure, so later writes never produce a NamedObjectInfo.
   */
  public void writeMainObject(Object object, String name)
    throws IOException
  {
    mainObject = object;
    mainName   = name;

    try
    {
      writeObject(object);
    }
    finally
    {
      mainObject = null;
      mainName   = null;
    }
  }

  protected final Object replaceObject(Object object)
    throws IOException
  {
    if (object instanceof Remote)
    {
      if (object instanceof Replaceable)
      {
        return ((Replaceable)object).getReplacement();
      }
      else if (object instanceof DorbevelRemote)
      {
        RemoteInvocationHandler handler = ((DorbevelRemote)object).getInvocationHandler();

        // Only a proxy held on this same connection goes back as a bare id; proxies from other
        // connections are bound anew like any remote.
        if (handler.connection == connection)
        {
          CallbackReference reference = new CallbackReference();
          reference.id = handler.id;
          
          return reference;
        }
      }

      BoundObject bound = new BoundObject();
    
      bound.object = object;
      // The counter belongs to the connection's server, not to the connection.
      bound.id = connection.server.currentID++;
      // A fresh random 64-bit value per binding, sent as replacement.checksum along with the id.
      bound.checksum = Double.doubleToLongBits(checksumRandom.nextDouble());

      int typeID = getTypeID(bound);
    
      // A negative id means the class was never sent on this connection; it is registered now, yet
      // the replacement keeps the negative type so interface names go out and the reader registers
      // them.
      if (typeID < 0)
      {
        bound.type = connection.addSentType(bound.object.getClass());
      }
      else
      {
        bound.type = connection.sentTypes[typeID];
      }
      
      ObjectInfo replacement;
      
      // The factory builds the info, but its type and checksum fields are overwritten below.
      if (bound.type.factory != null)
      {
        replacement = bound.type.factory.getObjectInfo(object, bound.type);
      }
      else if ((object == mainObject) && (mainName != null))
      {
        replacement = new NamedObjectInfo();
        
        ((NamedObjectInfo)replacement).contextName = mainName;
      }
      else
      {
        replacement = new ObjectInfo();
      }

      replacement.type     = typeID;
      replacement.checksum = bound.checksum;
      
      synchronized (connection.usedObjects)
      {
        // A CallbackReference with this id later read by RMIInputStream resolves back to this
        // object.
        connection.usedObjects.put(bound.id, bound);
      }
      
      if (replacement.type < 0)
      {
        bound.type.objectType.getInterfaces();
        bound.type.initInterfaceTypes(connection.clusterConnection);

        replacement.interfaceNames = new String[bound.type.interfaces.length];
        
        for (int i = 0; i < replacement.interfaceNames.length; i++)
        {
          replacement.interfaceNames[i] = bound.type.interfaces[i].getName();
        }
      }
      
      replacement.id = bound.id;

      return replacement;
    }

    return super.replaceObject(object);
  }

  static Class stringClass;

  /**
   * Primitive values are unboxed through Number, Character or Boolean; other types go through
   * writeObject and so through replaceObject.
   */
  public void writeType(Class type, Object value)
    throws IOException
  {
    if (type == void.class)
    {
      return;
    }
    else if (type == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass))
    {
      writeBoolean(value != null);

      if (value != null)
      {
        IOUtils.writeLongUTF(this, (String)value);
      }
    }
    else if (type == int.class)
    {
      IOUtils.writeCompressedInt(this, ((Number)value).intValue());
    }
    else if (type == float.class)
    {
      writeFloat(((Number)value).floatValue());
    }
    else if (type == long.class)
    {
      writeLong(((Number)value).longValue());
    }
    else if (type == double.class)
    {
      writeDouble(((Number)value).doubleValue());
    }
    else if (type == byte.class)
    {
      writeByte(((Number)value).byteValue());
    }
    else if (type == char.class)
    {
      writeChar(((Character)value).charValue());
    }
    else if (type == short.class)
    {
      writeShort(((Number)value).shortValue());
    }
    else if (type == boolean.class)
    {
      writeBoolean(((Boolean)value).booleanValue());
    }
    else
    {
      writeObject(value);
    }
  }

  public void writeException(Throwable t) throws IOException {
    if (t instanceof OrionRemoteException) {
      ((OrionRemoteException)t).prepare();
    }
    writeObject(t);
  }

  protected int getTypeID(BoundObject bound)
  {
    return connection.getSentTypeID(bound.object.getClass());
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
