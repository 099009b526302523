/*
 * Implements the JMS producer for one session, optionally bound at creation to a fixed destination
 * and tagged with a domain code: 0 for queue, 1 for topic, any other value for unified. It holds
 * five per-producer send defaults: delivery mode, priority, time to live, and the disable-ID and
 * disable-timestamp flags. The setters validate these and store them under the object's monitor,
 * and each change is recorded with state. Every public send overload funnels into one private
 * send, which picks the fixed or an explicit destination, checks the arguments and passes them to
 * the session together with the two disable flags.
 */
package com.dorbevel.server.jms;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;

public class DorbevelMessageProducer extends JMSObject implements MessageProducer, JMSDomain {
    /**
     * The destination is checked before the exception-queue name test, and the session attaches
     * the producer only after both checks pass, so a rejected producer is never attached.
     */
    DorbevelMessageProducer(DorbevelSession sess, Destination dest, int domain)
            throws JMSException {
        super("MessageProducer", sess);

        m_sess = sess;
        m_dest = dest;
        m_domain = domain;

        DorbevelDestination.checkDestination(dest);
        // make sure we don't try to send to our own exception queue.
        if ("jms/Oc4jJmsExceptionQueue".equals(JMSUtils.getName(dest))) {
            throw new InvalidDestinationException(ErrorCodes.getMessage(ErrorCodes.SPECIAL_DESTINATION, dest));
        }

        m_sess.attach(this);

        state("domain", JMSUtils.pp(m_domain));
        state("destination", JMSUtils.getName(m_dest));
        state("deliveryMode", JMSUtils.ppDelMode(m_deliveryMode));
        state("priority", m_priority);
        state("timeToLive", "" + m_ttl);
        state("disableMessageID", "" + m_noMsgID);
        state("disableMessageTimestamp", "" + m_noTimestamp);
    }

    public String toString() {
        String d = m_dest == null ? "" : "," + m_dest;

        // Domain 0 gives "QueueSender[id,dest]" and domain 1 gives "TopicPublisher[...]". The
        // unified domain 2 gives "MessageProducer[id]" when there is no fixed destination, since
        // the suffix is then empty.
        return (m_domain == 0 ? "QueueSender" : m_domain == 1 ? "TopicPublisher" : "MessageProducer")
                + "[" + getID() + d + "]";
    }

    // JMS methods
    public final synchronized int getDeliveryMode() throws JMSException {
        lock("getDeliveryMode");

        try {
            return m_deliveryMode;
        } finally {
            unlock();
        }
    }

    public final synchronized Destination getDestination() throws JMSException {
        lock("getDestination");

        try {
            return m_dest;
        } finally {
            unlock();
        }
    }

    public final synchronized boolean getDisableMessageID() throws JMSException {
        lock("getDisableMessageID");

        try {
            return m_noMsgID;
        } finally {
            unlock();
        }
    }

    public final synchronized boolean getDisableMessageTimestamp() throws JMSException {
        lock("getDisableMessageTimestamp");

        try {
            return m_noTimestamp;
        } finally {
            unlock();
        }
    }

    public final synchronized int getPriority() throws JMSException {
        lock("getPriority");

        try {
            return m_priority;
        } finally {
            unlock();
        }
    }

    public final synchronized long getTimeToLive() throws JMSException {
        lock("getTimeToLive");

        try {
            return m_ttl;
        } finally {
            unlock();
        }
    }

    /**
     * Uses the producer's current defaults, read under the same monitor that guards their setters.
     */
    public final synchronized void send(Message msg) throws JMSException {
        // false selects the fixed destination m_dest, so this overload fails when the producer was
        // created without one.
        send(false, m_dest, msg, m_deliveryMode, m_priority, m_ttl);
    }

    public final synchronized void send(Message msg, int deliveryMode, int priority, long ttl)
            throws JMSException {
        send(false, m_dest, msg, deliveryMode, priority, ttl);
    }

    /**
     * true selects the explicit destination, which the private send accepts only when the producer
     * has no fixed destination.
     */
    public final synchronized void send(Destination dest, Message msg) throws JMSException {
        send(true, dest, msg, m_deliveryMode, m_priority, m_ttl);
    }

    public final synchronized void send(Destination dest, Message msg, int deliveryMode,
            int priority, long ttl) throws JMSException {
        send(true, dest, msg, deliveryMode, priority, ttl);
    }

    public final synchronized void setDeliveryMode(int deliveryMode) throws JMSException {
        lock("setDeliveryMode");

        try {
            // The check runs before the assignment and before the new value is recorded with
            // state.
            checkDeliveryMode(deliveryMode);

            m_deliveryMode = deliveryMode;

            state("deliveryMode", JMSUtils.ppDelMode(m_deliveryMode));
        } finally {
            unlock();
        }
    }

