/*
 * Generates, for a Map field kept in its own table, the source of an ORMap subclass that loads one
 * entity's entries and writes its changed ones back. The inherited init names the class and then
 * calls the createTable override here, which builds two views of the one table and creates it.
 * Those views must exist before compile runs. The generated getObjects reads rows through
 * loadTable into a flat key, value array. persist walks that array in pairs, deleting and
 * inserting single rows through entryTable.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.MapORMapping;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ClassUtils;

import java.util.Set;

/**
 * The generated class of a Map field kept in a table, a subclass of the runtime's ORMap: a row
 * for each entry, with the owning entity's primary key, the entry's key and its value. A
 * changed entry is written by deleting its row and inserting the new one.
 */
public class ORMapCompilation extends ORCompilation
{
  /**
   * The table with the owner's key and the entry's key as its key and the value as data.
   */
  private TableView entryTable;

  /**
   * The table with the owner's key as key and the entry's key and value as data.
   */
  private TableView loadTable;

  /**
   * The flag is handed on to the JDBC getter code that getObjects generates for the key and value
   * columns.
   */
  public ORMapCompilation( ORCompilation slave, boolean local )
  {
    super( slave );
    this.local = local;
  }

  public boolean init() throws CompilationException
  {
    return init( "ORMap" );
  }

  /**
   * Assumes the field's mapping is a MapORMapping; any other mapping fails here with a
   * ClassCastException.
   */
  private ContainerManagedField getMapKeyField()
  {
    return ( (MapORMapping) mapping ).getMapKeyField();
  }

  /**
   * The inherited init calls this after primaryKeysTable is set, and both views reuse its table.
   * entryTable's key, owner key plus entry key, gives one row per entry, and the table is created
   * from that view rather than from primaryKeysTable.
   */
  protected void createTable() throws CompilationException
  {
    Set keys = new ArraySet();
    keys.add( mapping.getKeyField() );
    keys.add( getMapKeyField() );
    ContainerManagedField entryKey = new ContainerManagedField( null, mapping, "" );
    entryKey.setProperties( keys );
    entryKey.setPersistenceType( ContainerManagedField.FIELDS );

    Set values = new ArraySet();
    values.add( mapping.getValueField() );
    entryTable = new TableView( primaryKeysTable.getTable(), entryKey, values, true, compilation );
    entryTable.setEnvironment( compilation.getContainer(), compilation.getSchema() );

    Set entries = new ArraySet();
    entries.add( getMapKeyField() );
    entries.add( mapping.getValueField() );
    loadTable = new TableView( primaryKeysTable.getTable(), mapping.getKeyField(), entries, false, compilation );
    loadTable.setEnvironment( compilation.getContainer(), compilation.getSchema() );

    compilation.createTable( entryTable );
  }

  /**
   * The runtime ORMap keeps no loaded mark.
   */
  protected void appendSetLoaded()
  {
  }

  /**
   * The steps append to one source buffer in class order, so they must run in this sequence. An
   * IllegalArgumentException raised while generating is reported as a CompilationException naming
   * the field.
   */
  public void compile() throws CompilationException
  {
    try
    {
      appendImports();
      appendClassStart( "ORMap" );
      appendGetObjectsMethod();
      appendPersistMethod();
      addDeleteEntriesMethod();
      appendIsValueImmutable();
      appendInitializeObject();
      appendGetTransaction();
      // Any changed dependent value marks the whole map dirty, whatever field it names; the last
      // brace closes the class.
      source.append( "public void __setDirty(String fieldName)\n"
                     + "{\n"
                     + "dirty = true;\n"
                     + "}\n"
                     + "}\n" );
    }
    catch ( IllegalArgumentException e )
    {
      throw new CompilationException( "Error in map-mapping '" + orField.getName() + "': " + e.getMessage() );
    }
  }

