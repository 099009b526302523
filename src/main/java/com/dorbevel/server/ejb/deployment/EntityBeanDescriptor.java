package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.compilation.EntityBeanCompilation;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableNameContainer;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.xml.XMLUtils;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;
import com.oracle.server.ejb.container.deployment.EntityDescriptorImpl;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EntityBean;
import javax.naming.NamingException;

import org.w3c.dom.Node;

/**
 * An &lt;entity&gt; bean, with bean-managed or container-managed persistence (CMP 1.1 or 2.0).
 * A container-managed entity has its cmp-fields, the cmr-fields of its relationships, a primary
 * key (one cmp-field, primkey-field; the public fields of the key class, a compound key; or, with
 * the key class java.lang.Object, a key the container makes up, an automatic identity) and its
 * EJB QL queries. The server's descriptor (&lt;entity-deployment&gt;) maps it to a table of a data
 * source, maps fields to columns (&lt;primkey-mapping&gt;, &lt;cmp-field-mapping&gt;), gives
 * finders (&lt;finder-method&gt;) and sets how instances are locked, cached and written.
 * <p>
 * Locking modes: 1 pessimistic, 2 optimistic, 3 read-only, 4 old pessimistic (locked in the
 * container).
 */
public class EntityBeanDescriptor
  extends ExposableBeanDescriptor
  implements PrimaryKeyContext, TableNameContainer
{
  public static final int PESSIMISTIC = 1;
  public static final int OPTIMISTIC = 2;
  public static final int READ_ONLY = 3;
  public static final int OLD_PESSIMISTIC = 4;

  private static final String[] LOCKING_MODES = { null, "pessimistic", "optimistic", "read-only", "old_pessimistic" };
  private static final String[] ISOLATIONS = { "none", "uncommitted", "committed", null, "repeatable_read", null, null, null, "serializable" };
  private static final String AUTOMATIC_IDENTITY = "<automatic-identity>";
  private static final String COMPOUND_KEY = "<primary-key>";

  private boolean containerManaged;
  private String primaryKeyClassName;
  private Class primaryKeyClass;
  private boolean reentrant;
  private String cmpVersion;
  private String abstractSchemaName;
  private String primaryKeyFieldName;
  private Set fields = new ArraySet();
  private ContainerManagedField primaryKey;
  public List queries;

  private String tableName;
  private String dataSourceName;
  private int lockingMode = PESSIMISTIC;
  private int isolationLevel;
  private boolean isolationSet;
  private boolean exclusiveWriteAccess;
  private long validityTimeout;
  private int instanceCacheTimeout = 60;
  private boolean updateOnlyAffected = true;
  private boolean forceUpdate;
  private boolean doSelectBeforeInsert = true;
  private boolean delayUpdatesUntilCommit = true;
  private boolean synchronizeBeforeFinder = true;
  private int batchSize;
  private int clusteringSchema = 1;
  private DataSynchronizationOption dataSynchronizationOption = new DataSynchronizationOption( null );
  private String persistenceManagerName;
  private List finderMethods = new ArrayList();

  /**
   * When the container keeps instances between transactions.
   */
  public CommitOptionDescriptor commitOption = new CommitOptionDescriptor();

  private Object ejbqlDescriptor;
  private EntityBeanCompilation localCompilation;
  private EntityBeanCompilation remoteCompilation;
  private boolean cmp20_compiled;
  private DataSourceConnectionContainer dataSourceContainer;
  private ContainerEntityDescriptor entityDescriptor;
  private PropertyDescriptor[] properties;

  public EntityBeanDescriptor( EJBPackage jar )
  {
    super( jar );
    beanType = "entity";
  }

  public EntityBeanDescriptor( EJBPackage jar, Node node )
    throws InstantiationException
  {
    this( jar );

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();
      String value = XMLUtils.getStringValue( child );

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "persistence-type" ) )
      {
        if ( !"Container".equals( value ) && !"Bean".equals( value ) )
          throw new InvalidEJBAssemblyException( "Illegal persistence-type value for " + getName() + ": " + value + ", legal values are Bean and Container", "22.5" );
        containerManaged = "Container".equals( value );
      }
      else if ( tag.equals( "prim-key-class" ) )
        primaryKeyClassName = value;
      else if ( tag.equals( "reentrant" ) )
      {
        if ( !"True".equalsIgnoreCase( value ) && !"False".equalsIgnoreCase( value ) )
          throw new InvalidEJBAssemblyException( "Illegal reentrant value for " + getName() + ": " + value + ", legal values are True and False", "22.5" );
        reentrant = "True".equalsIgnoreCase( value );
      }
      else if ( tag.equals( "cmp-version" ) )
      {
        if ( !"1.x".equals( value ) && !"2.x".equals( value ) )
          throw new InvalidEJBAssemblyException( "Illegal cmp-version value for " + getName() + ": " + value + ", legal values are 1.x and 2.x", "22.5" );
        cmpVersion = value;
      }
      else if ( tag.equals( "abstract-schema-name" ) )
        abstractSchemaName = value;
      else if ( tag.equals( "cmp-field" ) )
      {
        String name = XMLUtils.getSubnodeValue( child, "field-name" );
        if ( name == null )
          throw new InvalidEJBAssemblyException( "cmp-field tag with missing field-name subtag in " + getName(), "22.5" );
        addContainerManagedField( new ContainerManagedField( child, this, name ) );
      }
      else if ( tag.equals( "primkey-field" ) )
        primaryKeyFieldName = value;
      else if ( tag.equals( "query" ) )
      {
        if ( queries == null )
          queries = new ArrayList();
        queries.add( new EJBQuery( getName(), child ) );
      }
      else if ( !parseAssemblyNode( child ) )
        throw new InvalidEJBAssemblyException( "Unknown entity subtag: " + tag, "22.5" );
    }

    checkInterfaces();
    if ( primaryKeyClassName == null )
      throw new InvalidEJBAssemblyException( "entity tag with missing prim-key-class subtag for " + getName(), "22.5" );
    if ( !containerManaged && !fields.isEmpty() )
      throw new InvalidEJBAssemblyException( "The bean-managed entity " + getName() + " may not have cmp-fields", "22.5" );
    if ( primaryKeyFieldName != null && getContainerManagedField( primaryKeyFieldName ) == null )
      throw new InvalidEJBAssemblyException( "The primkey-field " + primaryKeyFieldName + " of " + getName() + " is not one of its cmp-fields", "10.8.1" );
  }

  public boolean isContainerManaged()
  {
    return containerManaged;
  }

  /**
   * True for a container-managed bean following the CMP 2.0 contract: cmp-version 2.x, the
   * default of an EJB 2.0 descriptor.
   */
  public boolean isCMP2_0()
  {
    if ( !containerManaged )
      return false;
    if ( cmpVersion != null )
      return cmpVersion.equals( "2.x" );
    return jar != null && jar.isEJB2_0();
  }

  public boolean isReentrant()
  {
    return reentrant;
  }

  public String getAbstractSchemaName()
  {
    return abstractSchemaName;
  }

  public String getPrimaryKeyClassName()
  {
    return primaryKeyClassName;
  }

  public Class getPrimaryKeyClass()
  {
    if ( primaryKeyClass == null && primaryKeyClassName != null )
    {
      try
      {
        primaryKeyClass = Class.forName( primaryKeyClassName, false, getClassLoader() );
      }
      catch ( ClassNotFoundException e )
      {
        throw new NoClassDefFoundError( primaryKeyClassName );
      }
    }
    return primaryKeyClass;
  }

  /**
   * The name of the cmp-field that is the primary key; null for a compound key or an automatic
   * identity.
   */
  public String getPrimaryKeyField()
  {
    return primaryKeyFieldName;
  }

  /**
   * True for a container-managed entity whose key class is java.lang.Object: the container makes
   * up the keys.
   */
  public boolean isAutomaticIdentity()
  {
    return containerManaged && primaryKeyFieldName == null && "java.lang.Object".equals( primaryKeyClassName );
  }

  /**
   * The class the keys have at run time: for an automatic identity the type of the generated keys.
   */
  public Class getRuntimePrimaryKeyClass()
  {
    return isAutomaticIdentity() ? getPrimaryKey().getType() : getPrimaryKeyClass();
  }

  public String getRuntimePrimaryKeyClassName()
  {
    return ClassUtils.getSourceNotation( getRuntimePrimaryKeyClass(), 0 );
  }

  public void initialize( EJBDeploymentContext container )
    throws InstantiationException
  {
    super.initialize( container );
    checkAssignable( EntityBean.class, ejbClass, "ejb-class", "9.2.2" );
    primaryKeyClass = loadBeanClass( primaryKeyClassName, "prim-key-class" );

    if ( containerManaged && !isCMP2_0() )
      for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField) iterator.next();
        if ( field.getEJBRelationshipRole() != null )
          continue;
        try
        {
          Field beanField = ejbClass.getField( field.getName() );
          if ( Modifier.isStatic( beanField.getModifiers() ) || Modifier.isFinal( beanField.getModifiers() ) )
            throw new InvalidEJBAssemblyException( "The cmp-field " + field.getName() + " of " + getName() + " may not be static or final", "11.2.1" );
        }
        catch ( NoSuchFieldException e )
        {
          throw new InvalidEJBAssemblyException( "The cmp-field " + field.getName() + " of " + getName() + " is not a public field of " + ejbClassName, "11.2.1" );
        }
      }
    if ( containerManaged && primaryKeyFieldName == null && !isAutomaticIdentity() )
    {
      Field[] keyFields = primaryKeyClass.getFields();
      for ( int i = 0; i < keyFields.length; i++ )
        if ( !Modifier.isStatic( keyFields[i].getModifiers() ) && getContainerManagedField( keyFields[i].getName() ) == null )
          throw new InvalidEJBAssemblyException( "The field " + keyFields[i].getName() + " of the primary key class " + primaryKeyClassName + " of " + getName() + " is not one of its cmp-fields", "10.8.2" );
    }
  }

  protected String[] getClassNames()
  {
    String[] names = super.getClassNames();
    String[] all = new String[names.length + 1];
    System.arraycopy( names, 0, all, 0, names.length );
    all[names.length] = primaryKeyClassName;
    return all;
  }

  /**
   * Adds a cmp-field or, from a relationship, a cmr-field.
   */
  public void addContainerManagedField( ContainerManagedField field )
  {
    fields.add( field );
    primaryKey = null;
    firePropertyChangeEvent( "containerManagedFields", null, field );
  }

  /**
   * The container-managed fields that are not part of the primary key.
   */
  public Set getContainerManagedFields()
  {
    Set keyFields = getPrimaryKeyFields();
    Set result = new ArraySet();
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      Object field = iterator.next();
      if ( !keyFields.contains( field ) )
        result.add( field );
    }
    return result;
  }

  /**
   * The names of all cmp-fields.
   */
  public Collection getContainerManagedFieldNames()
  {
    List names = new ArrayList();
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      if ( field.getEJBRelationshipRole() == null )
        names.add( field.getName() );
    }
    return names;
  }

  /**
   * The container-managed field of that name (a key field too); null when there is none.
   */
  public ContainerManagedField getContainerManagedField( String name, PrimaryKeyContext context )
  {
    return getContainerManagedField( name );
  }

  private ContainerManagedField getContainerManagedField( String name )
  {
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      if ( field.getName().equals( name ) )
        return field;
    }
    return null;
  }

  /**
   * The fields that make up the primary key: the primkey-field, or the cmp-fields named like the
   * public fields of a compound key class.
   */
  private Set getPrimaryKeyFields()
  {
    Set result = new ArraySet();
    if ( !containerManaged )
      return result;
    if ( primaryKeyFieldName != null )
    {
      ContainerManagedField field = getContainerManagedField( primaryKeyFieldName );
      if ( field != null )
        result.add( field );
    }
    else if ( !isAutomaticIdentity() && primaryKeyClassName != null )
    {
      Class keyClass;
      try
      {
        keyClass = getPrimaryKeyClass();
      }
      catch ( NoClassDefFoundError e )
      {
        return result;
      }
      Field[] keyFields = keyClass.getFields();
      for ( int i = 0; i < keyFields.length; i++ )
      {
        ContainerManagedField field = getContainerManagedField( keyFields[i].getName() );
        if ( field != null && !Modifier.isStatic( keyFields[i].getModifiers() ) )
          result.add( field );
      }
    }
    return result;
  }

  /**
   * The primary key as a container-managed field: the primkey-field; for a compound key a field
   * of the key class whose property fields are the key's cmp-fields; for an automatic identity a
   * generated java.lang.Long column "id".
   */
  public ContainerManagedField getPrimaryKey()
  {
    if ( primaryKey == null && containerManaged )
    {
      if ( primaryKeyFieldName != null )
        primaryKey = getContainerManagedField( primaryKeyFieldName );
      else if ( isAutomaticIdentity() )
      {
        primaryKey = new ContainerManagedField( null, this, AUTOMATIC_IDENTITY );
        primaryKey.setDatabaseName( "id" );
        primaryKey.setType( Long.class );
      }
      else
      {
        primaryKey = new ContainerManagedField( null, this, COMPOUND_KEY );
        primaryKey.setPersistenceType( ContainerManagedField.FIELDS );
        primaryKey.setType( getPrimaryKeyClass() );
        primaryKey.setProperties( getPrimaryKeyFields() );
      }
    }
    return primaryKey;
  }

  /**
   * The primary key with its type and columns worked out for the data source's schema.
   */
  public ContainerManagedField getPrimaryKey( EJBContainer container, DatabaseSchema schema )
    throws InstantiationException
  {
    ContainerManagedField key = getPrimaryKey();
    if ( primaryKeyFieldName != null )
      key.init( container, schema, getEJBClass(), getPropertyType( primaryKeyFieldName, key ) );
    else if ( !isAutomaticIdentity() )
      for ( Iterator iterator = key.getPropertyFields().iterator(); iterator.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField) iterator.next();
        field.init( container, schema, getEJBClass(), getPropertyType( field.getName(), field ) );
      }
    else
      key.init( container, schema, getEJBClass(), key.getType() );
    return key;
  }

  /**
   * Works out the types of the fields (and the homes of entity references) before compilation.
   */
  public void initializeCMPFields( EJBContainer container )
    throws InstantiationException
  {
    if ( !containerManaged )
      return;
    DatabaseSchema schema = container.getDatabaseSchema( container.getProperCMTSourceName( getDataSourceName() ) );
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      field.init( container, schema, getEJBClass(), getPropertyType( field.getName(), field ) );
    }
    getPrimaryKey( container, schema );
  }

  /**
   * The type of a field of the bean: of its public field (CMP 1.1), of its abstract accessors
   * (CMP 2.0); for a relationship field without accessors, the local interface of the related
   * entity, or java.util.Collection when many are related.
   */
  public Class getPropertyType( String name, ContainerManagedField field )
    throws InstantiationException
  {
    Class beanClass = getEJBClass();

    if ( !isCMP2_0() )
    {
      try
      {
        return beanClass.getField( name ).getType();
      }
      catch ( NoSuchFieldException e )
      {
        throw new InvalidEJBAssemblyException( "The cmp-field " + name + " of " + getName() + " is not a public field of " + ejbClassName, "11.2.1" );
      }
    }

    PropertyDescriptor[] descriptors = getProperties();
    for ( int i = 0; descriptors != null && i < descriptors.length; i++ )
      if ( descriptors[i].getName().equals( name ) )
      {
        if ( descriptors[i].getReadMethod() != null )
          return descriptors[i].getReadMethod().getReturnType();
        if ( descriptors[i].getWriteMethod() != null )
          return descriptors[i].getWriteMethod().getParameterTypes()[0];
      }

    EJBRelationshipRole role = field == null ? null : field.getEJBRelationshipRole();
    if ( role != null )
    {
      if ( role.getPeer().isMany() )
        return Collection.class;
      PrimaryKeyContext peer = role.getPeer().getRoleSource().getResolved();
      if ( peer instanceof EntityBeanDescriptor )
        return ( (EntityBeanDescriptor) peer ).getLocal();
    }
    throw new InvalidEJBAssemblyException( "No abstract accessors for the cmp-field " + name + " found in " + ejbClassName, "10.3.1" );
  }

  /**
   * The bean properties of the bean class; null when it cannot be introspected.
   */
  public PropertyDescriptor[] getProperties()
  {
    if ( properties == null )
    {
      try
      {
        properties = Introspector.getBeanInfo( getEJBClass() ).getPropertyDescriptors();
      }
      catch ( IntrospectionException e )
      {
        return null;
      }
    }
    return properties;
  }

  /**
   * True when the method is an accessor of a container-managed field.
   */
  public boolean isPropertyMethod( Method method )
    throws IntrospectionException
  {
    PropertyDescriptor[] descriptors = Introspector.getBeanInfo( getEJBClass() ).getPropertyDescriptors();
    for ( int i = 0; i < descriptors.length; i++ )
    {
      if ( getContainerManagedField( descriptors[i].getName() ) == null )
        continue;
      if ( method.equals( descriptors[i].getReadMethod() ) || method.equals( descriptors[i].getWriteMethod() ) )
        return true;
    }
    return false;
  }

  /**
   * The findByPrimaryKey method of the local or remote home.
   */
  public Method getFindByPrimaryKeyMethod( boolean local )
    throws InstantiationException
  {
    Class homeClass = local ? getLocalHome() : getHome();
    if ( homeClass == null )
      throw new InvalidEJBAssemblyException( getName() + " has no " + ( local ? "local " : "" ) + "home", "9.5.9" );
    try
    {
      return homeClass.getMethod( "findByPrimaryKey", new Class[] { getPrimaryKeyClass() } );
    }
    catch ( NoSuchMethodException e )
    {
      throw new InvalidEJBAssemblyException( homeClass.getName() + " of " + getName() + " has no findByPrimaryKey(" + primaryKeyClassName + ") method", local ? "9.6.2" : "9.5.9" );
    }
  }

  private List getQueries()
  {
    return queries == null ? java.util.Collections.EMPTY_LIST : queries;
  }

  /**
   * The EJB QL query of a finder or select method; null when the bean has none for it.
   */
  public EJBQuery getEJBQuery( Method method )
  {
    for ( Iterator iterator = getQueries().iterator(); iterator.hasNext(); )
    {
      EJBQuery query = (EJBQuery) iterator.next();
      if ( query.isFor( getName(), method ) )
        return query;
    }
    return null;
  }

  public Object getEjbqlDescriptor()
  {
    return ejbqlDescriptor;
  }

  public void setEjbqlDescriptor( Object ejbqlDescriptor )
  {
    this.ejbqlDescriptor = ejbqlDescriptor;
  }

  public List getFinderMethods()
  {
    return finderMethods;
  }

  public void addFinderMethod( FinderMethod finder )
  {
    finderMethods.add( finder );
  }

  /**
   * The finder of the server's descriptor for a finder method of a home; null when there is none.
   */
  public FinderMethod getFinderMethod( Method method )
  {
    for ( Iterator iterator = finderMethods.iterator(); iterator.hasNext(); )
    {
      FinderMethod finder = (FinderMethod) iterator.next();
      if ( finder.implies( method ) )
        return finder;
    }
    return null;
  }

  /**
   * The table of the bean: the table of the server's descriptor, else one named after the bean.
   */
  public String getTableName()
  {
    return getTableName( true );
  }

  /**
   * The table; without useDefault null when the server's descriptor names none.
   */
  public String getTableName( boolean useDefault )
  {
    if ( tableName != null || !useDefault )
      return tableName;
    return getDefaultTableName();
  }

  /**
   * The bean's location with the characters a table name cannot hold replaced by '_'; with the
   * application's prepend-deployment-name setting, prefixed by the application name.
   */
  private String getDefaultTableName()
  {
    String name = getLocation();
    if ( jar != null && jar.getApplication() != null && jar.getApplication().prependDeploymentName() && jar.getApplication().getName() != null )
      name = jar.getApplication().getName() + "_" + name;
    StringBuffer table = new StringBuffer( name.length() );
    for ( int i = 0; i < name.length(); i++ )
      table.append( Character.isLetterOrDigit( name.charAt( i ) ) ? name.charAt( i ) : '_' );
    return table.toString();
  }

  public void setTableName( String tableName )
  {
    this.tableName = tableName;
  }

  /**
   * The data source the bean is stored in: that of the server's descriptor, else the
   * application's default data source.
   */
  public String getDataSourceName()
  {
    if ( dataSourceName == null && jar != null && jar.getApplication() != null )
      return jar.getApplication().getDefaultDataSource();
    return dataSourceName;
  }

  public void setDataSourceName( String dataSourceName )
  {
    this.dataSourceName = dataSourceName;
    this.dataSourceContainer = null;
  }

  /**
   * The connections of the bean's data source, made once: the data source must be a
   * container-managed one bound in the application's naming context.
   */
  public synchronized DataSourceConnectionContainer getDataSourceContainer( EJBContainer container )
    throws InstantiationException
  {
    if ( dataSourceContainer == null )
    {
      String name = container.getProperCMTSourceName( getDataSourceName() );
      Object source;
      try
      {
        source = container.getApplication().getContext().lookup( name );
      }
      catch ( NamingException e )
      {
        throw new InstantiationException( "No data source found at " + name + " for " + getName() + ": " + e.getMessage() );
      }
      if ( !( source instanceof OrionCMTDataSource ) )
        throw new InstantiationException( "The data source " + name + " of " + getName() + " is not a container-managed (transactional) data source" );

      dataSourceContainer = new DataSourceConnectionContainer( container.getApplication().getServer(), name, isolationLevel, (OrionCMTDataSource) source, null );
      dataSourceContainer.setIsolationSet( isolationSet );
      dataSourceContainer.setDatabaseSchema( container.getDatabaseSchema( name ) );
    }
    return dataSourceContainer;
  }

  /**
   * 1 pessimistic, 2 optimistic, 3 read-only, 4 old pessimistic.
   */
  public int getLockingMode()
  {
    return lockingMode;
  }

  /**
   * The isolation level of the bean's connections (java.sql.Connection.TRANSACTION_*); used only
   * when getIsolationSet().
   */
  public int getIsolationLevel()
  {
    return isolationLevel;
  }

  public boolean getIsolationSet()
  {
    return isolationSet;
  }

  /**
   * True when nothing but this server writes the bean's rows, so cached state stays valid.
   */
  public boolean hasExclusiveWriteAccess()
  {
    return exclusiveWriteAccess;
  }

  /**
   * Milliseconds the state of an instance is trusted without reloading (with exclusive write
   * access); 0 for no limit.
   */
  public long getValidityTimeout()
  {
    return validityTimeout;
  }

  /**
   * Seconds an unused instance is kept in the cache; -1 (never) keeps it.
   */
  public int getInstanceCacheTimeout()
  {
    return instanceCacheTimeout;
  }

  /**
   * True when updates write only the fields that changed.
   */
  public boolean getUpdateOnlyAffected()
  {
    return updateOnlyAffected;
  }

  /**
   * True when ejbStore writes even if no field changed.
   */
  public boolean getForceUpdate()
  {
    return forceUpdate;
  }

  /**
   * True when create checks with a select that the key is not taken before inserting.
   */
  public boolean getDoSelectBeforeInsert()
  {
    return doSelectBeforeInsert;
  }

  /**
   * True when changes are written at the end of the transaction, not after each call.
   */
  public boolean getDelayUpdatesUntilCommit()
  {
    return delayUpdatesUntilCommit;
  }

  /**
   * True when pending changes of the transaction are written before a finder runs.
   */
  public boolean getSynchronizeBeforeFinder()
  {
    return synchronizeBeforeFinder;
  }

  /**
   * Statements batched together when writing relationship tables; 0 or 1 for no batching.
   */
  public int getBatchSize()
  {
    return batchSize;
  }

  /**
   * 1 for none, 2 when other nodes of the cluster are told to drop a changed instance.
   */
  public int getClusteringSchema()
  {
    return clusteringSchema;
  }

  public DataSynchronizationOption getDataSynchronizationOption()
  {
    return dataSynchronizationOption;
  }

  /**
   * A bean-managed entity that is only read.
   */
  public boolean isReadOnlyBMP()
  {
    return !containerManaged && lockingMode == READ_ONLY;
  }

  public boolean getCmp20_compiled()
  {
    return cmp20_compiled;
  }

  public void setCmp20_compiled( boolean compiled )
  {
    cmp20_compiled = compiled;
  }

  /**
   * The compilation of the local or the remote wrapper of the bean, once made.
   */
  public EntityBeanCompilation getEntityBeanCompilation( boolean local )
  {
    return local ? localCompilation : remoteCompilation;
  }

  public void setEntityBeanCompilation( EntityBeanCompilation compilation, boolean local )
  {
    if ( local )
      localCompilation = compilation;
    else
      remoteCompilation = compilation;
  }

  /**
   * The persistence manager of the server's descriptor (pm-name) that stores the bean in place
   * of the container; null when the container does.
   */
  public PersistenceManagerDescriptor getPersistenceManagerDescriptor()
  {
    return persistenceManagerName == null ? null : jar.getPersistenceManager( persistenceManagerName );
  }

  /**
   * The bean as the persistence manager sees it, made once.
   */
  public ContainerEntityDescriptor getEntityDescriptor()
    throws InstantiationException
  {
    if ( entityDescriptor == null )
    {
      PersistenceManagerDescriptor manager = getPersistenceManagerDescriptor();
      if ( manager == null )
        throw new InstantiationException( "Unknown persistence manager '" + persistenceManagerName + "' for " + getName() );

      EntityDescriptorImpl descriptor = new EntityDescriptorImpl();
      descriptor.setEntityBeanDescriptor( this );
      descriptor.setBeanName( getName() );
      descriptor.setEJB20( isCMP2_0() );
      descriptor.setCMP( containerManaged );
      descriptor.setEJBClass( ejbClass );
      descriptor.setRemoteIntfName( remoteName );
      descriptor.setRemoteIntfClass( remote );
      descriptor.setLocalIntfName( localName );
      descriptor.setLocalIntfClass( local );
      descriptor.setHomeIntfName( homeName );
      descriptor.setHomeIntfClass( home );
      descriptor.setLocalHomeIntfName( localHomeName );
      descriptor.setLocalHomeIntfClass( localHome );
      descriptor.setPrimaryKeyClassName( primaryKeyClassName );
      descriptor.setPrimaryKeyFieldName( primaryKeyFieldName );
      descriptor.setDSName( getDataSourceName() );
      descriptor.setPMDescriptor( manager );
      descriptor.setPMDescriptor( manager.getDescriptorName() );
      descriptor.setPMMetaData( manager.getProperties() );
      descriptor.setFinderDescriptors( finderMethods );
      descriptor.setRelationshipDescriptors( jar.getRelationshipDescriptorsForBean( getName() ) );
      if ( jar.getDeployment() != null )
        descriptor.setWrapperClassLoader( jar.getDeployment().getWrapperClassLoader() );
      if ( wrapperClassName != null )
        descriptor.setRemoteImplClassName( wrapperClassName );
      if ( localWrapperClassName != null )
        descriptor.setLocalImplClassName( localWrapperClassName );
      if ( homeWrapperClassName != null )
        descriptor.setHomeImplClassName( homeWrapperClassName );
      if ( localHomeWrapperClassName != null )
        descriptor.setLocalHomeImplClassName( localHomeWrapperClassName );
      entityDescriptor = descriptor;
    }
    return entityDescriptor;
  }

  /**
   * An entity home also gets whether it has exclusive write access and, for container-managed
   * persistence, the data source the state is kept in.
   */
  public AbstractEJBHome createHomeInstance( EJBContainer container, ClassLoader loader, boolean local )
    throws InstantiationException
  {
    AbstractEJBHome home = super.createHomeInstance( container, loader, local );
    if ( home instanceof EntityEJBHome )
    {
      ( (EntityEJBHome) home ).setHasExclusiveWriteAccess( hasExclusiveWriteAccess() );
      if ( isContainerManaged() )
        ( (EntityEJBHome) home ).dataSourceContainer = getDataSourceContainer( container );
    }
    return home;
  }

  protected void setContainer( AbstractEJBHome homeInstance, EJBContainer container )
  {
    if ( homeInstance instanceof EntityEJBHome )
      ( (EntityEJBHome) homeInstance ).setContainer( container, jar.getDeployment(), getRoleReferences(), clusteringSchema );
    else
      super.setContainer( homeInstance, container );
  }

  public void parseOrionAttribute( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "table" ) )
      tableName = value;
    else if ( name.equals( "data-source" ) )
      dataSourceName = value;
    else if ( name.equals( "locking-mode" ) )
      lockingMode = indexOf( LOCKING_MODES, name, value );
    else if ( name.equals( "isolation" ) )
    {
      isolationLevel = indexOf( ISOLATIONS, name, value );
      isolationSet = true;
    }
    else if ( name.equals( "exclusive-write-access" ) )
      exclusiveWriteAccess = "true".equalsIgnoreCase( value );
    else if ( name.equals( "validity-timeout" ) )
      validityTimeout = XMLUtils.parseInt( name, value );
    else if ( name.equals( "instance-cache-timeout" ) )
      instanceCacheTimeout = parseTimeout( name, value );
    else if ( name.equals( "update-changed-fields-only" ) )
      updateOnlyAffected = "true".equalsIgnoreCase( value );
    else if ( name.equals( "force-update" ) )
      forceUpdate = "true".equalsIgnoreCase( value );
    else if ( name.equals( "do-select-before-insert" ) )
      doSelectBeforeInsert = "true".equalsIgnoreCase( value );
    else if ( name.equals( "delay-updates-until-commit" ) )
      delayUpdatesUntilCommit = "true".equalsIgnoreCase( value );
    else if ( name.equals( "synchronize-before-finder" ) )
      synchronizeBeforeFinder = "true".equalsIgnoreCase( value );
    else if ( name.equals( "batch-size" ) )
      batchSize = XMLUtils.parseInt( name, value );
    else if ( name.equals( "clustering-schema" ) )
      clusteringSchema = XMLUtils.parseInt( name, value );
    else if ( name.equals( "data-synchronization-option" ) )
      dataSynchronizationOption = new DataSynchronizationOption( value );
    else if ( name.equals( "commit-option" ) )
      commitOption = new CommitOptionDescriptor( value );
    else if ( name.equals( "pm-name" ) )
      persistenceManagerName = value;
    else
      super.parseOrionAttribute( name, value );
  }

  /**
   * The position of value in names, in any letter case.
   */
  private static int indexOf( String[] names, String attribute, String value )
    throws InstantiationException
  {
    for ( int i = 0; i < names.length; i++ )
      if ( names[i] != null && names[i].equalsIgnoreCase( value ) )
        return i;
    throw new InstantiationException( "Illegal " + attribute + " value: " + value );
  }

  protected boolean parseOrionNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    if ( tag.equals( "primkey-mapping" ) )
    {
      Node mapping = XMLUtils.getSubnode( node, "cmp-field-mapping" );
      if ( mapping == null )
        throw new InstantiationException( "primkey-mapping tag with missing cmp-field-mapping subtag in the deployment of " + getName() );
      getPrimaryKey().parseOrionXML( mapping );
    }
    else if ( tag.equals( "cmp-field-mapping" ) )
    {
      String name = XMLUtils.getNodeAttribute( node, "name" );
      ContainerManagedField field = getContainerManagedField( name );
      if ( field == null )
        throw new InstantiationException( "cmp-field-mapping for '" + name + "', which is not a cmp-field of " + getName() );
      field.parseOrionXML( node );
    }
    else if ( tag.equals( "finder-method" ) )
      addFinderMethod( new FinderMethod( this, node ) );
    else
      return super.parseOrionNode( node );
    return true;
  }

  protected void writeOrionAttributes( PrintWriter out )
  {
    super.writeOrionAttributes( out );
    writeAttribute( out, "table", tableName );
    writeAttribute( out, "data-source", dataSourceName );
    if ( lockingMode != PESSIMISTIC )
      writeAttribute( out, "locking-mode", LOCKING_MODES[lockingMode] );
    if ( isolationSet )
      writeAttribute( out, "isolation", ISOLATIONS[isolationLevel] );
    if ( exclusiveWriteAccess )
      writeAttribute( out, "exclusive-write-access", "true" );
    if ( validityTimeout != 0 )
      writeAttribute( out, "validity-timeout", String.valueOf( validityTimeout ) );
    if ( instanceCacheTimeout != 60 )
      writeAttribute( out, "instance-cache-timeout", instanceCacheTimeout < 0 ? "never" : String.valueOf( instanceCacheTimeout ) );
    if ( !updateOnlyAffected )
      writeAttribute( out, "update-changed-fields-only", "false" );
    if ( forceUpdate )
      writeAttribute( out, "force-update", "true" );
    if ( !doSelectBeforeInsert )
      writeAttribute( out, "do-select-before-insert", "false" );
    if ( !delayUpdatesUntilCommit )
      writeAttribute( out, "delay-updates-until-commit", "false" );
    if ( !synchronizeBeforeFinder )
      writeAttribute( out, "synchronize-before-finder", "false" );
    if ( batchSize != 0 )
      writeAttribute( out, "batch-size", String.valueOf( batchSize ) );
    if ( clusteringSchema != 1 )
      writeAttribute( out, "clustering-schema", String.valueOf( clusteringSchema ) );
    writeAttribute( out, "data-synchronization-option", dataSynchronizationOption.getName() );
    writeAttribute( out, "commit-option", commitOption.getOptionName() );
    writeAttribute( out, "pm-name", persistenceManagerName );
  }

  protected void writeOrionNodes( PrintWriter out, String indention )
    throws IOException
  {
    if ( !containerManaged )
      return;
    if ( primaryKeyFieldName != null || isAutomaticIdentity() )
    {
      ContainerManagedField key = getPrimaryKey();
      if ( key.hasOrionMapping() )
      {
        out.println( indention + "<primkey-mapping>" );
        key.writeOrionXML( out, indention + "\t" );
        out.println( indention + "</primkey-mapping>" );
      }
    }
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      if ( !field.getName().equals( primaryKeyFieldName ) && field.getEJBRelationshipRole() == null && field.hasOrionMapping() )
        field.writeOrionXML( out, indention );
    }
    for ( Iterator iterator = finderMethods.iterator(); iterator.hasNext(); )
      ( (FinderMethod) iterator.next() ).writeOrionXML( out, indention );
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    String i = indention + "\t";

    out.println( indention + "<entity>" );
    super.writeXML( out, indention );
    out.println( i + "<persistence-type>" + ( containerManaged ? "Container" : "Bean" ) + "</persistence-type>" );
    out.println( i + "<prim-key-class>" + XMLUtils.encode( primaryKeyClassName ) + "</prim-key-class>" );
    out.println( i + "<reentrant>" + ( reentrant ? "True" : "False" ) + "</reentrant>" );
    writeTag( out, i, "cmp-version", cmpVersion );
    writeTag( out, i, "abstract-schema-name", abstractSchemaName );
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      if ( field.getEJBRelationshipRole() == null )
        field.writeXML( out, i );
    }
    writeTag( out, i, "primkey-field", primaryKeyFieldName );
    writeEnvironmentXML( out, i );
    XMLUtils.writeAll( getQueries(), out, i );
    out.println( indention + "</entity>" );
  }
}
