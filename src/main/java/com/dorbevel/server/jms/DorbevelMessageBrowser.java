/*
 * Lets a client look at the messages on a destination without consuming them. The constructor
 * checks the destination and the selector, ties a temporary destination to its owning connection,
 * and registers the browser with the session. getEnumeration gets from the server a list of
 * message IDs that match the selector. The returned enumeration then fetches each message lazily
 * through peek as the caller iterates, and it skips IDs whose peek yields null. Every message that
 * is handed out is marked read-only in both its header and its body.
 */
package com.dorbevel.server.jms;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

public class DorbevelMessageBrowser extends JMSObject implements JMSDomain {
    protected DorbevelMessageBrowser(DorbevelSession sess, Destination d, String name, String selector)
            throws JMSException {
        super("MessageBrowser", sess);

        if (d == null) {
            throw new InvalidDestinationException(ErrorCodes.getMessage(ErrorCodes.NULL_DESTINATION));
        }

        DorbevelDestination.checkDestination(d);

        if (!JMSUtils.isNull(selector)) {
            // The selector is parsed only to validate it, so a bad selector fails when the browser
            // is created and not on the first enumeration. The result is discarded.
            MessageSelector.getSelector(selector);
        }

        if (JMSUtils.isT(d) && JMSUtils.isNull(name)) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.TOPIC_BROWSER_ERROR));
        }

        // A temporary destination may only be used from the connection that created it, and attach
        // links this browser to it.
        if (JMSUtils.isTemp(d)) {
            DorbevelTemporaryDestination td = (DorbevelTemporaryDestination) d;

            td.assertConnection(sess.getConnection().getID());
            td.attach(this);
        }

        m_sess = sess;
        m_dest = d;
        m_name = name;
        m_selector = selector;
        // Domain is 0 when no name is given and 1 when one is, and toString and getDomain report
        // it that way.
        m_domain = JMSUtils.isNull(m_name) ? 0 : 1;

        m_sess.attach(this);

        state("destination", JMSUtils.getName(m_dest));
        state("name", JMSUtils.fold(m_name));
        state("selector", JMSUtils.fold(m_selector));
        state("domain", JMSUtils.pp(m_domain));
    }

    public String toString() {
        // For example, name "sub1" gives the suffix ",sub1" and a null name gives an empty suffix.
        String n = JMSUtils.isNull(m_name) ? "" : "," + m_name;

        return JMSUtils.pp(false, m_domain) + "Browser[" + getID() + "," + m_dest + n + "]";
    }

    public synchronized Enumeration getEnumeration() throws JMSException {
        // Each lock call here is paired with an unlock in finally, so an exception never leaves
        // the browser locked.
        lock("getEnumeration");

        try {
            // The server returns a list of IDs taken at this moment. Message contents are fetched
            // only during iteration, so a message removed in the meantime is skipped.
            return new BrowserEnumeration(
                    this,
                    m_sess.getServer().listMessages(
                            JMSUtils.getName(m_dest),
                            m_name,
                            m_sess.getID(),
                            m_selector));
        } finally {
            unlock();
        }
    }

    public synchronized String getMessageSelector() throws JMSException {
        lock("getMessageSelector");

        try {
            return m_selector;
        } finally {
            unlock();
        }
    }

    public boolean isXA() {
        return m_sess.isXA();
    }

    public int getDomain() {
        return m_domain;
    }

    protected final Destination getDestination(String func) throws JMSException {
        lock(func);

        try {
            return m_dest;
        } finally {
            unlock();
        }
    }

    /**
     * Never throws. Any failure, including one from lock, is logged and gives null, which the
     * enumeration treats as a message to skip. unlock runs only if lock reported success.
     */
    synchronized Message peek(String func, String mid) {
        boolean doUnlock = false;
        Message msg = null;

        try {
            doUnlock = lock(func);

            msg = m_sess.getServer().peekMessage(JMSUtils.getName(m_dest), m_name, mid);

            // Both the header and the body are made read-only, so a browsed copy cannot be altered
            // by the caller.
            if (msg != null) {
                ((DorbevelMessage) msg).setHdrReadOnly(true);
                ((DorbevelMessage) msg).setReadOnly(true);
            }
        } catch (Throwable ex) {
            JMSUtils.warn("peek", ex);
        } finally {
            if (doUnlock) {
                unlock();
            }
        }

        return msg;
    }

    private final DorbevelSession m_sess;
    private final Destination m_dest;
    private final String m_name;
    private final String m_selector;
    private final int m_domain;

    /**
     * Holds at most one prefetched message in m_msg. hasMoreElements fills that slot, and
     * nextElement hands the message out and empties the slot, so repeated hasMoreElements calls do
     * not advance.
     */
    private static final class BrowserEnumeration implements Enumeration {
        BrowserEnumeration(DorbevelMessageBrowser brow, List msgs) {
            m_brow = brow;
            m_msgs = msgs;
            m_iter = m_msgs.iterator();
        }

        public synchronized boolean hasMoreElements() {
            // Once the browser is closed, this reports false, and nextElement throws
            // NoSuchElementException.
            if (m_brow.isClosed()) {
                return false;
            }

            peek("hasMoreElements");

            return m_msg != null;
        }

        public synchronized Object nextElement() {
            if (m_brow.isClosed()) {
                throw new NoSuchElementException(ErrorCodes.getMessage(ErrorCodes.IS_CLOSED, m_brow));
            }

            peek("nextElement");

            if (m_msg == null) {
                throw new NoSuchElementException(ErrorCodes.getMessage(ErrorCodes.NO_MORE_ELEMENTS, m_brow));
            }
            Message ret = m_msg;
            m_msg = null;

            return ret;
        }

        /**
         * Example: with IDs [a, b, c], if peeking a returns null because it is gone and b is
         * found, m_msg becomes b and the iterator stops just after b.
         */
        private void peek(String func) {
            if (m_msg != null) {
                return;
            }

            while (m_iter.hasNext()) {
                String mid = (String) m_iter.next();

                m_msg = m_brow.peek(func, mid);

                if (m_msg != null) {
                    break;
                }
            }
        }

        private final DorbevelMessageBrowser m_brow;
        private final List m_msgs;
        private final Iterator m_iter;

        private Message m_msg = null;
    }
}
