/*
 * Holds the class name of one listener and writes it back as a listener element. The name is
 * either read from the listener-class subtag of a node or passed in directly.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A ListenerDescriptor
 */
public class ListenerDescriptor implements XMLizable {
	public ListenerDescriptor(final String className) {
		this.className = className;
	}

	public ListenerDescriptor(final Node node) throws InstantiationException {
		className = XMLUtils.getSubnodeValue(node, "listener-class");

		// The node constructor refuses a listener without a class, though the String constructor
		// and the setter accept null.
		if (className == null)
			throw new InstantiationException("listener tag with missing listener-class subtag");
	}

	private String className;

	/**
	 * Gets the className
	 * 
	 * @return Returns a String
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Sets the className
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	public void writeXML(final PrintWriter writer, final String indent) {
		writer.println(indent + "<listener>");

		writer.println(indent + "	<listener-class>"
				+ XMLUtils.encode(className) + "</listener-class>");

		writer.println(indent + "</listener>");
	}

	public String toString() {
		return className;
	}
}
