package com.dorbevel.server.rmi;

import java.io.Serializable;

/**
 * Sent in place of a remote object that came from the receiving end over the same connection: the
 * receiver resolves the id to its own object again.
 */
public class CallbackReference
  implements Serializable
{
  public long id;
}
