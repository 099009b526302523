package com.dorbevel.server.jms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * Used for all JMS stores: both queues and topics.
 * 
 *  IMPLEMENTATION NOTES:
 *  <ul>
 *    <li>removes messages from memory if delivery mode is not persistent 
 *    unless in transaction</li>
 *    <li>keeps track of enqueued and dequeued messages per session</li>
 *    <li>performs remove of persistent objects</li>
 *  </ul>
 *  
 */
public final class ServerStore {
  /**
   * Create in-memory (and queue) store for destination (and consumer).
   * @param dName the destination IDKey name
   * @param sdest the destination
   * @param cons consumer (or null for queue receiver)
   */
  ServerStore(String dName,
              ServerDestination sdest,
              ConsumerInfo cons) throws Throwable {
    m_sdest = sdest;
    m_cons  = cons;
    // Non-durable consumers get the dummy file, so their copies are never written to disk. Queue
    // receivers and durable subscribers share the destination's file.
    m_file  = (m_cons != null) && !m_cons.isDurable() ? ServerFile.getDummy() 
                                                      : m_sdest.getFile();
    
    int sCount = 0;
    synchronized (s_sync) {
      // The counter is bumped under the static lock so that every store gets a distinct DMS name.
      sCount = ++s_sCount;
    }
    
    // set unique name, counter, time for DMS
    m_name    = "ServerStore[" + dName + 
                (cons == null ? "" : ("," + cons)) + "]";
    // For example, the third store created for "Q1" is named "Q1/Store.3".
    m_dmsName = dName + "/Store." + sCount;

    // stats setup
    JMSStats.noun(m_dmsName, "JMSStoreStats");

    // setup common stats data
    Destination d = m_sdest.getDestination();
    String      s = JMSUtils.isQ(d) ? ("destination=" + JMSUtils.getName(d)) 
                                    : makeConsName(cons);
    
    state("destination",          s);
    state("messageCount",         0);
    state("pendingMessageCount",  0);
    state("storeSize",            0);
  }
  
  public String toString() {
    return m_name;
  }
  
  /**
   * Close store.
   */
  void close() throws Throwable {
    // testAndSet makes close idempotent: only the first call does the work, and later calls return
    // at once.
    if (m_isClosed.testAndSet(true)) {
      return;
    }

    try {
      // Sessions are rolled back and messages expired before the maps are emptied. clearAll and
      // the stats close still run if this throws.
      cleanMessages();
    } finally {
      try {
        clearAll();
      } catch (Throwable ex) {
        JMSUtils.warn("close", ex);
      }
    
      JMSStats.close(m_dmsName);
    }
  }

  /**
   * Enqueue/save message (in any).
   * @param connID connection
   * @param sessionID session 
   * @param keepState session state
   * @param msg message
   */
  public synchronized void enq(String          connID,
                               String          sessionID, 
                               boolean         keepState,
                               DorbevelMessage msg)
   throws JMSException {
    long tok = startPhase("enq");
    
    try {
      // unless explicitly set keep same when passed to more than 1
      if (msg.getJMSDestination() == null) {
        msg.setJMSDestination(m_sdest.getDestination());
      }
  
      // The counters are reset before the message is stored, so the persisted bytes carry a
      // delivery count of 1. loadMessage compares these counts to pick the newest copy.
      msg.setJMSRedelivered(false);
      msg.setDeliveryCount(1);
      // The message must be in m_msgs before storeMessage runs. Otherwise doPaging rejects it and
      // the page-out check there does nothing.
      addMessage(msg);
      storeMessage(msg, sessionID, keepState);

      // Keeping state records the id both in the session's set and in m_enq. This hides the
      // message from other sessions until commit or rollback.
      if (keepState) {
        String id = msg.getID();
        
        ensureSession(sessionID);
        
        // remember enqueued id for explicit commit/rollback
        ((Set) m_sess.get(sessionID)).add(id);
        m_enq.put(id, sessionID);
        m_pending++;
      } 
      
      event("messageEnqueued");
    } finally {
      stopPhase("enq", tok);
    }
  }
  
