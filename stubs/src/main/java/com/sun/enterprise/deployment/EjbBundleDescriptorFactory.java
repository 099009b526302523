// Stands in for the reference implementation's factory of EJB bundle descriptors
// (com.sun.enterprise.deployment.EjbBundleDescriptorFactory): builds the bundle of a jar's
// container-managed entities with the EJB QL queries its ejb-jar.xml gives them.
package com.sun.enterprise.deployment;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EJBQuery;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EjbBundleDescriptorFactory
{
  /**
   * The bundle of the container-managed entities of the jar, each with the &lt;query&gt; elements
   * of its &lt;entity&gt; in the descriptor read from in; xml is set when in is the XML
   * descriptor, the one form read here. The DTD the descriptor names is not fetched.
   */
  public static EjbBundleDescriptor makeEjbBundleDescriptor( EJBPackage jar, InputStream in, boolean xml )
    throws IOException, SAXException, ParserConfigurationException, InstantiationException
  {
    EjbBundleDescriptor bundle = new EjbBundleDescriptor();
    for ( Iterator iterator = jar.getBeans().iterator(); iterator.hasNext(); )
    {
      Object bean = iterator.next();
      if ( bean instanceof EntityBeanDescriptor && ( (EntityBeanDescriptor) bean ).isContainerManaged() )
        bundle.addEjb( new EjbCMPEntityDescriptor( new PersistenceDescriptor( (EntityBeanDescriptor) bean ) ) );
    }

    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    builder.setEntityResolver( ( publicId, systemId ) -> new InputSource( new StringReader( "" ) ) );
    NodeList entities = builder.parse( in ).getElementsByTagName( "entity" );
    for ( int i = 0; i < entities.getLength(); i++ )
    {
      String name = XMLUtils.getSubnodeValue( entities.item( i ), "ejb-name" );
      EjbCMPEntityDescriptor ejb = name == null ? null : bundle.getEjbByName( name );
      if ( ejb == null )
        continue;
      for ( Node child = entities.item( i ).getFirstChild(); child != null; child = child.getNextSibling() )
        if ( child.getNodeName().equals( "query" ) )
          ejb.getPersistenceDescriptor().addQuery( new QueryDescriptor( new EJBQuery( name, child ).getMethod(), XMLUtils.getSubnodeValue( child, "ejb-ql" ) ) );
    }
    return bundle;
  }
}
