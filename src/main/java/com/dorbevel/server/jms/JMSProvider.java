package com.dorbevel.server.jms;

import com.dorbevel.security.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

public final class JMSProvider implements JMSCommands {
  public JMSProvider(JMSServer server) {
    m_server = server;
    if (m_server == null) {
      // Standalone: periodically expire messages on a daemon thread
      final JMSProvider me = this;
      // This loop never ends. The daemon flag lets the JVM exit without stopping it.
      Thread thr = new Thread(new Runnable() {
        public void run() {
          for (;;) {
            JMSUtils.sleep(JMSServer.EXPIRATION_INTERVAL);
            // expireMessages holds the provider lock only while copying the destination list, so
            // expiring does not block other calls.
            me.expireMessages();
            Thread.yield();
          }
        }
      });
      thr.setDaemon(true);
      thr.start();
    }
  }

  public String toString() {
    return ((m_server == null) ? "JMSProvider[(standalone)]" :
            m_server.toString());
  }

  /**
   * Associate a clientID with a connID.  There can be more than one
   * connection for a clientID, but not vice-versa.
   */
  public synchronized void registerConnection(String clientID,
                                              String connID,
                                              String user)
      throws JMSException {
    long tok = startPhase("registerConnection");
    try {
      JMSUtils.checkNull("registerConnection", "connectionID", connID);
      // clientID is folded before use, so every later map lookup uses the folded form.
      clientID = JMSUtils.fold(clientID);

      // Create new client if necessary, and pull set of connections
      if (!m_clntConn.containsKey(clientID)) {
        // The first connection of a client creates its set. closeConnection removes the set again
        // once it is empty.
        m_clntConn.put(clientID, new HashSet());
      }
      Set s = (Set) m_clntConn.get(clientID);

      // Must not reuse client/connID pair
      if (s.contains(connID)) {
        JMSUtils.toJMSException(ErrorCodes.getMessage( //
            ErrorCodes.CONNECTION_EXISTS,
            this, //
            connID, clientID));
      }
      s.add(connID);
      createConnection(clientID, connID);

      if (m_server != null) {
        // Done last, since looking up the user might throw an exception
        m_connUser.put(connID, m_server.getUser(user));
        JMSStats.event(m_server.getDmsName(), "connections");
      }
    } finally {
      stopPhase("registerConnection", tok);
    }
  }

  /**
   * Used for other server ping client
   */
  public synchronized JMSException ping() {
    return null; // everything is peachy
  }

  /**
   * Close broker-side connection resources
   */
  public synchronized void closeConnection() {
    long tok = startPhase("closeConnection");
    try {
      String connID = JMSUtils.getConnectionID();
      closeConnection(JMSUtils.getClientID(), connID);
      // m_connClnt must be removed only after closeConnection(clientID, connID) runs, because that
      // method returns early when connID is absent from m_connClnt. Removing it first would skip
      // closing consumers, rolling back sessions and closing temporaries.
      m_connClnt.remove(connID);
      m_connUser.remove(connID);

      JMSUtils.gc();
    } finally {
      stopPhase("closeConnection", tok);
    }
  }

  /**
   * Retrieve global knobs
   */
  public synchronized String getKnobs()
     throws JMSException {
      // The admin check runs before startPhase, so a refused call is not recorded as a phase.
      checkAdmin("getKnobs");

    long tok = startPhase("getKnobs");
     try {
        return Knobs.makeString();
     } finally {
        stopPhase("getKnobs", tok);
     }
  }

  /**
   * Retrieve performance snapshot
   */
  public synchronized String getStats()
     throws JMSException {
      checkAdmin("getStats");

    long tok = startPhase("getStats");
     try {
        return JMSStats.stats();
     } finally {
        stopPhase("getStats", tok);
     }
  }

  /**
   * Retrieve list of all shared Destinations plus the temporary
   * Destinations of the current connection
   */
  public synchronized List getDestinations(boolean forAPI)
      throws JMSException {
    // API callers may list destinations without the admin check. Other callers need admin rights.
    if (!forAPI) checkAdmin("getDestinations");

    long tok = startPhase("getDestinations");
    try {
      List ret = new ArrayList();
      Iterator iter = null;

      iter = m_dest.entrySet().iterator();
      while (iter.hasNext()) {
        ServerDestination sdest =
            (ServerDestination) ((Map.Entry) iter.next()).getValue();
        ret.add(sdest.getDestination());
      }

      String connID = JMSUtils.getConnectionID();
      // The result holds every shared Destination plus only the current connection's temporaries.
      iter = ((Map) m_connTemp.get(connID)).entrySet().iterator();
      while (iter.hasNext()) {
        ServerDestination sdest =
            (ServerDestination) ((Map.Entry) iter.next()).getValue();
        ret.add(sdest.getDestination());
      }

      return ret;
    } finally {
      stopPhase("getDestinations", tok);
    }
  }

