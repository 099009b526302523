/*
 * Builds a filter description from a filter element and writes it back as one. The node
 * constructor walks the child nodes and routes each known tag to the inherited setters or to
 * parseInitParameter. It then checks that a name and a class were found. writeXML emits the fields
 * in a fixed order, followed by the init parameters.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterDescriptor extends WebComponentDescriptor implements XMLizable {
	public FilterDescriptor() {
	}

	public FilterDescriptor(final Node node) throws InstantiationException {
		// Access subtags
		final NodeList nl = node.getChildNodes();

		if (nl != null)
			for (int z = 0; z < nl.getLength(); z++) {
				final Node n = nl.item(z);
				final String tagName = n.getNodeName();

				// DOM gives non-element nodes names such as #text and #comment, so whitespace and
				// comments between subtags are skipped.
				if (tagName.startsWith("#"))
					continue;

				if (tagName.equals("icon"))
					setIcon(new IconDescriptor(n));
				else if (tagName.equals("filter-name"))
					setName(XMLUtils.getStringValue(n));
				else if (tagName.equals("display-name"))
					setDisplayName(XMLUtils.getStringValue(n));
				else if (tagName.equals("description"))
					setDescription(XMLUtils.getStringValue(n));
				else if (tagName.equals("filter-class"))
					setClassName(XMLUtils.getStringValue(n));
				else if (tagName.equals("init-param"))
					parseInitParameter(n, null, false);
				else
					throw new InstantiationException("Unknown filter subtag: " + tagName);
			}

		if (getName() == null)
			throw new InstantiationException("filter tag with missing filter-name subtag");

		// An empty class name is rejected the same as a missing one.
		if (getClassName() == null || getClassName().equals(""))
			throw new InstantiationException("filter tag (" + getName() + ") with missing filter-class subtag");
	}

	public void writeXML(PrintWriter writer, final String indent) {
		writer.println(indent + "<filter>");

		// Icon
		if (getIcon() != null)
			getIcon().writeXML(writer, indent + "	");

		if (getName() != null)
			writer.println(indent + "	<filter-name>" + XMLUtils.encode(getName()) + "</filter-name>");

		if (getDisplayName() != null)
			writer.println(indent + "	<display-name>" + XMLUtils.encode(getDisplayName()) + "</display-name>");

		if (getDescription() != null)
			writer.println(indent + "	<description>" + XMLUtils.encode(getDescription()) + "</description>");

		if (getClassName() != null)
			writer.println(indent + "	<filter-class>" + XMLUtils.encode(getClassName()) + "</filter-class>");

		// Init parameters go last, one tab deeper than the filter tag.
		writeInitParams(writer, indent + "	");

		writer.println(indent + "</filter>");
	}

	/**
	 * Returns the filter name, which is null for an instance made with the empty constructor and
	 * never named.
	 */
	public String toString() {
		return getName();
	}
}
