package com.dorbevel.server;

import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.server.http.ServletInstanceInfo;

/**
 * A thread of the server. It carries the ThreadState of the work it runs, so that
 * ThreadState.getCurrentState() needs no lookup.
 */
public class ApplicationServerThread
  extends Thread
{
  private static int counter = 0;

  public ThreadState state = new ThreadState();

  /**
   * The HTTP request this thread serves, and the servlet that serves it, while it does.
   */
  public HttpRequestHandler httpHandler;
  public ServletInstanceInfo servletInfo;
  private int threadNumber;

  public ApplicationServerThread( ThreadGroup group, Runnable runnable, String name )
  {
    super( group, runnable, name );

    synchronized ( ApplicationServerThread.class )
    {
      threadNumber = ++counter;
    }

    state.thread = this;
    state.applicationThread = this;
  }

  /**
   * The number of this thread among the server's threads, counted from 1.
   */
  public int getThreadNumber()
  {
    return threadNumber;
  }
}
