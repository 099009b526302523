/*
 * Describes one error page entry, keyed either by an exception type or by a numeric error code,
 * plus the location to show. writeXML emits one error-page element. The setters keep the two keys
 * exclusive by clearing the other one, while the constructor stores both as given.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

/**
 * ErrorPage
 */
public class ErrorPage implements XMLizable {
	/**
	 * -1 marks that no code was chosen; setExceptionType resets the code to this value.
	 */
	protected int errorCode = -1;
	protected String exceptionType;
	protected String location;

	public ErrorPage(int errorCode, String exceptionType, String location) {
		this.errorCode = errorCode;
		this.exceptionType = exceptionType;
		this.location = location;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public String getLocation() {
		return location;
	}

	public void writeXML(PrintWriter p, String indent) {
		p.println(indent + "<error-page>");

		// The exception type wins over the code; a code of 0 with no type is written as 501.
		if (exceptionType != null)
			p.println(indent + "	<exception-type>"
					+ XMLUtils.encode(exceptionType) + "</exception-type>");
		else if (errorCode != 0)
			p.println(indent + "	<error-code>" + errorCode + "</error-code>");
		else
			p.println(indent + "	<error-code>501</error-code>");

		if (location != null)
			p.println(indent + "	<location>" + XMLUtils.encode(location)
					+ "</location>");

		p.println(indent + "</error-page>");
	}

	/**
	 * Sets the errorCode
	 * 
	 * @param errorCode
	 *            The errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		// Clearing the type makes writeXML emit the error code instead.
		this.exceptionType = null;
		this.errorCode = errorCode;
	}

	/**
	 * Sets the exceptionType
	 * 
	 * @param exceptionType
	 *            The exceptionType to set
	 */
	public void setExceptionType(String exceptionType) {
		this.errorCode = -1;
		this.exceptionType = exceptionType;
	}

	/**
	 * Sets the location
	 * 
	 * @param location
	 *            The location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

}