  /**
   * Loads the entries as key, value, key, value...
   */
  public void appendGetObjectsMethod() throws CompilationException
  {
    // A primitive key type starts each row at its default value, since null is not allowed for it.
    String keyType = ClassUtils.getSourceNotation( getMapKeyField().getType(), 0 );

    appendGetObjectsStart();
    appendDefinePrimaryKey();
    source.append( "Flag statementCached = new Flag(false);\n"
                   + "PreparedStatement statement = connection.getCustomStatement(statementCached,\"" );
    source.append( loadTable.getPreparedSelectStatement( false, "statement" ), true );
    // Binds the owner's primary key into the select's condition, so only this entity's entries are
    // read.
    loadTable.appendPreparedSet( source, false, "statement", mapping.getPrimaryKey().getType(), new TableIteration(),
                                 "__thePrimaryKey", mapping.getPrimaryKey(), "context", true );
    source.append( "ResultSet set = statement.executeQuery();\n"
                   + "while(set.next())\n"
                   + "{\n"
                   + keyType + " key = " + ClassUtils.getDefaultValue( getMapKeyField().getType() ) + ";\n"
                   + valueTypeName + " value = null;\n" );

    // Both getters share one TableIteration and read the key before the value, the order of
    // loadTable's data fields.
    TableIteration iteration = new TableIteration();
    EntityBeanCompilation.appendJDBCGetterMethod( local, "key", source, false, "set", getMapKeyField(), iteration,
                                                  compilation, "context", this );
    EntityBeanCompilation.appendJDBCGetterMethod( local, "value", source, false, "set", mapping.getValueField(),
                                                  iteration, compilation, "context", this );

    // Only dependent values need their parent set to the owning entity.
    if ( valueDependent != null )
      source.append( "initializeObject(value);\n" );
    // Rows (a, 1) and (b, 2) give found = [a, 1, b, 2]: an even index holds a key and the next
    // index holds its value.
    source.append( "found.add(" + ClassUtils.getConvertSource( "key", getMapKeyField().getType(), Object.class ) + ");\n"
                   + "found.add(value);\n" );

    appendGetObjectsEnd();
  }

  /**
   * Writes the changed entries: the row of an entry whose value was replaced or removed is
   * deleted, and a row for each new value is inserted.
   */
  public void appendPersistMethod() throws CompilationException
  {
    Class keyClass = getMapKeyField().getType();
    String keyType = ClassUtils.getSourceNotation( keyClass, 0 );

    // The finally clause below resets dirty and clears removed entries even when a statement
    // fails. getCatches passes SQLExceptions and runtime exceptions through and wraps any other
    // failure in an SQLException.
    source.append( "public void persist(DataSourceConnection connection) throws java.sql.SQLException\n"
                   + "{\n"
                   + "try\n"
                   + "{\n"
                   + "if(this.objects != null)\n"
                   + "{\n" );
    appendDefinePrimaryKey();
    source.append( "PreparedStatement deleteStatement = connection.getCustomStatement(\"" );
    source.append( entryTable.getPreparedDeleteStatement( false ), true );
    source.append( "\");\n"
                   + "PreparedStatement insertStatement = connection.getCustomStatement(\"" );
    source.append( entryTable.getPreparedInsertStatement( false ), true );
    // Walks the array in key, value pairs. For objects = [a, ChangedValue(1→2), b, 5], index 0
    // deletes a's old row and inserts a new one, while index 2 is skipped because 5 was never
    // changed.
    source.append( "\");\n"
                   + "for(int i = 0; i < objects.length; i += 2)\n"
                   + "{\n"
                   + "if(!(objects[i + 1] instanceof ChangedValue))\n"
                   + "continue;\n"
                   + "ChangedValue change = (ChangedValue)objects[i + 1];\n"
                   + keyType + " key = " + ClassUtils.getConvertSource( "objects[i]", Object.class, keyClass ) + ";\n"
                   + "if(change.oldValue != null)\n"
                   + "{\n" );

    // Both binds share one iteration, so the owner key and the entry key fill consecutive delete
    // parameters.
    TableIteration deleteIteration = new TableIteration();
    entryTable.appendPreparedSet( source, false, "deleteStatement", mapping.getPrimaryKey().getType(), deleteIteration,
                                  "__thePrimaryKey", mapping.getPrimaryKey(), "context", true );
    entryTable.appendPreparedSet( source, false, "deleteStatement", keyClass, deleteIteration, "key",
                                  getMapKeyField(), "context", true );

    source.append( "deleteStatement.executeUpdate();\n"
                   + "}\n"
                   + "if(change.newValue != null)\n"
                   + "{\n"
                   + valueTypeName + " value = (" + valueTypeName + ")change.newValue;\n" );

    // One iteration feeds value, owner key and entry key in this order into the insert's
    // parameters.
    TableIteration insertIteration = new TableIteration();
    entryTable.appendPreparedSet( source, false, "insertStatement", mapping.getValueField().getType(), insertIteration,
                                  "value", mapping.getValueField(), "context", true );
    entryTable.appendPreparedSet( source, false, "insertStatement", mapping.getPrimaryKey().getType(), insertIteration,
                                  "__thePrimaryKey", mapping.getPrimaryKey(), "context", true );
    entryTable.appendPreparedSet( source, false, "insertStatement", keyClass, insertIteration, "key",
                                  getMapKeyField(), "context", true );

    // Replacing the ChangedValue with the plain value means a later persist skips this entry
    // unless it changes again.
    source.append( "insertStatement.executeUpdate();\n"
                   + "objects[i + 1] = value;\n"
                   + "}\n"
                   + "}\n"
                   + "}\n"
                   + "}\n"
                   + getCatches()
                   + "finally\n"
                   + "{\n"
                   + "if(this.objects != null) clearRemoved();\n"
                   + "dirty = false;\n"
                   + "}\n"
                   + "}\n\n" );
  }
}
