/*
 * Runs the backend-to-client half of a PipingConnection: it streams until the end or an I/O error,
 * then closes the connection. Under the connection's lock it clears otherRunning if set, and
 * otherwise releases the connection.
 */
package com.dorbevel.server.loadbalancer;

import java.io.IOException;

public class ServerStreamReader extends StreamReader {
	public ServerStreamReader(PipingConnection connection) {
		super(connection);
	}

	public void run() {
		try {
			try {
				this.handleStreaming(buffer, 0);
			}
			catch (IOException ioe) {
			}
			closed = true;
			connection.close();
		}
		finally {
			synchronized(connection) {
				if (connection.otherRunning) {
					connection.otherRunning = false;
				}
				else
					connection.loadBalancer.releaseConnection(connection);
			}
		}
	}
}
