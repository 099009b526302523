/*
 * Wraps deployment failures as JMXExceptions; the cause-only constructor copies the cause's
 * message, and the other takes its own.
 */
package oracle.oc4j.admin.internal;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

public class DeployerException extends JMXException {
  public DeployerException(final String msg) {
    super(msg);
  }


  public DeployerException(final Throwable t) {
    super(t, t.getMessage());
  }


  public DeployerException(final Throwable t, final String msg) {
    super(t, msg);
  }

}
