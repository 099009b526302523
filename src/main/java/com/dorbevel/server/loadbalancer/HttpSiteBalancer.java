/*
 * Routes incoming HTTP connections to backend servers grouped into islands. The island array is
 * always replaced with a new array, never changed in place, so readers that do not synchronize
 * work on a stable snapshot. Alive and destroy signals add, revive and drop islands. Dropped
 * islands are kept in a list, so a returning ID gets its old Island object back.
 * getServerSideSocket picks a server by session binding, then by client-IP binding, then by
 * preferred island, and retries until a socket opens. Session bindings expire only when
 * timeoutBindings runs.
 */
package com.dorbevel.server.loadbalancer;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.LongHashMap;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HttpSiteBalancer implements XMLizable {

	public LoadBalancer loadBalancer;
	public ByteString[] virtualHosts;

	private Island[] islands;
	/**
	 * Applied to the packed client address before it is used as a key; the default -1 keeps every
	 * bit.
	 */
	public int userMask;
	/**
	 * -16777216 is 0xFF000000, so only the top byte of the packed address, which holds ip[3],
	 * forms the preferred-island key.
	 */
	public int islandMask;
	public boolean useSessionID;
	public boolean useIP;
	/**
	 * Idle time after which timeoutBindings drops a session binding: 7200000 ms is two hours.
	 */
	private long sessionTimeout;

	/**
	 * Maps a session ID to a SessionRouting, guarded by locking the map itself rather than this
	 * object.
	 */
	private Map sessionClients;

	/**
	 * Maps a masked client address to its last server; it is read and written only when IP routing
	 * is on and session routing is off.
	 */
	private LongHashMap clients;

	private LongHashMap preferredIslands;

	/**
	 * Server returned by the previous getRandomServer call, so the same server is not handed out
	 * twice in a row.
	 */
	private BackendServer lastAccessed;

	private Random random;
	private ServerSelector serverSelector;

	/**
	 * Islands taken out of the cluster, so createIsland can reuse them; the list is created on
	 * first removal.
	 */
	private List removedIslands;

	public HttpSiteBalancer(LoadBalancer loadBalancer, String[] virtualHosts) {
		this.islands = new Island[0];
		this.userMask = -1;
		this.islandMask = -16777216;

		this.sessionTimeout = 7200000L;
		this.sessionClients = new HashMap();

		this.clients = new LongHashMap();

		this.preferredIslands = new LongHashMap();

		this.random = new Random();

		this.loadBalancer = loadBalancer;

		// A null host list leaves virtualHosts null; the names are stored lower-cased.
		if (virtualHosts != null) {
			this.virtualHosts = new ByteString[virtualHosts.length];
			for (int i = 0; i < virtualHosts.length; ++i) {
				this.virtualHosts[i] = new ByteString(
					virtualHosts[i].toLowerCase());
			}
		}
	}

	public synchronized Island getIsland(int islandID) {
		for (int i = 0; i < this.islands.length; ++i) {
			if (this.islands[i].id == islandID) {
				return this.islands[i];
			}
		}

		return null;
	}

	public synchronized void processAlive(
		InetAddress address,
		int port,
		int islandID,
		long memoryUsed) {
		Island island = getIsland(islandID);

		if (island == null) {
			island = createIsland(islandID);
			addIsland(island, true);
		}

		island.processAliveSignal(address, port, memoryUsed);
	}

	/**
	 * Looks for an island in removedIslands with the same ID, takes it out of that list and
	 * returns that object; otherwise it builds a new Island.
	 */
	private Island createIsland(int islandID) {
		if (this.removedIslands != null)
		{
			for (int i = 0; i < this.removedIslands.size(); ++i)
			{
				Island island = (Island)this.removedIslands.get(i);

				if (island.id == islandID)
				{
					this.removedIslands.remove(i);
					return island;
				}
			}
		}
		return new Island(islandID);
	}

	/**
	 * Signals for unknown islands are ignored, and an island left without a live server is removed
	 * from the cluster.
	 */
	public synchronized void processDestroy(
		InetAddress address,
		int port,
		int islandID) {
		Island island = getIsland(islandID);

		if (island == null) {
			return;
		}

		island.processDestroySignal(address, port);

		if (!(island.containsLiveServer()))
			removeIsland(island);
	}

	public synchronized void addIsland(Island island, boolean simpleMessage) {
		if (simpleMessage)
			System.out.println("Added island number " + island.id + " to the cluster...");

		Island[] newIslands = new Island[this.islands.length + 1];
		System.arraycopy(this.islands, 0, newIslands, 0, this.islands.length);
		newIslands[this.islands.length] = island;

		this.islands = newIslands;
	}

	/**
	 * Loops until it holds an available server, choosing a random island when parent is null. An
	 * empty island costs a one-second sleep per try; after ten tries, an island without live
	 * servers is swapped for a random one. A pick equal to lastAccessed is discarded only while
	 * attempts is 0, so a one-server island still returns its server on the next pass.
	 */
	public BackendServer getRandomServer(Island parent)
			throws InterruptedException {
		int attempts = 0;
		BackendServer result;
		for (result = null; (result == null) || (!(result.isAvailable())); ) {
			if (parent == null) {
				parent = getRandomIsland();
			}

			BackendServer[] servers = parent.getServers();

			if (servers.length == 0) {
				Thread.sleep(1000L);

				if (attempts++ < 10)
					continue;
				if (!(parent.containsLiveServer()))
					parent = null;

				Thread.yield();
			} else {
				// Masking the sign bit keeps the index non-negative, e.g. nextInt() = -7 gives
				// 2147483641, and mod 4 that is 1.
				result = servers[((this.random.nextInt() & 0x7FFFFFFF) % servers.length)];

				if ((this.lastAccessed == result) && (0 == attempts++)) {
					result = null;
				}
			}
		}
		this.lastAccessed = result;
		return result;
	}

	/**
	 * Each pass reads the current array snapshot and sleeps a second while it is empty. From the
	 * twelfth pick on, a picked island without a live server is removed before retrying, so only
	 * an island with a live server is returned.
	 */
	public Island getRandomIsland() throws InterruptedException {
		int attempts = 0;
		Island result = null;

		while ((result == null) || (!(result.containsLiveServer()))) {
			Island[] currentIslands = this.islands;

			if (currentIslands.length == 0) {
				Thread.sleep(1000L);
			} else {
				result = currentIslands[((this.random.nextInt() & 0x7FFFFFFF) % currentIslands.length)];

				if (attempts++ > 10) {
					if (!(result.containsLiveServer()))
						removeIsland(result);
					Thread.yield();
				}
			}
		}
		return result;
	}

	/**
	 * Copies the array without the island, e.g. removing index 1 of [A,B,C] copies A, then C into
	 * slot 1, and parks the island in removedIslands; an island that is not present leaves only
	 * the log line.
	 */
	public synchronized void removeIsland(Island island) {
		System.out.println("Removed island number " + island.id + " from the cluster...");

		for (int i = 0; i < this.islands.length; ++i) {
			if (this.islands[i] == island) {
				Island[] newIslands = new Island[this.islands.length - 1];
				System.arraycopy(this.islands, 0, newIslands, 0, i);
				System.arraycopy(this.islands, i + 1, newIslands, i,
						newIslands.length - i);

				this.islands = newIslands;

				if (this.removedIslands == null)
					this.removedIslands = new ArrayList();

				this.removedIslands.add(island);

				break;
			}
		}
	}

	public ServerSelector getServerSelector() {
		return this.serverSelector;
	}

	public void setServerSelector(ServerSelector serverSelector) {
		this.serverSelector = serverSelector;
	}

	public void writeXML(PrintWriter print, String indent) {
	}

	/**
	 * serverSelector must be set before this is called. Each pass asks the selector for a server,
	 * stores any changed choice and tries to connect. A failed connect marks the server dead,
	 * drops it and its session binding, drops its island if no live server is left, and retries.
	 * connection must be a ProxiedConnection or PipingConnection, or the final cast throws.
	 */
	public Socket getServerSideSocket(InetAddress remote,
			ByteString requestedSessionID, Object connection)
			throws InterruptedException {
		Socket result = null;
		BackendServer selectedServer = null;

		byte[] ip = remote.getAddress();
		int ipVal = 0;
		// With IP routing off, ipVal stays 0 and no IP-keyed map is used.
		if (this.useIP) {
			// Pack the address bytes into an int, least significant byte first
			ipVal = (ip[3] << 24) + (ip[2] << 16) + (ip[1] << 8) + ip[0];

			ipVal &= this.userMask;
		}

		if (requestedSessionID != null) {
			synchronized (this.sessionClients) {
				SessionRouting sr = (SessionRouting) this.sessionClients
						.get(requestedSessionID);
				selectedServer = sr == null ? null : sr.server;

				// A hit refreshes lastUsed, so timeoutBindings keeps active sessions.
				if (sr != null)
					sr.lastUsed = System.currentTimeMillis();
			}
		}

		if ((selectedServer == null) && (this.useIP) && (!(this.useSessionID)))
			synchronized (this.clients) {
				selectedServer = (BackendServer) this.clients.get(ipVal);
			}
		Island preferredIsland;
		if (selectedServer == null)
			preferredIsland = null;
		else {
			preferredIsland = selectedServer.island;
		}

		// Only a client with no server binding falls back to the island of its address block.
		if ((preferredIsland == null) && (this.useIP)) {
			preferredIsland = getPreferredIsland(ipVal);
		}
		BackendServer originalServer;
		do {
			originalServer = selectedServer;
			Island originalIsland = preferredIsland;
			selectedServer = this.serverSelector.getServer(selectedServer,
					preferredIsland);
			preferredIsland = selectedServer.island;

			// The client and session maps are written only when the selector returned a different
			// server.
			if (selectedServer != originalServer) {
				if ((this.useIP) && (!(this.useSessionID))) {
					synchronized (this.clients) {
						this.clients.put(ipVal, selectedServer);
					}
				}

				if (requestedSessionID != null) {
					synchronized (this.sessionClients) {
						this.sessionClients.put(requestedSessionID.clone(),
								new SessionRouting(selectedServer));
					}
				}
			}

			if ((preferredIsland != originalIsland) && (this.useIP)) {
				setPreferredIsland(ipVal, preferredIsland);
			}

			try {
				if (this.loadBalancer.debug) {
					System.out.println("Routing connection from " + remote
							+ " ("
							+ (requestedSessionID == null ? "no session"
									: new StringBuilder().append("session ")
											.append(requestedSessionID)
											.toString())
							+ ") to " + selectedServer.address + ":"
							+ selectedServer.port + "...");
				}

				result = new Socket(selectedServer.getAddress(),
						selectedServer.getPort());
			} catch (IOException e) {
				System.err.println("Unable to connect to "
						+ selectedServer.getAddress() + ":"
						+ selectedServer.getPort() + ": " + e.getMessage()
						+ ", removing node from list");

				// Clearing preferredIsland when the island dies lets the next pass pick any
				// island; nulling selectedServer keeps the dead server from being passed to the
				// selector.
				selectedServer.setLastAlive(-1L);
				selectedServer.island.removeServer(selectedServer);
				if (requestedSessionID != null) {
					synchronized (this.sessionClients) {
						this.sessionClients.remove(requestedSessionID);
					}
				}
				if (!(selectedServer.island.containsLiveServer())) {
					removeIsland(selectedServer.island);
					preferredIsland = null;
				}
				selectedServer = null;
			}
		}
		while (result == null);
		if (connection instanceof ProxiedConnection)
			((ProxiedConnection) connection).server = selectedServer;
		else {
			((PipingConnection) connection).server = selectedServer;
		}
		return result;
	}

	/**
	 * Keys by the address masked with islandMask, so with the default mask 0x0302010A maps to
	 * 0x03000000, the same key setPreferredIsland writes.
	 */
	protected Island getPreferredIsland(int ipAddress) {
		return ((Island) this.preferredIslands.get(ipAddress & this.islandMask));
	}

	protected void setPreferredIsland(int ipAddress, Island preferredIsland) {
		this.preferredIslands.put(ipAddress & this.islandMask, preferredIsland);
	}

	/**
	 * With the default timeout, a binding idle for more than two hours before this call is
	 * removed.
	 */
	public void timeoutBindings() {
		long timeoutTime = System.currentTimeMillis() - this.sessionTimeout;

		synchronized (this.sessionClients) {
			Iterator iterator = this.sessionClients.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				SessionRouting sr = (SessionRouting) entry.getValue();
				if (sr.lastUsed < timeoutTime)
					iterator.remove();
			}
		}
	}

	public boolean getUseSessionID() {
		return this.useSessionID;
	}

	/**
	 * Returns the first island if it is live, else scans for any live island, re-reading the array
	 * each pass. The first 11 scans run back to back and later ones wait a second each, so this
	 * blocks and never returns null.
	 */
	public Island getFirstIsland() throws InterruptedException {
		Island[] currentIslands = this.islands;
		if ((currentIslands.length > 0) && (currentIslands[0].containsLiveServer())) {
			return currentIslands[0];
		}

		int i = 0;

		while (true) {
			if (i++ > 10)
				Thread.sleep(1000L);
			for (int j = 0; j < currentIslands.length; ++j) {
				if (currentIslands[j].containsLiveServer()) {
					return currentIslands[j];
				}
			}
			currentIslands = this.islands;
		}
	}

	/**
	 * Replaces any existing binding for the session, storing a clone of the ID as the key.
	 */
	public void setServerForSession(ByteString sessionID,
			BackendServer newServer) {
		if (this.loadBalancer.debug) {
			System.out.println("Bound session " + sessionID + " to "
					+ newServer + "...");
		}

		synchronized (this.sessionClients) {
			this.sessionClients.put(sessionID.clone(), new SessionRouting(
					newServer));
		}
	}
}
