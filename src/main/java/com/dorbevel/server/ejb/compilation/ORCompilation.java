package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * The generated class of a collection field kept in a table of its own (the OR mapping of the
 * field): a subclass of the runtime's ORSet, ORCollection, ORList or ORMap that loads the values
 * of one entity from the table and writes the changes back. Each row holds the owning entity's
 * primary key (the mapping's key field) and a value (its value field).
 * <p>
 * The class belongs to the field's mapping, and the wrappers of the entity's two views share it;
 * init names it and registers it for compiling the first time, and compile writes it once.
 */
public abstract class ORCompilation extends ClassCompilation
{
  public ContainerManagedField orField;
  public ORMapping mapping;
  public EntityBeanCompilation compilation;
  public boolean local;

  /**
   * The table seen with the key and the value field together as its key: for deleting and
   * finding single rows, and for creating the table.
   */
  public TableView primaryKeysTable;

  /**
   * The table seen with the key field as key and the value field as its data: for loading the
   * values of an entity and inserting rows.
   */
  public TableView nonPrimaryKeyTable;

  /**
   * The type of the values as the generated code names it, and the dependent class it is when
   * the values are dependent objects.
   */
  public String valueTypeName;
  public DependentCompilation valueDependent;

  public ORCompilation()
  {
  }

  /**
   * slave is the compilation of the other side of a many-to-many relation, when that side has
   * one; both sides keep their rows in the one table, which the first side creates.
   */
  public ORCompilation( ORCompilation slave )
  {
  }

  /**
   * The field and the wrapper compilation of the entity the field belongs to.
   */
  public void setEnvironment( ContainerManagedField orField, EntityBeanCompilation compilation )
  {
    this.orField = orField;
    this.compilation = compilation;
  }

  /**
   * Prepares the compilation; returns whether it still needs compile().
   */
  public abstract boolean init() throws CompilationException;

  /**
   * The first call names the class base plus a number, sets up the mapping's fields and the
   * table views, creates the table and registers the class for compiling.
   */
  protected boolean init( String base ) throws CompilationException
  {
    mapping = orField.getORMapping();

    if ( className == null )
    {
      className = base + getNextID();

      try
      {
        if ( mapping.getKeyField() == null )
          mapping.init( compilation.getContainer(), compilation.getSchema() );
        mapping.initColumns();
      }
      catch ( InstantiationException e )
      {
        throw new CompilationException( e.getMessage() );
      }

      Table table = compilation.compilation.getTable( mapping );
      ContainerManagedField valueField = mapping.getValueField();

      Set keys = new ArraySet();
      keys.add( mapping.getKeyField() );
      keys.add( valueField );
      ContainerManagedField rowKey = new ContainerManagedField( null, mapping, "" );
      rowKey.setProperties( keys );
      rowKey.setPersistenceType( ContainerManagedField.FIELDS );
      primaryKeysTable = new TableView( table, rowKey, new ArraySet(), true, compilation );
      primaryKeysTable.setEnvironment( compilation.getContainer(), compilation.getSchema() );

      Set values = new ArraySet();
      values.add( valueField );
      nonPrimaryKeyTable = new TableView( table, mapping.getKeyField(), values, false, compilation );
      nonPrimaryKeyTable.setEnvironment( compilation.getContainer(), compilation.getSchema() );

      valueDependent = compilation.compilation.getDependent( valueField.getType().getName() );
      valueTypeName = valueDependent != null ? valueDependent.getName()
        : ClassUtils.getSourceNotation( valueField.getType(), 0 );

      createTable();
      compilation.compilation.addGenerator( this );
    }

    return source.length() == 0;
  }

  protected void createTable() throws CompilationException
  {
    compilation.createTable( getPrimaryKeysTable() );
  }

  public TableView getPrimaryKeysTable()
  {
    return primaryKeysTable;
  }

  public TableView getNonPrimaryKeyTable()
  {
    return nonPrimaryKeyTable;
  }

  public MethodCompilation compileMethod( Method method )
  {
    return null;
  }

  public void appendImports()
  {
    source.append( "import java.sql.*;\n"
                   + "import javax.ejb.*;\n"
                   + "import com.dorbevel.server.*;\n"
                   + "import com.dorbevel.server.ejb.*;\n\n" );
  }

  /**
   * The class header, the fields and the constructors: the collection belongs to the entity of
   * the context, and is bound to the transaction it was made in. A collection made empty (for a
   * new entity, or for one set to an empty collection) is loaded already; not so the values of
   * the One side of a one-to-many relation, which are the rows pointing back to the entity, so
   * that emptying the collection (as removing the entity does) clears their references.
   */
  public void appendClassStart( String base )
  {
    boolean backReferences = mapping instanceof CollectionORMapping && ( (CollectionORMapping) mapping ).isOneToManyBiSlave();

    source.append( "public class " + getName() + " extends com.dorbevel.server.ejb." + base + "\n"
                   + "{\n"
                   + "private ApplicationServerTransaction __transaction = ThreadState.getCurrentState().transaction;\n\n"
                   + "public " + getName() + "(DorbevelEntityContext context)\n"
                   + "{\n"
                   + "this(context, false);\n"
                   + "}\n\n"
                   + "public " + getName() + "(DorbevelEntityContext context, boolean empty)\n"
                   + "{\n"
                   + "this.context = context;\n" );
    if ( !backReferences )
    {
      source.append( "if(empty)\n"
                     + "{\n"
                     + "this.objects = new Object[0];\n" );
      appendSetLoaded();
      source.append( "}\n" );
    }
    source.append( "}\n\n" );
  }

  /**
   * Marks the collection as loaded (the runtime ORMap keeps no such mark).
   */
  protected void appendSetLoaded()
  {
    source.append( "this.loaded = true;\n" );
  }

  /**
   * The transaction the collection was made in; an entity hands out a new collection in another
   * transaction.
   */
  public void appendGetTransaction()
  {
    source.append( "public ApplicationServerTransaction getTransaction()\n"
                   + "{\n"
                   + "return __transaction;\n"
                   + "}\n\n" );
    source.append( "public void checkScope()\n"
                   + "{\n"
                   + "ApplicationServerTransaction current = ThreadState.getCurrentState().transaction;\n"
                   + "if(__transaction != null && current != null && current != __transaction)\n"
                   + "throw new IllegalStateException(\"The collection of " + orField.getName()
                   + " was obtained in another transaction\");\n"
                   + "}\n\n" );
  }

  /**
   * Values of entity references and of immutable types cannot be changed through the
   * collection, so reading them does not make it dirty.
   */
  public void appendIsValueImmutable()
  {
    Class type = mapping.getValueField().getType();
    boolean immutable = javax.ejb.EJBLocalObject.class.isAssignableFrom( type )
      || javax.ejb.EJBObject.class.isAssignableFrom( type ) || type == String.class
      || Number.class.isAssignableFrom( type ) && type.getName().startsWith( "java.lang." );

    source.append( "public boolean isImmutable()\n"
                   + "{\n"
                   + "return " + immutable + ";\n"
                   + "}\n\n" );
  }

  /**
   * A dependent object put into the collection belongs to the entity, which it marks dirty
   * when it changes.
   */
  public void appendInitializeObject()
  {
    if ( mapping instanceof CollectionORMapping && ( (CollectionORMapping) mapping ).isOneToManyBiSlave() )
    {
      appendBackReferenceMethods();
      return;
    }
    if ( valueDependent == null )
      return;

    source.append( "public void initializeObject(Object object)\n"
                   + "{\n"
                   + "if(object != null && context != null)\n"
                   + "((" + valueDependent.getName() + ")object).__parent = (ContainerManagedObject)context.getObject();\n"
                   + "}\n\n" );
  }

  /**
   * The values of the One side of a one-to-many relation are the rows of the Many side that point
   * back to the owner, so adding a value points its cmr-field at the owner, and removing one
   * clears it; the value's entity joins the transaction and is written as it ends.
   */
  private void appendBackReferenceMethods()
  {
    EntityBeanCompilation many = (EntityBeanCompilation) compilation.compilation.getCompilation( mapping.peer.getRoleSource().getName() );
    ContainerManagedField back = mapping.peer.getRelation().getResolved();
    String wrapper = many.getName();
    String manager = many.persistenceManagerCompilation.getName();

    source.append( "public void initializeObject(Object object)\n"
                   + "{\n"
                   + "if(context != null) setBackReference(object, context.getEJBLocalObject());\n"
                   + "}\n\n"
                   + "public void notifyRemovedObject(Object object)\n"
                   + "{\n"
                   + "setBackReference(object, null);\n"
                   + "}\n\n"
                   + "private void setBackReference(Object object, Object owner)\n"
                   + "{\n"
                   + "if(object == null) return;\n"
                   + "ThreadState state = ThreadState.getCurrentState();\n"
                   + wrapper + " entity = (" + wrapper + ")object;\n"
                   + "boolean inCall = entity.__allocateCoreInstance(state, 90000l, true);\n"
                   + "try\n"
                   + "{\n"
                   + "entity = (" + wrapper + ")entity.__getCoreInstance();\n"
                   + "if(state.transaction != null)\n"
                   + "{\n"
                   + "state.transaction.registerBeanUnchecked(entity);\n"
                   + "entity.transaction = state.transaction;\n"
                   + "}\n"
                   + "if(entity.context.isLazy()) entity.loadState(state.transaction);\n"
                   + manager + " manager = (" + manager + ")entity.getEntityBean();\n"
                   + "if(manager." + back.getName() + " != owner)\n"
                   + "{\n"
                   + "manager." + back.getName() + " = (" + ClassUtils.getSourceNotation( back.getType(), 0 ) + ")owner;\n"
                   + "manager.__setDirty(\"" + back.getName() + "\");\n"
                   + "}\n"
                   + "}\n"
                   + getRethrowingCatches( "new EJBException(\"Error setting " + back.getName() + " of \" + object + \": \" + e, e)" )
                   + "finally\n"
                   + "{\n"
                   + "entity.endCallLocal(inCall);\n"
                   + "}\n"
                   + "}\n\n" );
  }

  /**
   * Declares __thePrimaryKey, the owning entity's primary key as the key field holds it.
   */
  public void appendDefinePrimaryKey()
  {
    source.append( "if(this.primaryKey == null) this.primaryKey = context.getPrimaryKey();\n"
                   + ClassUtils.getSourceNotation( mapping.getPrimaryKey().getType(), 0 ) + " __thePrimaryKey = "
                   + ClassUtils.getConvertSource( "((" + compilation.descriptor.getPrimaryKeyClassName() + ")this.primaryKey)",
                                                  compilation.descriptor.getPrimaryKeyClass(),
                                                  mapping.getPrimaryKey().getType() )
                   + ";\n" );
  }

  /**
   * Opens getObjects: the connection of the current transaction, or one of its own, and the
   * list of the values found (found); the caller writes the select and the row loop.
   */
  public void appendGetObjectsStart()
  {
    source.append( "public Object[] getObjects()\n"
                   + "{\n"
                   + "if(this.primaryKey == null) this.primaryKey = context.getPrimaryKey();\n" );
    appendSetLoaded();
    source.append( "ApplicationServerTransaction transaction = ThreadState.getCurrentState().transaction;\n"
                   + "EntityEJBHome __home = (EntityEJBHome)context.getHome();\n"
                   + "DataSourceConnection connection = transaction == null ? __home.dataSourceContainer.getLocalConnection()"
                   + " : transaction.getLocalConnection(__home.dataSourceContainer);\n"
                   + "java.util.List found = new java.util.ArrayList();\n"
                   + "try\n"
                   + "{\n" );
  }

  /**
   * The select of the values of one entity, ending the string literal the caller opened.
   * Entity values are read as their keys and come lazily, whether the mapping asks for lazy
   * loading or not, since the wrappers load themselves on first use.
   */
  public void appendSelectStatementForGetObjects( boolean lazyLoading ) throws CompilationException
  {
    source.append( getNonPrimaryKeyTable().getPreparedSelectStatement( false, "statement" ), true );
  }

  /**
   * Closes the row loop and getObjects.
   */
  public void appendGetObjectsEnd()
  {
    source.append( "}\n"
                   + "set.close();\n"
                   + "}\n"
                   + getRethrowingCatches( "new EJBException(\"Error loading " + orField.getName() + ": \" + e, e)" )
                   + "finally\n"
                   + "{\n"
                   + "if(transaction == null) connection.release();\n"
                   + "}\n"
                   + "return found.toArray();\n"
                   + "}\n\n" );
  }

  /**
   * deleteEntries removes the rows of the entity (before the values of a collection that was no
   * collection of this class are written).
   */
  public void addDeleteEntriesMethod() throws CompilationException
  {
    source.append( "public void deleteEntries(DataSourceConnection connection) throws java.sql.SQLException\n"
                   + "{\n" );
    if ( mapping instanceof CollectionORMapping && ( (CollectionORMapping) mapping ).isOneToManyBiSlave() )
    {
      // the rows are the Many side's own: they are let go of, not deleted
      source.append( "clear();\n"
                     + "}\n\n" );
      return;
    }
    appendDefinePrimaryKey();
    source.append( "PreparedStatement statement = connection.getCustomStatement(\"" );
    source.append( getNonPrimaryKeyTable().getPreparedDeleteStatement( false ), true );
    source.append( "\");\n" );
    getNonPrimaryKeyTable().appendPreparedSet( source, false, "statement", mapping.getPrimaryKey().getType(),
                                               new TableIteration(), "__thePrimaryKey", mapping.getPrimaryKey(),
                                               "context", true );
    source.append( "statement.executeUpdate();\n"
                   + "this.objects = new Object[0];\n"
                   + "}\n\n" );
  }

  /**
   * The catch clauses of the write code's try: failures that are not SQLExceptions are reported
   * as one.
   */
  public String getCatches()
  {
    return "catch(SQLException e)\n"
      + "{\n"
      + "throw e;\n"
      + "}\n"
      + getRethrowingCatches( "new SQLException(\"Error writing " + orField.getName() + ": \" + e)" );
  }

  /**
   * Catch clauses that let runtime exceptions through and throw the exception the expression
   * makes of any other (caught as e).
   */
  private static String getRethrowingCatches( String exception )
  {
    return "catch(RuntimeException e)\n"
      + "{\n"
      + "throw e;\n"
      + "}\n"
      + "catch(Exception e)\n"
      + "{\n"
      + "throw " + exception + ";\n"
      + "}\n";
  }
}
