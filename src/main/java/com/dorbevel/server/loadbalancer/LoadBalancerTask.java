/*
 * Periodic job: each run refreshes the cached HTTP date, and every 242nd run asks the load
 * balancer to expire stale bindings.
 */
package com.dorbevel.server.loadbalancer;

import com.dorbevel.server.http.HttpDateFormat;

public class LoadBalancerTask implements Runnable {
	public LoadBalancerTask(LoadBalancer loadBalancer) {
		this.loadBalancer = loadBalancer;
	}

	public void run() {
        HttpDateFormat.updateCurrentTime();

        if (counter++>240) {
            counter = 0;
            loadBalancer.timeoutBindings();           
        }
	}
	
	private LoadBalancer loadBalancer;
	private int counter;
}
