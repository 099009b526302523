/*
 * SessionReplicator whose replicate does nothing; setPeer only stores the cluster interaction
 * peer.
 */
package com.dorbevel.server.ejb;

public class ClusterSessionReplicator implements SessionReplicator{
      private SessionClusterInteraction peer;

      public void replicate(StatefulSessionEJBObject sfsb) {
      }

      public void setPeer(SessionClusterInteraction clusterBean){
         this.peer = clusterBean;
      }
  }
