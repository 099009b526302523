package com.dorbevel.naming;

import java.rmi.Remote;

/**
 * A naming context (an application's files, for instance) handed to a remote client: the object
 * stays in the server and the client calls it there.
 */
public interface ContextRemote
  extends Remote
{
}
