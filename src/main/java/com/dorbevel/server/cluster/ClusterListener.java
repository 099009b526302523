/*
 * Joins a multicast JMS topic named "OrionContext", announces this server to its peers and routes
 * each incoming message by its JMS type. "serverIdentification" messages update a growable array
 * of known peers; any other type goes to the ClusteredService registered under that name. The
 * constructor opens the connection, session, publisher and subscriber, and run() then loops on
 * receive until shutdown() or destroy() clears alive and closes the connection. The services map
 * is guarded by its own lock, while the peer list is guarded by the instance monitor through the
 * synchronized peer methods.
 */
package com.dorbevel.server.cluster;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.multicastjms.MulticastTopicConnection;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class ClusterListener
  implements Runnable, ClusteredServiceContext
{
  public static final boolean DEBUG = SystemUtils.getSystemBoolean("cluster.debug", false);
  /**
   * run() raises any value below Thread.NORM_PRIORITY up to NORM_PRIORITY.
   */
  public static final int PRIORITY = SystemUtils.getSystemInteger("cluster.thread.priority", Thread.NORM_PRIORITY);

  public static final int FAILOVER_DELAY = SystemUtils.getSystemInteger("cluster.failover.delay", 0);
  public boolean ejbMode;
  /**
   * Cleared by shutdown() and destroy() so the loop in run() stops and receive errors during close
   * are not logged.
   */
  protected boolean alive = true;
  private ApplicationServer server;
  /**
   * Maps a service name, as returned by ClusteredService.getName(), to the service; run() looks it
   * up by the incoming message's JMS type.
   */
  protected Map services = new HashMap();
  protected Topic topic;
  protected TopicConnection connection;
  protected TopicSession session;
  protected TopicPublisher publisher;
  protected TopicSubscriber subscriber;
  public InetAddress address;
  public int port;
  public long id;
  /**
   * Only the first knownPeersCount slots are valid; the array stays null until the first alive
   * identification, starts at 4 slots and doubles when full.
   */
  public ServerIdentification[] knownPeers;
  public int knownPeersCount;

  public ClusterListener(ApplicationServer server, InetAddress address, int port, long vmid)
    throws JMSException, IOException, UnknownHostException
  {
    this.server = server;

    this.connection = new MulticastTopicConnection(address, port, vmid);
    this.connection.start();

    // Non-transacted session shared by the publisher, the subscriber and services that build
    // messages through getSession().
    this.session = this.connection.createTopicSession(false, 0);

    this.topic = this.session.createTopic("OrionContext");

    this.publisher = this.session.createPublisher(this.topic);
    // noLocal: our own publications are not delivered back to us
    this.subscriber = this.session.createSubscriber(this.topic, null, true);

    this.address = address;
    this.id = vmid;
    this.port = port;

    if (DEBUG)
      System.out.println("Created cluster-listener for " + address + ":" + port + " as " + vmid + "...");
  }

  public void setEJBMode(boolean value)
  {
    this.ejbMode = value;
  }

  public void run()
  {
    // Names the thread after address, port and vmid so each listener can be told apart.
    Thread.currentThread().setName(new StringBuffer().append("ClusterListener-[").append(this.address).append(":").append(this.port).append(" as ").append(this.id).append("]").toString());

    // For example, a configured priority of 3 becomes 5, while 8 stays 8.
    Thread.currentThread().setPriority((PRIORITY < Thread.NORM_PRIORITY) ? Thread.NORM_PRIORITY : PRIORITY);

    if (DEBUG) {
      System.out.println(new StringBuffer().append("ClusterListener thread priority = ").append(Thread.currentThread().getPriority()).toString());
    }

    long sendStart = System.currentTimeMillis();
    boolean listeningForInitialValues = true;
    boolean foundSender = false;

    // Announces this server as alive and asks for feedback, so running peers reply with their own
    // identification and fill knownPeers.
    sendIdentification(true, true);

    while (this.alive) {
      try {
        // Blocks until a message arrives; a null result loops back so alive is checked again.
        Message m = this.subscriber.receive();
        if (m == null)
        {
          continue;
        }

        if (DEBUG) System.out.println(new StringBuffer().append("Received cluster-message: ").append(m.getJMSType()).append("...").toString());

        // the JMS type names the clustered service the message is meant for
        String type = m.getJMSType();
        if (type == null)
        {
          continue;
        }
        if (type.equals("serverIdentification")) {
          handleIdentification(m);
        }
        else
        {
          ClusteredService s;
          // The lookup is locked because addService and removeService may run on other threads;
          // receive is called outside the lock, so a slow service does not block registration.
          synchronized (this.services) {
            s = (ClusteredService)this.services.get(type);
          }

          // Messages whose type has no registered service are dropped.
          if (s != null)
            s.receive(m);
        }
      }
      catch (JMSException e)
      {
        // Once alive is false, exceptions come from the connection being closed and are swallowed.
        if (!this.alive)
          continue;
        if (this.server != null)
          this.server.log("Error while listening to the cluster", e);
        else
          System.err.println(new StringBuffer().append("Error while listening to the cluster: ").append(e.getMessage()).toString());
      }
    }
  }

  /**
   * Publishes this server's RMI host, RMI port, vmid and the two flags to all peers; it sends
   * nothing without a server, without an RMI config, or when the RMI address is the wildcard.
   */
  public void sendIdentification(boolean alive, boolean wantFeedback)
  {
    if (this.server == null) {
      return;
    }

    try
    {
      RMIServerConfig rmiConfig = this.server.getConfig().getRMIServerConfig();
      InetAddress rmiAddr = (rmiConfig == null) ? null : rmiConfig.getAddress();

      InetAddress addr = this.server.getConfig().getAddress();

      if ((rmiConfig == null) || (rmiConfig.getAddress().getHostAddress().equals("0.0.0.0")))
      {
        if (DEBUG) {
          System.out.println(new StringBuffer().append("<!> Identification cannot be send to other clusters host attribute not set in rmi.xml ...").append((rmiConfig == null) ? null : rmiConfig.getAddress().getHostAddress()).toString());
        }

        return;
      }
    }
    catch (InstantiationException ie)
    {
      return;
    }

    if (DEBUG) {
      System.out.println(new StringBuffer().append("Send identification: ").append(alive).append(" ").append(wantFeedback).toString());
    }
    try
    {
      Message m = this.session.createMessage();

      m.setJMSType("serverIdentification");
      m.setStringProperty("host", this.server.getConfig().getRMIServerConfig().getAddress().getHostAddress());

      // Receivers drop identifications whose island id differs from theirs; without this property
      // every receiver accepts the message.
      if (this.ejbMode) {
        m.setStringProperty("ejbClusterID", XMLRMIServerConfig.islandId);
      }

      m.setIntProperty("port", this.server.getConfig().getRMIServerConfig().getPort());

      m.setLongProperty("id", this.id);
      m.setBooleanProperty("alive", alive);
      m.setBooleanProperty("feedback", wantFeedback);
      send(m, "serverIdentification");
    }
    catch (JMSException je)
    {
      this.server.log("Error sending cluster identification", je);
    }
    catch (InstantiationException ie)
    {
    }
  }

  /**
   * Closing the connection unblocks the receive call in run(); failures on close are ignored.
   */
  public void shutdown()
  {
    this.alive = false;
    try
    {
      this.connection.close();
    }
    catch (Throwable t)
    {
    }
  }

  public void destroy()
  {
    // Tells peers to remove this server; it must come before the session closes, or publish would
    // fail.
    sendIdentification(false, false);

    if (DEBUG) {
      System.out.println("Shutting down clustering-service...");
    }
    try
    {
      this.alive = false;

      this.session.close();
      this.connection.close();
    } catch (JMSException e) {
      System.err.println(new StringBuffer().append("Error closing down RMI clustering: ").append(e.getMessage()).toString());
    }
  }

  /**
   * Sets the JMS type that run() on each receiver uses to pick the same-named service.
   */
  public void send(Message m, String type)
    throws JMSException
  {
    m.setJMSType(type);

    if (DEBUG) {
      System.out.println(new StringBuffer().append("ClusterListener.send").append(m).toString());
    }
    this.publisher.publish(m);
  }

  public void addService(ClusteredService s)
  {
    if (DEBUG) {
      System.out.println(new StringBuffer().append("Adding clustering service '").append(s.getName()).append("'...").toString());
    }

    synchronized (this.services) {
      // A service with the same name replaces the earlier one.
      this.services.put(s.getName(), s);

      // Runs inside the lock, so the service has its context before run() can look it up.
      s.setContext(this);
    }
  }

  public TopicSession getSession()
  {
    return this.session;
  }

  public void removeService(String name)
  {
    synchronized (this.services) {
      this.services.remove(name);
    }
  }

  /**
   * Keeps knownPeers keyed by host and port; id is stored but never used for matching.
   */
  public synchronized void processServerIdentification(String host, int port, long id, boolean alive)
  {
    if (DEBUG) {
      System.out.println(new StringBuffer().append("ClusterListener.processServerIdentification - host: ").append(host).append(":").append(port).append(" cid: ").append(id).append(" alive: ").append(alive).toString());
    }

    if (alive) {
      // A repeated alive announcement from an already known host and port is ignored.
      for (int i = 0; i < this.knownPeersCount; i++) {
        if ((this.knownPeers[i].getAddress().equals(host)) && (this.knownPeers[i].getPort() == port))
        {
          return;
        }
      }

      if (this.knownPeers == null) {
        this.knownPeers = new ServerIdentification[4];
      }

      if (this.knownPeersCount >= this.knownPeers.length) {
        // Doubling grows the array 4, 8, 16 and so on.
        ServerIdentification[] tmp = new ServerIdentification[this.knownPeers.length * 2];
        System.arraycopy(this.knownPeers, 0, tmp, 0, this.knownPeers.length);

        this.knownPeers = tmp;
      }
      this.knownPeers[(this.knownPeersCount++)] = new ServerIdentification(host, port, id);
    }
    else {
      for (int i = 0; i < this.knownPeersCount; i++) {
        if ((this.knownPeers[i].getAddress().equals(host)) && (this.knownPeers[i].getPort() == port))
        {
          // Shifts the tail left over the match; with 3 peers and a match at 0, entries 1 and 2
          // move to 0 and 1 and the count drops to 2.
          System.arraycopy(this.knownPeers, i + 1, this.knownPeers, i, this.knownPeersCount - (i + 1));
          this.knownPeersCount -= 1;
          return;
        }
      }
    }
  }

  public synchronized ServerIdentification[] getKnownPeers() {
    // Returns a copy exactly knownPeersCount long, so callers cannot change the internal array; it
    // is empty when no peer is known, even if knownPeers is still null.
    ServerIdentification[] res = new ServerIdentification[this.knownPeersCount];

    if (this.knownPeersCount > 0) {
      System.arraycopy(this.knownPeers, 0, res, 0, this.knownPeersCount);
    }
    return res;
  }

  public void handleIdentification(Message msg) throws JMSException {
    String host = msg.getStringProperty("host");
    int port = msg.getIntProperty("port");
    long cid = msg.getLongProperty("id");
    boolean alive = msg.getBooleanProperty("alive");
    String ejbClusterID = msg.getStringProperty("ejbClusterID");
    if (OC4JServer.ejbClusterDebug) {
      System.out.println(new StringBuffer().append("ejbClusterID=").append(ejbClusterID).append("  myID=").append(XMLRMIServerConfig.islandId).toString());
    }

    // ignore peers that belong to a different EJB cluster island
    if ((ejbClusterID != null) && 
      (!ejbClusterID.equals(XMLRMIServerConfig.islandId))) {
      return;
    }

    // Identifications carrying no island id are accepted from any peer.
    processServerIdentification(host, port, cid, alive);

    // The reply asks for no feedback, so two servers answering each other stop after one exchange.
    if (msg.getBooleanProperty("feedback"))
      sendIdentification(true, false);
  }
}
