package com.dorbevel.server.jms;

/**
 * The messaging domain of a JMS object: 0 for the queue (point-to-point) domain, 1 for the topic
 * (publish/subscribe) domain and 2 for the unified domain of JMS 1.1, where both are allowed.
 */
interface JMSDomain
{
  boolean isXA();

  int getDomain();
}
