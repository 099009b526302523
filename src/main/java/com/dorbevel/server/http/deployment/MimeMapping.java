/*
 * Maps a file extension (key) to a MIME type (value), using KeyValueMapping's parsing and writing
 * with the mime-mapping, extension and mime-type tag names. It adds a request handler, which comes
 * either from a request-handler child of the mapping element or from the attribute of the same
 * name on a separate deployment element. writeDeploymentXML emits that handler in such a
 * deployment element.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.KeyValueMapping;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A MimeMapping
 */
public class MimeMapping extends KeyValueMapping {

	private String requestHandler;

	public MimeMapping() {
	}

	public MimeMapping(String key, String value) {
		setKey(key);
		setValue(value);
	}

	public MimeMapping(Node node) throws InstantiationException {
		super(node, "mime-mapping", "extension", "mime-type");
	}

	public void parseXML(Node node) throws InstantiationException {
		parseXML(node, "mime-mapping", "extension", "mime-type");
	}

	protected void parseAdditionalField(String urlTagName, Node n)
			throws InstantiationException {
		// A request-handler child is kept here; any other child is deferred to the superclass.
		if (n.getNodeName().equals("request-handler"))
			requestHandler = XMLUtils.getStringValue(n);
		else
			super.parseAdditionalField(urlTagName, n);
	}

	public void parseDeploymentXML(final Node node)
			throws InstantiationException {
		final String handler = XMLUtils.getNodeAttribute(node, "request-handler");

		// An absent attribute keeps any handler already parsed from the mapping element.
		if (handler != null)
			this.requestHandler = handler;
	}

	public void writeDeploymentXML(final PrintWriter writer, String indent) {
		writer.print(indent + "<mime-mapping-deployment" + " type=\""
				+ getKey() + "\"");

		if (requestHandler != null)
			writer.print(" request-handler=\""
					+ getRequestHandler() + "\"");

		writer.println(" />");
	}

	/**
	 * Gets the requestHandler
	 * 
	 * @return Returns a String
	 */
	public String getRequestHandler() {
		return requestHandler;
	}

	/**
	 * Sets the requestHandler
	 * 
	 * @param requestHandler
	 *            The requestHandler to set
	 */
	public void setRequestHandler(String requestHandler) {
		this.requestHandler = requestHandler;
	}

	public void writeXML(final PrintWriter writer, String indent) {
		writeXML(writer, indent, "txt", "text/plain", "mime-mapping",
				"extension", "mime-type", false);
	}
}
