/*
 * Holds the contents of a client module's application-client.xml and writes them back.
 * parseMainNode files each child element into a field or list and hands unknown tags to the
 * superclass. writeConfig writes those fields back, and writeOrionConfig writes a server
 * descriptor with only its root element. The class loader is only kept and returned to callers.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.ejb.deployment.ResourceReference;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;

import oracle.oc4j.admin.management.callbackinterfaces.AppClientModuleCallBackIf;

import org.w3c.dom.Node;

/**
 * An application client module: META-INF/application-client.xml with
 * &lt;application-client&gt;&lt;icon/&gt;&lt;display-name/&gt;&lt;description/&gt;&lt;env-entry/&gt;*
 * &lt;ejb-ref/&gt;*&lt;resource-ref/&gt;*&lt;resource-env-ref/&gt;*&lt;callback-handler/&gt;
 * &lt;/application-client&gt;; the server's orion-application-client.xml holds no settings of its own.
 */
public class ApplicationClientArchive
  extends ServerComponent
  implements AppClientModuleCallBackIf
{
  private ClassLoader classLoader;
  private IconDescriptor icon;
  private List environmentEntries = new ArrayList();
  private List ejbReferences = new ArrayList();
  private List resourceReferences = new ArrayList();
  private List resourceEnvironmentReferences = new ArrayList();
  private String callbackHandler;

  /**
   * The client module named name in context, whose classes loader loads.
   */
  public ApplicationClientArchive( String name, Context context, ClassLoader loader )
  {
    // No parent component is passed; the name and context are set straight after through the
    // inherited setters.
    super( null );
    setName( name );
    setContext( context );
    this.classLoader = loader;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public String getAssemblyDescriptorPath()
  {
    return "META-INF/application-client.xml";
  }

  public String getDeploymentDescriptorPath()
  {
    return "orion-application-client.xml";
  }

  public String getDefaultDeploymentSubname()
  {
    return "META-INF";
  }

  public void verifyDocumentType( String type )
    throws InstantiationException
  {
    // The inherited inDeploymentMode flag picks the expected root tag. For example, reading
    // application-client.xml with the flag off expects "application-client", while the server
    // descriptor expects "orion-application-client"; any other tag fails.
    String expected = inDeploymentMode ? "orion-application-client" : "application-client";
    if ( !type.equals( expected ) )
      throw new InstantiationException( expected + " document expected in " + this + ", not " + type );
  }

  protected void parseMainNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    // Both reference kinds share ResourceReference; the tag decides the list and the boolean that
    // marks environment references.
    if ( tag.equals( "icon" ) )
      icon = new IconDescriptor( node );
    else if ( tag.equals( "env-entry" ) )
      environmentEntries.add( new EnvironmentEntry( node ) );
    else if ( tag.equals( "ejb-ref" ) )
      ejbReferences.add( new EJBReference( node, false ) );
    else if ( tag.equals( "resource-ref" ) || tag.equals( "resource-env-ref" ) )
      ( tag.equals( "resource-ref" ) ? resourceReferences : resourceEnvironmentReferences ).add( new ResourceReference( node, tag.equals( "resource-env-ref" ) ) );
    else if ( tag.equals( "callback-handler" ) )
      callbackHandler = XMLUtils.getStringValue( node );
    else
      super.parseMainNode( node );
  }

  public List getEnvironmentEntries()
  {
    return environmentEntries;
  }

  public List getEJBReferences()
  {
    return ejbReferences;
  }

  public List getResourceReferences()
  {
    return resourceReferences;
  }

  public List getResourceEnvironmentReferences()
  {
    return resourceEnvironmentReferences;
  }

  public void writeConfig( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<!DOCTYPE application-client PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN\" \"http://java.sun.com/dtd/application-client_1_3.dtd\">" );
    out.println( "<application-client>" );
    if ( icon != null )
      icon.writeXML( out, "\t" );
    // A display name is always written, falling back to the module name when none was read.
    out.println( "\t<display-name>" + XMLUtils.encode( getDisplayName() == null ? getName() : getDisplayName() ) + "</display-name>" );
    if ( getDescription() != null )
      out.println( "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    // The lists follow the element order given in the class comment, so a file written here reads
    // back into the same lists.
    XMLUtils.writeAll( environmentEntries, out, "\t" );
    XMLUtils.writeAll( ejbReferences, out, "\t" );
    XMLUtils.writeAll( resourceReferences, out, "\t" );
    XMLUtils.writeAll( resourceEnvironmentReferences, out, "\t" );
    if ( callbackHandler != null )
      out.println( "\t<callback-handler>" + XMLUtils.encode( callbackHandler ) + "</callback-handler>" );
    out.println( "</application-client>" );
  }

  public void writeOrionConfig( PrintWriter out )
  {
    out.println( "<?xml version=\"1.0\" encoding=\"" + getDocumentEncoding() + "\"?>" );
    // The server descriptor holds no settings, so only its empty root is written, in the document
    // encoding.
    out.println( "<orion-application-client />" );
  }

  public String toString()
  {
    // Without a name the module prints as a generic label.
    return getName() == null ? "application client" : getName();
  }
}
