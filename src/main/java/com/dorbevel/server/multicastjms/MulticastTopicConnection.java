package com.dorbevel.server.multicastjms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

import javax.jms.JMSException;

/**
 * A topic connection over a multicast group. Each message a session publishes goes, serialized
 * with the sender's vmid in it, as one UDP datagram to the group and port; a thread of the
 * connection reads the group's datagrams and delivers them to the sessions, this connection's own
 * ones included (subscribers with noLocal drop those by the vmid). The socket joins the group on
 * the interface the system picks for it, with the default time-to-live of 1; a message must fit
 * in one datagram. Every message of the group reaches the sessions, so subscribing needs nothing
 * more.
 */

public class MulticastTopicConnection
  extends DorbevelTopicConnection
  implements Runnable
{
  /**
   * The classes the messages of this provider are made of: the messages, their destinations, the
   * property map and its values. A datagram holding any other class is rejected.
   */
  private static final ObjectInputFilter MESSAGE_CLASSES = ObjectInputFilter.Config.createFilter(
    "com.dorbevel.server.multicastjms.DorbevelMessage;com.dorbevel.server.multicastjms.DorbevelBytesMessage;"
    + "com.dorbevel.server.multicastjms.DorbevelDestination;com.dorbevel.server.multicastjms.DorbevelTopic;com.dorbevel.server.multicastjms.DorbevelQueue;"
    + "java.util.HashMap;java.util.Map$Entry;java.lang.String;java.lang.Boolean;java.lang.Number;java.lang.Byte;java.lang.Short;"
    + "java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;!*");

  protected InetAddress group;
  protected int port;
  protected MulticastSocket socket;

  public
  MulticastTopicConnection(InetAddress group, int port, long vmid)
    throws IOException
  {
    super(vmid);

    this.group = group;
    this.port = port;

    socket = new MulticastSocket(port);
    socket.joinGroup(new InetSocketAddress(group, port), null);

    Thread receiver = new Thread(this, "MulticastTopicConnection-[" + group.getHostAddress() + ":" + port + " as " + vmid + "]");
    receiver.setDaemon(true);
    receiver.start();
  }

  protected
  void registerTopicInterest(String topic)
  {
  }

  protected
  void publish(DorbevelMessage m)
    throws JMSException
  {
    m.sender = clientID;

    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(m);
      out.close();

      socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), group, port));
    }
    catch(IOException e)
    {
      JMSException error = new JMSException("Error sending to " + group.getHostAddress() + ":" + port + ": " + e);
      error.setLinkedException(e);
      throw error;
    }
  }

  /**
   * Reads datagrams until the connection is closed. One that does not hold a message of this
   * provider, or holds a class its messages are not made of, is reported and skipped.
   */
  public
  void run()
  {
    byte[] buffer = new byte[65536];

    while(!socket.isClosed())
    {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

      try
      {
        socket.receive(packet);

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
        in.setObjectInputFilter(MESSAGE_CLASSES);
        deliver((DorbevelMessage) in.readObject());
      }
      catch(Exception e)
      {
        if(!socket.isClosed())
          System.err.println("Skipped a datagram from " + packet.getSocketAddress() + " on " + group.getHostAddress() + ":" + port + ": " + e);
      }
    }
  }

  /**
   * Closes the sessions and leaves the group.
   */
  public
  void close()
  {
    super.close();
    socket.close();
  }
}
