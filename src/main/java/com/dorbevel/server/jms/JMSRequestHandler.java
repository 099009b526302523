/*
 * Serves one connected JMS client: run checks the client's protocol header, then its login, and
 * only then registers with the server and loops reading integer command codes. doOneCommand routes
 * each code to one of three handlers by reply shape: no result, one int, or an optional serialized
 * object. Each handler reads its arguments from the shared input stream in a fixed order, calls
 * the provider, then writes status 1234 and any result. A JMSException or RuntimeException from a
 * command is sent back under status 4321 and the loop goes on; any other failure, command 1002 or
 * the bad flag ends it. Stats go to a per-handler DMS noun.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.security.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * run is the entry point; it renames the current thread after toString so thread dumps identify
 * the client.
 */
public final class JMSRequestHandler
implements Runnable
{
  /**
   * C'tor.  'server' is server we belong to, and 'conn' is
   * the socket connection to the client.
   */
  JMSRequestHandler(final JMSServer server, final NetworkConnection conn)
  throws IOException
  {
    m_svr = server;
    // Fetched once; every command is delegated to this provider.
    m_provider = m_svr.getProvider();
    m_conn = conn;
    // The id makes both toString and the DMS noun name unique per handler.
    m_id = m_svr.getNextID();

    // Socket buffers are sized only for socket-backed connections; other NetworkConnection kinds
    // keep their own sizes.
    if (m_conn instanceof SocketNetworkConnection)
    {
      final Socket s = ((SocketNetworkConnection)m_conn).getSocket();
      s.setReceiveBufferSize(BUFSIZE);
      s.setSendBufferSize(BUFSIZE);
    }

    // Both streams are buffered, so a reply reaches the client only when flushed; every reply path
    // below ends with flush.
    m_dinp = (new DataInputStream(
      new BufferedInputStream(m_conn.getInputStream(), BUFSIZE)));
    m_dout = (new DataOutputStream(
      new BufferedOutputStream(m_conn.getOutputStream(), BUFSIZE)));

    // With id 7 the noun is "<server dms name>/RequestHandler-7"; all later stats for this client
    // sit under it until run closes it.
    m_dmsName = (server.getDmsName() + "/RequestHandler-" + m_id);
    JMSStats.noun(m_dmsName, "JMSRequestHandlerStats");

    final InetAddress addr = conn.getInetAddress();
    // ADDR records the raw address and HOST the normalized one.
    final InetAddress naddr = JMSUtils.normalize(addr);
    JMSStats.state(m_dmsName, JMSStats.ADDR, ("" + addr));
    JMSStats.state(m_dmsName, JMSStats.HOST, ("" + naddr));
    JMSStats.state(m_dmsName, JMSStats.PORT, conn.getPort());
  }

  /**
   * Return a string locating this.
   */
  public String toString()
  {
    return (
      "JMSRequestHandler[" + m_id + ":" +
      m_conn.getInetAddress().getHostName() + ":" + m_conn.getPort() +
      "]");
  }

  /**
   * Run the JMS request handler loop.
   */
  public void run()
  {
    // Kept for getStartedTime as well as for the stats.
    m_start = System.currentTimeMillis();
    Thread.currentThread().setName(toString());
    JMSStats.state(m_dmsName, JMSStats.START_TIME, "" + m_start);

    try
    {
      // A failed handshake is logged through warn; a failed login below closes without logging.
      protocol();
    }
    catch (Throwable ex)
    {
      warn("protocol", ex);
      close();
      return;
    }

    try
    {
      // On rejected credentials login has already sent -1 to the client before throwing.
      login();
    }
    catch (Throwable ex)
    {
      close();
      return;
    }

    // Registration happens only after a good login, so the removeClient at the end pairs with it;
    // early returns above never register.
    m_svr.addClient(this);

    // The loop ends when a command returns false, when an unknown code has set m_isBad, or on a
    // break.
    for (boolean ok = true; ok && !m_isBad.test(); )
    {
      try
      {
        ok = doOneCommand();
        Thread.yield();
      }
      catch (JMSException ex)
      {
        // The client gets the error as a reply, and the session continues with the next command.
        sendException(ex);
      }
      catch (RuntimeException ex)
      {
        sendException(JMSUtils.makeJMSException("run", ex));
      }
      catch (Throwable ex)
      {
        // Errors that are neither JMS nor runtime, such as the EOFException readInt throws when
        // the client closes the socket, end the session.
        break;			// give up
      }
    }

    // The connection is closed before the server forgets the client and before the stats noun is
    // destroyed.
    close();
    m_svr.removeClient(this);
    JMSStats.close(m_dmsName);
  }

  /**
   * Return the connection.
   */
  public NetworkConnection getConnection()
  {
    return (m_conn);
  }

  /**
   * Return the user associated with this.
   */
  public User getUser()
  {
    return (m_user);
  }

  /**
   * Return when this was started.
   */
  public long getStartedTime()
  {
    return (m_start);
  }

  /**
   * Kill me
   */
  void die()
  {
    // Unlike close, die never calls the provider; once m_isDead is set, close also skips
    // closeConnection and warn stays quiet.
    if (!m_isDead.testAndSet(true))
    {
      try
      {
        JMSUtils.closeIt(m_dout);
        JMSUtils.closeIt(m_dinp);
        m_conn.close();
      }
      catch (Throwable ex)
      {
        JMSUtils.reallyDoNothing(ex);
      }
    }
  }

  // -- end public interface --

  /**
   * Log warning
   */
  private void warn(final String msg, final Throwable ex)
  {
    try
    {
      // Logs only in debug mode or while both this handler and the server are alive, so errors
      // caused by die or server shutdown are not reported.
      if (JMSServer.DEBUG || (!m_isDead.test() && m_svr.isAlive()))
      {
        JMSUtils.warn(msg, ex);
      }
    }
    catch (Throwable nex)
    {
      JMSUtils.reallyDoNothing(nex);
    }
  }

  /**
   * Close network connection
   */
  private void close()
  {
    // The m_open flag stops a second close from repeating the teardown.
    if (!m_open.testAndSet(false))
    {
      return;
    }

    try
    {
      // The provider connection is closed only if command 1000 registered a connection id and die
      // was not called.
      if (m_connID != null && !m_isDead.test())
      {
        m_provider.closeConnection();
      }

      JMSUtils.closeIt(m_dout);
      JMSUtils.closeIt(m_dinp);
      m_conn.close();
    }
    catch (Throwable ex)
    {
      warn("close", ex);
    }
  }

  /**
   * Read an int, die if wrong.
   */
  private void readCheck(final String what, final int val)
  throws Throwable
  {
    // On a mismatch the error message carries both the expected and the received value.
    final int ret = m_dinp.readInt();
    if (ret != val)
    {
      JMSUtils.toJMSException(ErrorCodes.getMessage(
        ErrorCodes.PROTOCOL_ERROR, this, what,
        new Integer(val), new Integer(ret)));
    }
  }

  /**
   * Negotiate protocol
   */
  private void protocol()
  throws Throwable
  {
    // The client must send three ints, a fixed marker then major 1 and minor 0; only after all
    // three match does the server echo the same values back.
    readCheck("JMS protocol", -559038735);
    readCheck("JMS major version", 1);
    readCheck("JMS minor version", 0);
    m_dout.writeInt(-559038735);
    m_dout.writeInt(1);
    m_dout.writeInt(0);
    // Without this flush the buffered reply would not reach the waiting client.
    m_dout.flush();
  }

  /**
   * Perform login
   */
  private void login()
  throws Throwable
  {
    // Credentials arrive as two modified-UTF strings, user then password.
    final String user = m_dinp.readUTF();
    final String pass = m_dinp.readUTF();

    try
    {
      // Used here only to check the credentials; the returned value is discarded.
      JMSServer.getJMSServer(user, pass);
    }
    catch (JMSSecurityException ex)
    {
      // -1 tells the client it was rejected before the exception ends the session.
      m_dout.writeInt(-1);
      m_dout.flush();
      throw ex;
    }

    // Success marker the client waits for after sending credentials.
    m_dout.writeInt(-1161901314);
    m_dout.flush();
    m_userName = user;
    // m_userName is what command 1000 later passes to registerConnection.
    m_user = m_svr.getUser(user);
    JMSStats.state(m_dmsName, JMSStats.USER, user);
  }

  /**
   * Send an exception back to the client
   */
  private void sendException(final JMSException ex)
  {
    try
    {
      // 4321 lets the client tell an exception reply from a normal 1234 reply.
      m_dout.writeInt(4321);
      JMSUtils.write(JMSUtils.makeRemoteException(ex), m_dout);
      m_dout.flush();
    }
    catch (Throwable nex)
    {
      warn("sendException", ex);
    }
  }

  /**
   * Sanity check client and connection id
   */
  private void setState()
  {
    // Both ids are set only after command 1000 has run.
    if (m_clientID != null && m_connID != null)
    {
      JMSUtils.setState(m_clientID, m_connID, false);
    }
  }

  /**
   * Read and process one command.  False on end session.
   */
  private boolean doOneCommand()
  throws Throwable
  {
    boolean ok = true;

    // Every command begins with an int code; its arguments follow in the order its handler reads
    // them.
    final int cmd = m_dinp.readInt();

    switch (cmd)
    {
      // These codes reply with status only.
      case 1000:
      case 1001:
      case 1002:
      case 2002:
      case 2003:
      case 3000:
      case 3001:
      case 4001:
      case 4002:

      case 6000:
        ok = handleVoidCmd(cmd);
        break;

      // This code replies with status and an int.
      case 4000:
        ok = handleIntCmd(cmd);
        break;

      // These codes reply with status, a presence flag and an optional object.
      case 6001:
      case 1003:
      case 1004:
      case 2000:
      case 2001:

      case 5000:
      case 5001:
        ok = handleDataCmd(cmd);
        break;

      default:
        // An unknown code marks the stream bad so the run loop stops after this command.
        m_isBad.set(true);
        JMSUtils.toJMSException(ErrorCodes.getMessage(
          ErrorCodes.COMMUNICATION_ERROR, this, "doOneCommand",
          new Integer(cmd)));
        break;
    }

    return (ok);
  }

  /**
   * Return true to keep going, false if not.
   */
  private boolean handleVoidCmd(final int cmd)
  throws Throwable
  {
    boolean ok = true;

    switch (cmd)
    {
      case 1000:
      {
        // Reads must follow the client's write order exactly, or every later field is misread.
        m_clientID = m_dinp.readUTF();
        m_connID = m_dinp.readUTF();
        m_dinp.readUTF();	// user named by the client; the login user applies
        setState();

        m_provider.registerConnection(m_clientID, m_connID, m_userName);
        JMSStats.state(m_dmsName, JMSStats.CONNECTION_ID, m_connID);
      }
      break;

      case 1001:
        // a noop.
        break;

      // 1002 ends the session, but the status reply below is still sent first.
      case 1002:
        ok = false;
        break;

      case 2002:
      {
        final String dName = m_dinp.readUTF();
        final boolean isQ = m_dinp.readBoolean();
        final int domain = m_dinp.readInt();
        m_provider.createTemporary(dName, isQ, domain);
      }
      break;

      case 2003:
      {
        final String dName = m_dinp.readUTF();
        m_provider.deleteTemporary(dName);
      }
      break;

      case 3000:
      {
        final String sessionID = m_dinp.readUTF();
        m_provider.commit(sessionID);
      }
      break;

      case 3001:
      {
        final String sessionID = m_dinp.readUTF();
        m_provider.rollback(sessionID);
      }
      break;

      case 4001:
      {
        final int consID = m_dinp.readInt();
        m_provider.closeConsumer(consID);
      }
      break;

      case 4002:
      {
        final String name = m_dinp.readUTF();
        m_provider.unsubscribe(name);
      }
      break;

      case 6000:
      {
        final String dName = m_dinp.readUTF();
        final String sessionID = m_dinp.readUTF();
        final boolean keepState = m_dinp.readBoolean();
        // The message body is read between the two flags, matching the client's layout.
        final DorbevelMessage msg = DorbevelMessage.readMessage(m_dinp);
        final boolean isXA = m_dinp.readBoolean();
        m_provider.enqMessage(dName, sessionID, keepState, msg, isXA);
      }
      break;

      default:
        m_isBad.set(true);
        JMSUtils.toJMSException(ErrorCodes.getMessage(
          ErrorCodes.COMMUNICATION_ERROR, this,
          "handleVoidCommand", new Integer(cmd)));
        break;
    }

    // Every void command, including the no-op 1001 and the closing 1002, is acknowledged the same
    // way.
    m_dout.writeInt(1234);
    m_dout.flush();
    return (ok);
  }

  /**
   * Return true to keep going, false if not.
   */
  private boolean handleIntCmd(final int cmd)
  throws Throwable
  {
    boolean ok = true;
    // The client gets -1 when no consumer id was produced.
    int ret = -1;

    switch (cmd)
    {
      case 4000:
      {
        final String dName = m_dinp.readUTF();
        final String name = m_dinp.readUTF();
        final String selector = m_dinp.readUTF();
        final boolean noLocal = m_dinp.readBoolean();
        ret = m_provider.createConsumer(dName, name, selector, noLocal);
      }
      break;

      default:
        m_isBad.set(true);
        JMSUtils.toJMSException(ErrorCodes.getMessage(
          ErrorCodes.COMMUNICATION_ERROR, this,
          "handleIntCommand", new Integer(cmd)));
        break;
    }

    m_dout.writeInt(1234);
    m_dout.writeInt(ret);
    m_dout.flush();
    return (ok);
  }

  /**
   * Return true to keep going, false if not.
   */
  private boolean handleDataCmd(final int cmd)
  throws Throwable
  {
    boolean ok = true;
    Serializable ret = null;

    switch (cmd)
    {
      case 6001:
      {
        final int consId = m_dinp.readInt();
        final String sessionID = m_dinp.readUTF();
        final String txid = m_dinp.readUTF();
        final boolean keepState = m_dinp.readBoolean();
        final boolean isXA = m_dinp.readBoolean();
        ret = m_provider.deqMessage(consId, sessionID, txid, keepState, isXA);
      }
      break;

      case 1003:
        ret = m_provider.getKnobs();
        break;

      case 1004:
        ret = m_provider.getStats();
        break;

      case 2000:
      {
        final boolean forAPI = m_dinp.readBoolean();
        ret = (Serializable)m_provider.getDestinations(forAPI);
      }
      break;

      case 2001:
        ret = (Serializable)m_provider.getDurables();
        break;

      case 5000:
      {
        final String dName = m_dinp.readUTF();
        final String name = m_dinp.readUTF();
        final String sessionID = m_dinp.readUTF();
        final String selector = m_dinp.readUTF();
        ret = (Serializable)m_provider.listMessages(dName, name, sessionID,
          selector);
      }
      break;

      case 5001:
      {
        final String dName = m_dinp.readUTF();
        final String name = m_dinp.readUTF();
        final String msgID = m_dinp.readUTF();
        ret = m_provider.peekMessage(dName, name, msgID);
      }
      break;

      default:
        m_isBad.set(true);
        JMSUtils.toJMSException(ErrorCodes.getMessage(
          ErrorCodes.COMMUNICATION_ERROR, this, "handleObjectCommand",
          new Integer(cmd)));
        break;
    }

    m_dout.writeInt(1234);
    // The flag tells the client whether a payload follows; a null result sends only false.
    m_dout.writeBoolean(ret != null);
    // Messages use their own writeTo format; any other result goes through JMSUtils.write.
    if (ret instanceof DorbevelMessage)
    {
      ((DorbevelMessage)ret).writeTo(m_dout);
    }
    else if (ret != null)
    {
      JMSUtils.write(ret, m_dout);
    }
    m_dout.flush();

    return (ok);
  }

  // -- begin private --

  private final Tset m_open = (new Tset(true));
  /**
   * Set when an unknown command code arrives.
   */
  private final Tset m_isBad = (new Tset(false));
  /**
   * Set by die; checked by close and warn.
   */
  private final Tset m_isDead = (new Tset(false));
  private final String m_dmsName;	// our DMS noun name

  /** the server, me, and my id */
  private final JMSServer m_svr;
  private final JMSProvider m_provider;
  private final NetworkConnection m_conn;
  private final int m_id;
  /**
   * Zero until run starts.
   */
  private long m_start = 0;

  /** my JMS objects to clean up; client and conn ids. */
  private String m_clientID = null;
  /**
   * Non-null only after command 1000, which close relies on to decide whether to call the
   * provider.
   */
  private String m_connID = null;

  /** the streams to use */
  private final DataInputStream m_dinp;
  private final DataOutputStream m_dout;

  /** logged-in user */
  private User m_user = null;
  /**
   * Name accepted at login, passed on to registerConnection.
   */
  private String m_userName = null;

  /**
   * Never below 8192: a knob of 4096 gives 8192, 65536 gives 65536.
   */
  public static final int BUFSIZE =
    Math.max(8192, ((Integer)Knobs.getKnob("oc4j.jms.socketBufsize")).intValue());
}
