package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.CompiledObject;
import com.dorbevel.compiler.CompilerFactory;
import com.dorbevel.compiler.ExternalJavac;
import com.dorbevel.compiler.FileLinkedCompilation;
import com.dorbevel.compiler.Javac;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableNameContainer;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.SystemUtils;
import com.oracle.server.ejb.container.DeploymentInfo;
import com.oracle.server.ejb.container.codegen.CodeGenException;
import com.oracle.server.ejb.container.codegen.EntityPrintlnCodeGenerator;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Deployment of the generated code of one EJB package: the wrapper classes of its beans (entity,
 * session, and the entities of pluggable persistence managers) are generated as Java sources,
 * compiled with the Java compiler build.compiler names, and stored in the package's deployment
 * cache archive (deployment.cache in the deployment directory), where the package's wrapper
 * class loader finds them; the server-specific descriptor is then written with the wrapper names,
 * so that a later start reuses the cache instead of compiling again.
 * <p>
 * compile(save) does it all for one package. A batch deployment of several packages splits it:
 * doGenerateCode per package writes its sources into a directory the container's packages share,
 * doBatchCompile compiles all of them in one compiler run, doLoadCode per package stores its
 * classes, and postCompilationCleanup removes the directory. The sources are written and compiled
 * by com.dorbevel.compiler.FileLinkedCompilation, whose switches (KeepWrapperCode, WrapperCodeDir,
 * DoNotReGenerateWrapperCode, LazyBinaries) apply.
 */
public class Compilation
{
  /**
   * Whether IIOP stubs are wanted for the remote views (system property GenerateIIOP).
   */
  public static boolean iiopGen = SystemUtils.getSystemBoolean( "GenerateIIOP", false );

  /**
   * The shared source directory of a batch deployment, per container.
   */
  private static Map batchDirectories = new HashMap();

  /**
   * What the compiler printed in the compile phase of a batch deployment, per container: the
   * external compiler's failure shows only when the classes are loaded.
   */
  private static Map batchOutputs = new HashMap();

  public EJBContainer container;
  public EJBPackage ejbPackage;

  /**
   * The role names of methods the descriptor gives no method-permission: the default role only.
   */
  public List defaultAllowedRoleNames;

  private EJBPackageDeployment deployment;
  private String classpath;

  private List generators = new ArrayList();
  private Map beanCompilations = new HashMap();
  private List entityCompilations = new ArrayList();
  private Map callerVariables = new HashMap();
  private Map dependents = new HashMap();
  private List uncompiledDependents = new ArrayList();
  private Map tables = new HashMap();
  private Set createdTables = new HashSet();

  /**
   * classpath is the application's class path; the package's and the server's classes are added
   * for compiling.
   */
  public Compilation( EJBContainer container, EJBPackageDeployment deployment, String classpath )
    throws InstantiationException
  {
    this.container = container;
    this.deployment = deployment;
    this.classpath = classpath;
    ejbPackage = deployment.getPackage();
    ejbPackage.setCompilation( this );
  }

  public EJBContainer getContainer()
  {
    return container;
  }

  public List getDefaultAllowedRoleNames()
  {
    return defaultAllowedRoleNames;
  }

  public void setDefaultAllowedRoleNames( List names )
  {
    defaultAllowedRoleNames = names;
  }

  /**
   * Generated methods keep the runtime role of their allowed role names in a static variable,
   * and methods with the same role names share one. The variable already kept for these names is
   * returned; if there is none, trialVariable becomes it and is returned itself, so that the
   * caller sees by identity that it has to declare it.
   */
  public String getCallerVariable( List allowedRoleNames, String trialVariable )
  {
    List key = new ArrayList( allowedRoleNames );
    String variable = (String) callerVariables.get( key );

    if ( variable != null )
      return variable;

    callerVariables.put( key, trialVariable );
    return trialVariable;
  }

  public void addGenerator( Compilable generator )
  {
    generators.add( generator );
  }

