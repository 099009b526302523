package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Written in place of the bean's environment context (java:comp/env); the reading end gives the
 * environment of its home back.
 */
public class LocalContextHolder
  implements Serializable
{
}