  /**
   * Dequeue/lookup message .
   * @param cons consumer
   * @param sessionID session 
   * @param txid transaction id
   * @param keepState session state
   * @return message or null
   */
  public synchronized DorbevelMessage deq(ConsumerInfo    cons,
                                          String          sessionID, 
                                          String          txid,
                                          boolean         keepState) 
   throws JMSException {
    long tok = startPhase("deq");
    
    try {
      // remove (and find) message
      List ret = foreach(DO_DEQ, 
                         sessionID,
                         txid,
                         keepState,  
                         cons.getSelector());
      
      if (ret.size() == 0) {
        return null;
      }
      
      // A DO_DEQ pass returns at most one message.
      DorbevelMessage msg = (DorbevelMessage) ret.get(0);
      
      if (keepState) {
        ensureSession(sessionID);
  
        String id = msg.getID();
        
        // may have been enqueued (but uncommitted) by same session
        if (enqSession(id) == null) {
          ((Set) m_sess.get(sessionID)).add(id);
          m_deq.put(id, sessionID);
          m_pending++;
        } else {
          ((Set) m_sess.get(sessionID)).remove(id);
          m_enq.remove(id);
          m_pending--;
        }
      }
      
      event("messageDequeued");
      return msg;
    } finally {
      stopPhase("deq", tok);
    }
  }
  
  /**
   * Expire messages.
   */
  public synchronized void expireMessages() {
    long tok = startPhase("expireMessages");
    
    // remove if expired
    try {
      foreach(DO_EXPIRE, null, null, false, null);
    } catch (Throwable ex) {
      JMSUtils.warn("expireMessages", ex);
    }
    
    updateDms();
    stopPhase("expireMessages", tok);
  }
  
  /**
   * List pending messages.
   * @param sessionID session used for getting messages 
   * @param selector filter
   * @return (possibly empty) list of pending messages
   */
  public synchronized List listMessages(String          sessionID,
                                        MessageSelector selector) 
   throws JMSException {
    long tok = startPhase("listMessages");

    try {
      return foreach(DO_SCAN, sessionID, "", false, selector);
    } finally {
      stopPhase("listMessages", tok);
    }
  }

  /**
   * Peek message.
   * @param msgID message IDKey
   * @return message or null
   */
  public synchronized DorbevelMessage peekMessage(String msgID) 
   throws JMSException {
    long tok = startPhase("peekMessage");
    
    try {
      if (!m_msgs.containsKey(msgID)) {
        return null;
      }
      
      DorbevelMessage msg = (DorbevelMessage) m_msgs.get(msgID);
      
      // Expired messages and messages held in dequeued state are hidden from peek.
      if ((msg == null) || isExpired(msg) || inDeq(msgID)) {
        return null;
      }
      
      return checkPageIn(msg, true);
    } finally {
      stopPhase("peekMessage", tok);
    }
  }
  
  /**
   * Commit for session (all).
   * @param sessionID session
   */
  public synchronized void commit(String sessionID) 
   throws JMSException {
    long tok = startPhase("commit");
    
    try {
      // A session with no recorded work has nothing to commit.
      if (!m_sess.containsKey(sessionID)) {
        return;
      }
      
      // deleted or otherwise accepted
      Iterator iter = ((Set) m_sess.get(sessionID)).iterator();
      
      while (iter.hasNext()) {
        String id   = (String) iter.next();
        String sid  = getSession(id);
  
        // if ENQUEUED/DEQUEUED by sessionID
        if ((sid != null) && sid.equals(sessionID)) {
          // On commit, dequeued messages are deleted for good. Enqueued ones stay in the store and
          // become visible once removeSession drops their record.
          if (inDeq(id)) {
            // remove from store
            remove((DorbevelMessage) m_msgs.get(id), null);
            
            // forget persistent object reference
            m_objs.remove(id);
          } 
  
          m_pending--;
        }
      }
        
      // This must come after the loop. Dropping the m_enq/m_deq entries first would make
      // getSession return null and skip every message.
      removeSession(sessionID);
    } finally {
      stopPhase("commit", tok);
    }
  }
    
  /**
   * Rollback for session (all).
   * @param sessionID session
   */
  public synchronized void rollback(String sessionID) 
   throws JMSException {
    long tok = startPhase("rollback");
    
    try {
      if (!m_sess.containsKey(sessionID)) {
        return;
      }
      
      doRollback(sessionID);
      removeSession(sessionID);
    } finally {
      stopPhase("rollback", tok);
    }
  }
  
