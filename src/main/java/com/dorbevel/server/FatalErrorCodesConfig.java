package com.dorbevel.server;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A FatalErrorCodesConfig is a configuration section used to represent the fatal-error-codes xml element.
 *
 */
public class FatalErrorCodesConfig extends ConfigObject 
{
	/**
	 * The name of the root node.
	 */
	public static final String ROOT_NODE_NAME = "fatal-error-codes";
	
	/**
	 * The array of error code configurations.
	 */
	private ErrorCodeConfig[] m_errorCodes = new ErrorCodeConfig[0];

	/**
	 * Create a FatalErrorCodesConfig object from its root node.
	 * 
	 * @param rootNode						The root node of this configuration object.
	 * @throws InstantiationException		There is a problem instantiating this config object.
	 */
	public FatalErrorCodesConfig(Node rootNode)  throws InstantiationException
	{
		super(rootNode);
		
		setErrorCodes();
	}

	/**
	 * Create a FatalErrorCodesConfig object from its error code objects.
	 * 
	 * @param errorCodes					The array of ErrorCodeConfigs.
	 * @throws InstantiationException		There is a problem instantiating this config object.
	 */
	public FatalErrorCodesConfig(ErrorCodeConfig[] errorCodes)  throws InstantiationException
	{
		super(ROOT_NODE_NAME);
		
		setErrorCodes(errorCodes);
	}

	/**
	 * Get the error code config objects.
	 * 
	 * @return The error code config objects.
	 */
	public ErrorCodeConfig[] getErrorCodes()
	{
		return m_errorCodes;
	}

	/**
	 * Set the error code config objects.
	 * 
	 * @param errorCodes The error code configs.
	 */
	public void setErrorCodes(ErrorCodeConfig[] errorCodes)  throws InstantiationException
	{
		if (errorCodes == null)
		{
			throw new InstantiationException("The error codes cannot be null.");
		} else {
			m_errorCodes = errorCodes;
		}
	}

	/**
	 * Set the error codes config objects using the root node.
	 *  
	 * @throws InstantiationException	There is a problem instantiating this config object.
	 */
	private void setErrorCodes() throws InstantiationException
	{
		Vector errorCodes = new Vector();
		
		NodeList nodes = getRootNode().getChildNodes();
		if (nodes != null)
		{
			for (int i=0; i < nodes.getLength(); i++)
			{
				Node node = (Node)nodes.item(i);
				
				if (node.getNodeName().equals(ErrorCodeConfig.ROOT_NODE_NAME))
					errorCodes.add(new ErrorCodeConfig(node));
			}
		}
		
		int numErrorCodes = errorCodes.size();
		ErrorCodeConfig[] errorCodesArray = new ErrorCodeConfig[numErrorCodes];
		for (int i=0; i < numErrorCodes; i++)
		{
			errorCodesArray[i] = (ErrorCodeConfig)errorCodes.get(i);
		}
		
		m_errorCodes = errorCodesArray;
	}

	/**
	 * Returns the fatal-error-codes xml configuration data.
	 * 
	 * @return The fatal-error-codes configuration.
	 */
	public String createXML()
	{
		StringBuffer xml = new StringBuffer();
		xml.append("<" + ROOT_NODE_NAME + ">");
		for (int i=0; i < m_errorCodes.length; i++)
		{
			xml.append("\n   " +  m_errorCodes[i].createXML());
		}
		xml.append("\n</" + ROOT_NODE_NAME + ">");
		
		return xml.toString();
	}
}
