package com.dorbevel.server;

import com.dorbevel.xml.XMLUtils;

import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * The ConfigObject represents a configuration section of the configuration file.  This class should
 * be extended when creating a configuration object.  This gives the benefit of encapsulating the parsing
 * of the XML and providing convenience methods EG checking an input for null and getting an integer attrib
 * value of a node etc.    
 *
 */
public abstract class ConfigObject implements Serializable
{
	/**
	 * The root node of the configuration section.
	 */
	private transient Node m_rootNode;
	
	/**
	 * The name of the root node.
	 */
	private String m_rootNodeName;

	/**
	 * Create a ConfigObject with the specified root node name.
	 * 
	 * @param rootNodeName			The root node string.
	 * @throws InstantiationException	There is a problem instantiating this config object.
	 */
	public ConfigObject(String rootNodeName) throws InstantiationException
	{
		m_rootNodeName = trimEmptyNotAllowed(rootNodeName, "root node name");
	}

	/**
	 * Create a ConfigObject with the specified root node.
	 * 
	 * @param rootNode				The root node for the configuration of this object.
	 * @throws InstantiationException	There is a problem instantiating this config object.
	 */
	public ConfigObject(Node rootNode) throws InstantiationException
	{
		if (rootNode == null)
		{
			throw new InstantiationException("The root node cannot be null.");
		} else {
			m_rootNode = rootNode;
			m_rootNodeName = rootNode.getNodeName();
		}
	}
	
	/**
	 * Get the root node of the configuration section represented.
	 * 
	 * @return The root node of this object.
	 */
	public Node getRootNode()
	{
		return m_rootNode;
	}

	/**
	 * Get the root node name of the configuration section represented.
	 * 
	 * @return The root node name of this object.
	 */
	public String getRootNodeName()
	{
		return m_rootNodeName;
	}

	/**
	 * Create the configuration xml for this object.
	 * 
	 * @return The xml configuration data for this object.
	 */
	public abstract String createXML();
	
	/**
	 * Trim the specified string and throw an InstantiationException if the string is empty.
	 * 
	 * @param configItem		The string to check.
	 * @param configItemName	The name of the string to check.
	 * @return The trimmed string.
	 * @throws InstantiationException	If an empty string is found an InstantiationException is thrown.
	 */
	public String trimEmptyNotAllowed(
			String configItem, 
			String configItemName) throws InstantiationException
	{
		if (configItemName == null)
			configItemName = "";
		
		if (configItem == null)
			configItem = "";
		
		configItem = configItem.trim();
		if (configItem.length() == 0)
		{
			throw new InstantiationException("The " + configItemName + " cannot be empty.");
		} else {
			return configItem;
		}
	}
	
	/**
	 * Retrieve an integer value from an xml attribute with the specified name on the
	 * specified root node.
	 * 
	 * @param rootNode			The root node to get the attribute from.
	 * @param attributeName		The name of the attribute containing the int value. 
	 * @param emptyAllowed		Is the attribute allowed to be empty.
	 * @param defaultValue		If the attribute is empty then return the defaul value.
	 * @return					The integer attribute value.
	 * @throws InstantiationException	If there is a problem getting the integer attribute value.
	 */
	public int getIntAttribute(
		Node rootNode,
		String attributeName,
		boolean emptyAllowed,
		int defaultValue) throws InstantiationException
	{
		String attribute = XMLUtils.getNodeAttribute(rootNode, attributeName);
		if (attribute == null)
			attribute = "";
		
		attribute = attribute.trim();
		if (attribute.length() == 0)
		{
			if (emptyAllowed)
			{
				return defaultValue;
			} else {
				throw new InstantiationException("The " +attributeName+" cannot be empty.");
			}
		} else {
			int value = defaultValue;
			try
			{
				value = new Integer(attribute).intValue();
			}
			catch (NumberFormatException numberFormatException)
			{
				throw new InstantiationException(numberFormatException.getMessage());
			}
			
			return value;
		}
	}
}