  public synchronized void addConsumer(ConsumerInfo cons) 
   throws JMSException {
    long tok = startPhase("addConsumer");
    stopPhase("addConsumer", tok);
  }
  
  public synchronized void removeConsumer(ConsumerInfo cons) 
   throws JMSException {
    long tok = startPhase("removeConsumer");
    stopPhase("removeConsumer", tok);
  }
  
  /**
   * List of durable consumers.
   * @return empty list
   */
  public synchronized List listDurableConsumers() {
    long tok = startPhase("listDurableConsumers");
    
    try {
      return new ArrayList();
    } finally {
      stopPhase("listDurableConsumers", tok);
    }
  }
  
  /**
   * Gets transaction count.
   * @return count
   */
  synchronized int getTransactionCount() {
    // This is the number of sessions that hold open enqueue or dequeue state.
    return m_sess.size();
  }
  
  /**
   * Load a persistent message.
   * @param msg message
   * @param objid file object reference IDKey
   */
  synchronized void loadMessage(DorbevelMessage msg,
                                Integer         objid) 
   throws Throwable {
    // preserve initial object (for subsequent removal)
    if (m_msgs.containsKey(msg.getID())) {
      DorbevelMessage omsg = (DorbevelMessage) m_msgs.get(msg.getID());
      
      // seen in multiple files, replace/remove if newer
      if (omsg.getDeliveryCount() > msg.getDeliveryCount()) {
        // The copy already loaded has the higher delivery count, so the incoming file object is
        // deleted. On a tie or a lower count, the old copy is replaced.
        m_file.removeObject(objid, null);
      } else {
        // remove old, add new
        removeObject(msg.getID(), null);
        remove(omsg, null);
        addMessage(msg);
        m_objs.put(msg.getID(), objid);  
      }
    } else {
      addMessage(msg);
      m_objs.put(msg.getID(), objid);
      event("messageRecovered");
    }
    
    checkPageOut(msg);
  }
  
  /**
   * Reclaim invalid store space.
   */
  synchronized void rasa() throws JMSException {
    // The file receives the object references still held in m_objs. m_objs is cleared afterwards
    // even if the call fails.
    m_pending = 0;
    
    try {
      // only call when recovering / non-transactional file use 
      m_file.rasa(m_objs.values().iterator());
    } catch (Throwable ex) {
      JMSUtils.toJMSException("rasa(" + m_file + ")", ex);
      return;
    } finally {
      m_objs.clear();
    }
  }
  
  /**
   * Clean messages (rollback sessions, drop expired and non-persistent).
   */
  synchronized void cleanMessages() throws JMSException {
    // Every open session is rolled back before the state maps are cleared, because doRollback
    // reads m_enq and m_deq.
    for (Iterator iter = m_sess.keySet().iterator(); iter.hasNext();) {
      String sessionID = (String) iter.next();
      
      doRollback(sessionID);
    }
    
    m_sess.clear();
    m_enq.clear();
    m_deq.clear();
    // Sessions are cleared at this point, so expiry checks every message. The persist pass then
    // drops all non-persistent messages.
    foreach(DO_EXPIRE,  null, null, false, null);
    foreach(DO_PERSIST, null, null, false, null);
  }
  
  /**
   * Update DMS.
   */
  private synchronized void updateDms() {
    state("messageCount", m_msgs.size());
    state("pendingMessageCount", m_pending);

    int size = 0;
    
    for (Iterator iter = m_msgs.entrySet().iterator();
         iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
            
      size += ((DorbevelMessage) entry.getValue()).getSize();
    }
    
    state("storeSize", size);
  }
  
  /**
   * Test for temporary destination.
   * @return true if temporary
   */
  private boolean isTemp() {
    return JMSUtils.isTemp(m_sdest.getDestination());
  }

  /**
   * Add pending message.
   * @param msg message
   */
  private void addMessage(DorbevelMessage msg) {
    m_pq.add(msg);
    m_msgs.put(msg.getID(), msg);
  }

