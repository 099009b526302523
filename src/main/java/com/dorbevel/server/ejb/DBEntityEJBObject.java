/*
 * An abstract entity-bean wrapper holding a primary key, use and activation flags, its home and
 * its per-key wrapper pool. When IIOP generation is on, createObjectKey builds the object key from
 * createInstanceKey. That method reads the home's application name and binding path, serializes
 * the primary key and appends the home's next id, so home and pKey must be set before it runs.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.util.ReleasableResource;
import com.oracle.iiop.server.IIOPUtil;
import com.sun.corba.ee.internal.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

public abstract class DBEntityEJBObject
    extends EntityEJBObject
    implements ReleasableResource
{

  boolean    beingUsed = false;
  public boolean    needToActivate = false;
  public Object     pKey;

  boolean dbEntityObjectDebug = false;
  int oldLevel = 2;
  private long lastUsed;
  DBEntityEJBHome home;
  DBEntityWrapperPool pool;

  /**
   * The pool of wrappers of this wrapper's primary key.
   */
  void setPool(DBEntityWrapperPool pool)
  {
    this.pool = pool;
  }


  public DBEntityEJBObject()
  {
    newMode = true;
  }

  public DBEntityEJBObject(DorbevelEntityContext context, boolean pKey_X, boolean object)
  {
    super(context, pKey_X, object);
    newMode=true;
  }

  public DBEntityEJBObject(DorbevelEntityContext context, boolean init)
  {
    newMode=true;
  }


  protected abstract void  reActivateNew()
    throws RemoteException;

  public final synchronized void  releaseResource()
  {
  }


  public void debug(String message) {
    if(dbEntityObjectDebug) {
      System.out.println("DBEntityEJBObject: "+this+": "+message);
    }
  }

  public boolean      isBeingUsed() {
    return    beingUsed;
  }

  protected void createObjectKey() {
    // Without IIOP generation, ejbKey is left as it was.
    if (Compilation.iiopGen) {
      ejbKey=  IIOPUtil.createEJBKey(600000L, createInstanceKey());
    }
  }

  /**
   * Layout: app name length and bytes, binding path length and bytes,
   * serialized primary key length and bytes, then a unique id.
   */
  private byte[] createInstanceKey() {
    try {
      byte[] path=home.bindingPath.getBytes();
      byte[] appBytes=home.appName.getBytes();

      ByteArrayOutputStream  bos = new ByteArrayOutputStream();
      ObjectOutputStream     ostream = new ObjectOutputStream(bos);
      ostream.writeObject(pKey);
      byte[] sk = bos.toByteArray();

      // Three 4-byte lengths, the three byte runs and an 8-byte id; e.g. app 3 bytes, path 5, key
      // 20 gives 4+3+4+5+4+20+8 = 48 bytes.
      instanceKey=new byte[4+appBytes.length+4+path.length+4+sk.length+8];
      int i=path.length;

      Utility.intToBytes(appBytes.length, instanceKey, 0);
      System.arraycopy(appBytes,0,instanceKey,4,appBytes.length);

      Utility.intToBytes(path.length, instanceKey, 4+appBytes.length);
      System.arraycopy(path,0,instanceKey, 4+appBytes.length+4, i);
      // i now points just past the path bytes, where the key length is written.
      i=4+appBytes.length+4+i;

      Utility.intToBytes(sk.length, instanceKey, i);
      i+=4;
      System.arraycopy(sk,0,instanceKey,i,sk.length);
      i+=sk.length;

      // getNextID draws from a static counter shared by every home, so wrappers with equal keys
      // still get distinct trailing ids.
      Utility.longToBytes(home.getNextID(), instanceKey,i);

    } catch (Exception e) {
      // A failure is only printed; the method then returns instanceKey as it stands.
      System.out.println("Error creating the instance key for "+pKey);
    }
    return instanceKey;
  }
  byte[] instanceKey=null;
}
