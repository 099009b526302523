/*
 * Defines a single-method contract that receives a stateful session EJB object for replication.
 */
package com.dorbevel.server.ejb;

public interface SessionReplicator {
  public void replicate(StatefulSessionEJBObject ejb);
}
