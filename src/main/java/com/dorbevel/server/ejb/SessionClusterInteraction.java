package com.dorbevel.server.ejb;

/**
 * Where a replicator sends the sessions to be replicated: the EJB service of the cluster.
 */
public interface SessionClusterInteraction
{
  public void MigrateSFSBAtEndCall( StatefulSessionEJBObject session );
}
