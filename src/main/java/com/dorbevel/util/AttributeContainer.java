package com.dorbevel.util;

import java.util.Map;

/**
 * Something that carries named attributes, such as the server (its "threadpool") or its
 * configuration, handed to server extensions.
 */
public interface AttributeContainer
{
  public Map getAttributes();
}
