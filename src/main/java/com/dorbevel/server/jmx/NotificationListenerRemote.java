/*
 * Marker for notification listeners reachable through RMI; declares no methods.
 */
package com.dorbevel.server.jmx;

import java.rmi.Remote;

public interface NotificationListenerRemote
  extends Remote
{
}
