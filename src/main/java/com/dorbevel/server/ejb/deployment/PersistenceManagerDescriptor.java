package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.oracle.server.ejb.container.DummyPMImpl;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * A persistence manager that stores entities in place of the container, declared in the
 * server's descriptor: &lt;persistence-manager name="" class="" descriptor=""&gt; with
 * &lt;property name="" value=""/&gt; settings. descriptor names its own mapping file, kept next to
 * the ejb-jar's descriptors. Entities choose it with pm-name.
 */
public class PersistenceManagerDescriptor
{
  private String name;
  private String className;
  private String descriptorName;
  private Properties properties = new Properties();

  public PersistenceManagerDescriptor( String name )
  {
    this.name = name;
  }

  /**
   * The manager named "toplink" that entities may name without declaring it: the tree's
   * PersistenceManager, with its mapping file toplink-ejb-jar.xml.
   */
  public static PersistenceManagerDescriptor buildDefaultDescriptor()
  {
    PersistenceManagerDescriptor descriptor = new PersistenceManagerDescriptor( "toplink" );
    descriptor.className = DummyPMImpl.class.getName();
    descriptor.descriptorName = "toplink-ejb-jar.xml";
    return descriptor;
  }

  public void parseOrionXML( Node node )
    throws InstantiationException
  {
    className = XMLUtils.getNodeAttribute( node, "class" );
    descriptorName = XMLUtils.getNodeAttribute( node, "descriptor" );
    if ( className == null )
      throw new InstantiationException( "persistence-manager tag with missing 'class' attribute" );

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      if ( !tag.equals( "property" ) )
        throw new InstantiationException( "Unknown persistence-manager subtag: " + tag );

      String key = XMLUtils.getNodeAttribute( child, "name" );
      String value = XMLUtils.getNodeAttribute( child, "value" );
      if ( key == null || value == null )
        throw new InstantiationException( "property tag of persistence-manager " + name + " with missing 'name' or 'value' attribute" );
      properties.setProperty( key, value );
    }
  }

  public String getName()
  {
    return name;
  }

  /**
   * The class of the PersistenceManager.
   */
  public String getClassName()
  {
    return className;
  }

  /**
   * The manager's own mapping file; null when it has none.
   */
  public String getDescriptorName()
  {
    return descriptorName;
  }

  /**
   * The settings handed to the manager with each entity.
   */
  public Properties getProperties()
  {
    return properties;
  }

  public void writeOrionXML( PrintWriter out, String indention )
  {
    out.print( indention + "<persistence-manager" );
    if ( name != null )
      out.print( " name=\"" + XMLUtils.encode( name ) + "\"" );
    out.print( " class=\"" + XMLUtils.encode( className ) + "\"" );
    if ( descriptorName != null )
      out.print( " descriptor=\"" + XMLUtils.encode( descriptorName ) + "\"" );
    if ( properties.isEmpty() )
    {
      out.println( " />" );
      return;
    }
    out.println( ">" );
    for ( Iterator iterator = properties.entrySet().iterator(); iterator.hasNext(); )
    {
      Map.Entry property = (Map.Entry) iterator.next();
      out.println( indention + "\t<property name=\"" + XMLUtils.encode( (String) property.getKey() ) + "\" value=\"" + XMLUtils.encode( (String) property.getValue() ) + "\" />" );
    }
    out.println( indention + "</persistence-manager>" );
  }
}
