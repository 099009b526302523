/*
 * Holds one context parameter: a name, a declared value, an optional description and an optional
 * runtime override. writeXML emits the declared value in a context-param element. parseOrionXML
 * stores an override that getValue and writeOrionXML then prefer, so the two outputs can differ
 * for the same object.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ContextParam implements XMLizable {
	public ContextParam(String name, String value, String description) {
		this.name = name;
		this.value = value;
		this.description = description;
	}

	private String name;
	private String value;
	/**
	 * Override read from the separate mapping XML; null means none was given.
	 */
	private String runtimeValue;
	private String description;

	public String getName() {
		return name;
	}

	public String getValue() {
		// Effective value: declared "10" with override "20" gives "20"; with no override it gives
		// "10".
		if (runtimeValue != null)
			return runtimeValue;
		else
			return value;
	}

	public String getDescription() {
		return description;
	}

	public void writeXML(final PrintWriter writer, final String indent) {
		writer.println(indent + "<context-param>");
		writer.println(indent + "	<param-name>" + XMLUtils.encode(name)
				+ "</param-name>");
		// Writes the declared value rather than getValue, so an override never reaches this
		// output.
		writer.println(indent + "	<param-value>" + XMLUtils.encode(value)
				+ "</param-value>");

		if (description != null) {
			writer.println(indent + "	<description>"
					+ XMLUtils.encode(description) + "</description>");
		}

		writer.println(indent + "</context-param>");
	}

	public void writeOrionXML(final PrintWriter writer, final String indent) {
		writer.println(indent + "<context-param-mapping name=\""
				+ XMLUtils.encode(name) + "\">"
				+ XMLUtils.encode(getValue()) + "</context-param-mapping>");
	}

	public void parseOrionXML(final Node node) {
		runtimeValue = XMLUtils.getStringValue(node);
	}

	// Setter methods

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setRuntimeValue(String value) {
		this.runtimeValue = value;
	}
	
	public boolean hasRuntimeValue () {
		return runtimeValue != null;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
