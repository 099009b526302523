/*
 * Runs a watchdog loop that polls the task manager every five seconds while the server is alive.
 * When the start time of a task that has not yet returned is older than the timeout, it builds a
 * diagnostic message from the stuck thread's state. It then interrupts that thread and writes the
 * message to standard error and the server log.
 */
package com.dorbevel.server;

import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.Task;
import com.dorbevel.util.TaskManager;

import javax.naming.NamingException;

public class EventThreadChecker implements Runnable
{
  private ApplicationServer server;
  private TaskManager   taskManager;
  /**
   * Milliseconds a task may run without returning before it counts as stuck: 120000 ms is two
   * minutes.
   */
  private long timeout = 120000L;

  private boolean debug = SystemUtils.getSystemBoolean("thread.monitor.debug", false);

  public EventThreadChecker(ApplicationServer server, TaskManager taskManager) {
    this.server = server;
    this.taskManager = taskManager;
  }

  public void run() {
    if (debug)
      System.out.println("Resource thread monitor launched...");

    // The cast requires the checker to run on an ApplicationServerThread; any other thread type
    // throws ClassCastException before the loop starts.
    ApplicationServerThread ethread = (ApplicationServerThread) Thread.currentThread();
    ethread.setName("Resource Thread Checker");

    while (server.isAlive()) {

      Task currentlyRunning = taskManager.getCurrentlyRunningTask();
      System.out.println("Checking up on event thread: " + (currentlyRunning == null ? "<none>" : currentlyRunning.runnable + ""));

      long lastReturned     = taskManager.getLastKnownNotHavingReturned();

      if (debug && lastReturned != 0)
        System.out.println("Resource thread has been operating in " + (System.currentTimeMillis() - lastReturned) + " milli seconds");

      // Zero means no task is outstanding. With lastReturned 1000 and a current time of 121001,
      // 121000 < 121001, so the task is reported. While the timestamp stays unchanged, every
      // five-second pass reports and interrupts again.
      if (lastReturned != 0 && lastReturned + timeout < System.currentTimeMillis()) {
        String message = "WARNING: A critical thread seems to be stuck. This happens if user code hogs an important resource and then goes into an infinite loop or similar.\n";

        Task task = taskManager.getCurrentlyRunningTask();
        if (task != null)
          message += "The task that is stuck is: " + (task.runnable == null ? "<unknown>" : task.runnable.toString());

        ApplicationServerThread thread = (ApplicationServerThread) taskManager.getThread();

        if (thread.state.waitingForResource != null || thread.state.waitingForState != null) {
          message += thread.state.getChainMessage() + "\n";
        }
        try {
          if (thread.state.contextContainer != null)
            message += "The context of the action is '" + thread.state.contextContainer + "' in application '" + thread.state.contextContainer.getApplication().getName() + "'";
        } catch (NamingException ignored) {
        }

        message += "Attempting to interrupt thread\n";
        message += "Advice: If a debug environment is accessible (JDB or an IDE debugger or similar) then it is often useful to reproduce the problem inside that environment. The name of the thread to look for is: '" + thread.getName() + "'\n";

        // Interrupting wakes blocking calls such as sleep or wait; code that loops without
        // checking the flag keeps running.
        thread.interrupt();

        System.err.println(message);
        server.log(message);
      }

      try {
        // An interrupt of the checker itself during the sleep ends monitoring, even though the
        // server is still alive.
        Thread.sleep(5000);
      } catch (InterruptedException ex) {
        break;
      }
    }
  }
}
