package com.dorbevel.server.administration;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.server.jms.administration.DefaultJMSServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import oracle.oc4j.admin.internal.DeployerFactory;
import oracle.oc4j.admin.internal.InternalUploader;
import oracle.oc4j.admin.internal.UploaderStateKeeper;
import oracle.oc4j.admin.jmx.shared.util.DataSink;
import oracle.oc4j.admin.management.shared.SharedModuleType;

/**
 * The administration of a running server, as the admin console reaches it (bound at
 * java:comp/ServerAdministrator). A deployment runs at once, through the deployer of its kind, and
 * returns the deployer's values; an archive the console uploaded is found by the upload id.
 */
public class DefaultApplicationServerAdministrator
  implements ApplicationServerAdministrator
{
  /**
   * Held by the deployers and undeployers of applications for the whole of their work, so that
   * one application is installed or removed at a time.
   */
  public static final Object iASDeploymentTransactionMutex_ = new Object();

  static final String VERSION = "10.1.2.0.2";

  private ApplicationServer server;
  private JMSServerAdministrator jmsAdministrator;

  public DefaultApplicationServerAdministrator( ApplicationServer server )
  {
    this.server = server;
  }

  public String getVersion()
  {
    return VERSION + " (build " + ApplicationServer.getBuildNumber() + ")";
  }

  public Map deploy( String path, String deploymentName, Map options )
    throws Exception
  {
    return deploy( new DataSink( path ), deploymentName, options, SharedModuleType.EAR );
  }

  public Map deploy( Integer uploadId, String deploymentName, Map options )
    throws Exception
  {
    return deploy( getUpload( uploadId ), deploymentName, options, SharedModuleType.EAR );
  }

  public Map deployConnector( String path, String deploymentName, Map options )
    throws Exception
  {
    return deploy( new DataSink( path ), deploymentName, options, SharedModuleType.RAR );
  }

  public Map deployConnector( Integer uploadId, String deploymentName, Map options )
    throws Exception
  {
    return deploy( getUpload( uploadId ), deploymentName, options, SharedModuleType.RAR );
  }

  private Map deploy( DataSink sink, String deploymentName, Map options, SharedModuleType type )
    throws Exception
  {
    return DeployerFactory.getInstance( server, sink, deploymentName, type, options ).execute( false );
  }

  /**
   * The archive uploaded under the id, which the deployment removes when it ends.
   */
  private DataSink getUpload( Integer uploadId )
  {
    DataSink sink = new DataSink( ( (File) UploaderStateKeeper.getState( uploadId ) ).getAbsolutePath() );
    sink.setUploadId( uploadId );
    return sink;
  }

  public Integer beginUpload( String fileName )
    throws IOException
  {
    return InternalUploader.beginUpload( fileName );
  }

  public void upload( Integer uploadId, byte[] data )
    throws IOException
  {
    InternalUploader.upload( uploadId, data );
  }

  public void endUpload( Integer uploadId )
    throws IOException
  {
    InternalUploader.endUpload( uploadId );
  }

  public synchronized JMSServerAdministrator getJMSServerAdministrator()
    throws RemoteException
  {
    if ( jmsAdministrator == null )
    {
      JMSServer jmsServer = server.getJMSServer();
      if ( jmsServer == null )
        throw new RemoteException( "The server runs no JMS server" );
      jmsAdministrator = new DefaultJMSServerAdministrator( jmsServer );
    }
    return jmsAdministrator;
  }

  public Map getStatistics()
  {
    Map statistics = new HashMap();
    long now = System.currentTimeMillis();

    statistics.put( "startTime", Long.valueOf( server.getStarted() ) );
    statistics.put( "uptime", Long.valueOf( now - server.getStarted() ) );

    ApplicationServerTransactionManager transactionManager = server.getTransactionManager();
    if ( transactionManager != null )
    {
      transactionManager.updateStatistics( now );
      transactionManager.putTransactionStatistics( statistics );
    }
    return statistics;
  }
}