  /**
   * The wrapper compilation of the named bean of this package, that of its local view if it has
   * one; null for other names.
   */
  public BeanCompilation getCompilation( String ejbName )
  {
    return (BeanCompilation) beanCompilations.get( ejbName );
  }

  /**
   * As getCompilation, for the bean of this package at the location.
   */
  public BeanCompilation getBeanCompilation( String location )
  {
    BeanDescriptor bean = ejbPackage.getBeanByLocation( location );
    return bean == null ? null : getCompilation( bean.getName() );
  }

  /**
   * The generated class of the dependent class of this package; null if the class is none.
   */
  public DependentCompilation getDependent( String className ) throws CompilationException
  {
    DependentCompilation compilation = (DependentCompilation) dependents.get( className );

    if ( compilation == null )
    {
      Dependent dependent = ejbPackage.getDependent( className );

      if ( dependent == null )
        return null;

      try
      {
        Class dependentClass = ejbPackage.getEJBClassLoader().loadClass( className );
        String dataSource = container.getApplication().getProperCMTSourceName( container.getConfig().getDefaultDataSource() );
        DatabaseSchema schema = container.getApplication().getDatabaseSchema( dataSource );

        compilation = new DependentCompilation( this, dependent, dependentClass, schema );
      }
      catch ( ClassNotFoundException e )
      {
        throw new CompilationException( "Dependent class " + className + " not found" );
      }
      catch ( InstantiationException e )
      {
        throw new CompilationException( e.getMessage() );
      }

      dependents.put( className, compilation );
      uncompiledDependents.add( compilation );
    }
    return compilation;
  }

  public Table getTable( EntityBeanDescriptor descriptor )
  {
    return getTable( descriptor.getTableName(), descriptor );
  }

  public Table getTable( ORMapping mapping )
  {
    return getTable( mapping.getTableName(), mapping );
  }

  /**
   * One Table per name, so that the two sides of a relation kept in one table share it.
   */
  private Table getTable( String name, TableNameContainer container )
  {
    Table table = (Table) tables.get( name );

    if ( table == null )
    {
      table = new Table( name, container );
      tables.put( name, table );
    }
    return table;
  }

  /**
   * Creates the table of the view unless the container's configuration turns automatic table
   * creation off or the table exists already; with automatic table deletion on, an existing
   * table is dropped and created again.
   */
  public void createTable( TableView view, DataSourceConnectionContainer dataSource )
    throws CompilationException
  {
    if ( !container.getConfig().getAutoCreateTables() )
      return;

    String name = view.getTable().getName();
    // a table two views share (an entity's and the relation kept in its rows) is made once
    if ( !createdTables.add( name.toLowerCase() ) )
      return;
    DataSourceConnection connection = dataSource.getLocalConnection();

    try
    {
      Connection jdbc = connection.getConnection();
      Statement statement = jdbc.createStatement();

      try
      {
        if ( tableExists( jdbc.getMetaData(), name ) )
        {
          if ( !container.getConfig().getAutoDeleteTables() )
            return;

          System.out.println( "Auto-deleting table: drop table " + name );
          statement.executeUpdate( "drop table " + name );
        }

        String create = view.getCreateTableStatement( true );
        System.out.println( "Auto-creating table: " + create );
        statement.executeUpdate( create );
        if ( !jdbc.getAutoCommit() )
          jdbc.commit();
      }
      finally
      {
        statement.close();
      }
    }
    catch ( SQLException e )
    {
      throw new CompilationException( "Error creating table " + name + ": " + e.getMessage() );
    }
    finally
    {
      connection.release();
    }
  }

  private static boolean tableExists( DatabaseMetaData meta, String name ) throws SQLException
  {
    String[] names = { name, name.toUpperCase(), name.toLowerCase() };

    for ( int i = 0; i < names.length; i++ )
    {
      ResultSet tables = meta.getTables( null, null, names[i], null );
      try
      {
        if ( tables.next() )
          return true;
      }
      finally
      {
        tables.close();
      }
    }
    return false;
  }

