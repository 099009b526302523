/*
 * Gives callers one shared object for building JMS connection factories, queues and topics. Each
 * method passes its arguments straight to JMSUtils and returns the object that JMSUtils builds.
 * The class keeps no state and adds no checks of its own. The single instance is created when the
 * class loads and is reached through getInstance, so callers need no setup step first.
 */
package com.norradex.messaging;

import com.dorbevel.server.jms.JMSUtils;

import java.net.InetAddress;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

public final class OrionJMSProvider
{
    /**
     * The private constructor means s_provider is the only instance that can exist.
     */
    private OrionJMSProvider() {}

    /**
     * This field is built once during class initialization, so getInstance never returns null and
     * needs no locking.
     */
    private static OrionJMSProvider s_provider = new OrionJMSProvider();

    public static OrionJMSProvider getInstance()
    {
        return s_provider;
    }

    /**
     * Host, port and credentials reach JMSUtils unchanged, so how null or empty values are handled
     * is decided there.
     */
    public ConnectionFactory createConnectionFactory(InetAddress host,
                                                     int port,
                                                     String username,
                                                     String password)
    {
        return JMSUtils.createConnectionFactory(host, port, username, password);
    }

    /**
     * In the XA variants, the returned factory makes connections that can join distributed
     * transactions through the javax.jms XA interfaces.
     */
    public XAConnectionFactory createXAConnectionFactory(InetAddress host, int port,
                                                         String username, String password)
    {
        return JMSUtils.createXAConnectionFactory(host, port, username, password);
    }

    /**
     * This is the point-to-point form, typed as a queue connection factory.
     */
    public QueueConnectionFactory createQueueConnectionFactory(InetAddress host,
                                                               int port,
                                                               String username,
                                                               String password)
    {
        return JMSUtils.createQueueConnectionFactory(host, port, username, password);
    }

    public XAQueueConnectionFactory createXAQueueConnectionFactory(InetAddress host,
                                                                   int port,
                                                                   String username,
                                                                   String password)
    {
        return JMSUtils.createXAQueueConnectionFactory(host, port, username, password);
    }

    /**
     * This is the publish/subscribe form. Only host, port, username and password are passed on to
     * JMSUtils.
     */
    public TopicConnectionFactory createTopicConnectionFactory(InetAddress host,
                                                               int port,
                                                               int conn,
                                                               String username,
                                                               String password)
    {
        return JMSUtils.createTopicConnectionFactory(host, port, username, password);
    }

    public XATopicConnectionFactory createXATopicConnectionFactory(InetAddress host, int port,
                                                                   int conn,
                                                                   String username, String password)
    {
        return JMSUtils.createXATopicConnectionFactory(host, port, username, password);
    }

    /**
     * This builds a Queue reference from its name alone, without opening any connection.
     */
    public Queue createQueue(String name)
    {
        return JMSUtils.createQueue(name);
    }

    public Topic createTopic(String name)
    {
        return JMSUtils.createTopic(name);
    }
}
