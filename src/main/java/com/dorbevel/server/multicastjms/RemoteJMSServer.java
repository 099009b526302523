package com.dorbevel.server.multicastjms;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;

/**
 * The JMS server of another VM, as a connection reaches it: a socket logged in as a user. Each
 * call is a request the server answers (its reply, or the JMSException it failed with); between
 * the replies come the messages the server delivers, which a thread of their own hands to the
 * connection in order, so that a listener may call the server again.
 *
 * A request is {id, operation, arguments...}, a reply {id, result}, a delivery {0, consumer id,
 * message}; the login before them is {username, password}, answered by the client id or an
 * exception.
 */
class RemoteJMSServer
  implements JMSBroker, Runnable
{
  private static final Object NO_REPLY = new Object();

  private Socket socket;
  private ObjectOutputStream out;
  private ObjectInputStream in;
  private long clientID;
  private DorbevelConnection connection;
  private Map replies = new HashMap();
  private long nextRequest = 1;
  private ExecutorService deliveries;

  RemoteJMSServer(InetAddress address, int port, String username, String password)
    throws IOException, JMSException
  {
    socket = new Socket(address, port);
    out = new ObjectOutputStream(socket.getOutputStream());
    out.writeObject(new Object[] { username, password });
    out.flush();
    Object reply;

    try
    {
      in = new ObjectInputStream(socket.getInputStream());
      reply = in.readObject();
    }
    catch(ClassNotFoundException e)
    {
      socket.close();
      throw new IOException("Unknown reply to the login: " + e.getMessage());
    }
    catch(IOException e)
    {
      socket.close();
      throw e;
    }

    if(reply instanceof JMSException)
    {
      socket.close();
      throw (JMSException) reply;
    }

    if(!(reply instanceof Long))
      socket.close();

    clientID = ((Long) reply).longValue();
  }

  /**
   * For the connections whose constructors throw JMSExceptions only.
   */
  static
  RemoteJMSServer connect(InetAddress address, int port, String username, String password)
    throws JMSException
  {
    try
    {
      return new RemoteJMSServer(address, port, username, password);
    }
    catch(IOException e)
    {
      JMSException error = new JMSException("Unable to connect to the JMS server at " + address + ":" + port + ": " + e.getMessage());
      error.setLinkedException(e);
      throw error;
    }
  }

  /**
   * Starts passing the server's messages to the connection.
   */
  public
  long connect(JMSClient client)
  {
    connection = (DorbevelConnection) client;
    deliveries = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "JMS deliveries from " + socket.getRemoteSocketAddress());
      thread.setDaemon(true);
      return thread;
    });

    Thread reader = new Thread(this, "JMS replies from " + socket.getRemoteSocketAddress());
    reader.setDaemon(true);
    reader.start();

    return clientID;
  }

  private
  Object call(String operation, Object first, Object second, Object third)
    throws JMSException
  {
    Long id;

    synchronized(replies)
    {
      id = Long.valueOf(nextRequest++);
      replies.put(id, NO_REPLY);
    }

    try
    {
      synchronized(out)
      {
        out.writeObject(new Object[] { id, operation, first, second, third });
        out.reset();
        out.flush();
      }
    }
    catch(IOException e)
    {
      lost(e);
    }

    Object reply;

    synchronized(replies)
    {
      while((reply = replies.get(id)) == NO_REPLY && connection.disconnectedMessage == null)
      {
        try
        {
          replies.wait();
        }
        catch(InterruptedException e)
        {
          replies.remove(id);
          throw new JMSException("Interrupted");
        }
      }

      replies.remove(id);
    }

    if(reply == NO_REPLY)
      throw new JMSException(connection.disconnectedMessage);

    if(reply instanceof JMSException)
      throw (JMSException) reply;

    return reply;
  }

  /**
   * Reads the replies and deliveries until the socket closes.
   */
  public
  void run()
  {
    try
    {
      while(true)
      {
        final Object[] frame = (Object[]) in.readObject();

        if(((Long) frame[0]).longValue() == 0)
          deliveries.execute(() -> connection.deliver(((Long) frame[1]).longValue(), (DorbevelMessage) frame[2]));
        else
        {
          synchronized(replies)
          {
            if(replies.containsKey(frame[0]))
              replies.put(frame[0], frame[1]);

            replies.notifyAll();
          }
        }
      }
    }
    catch(Exception e)
    {
      lost(e);
    }
  }

  /**
   * Tells the connection and the waiting calls that the server is gone.
   */
  private
  void lost(Exception e)
  {
    synchronized(replies)
    {
      if(connection.disconnectedMessage == null)
        connection.disconnectedMessage = socket.isClosed() ? "Connection closed" : "Lost the connection to the JMS server at " + socket.getRemoteSocketAddress() + ": " + e;

      replies.notifyAll();
    }

    try
    {
      socket.close();
    }
    catch(IOException ignored)
    {
      // closed anyway
    }
  }

  public
  void subscribe(JMSClient client, String topic)
    throws JMSException
  {
    call("subscribe", topic, null, null);
  }

  public
  void publish(DorbevelMessage m)
    throws JMSException
  {
    call("publish", m, null, null);
  }

  public
  void send(DorbevelMessage m)
    throws JMSException
  {
    call("send", m, null, null);
  }

  public
  void consume(JMSClient client, long consumerID, String queue, String selector)
    throws JMSException
  {
    call("consume", Long.valueOf(consumerID), queue, selector);
  }

  public
  void stopConsuming(JMSClient client, long consumerID)
    throws JMSException
  {
    call("stopConsuming", Long.valueOf(consumerID), null, null);
  }

  public
  void acknowledge(JMSClient client, String[] messageIDs, boolean acknowledged)
    throws JMSException
  {
    call("acknowledge", messageIDs, Boolean.valueOf(acknowledged), null);
  }

  /**
   * Closing the socket makes the server forget the connection.
   */
  public
  void disconnect(JMSClient client)
  {
    try
    {
      socket.close();
    }
    catch(IOException e)
    {
      // closed anyway
    }

    deliveries.shutdown();
  }
}
