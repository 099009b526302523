package com.dorbevel.server;

import org.w3c.dom.Node;

/**
 * The ErrorCodeConfig represents a xml configuration section for an error-code element.
 *
 */
public class ErrorCodeConfig extends ConfigObject
{
	/**
	 * The name of the root node.
	 */
	public static final String ROOT_NODE_NAME = "error-code";
	
	/**
	 * The name of the code xml attribute.
	 */
	public static final String CODE_ATTRIBUTE = "code";
	
	/**
	 * The error code.
	 */
	private int m_code;

	/**
	 * Create an ErrorCodeConfig specified by the root node.
	 * 
	 * @param rootNode						The root node.
	 * @throws InstantiationException		There is a problem instantiating this config object.
	 */
	public ErrorCodeConfig(Node rootNode)  throws InstantiationException
	{
		super(rootNode);
		
		setCode();
	}

	/**
	 * Create a ErrorCodeConfig with the specified code.
	 * 
	 * @param code						The error code.
	 * @throws InstantiationException	There is a problem instantiating this config object.
	 */
	public ErrorCodeConfig(int code)  throws InstantiationException
	{
		super(ROOT_NODE_NAME);

		setCode(code);
	}

	/**
	 * Get the error code.
	 * 
	 * @return The error code.
	 */
	public int getCode()
	{
		return m_code;
	}

	/**
	 * Set the error code value.
	 * 
	 * @param code	The error code.
	 */
	public void setCode(int code)
	{
		m_code = code;
	}

	/**
	 * Sets the error code using the code attribute on the root node.
	 *  
	 * @throws InstantiationException	There is a problem instantiating this config object.
	 */
	private void setCode()  throws InstantiationException
	{
		setCode(this.getIntAttribute(this.getRootNode(),
				CODE_ATTRIBUTE,
				false,
				22));
	}

	/**
	 * Returns the error code xml configuration section.
	 * 
	 * @return The error code configuration.
	 */
	public String createXML()
	{
		StringBuffer xml = new StringBuffer();
		xml.append("<" + ROOT_NODE_NAME + " ");
		xml.append(CODE_ATTRIBUTE + "='" + this.getCode()  + "'");
		xml.append("/>");
		return xml.toString();
	}
}
