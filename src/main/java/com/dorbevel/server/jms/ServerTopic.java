/*
 * Manages a publish/subscribe destination in which each registered consumer gets its own
 * ServerStore, held in one map for non-durable consumers and another for durable ones. Publishing
 * through enq sends a copy of the message to each store whose consumer accepts it, while deq,
 * commit, rollback and expiry are delegated to the stores. Durable consumer records are written to
 * the destination's backing file, and their object ids are kept in m_objs so removeConsumer can
 * delete them. On construction, loadMessages replays that file, registering consumers before
 * restoring their messages. Every public method is synchronized on the topic and timed with
 * startPhase/stopPhase, either directly or through the private addConsumer.
 */
package com.dorbevel.server.jms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Topic;

public final class ServerTopic
    extends ServerDestination {
  /**
   * Persisted state is loaded right after the base class is set up, so durable subscribers and
   * their messages are back in place as soon as the topic exists.
   */
  ServerTopic(TxMap txMap, Topic topic) throws Throwable {
    super(txMap, topic);
    loadMessages();
  }

  ///////////////////////////////////////////////////////////////////////////
  protected final void closeDestination() throws Throwable {
    // Every store in both maps is closed, and failures are collected rather than stopping at the
    // first one, so one failing store does not leave the rest open. The maps are then cleared, and
    // any collected failures are handed together to JMSUtils.toJMSException.
    List exList = new ArrayList();
    close(m_ndStore.entrySet().iterator(), exList);
    close(m_dStore.entrySet().iterator(), exList);
    m_ndStore.clear();
    m_dStore.clear();
    m_objs.clear();
    if (exList.size() > 0)
      JMSUtils.toJMSException("close", exList);
  }

  /**
   * Non-durable stores are offered the message first, then durable ones; each consumer that
   * accepts it receives its own clone stamped with that consumer's id.
   */
  public synchronized void enq(String connID, String sessionID, boolean keepState,
                               DorbevelMessage msg) throws JMSException {
    long tok = startPhase("enq");
    try {
      enq(m_ndStore.entrySet().iterator(), connID, sessionID, keepState, msg);
      enq(m_dStore.entrySet().iterator(), connID, sessionID, keepState, msg);
    }
    finally {
      stopPhase("enq", tok);
    }
  }

  /**
   * findConsumer locates the map holding the consumer and reports CONSUMER_UNKNOWN if there is
   * none. The dequeue itself, including txid and keepState handling, is done by that consumer's
   * store.
   */
  public synchronized DorbevelMessage deq(ConsumerInfo cons,
                                          String sessionID,
                                          String txid,
                                          boolean keepState) throws
      JMSException {
    long tok = startPhase("deq");
    try {
      return ( (ServerStore) findConsumer(cons).get(cons)).deq(cons, sessionID,
          txid, keepState);
    }
    finally {
      stopPhase("deq", tok);
    }
  }

  public synchronized void expireMessages() {
    long tok = startPhase("expireMessages");
    try {
      expireMessages(m_ndStore.entrySet().iterator());
      expireMessages(m_dStore.entrySet().iterator());
    }
    finally {
      stopPhase("expireMessages", tok);
    }
  }

  /**
   * The lookup is by durable subscription name, scoped to the caller's client id through
   * findDurable.
   */
  public synchronized List listMessages(String name, String sessionID,
                                        MessageSelector selector) throws
      JMSException {
    long tok = startPhase("listMessages");
    try {
      return findDurable(name).listMessages(sessionID, selector);
    }
    finally {
      stopPhase("listMessages", tok);
    }
  }

  public synchronized DorbevelMessage peekMessage(String name, String msgID) throws
      JMSException {
    long tok = startPhase("peekMessage");
    try {
      return findDurable(name).peekMessage(msgID);
    }
    finally {
      stopPhase("peekMessage", tok);
    }
  }

  /**
   * Stores are committed before commitFile runs; rollback below follows the same order with
   * rollbackFile.
   */
  public synchronized void commit(String sessionID) throws JMSException {
    long tok = startPhase("commit");
    try {
      commit(m_ndStore.entrySet().iterator(), sessionID);
      commit(m_dStore.entrySet().iterator(), sessionID);
      commitFile(sessionID);
    }
    finally {
      stopPhase("commit", tok);
    }
  }

  public synchronized void rollback(String sessionID) throws JMSException {
    long tok = startPhase("rollback");
    try {
      rollback(m_ndStore.entrySet().iterator(), sessionID);
      rollback(m_dStore.entrySet().iterator(), sessionID);
      rollbackFile(sessionID);
    }
    finally {
      stopPhase("rollback", tok);
    }
  }

  public synchronized void addConsumer(ConsumerInfo cons) throws JMSException {
    addConsumer(cons, true);
  }

  /**
   * A durable consumer with outstanding transactions is refused with DURABLE_IN_TRANS; otherwise
   * its store is wiped by rasa before closing. The file record is deleted only if m_objs holds
   * one, and the entry is then removed from whichever map findConsumer returned. Any failure is
   * wrapped under the name removeConsumer.
   */
  public synchronized void removeConsumer(ConsumerInfo cons) throws JMSException {
    long tok = startPhase("removeConsumer");
    try {
      Map m = findConsumer(cons);
      ServerStore store = (ServerStore) m.get(cons);
      if (cons.isDurable()) {
        // check outstanding-ness
        int txn = store.getTransactionCount();
        if (txn > 0) {
          JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.DURABLE_IN_TRANS,
              this, cons));
        }
        store.rasa();
      }
      store.close();
      if (m_objs.containsKey(cons)) {
        getFile().removeObject( (Integer) m_objs.get(cons), null);
        m_objs.remove(cons);
      }
      m.remove(cons);
    }
    catch (Throwable ex) {
      JMSUtils.toJMSException("removeConsumer", ex);
    }
    finally {
      stopPhase("removeConsumer", tok);
    }
  }

  /**
   * Only the durable map's ConsumerInfo keys are returned, in HashMap iteration order, as a fresh
   * list.
   */
  public synchronized List listDurableConsumers() {
    long tok = startPhase("listDurableConsumers");
    try {
      List ret = new ArrayList();
      listConsumers(ret, m_dStore.keySet().iterator());
      return ret;
    }
    finally {
      stopPhase("listDurableConsumers", tok);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  private void loadMessages() throws Throwable {
    // Loading takes two passes over the file's objects. The first pass rebuilds consumers with
    // saveInfo false, because their records already exist, and maps each consumer id to its
    // ConsumerInfo; a consumer already in m_objs is a duplicate record and is deleted from the
    // file. The second pass restores messages and needs the consumer map built by the first. A
    // null scan result means there is nothing to load.
    Map consMap = new HashMap();
    Integer[] objs = getFile().scanObjects();
    if (objs == null)
      return;
    for (int i = 0; i < objs.length; ++i) {
      Object obj = ServerFile.reconstruct(getFile().readObject(objs[i]));
      if (obj instanceof ConsumerInfo) { // -- consumer
        ConsumerInfo cons = (ConsumerInfo) obj;
        if (! (m_objs.containsKey(cons))) {
          addConsumer(cons, false);
          m_objs.put(cons, objs[i]);
          consMap.put(cons.getID(), cons);
        }
        else { // handle duplication
          getFile().removeObject(objs[i], null);
        }
      }
    }
    // now it is safe to re-generate the messages
    for (int i = 0; i < objs.length; ++i) {
      Object obj = ServerFile.reconstruct(getFile().readObject(objs[i]));
      if (! (obj instanceof ConsumerInfo)) { // -- message
        DorbevelMessage msg = (DorbevelMessage) obj;
        String consID = msg.getConsumer();
        ConsumerInfo cons = (ConsumerInfo) consMap.get(consID);
        // A message is discarded with an INVALID_CONSUMER warning when its consumer id is unknown,
        // names a non-durable consumer, or has no file record, so only durable consumers' messages
        // survive a reload.
        if (cons == null || ! (cons.isDurable()) || ! (m_objs.containsKey(cons))) {
          JMSUtils.warn(ErrorCodes.getMessage(ErrorCodes.INVALID_CONSUMER,
                                              this, consID, getFile(), msg));
          getFile().removeObject(objs[i], null);
        }
        else {
          ServerStore store = (ServerStore) m_dStore.get(cons);
          store.loadMessage(msg, objs[i]);
        }
      }
    }
    // Once every message is back in its store, each store runs its own cleanMessages pass.
    cleanMessages();
  }

  /**
   * A match requires both the subscription name and the folded client id from
   * JMSUtils.getClientID, and the first match wins. For example, two clients may each own a
   * durable subscription named "s1", and each finds only its own. With no match, DURABLE_UNKNOWN
   * is passed to JMSUtils.toJMSException.
   */
  private ServerStore findDurable(String name) throws JMSException {
    ServerStore ret = null;
    String clientID = JMSUtils.fold(JMSUtils.getClientID());
    for (Iterator iter = m_dStore.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      ConsumerInfo cons = (ConsumerInfo) entry.getKey();
      ServerStore store = (ServerStore) entry.getValue();
      if (cons.getName().equals(name) &&
          clientID.equals(cons.getClientID())) {
        ret = store;
        break;
      }
    }
    if (ret == null)
      JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.DURABLE_UNKNOWN,
          this, name, clientID));
    return ret;
  }

  /**
   * The non-durable map is checked first. The returned map is used both to fetch the store and, in
   * removeConsumer, to remove the entry.
   */
  private Map findConsumer(ConsumerInfo cons) throws JMSException {
    Map m = m_ndStore.containsKey(cons) ? m_ndStore :
        (m_dStore.containsKey(cons) ? m_dStore : null);
    if (m == null) {
      JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.CONSUMER_UNKNOWN,
          this, cons));
    }
    return m;
  }

  private void cleanMessages() throws JMSException {
    cleanMessages(m_ndStore.entrySet().iterator());
    cleanMessages(m_dStore.entrySet().iterator());
  }

  private void cleanMessages(Iterator iter) throws JMSException {
    while (iter.hasNext()) {
      ServerStore store = (ServerStore) ( (Map.Entry) iter.next()).getValue();
      store.cleanMessages();
    }
  }

  /**
   * A consumer is skipped when it is noLocal and belongs to the publishing connection, or when its
   * selector is idempotent and rejects the message. A selector that is not idempotent is not
   * evaluated here, so its store receives the message. Each clone is made from the previous clone,
   * and setConsumer overwrites the consumer id, so each store sees only its own consumer's id.
   */
  private void enq(Iterator iter, String connID, String sessionID, boolean keepState,
                   DorbevelMessage msg) throws JMSException {
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      ConsumerInfo cons = (ConsumerInfo) entry.getKey();
      if (cons.getConnID().equals(connID) && cons.isNoLocal()) {
        continue;
      }

      if (cons.getSelector().isIdempotent()) {
        if (cons.getSelector().selects(msg) == false) {
          continue;
        }
      }
      ServerStore store = (ServerStore) entry.getValue();
      msg = msg.cloneMessage();
      msg.setConsumer(cons.getID());
      store.enq(connID, sessionID, keepState, msg);
    }
  }

  private void expireMessages(Iterator iter) {
    while (iter.hasNext()) {
      ServerStore store = (ServerStore) ( (Map.Entry) iter.next()).getValue();
      store.expireMessages();
    }
  }

  private void commit(Iterator iter, String sessionID) throws JMSException {
    while (iter.hasNext()) {
      ServerStore store = (ServerStore) ( (Map.Entry) iter.next()).getValue();
      store.commit(sessionID);
    }
  }

  private void rollback(Iterator iter, String sessionID) throws JMSException {
    while (iter.hasNext()) {
      ServerStore store = (ServerStore) ( (Map.Entry) iter.next()).getValue();
      store.rollback(sessionID);
    }
  }

  /**
   * Each failure is recorded in exList as a JMSException naming the store, and the loop continues.
   */
  private void close(Iterator iter, List exList) {
    while (iter.hasNext()) {
      ServerStore store = (ServerStore) ( (Map.Entry) iter.next()).getValue();
      try {
        store.close();
      }
      catch (Throwable ex) {
        exList.add(JMSUtils.makeJMSException("close(" + store + ")", ex));
      }
    }
  }

  /**
   * A consumer already present in either map or in m_objs is refused with CONSUMER_EXISTS. The
   * store goes into the map matching the consumer's durability. Only a durable consumer with
   * saveInfo true has its bytes written to the file, and the returned object id is kept in m_objs
   * for removeConsumer.
   */
  private void addConsumer(ConsumerInfo cons, boolean saveInfo) throws
      JMSException {
    long tok = startPhase("addConsumer");
    try {
      if (m_ndStore.containsKey(cons) ||
          m_dStore.containsKey(cons) ||
          m_objs.containsKey(cons))
        JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.CONSUMER_EXISTS,
            this, cons));
      ServerStore store = makeStore(cons);
      if (! (cons.isDurable())) {
        m_ndStore.put(cons, store);
      }
      else {
        m_dStore.put(cons, store);
      }
      store.addConsumer(cons);
      if (cons.isDurable() && saveInfo)
        m_objs.put(cons, getFile().writeObject(cons.toBytes(), null));
    }
    catch (Throwable ex) {
      JMSUtils.toJMSException("addConsumer", ex);
    }
    finally {
      stopPhase("addConsumer", tok);
    }
  }

  private void listConsumers(List ret, Iterator iter) {
    while (iter.hasNext())
      ret.add(iter.next());
  }

  /**
   * Maps each non-durable ConsumerInfo to its ServerStore.
   */
  private final Map m_ndStore = new HashMap();
  /**
   * Maps each durable ConsumerInfo to its ServerStore.
   */
  private final Map m_dStore = new HashMap();
  /**
   * Maps each durable ConsumerInfo to the Integer id of its record in the backing file.
   */
  private final Map m_objs = new HashMap();
}
