/*
 * Reads and writes the rmi-server configuration document. Overridden parse hooks fill in server
 * nodes, an access mask, cluster settings and a call-serialization flag, and writeConfig and
 * writeXML serialize them back as XML. Cluster settings come from a cluster element: a missing or
 * unusable port or host is replaced with a default, and the node ID is taken from OC4JServer. init
 * runs the inherited initialization, then lets the port.rmi system property override the port.
 * reset returns the parsed instance fields to their defaults.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class XMLRMIServerConfig extends XMLServerConfig implements RMIServerConfig {


    /**
     * Static, so all instances share it; each parsed cluster element overwrites it with that
     * element's id attribute, and reset does not clear it.
     */
    public static String islandId; 
    private   List    nodes;
    private   boolean clustered;
    private   InetAddress clusteringAddress;
    private   int         clusteringPort;
    private   long        clusteringID;
    private   String      clusterUsername;
    private   String      clusterPassword;
    private   String      clusterIslandId;

    private boolean serializeCalls = false;

    private AccessRegionSet accessRegionSet;

    /**
     * Used as the cluster address when the host attribute is absent or does not resolve.
     */
    public static final String DEFAULT_RMI_MULTICAST_GROUP =  "230.230.0.1";

    public void reset() {
        nodes              = null;
        clustered          = false;
        clusteringAddress  = null;
        clusteringID       = 0;
        clusteringPort     = 0;
        clusterUsername    = null;
        clusterPassword    = null;
        clusterIslandId    = null;
        accessRegionSet    = null;
        serializeCalls     = false;
    }

    public XMLRMIServerConfig(XMLApplicationServerConfig parent) {
        // The same parent serves both as the parent config and as the user-manager source.
        this(parent, parent);
    }

    public XMLRMIServerConfig(XMLApplicationServerConfig parent, XMLServerConfig parentUserManager) {
        super( parent, parentUserManager);
    }

    public void verifyDocumentType(String name) throws InstantiationException {
        // Any root element other than rmi-server is rejected before parsing goes further.
        if (!name.equals("rmi-server"))
            throw new InstantiationException("rmi-server document type expected");
    }


    protected void parseDeploymentRootNodeValue(String name,
                                                String value)
            throws InstantiationException {
        // Any value other than "true", ignoring case, gives false; null does too, since
        // equalsIgnoreCase(null) returns false. Other names are handled by the superclass.
        if (name.equals("serialize-connection-calls"))
            serializeCalls = "true".equalsIgnoreCase(value);
        else
            super.parseDeploymentRootNodeValue(name, value);
    }

    public void parseDeploymentMainNode(Node node) throws InstantiationException {
        String nodeName = node.getNodeName();
        // Each server element appends one RMIServerInfo in document order. A second access-mask
        // replaces the first, and unrecognised elements go to the superclass.
        if (nodeName.equals("server")) {
            addNode(new RMIServerInfo(node));
        } else if (nodeName.equals("cluster")) {
            parseClusteringNode(node);
        } else if (nodeName.equals("access-mask")) {
            try {
                accessRegionSet = AccessRegionSet.getSet(node);
            } catch (Exception e) {
                // Every failure is wrapped as InstantiationException, keeping only its message.
                throw new InstantiationException("Error initializing AccessRegionSet: " + e.getMessage());
            }
        } else
            super.parseDeploymentMainNode(node);
    }

    protected void parseClusteringNode(Node node) throws InstantiationException {
        // Set before the attribute checks, so a cluster element missing username or password
        // leaves clustered true when the exception is thrown.
        clustered = true;

        String host = XMLUtils.getNodeAttribute(node, "host");
        String port = XMLUtils.getNodeAttribute(node, "port");
        String id = XMLUtils.getNodeAttribute(node, "id");
        //the purpose of islandId is to identify a cluster by id
        islandId = id;
        clusterIslandId = id;
        clusterUsername = XMLUtils.getNodeAttribute(node, "username");
        clusterPassword = XMLUtils.getNodeAttribute(node, "password");
        if (clusterUsername == null) {
            throw new InstantiationException("<cluster> tag is missing the username attribute");
        }

        if (clusterPassword == null) {
            throw new InstantiationException("<cluster> tag is missing the password attribute");
        }

        // A port that does not parse is ignored and the field keeps its value; from the initial 0,
        // the check below then substitutes 9127, so port="abc" yields 9127.
        if (port != null) {
            try {
                clusteringPort = Integer.parseInt(port);
            } catch (NumberFormatException e) {

            }
        }

        // A host that does not resolve is likewise ignored, and the default multicast group is
        // used below.
        if (host != null) {
            try {
                clusteringAddress = InetAddress.getByName(host);
            } catch (UnknownHostException e) {

            }
        }
        // The cluster ID comes from the server's node ID, not from the id attribute, which only
        // sets islandId and clusterIslandId.
        clusteringID = OC4JServer.getNodeId();
        if ( clusteringPort == 0 ){
            clusteringPort = 9127;
        }
        if ( clusteringAddress == null ){
            try {
                clusteringAddress = InetAddress.getByName(DEFAULT_RMI_MULTICAST_GROUP );
            } catch (UnknownHostException e) {

            }
        }
        if ( OC4JServer.ejbClusterDebug) {
            System.out.println("cluster id = " + getClusterID() );
            System.out.println("cluster port = " + getClusterPort() );
            System.out.println("cluster host = " + host );
            System.out.println("cluster islandId = " + islandId );
        }
    }

    public void addNode(RMIServerInfo n) {
        // The list is created lazily, so nodes stays null until the first server element arrives.
        if (nodes == null)
            nodes = new ArrayList();

        nodes.add(n);
    }

    protected int getDefaultPort() {
        return 23791;
    }

    protected String getDTDPath() {
        return "META-INF/rmi-server-9_04.dtd";
    }

    public List getNodes() {
        // A null list maps to the shared empty list; otherwise the field itself is returned, so
        // changes a caller makes to it alter this config.
        if (nodes == null)
            return Collections.EMPTY_LIST;
        else
            return nodes;
    }

    public boolean isClustered() {
        return clustered;
    }

    public int getClusterPort() {
        return clusteringPort;
    }

    public long getClusterID() {
        return clusteringID;
    }

    public InetAddress getClusterAddress() {
        return clusteringAddress;
    }

    public AccessRegionSet getAccessRegionSet() {
        return accessRegionSet;
    }

    public String getClusterUsername() {
        return clusterUsername;
    }

    public String getClusterPassword() {
        // The stored value goes through the global SecuritySensitive decoder on every call, with
        // null as the second argument; the field keeps the attribute exactly as read.
        return SecuritySensitive.global().decode(clusterPassword, null);
    }

    public void writeConfig(PrintWriter out) throws IOException {
        // Writes the XML declaration, the DOCTYPE and a blank line, then the element with no
        // indentation.
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE rmi-server PUBLIC \"-//Oracle//DTD" +
                " OC4J  RMI-Server 9.04//EN\""
                + " \"http://xmlns.oracle.com/ias/dtds/rmi-server-9_04.dtd\">");
        out.println();
        writeXML(out, "");
    }

    public void writeXML(PrintWriter out, String indention)
            throws IOException
    {
        out.print(indention + "<rmi-server");
        out.print(" host=\"" + XMLUtils.encode( getAddress().getHostName() ) + "\"");
        // The port attribute is omitted when it equals 23791, the value getDefaultPort returns.
        if (getPort() != 23791) {
            out.print(" port=\"" + getPort() + "\"");
        }

        if(serializeCalls) {
            out.print(" serialize-connection-calls=\"" + serializeCalls + "\"");
        }
        if (getTaskManagerInterval() > 0) {
            out.println(" taskmanager-interval=\"" + getTaskManagerInterval() + "\"");
        }

        out.println(">");

        if (nodes != null)
            XMLUtils.writeAll(nodes, out, indention + "\t");

        if (accessRegionSet != null)
            accessRegionSet.writeXML(out, indention + "\t");

        // Written only when a cluster element was parsed; id, username and password appear only
        // when set, and the password is written as stored, not through getClusterPassword.
        if (clustered) {
            out.print(indention + "\t<cluster host=\""
                    + XMLUtils.encode(clusteringAddress.getHostName())
                    + "\" port=\""
                    + clusteringPort + "\"");
            if ( clusterIslandId != null )
                out.print(" id=\"" + XMLUtils.encode(clusterIslandId) + "\"");
            if ( clusterUsername != null )
                out.print(" username=\"" + XMLUtils.encode(clusterUsername) + "\"");
            if ( clusterPassword != null )
                out.print(" password=\"" + XMLUtils.encode(clusterPassword) + "\"");
            out.println(" />");
        }

        out.println(indention + "</rmi-server>");

    }

    public boolean getSerializeCalls() {
        return serializeCalls;
    }

    public void init(URL deployment) throws InstantiationException, IOException {
        super.init(deployment);

        // port.rmi overrides the port read from the document. If it is not an integer, the
        // property is rewritten with the current port, so a value of "x" is replaced by that port.
        String rmiPortStr = System.getProperty("port.rmi");
        if (rmiPortStr != null) {
            try {
                port = Integer.parseInt(rmiPortStr);
            } catch (NumberFormatException nf) {
                System.setProperty("port.rmi", Integer.toString(port));
            }
        }
    }
}
