/*
 * Adapts an HttpApplication and its HttpApplicationConfig to the administrator interface. Servlet
 * and file-context queries are answered from the configuration, session queries and changes go to
 * the application, and environment entries are updated through both. The application may be null,
 * as DefaultHttpServerAdministrator passes for the default application; the two session reads then
 * return an empty array or null.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.naming.ContextRemote;
import com.dorbevel.naming.DefaultContextRemote;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.http.HttpApplication;
import com.dorbevel.server.http.HttpApplicationConfig;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

public class DefaultHttpApplicationAdministrator implements HttpApplicationAdministrator {
  protected HttpApplication application;
  protected HttpApplicationConfig config;

  public DefaultHttpApplicationAdministrator(HttpApplication application, HttpApplicationConfig config) {
    this.application = application;
    this.config = config;
  }

  /**
   * Returns only servlets defined in this configuration itself, not ones a parent configuration
   * contributes.
   */
  public List getDefinedServlets() {
    return this.config.getLocallyDefinedServlets();
  }

  public ServletDescriptor getServlet(String name) {
    return this.config.getServletDescriptor(name, true);
  }

  public String[][] getSessionIDs() {
    // With no application the result is an array with zero rows.
    return this.application == null?new String[0][2]:this.application.getSessionIDs();
  }

  public HttpSessionRuntimeInfo getSession(String id) {
    return this.application == null?null:this.application.getSessionByID(id);
  }

  public void setSessionAttribute(String sessionId, String fullName, Object value) {
      this.application.setSessionAttribute(sessionId, fullName, value);
  }

  public void invalidateSessions(Collection sessions) {
      this.application.invalidateSessions(sessions);
  }

  public ContextRemote getFileContext() {
    // Wraps the configuration's context in a remote view, or returns null when there is no
    // context.
    return this.config.getContext() == null?null:new DefaultContextRemote(this.config.getContext());
  }

  public void setEnvironmentEntry(String name, Object value) throws InstantiationException, IOException {
    try {
      // Passes the entry's current value along with the new one and the application's environment
      // context; the configuration must be a ServerComponent for the cast, and a NamingException
      // becomes an InstantiationException carrying only its message.
      ServerComponent.setEnvironmentEntry((ServerComponent)this.config, name, value, this.config.getEnvironmentEntry(name), this.application.getEnvironmentContext());
    } catch (NamingException e) {
      throw new InstantiationException(e.getMessage());
    }
  }
}
