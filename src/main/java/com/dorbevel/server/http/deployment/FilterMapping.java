/*
 * Ties a filter, by name, to either a URL pattern or a servlet name. The node constructor reads
 * the three subtags, requires filter-name and normalizes the pattern. writeXML writes the mapping
 * back, with the pattern taking precedence over the servlet name.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class FilterMapping implements XMLizable {
	public FilterMapping() {
	}

	public FilterMapping(final Node node) throws InstantiationException {
		filterName = XMLUtils.getSubnodeValue(node, "filter-name");
		urlPattern = XMLUtils.getSubnodeValue(node, "url-pattern");
		servletName = XMLUtils.getSubnodeValue(node, "servlet-name");

		if (filterName == null)
			throw new InstantiationException("No filter-name specified in filter-mapping tag");

		if (urlPattern != null && !urlPattern.startsWith("/")
				&& !urlPattern.startsWith("*."))
			urlPattern = '/' + urlPattern;
	}

	private String filterName;
	private String urlPattern;
	private String servletName;

	// Getter methods

	public String getFilterName() {
		return filterName;
	}

	public String getURLPattern() {
		return urlPattern;
	}

	public void setFilterName(final String name) {
		filterName = name;
	}

	/**
	 * Gets the servletName
	 *
	 * @return Returns a String
	 */
	public String getServletName() {
		return servletName;
	}

	/**
	 * Sets the servletName
	 *
	 * @param servletName The servletName to set
	 */
	public void setServletName(String servletName) {
		// An empty string is stored as null, so writeXML writes no empty servlet-name element.
		if (servletName != null && servletName.equals(""))
			servletName = null;

		this.servletName = servletName;
	}

	/**
	 * Sets the urlPattern
	 *
	 * @param urlPattern The urlPattern to set
	 */
	public void setURLPattern(String urlPattern) {
		// An empty pattern becomes null, which lets writeXML fall back to servlet-name instead of
		// writing an empty url-pattern.
		if (urlPattern != null && urlPattern.equals(""))
			urlPattern = null;

		this.urlPattern = urlPattern;
	}

	public void writeXML(final PrintWriter writer, final String indent) {
		writer.println(indent + "<filter-mapping>");

		if (filterName != null)
			writer.println(indent + "	<filter-name>"
					+ XMLUtils.encode(filterName) + "</filter-name>");

		// Only one target is written: when both are set, the servlet name is dropped from the
		// output.
		if (urlPattern != null)
			writer.println(indent + "	<url-pattern>"
					+ XMLUtils.encode(urlPattern) + "</url-pattern>");
		else if (servletName != null)
			writer.println(indent + "	<servlet-name>"
					+ XMLUtils.encode(servletName) + "</servlet-name>");

		writer.println(indent + "</filter-mapping>");
	}
}
