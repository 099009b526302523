package com.dorbevel.server.http.administration;

import com.dorbevel.naming.ContextRemote;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Administration of one web application: its servlets, its sessions, its files and its
 * environment.
 */
public interface HttpApplicationAdministrator
{
  /**
   * The ServletDescriptors the application defines itself.
   */
  public List getDefinedServlets();

  public ServletDescriptor getServlet( String name );

  /**
   * Each session's id and user name.
   */
  public String[][] getSessionIDs();

  public HttpSessionRuntimeInfo getSession( String id );

  public void setSessionAttribute( String sessionId, String name, Object value );

  /**
   * Invalidates the sessions of those ids.
   */
  public void invalidateSessions( Collection sessionIds );

  /**
   * The application's files, for a remote client.
   */
  public ContextRemote getFileContext();

  public void setEnvironmentEntry( String name, Object value )
    throws InstantiationException, IOException;
}
