/*
 * Binds a session to a backend server, stamping lastUsed at creation time.
 */
package com.dorbevel.server.loadbalancer;

public class SessionRouting {
    public SessionRouting(BackendServer server) {
        this.server = server;
    }
    public long lastUsed = System.currentTimeMillis();
    public BackendServer server;
}
