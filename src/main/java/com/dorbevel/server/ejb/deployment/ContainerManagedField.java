package com.dorbevel.server.ejb.deployment;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.FieldPersistenceManager;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import org.w3c.dom.Node;

/**
 * A container-managed field of an entity or dependent object (a cmp-field, or a cmr-field of a
 * relationship), and how it is kept in the database, its persistence type:
 * <ul>
 * <li>-1 not kept; 0 (not yet decided) and 1 in one column;
 * <li>2 the bean properties and 3 the public fields of its value, each a field of its own (a
 * compound primary key is a field of type 3 whose property fields are cmp-fields);
 * <li>4 a reference to another entity, kept as that entity's primary key (its EJB reference
 * field);
 * <li>5 a list (or array or Vector), 6 a map, 7 a set, 8 a collection, each kept in a table of its
 * own through an ORMapping.
 * </ul>
 * The server's descriptor maps it with &lt;cmp-field-mapping name="" persistence-name="column"
 * persistence-type="sql type"&gt;, with a &lt;properties&gt;, &lt;fields&gt;,
 * &lt;entity-ref home=""&gt;, &lt;list-mapping&gt;, &lt;map-mapping&gt;, &lt;set-mapping&gt; or
 * &lt;collection-mapping&gt; subtag for the other types, or persist="false".
 */
