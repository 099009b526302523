/*
 * Maps a URL pattern to an expiration time read from the url-pattern and expires attributes of a
 * node, and writes the same pair back as an expiration-setting element. writeXML reverses the
 * constructor's encoding, so 0 and -1 round-trip as an absent attribute and "never".
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A ExpirationSetting
 */
public class ExpirationSetting implements XMLizable {
	public String urlPattern;
	public int expirationTime;

	public ExpirationSetting() {
	}

	public ExpirationSetting(final Node node) throws InstantiationException {
		urlPattern = XMLUtils.getNodeAttribute(node, "url-pattern");
		String expires = XMLUtils.getNodeAttribute(node, "expires");

		if (urlPattern != null && !urlPattern.startsWith("/")
				&& !urlPattern.startsWith("*."))
			urlPattern = '/' + urlPattern;

		if (expires == null) {
			this.expirationTime = 0;
		} else if (expires.equalsIgnoreCase("never")) {
			this.expirationTime = -1;
		} else {
			try {
				this.expirationTime = Integer.parseInt(expires);
			} catch (NumberFormatException e) {
				throw new InstantiationException("Invalid expires attribute value: " + expires);
			}
		}
	}

	/**
	 * Gets the uRLPattern
	 * 
	 * @return Returns a String
	 */
	public String getURLPattern() {
		return urlPattern;
	}

	/**
	 * Gets the expirationTime
	 * 
	 * @return Returns a int
	 */
	public int getExpirationTime() {
		return expirationTime;
	}

	public void writeXML(PrintWriter writer, String indent) {
		writer.write(indent + "<expiration-setting");

		if (urlPattern != null)
			writer.write(" url-pattern=\"" + XMLUtils.encode(urlPattern)
					+ '\"');

		// 0 is what the constructor stores for a missing attribute, so it is left out here.
		if (expirationTime != 0) {
			if (expirationTime == -1)
				writer.write(" expires=\"never\"");
			else
				writer.write(" expires=\"" + expirationTime + "\"");
		}

		writer.println(" />");
	}
}
