package oracle.oc4j.admin.internal;

import com.dorbevel.server.ApplicationServer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the undeployers: reports the start, the end or the failure of the undeployment through
 * notifications (type "undeploy.&lt;name&gt;") around the work the subclass does. An undeployment
 * runs inside the deployment that replaces an application, too, so it does not enter the server's
 * deployment area itself; the undeployers lock the deployment mutex instead.
 */
public abstract class UnDeployerBase
  extends Notifier
  implements UnDeployerIF
{
  protected ApplicationServer _appServer;
  protected String _deploymentName;

  private final boolean _isVerbose;
  private final SimpleDateFormat _dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSz" );

  public UnDeployerBase( ApplicationServer appServer, String deploymentName )
  {
    _appServer = appServer;
    _deploymentName = deploymentName;
    _isVerbose = appServer.getVerbosityLevel() >= 3;
  }

  public void execute()
    throws DeployerException
  {
    sendNotification( getNotificationSource() + " for " + _deploymentName + " STARTS [ " + getDate() + " ]" );
    try
    {
      doUndeploy();
    }
    catch ( DeployerException e )
    {
      reportError( getNotificationSource() + " for " + _deploymentName + " FAILED: " + e.getMessage() + " [ " + getDate() + " ] ", e );
      throw e;
    }
    reportStateChange( getNotificationSource() + " for " + _deploymentName + " COMPLETES [ " + getDate() + " ] ", 100 );
  }

  protected abstract void doUndeploy()
    throws DeployerException;

  protected String getNotificationType()
  {
    return "undeploy." + _deploymentName;
  }

  protected boolean isVerbose()
  {
    return _isVerbose;
  }

  private String getDate()
  {
    return _dateFormat.format( new Date() );
  }
}