  /**
   * Retrieve list of all current durable consumers
   */
  public synchronized List getDurables()
      throws JMSException {
    checkAdmin("getDurables");

    long tok = startPhase("getDurables");
    try {
      return ConsumerInfo.listDurables();
    } finally {
      stopPhase("getDurables", tok);
    }
  }

  /**
   * Create a temporary Destination
   */
  public synchronized void createTemporary(String dName, boolean isQ,
                                           int domain)
      throws JMSException {
    long tok = startPhase("createTemporary");
    try {
      // Temporary Destinations are kept per connection, apart from the
      // shared map of Destinations.

      String connID = JMSUtils.getConnectionID();
      Map map = (Map) m_connTemp.get(connID); // destination->ServerDestination
      // Temporary names need to be unique only within one connection. Other connections may reuse
      // the same name.
      if (map.containsKey(dName)) {
        JMSUtils.toJMSException(ErrorCodes.getMessage( //
            ErrorCodes.TEMPORARY_EXISTS,
            this, //
            dName, connID));
      }

      try {
        Destination dest;
        map.put(dName, ServerDestination.createDestination( //
            null, //
            (dest = isQ ? (Destination) new DorbevelTemporaryQueue( //
            dName, connID, domain) :
            (Destination) new DorbevelTemporaryTopic(dName,
            connID, domain))));
      } catch (Throwable ex) {
        JMSUtils.toJMSException("createTemporary(" + dName + "," + isQ + ")",
                                ex);
      }
    } finally {
      stopPhase("createTemporary", tok);
    }
  }

  /**
   * Delete a temporary Destination
   */
  public synchronized void deleteTemporary(String dName)
      throws JMSException {
    long tok = startPhase("deleteTemporary");
    try {
      // Temporary Destinations are kept per connection, apart from the
      // shared map of Destinations.
      String connID = JMSUtils.getConnectionID();
      Map map = (Map) m_connTemp.get(connID);
      if (!map.containsKey(dName)) {
        throw new InvalidDestinationException(ErrorCodes.getMessage( //
            ErrorCodes.TEMPORARY_NOT_EXISTS, this, dName, connID));
      }

      ServerDestination sdest = (ServerDestination) map.get(dName);
      // The entry is removed before close, so a temporary whose close fails is still no longer
      // reachable.
      map.remove(dName);
      try {
        sdest.close();
      } catch (Throwable ex) {
        JMSUtils.toJMSException("deleteTemporary", ex);
      }
    } finally {
      stopPhase("deleteTemporary", tok);
    }
  }

  /**
   * Commit all State associated with given sessionID
   */
  public synchronized void commit(String sessionID)
      throws JMSException {
    long tok = startPhase("commit");
    JMSUtils.enter("JMSProvider.commit, sid: " + sessionID);
    try {
      // An unknown session (e.g. already committed) is a no-op
      Map m = findSession(sessionID);
      if (m == null) {
        JMSUtils.trace("JMSProvider.commit, sid: " + sessionID + " No OP");
        return;
      }

      // preCommitTx runs before any destination commits. If a ServerDestination.commit throws, the
      // session stays in its map and postCommitTx is not called for that tx.
      int tx = preCommitTx(sessionID);
      Iterator iter = ((Set) m.get(sessionID)).iterator();
      while (iter.hasNext()) {
        ServerDestination sdest =
            (ServerDestination) iter.next();
        sdest.commit(sessionID);
        JMSUtils.trace("JMSProvider.commit, sid: " + sessionID +
                       " committed dest: " + sdest.toString());
      }
      // The session is dropped only after every destination has committed, so a repeated commit
      // finds nothing and returns as a no-op.
      m.remove(sessionID);
      postCommitTx(sessionID, tx);
    } finally {
      stopPhase("commit", tok);
      JMSUtils.exit("JMSProvider.commit, sid: " + sessionID);
    }
  }

