package com.dorbevel.util;

/**
 * Takes the errors met while an application is loaded on demand, for a caller that wants to hear
 * of them rather than have the load fail.
 */
public interface ErrorHandler
{
}
