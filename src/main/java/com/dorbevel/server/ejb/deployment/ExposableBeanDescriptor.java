package com.dorbevel.server.ejb.deployment;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import org.w3c.dom.Node;

/**
 * A bean that clients reach through a home: session and entity beans. It names a remote home and
 * remote interface, a local home and local interface, or both pairs. Its homes are bound at its
 * location (by default its ejb-name) and at any &lt;context-binding&gt; of the server's
 * descriptor, which also records the classes generated for it (the wrapper, local-wrapper,
 * home-wrapper and local-home-wrapper attributes).
 */
public abstract class ExposableBeanDescriptor
  extends BeanDescriptor
{
  protected String homeName;
  protected String remoteName;
  protected String localHomeName;
  protected String localName;
  protected Class home;
  protected Class remote;
  protected Class localHome;
  protected Class local;
  protected String location;
  protected String wrapperClassName;
  protected String localWrapperClassName;
  protected String homeWrapperClassName;
  protected String localHomeWrapperClassName;
  protected Collection contextBindings;

  public ExposableBeanDescriptor( EJBPackage jar )
  {
    super( jar );
  }

  protected boolean parseAssemblyNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    if ( tag.equals( "home" ) )
      homeName = XMLUtils.getStringValue( node );
    else if ( tag.equals( "remote" ) )
      remoteName = XMLUtils.getStringValue( node );
    else if ( tag.equals( "local-home" ) )
      localHomeName = XMLUtils.getStringValue( node );
    else if ( tag.equals( "local" ) )
      localName = XMLUtils.getStringValue( node );
    else
      return super.parseAssemblyNode( node );
    return true;
  }

  /**
   * Checks the pairs of interfaces after the bean's element has been read.
   */
  protected void checkInterfaces()
    throws InstantiationException
  {
    if ( getName() == null )
      throw new InvalidEJBAssemblyException( beanType + " tag with missing ejb-name subtag", "22.5" );
    if ( ( homeName == null ) != ( remoteName == null ) )
      throw new InvalidEJBAssemblyException( getName() + " must specify both home and remote, or neither", "22.5" );
    if ( ( localHomeName == null ) != ( localName == null ) )
      throw new InvalidEJBAssemblyException( getName() + " must specify both local-home and local, or neither", "22.5" );
    if ( homeName == null && localHomeName == null )
      throw new InvalidEJBAssemblyException( getName() + " specifies neither a home and remote nor a local-home and local interface", "22.5" );
  }

  /**
   * Loads the bean class and the interfaces and checks that they extend the EJB interfaces.
   */
  public void initialize( EJBDeploymentContext container )
    throws InstantiationException
  {
    super.initialize( container );

    if ( homeName != null )
    {
      home = loadBeanClass( homeName, "home" );
      remote = loadBeanClass( remoteName, "remote" );
      checkAssignable( EJBHome.class, home, "home", "6.3" );
      checkAssignable( EJBObject.class, remote, "remote", "6.5" );
    }
    if ( localHomeName != null )
    {
      localHome = loadBeanClass( localHomeName, "local-home" );
      local = loadBeanClass( localName, "local" );
      checkAssignable( EJBLocalHome.class, localHome, "local-home", "6.4" );
      checkAssignable( EJBLocalObject.class, local, "local", "6.6" );
    }
  }

  protected String[] getClassNames()
  {
    return new String[] { ejbClassName, homeName, remoteName, localHomeName, localName };
  }

  public String getHomeName()
  {
    return homeName;
  }

  /**
   * The local home name when local, else the remote home name.
   */
  public String getHomeName( boolean local )
  {
    return local ? localHomeName : homeName;
  }

  public String getRemoteName()
  {
    return remoteName;
  }

  public String getLocalHomeName()
  {
    return localHomeName;
  }

  public String getLocalName()
  {
    return localName;
  }

  /**
   * The home interface name of the local or the remote view.
   */
  public String getExposedHomeName( boolean local )
  {
    return getHomeName( local );
  }

  /**
   * The component interface of the local or the remote view.
   */
  public Class getExposed( boolean local )
  {
    return local ? getLocal() : getRemote();
  }

  public Class getHome()
  {
    if ( home == null && homeName != null )
      home = loadLazily( homeName );
    return home;
  }

  public Class getRemote()
  {
    if ( remote == null && remoteName != null )
      remote = loadLazily( remoteName );
    return remote;
  }

  public Class getLocalHome()
  {
    if ( localHome == null && localHomeName != null )
      localHome = loadLazily( localHomeName );
    return localHome;
  }

  public Class getLocal()
  {
    if ( local == null && localName != null )
      local = loadLazily( localName );
    return local;
  }

  private Class loadLazily( String name )
  {
    try
    {
      return Class.forName( name, false, getClassLoader() );
    }
    catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( name );
    }
  }

  /**
   * Where the homes are bound in the application's naming context: the location of the server's
   * descriptor, else the ejb-name.
   */
  public String getLocation()
  {
    return getLocation( true );
  }

  /**
   * The location; without useDefault null when the server's descriptor sets none.
   */
  public String getLocation( boolean useDefault )
  {
    if ( location == null && useDefault )
      return getName();
    return location;
  }

  public void setLocation( String location )
  {
    this.location = location;
  }

  /**
   * The custom bindings of the homes: maps of the properties of the naming context to bind in,
   * with the name to bind under as "&lt;object-name&gt;".
   */
  public Collection getContextBindings()
  {
    if ( contextBindings == null )
      contextBindings = new ArrayList();
    return contextBindings;
  }

  public void setWrapperClassName( String wrapperClassName )
  {
    this.wrapperClassName = wrapperClassName;
  }

  public void setLocalWrapperClassName( String localWrapperClassName )
  {
    this.localWrapperClassName = localWrapperClassName;
  }

  public String getHomeWrapperClassName()
  {
    return homeWrapperClassName;
  }

  public void setHomeWrapperClassName( String homeWrapperClassName )
  {
    this.homeWrapperClassName = homeWrapperClassName;
  }

  public String getLocalHomeWrapperClassName()
  {
    return localHomeWrapperClassName;
  }

  public void setLocalHomeWrapperClassName( String localHomeWrapperClassName )
  {
    this.localHomeWrapperClassName = localHomeWrapperClassName;
  }

  /**
   * Makes the local or remote home from its generated class and wires it into the container: the
   * bean's descriptor, the run-as user of its security identity, the role links, the transaction
   * manager, the EJB metadata (remote homes) and the binding path; a remote home is exported to
   * the POA when IIOP wrappers were generated.
   */
  public AbstractEJBHome createHomeInstance( EJBContainer container, ClassLoader loader, boolean local )
    throws InstantiationException
  {
    String className = local ? localHomeWrapperClassName : homeWrapperClassName;

    if ( className == null )
      throw new InvalidEJBAssemblyException( "'" + getName() + "' does not have a " + ( local ? "local" : "remote" ) + " home", null );

    AbstractEJBHome homeInstance;
    try
    {
      homeInstance = (AbstractEJBHome) Class.forName( className, true, loader ).getDeclaredConstructor().newInstance();
    }
    catch ( ReflectiveOperationException e )
    {
      throw new InstantiationException( "Error creating home instance for " + getName() + ", unable to load " + className + " (" + e + ")" );
    }
    catch ( LinkageError e )
    {
      container.getApplication().log( "Error creating home instance for " + getName(), e );
      throw new InstantiationException( "Error creating home instance for " + getName() + ", unable to load stub classes (" + e.getMessage() + ")" );
    }

    homeInstance.setBeanDescriptor( this );
    if ( securityIdentity != null && securityIdentity.getSpecifiedIdentity() != null )
    {
      SecurityRole role = jar.getSecurityRole( securityIdentity.getSpecifiedIdentity() );
      if ( role == null )
        throw new InvalidEJBAssemblyException( "No role named '" + securityIdentity.getSpecifiedIdentity() + "' as specified in the security-identity of " + getName() + " found in " + jar, "21.3.4" );
      homeInstance.setRunAsUser( new RoleUser( role ) );
    }
    setContainer( homeInstance, container );
    homeInstance.setTransactionManager( container.getApplication().getServer().getTransactionManager() );
    if ( homeInstance instanceof EJBHome )
      homeInstance.setMetaData( new DorbevelEJBMetaData( (EJBHome) homeInstance, getRemote(), getHome(), getPrimaryKeyClass(), this instanceof SessionBeanDescriptor, isStatelessSession(), 0, 0 ) );
    homeInstance.setBindingPath( getLocation() );
    homeInstance.setCacheCheckInterval();
    homeInstance.registerWithPOA();
    return homeInstance;
  }

  /**
   * Hands the home its container, deployment and role links.
   */
  protected void setContainer( AbstractEJBHome homeInstance, EJBContainer container )
  {
    homeInstance.setContainer( container, jar.getDeployment(), getRoleReferences() );
  }

  /**
   * The class of the primary keys; null for session beans.
   */
  protected Class getPrimaryKeyClass()
  {
    return null;
  }

  protected boolean isStatelessSession()
  {
    return false;
  }

  protected void writeInterfaces( PrintWriter out, String indention )
  {
    writeTag( out, indention, "home", homeName );
    writeTag( out, indention, "remote", remoteName );
    writeTag( out, indention, "local-home", localHomeName );
    writeTag( out, indention, "local", localName );
  }

  protected static void writeTag( PrintWriter out, String indention, String tag, String value )
  {
    if ( value != null )
      out.println( indention + "<" + tag + ">" + XMLUtils.encode( value ) + "</" + tag + ">" );
  }

  protected static void writeAttribute( PrintWriter out, String name, Object value )
  {
    if ( value != null )
      out.print( " " + name + "=\"" + XMLUtils.encode( value.toString() ) + "\"" );
  }

  /**
   * Reads the whole element of the bean in the server's descriptor: the attributes, then the
   * subtags (parseOrionNode); an unknown subtag is an error.
   */
  public void parseOrionXML( Node node )
    throws InstantiationException
  {
    super.parseOrionXML( node );

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      if ( XMLUtils.isCommentOrID( child.getNodeName() ) )
        continue;
      if ( !parseOrionNode( child ) )
        throw new InstantiationException( "Unknown " + node.getNodeName() + " subtag: " + child.getNodeName() );
    }
  }

  public void parseOrionAttribute( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "location" ) )
      location = value;
    else if ( name.equals( "wrapper" ) )
      wrapperClassName = value;
    else if ( name.equals( "local-wrapper" ) )
      localWrapperClassName = value;
    else if ( name.equals( "home-wrapper" ) )
      homeWrapperClassName = value;
    else if ( name.equals( "local-home-wrapper" ) )
      localHomeWrapperClassName = value;
    else
      super.parseOrionAttribute( name, value );
  }

  protected boolean parseOrionNode( Node node )
    throws InstantiationException
  {
    if ( node.getNodeName().equals( "context-binding" ) )
      getContextBindings().add( ContextUtils.parseContextBindingNode( node ) );
    else
      return super.parseOrionNode( node );
    return true;
  }

  /**
   * Writes the bean's element of the server's descriptor: tag( name="" location="" wrappers ...
   * own attributes )( the environment mappings, the context bindings, own subtags ).
   */
  public void writeOrionXML( PrintWriter out, String indention )
    throws java.io.IOException
  {
    String tag = beanType + "-deployment";

    out.print( indention + "<" + tag + " name=\"" + XMLUtils.encode( getName() ) + "\"" );
    writeAttribute( out, "location", location );
    writeAttribute( out, "wrapper", wrapperClassName );
    writeAttribute( out, "local-wrapper", localWrapperClassName );
    writeAttribute( out, "home-wrapper", homeWrapperClassName );
    writeAttribute( out, "local-home-wrapper", localHomeWrapperClassName );
    writeOrionAttributes( out );
    out.println( ">" );
    super.writeOrionXML( out, indention );
    for ( Iterator iterator = getContextBindings().iterator(); iterator.hasNext(); )
      ContextUtils.writeContextBindingXML( out, indention + "\t", (Map) iterator.next() );
    writeOrionNodes( out, indention + "\t" );
    out.println( indention + "</" + tag + ">" );
  }

  /**
   * Writes the subtags of the bean's kind in the server's descriptor.
   */
  protected void writeOrionNodes( PrintWriter out, String indention )
    throws java.io.IOException
  {
  }
}