public class ContainerManagedField
  extends AbstractDescribable
  implements XMLizable, Comparable
{
  public static final int NONE = -1;
  public static final int DEFAULT = 0;
  public static final int COLUMN = 1;
  public static final int PROPERTIES = 2;
  public static final int FIELDS = 3;
  public static final int ENTITY_REFERENCE = 4;
  public static final int LIST = 5;
  public static final int MAP = 6;
  public static final int SET = 7;
  public static final int COLLECTION = 8;

  private static final String[] MAPPING_TAGS = { null, null, "properties", "fields", "entity-ref", "list-mapping", "map-mapping", "set-mapping", "collection-mapping" };

  private PrimaryKeyContext context;
  private ContainerManagedField parent;
  private Class type;
  private int persistenceType = DEFAULT;
  private String databaseName;
  private boolean databaseNameSet;
  private String databaseType;
  private String definedType;
  private int columnLength = -1;
  private String databaseColumnAlias;
  private EJBRelationshipRole relationshipRole;
  private Set propertyFields;
  private PropertyDescriptor propertyDescriptor;
  private Field fieldDescriptor;
  private String ejbReferenceHome;
  private ContainerManagedField ejbReferenceField;
  private ORMapping orMapping;
  private String persistenceManagerClassName;
  private Properties persistenceManagerProperties;
  private FieldPersistenceManager persistenceManager;
  private Dependent dependent;
  private boolean lazyLoading;
  private OneToOneOption oneToOneOption = new OneToOneOption( null );

  /**
   * A field of the context named name; node, when given, is its &lt;cmp-field&gt;, whose
   * description it takes.
   */
  public ContainerManagedField( Node node, PrimaryKeyContext context, String name )
  {
    this.context = context;
    setName( name );
    if ( node != null )
      setDescription( XMLUtils.getSubnodeValue( node, "description" ) );
  }

  /**
   * Works out the field for a compilation: its type, its persistence type when not given, the
   * entity it references, its property fields, its relation table and its persistence manager.
   */
  public void init( EJBContainer container, DatabaseSchema schema, Class ownerClass, Class type )
    throws InstantiationException
  {
    this.type = type;
    if ( persistenceType == DEFAULT )
      persistenceType = getDefaultPersistenceType();
    if ( getEntity() != null && getEntity().getPackage() != null && type != null )
      dependent = getEntity().getPackage().getDependent( type.getName() );

    switch ( persistenceType )
    {
      case PROPERTIES:
      case FIELDS:
        if ( propertyFields == null || propertyFields.isEmpty() || lacksDescriptors() )
          initProperties( container );
        for ( Iterator iterator = propertyFields.iterator(); iterator.hasNext(); )
        {
          ContainerManagedField field = (ContainerManagedField) iterator.next();
          if ( field.parent == this )
            field.init( container, schema, type, field.propertyDescriptor != null ? field.propertyDescriptor.getPropertyType() : field.fieldDescriptor.getType() );
        }
        break;

      case ENTITY_REFERENCE:
        if ( ejbReferenceHome == null && container != null && !initializeEJBReferenceHome( container ) )
          throw new InstantiationException( "No entity with the " + ( isLocalReference() ? "local" : "remote" ) + " interface " + type.getName() + " found for the field " + getName() + " of " + context );
        if ( container != null )
          initializeEJBReferenceField( container, schema );
        break;

      case LIST:
      case MAP:
      case SET:
      case COLLECTION:
        if ( orMapping == null )
          orMapping = persistenceType == MAP ? (ORMapping) new MapORMapping( this ) : new CollectionORMapping( this );
        orMapping.init( container, schema );
        break;

      default:
        break;
    }

    if ( persistenceManagerClassName != null && persistenceManager == null )
      persistenceManager = createPersistenceManager();
  }

  private boolean lacksDescriptors()
  {
    for ( Iterator iterator = propertyFields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      if ( field.parent == this && field.propertyDescriptor == null && field.fieldDescriptor == null )
        return true;
    }
    return false;
  }

  private int getDefaultPersistenceType()
  {
    if ( relationshipRole != null )
    {
      if ( !relationshipRole.getPeer().isMany() )
        return ENTITY_REFERENCE;
      return type != null && Set.class.isAssignableFrom( type ) ? SET : COLLECTION;
    }
    if ( type == null )
      return COLUMN;
    if ( EJBObject.class.isAssignableFrom( type ) || EJBLocalObject.class.isAssignableFrom( type ) )
      return ENTITY_REFERENCE;
    if ( Map.class.isAssignableFrom( type ) )
      return MAP;
    if ( Set.class.isAssignableFrom( type ) )
      return SET;
    if ( List.class.isAssignableFrom( type ) || ( type.isArray() && !type.getComponentType().isPrimitive() ) )
      return LIST;
    if ( Collection.class.isAssignableFrom( type ) )
      return COLLECTION;
    return COLUMN;
  }

  private FieldPersistenceManager createPersistenceManager()
    throws InstantiationException
  {
    ClassLoader loader = getEntity() == null ? getClass().getClassLoader() : getEntity().getClassLoader();
    try
    {
      Class managerClass = Class.forName( persistenceManagerClassName, true, loader );
      try
      {
        return (FieldPersistenceManager) managerClass.getConstructor( new Class[] { Properties.class } ).newInstance( new Object[] { persistenceManagerProperties } );
      }
      catch ( NoSuchMethodException e )
      {
        return (FieldPersistenceManager) managerClass.getDeclaredConstructor().newInstance();
      }
    }
    catch ( ReflectiveOperationException e )
    {
      throw new InstantiationException( "Unable to create the persistence-manager " + persistenceManagerClassName + " of the field " + getName() + ": " + e );
    }
    catch ( ClassCastException e )
    {
      throw new InstantiationException( persistenceManagerClassName + " of the field " + getName() + " is not a FieldPersistenceManager" );
    }
  }

  /**
   * Makes the property fields of a field of type 2 (the value's bean properties with both
   * accessors) or 3 (its public fields).
   */
  public void initProperties( EJBContainer container )
    throws InstantiationException
  {
    if ( type == null )
      throw new InstantiationException( "The type of the field " + getName() + " is not known yet" );

    Set fields = new ArraySet();
    if ( persistenceType == PROPERTIES )
    {
      PropertyDescriptor[] descriptors;
      try
      {
        descriptors = Introspector.getBeanInfo( type, Object.class ).getPropertyDescriptors();
      }
      catch ( IntrospectionException e )
      {
        throw new InstantiationException( "Error introspecting " + type.getName() + " for the field " + getName() + ": " + e.getMessage() );
      }
      for ( int i = 0; i < descriptors.length; i++ )
      {
        if ( descriptors[i].getReadMethod() == null || descriptors[i].getWriteMethod() == null )
          continue;
        ContainerManagedField field = getPropertyField( descriptors[i].getName(), true );
        field.propertyDescriptor = descriptors[i];
        fields.add( field );
      }
    }
    else
    {
      Field[] publicFields = type.getFields();
      for ( int i = 0; i < publicFields.length; i++ )
      {
        int modifiers = publicFields[i].getModifiers();
        if ( Modifier.isStatic( modifiers ) || Modifier.isFinal( modifiers ) )
          continue;
        ContainerManagedField field = getPropertyField( publicFields[i].getName(), true );
        field.fieldDescriptor = publicFields[i];
        fields.add( field );
      }
    }
    propertyFields = fields;
  }

  /**
   * The property field of that name, made when create is set and it is missing.
   */
  private ContainerManagedField getPropertyField( String name, boolean create )
  {
    ContainerManagedField field = getPropertyField( name );
    if ( field == null && create )
    {
      field = new ContainerManagedField( null, context, name );
      field.parent = this;
    }
    return field;
  }

  /**
   * Finds the location of the entity a field of type 4 references, by the field's type (the
   * entity's remote or local interface); false when no entity has it.
   */
  public boolean initializeEJBReferenceHome( EJBContainer container )
    throws InstantiationException
  {
    if ( relationshipRole != null && relationshipRole.getPeer().getRoleSource().getResolved() instanceof ExposableBeanDescriptor )
    {
      ejbReferenceHome = ( (ExposableBeanDescriptor) relationshipRole.getPeer().getRoleSource().getResolved() ).getLocation();
      return true;
    }
    Collection beans = container.getBeansByInterface( null, type.getName(), "Entity", null, isLocalReference() );
    if ( beans.isEmpty() )
      return false;
    ejbReferenceHome = ( (ExposableBeanDescriptor) beans.iterator().next() ).getLocation();
    ejbReferenceField = null;
    return true;
  }

  private boolean isLocalReference()
  {
    return type != null && EJBLocalObject.class.isAssignableFrom( type );
  }

  /**
   * Builds the columns of the referenced entity's primary key, named after this field.
   */
  private void initializeEJBReferenceField( EJBContainer container, DatabaseSchema schema )
    throws InstantiationException
  {
    if ( ejbReferenceField != null )
      return;
    Object bean = container.getBeanByLocation( ejbReferenceHome );
    if ( !( bean instanceof EntityBeanDescriptor ) )
      throw new InstantiationException( "The field " + getName() + " of " + context + " references " + ejbReferenceHome + ", which is not an entity" );

    EntityBeanDescriptor target = (EntityBeanDescriptor) bean;
    ContainerManagedField key = target.getPrimaryKey();
    ContainerManagedField reference = new ContainerManagedField( null, context, getName() );
    reference.parent = this;
    reference.databaseName = getDatabaseName();
    reference.type = target.getRuntimePrimaryKeyClass();

    if ( key.getPersistenceType() == FIELDS )
    {
      reference.persistenceType = FIELDS;
      reference.propertyFields = new ArraySet();
      for ( Iterator iterator = key.getPropertyFields().iterator(); iterator.hasNext(); )
      {
        ContainerManagedField keyField = (ContainerManagedField) iterator.next();
        ContainerManagedField column = new ContainerManagedField( null, context, keyField.getName() );
        column.parent = reference;
        column.persistenceType = COLUMN;
        column.type = keyField.getType() != null ? keyField.getType() : target.getPropertyType( keyField.getName(), keyField );
        column.databaseName = getDatabaseName() + "_" + keyField.getDatabaseName();
        column.databaseType = keyField.databaseType;
        reference.propertyFields.add( column );
      }
    }
    else
    {
      reference.persistenceType = COLUMN;
      reference.databaseType = key.databaseType;
    }
    ejbReferenceField = reference;
  }

  public PrimaryKeyContext getContext()
  {
    return context;
  }

  /**
   * The entity or dependent the field belongs to.
   */
  public PrimaryKeyContext getOwner()
  {
    return context;
  }

  /**
   * The entity the field belongs to; null for a field of a dependent object.
   */
  public EntityBeanDescriptor getEntity()
  {
    return context instanceof EntityBeanDescriptor ? (EntityBeanDescriptor) context : null;
  }

  public Class getType()
  {
    return type;
  }

  public void setType( Class type )
  {
    this.type = type;
  }

  public int getPersistenceType()
  {
    return persistenceType;
  }

  public void setPersistenceType( int persistenceType )
  {
    int old = this.persistenceType;
    this.persistenceType = persistenceType;
    firePropertyChangeEvent( "persistenceType", Integer.valueOf( old ), Integer.valueOf( persistenceType ) );
  }

  /**
   * The name of the field, for nested fields with those of the fields it is in: "address:city".
   */
  public String getCompoundName()
  {
    return parent == null ? getName() : parent.getCompoundName() + ":" + getName();
  }

  /**
   * The name without what the container adds to the fields it makes up for a relation without a
   * cmr-field on this side: the name of the peer's cmr-field.
   */
  public String getPureName()
  {
    if ( isSynthetic() && getPeer().getRelation() != null )
      return getPeer().getRelation().getName();
    return getName();
  }

  /**
   * The ejb-name of the entity on the other side of the relation.
   */
  public String getPeerName()
  {
    return getPeer() == null ? null : getPeer().getRoleSource().getName();
  }

  /**
   * The column; by default the name of the field (below another field prefixed with its column).
   */
  public String getDatabaseName()
  {
    if ( databaseName != null )
      return databaseName;
    return parent == null || parent.getName().startsWith( "<" ) ? getName() : parent.getDatabaseName() + "_" + getName();
  }

  public void setDatabaseName( String databaseName )
  {
    this.databaseName = databaseName;
    this.databaseNameSet = true;
  }

  /**
   * Makes the column names start with the alias (for selects over several tables), until reset
   * with null.
   */
  public void setDatabaseColumnAlias( String alias )
  {
    databaseColumnAlias = alias;
  }

  /**
   * The SQL type the descriptor gives the column; null when the schema's type is used.
   */
  public String getSetDatabaseType()
  {
    return databaseType;
  }

  public void setDatabaseType( String databaseType )
  {
    this.databaseType = databaseType;
  }

  /**
   * The SQL type of the column (CHAR, CLOB, BLOB...): as the descriptor gives it, else as the
   * database described it; null when neither is known.
   */
  public String getColumnType()
  {
    if ( databaseType != null )
      return databaseType;
    return definedType == null ? null : definedType.substring( definedType.indexOf( '.' ) + 1 );
  }

  /**
   * The length of the column as the database described it; -1 when unknown.
   */
  public int getColumnLength()
  {
    return columnLength;
  }

  public void setColumnLength( int columnLength )
  {
    this.columnLength = columnLength;
  }

  /**
   * The JDBC type of the column as source ("Types.VARCHAR"): as the database described it, else
   * the one of the field's Java type; null when there is none.
   */
  public String getDefinedType()
  {
    if ( definedType != null || type == null )
      return definedType;
    Class value = type.isPrimitive() ? null : type;
    if ( type == String.class )
      return "Types.VARCHAR";
    if ( type == Integer.TYPE || value == Integer.class )
      return "Types.INTEGER";
    if ( type == Long.TYPE || value == Long.class )
      return "Types.BIGINT";
    if ( type == Short.TYPE || value == Short.class )
      return "Types.SMALLINT";
    if ( type == Byte.TYPE || value == Byte.class )
      return "Types.TINYINT";
    if ( type == Double.TYPE || value == Double.class )
      return "Types.DOUBLE";
    if ( type == Float.TYPE || value == Float.class )
      return "Types.REAL";
    if ( type == Boolean.TYPE || value == Boolean.class )
      return "Types.BIT";
    if ( type == Character.TYPE || value == Character.class )
      return "Types.CHAR";
    if ( value == java.math.BigDecimal.class )
      return "Types.NUMERIC";
    if ( value == java.sql.Date.class )
      return "Types.DATE";
    if ( value == java.sql.Time.class )
      return "Types.TIME";
    if ( value == java.sql.Timestamp.class || value == java.util.Date.class )
      return "Types.TIMESTAMP";
    return "Types.LONGVARBINARY";
  }

  public void setDefinedType( String definedType )
  {
    this.definedType = definedType;
  }

  /**
   * Renames a default column whose name the database does not allow, by appending '_'. A name
   * the descriptor gives is left as it is.
   */
  public void checkName( DatabaseSchema schema )
  {
    if ( schema == null )
      return;
    if ( !databaseNameSet && ( persistenceType == COLUMN || persistenceType == DEFAULT ) && schema.isDisallowedField( getDatabaseName() ) )
      databaseName = getDatabaseName() + "_";
    if ( propertyFields != null && ( persistenceType == PROPERTIES || persistenceType == FIELDS ) )
      for ( Iterator iterator = propertyFields.iterator(); iterator.hasNext(); )
        ( (ContainerManagedField) iterator.next() ).checkName( schema );
    if ( ejbReferenceField != null )
      ejbReferenceField.checkName( schema );
  }

  /**
   * The fields that have one column each, in column order.
   */
  private List getColumnFields()
  {
    List columns = new ArrayList();
    addColumnFields( columns );
    return columns;
  }

  private void addColumnFields( List columns )
  {
    switch ( persistenceType )
    {
      case DEFAULT:
      case COLUMN:
        columns.add( this );
        break;
      case PROPERTIES:
      case FIELDS:
        for ( Iterator iterator = getPropertyFields().iterator(); iterator.hasNext(); )
          ( (ContainerManagedField) iterator.next() ).addColumnFields( columns );
        break;
      case ENTITY_REFERENCE:
        if ( ejbReferenceField != null && !isPersistedToAssociationTable() )
          ejbReferenceField.addColumnFields( columns );
        break;
      default:
        break;
    }
  }

  /**
   * The columns of a field-level persistence manager (name to SQL type); null without one.
   */
  private Map getManagerColumns()
  {
    return persistenceManager == null ? null : persistenceManager.getColumns();
  }

  /**
   * How many columns the field takes in its entity's table.
   */
  public int getDatabaseFieldCount()
  {
    if ( persistenceManager != null )
      return getManagerColumns() == null ? 0 : getManagerColumns().size();
    return getColumnFields().size();
  }

  /**
   * True for the key of a table whose key has more than one column (a compound key, or a
   * reference to an entity with one).
   */
  public boolean hasCompositePrimaryKeys()
  {
    return getDatabaseFieldCount() > 1;
  }

  /**
   * Appends the column definitions of the field to a create table statement, skipping columns the
   * iteration already has. Key columns get the schema's primary-key declaration, or, for a key of
   * several columns (declared at the end of the statement), not-null.
   */
  public void appendDatabaseDefinition( StringBuffer buffer, TableIteration iteration, boolean compositeKey, EJBContainer container, DatabaseSchema schema, boolean primaryKey )
    throws CompilationException
  {
    if ( persistenceManager != null )
    {
      Map columns = getManagerColumns();
      for ( Iterator iterator = columns == null ? null : columns.entrySet().iterator(); iterator != null && iterator.hasNext(); )
      {
        Map.Entry column = (Map.Entry) iterator.next();
        appendColumnDefinition( buffer, iteration, (String) column.getKey(), String.valueOf( column.getValue() ), compositeKey, schema, primaryKey );
      }
      return;
    }
    for ( Iterator iterator = getColumnFields().iterator(); iterator.hasNext(); )
    {
      ContainerManagedField column = (ContainerManagedField) iterator.next();
      appendColumnDefinition( buffer, iteration, column.getDatabaseName(), column.getDatabaseType( schema ), compositeKey, schema, primaryKey );
    }
  }

  private static void appendColumnDefinition( StringBuffer buffer, TableIteration iteration, String name, String sqlType, boolean compositeKey, DatabaseSchema schema, boolean primaryKey )
  {
    if ( iteration.contains( name, TableIteration.COLUMN ) )
      return;
    if ( iteration.getNextPos( name, TableIteration.COLUMN ) > 1 )
      buffer.append( ", " );
    buffer.append( name ).append( ' ' ).append( sqlType );
    if ( primaryKey )
      buffer.append( ' ' ).append( compositeKey ? schema.getNotNull() : schema.getPrimaryKey() );
  }

  /**
   * The SQL type of the column: the descriptor's, else the schema's for the field's Java type.
   */
  private String getDatabaseType( DatabaseSchema schema )
    throws CompilationException
  {
    if ( databaseType != null )
      return databaseType;
    String sqlType = schema == null || type == null ? null : schema.getTypeMapping( type );
    if ( sqlType == null )
      throw new CompilationException( "No SQL type known for the field " + getName() + " (" + ( type == null ? "of unknown type" : type.getName() ) + ") in " + schema + ", give its persistence-type in the deployment descriptor" );
    return sqlType;
  }

  public void appendFieldNames( StringBuffer buffer, TableIteration iteration, int mode, boolean tableNames )
    throws CompilationException
  {
    appendFieldNames( buffer, iteration, mode, tableNames, null, null );
  }

  /**
   * Appends the columns of the field to a statement, skipping those the iteration has: mode 0 the
   * names (select and insert lists), 1 a "?" each (insert values), 2 "name = ?" each, comma
   * separated (update), 3 "name = ?" joined by "and" (where). With tableNames each name is
   * qualified by alias, else tableName, else the owner's table.
   */
  public void appendFieldNames( StringBuffer buffer, TableIteration iteration, int mode, boolean tableNames, String alias, String tableName )
    throws CompilationException
  {
    List names = new ArrayList();
    if ( persistenceManager != null )
    {
      if ( getManagerColumns() != null )
        names.addAll( getManagerColumns().keySet() );
    }
    else
      for ( Iterator iterator = getColumnFields().iterator(); iterator.hasNext(); )
        names.add( ( (ContainerManagedField) iterator.next() ).getDatabaseName() );

    for ( Iterator iterator = names.iterator(); iterator.hasNext(); )
    {
      String name = (String) iterator.next();
      if ( iteration.contains( name, TableIteration.COLUMN ) )
        continue;
      if ( iteration.getNextPos( name, TableIteration.COLUMN ) > 1 )
        buffer.append( mode == 3 ? " and " : ", " );

      String qualified = tableNames ? getQualifier( alias, tableName ) + "." + name : name;
      switch ( mode )
      {
        case 0:
          buffer.append( qualified );
          if ( databaseColumnAlias != null )
            buffer.append( ' ' ).append( databaseColumnAlias ).append( '_' ).append( name );
          break;
        case 1:
          buffer.append( '?' );
          break;
        case 2:
        case 3:
          buffer.append( qualified ).append( " = ?" );
          break;
        default:
          throw new CompilationException( "Unknown field name mode: " + mode );
      }
    }
  }

  private String getQualifier( String alias, String tableName )
  {
    if ( alias != null )
      return alias;
    if ( tableName != null )
      return tableName;
    return getOwner().getTableName();
  }

  /**
   * Appends a comparison of the columns of the field with those of other (with "?" parameters
   * when other is null), column by column, joined by "and" (else "or").
   */
  public void appendComparation( StringBuffer buffer, ContainerManagedField other, boolean tableNames, String operator, String alias, boolean and )
    throws CompilationException
  {
    List columns = getColumnFields();
    List otherColumns = other == null ? null : other.getColumnFields();

    if ( otherColumns != null && otherColumns.size() != columns.size() )
      throw new CompilationException( "Cannot compare " + getName() + " with " + other.getName() + ", they have " + columns.size() + " and " + otherColumns.size() + " columns" );

    if ( columns.size() > 1 )
      buffer.append( '(' );
    for ( int i = 0; i < columns.size(); i++ )
    {
      if ( i > 0 )
        buffer.append( and ? " and " : " or " );
      ContainerManagedField column = (ContainerManagedField) columns.get( i );
      buffer.append( tableNames ? getQualifier( alias, null ) + "." + column.getDatabaseName() : column.getDatabaseName() );
      buffer.append( ' ' ).append( operator ).append( ' ' );
      if ( other == null )
        buffer.append( '?' );
      else
      {
        ContainerManagedField otherColumn = (ContainerManagedField) otherColumns.get( i );
        buffer.append( tableNames ? other.getQualifier( null, null ) + "." + otherColumn.getDatabaseName() : otherColumn.getDatabaseName() );
      }
    }
    if ( columns.size() > 1 )
      buffer.append( ')' );
  }

  /**
   * A Java expression comparing two keys field by field ("prefix" and "otherPrefix" give the
   * objects, as "key1.").
   */
  public String getComparationExpression( String prefix, String otherPrefix )
  {
    List fields = new ArrayList( getPropertyFields().isEmpty() ? java.util.Collections.singleton( this ) : getPropertyFields() );
    return ClassUtils.getComparationExpression( prefix, otherPrefix, getNames( fields ), getTypes( fields ) );
  }

  /**
   * A Java expression of the hash code of a key made from its fields.
   */
  public String getHashCodeExpression( String prefix )
  {
    List fields = new ArrayList( getPropertyFields().isEmpty() ? java.util.Collections.singleton( this ) : getPropertyFields() );
    return ClassUtils.getHashCodeExpression( prefix, getNames( fields ), getTypes( fields ) );
  }

  private static String[] getNames( List fields )
  {
    String[] names = new String[fields.size()];
    for ( int i = 0; i < names.length; i++ )
      names[i] = ( (ContainerManagedField) fields.get( i ) ).getName();
    return names;
  }

  private static Class[] getTypes( List fields )
  {
    Class[] types = new Class[fields.size()];
    for ( int i = 0; i < types.length; i++ )
      types[i] = ( (ContainerManagedField) fields.get( i ) ).getType();
    return types;
  }

  /**
   * True when a column of the field is a CLOB or BLOB.
   */
  public boolean containLobColumns()
  {
    for ( Iterator iterator = getColumnFields().iterator(); iterator.hasNext(); )
      if ( ( (ContainerManagedField) iterator.next() ).isLob() )
        return true;
    return false;
  }

  private boolean isLob()
  {
    String sqlType = getColumnType();
    return sqlType != null && ( sqlType.equalsIgnoreCase( "CLOB" ) || sqlType.equalsIgnoreCase( "BLOB" ) );
  }

  /**
   * The variable of the generated code that holds the temporary LOB written to the column.
   */
  public String getLobVariableName()
  {
    StringBuffer name = new StringBuffer( "__lob_" );
    String compound = getCompoundName();
    for ( int i = 0; i < compound.length(); i++ )
      name.append( Character.isJavaIdentifierPart( compound.charAt( i ) ) ? compound.charAt( i ) : '_' );
    return name.toString();
  }

  /**
   * Declares the LOB variables of the field's LOB columns in the generated code and adds their
   * names to variables, to be freed later.
   */
  public void appendLOBVariable( StringBuffer source, Vector variables )
  {
    for ( Iterator iterator = getColumnFields().iterator(); iterator.hasNext(); )
    {
      ContainerManagedField column = (ContainerManagedField) iterator.next();
      if ( !column.isLob() )
        continue;
      source.append( column.getColumnType().equalsIgnoreCase( "CLOB" ) ? "oracle.sql.CLOB " : "oracle.sql.BLOB " ).append( column.getLobVariableName() ).append( " = null;\n" );
      variables.add( column.getLobVariableName() );
    }
  }

  /**
   * The fields of a field of type 2 or 3, of a compound key or of an EJB reference field.
   */
  public Set getPropertyFields()
  {
    if ( propertyFields == null )
      propertyFields = new ArraySet();
    return propertyFields;
  }

  public void setProperties( Set fields )
  {
    propertyFields = fields;
  }

  /**
   * The property field of that name; null when there is none.
   */
  public ContainerManagedField getPropertyField( String name )
  {
    for ( Iterator iterator = getPropertyFields().iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      if ( field.getName().equals( name ) )
        return field;
    }
    return null;
  }

  public PropertyDescriptor getPropertyDescriptor()
  {
    return propertyDescriptor;
  }

  public Field getFieldDescriptor()
  {
    return fieldDescriptor;
  }

  /**
   * The location of the entity a field of type 4 references.
   */
  public String getEJBReferenceHome()
  {
    return ejbReferenceHome;
  }

  public void setEJBReferenceHome( String home )
  {
    ejbReferenceHome = home;
    ejbReferenceField = null;
  }

  /**
   * The columns of a field of type 4: the primary key of the referenced entity, named after this
   * field.
   */
  public ContainerManagedField getEJBReferenceField()
  {
    return ejbReferenceField;
  }

  public ORMapping getORMapping()
  {
    return orMapping;
  }

  /**
   * The dependent object class the field holds; null when it holds none.
   */
  public Dependent getDependent()
  {
    return dependent;
  }

  /**
   * The object that reads and writes the field's columns in place of the container; null when the
   * container does.
   */
  public FieldPersistenceManager getPersistenceManager()
  {
    return persistenceManager;
  }

  public EJBRelationshipRole getEJBRelationshipRole()
  {
    return relationshipRole;
  }

  public void setEJBRelationshipRole( EJBRelationshipRole role )
  {
    relationshipRole = role;
  }

  /**
   * The role on the other side of the field's relation; null for a cmp-field.
   */
  public EJBRelationshipRole getPeer()
  {
    return relationshipRole == null ? null : relationshipRole.getPeer();
  }

  /**
   * True for the cmr-field of a relationship.
   */
  public boolean isCMR()
  {
    return relationshipRole != null;
  }

  /**
   * True when the container made the field up, for a side of a relation that has no cmr-field.
   */
  public boolean isSynthetic()
  {
    return relationshipRole != null && relationshipRole.getRelation() != null && relationshipRole.getRelation().isSynthetic();
  }

  public boolean isOneToOne()
  {
    return relationshipRole != null && !relationshipRole.isMany() && !getPeer().isMany();
  }

  public boolean isManyToMany()
  {
    return relationshipRole != null && relationshipRole.isMany() && getPeer().isMany();
  }

  /**
   * True for the field of the many side of a one-to-many relation (it holds the one).
   */
  public boolean isOneToMany_Many()
  {
    return relationshipRole != null && relationshipRole.isMany() && !getPeer().isMany();
  }

  /**
   * True when only one side of the relation has a cmr-field.
   */
  public boolean isUniDirectional()
  {
    return relationshipRole != null && ( isSynthetic() || getPeer().getRelation() == null || getPeer().getRelation().isSynthetic() );
  }

  /**
   * True for the cmr-field of the side that has one, in a relation navigable one way.
   */
  public boolean isMasterInUniDirectional()
  {
    return isUniDirectional() && !isSynthetic();
  }

  /**
   * True for the field made up for the side without a cmr-field, in a relation navigable one way.
   */
  public boolean isSlaveInUniDirectional()
  {
    return isUniDirectional() && isSynthetic();
  }

  /**
   * True when the field is kept in a table of its own rather than in its entity's: collections
   * (the many sides of relations too), both sides of many-to-many relations, the side of a
   * one-to-many relation that has no cmr-field and, with association tables chosen for all
   * relations, every relation with a many side.
   */
  public boolean isPersistedToAssociationTable()
  {
    if ( orMapping != null || ( persistenceType >= LIST && persistenceType <= COLLECTION ) )
      return true;
    if ( relationshipRole == null )
      return false;
    if ( isManyToMany() || ( ORMapping.ASSOC_TABLES_USER_PREF && ( relationshipRole.isMany() || getPeer().isMany() ) ) )
      return true;
    return isOneToMany_Many() && isSynthetic();
  }

  /**
   * True for a relation field whose columns are the primary key of its entity, so they are written
   * with the key.
   */
  public boolean isCMRPK()
  {
    if ( relationshipRole == null || getEntity() == null || getEntity().getPrimaryKey() == null || getEntity().getPrimaryKey() == this )
      return false;
    List keyColumns = getEntity().getPrimaryKey().getColumnNames();
    List columns = getColumnNames();
    return !columns.isEmpty() && keyColumns.containsAll( columns );
  }

  private List getColumnNames()
  {
    List names = new ArrayList();
    for ( Iterator iterator = getColumnFields().iterator(); iterator.hasNext(); )
      names.add( ( (ContainerManagedField) iterator.next() ).getDatabaseName() );
    return names;
  }

  /**
   * True when the columns are written by another field (a relation on the key's columns).
   */
  public boolean isShared()
  {
    return isCMRPK();
  }

  /**
   * True when the related entity is loaded only when the field is read.
   */
  public boolean isLazyLoading()
  {
    return lazyLoading;
  }

  /**
   * How the peer of a one-to-one relation is loaded with the entity.
   */
  public OneToOneOption getOneToOneOption()
  {
    return oneToOneOption;
  }

  /**
   * Reads the &lt;cmp-field-mapping&gt; of the field from the server's descriptor.
   */
  public void parseOrionXML( Node node )
    throws InstantiationException
  {
    String value = XMLUtils.getNodeAttribute( node, "persistence-name" );
    if ( value != null )
      setDatabaseName( value );
    value = XMLUtils.getNodeAttribute( node, "persistence-type" );
    if ( value != null )
      databaseType = value;
    if ( "false".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "persist" ) ) )
      persistenceType = NONE;
    value = XMLUtils.getNodeAttribute( node, "lazy-loading" );
    if ( value != null )
      lazyLoading = "true".equalsIgnoreCase( value );
    value = XMLUtils.getNodeAttribute( node, "load" );
    if ( value != null )
      oneToOneOption = new OneToOneOption( value );

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();
      int mapping = indexOf( MAPPING_TAGS, tag );

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( mapping == PROPERTIES || mapping == FIELDS )
      {
        persistenceType = mapping;
        propertyFields = new ArraySet();
        for ( Node field = child.getFirstChild(); field != null; field = field.getNextSibling() )
          if ( field.getNodeName().equals( "cmp-field-mapping" ) )
          {
            ContainerManagedField property = getPropertyField( XMLUtils.getNodeAttribute( field, "name" ), true );
            property.parseOrionXML( field );
            propertyFields.add( property );
          }
      }
      else if ( mapping == ENTITY_REFERENCE )
      {
        persistenceType = ENTITY_REFERENCE;
        ejbReferenceHome = XMLUtils.getNodeAttribute( child, "home" );
        Node column = XMLUtils.getSubnode( child, "cmp-field-mapping" );
        if ( column != null && XMLUtils.getNodeAttribute( column, "persistence-name" ) != null )
          setDatabaseName( XMLUtils.getNodeAttribute( column, "persistence-name" ) );
      }
      else if ( mapping >= LIST )
      {
        persistenceType = mapping;
        orMapping = mapping == MAP ? (ORMapping) new MapORMapping( this ) : new CollectionORMapping( this );
        orMapping.parseOrionXML( child );
      }
      else if ( tag.equals( "persistence-manager" ) )
      {
        persistenceManagerClassName = XMLUtils.getNodeAttribute( child, "class" );
        if ( persistenceManagerClassName == null )
          throw new InstantiationException( "persistence-manager tag with missing 'class' attribute for the field " + getName() );
        persistenceManagerProperties = new Properties();
        for ( Node property = child.getFirstChild(); property != null; property = property.getNextSibling() )
          if ( property.getNodeName().equals( "property" ) )
            persistenceManagerProperties.setProperty( XMLUtils.getNodeAttribute( property, "name" ), XMLUtils.getNodeAttribute( property, "value" ) );
      }
      else
        throw new InstantiationException( "Unknown cmp-field-mapping subtag: " + tag );
    }
  }

  private static int indexOf( String[] names, String name )
  {
    for ( int i = 0; i < names.length; i++ )
      if ( name.equals( names[i] ) )
        return i;
    return -1;
  }

  /**
   * True when the server's descriptor has something to say about the field.
   */
  public boolean hasOrionMapping()
  {
    return databaseNameSet || databaseType != null || persistenceType == NONE || lazyLoading || oneToOneOption.getName() != null
      || persistenceManagerClassName != null || ( persistenceType >= PROPERTIES && parent == null );
  }

  /**
   * Writes the &lt;cmp-field-mapping&gt; of the field.
   */
  public void writeOrionXML( PrintWriter out, String indention )
    throws IOException
  {
    out.print( indention + "<cmp-field-mapping name=\"" + XMLUtils.encode( getName() ) + "\"" );
    if ( databaseNameSet && persistenceType != ENTITY_REFERENCE )
      out.print( " persistence-name=\"" + XMLUtils.encode( databaseName ) + "\"" );
    if ( databaseType != null )
      out.print( " persistence-type=\"" + XMLUtils.encode( databaseType ) + "\"" );
    if ( persistenceType == NONE )
      out.print( " persist=\"false\"" );
    if ( lazyLoading )
      out.print( " lazy-loading=\"true\"" );
    if ( oneToOneOption.getName() != null )
      out.print( " load=\"" + oneToOneOption.getName() + "\"" );

    boolean body = persistenceManagerClassName != null || ( persistenceType >= PROPERTIES && persistenceType <= COLLECTION );
    if ( !body )
    {
      out.println( " />" );
      return;
    }
    out.println( ">" );

    String i = indention + "\t";
    if ( persistenceType == PROPERTIES || persistenceType == FIELDS )
    {
      out.println( i + "<" + MAPPING_TAGS[persistenceType] + ">" );
      for ( Iterator iterator = getPropertyFields().iterator(); iterator.hasNext(); )
        ( (ContainerManagedField) iterator.next() ).writeOrionXML( out, i + "\t" );
      out.println( i + "</" + MAPPING_TAGS[persistenceType] + ">" );
    }
    else if ( persistenceType == ENTITY_REFERENCE )
    {
      out.print( i + "<entity-ref" );
      if ( ejbReferenceHome != null )
        out.print( " home=\"" + XMLUtils.encode( ejbReferenceHome ) + "\"" );
      out.println( ">" );
      out.print( i + "\t<cmp-field-mapping name=\"" + XMLUtils.encode( getName() ) + "\"" );
      if ( databaseNameSet )
        out.print( " persistence-name=\"" + XMLUtils.encode( databaseName ) + "\"" );
      out.println( " />" );
      out.println( i + "</entity-ref>" );
    }
    else if ( orMapping != null )
      orMapping.writeOrionXML( out, i, MAPPING_TAGS[persistenceType] );

    if ( persistenceManagerClassName != null )
    {
      out.println( i + "<persistence-manager class=\"" + XMLUtils.encode( persistenceManagerClassName ) + "\">" );
      for ( Iterator iterator = persistenceManagerProperties.entrySet().iterator(); iterator.hasNext(); )
      {
        Map.Entry property = (Map.Entry) iterator.next();
        out.println( i + "\t<property name=\"" + XMLUtils.encode( (String) property.getKey() ) + "\" value=\"" + XMLUtils.encode( (String) property.getValue() ) + "\" />" );
      }
      out.println( i + "</persistence-manager>" );
    }
    out.println( indention + "</cmp-field-mapping>" );
  }

  /**
   * Writes the &lt;cmp-field&gt; of the assembly descriptor.
   */
  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<cmp-field>" );
    if ( getDescription() != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    out.println( indention + "\t<field-name>" + XMLUtils.encode( getName() ) + "</field-name>" );
    out.println( indention + "</cmp-field>" );
  }

  public int compareTo( Object other )
  {
    return getName().compareTo( ( (ContainerManagedField) other ).getName() );
  }

  public String toString()
  {
    return getCompoundName();
  }
}
