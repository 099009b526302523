package com.dorbevel.client.orion;

/**
 * The commands of the admin console, as given after the URL, user and password.
 */
public interface AdminCommandConstants
{
  public static final String VERSION = "-version";
  public static final String DEPLOY = "-deploy";
  public static final String DEPLOY_CONNECTOR = "-deployconnector";
  public static final String JMS = "-jms";
}