  /**
   * Reads the column types of the view's table from the database into the fields (their JDBC
   * type and, for character columns, their length), for the generated code to define the column
   * types of its statements.
   */
  public void describeTable( TableView view, EntityBeanDescriptor descriptor, DataSourceConnectionContainer dataSource )
    throws CompilationException
  {
    String name = view.getTable().getName();
    DataSourceConnection connection = dataSource.getLocalConnection();

    try
    {
      Map columns = new HashMap();
      DatabaseMetaData meta = connection.getConnection().getMetaData();
      String[] names = { name, name.toUpperCase(), name.toLowerCase() };

      for ( int i = 0; i < names.length && columns.isEmpty(); i++ )
      {
        ResultSet set = meta.getColumns( null, null, names[i], null );
        try
        {
          while ( set.next() )
            columns.put( set.getString( "COLUMN_NAME" ).toUpperCase(),
                         new int[] { set.getInt( "DATA_TYPE" ), set.getInt( "COLUMN_SIZE" ) } );
        }
        finally
        {
          set.close();
        }
      }

      if ( columns.isEmpty() )
        throw new CompilationException( "Table " + name + " of " + descriptor.getName() + " not found in the database" );

      describeField( view, view.getPrimaryKey(), columns );
      for ( Iterator iterator = view.getFields().iterator(); iterator.hasNext(); )
        describeField( view, (ContainerManagedField) iterator.next(), columns );
    }
    catch ( SQLException e )
    {
      throw new CompilationException( "Error reading the columns of table " + name + ": " + e.getMessage() );
    }
    finally
    {
      connection.release();
    }
  }

  private void describeField( TableView view, ContainerManagedField field, Map columns )
  {
    if ( field.getPersistenceType() == ContainerManagedField.PROPERTIES || field.getPersistenceType() == ContainerManagedField.FIELDS || field.getPersistenceType() == ContainerManagedField.ENTITY_REFERENCE )
    {
      Vector flattened = view.flattenCMPFields( field );
      for ( int i = 0; i < flattened.size(); i++ )
        describeField( view, (ContainerManagedField) flattened.get( i ), columns );
      return;
    }

    if ( field.getDatabaseName() == null )
      return;

    int[] column = (int[]) columns.get( field.getDatabaseName().toUpperCase() );

    if ( column == null )
      return;

    JDBCType type;
    try
    {
      type = JDBCType.valueOf( column[0] );
    }
    catch ( IllegalArgumentException e )
    {
      return;
    }
    field.setDefinedType( "Types." + type.getName() );
    if ( type == JDBCType.CHAR || type == JDBCType.VARCHAR || type == JDBCType.NCHAR || type == JDBCType.NVARCHAR )
      field.setColumnLength( column[1] );
  }

  /**
   * Appends to buffer prefix and the code of a copy of the field's value in object, ended by
   * ";". Immutable values, EJB references and primitives are taken as they are, dates and arrays
   * of primitives cloned, and other objects copied through serialization with
   * EJBUtils.cloneLocalObject (the home of context names the class loader to read the copy
   * with). A field typed Collection, Set, List or Map is copied element by element when deep,
   * else into a new collection holding the same elements. The copy code must compile in methods
   * that declare no RemoteException, so local and remote code copy alike; target is the variable
   * the copy is for.
   */
  public void appendCloneSource( String prefix, boolean deep, ByteString buffer, String object, String context,
                                 ContainerManagedField field, String target, boolean local )
  {
    Class type = field.getType();
    String value = object + "." + field.getName();
    String notation = ClassUtils.getSourceNotation( type, 0 );

    buffer.append( prefix );

    if ( type.isPrimitive() || isImmutable( type ) || javax.ejb.EJBObject.class.isAssignableFrom( type )
         || javax.ejb.EJBLocalObject.class.isAssignableFrom( type ) )
    {
      buffer.append( value + ";\n" );
    }
    else if ( java.util.Date.class.isAssignableFrom( type )
              || ( type.isArray() && type.getComponentType().isPrimitive() ) )
    {
      buffer.append( value + " == null ? null : (" + notation + ")" + value + ".clone();\n" );
    }
    else if ( !deep && ( type == java.util.Collection.class || type == java.util.List.class ) )
    {
      buffer.append( value + " == null ? null : new java.util.ArrayList(" + value + ");\n" );
    }
    else if ( !deep && type == java.util.Set.class )
    {
      buffer.append( value + " == null ? null : new java.util.HashSet(" + value + ");\n" );
    }
    else if ( !deep && type == java.util.Map.class )
    {
      buffer.append( value + " == null ? null : new java.util.HashMap(" + value + ");\n" );
    }
    else
    {
      buffer.append( value + " == null ? null : (" + notation + ")com.dorbevel.server.ejb.EJBUtils.cloneLocalObject("
                     + value + ", " + context + " == null ? null : " + context + ".getHome());\n" );
    }
  }

