/*
 * Models a dependent object class read from the jar descriptor: its class, its cmp-fields, which
 * of them form the primary key, and the table and column mapping added later from the server's
 * descriptor. The constructor reads the DOM element and checks that every pk-field names a
 * cmp-field. After that, parseOrionXML may set the table and hand each cmp-field-mapping to its
 * field. All field lookups go through the private linear getField, and getPrimaryKey builds the
 * key lazily. writeXML and writeOrionXML emit the two descriptors from the same state.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ArraySet;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * A &lt;dependent&gt; object class of the jar (EJB 2.0 draft): a class whose instances the
 * container keeps for entities, with cmp-fields and pk-fields of its own. The server's descriptor
 * maps it with &lt;dependent-deployment name="" table=""&gt; and &lt;cmp-field-mapping&gt;s. It is
 * CMP-used when a single-valued relationship role has it as its source.
 */
public class Dependent
  extends AbstractDescribable
  implements PrimaryKeyContext, XMLizable
{
  /**
   * Name given to the synthetic field that stands for a key of two or more pk-fields.
   */
  private static final String COMPOUND_KEY = "<primary-key>";

  private EJBPackage jar;
  private String className;
  /**
   * Holds every cmp-field, key fields included; getContainerManagedFields filters the key fields
   * out on demand.
   */
  private Set fields = new ArraySet();
  /**
   * Holds the pk-field names in document order. This order picks the field in the single-key case
   * and sets the order in which key fields are added to a compound key.
   */
  private List primaryKeyFieldNames = new ArrayList();
  /**
   * Built on the first call to getPrimaryKey and reused after that.
   */
  private ContainerManagedField primaryKey;
  private String tableName;
  /**
   * Stays false until setCMPUsed is called from outside.
   */
  private boolean cmpUsed;

  public Dependent( EJBPackage jar, Node node )
    throws InstantiationException
  {
    this.jar = jar;

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        setDescription( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "dependent-class" ) )
        className = XMLUtils.getStringValue( child );
      else if ( tag.equals( "dependent-name" ) )
        setName( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "cmp-field" ) )
      {
        String name = XMLUtils.getSubnodeValue( child, "field-name" );
        if ( name == null )
          throw new InvalidEJBAssemblyException( "cmp-field tag with missing field-name subtag in the dependent " + getName(), "22.5" );
        fields.add( new ContainerManagedField( child, this, name ) );
      }
      else if ( tag.equals( "pk-field" ) )
        primaryKeyFieldNames.add( XMLUtils.getStringValue( child ) );
      else
        throw new InvalidEJBAssemblyException( "Unknown dependent subtag: " + tag, "22.5" );
    }

    if ( getName() == null || className == null )
      throw new InvalidEJBAssemblyException( "dependent tag needs a dependent-name and a dependent-class", "22.5" );
    // Checked after the loop because a pk-field may come before the cmp-field it names. A name
    // with no matching cmp-field fails the whole dependent.
    for ( Iterator iterator = primaryKeyFieldNames.iterator(); iterator.hasNext(); )
    {
      String name = (String) iterator.next();
      if ( getField( name ) == null )
        throw new InvalidEJBAssemblyException( "The pk-field " + name + " of the dependent " + getName() + " is not one of its cmp-fields", "22.5" );
    }
  }

  public String getClassName()
  {
    return className;
  }

  public boolean isCMPUsed()
  {
    return cmpUsed;
  }

  public void setCMPUsed( boolean cmpUsed )
  {
    this.cmpUsed = cmpUsed;
  }

  /**
   * Linear scan by exact, case-sensitive name. Returns null when no field matches, including for a
   * null name.
   */
  private ContainerManagedField getField( String name )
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
   * The context argument is not used; lookup is by name alone, and key fields are included.
   */
  public ContainerManagedField getContainerManagedField( String name, PrimaryKeyContext context )
  {
    return getField( name );
  }

  public Set getContainerManagedFields()
  {
    Set result = new ArraySet();
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      // Example: cmp-fields id and name with pk-field id give a set holding only name.
      if ( !primaryKeyFieldNames.contains( field.getName() ) )
        result.add( field );
    }
    return result;
  }

  /**
   * The pk-field, or for several a compound key whose property fields they are.
   */
  public ContainerManagedField getPrimaryKey()
  {
    // With no pk-fields the result is null, and this check runs again on each call.
    if ( primaryKey == null && !primaryKeyFieldNames.isEmpty() )
    {
      if ( primaryKeyFieldNames.size() == 1 )
        primaryKey = getField( (String) primaryKeyFieldNames.get( 0 ) );
      else
      {
        // Example: with pk-fields a and b, the result is a new field named by COMPOUND_KEY. Its
        // persistence type is FIELDS and its properties are the fields a and b.
        primaryKey = new ContainerManagedField( null, this, COMPOUND_KEY );
        primaryKey.setPersistenceType( ContainerManagedField.FIELDS );
        Set keyFields = new ArraySet();
        for ( Iterator iterator = primaryKeyFieldNames.iterator(); iterator.hasNext(); )
          keyFields.add( getField( (String) iterator.next() ) );
        primaryKey.setProperties( keyFields );
      }
    }
    return primaryKey;
  }

  /**
   * The table of the descriptor, else the dependent-name.
   */
  public String getTableName()
  {
    return tableName != null ? tableName : getName();
  }

  public boolean isPropertyMethod( Method method )
    throws IntrospectionException
  {
    // Introspects the class that declares the method. A getter or setter counts only when its bean
    // property name, as Introspector derives it (getName gives name), equals a cmp-field name.
    PropertyDescriptor[] descriptors = Introspector.getBeanInfo( method.getDeclaringClass() ).getPropertyDescriptors();
    for ( int i = 0; i < descriptors.length; i++ )
      if ( getField( descriptors[i].getName() ) != null
        && ( method.equals( descriptors[i].getReadMethod() ) || method.equals( descriptors[i].getWriteMethod() ) ) )
        return true;
    return false;
  }

  /**
   * Reads the &lt;dependent-deployment&gt; of the server's descriptor.
   */
  public void parseOrionXML( Node node )
    throws InstantiationException
  {
    // The table attribute replaces any name kept before. getTableName falls back to the
    // dependent-name when it is null.
    tableName = XMLUtils.getNodeAttribute( node, "table" );
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      if ( !tag.equals( "cmp-field-mapping" ) )
        throw new InstantiationException( "Unknown dependent-deployment subtag: " + tag );
      // Each mapping must name an existing cmp-field, key fields included; the field itself then
      // reads the rest of the element.
      ContainerManagedField field = getField( XMLUtils.getNodeAttribute( child, "name" ) );
      if ( field == null )
        throw new InstantiationException( "cmp-field-mapping for '" + XMLUtils.getNodeAttribute( child, "name" ) + "', which is not a cmp-field of the dependent " + getName() );
      field.parseOrionXML( child );
    }
  }

  public void writeOrionXML( PrintWriter out, String indention )
    throws IOException
  {
    out.print( indention + "<dependent-deployment name=\"" + XMLUtils.encode( getName() ) + "\"" );
    // The table attribute is left out when none was mapped, so reading the output back leaves
    // getTableName on its dependent-name fallback.
    if ( tableName != null )
      out.print( " table=\"" + XMLUtils.encode( tableName ) + "\"" );
    out.println( ">" );
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) iterator.next();
      // Only fields that carry a mapping are written, so an unmapped field produces no element.
      if ( field.hasOrionMapping() )
        field.writeOrionXML( out, indention + "\t" );
    }
    out.println( indention + "</dependent-deployment>" );
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<dependent>" );
    if ( getDescription() != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    out.println( indention + "\t<dependent-class>" + XMLUtils.encode( className ) + "</dependent-class>" );
    out.println( indention + "\t<dependent-name>" + XMLUtils.encode( getName() ) + "</dependent-name>" );
    for ( Iterator iterator = fields.iterator(); iterator.hasNext(); )
      ( (ContainerManagedField) iterator.next() ).writeXML( out, indention + "\t" );
    // pk-fields are written after all cmp-fields; the constructor accepts them in either order.
    XMLUtils.writeStrings( primaryKeyFieldNames, "pk-field", out, indention + "\t" );
    out.println( indention + "</dependent>" );
  }

  public String toString()
  {
    return getName();
  }
}
