package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.compilation.ORCompilation;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableNameContainer;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * The table a collection field (or the many side of a relation) is kept in: a row for each value,
 * holding the primary key of the owning entity (the key field) and the value (the value field;
 * for a relation the primary key of the related entity). The table is named by the server's
 * descriptor (table=""), else after the relation or the field. Its compilation is the generated
 * class that loads and stores the collection.
 * <p>
 * With the system property UseAssociationTables set to true, every relation with a many side is
 * kept in such a table, not only many-to-many relations.
 */
public abstract class ORMapping
  implements TableNameContainer, PrimaryKeyContext
{
  public static final boolean ASSOC_TABLES_USER_PREF = SystemUtils.getSystemBoolean( "UseAssociationTables", false );

  /**
   * The generated collection class, once compiled.
   */
  public ORCompilation compilation;

  /**
   * The role on the other side when the field is a relation's.
   */
  public EJBRelationshipRole peer;

  protected ContainerManagedField orField;
  protected ContainerManagedField keyField;
  protected ContainerManagedField valueField;
  protected String tableName;
  protected String valueType;
  protected boolean lazyLoading;

  protected ORMapping( ContainerManagedField orField )
  {
    this.orField = orField;
    this.peer = orField.getPeer();
  }

  /**
   * The field the mapping keeps.
   */
  public ContainerManagedField getORField()
  {
    return orField;
  }

  /**
   * The table: the one of the descriptor, else for a relation one named after it (the same for
   * both sides), else after the owner's table and the field.
   */
  public String getTableName()
  {
    if ( tableName != null )
      return tableName;
    String name;
    if ( peer != null )
    {
      EJBRelationship relationship = peer.getEJBRelationship();
      name = relationship.getName() != null ? relationship.getName() : relationship.getFirstRole().getRoleSource() + "_" + relationship.getSecondRole().getRoleSource();
    }
    else
      name = orField.getOwner().getTableName() + "_" + orField.getName();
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
   * The column(s) of the owning entity's primary key.
   */
  public ContainerManagedField getKeyField()
  {
    return keyField;
  }

  /**
   * The column(s) of the value.
   */
  public ContainerManagedField getValueField()
  {
    return valueField;
  }

  /**
   * The primary key of the owning entity, as kept in the table.
   */
  public ContainerManagedField getPrimaryKey()
  {
    return keyField;
  }

  /**
   * The name of the generated collection class.
   */
  public String getWrapperName()
  {
    return compilation.getName();
  }

  public boolean isLazyLoading()
  {
    return lazyLoading;
  }

  /**
   * Makes the key and value fields for a compilation.
   */
  public void init( EJBContainer container, DatabaseSchema schema )
    throws InstantiationException
  {
    EntityBeanDescriptor owner = orField.getEntity();

    keyField = new ContainerManagedField( null, this, owner == null ? "owner" : owner.getName() );
    ContainerManagedField ownerKey = owner == null ? null : owner.getPrimaryKey();
    if ( ownerKey != null && ownerKey.getPersistenceType() == ContainerManagedField.FIELDS )
    {
      keyField.setPersistenceType( ContainerManagedField.FIELDS );
      Set columns = new ArraySet();
      for ( Iterator iterator = ownerKey.getPropertyFields().iterator(); iterator.hasNext(); )
      {
        ContainerManagedField ownerColumn = (ContainerManagedField) iterator.next();
        ContainerManagedField column = new ContainerManagedField( null, this, ownerColumn.getName() );
        column.setDatabaseName( keyField.getDatabaseName() + "_" + ownerColumn.getDatabaseName() );
        column.init( container, schema, null, ownerColumn.getType() );
        columns.add( column );
      }
      keyField.setProperties( columns );
      keyField.setType( owner.getPrimaryKeyClass() );
    }
    else
      keyField.init( container, schema, null, owner == null ? Object.class : owner.getRuntimePrimaryKeyClass() );

    valueField = new ContainerManagedField( null, this, getValueName() );
    valueField.init( container, schema, null, getValueType() );
    keyField.checkName( schema );
    valueField.checkName( schema );
  }

  /**
   * Called by the compilation once the fields of all entities are worked out, before the
   * mapping's statements are made; the columns of a mapping that lies in another entity's table
   * take their names from there.
   */
  public void initColumns()
  {
  }

  protected String getValueName()
  {
    return peer != null && peer.getRoleSource().getName() != null ? peer.getRoleSource().getName() : "value";
  }

  /**
   * The type of the values: the related entity's local interface, else the value-type of the
   * descriptor, else java.lang.Object (kept serialized).
   */
  protected Class getValueType()
    throws InstantiationException
  {
    if ( peer != null && peer.getRoleSource().getResolved() instanceof EntityBeanDescriptor )
      return ( (EntityBeanDescriptor) peer.getRoleSource().getResolved() ).getLocal();
    return loadType( valueType );
  }

  protected Class loadType( String name )
    throws InstantiationException
  {
    if ( name == null )
      return Object.class;
    try
    {
      EntityBeanDescriptor owner = orField.getEntity();
      return Class.forName( name, false, owner == null ? getClass().getClassLoader() : owner.getClassLoader() );
    }
    catch ( ClassNotFoundException e )
    {
      throw new InstantiationException( "Unable to find the type " + name + " of the field " + orField.getName() );
    }
  }

  public ContainerManagedField getContainerManagedField( String name, PrimaryKeyContext context )
  {
    if ( valueField != null && valueField.getName().equals( name ) )
      return valueField;
    if ( keyField != null && keyField.getName().equals( name ) )
      return keyField;
    return null;
  }

  public Set getContainerManagedFields()
  {
    Set fields = new ArraySet();
    if ( valueField != null )
      fields.add( valueField );
    return fields;
  }

  public boolean isPropertyMethod( Method method )
  {
    return false;
  }

  /**
   * Reads the mapping element (list-mapping, set-mapping...) of the server's descriptor.
   */
  public void parseOrionXML( Node node )
    throws InstantiationException
  {
    tableName = XMLUtils.getNodeAttribute( node, "table" );
    valueType = XMLUtils.getNodeAttribute( node, "value-type" );
    lazyLoading = "true".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "lazy-loading" ) );
  }

  public void writeOrionXML( PrintWriter out, String indention, String tag )
  {
    out.print( indention + "<" + tag );
    writeOrionAttributes( out );
    out.println( " />" );
  }

  protected void writeOrionAttributes( PrintWriter out )
  {
    if ( tableName != null )
      out.print( " table=\"" + XMLUtils.encode( tableName ) + "\"" );
    if ( valueType != null )
      out.print( " value-type=\"" + XMLUtils.encode( valueType ) + "\"" );
    if ( lazyLoading )
      out.print( " lazy-loading=\"true\"" );
  }

  public String toString()
  {
    return getTableName();
  }
}