  private static boolean isImmutable( Class type )
  {
    return type == String.class || type == Boolean.class || type == Character.class
      || Number.class.isAssignableFrom( type ) && type.getName().startsWith( "java." )
         && !type.getName().startsWith( "java.util." )
      || type == java.util.Locale.class || type == Class.class;
  }

  /**
   * Generates the sources, compiles them and stores the classes in the deployment cache; with
   * save, the cache archive and the server-specific descriptor are written to the deployment
   * directory.
   */
  public void compile( boolean save ) throws CompilationException, IOException, InstantiationException
  {
    File directory = createDirectory();

    try
    {
      generate();
      store( runCompiler( generators, null, directory ), save );
    }
    finally
    {
      delete( directory );
    }
  }

  /**
   * Generates the sources of the package and writes them to the directory of the container's
   * batch deployment; returns them, for doBatchCompile.
   */
  public List doGenerateCode() throws CompilationException, IOException, InstantiationException
  {
    generate();
    runCompiler( generators, "generate", getBatchDirectory() );
    return new ArrayList( generators );
  }

  /**
   * Compiles the sources doGenerateCode of the container's packages wrote, in one compiler run.
   */
  public void doBatchCompile( List sources ) throws CompilationException
  {
    runCompiler( sources, "compile", getBatchDirectory() );
  }

  /**
   * Stores the package's compiled classes in its deployment cache and writes its descriptor.
   */
  public void doLoadCode() throws CompilationException, IOException, InstantiationException
  {
    store( runCompiler( generators, "load", getBatchDirectory() ), true );
  }

  /**
   * Removes the directory of the container's batch deployment.
   */
  public void postCompilationCleanup()
  {
    File directory;

    synchronized ( batchDirectories )
    {
      directory = (File) batchDirectories.remove( container );
      batchOutputs.remove( container );
    }

    if ( directory != null )
      delete( directory );
  }

