package com.dorbevel.server.http.administration;

import java.util.Map;

/**
 * Administration of one web site.
 */
public interface HttpSiteAdministrator
{
  /**
   * The site's settings by name: "name", "display-name", "host", "port" (Integer), "secure" and
   * "ajp" (Boolean), "virtual-hosts", and "web-apps" (a list of "application/name at root").
   */
  public Map getConfigurationInfo();
}
