/*
 * Generates Java source for a persistent set relation. init() must run first, because it stores
 * the collection mapping that createTable() and the source generators read. compile() then writes
 * the pieces of the generated class in a fixed order and closes it. The generated getObjects
 * selects rows by the owning bean's primary key and adds each value to found. The generated
 * persist has two forms: for a one-to-many bidirectional slave it only settles change entries, and
 * otherwise it deletes and inserts rows in the keys table. An IllegalArgumentException raised
 * during generation is rethrown as a CompilationException that names the field.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.util.Iterator;

public class ORSetCompilation extends ORCompilation
{
  // Generates the OR support code for relations of the 'set'-type.

  CollectionORMapping mapping;

  public ORSetCompilation( ORCompilation slave )
  {
    super( slave );
  }

  public ORSetCompilation( ORCompilation slave, boolean _local )
  {
    super( slave );
    // Passed on to appendJDBCGetterMethod when the generated code reads each value column.
    this.local = _local;
  }

  public ORSetCompilation()
  {
  }

  public boolean init()
      throws CompilationException
  {
    mapping = (CollectionORMapping)orField.getORMapping();
    // The "ORSet" tag matches the one compile() passes to appendClassStart.
    return super.init( "ORSet" );
  }

  protected void createTable()
      throws CompilationException
  {
    // For a many-to-many slave no keys table is created by this compilation; every other mapping
    // creates it.
    if ( !mapping.isManyToManySlave() )
      compilation.createTable( getPrimaryKeysTable() );
  }

  public void compile()
      throws CompilationException
  {
    try
    {
      appendImports();
      appendClassStart( "ORSet" );
      appendGetObjectsMethod();
      appendPersistMethod();
      addDeleteEntriesMethod();
      appendIsValueImmutable();
      appendInitializeObject();
      appendGetTransaction();
      // Closes the class that appendClassStart opened; anything appended after this line would
      // fall outside the generated class.
      source.append( "}\n" );
    }
    catch ( IllegalArgumentException e )
    {
      throw new CompilationException( "Error in set-mapping '" + orField.getName() + "': " + e.getMessage() );
    }
  }

  public void appendGetObjectsMethod()
      throws CompilationException
  {
    appendGetObjectsStart();
    // The string literal opened here is finished by appendSelectStatementForGetObjects, and the
    // SQL it writes depends on the lazy-loading flag.
    source.append( "Flag statementCached = new Flag(false);\n PreparedStatement statement = " +
        " connection.getCustomStatement(statementCached,\"" );

    boolean lazyLoading = mapping.isLazyLoading();

    appendSelectStatementForGetObjects( lazyLoading );

    // Builds a source expression that casts this.primaryKey to the bean's key class and converts
    // it to the mapping key's type, so it can be bound as a statement parameter.
    String primaryKeyVar
        = ClassUtils.getConvertSource( "((" + compilation.descriptor.getPrimaryKeyClassName() + ")this.primaryKey)",
        compilation.descriptor.getPrimaryKeyClass(),
        mapping.getPrimaryKey().getType() );

    // A fresh TableIteration starts parameter numbering anew for this statement.
    getPrimaryKeysTable().appendPreparedSet( source, false, "statement", mapping.getPrimaryKey().getType(),
        new TableIteration(), primaryKeyVar, mapping.getPrimaryKey(), "context", true );

    source.append( "ResultSet set = statement.executeQuery();\n" );

    source.append( "while(set.next())\n{\n" );

    source.append( valueTypeName + " value = null;\n" );

    // A separate iteration, so column reads start at the first column of the result set.
    TableIteration tableIteration = new TableIteration();

    EntityBeanCompilation.appendJDBCGetterMethod( local, "value", source, false,
        "set", mapping.getValueField(),
        tableIteration,
        compilation, "context", this );

    // The initializeObject call is emitted only when there is a dependent value type and the peer,
    // its relation and the relation's name are all non-null.
    if ( valueDependent != null &&
        mapping.peer != null &&
        mapping.peer.getRelation() != null &&
        mapping.peer.getRelation().getName() != null )
    {
      source.append( "initializeObject(value);\n" );
    }

    source.append( "found.add(value);\n" );

    appendGetObjectsEnd();

  }

  public void appendPersistMethod()
      throws CompilationException
  {
    source.append( "public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\n" +
        "this.checkScope();\n\n" );

    // On this side no SQL is emitted. Entries that are not ChangedValue are skipped, and a change
    // with a new value is replaced by that value.
    if ( mapping.isOneToManyBiSlave() )
    {
      /*
      * One-to-many bi-directional slave side: no rows are written here.
      * New values replace their change entries, removed values get
      * their fields updated before their state is loaded.
      */
      source.append( "if(this.objects != null)\n" +
          "{\n" +
          "int length = objects.length;\n" +
          "for(int i = 0; i < objects.length; i++)\n" +
          "{\n" +
          "if(!(objects[i] instanceof ChangedValue))\n" +
          "continue;\n" +
          "\n" +
          "ChangedValue change = (ChangedValue)objects[i];\n" +
          valueTypeName + " value = (" + valueTypeName + ")change.newValue;\n" +
          "\n" +
          "if(value != null)\n" +
          "{\n" +
          "objects[i] = value;\n" +
          "}\n" +
          "else if(change.oldValue != null)\n" +
          "{\n" +
          "((com.dorbevel.server.ejb.EntityEJBObject) change.oldValue).updateFieldsBeforeLoadState();\n" +
          "}\n" +
          "}\n" +
          "clearRemoved();\n" +
          "}\n" +
          "dirty = false;\n" +
          "return;\n" +
          "}\n\n" );

    }
    else
    {
      /*
      * Non-bi-directional persisting.
      */
      source.append( "try\n{\nif(this.objects != null)\n{\n" );

      appendDefinePrimaryKey();

      // The delete and insert statements are prepared once, before the loop, and reused for every
      // change.
      source.append( "PreparedStatement deleteStatement = connection.getCustomStatement(\"" );

      source.append( primaryKeysTable.getPreparedDeleteStatement( false ), true );

      source.append( "\"" );

      EntityBeanDescriptor bean = compilation.descriptor;

      // A batch size above 1 adds two arguments to getCustomStatement; for example, 10 yields
      // ",10,false". A size of 0 or 1 uses the plain call.
      if ( bean.getBatchSize() > 1 )
      {
        source.append( "," + bean.getBatchSize() + ",false" );
      }
      source.append( ");\n" );

      source.append( "PreparedStatement insertStatement = connection.getCustomStatement(\"" );

      source.append( nonPrimaryKeyTable.getPreparedInsertStatement( false ), true );

      source.append( "\"" );

      if ( bean.getBatchSize() > 1 )
      {
        source.append( "," + bean.getBatchSize() + ",false" );
      }
      source.append( ");\n" );

      // In the generated loop, a null newValue means a removal and deletes the row for oldValue. A
      // null oldValue means an addition. A change with both values set matches neither branch and
      // is left as it is.
      source.append( "int length = objects.length;\n" +
          "for(int i = 0; i < objects.length; i++)\n" +
          "{\n" +
          "if(!(objects[i] instanceof ChangedValue))\n" +
          "continue;\n" +
          "\n" +
          "ChangedValue change = (ChangedValue)objects[i];\n" +
          valueTypeName + " value = (" + valueTypeName + ")change.newValue;\n" +
          "\n" +
          "if(value == null)\n" +
          "{\n" +
          "value = (" + valueTypeName + ")change.oldValue;\n" );

      TableIteration deleteIteration = new TableIteration();

      // Parameters are bound in the order of the keys table's primary key fields. The key field
      // takes __thePrimaryKey and any other field takes value, and all share one iteration so the
      // indices keep increasing.
      for ( Iterator it = getPrimaryKeysTable().getPrimaryKey().getPropertyFields().iterator();
            it.hasNext(); )
      {
        Object f = it.next();

        if ( f == mapping.getKeyField() )
          getPrimaryKeysTable().appendPreparedSet( source, false, "deleteStatement", mapping.getPrimaryKey().getType(),
              deleteIteration, "__thePrimaryKey", mapping.getPrimaryKey(), "context", true );
        else
          getPrimaryKeysTable().appendPreparedSet( source, false, "deleteStatement", mapping.getValueField().getType(),
              deleteIteration, "value", mapping.getValueField(), "context", true );
      }

      source.append( "deleteStatement.executeUpdate();\n" + "}\n" + "else if(change.oldValue == null)\n{\n" );

      TableIteration insertIteration = new TableIteration();

      // Value is bound before the owner key, and this order fixes their parameter positions in the
      // insert.
      getNonPrimaryKeyTable().appendPreparedSet( source, false, "insertStatement", mapping.getValueField().getType(),
          insertIteration, "value", mapping.getValueField(), "context", true );


      getNonPrimaryKeyTable().appendPreparedSet( source, false, "insertStatement", mapping.getPrimaryKey().getType(),
          insertIteration, "__thePrimaryKey", mapping.getPrimaryKey(), "context", true );

      // A failed insert is tolerated only if a select then finds the same row. If no row exists,
      // the original SQLException is rethrown.
      source.append( "try\n{\ninsertStatement.executeUpdate();\n}\ncatch(SQLException e)\n{\n" +
          "PreparedStatement checkForInstanceStatement = connection.getCustomStatement(\"" );

      source.append( primaryKeysTable.getPreparedSelectStatement( false, "checkForInstanceStatement" ), true );

      TableIteration checkForInstanceIteration = new TableIteration();

      for ( Iterator it = getPrimaryKeysTable().getPrimaryKey().getPropertyFields().iterator();
            it.hasNext(); )
      {
        Object f = it.next();

        // Same binding order as the delete, so the select is matched on the full row key.
        if ( f == mapping.getKeyField() )
          getPrimaryKeysTable().appendPreparedSet( source, false, "checkForInstanceStatement",
              mapping.getPrimaryKey().getType(),
              checkForInstanceIteration,
              "__thePrimaryKey", mapping.getPrimaryKey(), "context", true );
        else
          getPrimaryKeysTable().appendPreparedSet( source, false, "checkForInstanceStatement",
              mapping.getValueField().getType(),
              checkForInstanceIteration,
              "value", mapping.getValueField(), "context", true );
      }


      source.append( "ResultSet checkSet = checkForInstanceStatement.executeQuery();\n" +
          "boolean existed = checkSet.next();\n" +
          "checkSet.close();\n" +
          "if(!existed) throw e;\n" +
          "}\n" +
          "objects[i] = value;\n" );

      // The finally block clears removed entries and resets dirty even when a statement fails,
      // after the handlers that getCatches supplies.
      source.append( "}\n" +
          "}\n" +
          "}\n" +
          getCatches() +
          "finally\n" +
          "{\n" +
          "clearRemoved();\n" +
          "dirty = false;\n" +
          "}\n" +
          "}\n" +
          "\n" );
    }
  }

}