  /**
   * Iterate (optionally remove) over all messages.
   * @param cmd command
   * @param sessionID session
   * @param txid consumer transaction id
   * @param keepState session state
   * @param selector filter
   * @return found messages (dequeue) or ids (scan), otherwise null
   */
  private List foreach(int             cmd,
                       String          sessionID,
                       String          txid,
                       boolean         keepState,
                       MessageSelector selector) 
   throws JMSException {
    // Only the dequeue and scan passes collect results. The expire and persist passes return null.
    List ret = ((cmd == DO_DEQ) || (cmd == DO_SCAN)) ? new ArrayList() : null;
    
    for (Iterator iter = m_pq.iterator(); iter.hasNext();) {
      DorbevelMessage msg = (DorbevelMessage) iter.next();

      switch (cmd) {
        case DO_SCAN: 
          setJMSX(msg, txid);

          if (!isVisible(msg, sessionID, selector)) {
            break;
          }
  
          ret.add(msg.getID());
          
          break;
        case DO_DEQ: 
          setJMSX(msg, txid);

          if (!isVisible(msg, sessionID, selector)) {
            break;
          }
          
          // A message enqueued by this same uncommitted session is taken out directly, without
          // dequeue state, since there is nothing committed to restore.
          boolean nKeepState = keepState && !inEnq(msg.getID()); 
          
          DorbevelMessage rmsg = checkPageIn(msg, nKeepState);
          
          // With state kept, the caller gets JMSUtils.checkClone of the message, while the
          // original stays in m_msgs for commit or rollback.
          ret.add(nKeepState ? JMSUtils.checkClone(rmsg) : rmsg);

          // remove from pending 
          if (!nKeepState) {
            // Without state, the message leaves both m_pq and m_msgs. With state, it leaves only
            // m_pq so that rollback can re-add it.
            remove(msg, iter);
          } else {
            m_pq.remove(msg, iter);
          }
          // With a session, removal is tagged with that session and m_objs keeps the reference.
          // doRollback needs it for replaceObject.
          removeObject(msg.getID(), nKeepState ? sessionID : null);

          // only one
          return ret;
        case DO_EXPIRE: 
          doExpire(msg, iter);
          break;
        case DO_PERSIST:
          doPersist(msg, iter);
          break;
      }
    }
    
    return ret;
  }
  
  /**
   * Remove session (txn) data. 
   * @param sessionID session
   */
  private void removeSession(String sessionID) {
    for (Iterator iter = ((Set) m_sess.get(sessionID)).iterator();
         iter.hasNext();) {
      String id = (String) iter.next();
      
      m_enq.remove(id);
      m_deq.remove(id);
    }

    m_sess.remove(sessionID);
  }
  
  /**
   * Expire persistent/temp message.
   * @param msg message
   * @param iter iterator or null (if only one)
   */
  private void doExpire(DorbevelMessage msg,
                        Iterator        iter) 
   throws JMSException {
    checkPageOut(msg);
    
    String id = msg.getID();
    
    // skip messages awaiting updates 
    if (getSession(id) != null) {
      return;
    }
    
    if (isExpired(msg)) {
      // remove from pending
      remove(msg, iter);
      
      // remove persistent file
      removeObject(id, null);
      event("messageExpired");
      
      // log non-temp or if requested
      if (SAVE_ALL_EXPIRED || isPersistent()) {
        JMSServer.saveExpired(msg, m_cons);
      }
    }
  }
  
  /**
   * Check for persistence.
   * @return true if persistent
   */
  private boolean isPersistent() {
    // A temporary destination, a missing file or the dummy file means nothing is persisted.
    return !isTemp() && (m_file != null) && !m_file.isDummy();
  }
  
  /**
   * Remove non-persistent message.
   * @param msg message
   * @param iter iterator or null
   */
  private void doPersist(DorbevelMessage msg,
                         Iterator        iter) 
   throws JMSException {
    String id = msg.getID();

    // remove if not persistent
    if (msg.getJMSDeliveryMode() != DeliveryMode.PERSISTENT) {
      // remove from pending
      remove(msg, iter);
      
      // remove persistent file
      removeObject(id, null);
    }
  }

