/*
 * Reads and writes a data-sources configuration document as a List of DataSourceConfig. Each
 * "data-source" node becomes one DataSourceConfig, followed by derived entries for the XA, pooled
 * and EJB locations it names. Other nodes go to XMLConfig. writeConfig prints the header and
 * DOCTYPE, and writeXML then writes only entries whose isImplicit() is false.
 */
package com.dorbevel.server;

import com.dorbevel.xml.XMLConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLDataSourcesConfig extends XMLConfig {

    /**
     * Null until a data-source node is parsed, unless a list was supplied; getDataSources and
     * writeXML handle null.
     */
    protected List dataSources;

    public XMLDataSourcesConfig(List dataSources) {
        super(null);
        this.dataSources = dataSources;
    }

    public XMLDataSourcesConfig(URL url) throws IOException, SAXException, InstantiationException {
        super(url, null);
    }

    public void parseDeploymentMainNode(Node n) throws InstantiationException {
        if (n.getNodeName().equals("data-source")) {
            parseDataSource(n);
        } else {
            super.parseDeploymentMainNode(n);
        }
    }

    /**
     * Appends the parsed entry first, then up to three derived entries in the order XA, pooled,
     * EJB. Example: a node with xa-location and ejb-location but no pooled location yields three
     * entries: base, XA and EJB.
     */
    public void parseDataSource(Node ds) throws InstantiationException {
        DataSourceConfig dsconfig = new DataSourceConfig(ds);
        if (dataSources == null) {
            dataSources = new ArrayList();
        }
        dataSources.add(dsconfig);
        // The XA entry uses the XA location as its own location and points back at the base
        // location. It copies pool sizing, timeouts, retry settings, credentials and fatal error
        // codes.
        if (dsconfig.getXALocation() != null) {
            DataSourceConfig xadsconfig = new DataSourceConfig(true);
            xadsconfig.setClassName("com.dorbevel.sql.DriverManagerXADataSource");
            xadsconfig.setLocation(dsconfig.getXALocation());
            xadsconfig.setSourceLocation(dsconfig.getLocation());
            xadsconfig.setMinConnections(dsconfig.getMinConnections());
            xadsconfig.setMaxConnections(dsconfig.getMaxConnections());
            xadsconfig.setCleanAvailableConnectionsThreshold(dsconfig.getCleanAvailableConnectionsThreshold());
            xadsconfig.setRacEnabled(dsconfig.isRacEnabled());
            xadsconfig.setInactivityTimeout(dsconfig.getInactivityTimeout());
            xadsconfig.setMaxConnectionAttempts(dsconfig.getMaxConnectionAttempts());
            xadsconfig.setConnectionRetryInterval(dsconfig.getConnectionRetryInterval());
            xadsconfig.setWaitTimeout(dsconfig.getWaitTimeout());
            xadsconfig.setTaskManagerInterval(dsconfig.getTaskManagerInterval());
            xadsconfig.setUsername(dsconfig.getUsername());
            xadsconfig.setPassword(dsconfig.getObfuscatedPassword());
            xadsconfig.setFatalErrorCodes(dsconfig.getFatalErrorCodes());
            dataSources.add(xadsconfig);
        }
        // The pooled entry mirrors the XA entry but takes the pooled location and the
        // OrionPooledDataSource class.
        if (dsconfig.getPooledLocation() != null) {
            DataSourceConfig pooledconfig = new DataSourceConfig(true);
            pooledconfig.setClassName("com.dorbevel.sql.OrionPooledDataSource");
            pooledconfig.setLocation(dsconfig.getPooledLocation());
            pooledconfig.setSourceLocation(dsconfig.getLocation());
            pooledconfig.setMinConnections(dsconfig.getMinConnections());
            pooledconfig.setMaxConnections(dsconfig.getMaxConnections());
            pooledconfig.setCleanAvailableConnectionsThreshold(dsconfig.getCleanAvailableConnectionsThreshold());
            pooledconfig.setRacEnabled(dsconfig.isRacEnabled());
            pooledconfig.setInactivityTimeout(dsconfig.getInactivityTimeout());
            pooledconfig.setMaxConnectionAttempts(dsconfig.getMaxConnectionAttempts());
            pooledconfig.setConnectionRetryInterval(dsconfig.getConnectionRetryInterval());
            pooledconfig.setWaitTimeout(dsconfig.getWaitTimeout());
            pooledconfig.setTaskManagerInterval(dsconfig.getTaskManagerInterval());
            pooledconfig.setUsername(dsconfig.getUsername());
            pooledconfig.setPassword(dsconfig.getObfuscatedPassword());
            pooledconfig.setFatalErrorCodes(dsconfig.getFatalErrorCodes());
            dataSources.add(pooledconfig);
        }
        // The EJB entry also carries the default flag, the URL, and both the XA and pooled
        // locations, and it takes the EJB location as its own.
        if (dsconfig.getEJBLocation() != null) {
            DataSourceConfig ejbdsconfig = new DataSourceConfig(true);
            ejbdsconfig.setClassName("com.dorbevel.sql.OrionCMTDataSource");
            ejbdsconfig.setDefault(dsconfig.isDefault());
            ejbdsconfig.setLocation(dsconfig.getEJBLocation());
            ejbdsconfig.setXASourceLocation(dsconfig.getXALocation());
            ejbdsconfig.setPooledLocation(dsconfig.getPooledLocation());
            ejbdsconfig.setMinConnections(dsconfig.getMinConnections());
            ejbdsconfig.setMaxConnections(dsconfig.getMaxConnections());
            ejbdsconfig.setMaxConnectionAttempts(dsconfig.getMaxConnectionAttempts());
            ejbdsconfig.setCleanAvailableConnectionsThreshold(dsconfig.getCleanAvailableConnectionsThreshold());
            ejbdsconfig.setRacEnabled(dsconfig.isRacEnabled());
            ejbdsconfig.setConnectionRetryInterval(dsconfig.getConnectionRetryInterval());
            ejbdsconfig.setWaitTimeout(dsconfig.getWaitTimeout());
            ejbdsconfig.setTaskManagerInterval(dsconfig.getTaskManagerInterval());
            // An EJB location needs an XA location. The base entry, and a pooled entry if there is
            // one, are already in the list when the exception is thrown.
            if (dsconfig.getXALocation() != null) {
                ejbdsconfig.setInactivityTimeout(dsconfig.getInactivityTimeout());
            } else {
                throw new InstantiationException("Cannot specify ejb-location and leave out xa-location");
            }
            ejbdsconfig.setURL(dsconfig.getURL());
            ejbdsconfig.setUsername(dsconfig.getUsername());
            ejbdsconfig.setPassword(dsconfig.getObfuscatedPassword());
            ejbdsconfig.setFatalErrorCodes(dsconfig.getFatalErrorCodes());
            dataSources.add(ejbdsconfig);
        }
    }

    public List getDataSources() {
        // Returns the shared empty list when nothing was parsed or supplied.
        return (dataSources == null) ? Collections.EMPTY_LIST : dataSources;
    }

    protected String getDTDPath() {
        return "META-INF/data-sources-9_04.dtd";
    }

    public void verifyDocumentType(String doctype) throws InstantiationException {
        // Only the doctype "data-sources" is accepted; any other name raises
        // InstantiationException.
        if (!doctype.equals("data-sources")) {
            throw new InstantiationException(getName() + " contained a " + doctype + " file, not a data-sources file as expected");
        }
    }

    public void writeConfig(PrintWriter pw) throws IOException {
        pw.println("<?xml version=\"1.0\"?>");
        pw.println("<!DOCTYPE data-sources PUBLIC \"-//ORACLE//DTD OC4J Data-sources configuration 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/data-sources-9_04.dtd\">");
        pw.println();
        writeXML(pw, "");
    }

    public void writeXML(PrintWriter pw, String indent) throws IOException {
        pw.println("<data-sources>");
        if (dataSources != null) {
            for (Iterator ds = dataSources.iterator(); ds.hasNext();) {
                DataSourceConfig cfg = (DataSourceConfig) ds.next();
                // Entries whose isImplicit() is true are skipped, so they never appear in the
                // written document.
                if (!cfg.isImplicit()) {
                    cfg.writeXML(pw, indent + "\t");
                }
            }
        }
        pw.println("</data-sources>");
    }
}
