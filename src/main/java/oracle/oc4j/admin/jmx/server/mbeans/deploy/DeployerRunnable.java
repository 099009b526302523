/*
 * Runs one deploy or undeploy worker on its thread; the constructor used decides which through
 * _isUndeploy. The deploy constructor also gives the redeploy flag that execute receives. A
 * DeployerException from execute is swallowed, so the thread ends quietly; other exceptions leave
 * run.
 */
package oracle.oc4j.admin.jmx.server.mbeans.deploy;

import oracle.oc4j.admin.internal.DeployerException;
import oracle.oc4j.admin.internal.DeployerIF;
import oracle.oc4j.admin.internal.UnDeployerIF;

public class DeployerRunnable implements Runnable {

  private DeployerIF _deployer;
  private UnDeployerIF _undeployer;
  private boolean _isUndeploy;
  private boolean _isRedeploy;

  public DeployerRunnable(DeployerIF deployer, boolean isRedeploy) {
    _isUndeploy = false;
    _deployer = deployer;
    _isRedeploy = isRedeploy;
  }

  public DeployerRunnable(UnDeployerIF undeployer) {
    _isUndeploy = true;
    _undeployer = undeployer;
  }

  public void run() {
    try {
      if (_isUndeploy) {
        _undeployer.execute();
      } else {
        _deployer.execute(_isRedeploy);
      }
    } catch (DeployerException de) {
      // failures are ignored here
    }
  }
}
