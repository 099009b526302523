/*
 * Holds the state two stream readers share while piping bytes between a client socket and a
 * backend socket. init stores the client socket, sets a 15-second read timeout and launches the
 * client-to-server reader on the load balancer's thread pool. close shuts the backend reader's
 * streams and the backend socket, then marks the connection closed.
 */
package com.dorbevel.server.loadbalancer;

import java.io.IOException;
import java.net.Socket;

public class PipingConnection {
	public ServerStreamReader toClient;
	public ClientStreamReader toServer;
	public Socket clientSocket;
	public Socket serverSocket;
	public LoadBalancer loadBalancer;
	public BackendServer server;
	public boolean otherRunning;
	public boolean closed;

	public PipingConnection(LoadBalancer loadBalancer) {
		this.toServer = new ClientStreamReader(this);
		this.toClient = new ServerStreamReader(this);
		this.loadBalancer = loadBalancer;
	}

	public void init(Socket socket) throws IOException {
		this.clientSocket = socket;
		socket.setSoTimeout(15000);
		this.serverSocket = null;
		toServer.init(clientSocket.getInputStream(), null);
		loadBalancer.getThreadPool().launch(toServer);
	}

	public void close() {
		try {
			toClient.in.close();
			toClient.out.close();
		}
		catch (IOException ioe) {
		}

		try {
			if (serverSocket!=null)
				serverSocket.close();
		}
		catch (IOException ioe) {
		}
		closed = true;
	}
}
