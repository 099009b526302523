package oracle.oc4j.admin.internal;

import com.dorbevel.server.ApplicationServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.util.DataSink;

/**
 *  Base class for all other deployers, keeps track of the state of the deployment operation and reports
 *  its progress through notifications.
 *
 */

public abstract class DeployerBase extends Notifier implements DeployerIF {
  /**
   *  Creates a new deployer handler with the specified parameters.
   *
   * @param  appServer the application server on which the module is to be deployed
   * @param  sink the DataSink from <code>InternalDeploy</code>
   * @param  deploymentName a String representing deployment name of the deployment module
   * @param  extraParams a Map containing additional parameters
   * @see oracle.oc4j.admin.jmx.shared.util.DataSink
   */
  public DeployerBase(final ApplicationServer appServer, final DataSink sink, final String deploymentName,
      final Map extraParams) {
    _appServer = appServer;
    // Verbosity level 3 or higher echoes every notification to standard output.
    _isVerbose = (_appServer.getVerbosityLevel() >= 3);
    // Without an upload id a fresh random id is used; otherwise the upload id becomes the
    // deployment id. addState(id, ...) throws if that id is already registered, so one upload id
    // cannot back two running deployers at once.
    if (sink.getUploadId() == null) {
      _id = DeployerStateKeeper.addState(DeployerStateKeeper.RUNNING);
    } else {
      _id = sink.getUploadId();
      DeployerStateKeeper.addState(_id, DeployerStateKeeper.RUNNING);
    }
    _sink = sink;
    _deploymentName = deploymentName;
    _extraParams = extraParams;
  }


  /**
   *  the unique id of this deployment operation.
   *
   * @return    the Integer of this deployment operation.
   */
  public Integer getId() {
    return _id;
  }


  /**
   * The finally block runs on success and failure: it leaves the deployment area, cleans the sink
   * and drops the state id, so an id is usable only while execute() is running.
   */
  public Map execute(final boolean isReDeploy) throws DeployerException {
    try {
      sendNotification(getNotificationSource() + " for " + _deploymentName + " STARTS [ " + getDate() + " ]");
      _appServer.enterDeploymentArea();
      doDeploy(isReDeploy);
      reportStateChange(getNotificationSource() + " for " + _deploymentName + " COMPLETES [ " + getDate() + " ] ", 100);
      addOutput();
      return getReturnValues();
    } catch (DeployerException e) {
      final Integer state = (Integer) DeployerStateKeeper.getState(_id);
      // Identity comparison works because states are always stored as the DeployerStateKeeper
      // constants, never as equal new Integers.
      if (state == DeployerStateKeeper.CANCELLED) {
        reportStateChange(getNotificationSource() + " for " + _deploymentName + " CANCELLED [ " + getDate() + " ] ", 100);
      } else {
        e.printStackTrace();
        reportError(getNotificationSource() + " for " + _deploymentName + " FAILED: " + e.getMessage() + " [ "
            + getDate() + " ] ", e);
      }
      // Rollback runs after the failure is reported and before rethrowing, for cancellations as
      // well as errors.
      undo();
      throw (DeployerException) e.fillInStackTrace();
    } finally {
      _appServer.exitDeploymentArea();
      _sink.clean();
      DeployerStateKeeper.removeState(_id);
    }
  }


  /**
   * Only marks a running operation with CANCEL; the deployer itself is expected to notice the flag
   * and stop.
   */
  public void cancel() throws DeployerException {
    final Integer state = (Integer) DeployerStateKeeper.getState(_id);
    if (state == DeployerStateKeeper.DONE) {
      throw new DeployerException("Operation is already done!");
    }
    if (state == DeployerStateKeeper.CANCEL || state == DeployerStateKeeper.CANCELLED) {
      throw new DeployerException("Operation is already cancelled!");
    }
    if (state == DeployerStateKeeper.RUNNING) {
      DeployerStateKeeper.setState(_id, DeployerStateKeeper.CANCEL);
    }
  }


  protected String getNotificationType() {
    return "deploy." + _deploymentName;
  }


  protected boolean isVerbose() {
    return _isVerbose;
  }


  protected abstract Object getNotificationSource();


  protected abstract ObjectName getTargetObjectName();


  protected abstract void doDeploy(boolean isReDeploy) throws DeployerException;


  protected abstract void undo();


  /**
   * Returns null when there is no parameter map or no value for the key; values that are not
   * Strings come back through toString().
   */
  protected String getParam(final String key) {
    if (_extraParams == null) {
      return null;
    }

    final Object val = _extraParams.get(key);
    if (val == null) {
      return null;
    }

    if (val instanceof String) {
      return (String) val;
    } else {
      return val.toString();
    }
  }


  private String getDate() {
    return _dateFormat.format(new Date());
  }


  protected ApplicationServer _appServer;
  protected Integer _id;
  protected DataSink _sink;
  protected String _deploymentName;
  protected Map _extraParams;

  /**
   * SimpleDateFormat is not thread-safe, so each deployer keeps its own instance.
   */
  private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");

  private boolean _isVerbose;
}
