package com.dorbevel.server;

import com.dorbevel.util.AttributeContainer;

/**
 * A server extension: the internal settings name its class (a server-extension-provider entry),
 * and the server calls its hooks with the server's configuration, whose "SEPS" attribute maps each
 * provider's name to its settings, and with the server itself, whose "threadpool" attribute is its
 * thread pool. A hook does nothing unless the extension overrides it.
 */
public abstract class AbstractServerExtensionProvider
{
  /**
   * Before the server starts its applications.
   */
  public void preInitApplicationServer( AttributeContainer config, AttributeContainer server )
  {
  }

  /**
   * Once the server and its applications have started.
   */
  public void postInitApplicationServer( AttributeContainer config, AttributeContainer server )
  {
  }

  /**
   * Once the server has stopped.
   */
  public void postDestroyApplicationServer( AttributeContainer config, AttributeContainer server )
  {
  }
}