  /**
   * Rollback for session (all).
   * @param sessionID session
   */
  private void doRollback(String sessionID) 
   throws JMSException {
    // messages touched by this session
    Iterator iter = ((Set) m_sess.get(sessionID)).iterator();
    
    while (iter.hasNext()) {
      String id   = (String) iter.next();
      String sid  = getSession(id);

      // if ENQUEUED by this session or DEQUEUED else leave
      if ((sid != null) && sid.equals(sessionID)) {
        DorbevelMessage msg = (DorbevelMessage) m_msgs.get(id);

        // Rolling back an enqueue discards the message. Rolling back a dequeue re-adds it with its
        // delivery count raised by one.
        if (inEnq(id)) {
          // remove from store
          remove(msg, null);
          
          // forget persistent object reference
          m_objs.remove(id);

          // do not count if also in deq
          if (!inDeq(id)) {
            // A message that was both enqueued and dequeued in the session is not counted as
            // discarded.
            event("messageDiscarded");
          }
        } else {
          // increase delivery count
          msg.setJMSRedelivered(true);
          msg.setDeliveryCount(msg.getDeliveryCount() + 1);

          // re-enqueue message
          addMessage(msg);
          
          // replace persistent file
          try {
            // The message is paged in first so that toBytes writes the full body. The rewritten
            // object carries the higher delivery count that loadMessage compares.
            checkPageIn(msg);
            
            m_objs.put(id, m_file.replaceObject((Integer) m_objs.get(id), 
                                                msg.toBytes()));
            checkPageOut(msg);
          } catch (Throwable ex) {
            JMSUtils.toJMSException("replaceObject(" + id + "," + 
                                    sessionID + ")", ex);
          }
          
          event("messageRecovered");
        }

        // Each entry owned by the session lowers m_pending once, matching the increment made in
        // enq or deq.
        m_pending--;
      }
    }
  }
  
  /**
   * Set JMSX fields.
   * @param msg message
   * @param txid consumer transaction id
   */
  private void setJMSX(DorbevelMessage msg,
                       String          txid)
   throws JMSException {
    // force to allow reusing messages
    msg.forceObjectProperty("JMSXConsumerTXID", txid);
    // The JMSX fields are overwritten on every scan or dequeue pass, even for messages that then
    // turn out not to be visible.
    msg.forceObjectProperty("JMSXRcvTimestamp", new Long(System.currentTimeMillis()));
  }
  
  /**
   * Check if message in enqueue state.
   * @param id message id
   * @return true if enqueued
   */
  private boolean inEnq(String id) {
    return m_enq.containsKey(id);
  }

  /**
   * Check if message in dequeued state.
   * @param id message id
   * @return true if dequeued
   */
  private boolean inDeq(String id) {
    return m_deq.containsKey(id);
  }

  /**
   * Get enqueued state session.
   * @param id message id
   * @return session or null (if not enqueued)
   */
  private String enqSession(String id) {
    return m_enq.containsKey(id) ? (String) m_enq.get(id) : null;
  }

  /**
   * Get dequeued state session.
   * @param id message id
   * @return session or null (if not dequeued)
   */
  private String deqSession(String id) {
    return m_deq.containsKey(id) ? (String) m_deq.get(id) : null;
  }

  /**
   * Get session with matching state (enq/deq).
   * @param id message id
   * @return session (or null)
   */
  private String getSession(String id) {
    // Enqueue state is checked before dequeue state.
    return 
      (inEnq(id) ? enqSession(id) : (inDeq(id) ? deqSession(id) : null));
  }
  
  /**
   * Save message to persistent store.
   * @param msg message
   * @param sessionID session
   * @param keepState session may be null
   */
  private void storeMessage(DorbevelMessage msg,
                            String          sessionID,
                            boolean         keepState) 
   throws JMSException {
    if (msg.getJMSDeliveryMode() != DeliveryMode.PERSISTENT) {
      return;
    }
    
    try {
      // The write is tagged with the session only when state is kept.
      m_objs.put(msg.getID(), m_file.writeObject(msg.toBytes(), 
                                                 keepState ? sessionID : null));
      checkPageOut(msg);
    } catch (Throwable ex) {
      JMSUtils.toJMSException("storeMessage(" + msg.getID() + "," + 
                              (keepState ? sessionID : null) + ")", ex);
    }
  }
  
