/*
 * Keeps the RMI naming contexts of cluster nodes in step through messages on the cluster session,
 * each tagged with a byte "command" property. Joining (setContext) broadcasts a state request;
 * peers answer that they can send, the joiner grants permission to the first answer by its id, and
 * only the node with that id sends its full context state, which the joiner reads into its
 * contexts. For four seconds after joining, other messages are cached and replayed in arrival
 * order once a later message arrives. Value updates carry a name, an optional domain and one
 * serialized entry, and a negative length removes the binding.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.cluster.AbstractClusteredService;
import com.dorbevel.server.cluster.ClusteredServiceContext;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.server.ejb.EJBOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

public class ClusteredRMIService extends AbstractClusteredService {
  /**
   * Mask bits: 1 marks a value that can go to other nodes, 2 a remote object; TRANSFER_END is 3,
   * the same value as both bits together.
   */
  public static final int TRANSFER_SERIALIZABLE = 1;
  public static final int TRANSFER_REMOTEOBJECT = 1 << 1;
  public static final int TRANSFER_END = 3;

  /**
   * Written before every object compressObject serializes; decompressObject skips exactly this
   * many bytes before reading.
   */
  static final byte[] CONTEXTVALUE_HEADER = {
    4, 78, 2, 6, 1, 10, 98, -34};
  /**
   * Differs from CONTEXTVALUE_HEADER only in its first byte.
   */
  static final byte[] REMOTE_CONTEXTVALUE_HEADER = {
    6, 78, 2, 6, 1, 10, 98, -34};

  /**
   * Values of the "command" property; 10 to 13 are the steps of the join handshake, in order.
   */
  public static final byte CLUSTERING_CONTEXTVALUE_UPDATE = 4;

  public static final byte CLUSTERING_CAN_SEND_CONTEXTSTATE = 10;
  public static final byte CLUSTERING_CONTEXTSTATE_REQUEST = 11;
  public static final byte CLUSTERING_CONTEXTSTATE_SENDINGPERMISSION = 12;
  public static final byte CLUSTERING_CONTEXTSTATE = 13;

  /**
   * Sent in each offer to send state, and compared with the id of each permission so that only the
   * chosen node answers it.
   */
  protected long id;

  /**
   * Join window state, reset by each setContext: start time, whether the window is open, whether a
   * sender was already granted, and the messages held until the window ends.
   */
  protected long listeningStartTime;
  protected boolean listeningForInitialValues;
  protected boolean foundSender;
  protected List cachedMessages;

  protected RMIServer server;

  /**
   * The id is supplied by the server; super gets "rmi" as the service name.
   */
  protected ClusteredRMIService(RMIServer server, long id) {
    super("rmi");
    this.server = server;
    this.id = id;
  }

  public void sendContextValueUpdate(RMIContext domain, String s, Object ovalue, int mask)  throws IOException, NamingException {
    // Values without the serializable bit stay local: mask 2 sends nothing, while mask 1 or 3
    // sends.
    if ((mask & TRANSFER_SERIALIZABLE) == 0) return;

    try {
      BytesMessage m = context.getSession().createBytesMessage();
      m.setByteProperty("command", CLUSTERING_CONTEXTVALUE_UPDATE);
      m.setStringProperty("name", s);

      // Omitted for the default context, so receivers read a null domain.
      if (domain != server.defaultContext) {
        m.setStringProperty("domain", domain.domain);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // The receiver reads this body as an int mask, an int length and that many bytes.
      server.writeEntry(dos, ovalue, mask);

      byte[] bytes = baos.toByteArray();
      m.writeBytes(bytes);

      send(m);
    } catch (JMSException e) {
      // Messaging errors are logged, not thrown; an IOException from writeEntry still reaches the
      // caller.
      server.log("Error updating context value in the cluster", e);
    }
  }

  public void setContext(ClusteredServiceContext context) {
    super.setContext(context);

    if (RMIServer.DEBUG) {
      System.out.println("Cluster RMI-Service: context set");
    }

    // The window state is set before the request goes out, so answers to it fall inside the
    // window.
    listeningStartTime = System.currentTimeMillis();
    listeningForInitialValues = true;
    foundSender = false;
    cachedMessages = new ArrayList();

    try {
      // A body-less message: the command property is all the request carries.
      Message m = context.getSession().createMessage();
      m.setByteProperty("command", CLUSTERING_CONTEXTSTATE_REQUEST);
      send(m);

      if (RMIServer.DEBUG) {
        System.out.println("Cluster RMI-Service: Sent 'I want sessions' request");
      }
    } catch (JMSException e) {
      server.log("Error requesting RMI context state from the cluster", e);
    }
  }

  public void receive(Message message) {
    try {
      if (OC4JServer.ejbClusterDebug) {
        System.out.println("ClusteredRMIService.receive() cmd=" + message.getByteProperty("command"));
      }
      if (listeningForInitialValues) {
        // Within four seconds of joining only the handshake commands are acted on; anything else
        // waits in cachedMessages.
        if (System.currentTimeMillis() < (listeningStartTime + 4000 /* 4 seconds */)) {
          byte command = message.getByteProperty("command");
	  if (command == CLUSTERING_CAN_SEND_CONTEXTSTATE) {
	    // Only the first offer is granted, so exactly one peer sends its state; the permission
	    // echoes that peer's id for it to recognize.
	    if (! foundSender) {
              foundSender = true;

              Message permissionResponse = context.getSession().createMessage();
              permissionResponse.setByteProperty("command", CLUSTERING_CONTEXTSTATE_SENDINGPERMISSION);
	      permissionResponse.setLongProperty("id", message.getLongProperty("id"));

	      send(permissionResponse);

              if (RMIServer.DEBUG) {
                System.out.println("Sent 'Yes, go ahead' response");
              }
	    }
          } else if (command == CLUSTERING_CONTEXTSTATE) {
            if (RMIServer.DEBUG) {
              System.out.println("Received Sessions");
            }

            // State is only read inside the window; after it, handleMessage has no case for this
            // command and it is dropped.
            receiveContextState((BytesMessage) message);
          } else {
            cachedMessages.add(message);
          }
        } else {
          // The window closes only when a message arrives after it; the held messages run first,
          // then this one, keeping arrival order.
          listeningForInitialValues = false;

          for (Iterator it = cachedMessages.iterator(); it.hasNext();) {
            handleMessage((Message) it.next());
          }

          handleMessage(message);
        }
      } else {
        handleMessage(message);
      }
    } catch (JMSException e) {
      server.log("Error while listening to the cluster", e);
    }
  }

  public void handleMessage(Message message) throws JMSException {
    // Offers (10) and state (13) have no case, so outside the join window they and unknown
    // commands are ignored.
    switch (message.getByteProperty("command")) {
      case CLUSTERING_CONTEXTVALUE_UPDATE: {
               onMessageContextValueUpdate(message);
               break;
             }
      case CLUSTERING_CONTEXTSTATE_REQUEST: {
               onMessageContextStateRequest();
               break;
             }
      case CLUSTERING_CONTEXTSTATE_SENDINGPERMISSION: {
               onMessageContextStatePermission(message);
               break;
             }
    }
  }

  private void onMessageContextValueUpdate(Message message) throws JMSException {
    BytesMessage bm = (BytesMessage) message;

    String name = message.getStringProperty("name");
    String domainName = message.getStringProperty("domain");
    // Body layout as written by sendContextValueUpdate: mask, then length. Example: length -1
    // unbinds the name; length 20 reads 20 bytes and binds them with the mask.
    int mask = bm.readInt();

    if (OC4JServer.ejbClusterDebug) {
      System.out.println("ClusteredRMIService.onMessageContextValueUpdate()" + name + " @ " + domainName);
    }

    int length = bm.readInt();

    // Remove value
    if (length < 0) {
      RMIContext cd = server.getContext(domainName, null, null, true, false);

      // When no context is found for the domain, the update is dropped.
      if (cd != null) {
        cd.removeBinding(name);
      }
    } // Put value
    else {
      byte[] serial = new byte[length];
      bm.readBytes(serial);

      RMIContext cd = server.getContext(domainName, null, null, true, false);

      if (cd != null) {
        cd.putBinding(name, serial, mask);
      }
    }
  }

  private void onMessageContextStatePermission(Message message) {
    try {
      long mid = message.getLongProperty("id");

      if (OC4JServer.ejbClusterDebug) {
        System.out.println("ClusteredRMIService.onMessageContextStatePermission()" + name + " id: " + mid + " in " + id);
      }

      // The permission goes to every node; each compares the id, so two nodes sharing an id would
      // both send state.
      if (mid == id) {
        sendContextState();
      }
    } catch (JMSException e) {
      server.log("Error sending RMI context state", e);
    }
  }

  private void onMessageContextStateRequest() {
    try {
      Message responseMessage = context.getSession().createMessage();
      responseMessage.setByteProperty("command", CLUSTERING_CAN_SEND_CONTEXTSTATE);
      // Carries this node's id, which the joiner echoes back in its permission.
      responseMessage.setLongProperty("id", id);
      if (OC4JServer.ejbClusterDebug) {
        System.out.println("ClusteredRMIService.onMessageContextStateRequest() id: " + id);
      }
      send(responseMessage);
    } catch (JMSException e) {
      server.log("Error handling RMI cluster message", e);
    }
  }

  public void sendContextState() {
    try {
      // The whole state is built in memory first, so its length can precede it in the body.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      writeContextState(os);

      BytesMessage bytesMessage = context.getSession().createBytesMessage();

      byte[] packagedSessions = os.toByteArray();

      // receiveContextState reads this int first to size its buffer.
      bytesMessage.writeInt(packagedSessions.length);

      if (RMIServer.DEBUG) {
        System.out.println("Sending " + packagedSessions.length + " long response");
      }

      bytesMessage.writeBytes(packagedSessions);

      bytesMessage.setByteProperty("command", CLUSTERING_CONTEXTSTATE);

      if (OC4JServer.ejbClusterDebug) {
        System.out.println("ClusteredRMIService.sendContextState()" +
                           packagedSessions.length);
      }

      send(bytesMessage);

      if (RMIServer.DEBUG) {
        System.out.println("Sent sessions");
      }
    } catch (Exception e) {
      server.log("Error while sending sessions to the cluster", e);
    }
  }

  public void receiveContextState(BytesMessage message) {
    try {
      // The length prefix written by sendContextState sizes the buffer before the bytes are read.
      byte[] packagedSessions = new byte[message.readInt()];

      if (RMIServer.DEBUG) {
        System.out.println("Receiving " + packagedSessions.length + " long response");
      }

      message.readBytes(packagedSessions);

      if (OC4JServer.ejbClusterDebug) {
        System.out.println("ClusteredRMIService.receiveContextState()" +
                           packagedSessions.length);
      }

      readContextState(new ByteArrayInputStream(packagedSessions));
    } catch (Exception e) {
      // Any failure, including a bad cast or a short body, is printed and logged; the join goes on
      // without the state.
      System.err.println("Error while receiving context-state from the cluster: " + e.getMessage());
      server.log("Error while receiving context-state from the cluster", e);
    }
  }

  public void writeContextState(OutputStream bos) throws IOException {
    DataOutputStream out = new DataOutputStream(bos);
    server.writeEntries(out);
    // Closing the data stream also closes the passed stream; for a ByteArrayOutputStream that has
    // no effect on its contents.
    out.close();
  }

  /**
   * Stream layout: repeated records of true, a domain name, and that context's entries, ended by
   * false; an empty name stands for the null domain.
   */
  public void readContextState(InputStream bis) throws IOException {
    DataInputStream in = new DataInputStream(bis);

    if (RMIServer.DEBUG) {
      System.out.println("Reading context state...");
    }

    while (in.readBoolean()) {
      String domainName = in.readUTF();

      if (domainName.equals("")) {
        domainName = null;
      }

      RMIContext context = server.getContext(domainName, null, null, true, false);

      if (context != null) {
        if (OC4JServer.ejbClusterDebug) {
          System.out.println("ClusteredRMIService.readContextState() - update" + context.domain);
        }
        context.readEntries(in);
      } else {
        if (OC4JServer.ejbClusterDebug) {
          System.out.println("ClusteredRMIService.readContextState() - new" + domainName);
        }
        // A domain with no local context gets a new RMIContext built for it, and its entries are
        // read into that.
        new RMIContext(server, domainName, null, false).readEntries(in);
      }
    }

    in.close();
  }

  public static byte[] compressObject(Object obj) throws IOException, NamingException {
    // A delayed binding is resolved first, so the instance itself is serialized rather than the
    // binding.
    if (obj instanceof DelayedBinding) {
      obj = ((DelayedBinding) obj).getInstance();
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(CONTEXTVALUE_HEADER);
    ObjectOutputStream oos = new EJBOutputStream(baos);
    oos.writeObject(obj);
    oos.flush();
    oos.close();

    return baos.toByteArray();
  }

  public static Object decompressObject(byte[] data, ClassLoader loader) throws IOException, ClassNotFoundException {
    // Reading starts after the header bytes; the loader is passed to EJBInputStream for the
    // classes of the object.
    ObjectInputStream ois = new EJBInputStream(new ByteArrayInputStream(data, CONTEXTVALUE_HEADER.length, data.length), loader);

    Object obj = ois.readObject();
    ois.close();

    return obj;
  }

  public ServerIdentification[] getKnownPeers() {
    // Delegates to the cluster context set by setContext.
    return context.getKnownPeers();
  }
}
