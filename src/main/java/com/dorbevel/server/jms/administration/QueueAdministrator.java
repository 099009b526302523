package com.dorbevel.server.jms.administration;

/**
 * The administration of one queue of the JMS server.
 */
public interface QueueAdministrator
{
}