  /**
   * Builds the compilations of the package's beans (both views of a bean with a local and a
   * remote interface), prepares the entity ones (their tables) before any is compiled, since
   * related entities read each other's, compiles them, and adds the wrappers of the entities of
   * pluggable persistence managers and the persistence managers' own classes.
   */
  private void generate() throws CompilationException, InstantiationException
  {
    generators.clear();
    beanCompilations.clear();
    entityCompilations.clear();

    List compilations = new ArrayList();

    try
    {
      for ( Iterator iterator = ejbPackage.getBeans().iterator(); iterator.hasNext(); )
      {
        BeanDescriptor bean = (BeanDescriptor) iterator.next();

        if ( bean instanceof EntityBeanDescriptor )
        {
          EntityBeanDescriptor entity = (EntityBeanDescriptor) bean;

          entity.setCmp20_compiled( false );
          entity.setEntityBeanCompilation( null, true );
          entity.setEntityBeanCompilation( null, false );

          if ( entity.getLocal() != null )
            add( compilations, new EntityBeanCompilation( this, entity, true ) );
          if ( entity.getRemote() != null )
            add( compilations, new EntityBeanCompilation( this, entity, false ) );
        }
        else if ( bean instanceof SessionBeanDescriptor )
        {
          SessionBeanDescriptor session = (SessionBeanDescriptor) bean;

          if ( session.getLocal() != null )
            add( compilations, session.isStateful() ? (BeanCompilation) new StatefulSessionBeanCompilation( this, session, true )
                                                    : new StatelessSessionBeanCompilation( this, session, true ) );
          if ( session.getRemote() != null )
            add( compilations, session.isStateful() ? (BeanCompilation) new StatefulSessionBeanCompilation( this, session, false )
                                                    : new StatelessSessionBeanCompilation( this, session, false ) );
        }
      }

      for ( int i = 0; i < entityCompilations.size(); i++ )
        ( (EntityBeanCompilation) entityCompilations.get( i ) ).preCompile();

      // the EJB QL of the finders and selects, over the tables and columns worked out above
      try
      {
        ejbPackage.translateEjbqlQeries();
      }
      catch ( Exception e )
      {
        throw new CompilationException( e.getMessage() );
      }

      for ( int i = 0; i < compilations.size(); i++ )
        ( (BeanCompilation) compilations.get( i ) ).compile();

      for ( Iterator iterator = ejbPackage.getPPMs().iterator(); iterator.hasNext(); )
      {
        ContainerEntityDescriptor entity = ( (DeploymentInfo) iterator.next() ).getEntityDescriptor();

        if ( entity.getLocalInterfaceClass() != null )
          addEntityGenerators( entity, true );
        if ( entity.getRemoteInterfaceClass() != null )
          addEntityGenerators( entity, false );
      }
      deployment.notifyPMs( EJBPackage.GENERATE_CODE, this );

      while ( !uncompiledDependents.isEmpty() )
      {
        DependentCompilation dependent = (DependentCompilation) uncompiledDependents.remove( 0 );
        dependent.compile();
        addGenerator( dependent );
      }
    }
    catch ( CodeGenException e )
    {
      throw new CompilationException( e.getMessage() );
    }
    finally
    {
      for ( int i = 0; i < entityCompilations.size(); i++ )
        ( (EntityBeanCompilation) entityCompilations.get( i ) ).reset();
    }
  }

  private void add( List compilations, BeanCompilation compilation )
  {
    compilations.add( compilation );
    if ( compilation instanceof EntityBeanCompilation )
      entityCompilations.add( compilation );

    String name = compilation instanceof EntityBeanCompilation ? ( (EntityBeanCompilation) compilation ).descriptor.getName()
      : compilation instanceof StatefulSessionBeanCompilation ? ( (StatefulSessionBeanCompilation) compilation ).descriptor.getName()
      : ( (StatelessSessionBeanCompilation) compilation ).descriptor.getName();

    if ( compilation.local || !beanCompilations.containsKey( name ) )
      beanCompilations.put( name, compilation );
  }

  /**
   * The home and bean wrappers of one view of an entity of a pluggable persistence manager.
   */
  private void addEntityGenerators( ContainerEntityDescriptor entity, boolean local )
  {
    EntityPrintlnCodeGenerator bean = new EntityPrintlnCodeGenerator( this, entity, local );
    EntityPrintlnCodeGenerator home = new EntityPrintlnCodeGenerator( this, entity, local );

    home.setHome( true );
    bean.setHomeGenerator( home );
    home.setBeanGenerator( bean );

    bean.generateCode();
    home.generateCode();

    addGenerator( bean );
    addGenerator( home );
  }

  /**
   * Runs the sources through the compiler; phase is the batch phase ("generate", "compile" or
   * "load") or null for all three. Returns what the last phase returns: the CompiledObjects when
   * loading.
   */
  private List runCompiler( List sources, String phase, File directory ) throws CompilationException
  {
    Map properties = new HashMap();

    properties.put( "classpath", getCompileClasspath() );
    if ( FileLinkedCompilation.KEEP_WRAPPER_CODE )
      properties.put( "wrapperPath", container.getApplication().getName() + File.separator + ejbPackage.getName() );
    else
    {
      properties.put( "source.directory", directory.getPath() );
      properties.put( "target.directory", directory.getPath() );
    }
    if ( phase != null )
      properties.put( "deploy.batch", phase );

    LinkedCompiler compiler = getCompiler();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    compiler.setOutputStream( out );

    try
    {
      Collection result = compiler.compile( sources, properties );
      if ( "compile".equals( phase ) && out.size() > 0 )
        synchronized ( batchDirectories )
        {
          batchOutputs.put( container, out.toString() );
        }
      return result == null ? new ArrayList() : new ArrayList( result );
    }
    catch ( InstantiationException e )
    {
      throw new CompilationException( e.getMessage() );
    }
    catch ( CompilationException e )
    {
      String output = out.toString();
      if ( "load".equals( phase ) )
        synchronized ( batchDirectories )
        {
          output = batchOutputs.containsKey( container ) ? (String) batchOutputs.get( container ) : output;
        }
      throw output.length() == 0 ? e : new CompilationException( e.getMessage() + "\n" + output );
    }
  }

