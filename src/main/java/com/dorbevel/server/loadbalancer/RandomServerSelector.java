/*
 * Keeps the given backend while it reports itself available. Otherwise it picks a random server
 * from the given island, or from a random island of the default site when none is given.
 */
package com.dorbevel.server.loadbalancer;

public class RandomServerSelector implements ServerSelector {
	public void init(LoadBalancer loadBalancer) {
		this.loadBalancer = loadBalancer;
	}

	public BackendServer getServer(BackendServer server, Island island) throws InterruptedException {
		if (server==null || !server.isAvailable()) {
			if (island==null)
				island = loadBalancer.defaultSiteBalancer.getRandomIsland();
			server = loadBalancer.defaultSiteBalancer.getRandomServer(island);
		}
		
		return server;
	}

	private LoadBalancer loadBalancer;	
}
