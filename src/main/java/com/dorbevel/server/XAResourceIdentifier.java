package com.dorbevel.server;

/**
 * Names the resource manager behind an enlisted XAResource, so that an external transaction
 * manager can find it again for recovery.
 */
public interface XAResourceIdentifier
{
}
