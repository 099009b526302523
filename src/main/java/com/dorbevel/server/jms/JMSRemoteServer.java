/*
 * Client side of a binary request/reply protocol with a remote JMS server, carried over one
 * NetworkConnection. The constructor sizes the socket buffers, wraps the connection in buffered
 * data streams, checks a magic number and protocol version, then sends credentials; any failure
 * there closes the connection. Each public operation is synchronized on the instance, so request
 * and reply pairs never interleave on the shared streams. Each checks the open and registered
 * flags, writes an int opcode and its arguments, then calls exec, which flushes and reads a status
 * code before any returned values are read. registerConnection must succeed before the other
 * operations pass assertOk.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

//===================================================================
// PUBLIC API
//===================================================================

/**
 * The 'remote server'.<p>
 *
 * Client-side connection to a remote JMS server. Every operation is
 * written as an opcode plus arguments and answered with a return code.<p>
 *
 */

public final class JMSRemoteServer implements JMSCommands {

    //-------------------------------------------------------------------
    // PUBLIC
    //-------------------------------------------------------------------

    /**
     * Create me from this network connection, user, pass. I do my login
     * and protocol exchange.
     */

    JMSRemoteServer(NetworkConnection conn, String user, String pass)
            throws JMSException {

        m_conn = conn;
        // m_name is host:port and is used by toString, which the error messages built with this
        // receive.
        m_name = new StringBuffer().append(conn.getInetAddress().getHostName())
                .append(":").append(conn.getPort()).toString();

        // s_cnt is shared by all instances, so it is incremented under s_sync; the third instance
        // created in this JVM gets the stats name /JMS/RemoteServer.3.
        long cnt = 0;
        synchronized (s_sync) {
            cnt = ++s_cnt;
        }
        m_dmsName = new StringBuffer("/JMS/RemoteServer.").append(cnt)
                .toString();

        try {

            // Only a socket-backed connection exposes its Socket, so the socket buffers are set to
            // BUFSIZE just in that case; other connection types keep their defaults.
            if (m_conn instanceof SocketNetworkConnection) {
                Socket s = ((SocketNetworkConnection) m_conn).getSocket();
                s.setReceiveBufferSize(BUFSIZE);
                s.setSendBufferSize(BUFSIZE);
            }

            // Both streams are buffered, so nothing reaches the server until a handshake step or
            // exec calls flush.
            m_dinp = new DataInputStream(
                    new BufferedInputStream(m_conn.getInputStream(), BUFSIZE));

            m_dout = new DataOutputStream(new BufferedOutputStream(
                    m_conn.getOutputStream(), BUFSIZE));

            // Order matters: magic number and version are checked before credentials are sent.
            protocol();
            login(user, pass);
        } catch (Throwable ex) {
            // Any failure in setup or handshake goes to shutdownForce, which closes the link and
            // passes the cause to JMSUtils.toJMSException.
            shutdownForce("JMSRemoteServer", ex);
        }

        // Stats are registered under m_dmsName; closeConnection closes the same name.
        JMSStats.noun(m_dmsName, "JMSRemoteServerStats");

    }

    public String toString() {
        return new StringBuffer("JMSRemoteServer[").append(m_name).append("]")
                .toString();
    }

    /**
     * Register this connection with that ID. Other operations are only
     * allowed once this has been done.
     */

