/*
 * Reads and writes a connectors configuration document of ConnectorModule entries.
 * parseDeploymentMainNode turns each "connector" node into a ConnectorModule and hands every other
 * node to XMLConfig. getConnectors exposes the result, and writeConfig prints the XML header and
 * DOCTYPE before writeXML emits the oc4j-connectors root with each module inside it.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.ConnectorModule;
import com.dorbevel.xml.XMLConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLConnectorsConfig extends XMLConfig {

    /**
     * Null until the first connector node is parsed, unless a collection was passed in;
     * getConnectors and writeXML both allow for null.
     */
    protected Collection connectors;

    public XMLConnectorsConfig(Collection connectors) {
        super(null);
        this.connectors = connectors;
    }

    public XMLConnectorsConfig(URL url) throws IOException, SAXException, InstantiationException {
        super(url, null);
    }

    public void parseDeploymentMainNode(Node node) throws InstantiationException {
        if (node.getNodeName().equals("connector")) {
            ConnectorModule con = new ConnectorModule(node);
            if (connectors == null) {
                connectors = new ArrayList();
            }
            // Dropping an equal entry first means a later duplicate replaces the earlier one and
            // moves to the end; equality comes from ConnectorModule.equals.
            if (connectors.contains(con)) {
                connectors.remove(con);
            }
            connectors.add(con);
        } else {
            super.parseDeploymentMainNode(node);
        }
    }

    public Collection getConnectors() {
        // Returns the shared empty set when nothing was parsed or supplied, so callers never see
        // null.
        return (connectors == null ? Collections.EMPTY_SET : connectors);
    }

    protected String getDTDPath() {
        return "META-INF/oc4j-connectors-9_04.dtd";
    }

    public void verifyDocumentType(String doctype) throws InstantiationException {
        // Only the exact doctype "oc4j-connectors" is accepted; any other name raises
        // InstantiationException naming this config.
        if (!doctype.equals("oc4j-connectors")) {
            throw new InstantiationException(getName() + " contained a " + doctype + " file, not a connectors file as expected");
        }
    }

    public void writeConfig(PrintWriter pw) throws IOException {
        pw.println("<?xml version=\"1.0\" standalone='yes'?>");
        pw.println("<!DOCTYPE oc4j-connectors PUBLIC \"-//Oracle//DTD Connectors configuration 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/oc4j-connectors-9_04.dtd\">");
        pw.println();
        writeXML(pw, "");
    }

    public void writeXML(PrintWriter pw, String indent) throws IOException {
        pw.println("<oc4j-connectors>");
        if (connectors != null) {
            ConnectorModule con;
            // The update clause writes each module right after the body fetches it, indented one
            // tab deeper than indent.
            for (Iterator ci = connectors.iterator(); ci.hasNext(); con.writeOrionXML(pw, indent + "\t")) {
                con = (ConnectorModule) ci.next();
            }
        }
        pw.println("</oc4j-connectors>");
    }
}
