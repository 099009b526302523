package com.dorbevel.server.ejb;

/**
 * Marks the homes whose wrappers are made per primary key (the database entity homes).
 */
public interface DummyRemote
{
}
