/*
 * Wraps DMS instrumentation in static helpers that address metrics by slash-joined paths, so noun
 * "srv/RequestHandler-3" with state USER becomes "srv/RequestHandler-3/user". When the
 * oc4j.jms.noDms knob is true every helper returns at once, phase start returns 0, and dump and
 * stats give only the knob line. Failures of the DMS calls inside each try are passed to
 * JMSUtils.warn rather than to the caller. The phase start overload returns a token that the
 * caller must hand to the matching end overload with the same noun and phase.
 */
package com.dorbevel.server.jms;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.State;
import oracle.dms.spy.Spy;

/**
 * Wrapping and convenience for DMS instrumentation.
 */
public final class JMSStats
{
  /** no construction */
  private JMSStats() { }

  /**
   * true to turn off DMS
   */
  private final static boolean NO_DMS =
    ((Boolean)Knobs.getKnob("oc4j.jms.noDms")).booleanValue();

  /**
   * Shown in place of a dump, for example "oc4j.jms.noDms=true".
   */
  private final static String NO_STATS =
    "oc4j.jms.noDms=" + NO_DMS;

  /**
   * Each name is used as the last path element under a noun.
   */
  static final String ACK_MODE = "acknowledgeMode";
  static final String ADDR = "address";
  static final String CLIENT_ID = "clientID";
  static final String CONNECTIONS = "connections";
  static final String CONNECTION_ID = "connectionID";
  static final String CONSUMER_NAME = "consumerName";
  static final String DELIVERY_MODE = "deliveryMode";
  static final String DESTINATION = "destination";
  static final String DISABLE_MSGID = "disableMessageID";
  static final String DISABLE_TIME = "disableMessageTimestamp";
  static final String DOMAIN = "domain";
  static final String EX_LISTENER = "exceptionListener";
  static final String HOLE_PAGES = "holePageCount";
  static final String HOST = "host";
  static final String IS_ACTIVE = "isActive";
  static final String IS_LOCAL = "isLocal";
  static final String IS_OPEN = "isOpen";
  static final String IS_XA = "isXA";
  static final String LAST_USED = "lastUsed";
  static final String LOCATIONS = "locations";
  static final String MAX_MESSAGES = "maxMessages";
  static final String MESSAGE_COUNT = "messageCount";
  static final String MESSAGE_DEQUEUED = "messageDequeued";
  static final String MESSAGE_DISCARDED = "messageDiscarded";
  static final String MESSAGE_ENQUEUED = "messageEnqueued";
  static final String MESSAGE_EXPIRED = "messageExpired";
  static final String MESSAGE_RECOVERED = "messageRecovered";
  static final String MSG_LISTENER = "messageListener";
  static final String NAME = "name";
  static final String NOLOCAL = "noLocal";
  static final String PAGED_IN = "messagePagedIn";
  static final String PAGED_OUT = "messagePagedOut";
  static final String PENDING_MESSAGE_COUNT = "pendingMessageCount";
  static final String PERSISTENCE_FILE = "persistenceFile";
  static final String PORT = "port";
  static final String PRIORITY = "priority";
  static final String REQUEST_HANDLERS = "requestHandlers";
  static final String SELECTOR = "selector";
  static final String SESS_LISTENER = "sessionListener";
  static final String START_TIME = "startTime";
  static final String STORE_SIZE = "storeSize";
  static final String TASK_MANAGER_INTERVAL = "taskManagerInterval";
  static final String TOTAL_MESSAGES = "totalMessages";
  static final String TRANSACTED = "transacted";
  static final String TTL = "timeToLive";
  static final String TXID = "txid";
  static final String USED_PAGES = "usedPageCount";
  static final String USER = "user";
  static final String XID = "xid";

  /**
   * Dump the stats to standard output.
   */
  public static void dump()
  {
    PrintWriter pw = null;
    try
    {
      // Autoflush makes each println reach standard output at once.
      pw = new PrintWriter(System.out, true);
      if (NO_DMS)
      {
        pw.println(NO_STATS);
      }
      else
      {
        // Spy.dump writes the DMS data to the writer.
        Spy.dump(pw, false);
      }
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("dump", ex);
    }
  }