  /**
   * Remove temp/persistent queue message.
   * @param msg message to remove
   * @param iter iterator or null (if only one)
   */
  private void remove(DorbevelMessage msg,
                      Iterator        iter) {
    m_pq.remove(msg, iter);
    m_msgs.remove(msg.getID());
  }
  
  /**
   * Remove persistent object.
   * @param id message IDKey to remove
   * @param sessionID session (or null)
   */
  private void removeObject(String id,
                            String sessionID) 
   throws JMSException {
    // remove persistent file
    try {
      m_file.removeObject((Integer) m_objs.get(id), sessionID);
      
      // While a session holds the removal, the reference stays in m_objs.
      if (JMSUtils.isNull(sessionID)) {
        m_objs.remove(id);
      }
    } catch (Throwable ex) {
      JMSUtils.toJMSException("removeObject(" + id + "," + 
                              sessionID + ")", ex);
    }
  }
  
  private void ensureSession(String sess) {
    if (!m_sess.containsKey(sess)) {
      m_sess.put(sess, new HashSet());
    }
  }
  
  /**
   * Test expiration condition.
   * @param msg message
   * @return true if expired
   */
  private boolean isExpired(DorbevelMessage msg) {
    long exp = msg.getExpiration();
          
    // An expiration of 0 means the message never expires. For example, exp 1000 with now 2000
    // counts as expired.
    return (exp != 0) && (exp < System.currentTimeMillis());
  }

  /**
   * Test visibility (in/out) condition.
   * @param msg message
   * @param sessionID using session
   * @param selector selector
   * @return true if visible
   */
  private boolean isVisible(DorbevelMessage msg,
                            String          sessionID,
                            MessageSelector selector) {
    if (isExpired(msg)) {
      return false;
    }
    
    String id = msg.getID();
    
    if (inDeq(id)) {
      return false;
    }
        
    // A message enqueued in an open session is visible only to that same session, and only when
    // INTRA_SESSION is set.
    if (inEnq(id) && (!JMSServer.INTRA_SESSION ||
                      !enqSession(id).equals(sessionID))) {    
      return false;
    }

    return selector.selects(msg);
  }
  
  /**
   * Clear all store data.
   */
  private void clearAll() {
    m_pq.clear();
    m_sess.clear();
    m_enq.clear();
    m_deq.clear();
    m_msgs.clear();
    m_objs.clear();
  }
  
  /**
   * Test for paged message.
   * @param msg message
   * @return true on success
   */
  private boolean doPaging(DorbevelMessage msg)
   throws JMSException {
    // Paging applies only to a persistent message in a persistent store that has both an in-memory
    // entry and a file object.
    return (msg != null) && 
           (msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT) &&
           isPersistent() && 
           m_msgs.containsKey(msg.getID()) && 
           m_objs.containsKey(msg.getID());
  }

  
  /**
   * Check if memory usage exceeds threshold.
   * @return true if too much used
   */
  private boolean lowMemory() {
    Runtime rt = Runtime.getRuntime();
    // For example, 200 free out of 1000 total gives used = 0.8. totalMemory is the heap currently
    // allocated, not the maximum.
    double  used = 1.0 - ((double) rt.freeMemory() / rt.totalMemory());
    
    return used > PAGING_THRESHOLD;
  }
  
  /**
   * Compaction routine to free memory for large messages.
   * @param msg message
   */
  private void checkPageOut(DorbevelMessage msg)
   throws JMSException {
    if (!doPaging(msg) || msg.isPaged()) {
      return;
    }
    
    // see if low
    if (!lowMemory()) {
      return;
    }
    
    msg.pageOut();
    event("messagePagedOut");
    JMSUtils.trace(this + ": paging out: " + msg);
    JMSUtils.gc();
  }

  /**
   * Resume non-paged message by reading from persistent file.
   * @param msg message
   * @return message
   */
  private DorbevelMessage checkPageIn(DorbevelMessage msg) 
   throws JMSException {
    return checkPageIn(msg, false);
  }