  /**
   * Rollback all State associated with given sessionID
   */
  public synchronized void rollback(String sessionID)
      throws JMSException {
    long tok = startPhase("rollback");
    try {
      // An unknown session (e.g. already rolled back) is a no-op
      Map m = findSession(sessionID);
      if (m == null) {
        return;
      }
      Iterator iter = ((Set) m.get(sessionID)).iterator();
      while (iter.hasNext()) {
        ServerDestination sdest =
            (ServerDestination) iter.next();
        sdest.rollback(sessionID);
      }
      m.remove(sessionID);
      clearTx(sessionID);
    } finally {
      stopPhase("rollback", tok);
    }
  }

  /**
   * Create a consumer, or reopen a closed one with the same clientID and
   * name.  A consumer may be open only once at a time.
   */
  public synchronized int createConsumer(String dName, // may be tmp or already in our map
                                         String name, // aka subscriberID
                                         String selector,
                                         boolean noLocal)
      throws JMSException {
    long tok = startPhase("createConsumer");
    try {
      String clientID = JMSUtils.getClientID();
      String connID = JMSUtils.getConnectionID();

      // An unknown dName throws here, before any existing consumer is closed or replaced.
      ServerDestination sdest = findDestination(dName);

      // Scan for existing consumer with the same (client,name)
      ConsumerInfo cons = ConsumerInfo.find(clientID, name);
      if (cons == null) {
        // Not found, need to create one
        cons = new ConsumerInfo(sdest, name, selector, noLocal, clientID, connID);
      } else if (!cons.isClosed()) {
        // Found one, but it's not closed, This is bad!
        JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.CONSUMER_ACTIVE,
                                              this, cons));
      } else if (!cons.isSame(dName, selector, noLocal)) {
        // Subscription changed, replace it with a new one
        cons.close();
        // The old subscription is detached from its own Destination, which may differ from dName.
        cons.remove(findDestination(cons.getDestination()));

        cons = new ConsumerInfo(sdest, name, selector, noLocal, clientID, connID);
      } else {
        // Same subscription, reopen it
        cons.open();
      }

      // Mark this consumer as currently in use by this connection
      ((Set) m_connCons.get(connID)).add(cons);

      // This count is the consID that closeConsumer and deqMessage later receive.
      return cons.getCount();
    } finally {
      stopPhase("createConsumer", tok);
    }
  }

  /**
   * Close a consumer.
   */
  public synchronized void closeConsumer(int consID)
      throws JMSException {
    long tok = startPhase("closeConsumer");
    try {
      ConsumerInfo cons = findConsumer(consID);
      closeConsumer(cons);
      String connID = JMSUtils.getConnectionID();
      ((Set) m_connCons.get(connID)).remove(cons);
    } finally {
      stopPhase("closeConsumer", tok);
    }
  }

  /**
   * Remove a durable Consumer.  If it cannot be found, or if it is
   * still open, throw JMSException.
   */
  public synchronized void unsubscribe(String name)
      throws JMSException {
    long tok = startPhase("unsubscribe");
    try {
      String clientID = JMSUtils.getClientID();
      // Durable consumers are looked up by clientID and name, not by connection, so any connection
      // of the same client can unsubscribe.
      ConsumerInfo cons = ConsumerInfo.find(clientID, name);
      if (cons == null) {
        throw new InvalidDestinationException(ErrorCodes.getMessage(ErrorCodes.DURABLE_UNKNOWN,
            this, name, clientID));
      } else if (!cons.isClosed()) {
        JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.CONSUMER_ACTIVE,
                                              this, cons));
      }
      cons.remove(findDestination(cons.getDestination()));
    } finally {
      stopPhase("unsubscribe", tok);
    }
  }

  /**
   * Retrieve the messages from a Destination without removing them.
   */
  public synchronized List listMessages(String dName,
                                        String name,
                                        String sessionID,
                                        String selector)
      throws JMSException {
    long tok = startPhase("listMessages");
    try {
      return findDestination(dName).listMessages(name, sessionID,
          MessageSelector.getSelector(selector));
    } finally {
      stopPhase("listMessages", tok);
    }
  }

  /**
   * Retrieve a message from a Destination without dequeueing it.
   */
  public synchronized DorbevelMessage peekMessage(String dName,
                                                  String name,
                                                  String msgID)
      throws JMSException {
    long tok = startPhase("peekMessage");
    try {
      return JMSUtils.checkClone(findDestination( //
          dName).peekMessage(name, msgID));
    } finally {
      stopPhase("peekMessage", tok);
    }
  }

  /**
   * Enqueue message on given Destination.  Temporary Destinations of
   * other connections are searched as well.
   */
  public synchronized void enqMessage(String dName,
                                      String sessionID,
                                      boolean keepState,
                                      DorbevelMessage msg,
                                      boolean isXA)
      throws JMSException {
    long tok = startPhase("enqMessage");
    try {
      String connID = JMSUtils.getConnectionID();
      ServerDestination sdest = //
          findDestination(dName, true); // may throw InvalidDestExc
      if (keepState) {
        // The destination is recorded in the session before enq runs, so even a failed enq is
        // covered by a later rollback.
        addSession(sessionID, sdest, isXA);
      }

      sdest.enq(connID, sessionID, keepState, JMSUtils.checkClone( //
          msg));
    } finally {
      stopPhase("enqMessage", tok);
    }
  }

  /**
   * Dequeue message for the given consumer from its Destination.
   */
  public synchronized DorbevelMessage deqMessage(int consID,
                                                 String sessionID,
                                                 String txid,
                                                 boolean keepState,
                                                 boolean isXA)
      throws JMSException {
    long tok = startPhase("deqMessage");
    try {
      ConsumerInfo cons = findConsumer(consID);
      // Dequeue uses findDestination without the cross-connection search, so the consumer's
      // Destination must be shared or one of this connection's temporaries.
      ServerDestination sdest = findDestination(cons.getDestination());
      if (keepState) {
        addSession(sessionID, sdest, isXA);
      }

      return sdest.deq(cons, sessionID, txid, keepState);
    } finally {
      stopPhase("deqMessage", tok);
    }
  }

