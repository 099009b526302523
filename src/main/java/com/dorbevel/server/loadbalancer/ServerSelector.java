package com.dorbevel.server.loadbalancer;

public interface ServerSelector {
	public void init(LoadBalancer loadBalancer);

	/**
	 * 
	 * @param server - the current server - maybe <strong>null</strong>
	 * @param island - the desired island - maybe <strong>null</strong>
	 * @return the selected server
	 * @throws InterruptedException 
	 */
	public BackendServer getServer(BackendServer server, Island island) throws InterruptedException;
}