  /**
   * Resume non-paged message by reading from persistent file.
   * @param msg message
   * @param retClone flag - if returning clone or original
   * @return message
   */
  private DorbevelMessage checkPageIn(DorbevelMessage msg,
                                      boolean         retClone) 
   throws JMSException {
    if (!doPaging(msg) || !msg.isPaged()) {
      return msg;
    }
    
    String  id    = msg.getID();
    Integer objid = (Integer) m_objs.get(id);

    // read object from file and init from marshalled
    try {
      msg.pageIn((DorbevelMessage) ServerFile.reconstruct(m_file.readObject(objid)));
      event("messagePagedIn");
      JMSUtils.trace(this + ": paging in:  " + msg);
    } catch (Throwable ex) {
      // ignore failure
      JMSUtils.toJMSException("readObject(" + msg + ") -> " + objid, ex);
    }

    // The clone is taken while the message is paged in. The stored original is then paged out
    // again, and the caller keeps the full copy.
    if (retClone) {
      DorbevelMessage nmsg = msg.cloneMessage();
      
      checkPageOut(msg);
      msg = nmsg;
    }
    
    return msg;
  }
  
  /**
   * Update stats.
   * @param event event
   */
  private void event(String event) {
    // Stats calls are skipped after close, since close has already called JMSStats.close for this
    // name.
    if (!m_isClosed.test()) {
      JMSStats.event(m_dmsName, event);
    }
  }
  
  private void state(String state, String val) {
    if (!m_isClosed.test()) {
      JMSStats.state(m_dmsName, state, val);
    }
  }

  private void state(String state, int val) {
    if (!m_isClosed.test()) {
      JMSStats.state(m_dmsName, state, val);
    }
  }
  
  /**
   * Make consumer named for stats.
   * @param cons IDKey
   * @return name
   */
  private static String makeConsName(ConsumerInfo cons) 
   throws JMSException {
    return "destination=" + JMSUtils.getName(cons.getDestination()) + 
           (!cons.isDurable() ?
            (",consumer=" + cons.getCount()) :
            (",clientID=" + cons.getClientID() + 
             ",subscriber=" + cons.getName()));    
  }
  
  /**
   * Start stats timer.
   * @param func function
   * @return timer token
   */
  private long startPhase(String func) {
    // A closed store returns token 0, and stopPhase ignores it.
    return (m_isClosed.test() ? 0 : JMSStats.phase(m_dmsName, func));
  }
  
  /**
   * Stop stats timer.
   * @param func function
   * @param tok timer token to stop
   */
  private void stopPhase(String func, long tok) {
    if (!m_isClosed.test()) {
      JMSStats.phase(m_dmsName, func, tok);
    }
  }
  
  // full store is in-memory (per destination or destination-consumer)    
  private final Tset           m_isClosed = new Tset(false); 
  /**
   * m_pending counts the message entries held by open sessions.
   */
  private       int            m_pending  = 0;
  private final PQContainer    m_pq       = new PQContainer();
  /**
   * m_sess maps a session id to the set of message ids it touched. m_enq and m_deq map a message
   * id to the owning session. m_msgs maps an id to its message, and m_objs maps an id to its
   * Integer file object.
   */
  private final Map            m_sess     = new HashMap();
  private final Map            m_enq      = new HashMap();
  private final Map            m_deq      = new HashMap();
  private final Map            m_msgs     = new HashMap();
  private final Map            m_objs     = new HashMap();
  private final ServerDestination      m_sdest;
  private final ConsumerInfo   m_cons;
  private final ServerFile     m_file;
  private final String         m_name;
  private final String         m_dmsName;
  private static final Boolean s_sync     = new Boolean(true);
  private static       int     s_sCount   = 0;
  // operations
  private static final int     DO_PERSIST = 1111;
  /**
   * These codes only need to be distinct. They select the foreach branch.
   */
  private static final int     DO_DEQ     = 2222;
  private static final int     DO_EXPIRE  = 3333;
  private static final int     DO_SCAN    = 4444;
  // knobs
  private static final boolean SAVE_ALL_EXPIRED =          // save messages on expire
    ((Boolean) Knobs.getKnob("oc4j.jms.saveAllExpired")).booleanValue();
  /**
   * This fraction is compared with the share of the allocated heap in use.
   */
  private static final double  PAGING_THRESHOLD = 
    ((Double) Knobs.getKnob("oc4j.jms.pagingThreshold")).doubleValue();
}