////Package Functions

  /**
   * Direct access to the map of shared Destinations
   */
  Map getDestinationMap() {
    return m_dest;
  }

  /**
   * Loop over all existing connections and close them
   */
  synchronized void closeAllConnections() {
    // Iterating m_connClnt here is allowed because closeConnection(clientID, connID) never
    // modifies m_connClnt. The map is cleared only after the loop ends.
    Iterator iter = m_connClnt.keySet().iterator();
    while (iter.hasNext()) {
      String connID = (String) iter.next();
      String clientID = (String) m_connClnt.get(connID);
      closeConnection(clientID, connID);
    }
    m_connClnt.clear();
    m_connUser.clear();

    // Rollback any existing XA Sessions
    iter = m_xaSess.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      String sessionID = (String) entry.getKey();
      Set dests = (Set) entry.getValue();
      // Rollback failures on XA sessions are only logged, so every session is still visited.
      closeSession(sessionID, dests);
    }
    m_xaSess.clear();
  }

  /**
   * Remove expired messages from all shared and temporary Destinations.
   */
  void expireMessages() {
    List l = new ArrayList();

    // Copy over list of Destinations - need to do this as a separate
    // step to prevent concurrent access exceptions
    synchronized (this) {
      getDestinations(m_dest, l);
      Iterator iter = m_connTemp.entrySet().iterator();
      while (iter.hasNext()) {
        getDestinations((Map) ((Map.Entry) iter.next()).getValue(), l);
      }
    }

    // Expire outside the lock
    expireList(l);
  }

////Private Functions

  /**
   * Add every ServerDestination in map to l
   */
  private void getDestinations(Map map, List l) {
    Iterator iter = map.entrySet().iterator();
    while (iter.hasNext()) {
      l.add(((Map.Entry) iter.next()).getValue());
    }
  }

  /**
   * Expire messages on every ServerDestination in l
   */
  private void expireList(List l) {
    Iterator iter = l.iterator();
    while (iter.hasNext()) {
      ((ServerDestination) iter.next()).expireMessages();
    }
  }

  /**
   * Clear out all data associated with this state.
   */
  void clearState() {
    // m_xaSess is not cleared here.
    m_dest.clear();
    ConsumerInfo.clear();

    m_clntConn.clear();
    m_connClnt.clear();
    m_connUser.clear();
    m_connTemp.clear();
    m_connSess.clear();
    m_connCons.clear();
  }

