package com.dorbevel.server.multicastjms;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import javax.jms.JMSException;

/**
 * The server's end of the socket of a connection of another VM (see RemoteJMSServer for what
 * goes over it): it logs the user in, carries out the connection's requests and sends it the
 * messages the server delivers to it. When the socket closes the server forgets the connection.
 */
class RemoteJMSClient
  implements JMSClient, Runnable
{
  private JMSServer server;
  private Socket socket;
  private ObjectOutputStream out;
  private boolean loggedIn;

  RemoteJMSClient(JMSServer server, Socket socket)
  {
    this.server = server;
    this.socket = socket;
  }

  public
  void run()
  {
    try
    {
      out = new ObjectOutputStream(socket.getOutputStream());
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream())
      {
        protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException
        {
          if(!loggedIn && !desc.getName().equals("[Ljava.lang.Object;")
             && !desc.getName().equals("java.lang.String"))
            throw new InvalidClassException(desc.getName(), "not accepted before login");
          return super.resolveClass(desc);
        }
      };

      Object[] login = (Object[]) in.readObject();

      try
      {
        server.login((String) login[0], (String) login[1]);
        loggedIn = true;
        write(Long.valueOf(server.connect(this)));
      }
      catch(JMSException e)
      {
        write(e);
        return;
      }

      while(true)
      {
        Object[] request = (Object[]) in.readObject();
        Object reply = null;

        try
        {
          reply = execute((String) request[1], request[2], request[3], request[4]);
        }
        catch(JMSException e)
        {
          reply = e;
        }

        write(new Object[] { request[0], reply });
      }
    }
    catch(Exception e)
    {
      // the connection closed or sent what is not a request: it ends
    }
    finally
    {
      close();
      server.disconnect(this);
    }
  }

  private
  Object execute(String operation, Object first, Object second, Object third)
    throws JMSException
  {
    if(operation.equals("subscribe"))
      server.subscribe(this, (String) first);
    else if(operation.equals("publish"))
      server.publish((DorbevelMessage) first);
    else if(operation.equals("send"))
      server.send((DorbevelMessage) first);
    else if(operation.equals("consume"))
      server.consume(this, ((Long) first).longValue(), (String) second, (String) third);
    else if(operation.equals("stopConsuming"))
      server.stopConsuming(this, ((Long) first).longValue());
    else if(operation.equals("acknowledge"))
      server.acknowledge(this, (String[]) first, ((Boolean) second).booleanValue());
    else
      throw new JMSException("Unknown request: " + operation);

    return null;
  }

  private
  void write(Object frame)
    throws IOException
  {
    synchronized(out)
    {
      out.writeObject(frame);
      out.reset();
      out.flush();
    }
  }

  public
  void deliver(long consumerID, DorbevelMessage m)
  {
    try
    {
      write(new Object[] { Long.valueOf(0), Long.valueOf(consumerID), m });
    }
    catch(IOException e)
    {
      // the reading thread sees the socket closed and ends the connection
      close();
    }
  }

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
  }
}
