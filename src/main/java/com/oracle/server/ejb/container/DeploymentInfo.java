/*
 * Pairs an entity descriptor with a persistence manager that is created reflectively from the
 * class name the descriptor gives. The constructor builds the manager at once, so a failure to
 * load or create it stops construction with InstantiationException. The setters later replace
 * either object independently of the other.
 */
package com.oracle.server.ejb.container;

import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;
import com.oracle.server.ejb.persistence.pm.PersistenceManager;

public class DeploymentInfo {

  private ContainerEntityDescriptor ed;
  private PersistenceManager pm;

  public DeploymentInfo (ContainerEntityDescriptor ed) throws InstantiationException {
    // Must be assigned before createPM, which reads the PM class name from ed.
    this.ed = ed;
    createPM();
  }

  /**
   * Only replaces the descriptor; the existing persistence manager is kept and not rebuilt.
   */
  public void setEntityDescriptor (ContainerEntityDescriptor ed) {
    this.ed = ed;
  }

  public void setPM(PersistenceManager pm) {
    this.pm = pm;
  }

  public ContainerEntityDescriptor getEntityDescriptor () {
    return ed;
  }

  public PersistenceManager getPM() {
    return pm;
  }
  /**
   * Loading, access and cast failures are each printed and rethrown as InstantiationException. An
   * InstantiationException from newInstance itself propagates unchanged.
   */
  private void createPM() throws InstantiationException {
    try {
      Class clazz = Class.forName(ed.getPMClassName());
      pm = (PersistenceManager) clazz.newInstance();
    } catch(ClassNotFoundException e) {
      System.out.println("PM class not found " + e.getMessage());
      throw new InstantiationException("PM class not found " + e.getMessage());
    } catch(IllegalAccessException e) {
      System.out.println("Illegal access instantiating the PM class " + e.getMessage());
      throw new InstantiationException("Illegal access instantiating the PM class " + e.getMessage());
    } catch(ClassCastException e) {
      System.out.println("The PM class doesn't implement PersistenceManager interface: " + e.getMessage());
      throw new InstantiationException("The PM class doesn't implement PersistenceManager interface: " + e.getMessage());
    }
  }
}