////Private Functions

  /**
   * Check that the current connection's user may perform the given admin
   * operation.  If we're not running on a server, all operations are allowed.
   */
  private void checkAdmin(String op) throws JMSException {
    if (m_server != null) {
      m_server.checkAdmin(op, (User) m_connUser.get(JMSUtils.getConnectionID()));
    }
  }
  
  /**
   * Tell the server a commit is starting
   */
  private int preCommitTx(String sessionID) throws JMSException {
    // Standalone providers return -1 as the transaction number, and postCommitTx ignores it.
    return (m_server == null) ? -1 : m_server.preCommitTx(sessionID);
  }
  
  /**
   * Tell the server a commit is done
   */
  private void postCommitTx(String sessionID, int tx) {
    if (m_server != null) {
      m_server.postCommitTx(sessionID, tx);
    }
  }
  
  /**
   * Tell the server a session has been rolled back
   */
  private void clearTx(String sessionID) {
    if (m_server != null) {
      m_server.clearTx(sessionID);
    }
  }

  /**
   * Find the map holding this sessionID: XA sessions first, then the
   * sessions of the current connection.  A non-XA session of another
   * connection is not found.
   */
  private Map findSession(String sessionID) {
    // XA sessions are searched first, so a sessionID present in both maps is treated as XA.
    if (m_xaSess.containsKey(sessionID)) {
      return m_xaSess;
    } else {
      String connID = JMSUtils.getConnectionID();
      Map m = (Map) m_connSess.get(connID);
      if ((m != null) && m.containsKey(sessionID)) {
        return m;
      }
    }
    return null;
  }

  /**
   * Find a consumer by ID among those in use by the current connection.
   */
  private ConsumerInfo findConsumer(int consID) throws JMSException {
    ConsumerInfo cons = ConsumerInfo.find(consID);
    Set s = (Set) m_connCons.get(JMSUtils.getConnectionID());
    // A consumer is usable only by the connection that holds it in m_connCons. Another connection
    // passing the same consID gets error 2304.
    if ((cons == null) || (s == null) || !s.contains(cons)) {
      JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.INVALID_CONSID,
                                            this, new Integer(consID)));
    }
    return cons;
  }

  /**
   * Shortcut to findDestination(d, false)
   */
  private ServerDestination findDestination(Destination d)
      throws JMSException {
    return findDestination(d, false);
  }

  /**
   * Shortcut to findDestination(dName, false)
   */
  private ServerDestination findDestination(String dName)
      throws JMSException {
    return findDestination(dName, false);
  }

  /**
   * Shortcut to findDestination(getName(d)); forEnq is not used
   */
  private ServerDestination findDestination(Destination d, boolean forEnq)
      throws JMSException {
    return findDestination(JMSUtils.getName(d));
  }

  /**
   * Find the underlying reference for dName, whether it's
   * temporary or not.
   */
  private ServerDestination findDestination(String dName,
                                            boolean forEnq) // also search other connections' temporaries
      throws JMSException {
    String connID = JMSUtils.getConnectionID();
    Object key = null;
    Map map = null;

    // A shared Destination shadows a temporary of the same name, so such a temporary cannot be
    // reached by name.
    if (m_dest.containsKey(dName)) {
      key = dName;
      map = m_dest;
    } else {
      // The current connection must be registered, or tmpD is null and the lookup fails with
      // NullPointerException. The same precondition holds wherever m_connTemp, m_connSess or
      // m_connCons is read for the current connection.
      Map tmpD = (Map) m_connTemp.get(connID);
      if (tmpD.containsKey(dName)) {
        key = dName;
        map = tmpD;
      }

      // Not found for this connection - search the temporary
      // Destinations of all connections.
      if ((key == null) && forEnq) {
        // The first matching map in HashMap iteration order wins. If several connections have a
        // temporary with this name, which one receives the message is unspecified.
        Iterator iter = m_connTemp.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
          tmpD = (Map) entry.getValue();
          if (tmpD.containsKey(dName)) {
            key = dName;
            map = tmpD;
            break;
          }
        }
      }
    }

    if ((key == null) || (map == null)) {
      throw new InvalidDestinationException(ErrorCodes.getMessage(ErrorCodes.DESTINATION_UNKNOWN,
                                                          this, dName, connID));
    }
    return (ServerDestination) map.get(key);
  }

  /**
   * Initialize the server-side structures for this connID.  This
   * is called by registerConnection.
   */
  private void createConnection(String clientID, String connID) {
    m_connClnt.put(connID, clientID);
    m_connTemp.put(connID, new HashMap());
    m_connSess.put(connID, new HashMap());
    m_connCons.put(connID, new HashSet());
  }

  /**
   * Close all structures associated with this connection
   */
  private void closeConnection(String clientID, String connID) {
    Set s = (Set) m_clntConn.get(clientID);
    if (s != null) {
      s.remove(connID);
      if (s.size() == 0) {
        m_clntConn.remove(clientID);
      }
    }

    // The client set above is pruned even for an unknown connID. This guard makes a second close
    // of the same connection do nothing further.
    if (!m_connClnt.containsKey(connID)) {
      return;
    }

    // Close all Consumers associated with this connection
    Iterator iter = null;
    // Consumers are closed first, while m_connTemp still holds this connection's temporaries,
    // because closeConsumer looks up the destination there. Sessions are rolled
    // back next, and temporaries are closed and dropped last.
    iter = ((Set) m_connCons.get(connID)).iterator();
    while (iter.hasNext()) {
      closeConsumer((ConsumerInfo) iter.next());
    }
    m_connCons.remove(connID);

    // Rollback any existing Sessions associated with this connection
    iter = ((Map) m_connSess.get(connID)).entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      String sessionID = (String) entry.getKey();
      Set dests = (Set) entry.getValue();
      closeSession(sessionID, dests);
    }
    m_connSess.remove(connID);

    // Remove all temporary Destinations associated with this connection
    iter = ((Map) m_connTemp.get(connID)).entrySet().iterator();
    while (iter.hasNext()) {
      ServerDestination sdest =
          (ServerDestination) ((Map.Entry) iter.next()).getValue();
      try {
        sdest.close();
      } catch (Throwable ex) {
        JMSUtils.warn("closeConnection(" + connID + ")", ex);
      }
    }
    m_connTemp.remove(connID);
  }

  /**
   * Remember this Destination in the Session/ServerDestination Map
   */
  private void addSession(String sessionID,
                          ServerDestination sdest,
                          boolean isXA) {
    // XA sessions live in one map shared by all connections, so closing a connection does not roll
    // them back. Only closeAllConnections does.
    Map m = (isXA) ? m_xaSess : (Map) m_connSess.get(JMSUtils.getConnectionID());
    Set s = (Set) m.get(sessionID);
    if (s == null) {
      s = new HashSet();
      m.put(sessionID, s);
    }
    s.add(sdest);
  }

  /**
   * Rolls back state associated with this Session
   */
  private void closeSession(String sessionID, Set sdests) {
    // The session entry is not removed here. Callers drop or clear the owning map afterwards.
    Iterator iter = sdests.iterator();
    while (iter.hasNext()) {
      ServerDestination sdest = (ServerDestination) iter.next();
      try {
        sdest.rollback(sessionID);
      } catch (Throwable ex) {
        JMSUtils.warn("closeSession(" + sessionID + ")", ex);
      }
    }
  }

  /**
   * closeConsumer closes consumer and removes ephemeral consumers
   */
  private void closeConsumer(ConsumerInfo cons) {
    try {
      cons.close();
      // Durable consumers stay attached to their Destination after closing, so createConsumer can
      // reopen them and unsubscribe can remove them later.
      if (cons.isDurable()) {
        return;
      }
      // Non-durable consumers are removed from their Destination: a shared one or a temporary of
      // the consumer's own connection, whichever connection is current
      String dName = JMSUtils.getName(cons.getDestination());
      Map map = m_dest.containsKey(dName) ? m_dest : (Map) m_connTemp.get(cons.getConnID());
      ServerDestination sdest = (ServerDestination) map.get(dName);
      if (sdest != null) {
        cons.remove(sdest);
      }
    } catch (Throwable ex) {
      JMSUtils.warn("closeConsumer(" + cons + ")", ex);
    }
  }

  /**
   * Start recording a 'phase'
   */
  private long startPhase(String func) {
    // Standalone providers use -1 as the token. stopPhase ignores it because m_server is null.
    return m_server == null ? -1 : JMSStats.phase(m_server.getDmsName(), func);
  }

  /**
   * Stop recording a 'phase'
   */
  private void stopPhase(String func, long tok) {
    if (m_server != null) {
      JMSStats.phase(m_server.getDmsName(), func, tok);
    }
  }

  ////// Data Structures

  // Routes to Destinations
  private final Map m_dest = new HashMap(); // destination->ServerDestination

  // Connections by clientID, and conversely
  private final Map m_clntConn = new HashMap(); // clientID->{connID}
  private final Map m_connClnt = new HashMap(); // connID->clientID
  private final Map m_connUser = new HashMap(); // connID->user

  // Temporary Destinations by connection
  private final Map m_connTemp = new HashMap(); // connID->(dest->ServerDestination)

  // Manage rolling back Sessions
  private final Map m_connSess = new HashMap(); // connID->(sessionID->{ServerDestination})
  private final Map m_connCons = new HashMap(); // connID->{Consumers}
  private final Map m_xaSess = new HashMap();   // sessionID->{ServerDestination}

  // The owning server, or null when standalone
  private final JMSServer m_server;
}