    public synchronized void registerConnection(String clientID, String connID,
            String user) throws JMSException {

        // Only assertOpen here, not assertOk, because this call is what sets the registered flag.
        assertOpen();

        String func = "registerConnection";
        long tok = startPhase(func);

        try {
            // Opcode 1000, then client ID, connection ID and user; client ID and user go through
            // JMSUtils.fold while connID is written as given.
            m_dout.writeInt(1000);
            m_dout.writeUTF(JMSUtils.fold(clientID));
            m_dout.writeUTF(connID);
            m_dout.writeUTF(JMSUtils.fold(user));

            exec(func);
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        // Reached only when the exchange completes without an exception, so a failed registration
        // leaves other calls rejected by assertOk.
        m_reg.set(true);

    }

    /**
     * A ping.
     *
     * Never throws; a failure is returned and closes the connection.
     */
    public synchronized JMSException ping() {

        JMSException ret = null;

        String func = "ping";
        long tok = startPhase(func);

        try {
            // assertOk sits inside the try, so a closed or unregistered connection also comes back
            // as a returned exception rather than a throw.
            assertOk();
            m_dout.writeInt(1001);
            exec(func);
        } catch (Throwable ex) {
            // Every failure, including a JMSException sent by the server, is wrapped by
            // makeJMSException and returned.
            ret = JMSUtils.makeJMSException(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        // Unlike other operations, a failed ping closes the connection even when the server itself
        // answered with an exception.
        if (ret != null)
            closeConnection();

        return ret;
    }

    /**
     * Close the host connection. Never throws.
     */
    public synchronized void closeConnection() {
        try {
            // No cause is passed, so nothing is reported; with the catch, a second call on an
            // already closed instance does nothing.
            shutdownForce("closeConnection", null);
        } catch (Throwable ex) {
            JMSUtils.reallyDoNothing(ex);
        }
        // Runs on every call, even when the link was already closed.
        JMSStats.close(m_dmsName);
    }

    /**
     * Get the knobs.
     */
    public synchronized String getKnobs() throws JMSException {

        assertOk();

        String func = "getKnobs";
        long tok = startPhase(func);
        // Returned unchanged when the server's presence flag is false.
        String ret = "";

        try {
            m_dout.writeInt(1003);
            exec(func);
            // After the status code a boolean says whether a value follows; only then is an object
            // read with JMSUtils.read and cast.
            if (m_dinp.readBoolean()) {
                ret = (String) JMSUtils.read(m_dinp);
            }
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        return ret;
    }

    /**
     * Return the stats of the remote end.
     */
    public synchronized String getStats() throws JMSException {

        assertOk();

        String func = "getStats";
        long tok = startPhase(func);
        String ret = "";

        try {
            // Same reply shape as getKnobs: status, presence flag, optional string.
            m_dout.writeInt(1004);
            exec(func);
            if (m_dinp.readBoolean()) {
                ret = (String) JMSUtils.read(m_dinp);
            }
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        return ret;
    }

    /**
     * Return a list of the destinations.
     */
    public synchronized List getDestinations(boolean forAPI)
            throws JMSException {

        assertOk();

        String func = "getDestinations";
        long tok = startPhase(func);
        // Stays null when the server sends no list.
        List ret = null;

        try {
            m_dout.writeInt(2000);
            // forAPI goes out as one boolean right after the opcode.
            m_dout.writeBoolean(forAPI);
            exec(func);
            if (m_dinp.readBoolean()) {
                ret = (List) JMSUtils.read(m_dinp);
            }
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        return ret;
    }

    /**
     * Return a list of durables
     */
    public synchronized List getDurables() throws JMSException {

        assertOk();

        String func = "getDurables";
        long tok = startPhase(func);
        List ret = null;

        try {
            m_dout.writeInt(2001);
            exec(func);
            if (m_dinp.readBoolean()) {
                ret = (List) JMSUtils.read(m_dinp);
            }
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        return ret;
    }

    /**
     * create a TEMPORARY queue or topic
     */
    public synchronized void createTemporary(String dName, boolean isQ,
            int domain) throws JMSException {

        assertOk();

        String func = "createTemporary";
        long tok = startPhase(func);

        try {
            // Opcode 2002, then name, queue-or-topic flag and domain; the reply is only the status
            // code.
            m_dout.writeInt(2002);
            m_dout.writeUTF(dName);
            m_dout.writeBoolean(isQ);
            m_dout.writeInt(domain);
            exec(func);
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }
    }

    /**
     * delete a TEMPORARY queue or topic.
     */
    public synchronized void deleteTemporary(String dName) throws JMSException {

        assertOk();

        String func = "deleteTemporary";
        long tok = startPhase(func);

        try {
            m_dout.writeInt(2003);
            m_dout.writeUTF(dName);
            exec(func);
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }
    }

    /**
     * commit the transaction.
     */
    public synchronized void commit(String sessionID) throws JMSException {

        assertOk();

        String func = "commit";
        long tok = startPhase(func);

        try {
            // commit and rollback differ only in opcode, 3000 versus 3001; both send just the
            // session ID.
            m_dout.writeInt(3000);
            m_dout.writeUTF(sessionID);
            exec(func);
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }
    }

    /**
     * rollback
     */
    public synchronized void rollback(String sessionID) throws JMSException {

        assertOk();

        String func = "rollback";
        long tok = startPhase(func);

        try {
            m_dout.writeInt(3001);
            m_dout.writeUTF(sessionID);
            exec(func);
        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }
    }

    /**
     * create a consumer
     */
    public synchronized int createConsumer(String dName, String name,
            String selector, boolean noLocal) throws JMSException {

        assertOk();

        String func = "createConsumer";
        long tok = startPhase(func);

        // -1 is replaced by the consumer ID the server sends after a success code; closeConsumer
        // and deqMessage take that ID back.
        int ret = -1;

        try {
            m_dout.writeInt(4000);
            m_dout.writeUTF(dName);
            m_dout.writeUTF(JMSUtils.fold(name));
            m_dout.writeUTF(JMSUtils.fold(selector));
            m_dout.writeBoolean(noLocal);
            exec(func);

            // I have some 'out' parameters here, too.
            ret = m_dinp.readInt();

        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        return ret;
    }

    /**
     * close a consumer
     */
    public synchronized void closeConsumer(int consID) throws JMSException {

        assertOk();

        String func = "closeConsumer";
        long tok = startPhase(func);

        try {
            m_dout.writeInt(4001);
            // The consumer ID goes out as a plain int, matching what createConsumer read.
            m_dout.writeInt(consID);
            exec(func);

        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }
    }

    /**
     * unsubscribe
     */
    public synchronized void unsubscribe(String name) throws JMSException {

        assertOk();

        String func = "unsubscribe";
        long tok = startPhase(func);

        try {
            m_dout.writeInt(4002);
            // The subscription name is written as given, not passed through JMSUtils.fold as in
            // createConsumer.
            m_dout.writeUTF(name);
            exec(func);

        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }
    }

    /**
     * list the messages in this destination.
     */
    public synchronized List listMessages(String dName, String name,
            String sessionID, String selector) throws JMSException {

        assertOk();

        String func = "listMessages";
        long tok = startPhase(func);

        List ret = null;

        try {
            m_dout.writeInt(5000);
            m_dout.writeUTF(dName);
            m_dout.writeUTF(JMSUtils.fold(name));
            m_dout.writeUTF(sessionID);
            m_dout.writeUTF(JMSUtils.fold(selector));
            exec(func);

            // I have some 'out' parameters here, too.
            if (m_dinp.readBoolean()) {
                ret = (List) JMSUtils.read(m_dinp);
            }

        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        return ret;
    }

    /**
     * See a message by its ID
     */
    public synchronized DorbevelMessage peekMessage(String dName, String name,
            String msgID) throws JMSException {
        assertOk();

        String func = "peekMessage";
        long tok = startPhase(func);

        DorbevelMessage msg = null;

        try {
            m_dout.writeInt(5001);
            m_dout.writeUTF(dName);
            m_dout.writeUTF(JMSUtils.fold(name));
            m_dout.writeUTF(msgID);
            exec(func);

            // I have some 'out' parameters here, too.
            if (m_dinp.readBoolean()) {
                // readMessage parses straight from the shared stream, so it must consume exactly
                // the bytes the server wrote for the next reply to line up.
                msg = DorbevelMessage.readMessage(m_dinp);
            }

        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        return msg;
    }

    /**
     * enqueue a message.
     */
    public synchronized void enqMessage(String dName, String sessionID,
            boolean keepState, DorbevelMessage msg, boolean isXA)
            throws JMSException {

        assertOk();

        String func = "enqMessage";
        long tok = startPhase(func);

        try {
            m_dout.writeInt(6000);
            m_dout.writeUTF(dName);
            m_dout.writeUTF(sessionID);
            m_dout.writeBoolean(keepState);
            // The message writes itself into the same buffered stream between keepState and isXA,
            // so the server must read fields in this exact order.
            msg.writeTo(m_dout);
            m_dout.writeBoolean(isXA);
            exec(func);

        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }
    }

    /**
     * Dequeue
     */
    public synchronized DorbevelMessage deqMessage(int consID,
            String sessionID, String txID, boolean keepState, boolean isXA)
            throws JMSException {

        assertOk();

        String func = "deqMessage";
        long tok = startPhase(func);

        DorbevelMessage msg = null;

        try {
            m_dout.writeInt(6001);
            m_dout.writeInt(consID);
            m_dout.writeUTF(sessionID);
            // txID is folded while sessionID is written as given.
            m_dout.writeUTF(JMSUtils.fold(txID));
            m_dout.writeBoolean(keepState);
            m_dout.writeBoolean(isXA);
            exec(func);

            // With a false flag no message follows and null is returned.
            if (m_dinp.readBoolean()) {
                msg = DorbevelMessage.readMessage(m_dinp);
            }

        } catch (Throwable ex) {
            shutdown(func, ex);
        } finally {
            stopPhase(func, tok);
        }

        return msg;
    }

    //-------------------------------------------------------------------
    // PRIVATE
    //-------------------------------------------------------------------

    private final Tset m_open = new Tset(true); // Am I open?
    /**
     * m_open starts true and m_reg false, so a new instance accepts only registerConnection until
     * that succeeds.
     */
    private final Tset m_reg = new Tset(false); // Am I registered yet?
    private final NetworkConnection m_conn; // Who I am
    private final String m_name; // Who I am, by name
    private final String m_dmsName; // Who I am, by DMS.

    /**
     * Assigned in the constructor; they stay null if setup fails before that point.
     */
    private DataInputStream m_dinp = null; // The connection, I/O streams
    private DataOutputStream m_dout = null;

    /**
     * Lock object used only for s_cnt.
     */
    private static final Boolean s_sync = new Boolean(true);
    private static long s_cnt = 0;

    /**
     * Knob value with a floor of 8192: a knob of 4096 gives 8192, one of 65536 gives 65536.
     */
    public static final int BUFSIZE = Math.max(8192,
            ((Integer) Knobs.getKnob("oc4j.jms.socketBufsize")).intValue());

    //-------------------------------------------------------------------
    // ASSERT
    //-------------------------------------------------------------------

    private void assertOpen() throws JMSException {
        // Once m_open is cleared by shutdownForce, every operation ends up here with
        // SERVER_CLOSED.
        if (!m_open.test()) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.SERVER_CLOSED, this));
        }
    }

    private void assertOk() throws JMSException {
        assertOpen();
        // Called by every operation except registerConnection, ping catching its failure itself.
        if (!m_reg.test()) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.NOT_REGISTERED, this));
        }
    }

    //-------------------------------------------------------------------
    // STARTUP, SHUTDOWN
    //-------------------------------------------------------------------

    private void shutdown(String where, Throwable ex) throws JMSException {
        // A JMSException, whether sent by the server through exec or raised locally, is rethrown
        // with the link left open; any other Throwable, such as an IOException or bad status code,
        // closes it.
        if (ex instanceof JMSException) {
            throw (JMSException) ex;
        }
        shutdownForce(where, ex);
    }

    private void shutdownForce(String where, Throwable ex) throws JMSException {

        // Only a caller that finds the connection open goes on; a later call returns at once, so
        // closing twice does nothing.
        if (!m_open.testAndSet(false)) {
            return; // Already closed, who cares?
        }

        // Be nice, and say goodbye.
        try {
            // Opcode 1002 tells the server this side is leaving; failure is ignored because the
            // link may already be broken.
            m_dout.writeInt(1002);
            m_dout.flush();
        } catch (Throwable nex) {
            JMSUtils.reallyDoNothing(ex);
        }
        try {
            // Streams are closed before the connection itself, and errors are ignored so that
            // every close is attempted.
            JMSUtils.closeIt(m_dout);
            JMSUtils.closeIt(m_dinp);

            m_conn.close();
        } catch (Throwable nex) {
            JMSUtils.reallyDoNothing(ex);
        }

        // A null cause, as from closeConnection, closes quietly; otherwise the cause is handed to
        // JMSUtils.toJMSException with the operation name.
        if (ex != null) {
            JMSUtils.toJMSException(where, ex);
        }
    }

    private void readCheck(String what, int val) throws Throwable {
        // Reads one int and, on mismatch, reports PROTOCOL_ERROR with what was checked, the
        // expected value and the value received.
        int ret = m_dinp.readInt();
        if (ret != val) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(
                    ErrorCodes.PROTOCOL_ERROR, this, what, new Integer(
                            val), new Integer(ret)));
        }
    }

    private void protocol() throws Throwable {

        // I/O to the remote end: magic number, major and minor version.
        m_dout.writeInt(-559038735);
        m_dout.writeInt(1);
        m_dout.writeInt(0);
        // Flush so the server sees all three ints before this side blocks reading its reply.
        m_dout.flush();

        // I/O from the remote end.
        readCheck("JMS protocol", -559038735);
        // Checked in order, so a wrong magic number is reported before any version mismatch.
        readCheck("JMS major version", 1);
        readCheck("JMS minor version", 0);

    }

    private void login(String user, String pass) throws Throwable {

        // I/O to the remote end.
        m_dout.writeUTF(JMSUtils.fold(user));
        m_dout.writeUTF(JMSUtils.fold(pass));
        // Flush before blocking on the reply, or the credentials could sit in the buffer.
        m_dout.flush();

        // I/O from the remote end.
        int ok = m_dinp.readInt();
        // Any reply other than this one fixed code counts as a failed login and raises
        // JMSSecurityException naming the user.
        if (ok != -1161901314) {
            throw new JMSSecurityException(ErrorCodes.getMessage(
                    ErrorCodes.INVALID_USER, this, user));
        }
    }

    //-------------------------------------------------------------------
    // EXEC
    //-------------------------------------------------------------------

    /**
     * Execute an operation.
     *
     * Get the return code.
     *
     */

    private void exec(String where) throws Throwable {

        // The flush sends the whole buffered request; the read then blocks until the server's
        // status code arrives.
        m_dout.flush();
        int ok = m_dinp.readInt();

        // 1234 means success; any returned values follow in the stream and the caller reads them
        // next.
        if (ok == 1234) {
            return; // No Exception
        }

        // The remote end sent back a JMSException.
        if (ok == 4321) {
            // For code 4321 the server serializes its JMSException; fillInStackTrace replaces its
            // stack trace with this thread's current one before it is thrown.
            JMSException remoteEx = (JMSException) JMSUtils.read(m_dinp);
            throw remoteEx.fillInStackTrace();
        }

        // Any other code is treated as a broken exchange; as an IOException it makes shutdown
        // close the connection.
        throw new IOException(ErrorCodes.getMessage(
                ErrorCodes.COMMUNICATION_ERROR, this, where,
                new Integer(ok)));

    }

    private long startPhase(String func) {
        // The token returned here must be passed to stopPhase; callers call stopPhase in finally
        // so failed operations are counted too.
        return JMSStats.phase(m_dmsName, func);
    }

    private void stopPhase(String func, long tok) {
        // Ends the phase started by startPhase for the same function name and token.
        JMSStats.phase(m_dmsName, func, tok);
    }
}
