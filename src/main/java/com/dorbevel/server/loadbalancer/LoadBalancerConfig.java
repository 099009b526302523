/*
 * Holds load-balancer settings read from an XML deployment document and writes them back as the
 * same kind of document. parseDeploymentRootNodeValue handles root attributes and
 * parseDeploymentMainNode handles child elements, each passing names it does not know to the
 * superclass. Island elements get IDs 1, 2, 3 in document order. writeXML leaves out most
 * attributes that still hold their constructor defaults.
 */
package com.dorbevel.server.loadbalancer;

import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.ssl.SSLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class LoadBalancerConfig extends XMLServerConfig {

	private boolean secure;
	private SSLConfig sslConfig;
	/**
	 * Island objects in document order, written back as child elements.
	 */
	private List islands;
	private int minimumIsland;
	private int maximumIsland;
	private String selectionAlgorithm;
	private boolean useSessionID;
	private boolean useIP;
	private boolean useKeepAlives;

	/**
	 * Next ID for a parsed island; starts at 1 and only increases.
	 */
	private int currentIslandID;

	public LoadBalancerConfig() {
		super(null);
		 this.islands = new ArrayList();
		 this.minimumIsland = 0;
		 this.maximumIsland = Integer.MAX_VALUE;
		 this.selectionAlgorithm = "random";
		 this.useSessionID = true;
		 this.useIP = true;
		 this.useKeepAlives = true;

		 this.currentIslandID = 1;
	}

	/**
	 * Writes a whole document: XML declaration, DOCTYPE, a blank line, then the root element.
	 */
	public void writeConfig(PrintWriter print) throws IOException {
		print.println("<?xml version=\"1.0\"?>");

		print
				.println("<!DOCTYPE load-balancer PUBLIC \"-//ORACLE//DTD OC4J Load-Balancer 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/load-balancer-9_04.dtd\">");
		print.println();

		writeXML(print, "");
	}

	/**
	 * selection-type is written whenever it is non-null, so the default "random" always appears.
	 * The other attributes appear only away from their defaults: secure when true, minimum-island
	 * unless 0, maximum-island unless Integer.MAX_VALUE, and the use flags when false. ssl-config
	 * is written only when secure is also true.
	 */
	public void writeXML(PrintWriter print, String indent) throws IOException {
		print.print(new StringBuilder().append(indent)
				.append("<load-balancer host=\"").append(
						XMLUtils.encode(getAddress().getHostName())).append(
						"\" port=\"").append(getPort()).append("\"")
				.toString());

		if (this.secure) {
			print.print(" secure=\"true\"");
		}

		if (this.selectionAlgorithm != null) {
			print.print(new StringBuilder().append(" selection-type=\"").append(
					this.selectionAlgorithm).append("\"").toString());
		}

		if (this.minimumIsland != 0) {
			print.print(new StringBuilder()
					.append(" minimum-island=\"").append(
							this.minimumIsland).append("\"").toString());
		}

		if (this.maximumIsland != Integer.MAX_VALUE) {
			print.print(new StringBuilder()
					.append(" maximum-island=\"").append(
							this.maximumIsland).append("\"").toString());
		}

		if (!(this.useSessionID)) {
			print.print(" use-session-id=\"false\"");
		}

		if (!(this.useIP)) {
			print.print(" use-ip=\"false\"");
		}

		if (!(this.useKeepAlives)) {
			print.print(" use-keep-alives=\"false\"");
		}

		print.println(">");

		if ((this.secure) && (this.sslConfig != null)) {
			this.sslConfig.writeXML(print, new StringBuilder().append(indent)
					.append("\t").toString());
		}

		XMLUtils.writeAll(this.islands, print, new StringBuilder().append(
				indent).append("\t").toString());

		print.println(new StringBuilder().append(indent)
				.append("</load-balancer>").toString());
	}

	/**
	 * secure becomes true only for "true" in any case, while the use flags become false only for
	 * "false" in any case, so e.g. "no" leaves them true. A non-numeric island bound makes
	 * Integer.parseInt throw NumberFormatException rather than InstantiationException.
	 */
	public void parseDeploymentRootNodeValue(String name, String value)
			throws InstantiationException {
		if (name.equals("secure")) {
			this.secure = "true".equalsIgnoreCase(value);
		} else if (name.equals("minimum-island")) {
			this.minimumIsland = Integer.parseInt(value);
		} else if (name.equals("maximum-island")) {
			this.maximumIsland = Integer.parseInt(value);
		} else if (name.equals("selection-type")) {
			this.selectionAlgorithm = value;
		} else if (name.equals("use-ip")) {
			this.useIP = !("false".equalsIgnoreCase(value));
		} else if (name.equals("use-keep-alives")) {
			this.useKeepAlives = !("false".equalsIgnoreCase(value));
		} else if (name.equals("use-session-id")) {
			this.useSessionID = !("false".equalsIgnoreCase(value));
		} else
			super.parseDeploymentRootNodeValue(name, value);
	}

	public void verifyDocumentType(String type) throws InstantiationException {
		if (!(type.equals("load-balancer")))
			throw new InstantiationException(
					new StringBuilder()
							.append("Expected load-balancer file, not ")
							.append(type).toString());
	}

	public int getMinimumIsland() {
		return this.minimumIsland;
	}

	public int getMaximumIsland() {
		return this.maximumIsland;
	}

	public boolean getUseIP() {
		return this.useIP;
	}

	public boolean getUseKeepAlives() {
		return this.useKeepAlives;
	}

	public void setUseKeepAlives(boolean useKeepAlives) {
		this.useKeepAlives = useKeepAlives;
	}

	public boolean getUseSessionID() {
		return this.useSessionID;
	}

	public String getServerSelector() {
		return this.selectionAlgorithm;
	}

	protected int getDefaultPort() {
		return (this.secure ? 443 : 80);
	}

	/**
	 * Resolves the name immediately; an unknown host becomes an InstantiationException carrying
	 * the name and the resolver's message.
	 */
	public void setHost(String addressName) throws InstantiationException {
		try {
			setAddress(InetAddress.getByName(addressName));
		} catch (UnknownHostException e) {
			throw new InstantiationException(new StringBuilder().append(
					"Unknown host: ").append(addressName).append(" (").append(
					e.getMessage()).append(")").toString());
		}
	}

	/**
	 * Text nodes are skipped, and each island element takes the next ID, e.g. the third island is
	 * numbered 3.
	 */
	public void parseDeploymentMainNode(Node childNode)
			throws InstantiationException {
		String nodeName = childNode.getNodeName();

		if (nodeName.equals("#text"))
			return;
		if (nodeName.equals("ssl-config"))
			this.sslConfig = new SSLConfig(childNode, getURL());
		else if (nodeName.equals("island"))
			addIsland(new Island(childNode, this.currentIslandID++));
		else
			super.parseDeploymentMainNode(childNode);
	}

	public void addIsland(Island island) {
		this.islands.add(island);
	}

	public void setUseSessionID(boolean useSessionID) {
		this.useSessionID = useSessionID;
	}

	public void setUseIP(boolean useIP) {
		this.useIP = useIP;
	}

	/**
	 * Returns the list itself, so changes made by callers change what writeXML emits.
	 */
	public List getIslands() {
		return this.islands;
	}

	public void setMinimumIsland(int minimumIsland) {
		this.minimumIsland = minimumIsland;
	}

	public void setMaximumIsland(int maximumIsland) {
		this.maximumIsland = maximumIsland;
	}

	public void setSelectionAlgorithm(String serverSelector) {
		this.selectionAlgorithm = serverSelector;
	}
}
