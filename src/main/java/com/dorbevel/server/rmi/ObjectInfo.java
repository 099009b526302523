package com.dorbevel.server.rmi;

import java.io.Serializable;

/**
 * What goes over the wire in place of a remote object: the id under which the sending end keeps it
 * (a BoundObject) with the checksum that guards that id, and the type number of its interfaces. The
 * first time a type is sent, type is -1 and interfaceNames names the interfaces; later objects of
 * that type carry the number the receiving end gave it.
 */
public class ObjectInfo
  implements Serializable
{
  public long     id;
  public int      type;
  public long     checksum;
  public String[] interfaceNames;
}
