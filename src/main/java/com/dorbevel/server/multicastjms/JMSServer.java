package com.dorbevel.server.multicastjms;

import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.jms.MessageSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * The JMS server of this provider. It keeps the queues in memory and passes each published
 * message to the clients subscribed to its topic; the connections of its own VM call it directly,
 * those of other VMs reach it over a socket on the configured address and port, logging in as a
 * user of the application server. A queue exists from its first use. Its messages go one at a
 * time to the queue's consumers in turn, each to one whose selector selects it, and stay with
 * that consumer until it acknowledges them or hands them back.
 */
public class JMSServer
  implements JMSBroker, Runnable
{
  /**
   * A consumer of a queue: the client that has it and its id there.
   */
  static class Consumer
  {
    JMSClient client;
    long id;
    String queue;
    MessageSelector selector;
  }

  /**
   * A queue message handed to a consumer and not yet acknowledged.
   */
  static class Delivery
  {
    JMSClient client;
    String queue;
    DorbevelMessage message;
  }

  protected ApplicationServer applicationServer;
  protected JMSServerConfig config;
  protected ServerSocket socket;

  protected long nextClientID = 1;
  protected long nextMessageID = 1;

  /**
   * The topic names each client subscribed to.
   */
  protected Map subscriptions = new HashMap();

  /**
   * The waiting messages of each queue, by name.
   */
  protected Map queues = new HashMap();
  protected List consumers = new ArrayList();
  protected int nextConsumer;
  protected Map deliveries = new HashMap();
  protected List remoteClients = new ArrayList();

  public
  JMSServer(ApplicationServer applicationServer, JMSServerConfig config)
    throws IOException
  {
    this.applicationServer = applicationServer;
    this.config = config;

    socket = new ServerSocket(config.getPort(), 50, config.getAddress());

    Thread listener = new Thread(this, "JMSServer-" + socket.getLocalSocketAddress());
    listener.setDaemon(true);
    listener.start();
  }

  public
  JMSServerConfig getConfig()
  {
    return config;
  }

  public
  ApplicationServer getApplicationServer()
  {
    return applicationServer;
  }

  public
  ServerSocket getSocket()
  {
    return socket;
  }

  /**
   * The server, for a local connection to it; it must not be closed.
   */
  static
  JMSServer running(JMSServer server)
    throws InstantiationException
  {
    if(server.socket.isClosed())
      throw new InstantiationException("The JMS server at " + server.config.getAddress() + ":" + server.config.getPort() + " is closed");

    return server;
  }

  /**
   * The address a connection factory of jms.xml reaches: its host, else the server's own.
   */
  static
  InetAddress address(String host, JMSServer server)
    throws UnknownHostException, InstantiationException
  {
    if(host != null)
      return InetAddress.getByName(host);

    if(server == null)
      throw new InstantiationException("A JMS connection factory without a host needs its server");

    return server.getConfig().getAddress();
  }

  /**
   * Whether a factory's address and port lead to this server: its port, at its own address or at
   * a loopback one while it listens on all addresses.
   */
  boolean isAt(InetAddress address, int port)
  {
    InetAddress own = config.getAddress();

    return port == config.getPort() && (address.equals(own) || (address.isLoopbackAddress() && own.isAnyLocalAddress()));
  }

  /**
   * Accepts the connections of other VMs until the server is closed.
   */
  public
  void run()
  {
    while(!socket.isClosed())
    {
      try
      {
        Socket client = socket.accept();
        RemoteJMSClient remote = new RemoteJMSClient(this, client);

        synchronized(remoteClients)
        {
          remoteClients.add(remote);
        }

        Thread thread = new Thread(remote, "JMSServer-client-" + client.getRemoteSocketAddress());
        thread.setDaemon(true);
        thread.start();
      }
      catch(IOException e)
      {
        if(!socket.isClosed() && applicationServer != null)
          applicationServer.log("Error accepting a JMS client", e);
      }
    }
  }

  /**
   * Stops listening and ends the connections of other VMs.
   */
  public
  void close()
  {
    try
    {
      socket.close();
    }
    catch(IOException e)
    {
      // closed anyway
    }

    RemoteJMSClient[] remotes;

    synchronized(remoteClients)
    {
      remotes = (RemoteJMSClient[]) remoteClients.toArray(new RemoteJMSClient[remoteClients.size()]);
      remoteClients.clear();
    }

    for(int i = 0; i < remotes.length; i++)
      remotes[i].close();
  }

  /**
   * Checks a user of another VM: no name stands for the anonymous user. Without a user manager
   * anybody may connect.
   */
  void login(String username, String password)
    throws JMSSecurityException
  {
    UserManager users = applicationServer == null ? null : applicationServer.getUserManager();

    if(users == null)
      return;

    User user = username == null ? users.getAnonymousUser() : users.getUser(username);

    if(user == null || (username != null && !user.authenticate(password)))
      throw new JMSSecurityException("Unable to log in to the JMS server as " + (username == null ? "the anonymous user" : username));
  }

  /**
   * A copy for a client, which may read or change it as its own.
   */
  static
  DorbevelMessage copy(DorbevelMessage m)
    throws JMSException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(m);
      out.close();

      return (DorbevelMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
    catch(Exception e)
    {
      JMSException error = new JMSException("Could not copy the message: " + e);
      error.setLinkedException(e);
      throw error;
    }
  }

  public synchronized
  long connect(JMSClient client)
  {
    return nextClientID++;
  }

  public synchronized
  void subscribe(JMSClient client, String topic)
  {
    Set topics = (Set) subscriptions.get(client);

    if(topics == null)
      subscriptions.put(client, topics = new HashSet());

    topics.add(topic);
  }

  public
  void publish(DorbevelMessage m)
    throws JMSException
  {
    String topic = ((DorbevelTopic) m.getJMSDestination()).getTopicName();
    List targets = new ArrayList();

    synchronized(this)
    {
      for(Iterator i = subscriptions.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry entry = (Map.Entry) i.next();

        if(((Set) entry.getValue()).contains(topic))
          targets.add(entry.getKey());
      }
    }

    for(Iterator i = targets.iterator(); i.hasNext();)
      ((JMSClient) i.next()).deliver(0, copy(m));
  }

  public
  void send(DorbevelMessage m)
    throws JMSException
  {
    String queue = ((DorbevelQueue) m.getJMSDestination()).getQueueName();
    m = copy(m);

    synchronized(this)
    {
      m.setJMSMessageID("ID:" + nextMessageID++);
      waiting(queue).add(m);
    }

    dispatch(queue);
  }

  public
  void consume(JMSClient client, long consumerID, String queue, String selector)
    throws JMSException
  {
    Consumer consumer = new Consumer();
    consumer.client = client;
    consumer.id = consumerID;
    consumer.queue = queue;
    consumer.selector = selector == null ? null : MessageSelector.getSelector(selector);

    synchronized(this)
    {
      consumers.add(consumer);
    }

    dispatch(queue);
  }

  public synchronized
  void stopConsuming(JMSClient client, long consumerID)
  {
    for(Iterator i = consumers.iterator(); i.hasNext();)
    {
      Consumer consumer = (Consumer) i.next();

      if(consumer.client == client && consumer.id == consumerID)
        i.remove();
    }
  }

  public
  void acknowledge(JMSClient client, String[] messageIDs, boolean acknowledged)
  {
    Set returned = new HashSet();

    synchronized(this)
    {
      for(int i = 0; i < messageIDs.length; i++)
      {
        Delivery delivery = (Delivery) deliveries.get(messageIDs[i]);

        if(delivery == null || delivery.client != client)
          continue;

        deliveries.remove(messageIDs[i]);

        if(!acknowledged)
        {
          delivery.message.setJMSRedelivered(true);
          waiting(delivery.queue).add(0, delivery.message);
          returned.add(delivery.queue);
        }
      }
    }

    for(Iterator i = returned.iterator(); i.hasNext();)
      dispatch((String) i.next());
  }

  public
  void disconnect(JMSClient client)
  {
    List unacknowledged = new ArrayList();

    synchronized(this)
    {
      subscriptions.remove(client);

      for(Iterator i = consumers.iterator(); i.hasNext();)
        if(((Consumer) i.next()).client == client)
          i.remove();

      for(Iterator i = deliveries.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry entry = (Map.Entry) i.next();

        if(((Delivery) entry.getValue()).client == client)
          unacknowledged.add(entry.getKey());
      }
    }

    synchronized(remoteClients)
    {
      remoteClients.remove(client);
    }

    acknowledge(client, (String[]) unacknowledged.toArray(new String[unacknowledged.size()]), false);
  }

  private
  LinkedList waiting(String queue)
  {
    LinkedList messages = (LinkedList) queues.get(queue);

    if(messages == null)
      queues.put(queue, messages = new LinkedList());

    return messages;
  }

  /**
   * Hands the waiting messages of the queue to its consumers, taking turns among them.
   */
  protected
  void dispatch(String queue)
  {
    List handed = new ArrayList();

    synchronized(this)
    {
      LinkedList messages = waiting(queue);

      for(Iterator i = messages.iterator(); i.hasNext();)
      {
        DorbevelMessage m = (DorbevelMessage) i.next();

        for(int tried = 0; tried < consumers.size(); tried++)
        {
          nextConsumer = (nextConsumer + 1) % consumers.size();
          Consumer consumer = (Consumer) consumers.get(nextConsumer);

          if(consumer.queue.equals(queue) && (consumer.selector == null || consumer.selector.isSelected(m)))
          {
            Delivery delivery = new Delivery();
            delivery.client = consumer.client;
            delivery.queue = queue;
            delivery.message = m;
            deliveries.put(m.getJMSMessageID(), delivery);

            i.remove();
            handed.add(new Object[] { consumer, m });
            break;
          }
        }
      }
    }

    for(Iterator i = handed.iterator(); i.hasNext();)
    {
      Object[] delivery = (Object[]) i.next();
      Consumer consumer = (Consumer) delivery[0];

      try
      {
        consumer.client.deliver(consumer.id, copy((DorbevelMessage) delivery[1]));
      }
      catch(JMSException e)
      {
        if(applicationServer != null)
          applicationServer.log("Error delivering a message of queue " + queue, e);
      }
    }
  }
}
