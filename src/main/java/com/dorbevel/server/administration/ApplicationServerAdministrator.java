package com.dorbevel.server.administration;

import com.dorbevel.server.jms.administration.JMSServerAdministrator;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The server's administration, bound at java:comp/ServerAdministrator for the admin console.
 * A deployment returns the deployer's values: "output" holds its messages.
 */
public interface ApplicationServerAdministrator
  extends Remote
{
  public String getVersion()
    throws RemoteException;

  /**
   * Deploys the EAR at a path of the server's machine.
   */
  public Map deploy( String path, String deploymentName, Map options )
    throws Exception;

  /**
   * Deploys the EAR uploaded under that id.
   */
  public Map deploy( Integer uploadId, String deploymentName, Map options )
    throws Exception;

  public Map deployConnector( String path, String deploymentName, Map options )
    throws Exception;

  public Map deployConnector( Integer uploadId, String deploymentName, Map options )
    throws Exception;

  public Integer beginUpload( String fileName )
    throws IOException;

  public void upload( Integer uploadId, byte[] data )
    throws IOException;

  public void endUpload( Integer uploadId )
    throws IOException;

  public JMSServerAdministrator getJMSServerAdministrator()
    throws RemoteException;

  /**
   * startTime and uptime (milliseconds), and the transaction counts transactionsInProgress,
   * transactionsHandled, transactionsHandledLastHour and transactionsHandledLastMinute.
   */
  public Map getStatistics()
    throws RemoteException;
}
