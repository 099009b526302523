/*
 * Hands HTTP-tunnelled network connections to the RMI server of the application stored under the
 * "orion.application" servlet context attribute; init finds that server once, and both connect
 * forms pass each connection to it.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.Application;
import com.dorbevel.server.http.HttpTunnelServlet;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

public class RMIHttpTunnelServlet extends HttpTunnelServlet {
  private RMIServer server;

  public void init() {
    Application application = (Application) getServletContext().getAttribute("orion.application");
    server = application.getServer().getRMIServer();
  }

  protected void connect(NetworkConnection connection) throws IOException {
    // With no session, the connection is handed over as not secure.
    connect(connection, null, false);
  }

  protected void connect(NetworkConnection connection, HttpSession hsession, boolean secure) throws IOException {
    try {
      server.connect(connection, false, hsession, secure);
    } catch (NamingException e) {
      // A NamingException becomes an IOException, the one checked exception connect declares.
      throw new IOException("Authentication error: " + e.getMessage());
    }
  }
}