  /**
   * The compiler build.compiler names: modern or classic the JDK's compiler in-process, any
   * other (javac by default, ojc, jikes) one run as a program.
   */
  private static LinkedCompiler getCompiler()
  {
    String name = CompilerFactory.instance().getName();

    if ( name.equalsIgnoreCase( "modern" ) || name.equalsIgnoreCase( "classic" ) )
      return new Javac( Compilation.class.getClassLoader() );
    else
      return new ExternalJavac();
  }

  /**
   * The application's class path, the files of the EJB class loader's contexts (the packages of
   * the application) and the server's class path.
   */
  private String getCompileClasspath()
  {
    StringBuffer path = new StringBuffer( classpath == null ? "" : classpath );

    ClassLoader loader = deployment.getEJBClassLoader();
    if ( loader instanceof ContextClassLoader )
      ( (ContextClassLoader) loader ).appendClasspaths( path, true );

    String server = System.getProperty( "java.class.path" );
    if ( server != null && server.length() > 0 )
    {
      if ( path.length() > 0 )
        path.append( File.pathSeparatorChar );
      path.append( server );
    }
    return path.toString();
  }

  /**
   * Replaces the deployment cache's classes with the compiled ones; with save, the archive and
   * the descriptor naming the new wrapper classes are written to the deployment directory.
   */
  private void store( List compiled, boolean save ) throws CompilationException, IOException, InstantiationException
  {
    try
    {
      Context cache = deployment.getWrapperClassContext();

      if ( cache instanceof MemoryArchiveContext )
      {
        MemoryArchiveContext archive = (MemoryArchiveContext) cache;
        archive.getParent().rebind( archive.getName(), new byte[0] );
        archive.unload();
      }

      for ( int i = 0; i < compiled.size(); i++ )
      {
        CompiledObject object = (CompiledObject) compiled.get( i );
        cache.rebind( object.getName().replace( '.', '/' ) + ".class", object.getData() );
      }

      if ( save )
      {
        if ( cache instanceof MemoryArchiveContext )
          ( (MemoryArchiveContext) cache ).flush();
        ejbPackage.writeOrionDescriptor();
      }

      if ( ApplicationServer.DEBUG )
        System.out.println( "Stored " + compiled.size() + " wrapper classes of " + ejbPackage.getName() );
    }
    catch ( NamingException e )
    {
      throw new CompilationException( "Error storing the wrapper classes of " + ejbPackage.getName() + ": " + e.getMessage() );
    }
  }

  private File getBatchDirectory() throws CompilationException
  {
    synchronized ( batchDirectories )
    {
      File directory = (File) batchDirectories.get( container );

      if ( directory == null )
      {
        directory = createDirectory();
        batchDirectories.put( container, directory );
      }
      return directory;
    }
  }

  private static File createDirectory() throws CompilationException
  {
    try
    {
      return java.nio.file.Files.createTempDirectory( "ejb-wrappers" ).toFile();
    }
    catch ( IOException e )
    {
      throw new CompilationException( "Unable to create a directory for the generated sources: " + e.getMessage() );
    }
  }

  private static void delete( File file )
  {
    File[] files = file.listFiles();

    if ( files != null )
      for ( int i = 0; i < files.length; i++ )
        delete( files[i] );
    file.delete();
  }
}
