package com.dorbevel.util;

/**
 * Base of objects that are kept in chains of their own kind, such as the server's EJB objects.
 */
public abstract class Link
{
}
