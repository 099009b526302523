package com.dorbevel.server.jms.administration;

import java.io.Serializable;
import java.util.Date;

/**
 * A client connected to the JMS server over the socket: its host, its user, the kind of
 * connection, when it connected and for how many milliseconds.
 */
public class JMSConnectionInfo
  implements Serializable
{
  private final String host;
  private final String user;
  private final String type;
  private final long started;
  private final long uptime;

  public JMSConnectionInfo( String host, String user, String type, long started, long uptime )
  {
    this.host = host;
    this.user = user;
    this.type = type;
    this.started = started;
    this.uptime = uptime;
  }

  public String toString()
  {
    return host + " " + user + " " + type + " since " + new Date( started ) + " (" + uptime / 1000 + " s)";
  }

  static final long serialVersionUID = 1L;
}
