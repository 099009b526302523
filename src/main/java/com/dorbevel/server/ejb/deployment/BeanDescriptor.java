package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.SecurityIdentity;
import com.dorbevel.server.ejb.ExtendedContainerManagedObject;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * What every enterprise bean of an ejb-jar has: its ejb-name and class, its environment (env
 * entries, references to other beans and to resources, security role references), its run-as
 * identity, whether the bean or the container demarcates its transactions, and the settings the
 * server's descriptor adds (pool sizes and timeouts, call timeout, transaction retries, copying of
 * remote arguments). Stateless pools keep their instances in the public __pool fields.
 * <p>
 * Subclasses read their own tags first and hand the rest to parseAssemblyNode and, for the
 * server's descriptor, parseOrionAttribute and parseOrionNode.
 */
public abstract class BeanDescriptor
  extends AbstractDescribable
  implements XMLizable
{
  /**
   * transactionType of a bean whose container demarcates its transactions.
   */
  public static final int CONTAINER_MANAGED_TRANSACTIONS = 0;

  /**
   * transactionType of a bean that demarcates its own transactions.
   */
  public static final int BEAN_MANAGED_TRANSACTIONS = 1;

  public EJBPackage jar;

  /**
   * "session", "entity" or "message-driven".
   */
  public String beanType;

  protected String ejbClassName;
  protected Class ejbClass;
  protected String smallIcon;
  protected String largeIcon;
  protected int transactionType = CONTAINER_MANAGED_TRANSACTIONS;
  protected String transactionScope;
  protected SecurityIdentity securityIdentity;
  protected List environmentEntries;
  protected List ejbReferences;
  protected List resourceReferences;
  protected List resourceEnvironmentReferences;
  protected Map roleReferences;
  private Map environmentMappings;

  protected int maxInstances;
  protected int minInstances;
  protected int poolCacheTimeout = 60;
  protected long callTimeout = 90000;
  protected int maxTXRetries;
  protected long txRetryWait = 60000;
  protected boolean copyByValue = true;

  private Map cache;

  public final List __pool = new ArrayList();
  public final Object __poolLock = new Object();
  public int __poolCount;
  public int __activeInstancesCount;
  public int __waitingForInstance;
  public int __minimumPool;

  public BeanDescriptor( EJBPackage jar )
  {
    this.jar = jar;
  }

  public EJBPackage getPackage()
  {
    return jar;
  }

  public EJBPackage getEJBPackage()
  {
    return jar;
  }

  /**
   * Reads a subtag that every kind of bean has; false when the tag is not one of them.
   */
  protected boolean parseAssemblyNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    if ( tag.equals( "ejb-name" ) )
      setName( XMLUtils.getStringValue( node ) );
    else if ( tag.equals( "description" ) )
      setDescription( XMLUtils.getStringValue( node ) );
    else if ( tag.equals( "display-name" ) )
      setDisplayName( XMLUtils.getStringValue( node ) );
    else if ( tag.equals( "small-icon" ) )
      smallIcon = XMLUtils.getStringValue( node );
    else if ( tag.equals( "large-icon" ) )
      largeIcon = XMLUtils.getStringValue( node );
    else if ( tag.equals( "ejb-class" ) )
      ejbClassName = XMLUtils.getStringValue( node );
    else if ( tag.equals( "env-entry" ) )
      getEnvironmentEntries().add( new EnvironmentEntry( node ) );
    else if ( tag.equals( "ejb-ref" ) || tag.equals( "ejb-local-ref" ) )
      getEJBReferences().add( new EJBReference( node, tag.equals( "ejb-local-ref" ) ) );
    else if ( tag.equals( "resource-ref" ) || tag.equals( "resource-env-ref" ) )
      ( tag.equals( "resource-ref" ) ? getResourceReferences() : getResourceEnvironmentReferences() ).add( new ResourceReference( node, tag.equals( "resource-env-ref" ) ) );
    else if ( tag.equals( "security-role-ref" ) )
    {
      String role = XMLUtils.getSubnodeValue( node, "role-name" );
      if ( role == null )
        throw new InvalidEJBAssemblyException( "security-role-ref tag with missing role-name subtag in " + getName(), "22.5" );
      getRoleReferences().put( role, XMLUtils.getSubnodeValue( node, "role-link" ) );
    }
    else if ( tag.equals( "security-identity" ) )
      securityIdentity = new SecurityIdentity( node );
    else
      return false;
    return true;
  }

  /**
   * Bean or Container.
   */
  public void setTransactionType( String type )
    throws InstantiationException
  {
    if ( "Bean".equalsIgnoreCase( type ) )
      transactionType = BEAN_MANAGED_TRANSACTIONS;
    else if ( "Container".equalsIgnoreCase( type ) )
      transactionType = CONTAINER_MANAGED_TRANSACTIONS;
    else
      throw new InvalidEJBAssemblyException( "Illegal transaction-type value for " + getName() + ": " + type + ", legal values are Bean and Container", "22.5" );
  }

  /**
   * BEAN_MANAGED_TRANSACTIONS (1) or CONTAINER_MANAGED_TRANSACTIONS (0).
   */
  public int getTransactionType()
  {
    return transactionType;
  }

  /**
   * The transaction attribute (a ContainerTransaction code) of a method of the bean.
   */
  public int getTransactionType( Method method, boolean home, boolean local )
  {
    return jar.getTransactionType( getName(), method, home, local );
  }

  /**
   * The roles allowed to call a method of the bean, as EJBPackage.getSecurityRoles answers.
   */
  public List getSecurityRoles( Method method, boolean home, boolean local )
  {
    return jar.getSecurityRoles( getName(), method, home, local );
  }

  /**
   * Loads the bean class; subclasses check what the specification asks of it.
   */
  public void initialize( EJBDeploymentContext container )
    throws InstantiationException
  {
    if ( getName() == null )
      throw new InvalidEJBAssemblyException( beanType + " tag with missing ejb-name subtag", "22.5" );
    if ( ejbClassName == null )
      throw new InvalidEJBAssemblyException( "No ejb-class specified for " + getName(), "22.5" );
    ejbClass = loadBeanClass( ejbClassName, "ejb-class" );
  }

  /**
   * Loads a class named by the descriptor through the jar's class loader.
   */
  protected Class loadBeanClass( String className, String tag )
    throws InstantiationException
  {
    try
    {
      return Class.forName( className, false, getClassLoader() );
    }
    catch ( ClassNotFoundException e )
    {
      throw new InvalidEJBAssemblyException( "Unable to find the " + tag + " " + className + " of " + getName(), "22.5" );
    }
    catch ( LinkageError e )
    {
      throw new InstantiationException( "Unable to load the " + tag + " " + className + " of " + getName() + ": " + e );
    }
  }

  /**
   * Checks that a class named by the descriptor extends or implements what the specification
   * asks.
   */
  protected void checkAssignable( Class required, Class type, String tag, String section )
    throws InstantiationException
  {
    if ( type != null && !required.isAssignableFrom( type ) )
      throw new InvalidEJBAssemblyException( "The " + tag + " " + type.getName() + " of " + getName() + " does not implement " + required.getName(), section );
  }

  /**
   * The loader of the jar's classes; outside a deployment (the assembler tools) the loader of the
   * current thread.
   */
  protected ClassLoader getClassLoader()
  {
    if ( jar != null && jar.getDeployment() != null )
      return jar.getEJBClassLoader();
    return Thread.currentThread().getContextClassLoader();
  }

  public String getEJBClassName()
  {
    return ejbClassName;
  }

  /**
   * The bean class, loaded on first use when initialize has not run.
   */
  public Class getEJBClass()
  {
    if ( ejbClass == null && ejbClassName != null )
    {
      try
      {
        ejbClass = Class.forName( ejbClassName, false, getClassLoader() );
      }
      catch ( ClassNotFoundException e )
      {
        throw new NoClassDefFoundError( ejbClassName );
      }
    }
    return ejbClass;
  }

  /**
   * Null when the previous deployment of the bean is still current, else why it is not: a class
   * of the bean changed after the deployment written at deploymentTime.
   */
  public String isDeployed( long deploymentTime )
  {
    String[] names = getClassNames();

    for ( int i = 0; i < names.length; i++ )
    {
      if ( names[i] == null )
        continue;
      URL url = getClassLoader() == null ? null : getClassLoader().getResource( names[i].replace( '.', '/' ) + ".class" );
      if ( url == null )
        return names[i] + " was not found";
      try
      {
        URLConnection connection = url.openConnection();
        long lastModified = connection.getLastModified();
        connection.getInputStream().close();
        if ( lastModified > deploymentTime )
          return names[i] + " was updated";
      }
      catch ( IOException e )
      {
        return names[i] + " could not be read: " + e.getMessage();
      }
    }
    return null;
  }

  /**
   * The classes the deployment of the bean was generated from.
   */
  protected String[] getClassNames()
  {
    return new String[] { ejbClassName };
  }

  public SecurityIdentity getSecurityIdentity()
  {
    return securityIdentity;
  }

  public void setSecurityIdentity( SecurityIdentity securityIdentity )
  {
    this.securityIdentity = securityIdentity;
  }

  /**
   * The EnvironmentEntries.
   */
  public List getEnvironmentEntries()
  {
    if ( environmentEntries == null )
      environmentEntries = new ArrayList();
    return environmentEntries;
  }

  /**
   * The EJBReferences, remote and local.
   */
  public List getEJBReferences()
  {
    if ( ejbReferences == null )
      ejbReferences = new ArrayList();
    return ejbReferences;
  }

  /**
   * The resource-refs, as ResourceReferences.
   */
  public List getResourceReferences()
  {
    if ( resourceReferences == null )
      resourceReferences = new ArrayList();
    return resourceReferences;
  }

  /**
   * The resource-env-refs, as ResourceReferences.
   */
  public List getResourceEnvironmentReferences()
  {
    if ( resourceEnvironmentReferences == null )
      resourceEnvironmentReferences = new ArrayList();
    return resourceEnvironmentReferences;
  }

  /**
   * The security-role-refs: role name used by the bean code to the role it is linked to (null
   * when unlinked).
   */
  public Map getRoleReferences()
  {
    if ( roleReferences == null )
      roleReferences = new LinkedHashMap();
    return roleReferences;
  }

  /**
   * At most this many instances at once; 0 for no limit.
   */
  public int getMaxInstances()
  {
    return maxInstances;
  }

  public void setMaxInstances( int maxInstances )
  {
    this.maxInstances = maxInstances;
  }

  /**
   * The pool is kept at or above this many instances.
   */
  public int getMinInstances()
  {
    return minInstances;
  }

  /**
   * Seconds an unused pooled instance is kept; -1 (never) keeps it.
   */
  public int getPoolCacheTimeout()
  {
    return poolCacheTimeout;
  }

  /**
   * Milliseconds a call waits for an instance or a lock; 0 waits for ever.
   */
  public long getCallTimeout()
  {
    return callTimeout;
  }

  /**
   * How often a call that failed because its transaction rolled back is run again.
   */
  public int getMaxTXRetries()
  {
    return maxTXRetries;
  }

  /**
   * Milliseconds to wait before a retry.
   */
  public long getTXRetryWait()
  {
    return txRetryWait;
  }

  /**
   * Whether the arguments and results of remote calls are copied.
   */
  public boolean isCopyByValue()
  {
    return copyByValue;
  }

  /**
   * Reads the attributes of the bean's element of the server's descriptor.
   */
  public void parseOrionXML( Node node )
    throws InstantiationException
  {
    NamedNodeMap attributes = node.getAttributes();

    for ( int i = 0; i < attributes.getLength(); i++ )
      parseOrionAttribute( attributes.item( i ).getNodeName(), attributes.item( i ).getNodeValue() );
  }

  /**
   * Reads an attribute every kind of bean has; others are an error.
   */
  public void parseOrionAttribute( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "name" ) )
      return;
    else if ( name.equals( "max-instances" ) )
      maxInstances = XMLUtils.parseInt( name, value );
    else if ( name.equals( "min-instances" ) )
      minInstances = XMLUtils.parseInt( name, value );
    else if ( name.equals( "pool-cache-timeout" ) )
      poolCacheTimeout = parseTimeout( name, value );
    else if ( name.equals( "call-timeout" ) )
      callTimeout = XMLUtils.parseInt( name, value );
    else if ( name.equals( "max-tx-retries" ) )
      maxTXRetries = XMLUtils.parseInt( name, value );
    else if ( name.equals( "tx-retry-wait" ) )
      txRetryWait = XMLUtils.parseInt( name, value ) * 1000L;
    else if ( name.equals( "copy-by-value" ) )
      copyByValue = "true".equalsIgnoreCase( value );
    else
      throw new InstantiationException( "Unknown attribute '" + name + "' in the deployment of " + getName() );
  }

  /**
   * Seconds, or "never" (stored as -1).
   */
  protected static int parseTimeout( String name, String value )
    throws InstantiationException
  {
    if ( value.equalsIgnoreCase( "never" ) )
      return -1;
    return XMLUtils.parseInt( name, value );
  }

  /**
   * Reads a subtag of the bean's element of the server's descriptor that maps the bean's
   * environment; false when the tag is not one of them.
   */
  protected boolean parseOrionNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();
    String name = XMLUtils.getNodeAttribute( node, "name" );

    if ( tag.equals( "ejb-ref-mapping" ) )
    {
      EJBReference reference = (EJBReference) getNamed( getEJBReferences(), tag, name );
      reference.setLocation( XMLUtils.getNodeAttribute( node, "location" ) );
    }
    else if ( tag.equals( "resource-ref-mapping" ) || tag.equals( "resource-env-ref-mapping" ) )
    {
      ResourceReference reference = (ResourceReference) getNamed( tag.equals( "resource-ref-mapping" ) ? getResourceReferences() : getResourceEnvironmentReferences(), tag, name );
      reference.setLocation( XMLUtils.getNodeAttribute( node, "location" ) );
    }
    else if ( tag.equals( "env-entry-mapping" ) )
    {
      EnvironmentEntry entry = (EnvironmentEntry) getNamed( getEnvironmentEntries(), tag, name );
      String value = XMLUtils.getStringValue( node );
      entry.setValue( value );
      if ( environmentMappings == null )
        environmentMappings = new LinkedHashMap();
      environmentMappings.put( name, value );
    }
    else
      return false;
    return true;
  }

  /**
   * The element of the list whose getName() is name; an error when there is none.
   */
  private Object getNamed( List list, String tag, String name )
    throws InstantiationException
  {
    if ( name == null )
      throw new InstantiationException( tag + " tag with missing 'name' attribute in the deployment of " + getName() );
    for ( Iterator iterator = list.iterator(); iterator.hasNext(); )
    {
      Object element = iterator.next();
      if ( name.equals( getName( element ) ) )
        return element;
    }
    throw new InstantiationException( tag + " for '" + name + "', which " + getName() + " does not declare" );
  }

  private static String getName( Object element )
  {
    if ( element instanceof EJBReference )
      return ( (EJBReference) element ).getName();
    if ( element instanceof ResourceReference )
      return ( (ResourceReference) element ).getName();
    return ( (EnvironmentEntry) element ).getName();
  }

  /**
   * Writes the start of the bean's element: description, display-name, icons, ejb-name, the
   * interfaces (writeInterfaces) and ejb-class.
   */
  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    String i = indention + "\t";

    if ( getDescription() != null )
      out.println( i + "<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    if ( getDisplayName() != null )
      out.println( i + "<display-name>" + XMLUtils.encode( getDisplayName() ) + "</display-name>" );
    if ( smallIcon != null )
      out.println( i + "<small-icon>" + XMLUtils.encode( smallIcon ) + "</small-icon>" );
    if ( largeIcon != null )
      out.println( i + "<large-icon>" + XMLUtils.encode( largeIcon ) + "</large-icon>" );
    out.println( i + "<ejb-name>" + XMLUtils.encode( getName() ) + "</ejb-name>" );
    writeInterfaces( out, i );
    if ( ejbClassName != null )
      out.println( i + "<ejb-class>" + XMLUtils.encode( ejbClassName ) + "</ejb-class>" );
  }

  /**
   * Writes the home and component interfaces; beans without them write nothing.
   */
  protected void writeInterfaces( PrintWriter out, String indention )
  {
  }

  /**
   * Writes the bean's environment in the order of the ejb-jar DTD: env-entries, ejb-refs,
   * ejb-local-refs, security-role-refs, security-identity, resource-refs, resource-env-refs.
   */
  protected void writeEnvironmentXML( PrintWriter out, String indention )
    throws IOException
  {
    XMLUtils.writeAll( getEnvironmentEntries(), out, indention );
    for ( int local = 0; local < 2; local++ )
      for ( Iterator iterator = getEJBReferences().iterator(); iterator.hasNext(); )
      {
        EJBReference reference = (EJBReference) iterator.next();
        if ( reference.isLocal() == ( local == 1 ) )
          reference.writeXML( out, indention );
      }
    for ( Iterator iterator = getRoleReferences().entrySet().iterator(); iterator.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      out.println( indention + "<security-role-ref>" );
      out.println( indention + "\t<role-name>" + XMLUtils.encode( (String) entry.getKey() ) + "</role-name>" );
      if ( entry.getValue() != null )
        out.println( indention + "\t<role-link>" + XMLUtils.encode( (String) entry.getValue() ) + "</role-link>" );
      out.println( indention + "</security-role-ref>" );
    }
    if ( securityIdentity != null )
      securityIdentity.writeXML( out, indention );
    XMLUtils.writeAll( getResourceReferences(), out, indention );
    XMLUtils.writeAll( getResourceEnvironmentReferences(), out, indention );
  }

  /**
   * Writes the attributes every kind of bean has, where they differ from the defaults.
   */
  protected void writeOrionAttributes( PrintWriter out )
  {
    if ( maxInstances != 0 )
      out.print( " max-instances=\"" + maxInstances + "\"" );
    if ( minInstances != 0 )
      out.print( " min-instances=\"" + minInstances + "\"" );
    if ( poolCacheTimeout != 60 )
      out.print( " pool-cache-timeout=\"" + ( poolCacheTimeout < 0 ? "never" : String.valueOf( poolCacheTimeout ) ) + "\"" );
    if ( callTimeout != 90000 )
      out.print( " call-timeout=\"" + callTimeout + "\"" );
    if ( maxTXRetries != 0 )
      out.print( " max-tx-retries=\"" + maxTXRetries + "\"" );
    if ( txRetryWait != 60000 )
      out.print( " tx-retry-wait=\"" + txRetryWait / 1000 + "\"" );
    if ( !copyByValue )
      out.print( " copy-by-value=\"false\"" );
  }

  /**
   * Writes the body of the bean's element of the server's descriptor: the mappings of the bean's
   * environment.
   */
  public void writeOrionXML( PrintWriter out, String indention )
    throws IOException
  {
    String i = indention + "\t";

    for ( Iterator iterator = getEJBReferences().iterator(); iterator.hasNext(); )
      ( (EJBReference) iterator.next() ).writeOrionXML( out, i );
    for ( Iterator iterator = getResourceReferences().iterator(); iterator.hasNext(); )
      ( (ResourceReference) iterator.next() ).writeOrionXML( out, i );
    for ( Iterator iterator = getResourceEnvironmentReferences().iterator(); iterator.hasNext(); )
      ( (ResourceReference) iterator.next() ).writeOrionXML( out, i );
    if ( environmentMappings != null )
      for ( Iterator iterator = environmentMappings.entrySet().iterator(); iterator.hasNext(); )
      {
        Map.Entry mapping = (Map.Entry) iterator.next();
        out.println( i + "<env-entry-mapping name=\"" + XMLUtils.encode( (String) mapping.getKey() ) + "\">" + ( mapping.getValue() == null ? "" : XMLUtils.encode( (String) mapping.getValue() ) ) + "</env-entry-mapping>" );
      }
  }

  /**
   * Caches a copy of the state of a bean instance under its primary key; returns the copy it
   * replaces, or null when the key was not cached.
   */
  public synchronized Object updateCache( Object key, Object value )
  {
    if ( cache == null )
      cache = new HashMap();
    return cache.put( key, copy( value, null ) );
  }

  /**
   * Fills dest with the cached state of the key; returns dest, or null when the key is not
   * cached.
   */
  public synchronized Object cloneFromCache( Object key, Object dest )
  {
    Object cached = cache == null ? null : cache.get( key );
    if ( cached == null || dest == null )
      return null;
    return copy( cached, dest );
  }

  public synchronized ExtendedContainerManagedObject removeFromCache( Object key )
  {
    return cache == null ? null : (ExtendedContainerManagedObject) cache.remove( key );
  }

  /**
   * Copies the instance fields of from into to (a new instance of its class when to is null);
   * from itself when no instance can be made.
   */
  private static Object copy( Object from, Object to )
  {
    try
    {
      if ( to == null )
        to = from.getClass().getDeclaredConstructor().newInstance();
      for ( Class type = from.getClass(); type != null && type != Object.class; type = type.getSuperclass() )
      {
        Field[] fields = type.getDeclaredFields();
        for ( int i = 0; i < fields.length; i++ )
        {
          if ( Modifier.isStatic( fields[i].getModifiers() ) || Modifier.isFinal( fields[i].getModifiers() ) )
            continue;
          fields[i].setAccessible( true );
          fields[i].set( to, fields[i].get( from ) );
        }
      }
      return to;
    }
    catch ( ReflectiveOperationException e )
    {
      return from;
    }
    catch ( RuntimeException e )
    {
      return from;
    }
  }

  public String toString()
  {
    return getName();
  }
}
