/*
 * Delivers messages from one server-side consumer, either synchronously through the receive calls
 * or asynchronously through a listener thread. The constructor validates its arguments, refuses a
 * name on a temporary topic, gets a consumer ID from the server and attaches to the session.
 * Synchronous receives poll the session with a doubling back-off capped at MESSAGE_POLL, and they
 * fail while any listener is set on this consumer or its session. Setting a listener starts a
 * daemon thread. It loops under this object's monitor until the consumer closes, the connection is
 * marked dead, or the listener is replaced. m_connDead is shared between that loop and
 * checkConnection.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class DorbevelMessageConsumer extends JMSObject implements MessageConsumer, JMSDomain {
    DorbevelMessageConsumer(DorbevelSession sess, Destination dest, String name, String selector,
            boolean noLocal, int domain) throws JMSException {
        super("MessageConsumer", sess);

        if (dest == null) {
            throw new InvalidDestinationException(ErrorCodes.getMessage(ErrorCodes.NULL_DESTINATION));
        }

        DorbevelDestination.checkDestination(dest);

        if (!JMSUtils.isNull(selector)) {
            MessageSelector.getSelector(selector);
        }

        // A temporary topic together with a non-null name would mean a durable subscription on a
        // temporary topic, so the call is rejected.
        if (JMSUtils.isTemp(dest) && JMSUtils.isT(dest) && !JMSUtils.isNull(name)) {
            throw new InvalidDestinationException(ErrorCodes.getMessage(ErrorCodes.TEMPORARY_DURABLE, dest, name));
        }

        if (JMSUtils.isTemp(dest)) {
            DorbevelTemporaryDestination td = (DorbevelTemporaryDestination) dest;

            td.assertConnection(sess.getConnection().getID());
            td.attach(this);
        }

        // The server consumer is created only after all checks have passed, so a failed check
        // leaves nothing to close.
        m_consID = sess.getServer().createConsumer(
                JMSUtils.getName(dest),
                name,
                selector,
                noLocal);

        m_sess = sess;
        m_name = name;
        m_dest = dest;
        m_selector = selector;
        m_noLocal = noLocal;
        m_domain = domain;

        m_sess.attach(this);

        state("domain", JMSUtils.pp(m_domain));
        state("destination", JMSUtils.getName(m_dest));
        state("selector", JMSUtils.fold(m_selector));

        if (JMSUtils.isT(dest)) {
            if (!JMSUtils.isNull(m_name)) {
                state("name", m_name);
            }

            state("noLocal", "" + m_noLocal);
        }

        // Queues get an empty suffix. Topics get ",name,clientID,noLocal", for example
        // ",sub1,c7,false" where c7 is the client ID.
        m_ppName = JMSUtils.isQ(m_dest) ? "" : ("," + m_name + "," + m_sess.getConnection()
                .clientID() + "," + m_noLocal);
    }

    public String toString() {
        // Domain 0 prints as QueueReceiver, 1 as TopicSubscriber, and any other value as
        // MessageConsumer.
        return (m_domain == 0 ? "QueueReceiver" : m_domain == 1 ? "TopicSubscriber"
                : "MessageConsumer")
                + "["
                + getID()
                + ","
                + m_dest + m_ppName + "]";
    }

    public final synchronized MessageListener getMessageListener() throws JMSException {
        lock("getMessageListener");

        try {
            JMSUtils.assertNotContainer(this, "getMessageListener");

            return m_listener;
        } finally {
            unlock();
        }
    }

    public final synchronized String getMessageSelector() throws JMSException {
        lock("getMessageSelector");

        try {
            return m_selector;
        } finally {
            unlock();
        }
    }

    public final synchronized Message receive() throws JMSException {
        lock("receive");

        try {
            return blockingReceive();
        } finally {
            unlock();
        }
    }

    public final synchronized Message receive(long timeout) throws JMSException {
        lock("receive");

        try {
            if (timeout < 0L) {
                JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.INVALID_RECEIVE_TIMEOUT, this, new Long(timeout)));
            }

            // Zero waits with no limit. Any other timeout is turned from relative to an absolute
            // deadline, so 500 at time T becomes T+500.
            return timeout == 0L ? blockingReceive() : getOneMessage(timeout
                    + System.currentTimeMillis());
        } finally {
            unlock();
        }
    }

    public final synchronized Message receiveNoWait() throws JMSException {
        lock("receiveNoWait");

        try {
            // The deadline is now, so the poll loop gives up once the first 1 ms back-off sleep
            // has passed it.
            return getOneMessage(System.currentTimeMillis());
        } finally {
            unlock();
        }
    }

    public final synchronized void setMessageListener(MessageListener listener)
            throws JMSException {
        lock("setMessageListener");

        try {
            JMSUtils.assertNotContainer(this, "setMessageListener");

            // Replacing the listener clears m_thr, so the old thread sees the mismatch on its next
            // pass and exits.
            doListener(listener);

            state("messageListener", "" + listener);
        } finally {
            unlock();
        }
    }

    public final boolean isXA() {
        return m_sess.isXA();
    }

    public final int getDomain() {
        return m_domain;
    }

    protected final void localClose() throws JMSException {
        // The listener is cleared and deregistered before the server consumer is closed, so the
        // thread loop stops on its next pass.
        doListener(null);

        m_sess.getServer().closeConsumer(m_consID);
    }

    // protected methods
    protected final synchronized Destination getDestination() throws JMSException {
        lock("getDestination");

        try {
            return m_dest;
        } finally {
            unlock();
        }
    }

    protected final synchronized boolean isNoLocal() throws JMSException {
        lock("getNoLocal");

        try {
            return m_noLocal;
        } finally {
            unlock();
        }
    }

    final String getName() {
        return m_name;
    }

    private void assertNoListener() throws JMSException {
        if (m_listener != null) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.CONSUMER_HAS_LISTENER, this, m_listener));
        }

        m_sess.assertNoListener();
    }

    private void checkConnection() {
        // Once marked dead the flag stays set, and no further pings are sent.
        if (m_connDead.test()) {
            return;
        }

        try {
            // ping returns a failure rather than throwing it. Either a non-null result or a thrown
            // error marks the connection dead.
            JMSException jex = m_sess.getServer().ping();

            if (jex != null) {
                m_connDead.set(true);
            }
        } catch (Throwable ex) {
            m_connDead.set(true);
        }
    }

    private void doListener(MessageListener listener) throws JMSException {
        m_listener = listener;
        // m_thr is cleared before any new thread is assigned, so a running listener thread no
        // longer matches and stops.
        m_thr = null;

        if (m_listener == null) {
            m_sess.removeListener(getID());
        } else {
            startListener();

            m_sess.addListener(getID());
        }
    }

    private void startListener() throws JMSException {
        final DorbevelMessageConsumer me = this;

        m_thr = new Thread(new Runnable() {
            public void run() {
                JMSUtils.addDaemon();

                long delay = 1L;

                while (true) {
                    boolean ok = false;

                    synchronized (me) {
                        // The thread exits when the consumer closes, the connection is dead, the
                        // listener is cleared, or a newer thread has replaced it.
                        if (!me.isOpen() || me.m_connDead.test() || m_listener == null
                                || m_thr != Thread.currentThread()) {
                            break;
                        }

                        // Handling runs under the consumer's monitor, so it never overlaps the
                        // synchronized receive or setMessageListener calls.
                        ok = me.handleMessage();
                    }

                    // Success resets the back-off to 1 ms. An empty poll doubles it through 1, 2,
                    // 4 and so on, up to MESSAGE_POLL.
                    if (ok) {
                        delay = 1L;

                        Thread.yield();
                    } else {
                        delay = delaySome(delay);
                    }
                }

                me.stopListener();

                JMSUtils.removeDaemon();
            }
        });

        m_thr.setDaemon(true);
        m_thr.setName("Listener[" + getID() + "]");
        // The listener thread inherits the creating thread's context class loader, so listener
        // code resolves classes as its creator would.
        m_thr.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        m_thr.start();
    }

    /**
     * Never throws. Errors are logged and trigger checkConnection, and the result is true only
     * when the session reports a message handled.
     */
    private boolean handleMessage() {
        boolean ret = false;

        try {
            lock("onMessage");

            try {
                ret = m_sess.handleMessage(m_consID, m_listener, this);
            } catch (Throwable lex) {
                JMSUtils.warn("onMessage", lex);
                checkConnection();
            } finally {
                unlock();
            }
        } catch (JMSException ex) {
            JMSUtils.warn("onMessage", ex);
            checkConnection();
        }

        return ret;
    }

    private void stopListener() {
        m_sess.removeListener(getID());
    }

    private long delaySome(long delay) {
        JMSUtils.sleep(delay);

        // Example: a delay of 8 sleeps 8 ms and returns 16, unless MESSAGE_POLL is smaller, in
        // which case it returns MESSAGE_POLL.
        return Math.min(2 * delay, MESSAGE_POLL);
    }

    private Message blockingReceive() throws JMSException {
        // Threads registered through addDaemon, such as listener threads, may not block in
        // receive, because that would stall delivery.
        if (JMSUtils.isDaemon()) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.BLOCKING_LISTENER, this, "receive"));
        }

        // The deadline is fixed once, so only the first poll can run for a full MESSAGE_POLL.
        // Later calls try once each, between MESSAGE_POLL sleeps.
        long timeout = MESSAGE_POLL + System.currentTimeMillis();
        Message msg = null;

        // This loop returns null only after the consumer has closed.
        while (isOpen() && (msg = getOneMessage(timeout)) == null) {
            JMSUtils.sleep(MESSAGE_POLL);
        }

        return msg;
    }

    /**
     * Fails while a listener is set on this consumer or its session. Otherwise polls with back-off
     * until the absolute deadline in ms has passed or the consumer is closed.
     */
    private Message getOneMessage(long timeout) throws JMSException {
        assertNoListener();

        Message msg = null;
        long delay = 1L;

        // The time check comes after the sleep, so even a deadline that has already passed gets
        // one attempt and one back-off sleep.
        while (isOpen() && (msg = m_sess.getOneMessage(m_consID)) == null) {
            delay = delaySome(delay);

            if (System.currentTimeMillis() > timeout) {
                break;
            }
        }

        return msg;
    }

    private final int m_consID;
    private final DorbevelSession m_sess;
    private final Destination m_dest;
    private final String m_name;
    private final String m_selector;
    private final boolean m_noLocal;

    private final int m_domain;
    private final String m_ppName;

    private MessageListener m_listener = null;
    private Thread m_thr = null;

    /**
     * Set once a ping fails and never cleared. The listener loop reads it to stop.
     */
    private final Tset m_connDead = new Tset(false);

    /**
     * The poll interval is read once at class load from a knob. It caps the back-off and sets the
     * pause between blocking-receive rounds.
     */
    private static final long MESSAGE_POLL = ((Long) Knobs.getKnob("oc4j.jms.messagePoll"))
            .longValue();
}
