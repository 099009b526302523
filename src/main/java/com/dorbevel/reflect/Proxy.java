package com.dorbevel.reflect;

/**
 * Marks an object that stands in for one held by another server, so that calls on it go there.
 */
public interface Proxy
{
}
