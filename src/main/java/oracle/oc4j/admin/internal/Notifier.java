package oracle.oc4j.admin.internal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.management.Notification;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.deploy.NotificationUserData;

/**
 *  This is an abstract class that segregates out the notification logic from the deployer specific
 *  implementations.
 *
 */

public abstract class Notifier {
  /**
   *  adds a new <code>DeployerNotificationHandlerIF</code> to the current notification handlers for this
   *  deploy-operation.
   *
   * @param  handler    the DeployerNotificationHandlerIF to be added.
   */
  public void addNotificationHandler(final DeployerNotificationHandlerIF handler) {
    if (handler == null) {
      throw new IllegalArgumentException("addNotificationHandler(), handler is null");
    }
    // The handler list is created on first registration; until then notifications only go to the
    // output buffer.
    if (_notificationHandlers == null) {
      _notificationHandlers = new Vector();
    }
    _notificationHandlers.add(handler);
  }


  /**
   *  A utility method that builds a notification given a message and sends it off.  The previously
   *  registered <code>DeployerNotificationHandlerIF</code>'s will be called for every notification sent.
   *
   * @param  msg the String message to be sent
   */
  protected void sendNotification(final String msg) {
    // Plain messages carry no user data and always use sequence number 0.
    final Notification notification = new Notification(getNotificationType(), "Internal Deployer", 0, msg);
    sendNotification(notification);
  }


  protected void addReturnValue(final String key, final Object value) {
    _returnValues.put(key, value);
  }


  protected Map getReturnValues() {
    return _returnValues;
  }


  protected void addOutput() {
    // Everything sent through sendNotification() so far is returned under the "output" key.
    addReturnValue("output", _bufferOut.toString());
  }


  /**
   *  the type of notifications to be broadcast. This type will allow JMX clients filter the
   *  notifications they want to receive.
   *
   * @return    a String containing the type of notifications the be broadcast.
   */
  protected abstract String getNotificationType();


  /**
   *  the source of notification - the tool triggering the notifications.
   *
   * @return    a String containing the source of notifications.
   */
  protected abstract Object getNotificationSource();


  /**
   *  ObjectName of the module target. This information is also contained in every notification so that the
   *  JMX client is able to update its GUI appropriately.
   *
   * @return    a ObjectName of the deployment module.
   */
  protected abstract ObjectName getTargetObjectName();


  /**
   *  obtain whether this is a verbose notification container.
   *
   * @return    true if it is verbose, false otherwise.
   */
  protected abstract boolean isVerbose();


  /**
   *  Send the notification to all of the registered handlers.  All behavior that sends notifications will
   *  ultimately just call this method.
   *
   * @param  notification the Notification to broadcast
   */
  protected void sendNotification(final Notification notification) {
    // Every message is buffered for addOutput(), even when there are no handlers and verbosity is
    // off.
    final String msg = "Notification ==> " + notification.getMessage();
    if (isVerbose()) {
      System.out.println(msg);
    }
    _bufferStream.println(msg);
    if (_notificationHandlers == null) {
      return;
    }
    final Enumeration enumeration = _notificationHandlers.elements();
    while (enumeration.hasMoreElements()) {
      final DeployerNotificationHandlerIF handler = (DeployerNotificationHandlerIF) enumeration.nextElement();
      // A handler that throws stops delivery to the handlers after it, and the exception reaches
      // the caller.
      handler.sendNotification(notification);
    }
  }


  /**
   *  Send the notification to all of the registered handlers and information the state of the running
   *  instance has changed
   *
   * @param  msg the message to send as text.
   * @param  state progress of a certain opreator
   */
  protected void reportStateChange(final String msg, final int state) {
    // Any failure is caught and printed, so a reporting problem never aborts the deployment. A
    // state of 100 marks completion or cancellation.
    try {
      final Notification notification = new Notification(getNotificationType(),
          getNotificationSource(), 0, msg);
      final ObjectName name = getTargetObjectName();
      final NotificationUserData userData = new NotificationUserData(name, state);
      notification.setUserData(userData);

      sendNotification(notification);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Like reportStateChange(), except the user data carries the error instead of a progress value;
   * failures are only logged.
   */
  protected void reportError(final String msg, final Throwable t) {
    try {
      final Notification notification = new Notification(getNotificationType(),
          getNotificationSource(), 0, msg);
      final ObjectName name = getTargetObjectName();
      final NotificationUserData userData = new NotificationUserData(name, t);
      notification.setUserData(userData);

      sendNotification(notification);
    } catch (Exception e) {
      System.err.println("WARNING: unable to report error (" + msg + "): " + e.getMessage());
    }
  }

  private Vector _notificationHandlers;
  private Map _returnValues = new HashMap();
  private ByteArrayOutputStream _bufferOut = new ByteArrayOutputStream();
  /**
   * Auto-flush is on so that _bufferOut.toString() sees every line printed so far.
   */
  private PrintStream _bufferStream = new PrintStream(_bufferOut, true);
}