    public final synchronized void setDisableMessageID(boolean noMsgID) throws JMSException {
        lock("setDiableMessageID");

        try {
            m_noMsgID = noMsgID;

            state("disableMessageID", "" + m_noMsgID);
        } finally {
            unlock();
        }
    }

    public final synchronized void setDisableMessageTimestamp(boolean noTimestamp)
            throws JMSException {
        lock("setDisableMessageTimestamp");

        try {
            m_noTimestamp = noTimestamp;

            state("disableMessageTimestamp", "" + m_noTimestamp);
        } finally {
            unlock();
        }
    }

    public final synchronized void setPriority(int priority) throws JMSException {
        lock("setPriority");

        try {
            checkPriority(priority);

            m_priority = priority;

            state("priority", m_priority);
        } finally {
            unlock();
        }
    }

    public final synchronized void setTimeToLive(long ttl) throws JMSException {
        lock("setTimeToLive");

        try {
            checkTtl(ttl);

            m_ttl = ttl;

            state("timeToLive", "" + m_ttl);
        } finally {
            unlock();
        }
    }

    // JMSDomain methods
    public final boolean isXA() {
        // A producer is XA exactly when the session it was created on is XA; the producer itself
        // holds no flag for this.
        return m_sess.isXA();
    }

    public final int getDomain() {
        return m_domain;
    }

    /**
     * Only 1 and 2 are accepted, the javax.jms DeliveryMode NON_PERSISTENT and PERSISTENT values.
     */
    private void checkDeliveryMode(int deliveryMode) throws JMSException {
        if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.INVALID_DELIVERY, this, new Integer(deliveryMode)));
        }
    }

    /**
     * Valid range is 0 to 9, the same as MIN_PRIORITY and MAX_PRIORITY.
     */
    private void checkPriority(int priority) throws JMSException {
        // Bounds are inclusive: 0 and 9 pass, -1 and 10 do not.
        if (priority < MIN_PRIORITY || priority > MAX_PRIORITY) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.INVALID_PRIORITY, this, new Integer(priority)));
        }
    }

    /**
     * In JMS, 0 means the message never expires; negative values are rejected.
     */
    private void checkTtl(long ttl) throws JMSException {
        if (ttl < 0L) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.INVALID_TTL, this, new Long(ttl)));
        }
    }

    /**
     * With explicitDest the producer must have no fixed destination and dest must be non-null.
     * Without it, the producer's own destination is required. Destination is checked first, then
     * mode, priority and ttl, and finally the message.
     */
    private void send(boolean explicitDest, Destination dest, Message msg, int deliveryMode,
            int priority, long ttl) throws JMSException {
        lock("send");

        try {
            if (explicitDest) {
                // A producer with a fixed destination cannot send elsewhere, even to the same
                // destination. This is a runtime exception, not a JMSException.
                if (m_dest != null) {
                    throw new UnsupportedOperationException(ErrorCodes.getMessage(ErrorCodes.HAS_DEFAULT_DESTINATION, this, dest));
                }

                if (dest == null) {
                    throw new InvalidDestinationException(ErrorCodes.getMessage(ErrorCodes.NO_DEFAULT_DESTINATION, this));
                }

                // An explicit destination gets the same check the constructor applies to a fixed
                // one.
                DorbevelDestination.checkDestination(dest);
            } else if (m_dest == null) {
                throw new UnsupportedOperationException(ErrorCodes.getMessage(ErrorCodes.NO_DEFAULT_DESTINATION, this));
            }

            checkDeliveryMode(deliveryMode);
            checkPriority(priority);
            checkTtl(ttl);

            // The null check on the message comes after all argument checks, so a bad priority is
            // reported even when the message is also null.
            if (msg == null) {
                throw new MessageFormatException(ErrorCodes.getMessage(ErrorCodes.NULL_MESSAGE, this));
            }

            // The disable flags are read here under the producer's monitor, so a concurrent setter
            // cannot change them partway through a send. The session uses them to fill the header
            // fields.
            m_sess.send(this, dest, msg, deliveryMode, priority, ttl, m_noMsgID, m_noTimestamp);
        } finally {
            unlock();
        }
    }

    /**
     * These three are fixed at construction; a null m_dest means the producer is unbound and every
     * send must name a destination.
     */
    private final DorbevelSession m_sess;
    private final Destination m_dest;
    private final int m_domain;

    /**
     * Defaults are persistent mode (2), priority 4 and ttl 0 (no expiry), the standard JMS
     * producer defaults.
     */
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private int m_priority = Message.DEFAULT_PRIORITY;
    private long m_ttl = Message.DEFAULT_TIME_TO_LIVE;
    /**
     * false means message IDs and timestamps are produced unless the client turns them off.
     */
    private boolean m_noMsgID = false;
    private boolean m_noTimestamp = false;

    public static final int MIN_PRIORITY = 0;
    public static final int MAX_PRIORITY = 9;
    /**
     * The number of priority levels, 0 through 9.
     */
    public static final int NUM_PRIORITY = 10;
}