  /**
   * Return a big string containing a stats dump.
   */
  public static String stats()
  {
    // Returns the knob line without touching DMS.
    if (NO_DMS)  {  return (NO_STATS);  }

    StringWriter sw = null;
    PrintWriter pw = null;
    // Stays empty if the dump fails.
    String ret = "";

    try
    {
      sw = new StringWriter();
      pw = new PrintWriter(sw, true);
      Spy.dump(pw, false);
      pw.flush();
      sw.flush();
      ret = sw.toString();
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("stats", ex);
    }
    finally
    {
      // Closed in finally so a failed dump still releases the writers.
      JMSUtils.closeIt(pw);
      JMSUtils.closeIt(sw);
    }

    return (ret);
  }

  // -- begin package --

  /**
   * Create a DMS noun path.
   */
  static void noun(final String noun, final String type)
  {
    if (NO_DMS)  {  return;  }
    try
    {
      // Must run before any state, event or phase is recorded under this noun.
      Noun.create(noun, type);
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("noun", ex);
    }
  }

  /**
   * Start phase at a path
   */
  static long phase(final String noun, final String phase)
  {
    if (NO_DMS)  {  return (0);  }
    // JMSUtils.enter runs before the try, so it happens even if the DMS calls fail.
    JMSUtils.enter(path(noun, phase));

    long tok = 0;
    try
    {
      final PhaseEvent e =
        PhaseEvent.create(path(noun, phase), "");
      e.deriveMetric(0x1FF);
      // This token must reach the end overload; with DMS off the caller gets 0.
      tok = e.start();
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("phaseStart", ex);
    }

    return (tok);
  }

  /**
   * End phase at a path
   */
  static void phase(final String noun, final String phase, final long tok)
  {
    if (NO_DMS)  {  return;  }
    // Mirrors the enter call made when the phase started.
    JMSUtils.exit(path(noun, phase));
    try
    {
      final PhaseEvent e =
        PhaseEvent.create(path(noun, phase), "");
      if (e != null)	e.stop(tok);
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("phaseStop", ex);
    }
  }

  /**
   * Set event for a noun
   */
  static void event(final String noun, final String event)
  {
    if (NO_DMS)  {  return;  }
    try
    {
      final Event e = Event.create(path(noun, event), "");
      e.deriveMetric(0x1FF);
      e.occurred();
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("event", ex);
    }
  }

  /**
   * Set state for a noun from a boolean.
   */
  static void state(final String noun, final String state, final boolean val)
  {
    // The boolean is stored as text, "true" or "false".
    JMSStats.state(noun, state, "" + val);
  }

  /**
   * Set state for a noun.
   */
  static void state(final String noun, final String state, final String val)
  {
    if (NO_DMS)  {  return;  }
    try
    {
      // The state is created with val as its initial value and then updated to it.
      final State s = State.create(path(noun, state), "", "", val);
      s.update(val);
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("state", ex);
    }
  }

  /**
   * Set state for a noun.
   */
  static void state(final String noun, final String state, final int val)
  {
    if (NO_DMS)  {  return;  }
    try
    {
      final State s = State.create(path(noun, state), "", "", val);
      s.update(val);
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("state", ex);
    }
  }

  /**
   * Destroy a noun
   */
  static void close(final String noun)
  {
    if (NO_DMS)  {  return;  }
    try
    {
      // Creating the noun with an empty type gives a handle to destroy; the null check guards it.
      final Noun n = Noun.create(noun, "");
      if (n != null)  n.destroy();
    }
    catch (Throwable ex)
    {
      JMSUtils.warn("close(" + noun + ")", ex);
    }
  }

  /**
   * Convert 2 path elements to full path string.
   */
  private static String path(final String n, final String s)
  {
    // For "srv" and "port" this gives "srv/port".
    return (n + "/" + s);
  }
}
