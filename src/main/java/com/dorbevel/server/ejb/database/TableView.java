/*
 * Builds the SQL text and the generated Java source that a container-managed entity bean uses to
 * read and write one database table. A view is built from a table, a primary-key field and a set
 * of field descriptors, then receives its container and schema through setEnvironment; the
 * create-table, select and reference-binding code read those two fields, which stay null until
 * that call. The statement builders walk the fields in set order, skip synthetic and
 * association-table fields, and let each field write its own column text through a fresh
 * TableIteration that counts positions. The appendPreparedSet family emits Java statements that
 * bind bean values to a PreparedStatement, numbering parameters through the same TableIteration,
 * so the SQL builders and their matching binders must visit fields in the same order.
 */
package com.dorbevel.server.ejb.database;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.compilation.ClassCompilation;
import com.dorbevel.server.ejb.compilation.EntityBeanCompilation;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.server.ejb.deployment.PrimaryKeyContext;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Per-table mapping state for one entity bean: the table, its key field, the non-key fields, and
 * the compilation context used to look up descriptors, data-source type and locking mode when
 * statements are built.
 */
public class TableView
{

    /**
     * The caller's set is stored by reference at the assignment below, so addFields later adds to
     * that same set object. The column cache is left empty here and built on the first getColumn
     * call. The container and schema are not known yet and must be supplied through setEnvironment
     * before any builder that reads them runs.
     */
    public TableView(Table table, ContainerManagedField primaryKey, Set fields, boolean explicitPrimaryKey, EntityBeanCompilation beanCompilation)
    {
        this.fields = new ArraySet();
        // A null cache is the signal getColumn tests to build the flattened column list lazily on
        // its first call.
        allfields = null;
        this.table = table;
        this.primaryKey = primaryKey;
        this.fields = fields;
        this.explicitPrimaryKey = explicitPrimaryKey;
        this.beanCompilation = beanCompilation;
    }

    /**
     * Supplies the deployment context that getCreateTableStatement, the select builders and the
     * entity-reference binding read; until it runs, both fields are null.
     */
    public void setEnvironment(EJBContainer container, DatabaseSchema schema)
    {
        this.container = container;
        this.schema = schema;
    }

    /**
     * getColumn builds its column cache once and this setter leaves that cache alone, so only a
     * key set before the first getColumn call shows up in column lookups; every statement builder
     * reads the field directly and sees the new key at once.
     */
    public void setPrimaryKey(ContainerManagedField key)
    {
        primaryKey = key;
    }

    public Table getTable()
    {
        return table;
    }

    /**
     * Returns the live set, not a snapshot, so changes a caller makes show up in every statement
     * built afterwards.
     */
    public Set getFields()
    {
        return fields;
    }

    public DatabaseSchema getSchema()
    {
        // Null until setEnvironment has run.
        return schema;
    }

    public EJBContainer getContainer()
    {
        // Null until setEnvironment has run.
        return container;
    }

    public boolean isExplicitPrimaryKey()
    {
        return explicitPrimaryKey;
    }

    /**
     * Appends each incoming field that is not already present, keeping the incoming order after
     * the existing fields; a null collection throws at the iterator call. Because the set is
     * shared with the constructor's caller, that caller's set grows as well.
     */
    public void addFields(Collection fields)
    {
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            Object field = iterator.next();
            if(this.fields.contains(field))
                continue;
            this.fields.add(field);
        }

    }

    /**
     * Produces "create table NAME (" followed by the key's column definitions, then one definition
     * group per stored field, then an optional composite-key clause and the closing parenthesis.
     * The flag handed to every appendDatabaseDefinition call is true when the key spans more than
     * one database column or was not declared explicitly; the last argument is true only for the
     * key. For example, an explicit single-column key gives a flag of false for all columns, while
     * a two-column key gives true whichever way it was declared.
     */
    public String getCreateTableStatement(boolean explicitCompositeKey)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("create table ");
        buffer.append(table.getName());
        buffer.append(" (");
        TableIteration tableIteration = new TableIteration();
        // The key is written first so its columns lead the table definition, and it shares the
        // TableIteration with the fields so their positions continue after the key's.
        primaryKey.appendDatabaseDefinition(buffer, tableIteration, primaryKey.getDatabaseFieldCount() > 1 || !explicitPrimaryKey, container, schema, true);
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            // Synthetic fields and fields stored in an association table get no column in this
            // table, so no definition is written for them; the same filter recurs in every
            // statement builder below so that column lists agree.
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
                field.appendDatabaseDefinition(buffer, tableIteration, primaryKey.getDatabaseFieldCount() > 1 || !explicitPrimaryKey, container, schema, false);
        }

        // The composite-key clause is added only when the key has more than one database column
        // and the caller asks for it; a two-column key with explicitCompositeKey false leaves the
        // key constraint to whatever the column definitions wrote.
        if(primaryKey.getDatabaseFieldCount() > 1 && explicitCompositeKey)
        {
            buffer.append((new StringBuffer()).append(", ").append(schema.getPrimaryKey()).append(" (").toString());
            // A new iteration starts the name count over, so the key's names are listed as though
            // nothing else had been written before them.
            primaryKey.appendFieldNames(buffer, new TableIteration(), 0, false);
            buffer.append(")");
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Builds "insert into NAME (fields..., key...) VALUES (...)" with the stored fields first and
     * the key columns last, using one iteration for the column list and a fresh one for the VALUES
     * list so both sides are counted from the start. The key's VALUES part always passes true for
     * the last flag while the fields pass the caller's tableNames. Any binder used with this text
     * must bind fields first and key last in the same order.
     */
    public String getPreparedInsertStatement(boolean tableNames)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("insert into ");
        buffer.append(table.getName());
        buffer.append(" (");
        TableIteration tableIteration = new TableIteration();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
                field.appendFieldNames(buffer, tableIteration, 0, false);
        }

        primaryKey.appendFieldNames(buffer, tableIteration, 0, false);
        buffer.append(") VALUES (");
        // Resetting here makes the VALUES half restart its count, so its nth entry lines up with
        // the nth column named before it.
        tableIteration = new TableIteration();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
                field.appendFieldNames(buffer, tableIteration, 1, tableNames);
        }

        primaryKey.appendFieldNames(buffer, tableIteration, 1, true);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Same shape as getPreparedInsertStatement but names the key columns first and also leaves out
     * shared fields. That is the order appendPreparedInsertStatementSetSource binds in: key first,
     * then fields, with shared fields dropped inside the static appendPreparedSet, so the
     * parameter positions line up.
     */
    public String getPreparedInsertStatementPKFirst(boolean tableNames)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("insert into ");
        buffer.append(table.getName());
        buffer.append(" (");
        TableIteration tableIteration = new TableIteration();
        primaryKey.appendFieldNames(buffer, tableIteration, 0, false);
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            // Shared fields are left out of both halves; the static binder returns early for a
            // shared field, so it consumes no parameter position either.
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable() && !field.isShared())
                field.appendFieldNames(buffer, tableIteration, 0, false);
        }

        buffer.append(") VALUES (");
        tableIteration = new TableIteration();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable() && !field.isShared())
                field.appendFieldNames(buffer, tableIteration, 1, tableNames);
        }

        // As in the other insert builder, the key's VALUES part always passes true for the last
        // flag.
        primaryKey.appendFieldNames(buffer, tableIteration, 1, true);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Builds "update NAME set ... where ..." with the field assignments first and the key
     * conditions last, matching appendPreparedUpdateStatementSetSource, which binds every stored
     * field before the key. The where clause uses its own iteration so the key's names are counted
     * from the start.
     */
    public String getPreparedUpdateStatement(boolean tableNames)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ");
        buffer.append(getTable().getName());
        buffer.append(" set ");
        TableIteration tableIteration = new TableIteration();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
                field.appendFieldNames(buffer, tableIteration, 2, false);
        }

        buffer.append(" where ");
        primaryKey.appendFieldNames(buffer, new TableIteration(), 3, false);
        // The check runs after the text is built; a key with no database columns would leave
        // nothing after " where ", so a CompilationException naming the key's context is thrown
        // instead of returning that text.
        if(primaryKey.getDatabaseFieldCount() < 1)
            throw new CompilationException((new StringBuffer()).append("No direct database fields for primary key for ").append(primaryKey.getContext()).toString());
        return buffer.toString();
    }

    public String getPreparedDeleteStatement(boolean tableNames)
        throws CompilationException
    {
        // Plain delete by primary key; the field conditions are not added.
        return getPreparedDeleteStatement(tableNames, false);
    }

    /**
     * Builds "delete from NAME where (...)" with the key conditions. When coming_from_OR is true,
     * every stored field's condition is written first, each followed by " and ", so fields A and B
     * with key ID give "delete from NAME where (<A> and <B> and <ID>)", where each part is
     * whatever appendFieldNames writes in the mode used for all where clauses here.
     */
    public String getPreparedDeleteStatement(boolean tableNames, boolean coming_from_OR)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("delete from ");
        buffer.append(getTable().getName());
        buffer.append(" where (");
            if(coming_from_OR == true)
            {
                Iterator iterator = fields.iterator();
                // The field conditions use one iteration and the key conditions a fresh one, so
                // the key's count restarts after the field conditions.
                TableIteration orTableIteration = new TableIteration();

                   while(iterator.hasNext())
                   {
                        ContainerManagedField field = (ContainerManagedField)iterator.next();
                        if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
                        {
                             field.appendFieldNames(buffer, orTableIteration, 3, false);
                             buffer.append(" and ");
                        }
                    }
            }
        TableIteration tableIteration = new TableIteration();
        primaryKey.appendFieldNames(buffer, tableIteration, 3, tableNames);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Selects the key columns of the row whose one-to-one reference column matches. The field is
     * picked by comparing cmfName with the field's EJB reference home, an underscore and its name:
     * home "OrderHome" and field "customer" match "OrderHome_customer". Only the first match is
     * used; if none matches, nothing is written between the parentheses of the where clause.
     */
    public String getPreparedOneToOneSelectStatement(boolean tableName, String stmtName, String cmfName)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer("select ");
        primaryKey.appendFieldNames(buffer, new TableIteration(), 0, tableName);
        buffer.append(" from ");
        buffer.append(getTable().getName());
        buffer.append(" where (");
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(cmfName.equals((new StringBuffer()).append(field.getEJBReferenceHome()).append("_").append(field.getName()).toString()))
            {
                field.appendFieldNames(buffer, new TableIteration(), 3, tableName);
                break;
            }
        }

        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Short form with no one-to-one fields and no lock request; stmtName is still passed on, so
     * column-type code may be appended when it is non-null.
     */
    public String getPreparedSelectStatement(boolean tableNames, String stmtName)
        throws CompilationException
    {
        return getPreparedSelectStatement(tableNames, stmtName, null, false);
    }

    /**
     * Chooses between two shapes. When the list holds at least one non-lazy unidirectional master
     * field and any of those is marked joined, the whole statement comes from the join builder.
     * Otherwise it selects the stored columns of this table by key. The fields that received
     * columns are gathered in localFields so the column-type code numbers the same columns.
     * allowForUpdate only matters on the join path; here the lock clause depends solely on the
     * data-source type and locking mode.
     */
    public String getPreparedSelectStatement(boolean tableNames, String stmtName, List oneToOneFields, boolean allowForUpdate)
        throws CompilationException
    {
        // Null when the list is null, empty or holds no qualifying field, which the following test
        // checks before asking whether any field is joined.
        List uniDirectionalOneToOneFields = getUniDirectionalOneToOneFields(oneToOneFields);
        if(uniDirectionalOneToOneFields != null && getUniDirectionalOneToOneIsJoined(uniDirectionalOneToOneFields))
            return getPreparedOneToOneJoinSelectStatement(stmtName, uniDirectionalOneToOneFields, allowForUpdate);
        StringBuffer buffer = new StringBuffer();
        buffer.append("select ");
        TableIteration tableIteration = new TableIteration();
        Set localFields = new ArraySet();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
            {
                field.appendFieldNames(buffer, tableIteration, 0, tableNames);
                localFields.add(field);
            }
        }

        // A probe position of 1 is taken to mean no column was written, so "*" keeps the select
        // list from being empty, for example when every field is synthetic.
        if(tableIteration.getNextPos("<dummy>", TableIteration.QUERY) == 1)
             buffer.append("*");
        buffer.append(" from ");
        buffer.append(getTable().getName());
        buffer.append(" where (");
        tableIteration = new TableIteration();
        // The key conditions start from a fresh iteration, independent of how many select columns
        // were written.
        primaryKey.appendFieldNames(buffer, tableIteration, 3, tableNames);
        buffer.append(")");
        try
        {
               // " for update" is added only for an Oracle data source combined with pessimistic
               // locking; every other database and locking mode gets a plain select.
               if(beanCompilation.descriptor.getDataSourceContainer(container).isOracleDatabase() &&
                  beanCompilation.descriptor.getLockingMode() == EntityBeanDescriptor.PESSIMISTIC)
                    buffer.append(" for update");
        }catch(InstantiationException e)
        {
            // When the data-source container cannot be created, the message goes to standard
            // output and the statement is returned without a lock clause rather than failing the
            // compilation.
            System.out.println((new StringBuffer()).append("Caught exception ").append(e.getMessage()).append(" trying to get the datasource type, defaulting to select").toString());
        }

        // With a statement name, the result stops being plain SQL: getDefinedColumnTypes closes a
        // Java string literal with a quote, parenthesis and semicolon and may append column-typing
        // code, so the caller must already have opened that literal. With a null name the SQL text
        // is returned as is.
        if(stmtName!=null)
            getDefinedColumnTypes(buffer, tableNames, stmtName, localFields);

        return buffer.toString();
    }

    /**
     * Scans the list and returns true as soon as a one-to-one field's option reports an outer
     * join; the first such field decides. A null or empty list, or one with no outer-join field,
     * gives false.
     */
    public boolean getUniDirectionalOneToOneIsOuterJoin(List oneToOneFields){
        boolean isOuterJoin = false;

        if(oneToOneFields!=null && oneToOneFields.size() > 0){
            ContainerManagedField cmr = null;
            for(Iterator itor = oneToOneFields.iterator(); itor.hasNext();){
                cmr = (ContainerManagedField)itor.next();
                if(cmr.isOneToOne() && cmr.getOneToOneOption().isOuterJoin()){
                   isOuterJoin = cmr.getOneToOneOption().isOuterJoin();
                   break;
                }
            }
        }

        return isOuterJoin;
    }

    /**
     * Same scan as the outer-join test but for the inner-join option; a null or empty list gives
     * false.
     */
    public boolean getUniDirectionalOneToOneIsInnerJoin(List oneToOneFields){
        boolean isInnerJoin = false;

        if(oneToOneFields !=null  && oneToOneFields.size() > 0){
            ContainerManagedField cmr = null;
            for(Iterator itor = oneToOneFields.iterator(); itor.hasNext();){
                cmr = (ContainerManagedField)itor.next();
                if(cmr.isOneToOne() && cmr.getOneToOneOption().isInnerJoin()){
                   isInnerJoin = cmr.getOneToOneOption().isInnerJoin();
                   break;
                }
            }
        }

        return isInnerJoin;
    }

    /**
     * True when any one-to-one field in the list has its option marked joined; the select builders
     * use this to decide whether to route to the join statement. A null or empty list gives false.
     */
    public boolean getUniDirectionalOneToOneIsJoined(List oneToOneFields){
        boolean isJoined = false;

        if(oneToOneFields != null && oneToOneFields.size() > 0){
            ContainerManagedField cmr = null;
            for(Iterator itor = oneToOneFields.iterator(); itor.hasNext();){
                cmr = (ContainerManagedField)itor.next();
                if(cmr.isOneToOne() && cmr.getOneToOneOption().isJoined()){
                   isJoined = cmr.getOneToOneOption().isJoined();
                   break;
                }
            }
        }

        return isJoined;
    }


    /**
     * Collects the fields that are the master side of a unidirectional relation and are not lazily
     * loaded, keeping list order. It returns null rather than an empty list when none qualify,
     * which is what both select builders test for.
     */
    public List getUniDirectionalOneToOneFields(List oneToOneFields){
        List uniDirectionalFields = null;

        if(oneToOneFields != null && oneToOneFields.size() > 0){
            ContainerManagedField cmr = null;
            for(Iterator itor = oneToOneFields.iterator(); itor.hasNext();){
                cmr = (ContainerManagedField)itor.next();
                if(cmr.isMasterInUniDirectional() && !cmr.isLazyLoading()){
                    if(uniDirectionalFields == null)
                        uniDirectionalFields = new ArrayList();
                    uniDirectionalFields.add(cmr);
                }
            }
        }

        return uniDirectionalFields;
    }

    /**
     * Builds the joined select: the stored columns of this table plus all CMP columns of each peer
     * entity, each aliased by its owning entity's name, then a from clause built as an outer join
     * or an inner join, then the key conditions. The outer test comes first, so a list holding
     * both outer and inner fields is written as an outer join. The lock clause is appended only
     * when allowForUpdate is true, and column-type code when a statement name is given.
     */
    private String getPreparedOneToOneJoinSelectStatement(String stmtName, List oneToOneFields, boolean allowForUpdate)
         throws CompilationException
     {
         StringBuffer buffer = new StringBuffer();
         buffer.append("select ");
         TableIteration tableIteration = new TableIteration();
         Set localFields = new ArraySet();

         appendValueFieldsToQuery(getOneToOneJoinValueFields(oneToOneFields), buffer, tableIteration, localFields);

         if(tableIteration.getNextPos("<dummy>", TableIteration.QUERY) == 1)
              buffer.append("*");
         buffer.append(" from ");

         if(getUniDirectionalOneToOneIsOuterJoin(oneToOneFields)){
                 appendOuterJoinClauses(buffer, oneToOneFields);
                 // The outer-join text ends after its last on-condition, so " where " is needed
                 // before the key conditions; the inner-join text already contains " where ", so
                 // that branch joins the key conditions with " and ".
                 buffer.append(" where ");
         }else    if(getUniDirectionalOneToOneIsInnerJoin(oneToOneFields)){
                 appendInnerJoinClauses(buffer, oneToOneFields);
                 buffer.append(" and ");	
         }

         // The key conditions are always written with table names, because several tables are in
         // scope and their column names could otherwise clash.
         appendOneToOneJoinWhereClause(buffer);

         if(allowForUpdate)
              appendPessimisticLockClause(oneToOneFields, buffer);

         // Column typing also uses table names here, for the same reason as the where clause.
         if(stmtName!=null)
             getDefinedColumnTypes(buffer, true, stmtName, localFields);

         return buffer.toString();
     }

    /**
     * Applies only to Oracle and DB2 data sources. For each one-to-one field whose peer entity
     * uses pessimistic locking, the peer's key column is added as TABLE.COLUMN: the first gets "
     * for update of " before it and later ones ", ". Two pessimistic peers CUSTOMER keyed by ID
     * and ADDRESS keyed by ADDR_ID give " for update of CUSTOMER.ID, ADDRESS.ADDR_ID". With no
     * pessimistic peer nothing is appended.
     */
    private void appendPessimisticLockClause(List oneToOneFields, StringBuffer buffer) {
         try
         {
             DataSourceConnectionContainer connContainer = beanCompilation.descriptor.getDataSourceContainer(container);
             if(connContainer.isOracleDatabase() || connContainer.isDB2Database())
             {
                 StringBuffer updateColumns = new StringBuffer();
                 EntityBeanDescriptor peerDescriptor = null;
                 for(Iterator iterator = oneToOneFields.iterator(); iterator.hasNext();)
                 {
                     // The peer's resolved key context is cast to EntityBeanDescriptor, so this
                     // requires that context to be an entity descriptor; any other kind throws
                     // ClassCastException.
                     peerDescriptor = (EntityBeanDescriptor)getPeerPrimarykeyContext((ContainerManagedField)iterator.next());
                     if(peerDescriptor.getLockingMode() == EntityBeanDescriptor.PESSIMISTIC)
                     {
                         if(updateColumns.length() > 0) updateColumns.append(", ");
                         else
                             updateColumns.append(" for update of ");
                         ContainerManagedField peerField = peerDescriptor.getPrimaryKey();
                         updateColumns.append((new StringBuffer()).append(peerField.getOwner().getTableName()).append(".").toString());
                         updateColumns.append(peerField.getDatabaseName());
                     }
                 }

                 if(updateColumns.length() > 0)
                     buffer.append(updateColumns.toString());
             }
         }
         catch(InstantiationException e)
         {
             // A failure to create the data-source container is printed to standard output and no
             // lock clause is added.
             System.out.println((new StringBuffer()).append("Caught exception ").append(e.getMessage()).append(" trying to get the datasource type, defaulting to select").toString());
         }
     }

    /**
     * Writes the key conditions of this table, qualified with table names, from a fresh iteration;
     * it is shared by the join builder so those conditions are counted independently of the select
     * list.
     */
    private void appendOneToOneJoinWhereClause(StringBuffer buffer)
        throws CompilationException
    {
        TableIteration tableIteration = new TableIteration();
        primaryKey.appendFieldNames(buffer, tableIteration, 3, true);
    }


    /**
     * Starts from this view's fields and, for each one-to-one field in turn, adds every CMP field
     * of that field's peer entity. The loop's update clause does the adding, so it runs after the
     * body has read the next field; a field already present is not added twice because the result
     * is a set.
     */
    private Set getOneToOneJoinValueFields(List oneToOneFields)
    {
        Set valueFields = new ArraySet(fields);
        ContainerManagedField cmrField = null;
        for(Iterator iterator = oneToOneFields.iterator(); iterator.hasNext(); valueFields.addAll(getPeerContainerManagedFields(cmrField)))
            cmrField = (ContainerManagedField)iterator.next();

        return valueFields;
    }

    /**
     * Goes from the relationship's peer key context to that key's entity and returns all of its
     * container-managed fields.
     */
    private Set getPeerContainerManagedFields(ContainerManagedField cmrField)
    {
        return getPeerPrimarykeyContext(cmrField).getPrimaryKey().getEntity().getContainerManagedFields();
    }

    /**
     * Writes this table's name and then one " left outer join PEER ALIAS on LEFT.COLUMN =
     * PEER_OWNER.KEY" per one-to-one field. For ORDERS with a field CUSTOMER_ID pointing at
     * CUSTOMER keyed by ID, the alias is empty and the text is "ORDERS left outer join CUSTOMER
     * on ORDERS.CUSTOMER_ID = CUSTOMER.ID", with two spaces where the alias would go. The tables
     * list records every name and alias used so far, so a later repeat of a table name gets an
     * alias.
     */
    private void appendOuterJoinClauses(StringBuffer buffer, List oneToOneFields) {

        List tables = new ArrayList();
        String aTableName = null;
        PrimaryKeyContext pkCtx = null;
        buffer.append(getTable().getName());
        tables.add(getTable().getName());

        for(int i=0;i < oneToOneFields.size();i++){
           ContainerManagedField cmrField = (ContainerManagedField)oneToOneFields.get(i);
           pkCtx = getPeerPrimarykeyContext(cmrField);
           // A peer table that already appears gets the alias "A" followed by the number of names
           // recorded so far; after only this view's table has been recorded, the alias is "A1". A
           // first-time table gets an empty alias and is recorded under its own name.
           String aPeerAliasName = tables.contains(pkCtx.getTableName()) ? createTableAlias(tables.size()) : "";
           if(aPeerAliasName.equalsIgnoreCase(""))
              tables.add(pkCtx.getTableName());
           else
              tables.add(aPeerAliasName);

           buffer.append((new StringBuffer()).append(" left outer join ").append(pkCtx.getTableName()).append(" ").append(aPeerAliasName).append(" on ").toString());

           ContainerManagedField peerField = pkCtx.getPrimaryKey();

           // When the referencing field's owner table has the same name as the peer table, the
           // left side of the condition is written with the alias so that it refers to the aliased
           // occurrence.
           aTableName  = cmrField.getOwner().getTableName().equalsIgnoreCase(pkCtx.getTableName()) ? aPeerAliasName : cmrField.getOwner().getTableName();
           buffer.append((new StringBuffer()).append(aTableName).append(".").append(cmrField.getDatabaseName()).append(" = ").toString());
           buffer.append((new StringBuffer()).append(peerField.getOwner().getTableName()).append(".").toString());
           buffer.append(peerField.getDatabaseName());
        }
    }

    /**
     * Returns "A" followed by the given number, for example 1 gives "A1".
     */
    private String createTableAlias(int anIndex) {
        return new String((new StringBuffer()).append("A").append(anIndex++).toString());
    }


    /**
     * Writes this table's name and, per one-to-one field, " , PEER where OWNER.COLUMN =
     * PEER_OWNER.KEY". With a single field on ORDERS pointing at CUSTOMER keyed by ID this gives
     * "ORDERS , CUSTOMER where ORDERS.CUSTOMER_ID = CUSTOMER.ID", after which the caller appends "
     * and " and the key conditions.
     */
    private void appendInnerJoinClauses(StringBuffer buffer, List oneToOneFields)
    {
        buffer.append(getTable().getName());
        PrimaryKeyContext pkCtx = null;

        for(Iterator iterator = oneToOneFields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField cmrField = (ContainerManagedField)iterator.next();
            pkCtx = getPeerPrimarykeyContext(cmrField);
            buffer.append((new StringBuffer()).append(" , ").append(pkCtx.getTableName()).append(" where ").toString());
            ContainerManagedField peerField = pkCtx.getPrimaryKey();
            buffer.append((new StringBuffer()).append(cmrField.getOwner().getTableName()).append(".").append(cmrField.getDatabaseName()).append(" = ").toString());
            buffer.append((new StringBuffer()).append(peerField.getOwner().getTableName()).append(".").toString());
            buffer.append(peerField.getDatabaseName());
        }
    }


    /**
     * The peer's key context is always taken from the second role of the relationship, resolved
     * from its role source; every join, lock and value-field helper uses this same path, so they
     * all agree on which entity is the peer.
     */
    private PrimaryKeyContext getPeerPrimarykeyContext(ContainerManagedField cmrField)
    {
        return cmrField.getPeer().getEJBRelationship().getSecondRole().getRoleSource().getResolved();
    }

    /**
     * Applies the usual filter of no synthetic and no association-table fields, writes each
     * remaining field with its entity-name alias, and records it in localFields so the column-type
     * code covers exactly the selected columns.
     */
    private void appendValueFieldsToQuery(Set cmpFields, StringBuffer buffer, TableIteration tableIteration, Set localFields)
        throws CompilationException
    {
        for(Iterator iterator = cmpFields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
            {
                appendFieldWithColumnAlias(field, buffer, tableIteration);
                localFields.add(field);
            }
        }

    }

    /**
     * Sets the field's column alias to its entity's name only for the duration of this one append
     * and clears it again afterwards, so later statements that use the same field object see no
     * alias.
     */
    private void appendFieldWithColumnAlias(ContainerManagedField field, StringBuffer buffer, TableIteration tableIteration)
        throws CompilationException
    {
        EntityBeanDescriptor descriptor = field.getEntity();
        field.setDatabaseColumnAlias(descriptor.getName());
        field.appendFieldNames(buffer, tableIteration, 0, true);
        field.setDatabaseColumnAlias(null);
    }

    /**
     * Builds the select used to load a relationship's target beans in one query. The select list
     * comes from createSelectClause; the from and where parts use a join through this view's table
     * when it serves as an association table, otherwise a direct lookup on it. Under pessimistic
     * locking of this bean, Oracle gets " FOR UPDATE" and DB2 " FOR UPDATE WITH RS". The result
     * always ends with a closing quote, parenthesis and semicolon, so it must be placed inside an
     * already opened Java string literal.
     */
    public String getCMREagerLoadSelectStatement(boolean tableNames, String stmtName, String targetBeanName, ContainerManagedField targetKeyField)
        throws CompilationException
    {
        // Although named targetTable, this holds this view's own table name; it is passed on as
        // the association table when a join is used.
        String targetTable = getTable().getName();

        EntityBeanDescriptor targetDescriptor = getDescriptorForBean(targetBeanName);
        StringBuffer buffer = new StringBuffer();

        createSelectClause(buffer, targetDescriptor, targetKeyField, tableNames);

         if(isAssociationTableUsed())
              completeQueryWithJoin(buffer, targetDescriptor, targetTable, targetKeyField);
         else
             completeQueryWithoutJoin(buffer, targetDescriptor, targetTable, tableNames);

         try
         {
             if(beanCompilation.descriptor.getLockingMode() == EntityBeanDescriptor.PESSIMISTIC)
             {
                 DataSourceConnectionContainer connContainer = beanCompilation.descriptor.getDataSourceContainer(container);
                 if(connContainer.isOracleDatabase())
                     buffer.append(" FOR UPDATE");
                 else
                     if(connContainer.isDB2Database())
                         buffer.append(" FOR UPDATE WITH RS");
             }
         }
         catch(InstantiationException e)
         {
             // When the data-source container cannot be created, the message is printed and the
             // query is closed without a lock clause.
             System.out.println((new StringBuffer()).append("Caught exception ").append(e.getMessage()).append(" trying to get the datasource type, defaulting to select").toString());
         }
        buffer.append("\");\n");
        return buffer.toString();
    }

    /**
     * Writes "select ", then the key columns that identify each target row, then every stored CMP
     * column of the target entity. When an association table is in use, the key comes from
     * targetKeyField, qualified with the table name of the ORMapping, and table names are forced
     * on. Otherwise a non-synthetic targetKeyField is written either through this table's name
     * container, when the association-table preference is set, or as the target entity's own
     * primary key.
     */
    private void createSelectClause(StringBuffer buffer, EntityBeanDescriptor targetDescriptor, ContainerManagedField targetKeyField, boolean tableNames)
        throws CompilationException
    {
        TableIteration tableIteration = new TableIteration();
        buffer.append("select ");

        if(isAssociationTableUsed() && targetKeyField != null)
        {
            // Table names are forced on because the join lists two tables in its from clause.
            tableNames = true;
            if(!isAssociationTableUsedInEnvironment() && !isAssociationTableUsedForManyToMany())
                targetDescriptor.getPrimaryKey().appendFieldNames(buffer, tableIteration, 0, tableNames);
            else
            {
                // The cast holds because isAssociationTableUsed only returns true when the table's
                // name container is an ORMapping.
                ORMapping mapping = (ORMapping)table.getTableNameContainer();
                String aTableName = mapping != null ? mapping.getTableName() : null;
                targetKeyField.appendFieldNames(buffer, tableIteration, 0, tableNames, null, aTableName);
            }
        } else
        if(targetKeyField != null && !targetKeyField.isSynthetic())
            if(isAssociationTableUsedInEnvironment())
            {
                TableNameContainer aContainer = table.getTableNameContainer();
                String aTableName = aContainer != null ? aContainer.getTableName() : null;
                targetKeyField.appendFieldNames(buffer, tableIteration, 0, tableNames, null, aTableName);
            } else
            {
                targetDescriptor.getPrimaryKey().appendFieldNames(buffer, tableIteration, 0, tableNames);
            }
        // An empty iterator stands in when no target descriptor is known, so only the key columns,
        // or " * " if nothing at all was written, make up the select list.
        Iterator iterator = (new ArrayList()).iterator();
        if(targetDescriptor != null)
            iterator = targetDescriptor.getContainerManagedFields().iterator();
        while(iterator.hasNext())
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
                field.appendFieldNames(buffer, tableIteration, 0, tableNames);
        }
        // A probe position of 1 is taken to mean nothing was written, so " * " fills the select
        // list.
        if(tableIteration.getNextPos("<dummy>", TableIteration.QUERY) == 1)
            buffer.append(" * ");
    }

    /**
     * Finishes with " from TABLE where (" and the key conditions on this table. A composite key
     * writes one parenthesised condition per key property: keys A and B on T give "(T.A =
     * ?)and(T.B = ?) )". A single key gives "T.ID =? )" with table names on, or "ID =? )" without.
     */
    private void completeQueryWithoutJoin(StringBuffer buffer, EntityBeanDescriptor targetDescriptor, String targetTable, boolean tableNames)
    {
        buffer.append(" from ");
        buffer.append(targetTable);
        buffer.append(" where (");
         if(primaryKey.hasCompositePrimaryKeys())
         {
             StringBuffer aBuffer = new StringBuffer();
             // The composite key's columns come from the property fields of its EJB reference
             // field, and each is written in list order, so parameters must be bound in that
             // order.
             completeWhereClauseWithoutJoin(targetTable, primaryKey.getEJBReferenceField().getPropertyFields().toArray(), aBuffer);
             buffer.append(aBuffer.toString());
             buffer.append(" )");
         } else
         {
             if(tableNames)
                buffer.append((new StringBuffer()).append(targetTable).append(".").toString());
             buffer.append((new StringBuffer()).append(primaryKey.getDatabaseName()).append(" =? )").toString());
         }
    }

    /**
     * Joins the association table with the target table. For a single-column target key on ASSOC
     * pointing at TARGET keyed by ID, with this bean's key OWNER_ID, the text is " from ASSOC,
     * TARGET where (ASSOC.TARGET_ID =TARGET.ID) and (ASSOC.OWNER_ID =? )". A composite target key
     * pairs each key column with the target key column at the same index, and a composite owner
     * key adds one "=?" condition per column.
     */
    private void completeQueryWithJoin(StringBuffer buffer, EntityBeanDescriptor targetDescriptor, String associationTable, ContainerManagedField targetKeyField)
        {
        String targetTable = targetDescriptor.getTableName();
        buffer.append(" from ");
        buffer.append((new StringBuffer()).append(associationTable).append(", ").append(targetTable).toString());
        buffer.append(" where ");
             if(targetKeyField.hasCompositePrimaryKeys())
             {
                 StringBuffer aJoinBuffer = new StringBuffer();
                 completeWhereClauseWithJoin(associationTable, targetTable, targetKeyField.getEJBReferenceField().getPropertyFields().toArray(), targetDescriptor.getPrimaryKey().getPropertyFields().toArray(), aJoinBuffer);
                 buffer.append(aJoinBuffer.toString());
                 if(primaryKey.hasCompositePrimaryKeys())
                 {
                     StringBuffer aBuffer = new StringBuffer();
                     aBuffer.append(" and ");
                     completeWhereClauseWithoutJoin(associationTable, primaryKey.getEJBReferenceField().getPropertyFields().toArray(), aBuffer);
                     buffer.append(aBuffer.toString());
                 } else
                 {
                     buffer.append((new StringBuffer()).append(" and (").append(associationTable).append(".").append(primaryKey.getDatabaseName()).append(" =? )").toString());
                 }
             } else
                 {
                     // The "and" appended between conditions needs no surrounding spaces because
                     // every condition is wrapped in its own parentheses, so ")and(" is still read
                     // as separate tokens.
                     buffer.append("(");
             buffer.append((new StringBuffer()).append(associationTable).append(".").append(targetKeyField.getDatabaseName()).append(" =").toString());
             buffer.append((new StringBuffer()).append(targetTable).append(".").append(targetDescriptor.getPrimaryKey().getDatabaseName()).append(")").toString());
            if( primaryKey != null && primaryKey.hasCompositePrimaryKeys())
            {
                Object targetPrimaryKey[] = primaryKey.getEJBReferenceField().getPropertyFields().toArray();
                for(int i = 0; i < targetPrimaryKey.length; i++)
                {
                    buffer.append("and");
                    buffer.append((new StringBuffer()).append("(").append(associationTable).append(".").append(((ContainerManagedField)targetPrimaryKey[i]).getDatabaseName()).append(" =? )").toString());
                }

            } else
            {
                buffer.append((new StringBuffer()).append(" and (").append(associationTable).append(".").append(primaryKey.getDatabaseName()).append(" =? )").toString());
            }
        }
    }

    /**
     * Writes one "(TABLE.COLUMN = ?)" per key column with "and" between them; columns A and B on T
     * give "(T.A = ?)and(T.B = ?)". An empty array writes nothing.
     */
    private void completeWhereClauseWithoutJoin(String targetTable, Object targetPrimaryKey[], StringBuffer aBuffer)
    {
        for(int i = 0; i < targetPrimaryKey.length; i++)
        {
            if(i > 0)
                aBuffer.append("and");
            aBuffer.append((new StringBuffer()).append("(").append(targetTable).append(".").append(((ContainerManagedField)targetPrimaryKey[i]).getDatabaseName()).append(" = ?)").toString());
        }

    }

    /**
     * Pairs the arrays by index, so both must list their columns in the same order; a target array
     * shorter than the key array throws ArrayIndexOutOfBoundsException. Key columns X and Y
     * against target columns ID1 and ID2 give "(ASSOC.X =TARGET.ID1)and(ASSOC.Y =TARGET.ID2)".
     */
    private void completeWhereClauseWithJoin(String associationTable, String targetTable, Object targetKeyField[], Object targetPrimaryKey[], StringBuffer aJoinBuffer)
    {
        for(int i = 0; i < targetKeyField.length; i++)
        {
            if(i > 0)
                aJoinBuffer.append("and");
            aJoinBuffer.append((new StringBuffer()).append("(").append(associationTable).append(".").append(((ContainerManagedField)targetKeyField[i]).getDatabaseName()).append(" =").toString());
            aJoinBuffer.append((new StringBuffer()).append(targetTable).append(".").append(((ContainerManagedField)targetPrimaryKey[i]).getDatabaseName()).append(")").toString());
        }

    }

    /**
     * True only when the table's name container is an ORMapping and either its OR field is
     * many-to-many or the global association-table preference is set; for any other kind of
     * container it is false even when that preference is on.
     */
    private boolean isAssociationTableUsed()
    {
        boolean joinRequired = false;
        if(table.getTableNameContainer() instanceof ORMapping)
        {
            ORMapping mapping = (ORMapping)table.getTableNameContainer();
            joinRequired = mapping.getORField().isManyToMany() || isAssociationTableUsedInEnvironment();
        }
        return joinRequired;
    }

    private boolean isAssociationTableUsedInEnvironment()
    {
        // Reads one static flag on ORMapping, so the answer is the same for every view.
        return ORMapping.ASSOC_TABLES_USER_PREF;
    }

    /**
     * Same test as isAssociationTableUsed without the global preference: only a many-to-many OR
     * field counts.
     */
    private boolean isAssociationTableUsedForManyToMany()
    {
        boolean joinRequired = false;
        if(table.getTableNameContainer() instanceof ORMapping)
        {
            ORMapping mapping = (ORMapping)table.getTableNameContainer();
            joinRequired = mapping.getORField().isManyToMany();
        }
        return joinRequired;
    }

    /**
     * Looks the bean up by name in the shared compilation and returns its descriptor; the cast
     * requires that bean to be an entity bean compilation.
     */
    private EntityBeanDescriptor getDescriptorForBean(String ejbName)
        throws CompilationException
    {
        return ((EntityBeanCompilation)beanCompilation.compilation.getCompilation(ejbName)).descriptor;
    }

    /**
     * Short form with no statement name, no one-to-one fields and no lock request, so the result
     * is plain SQL text.
     */
    public String getPreparedSelectStatementOld(boolean tableNames)
        throws CompilationException
    {
        return getPreparedSelectStatementOld(tableNames, null, null, false);
    }

    /**
     * Follows getPreparedSelectStatement's choice of join or plain select, but on the plain path
     * it never adds a lock clause or column-type code, so it returns bare SQL; only the join path,
     * given a statement name, appends the generated column-typing text.
     */
    public String getPreparedSelectStatementOld(boolean tableNames, String stmtName, List oneToOneFields, boolean allowForUpdate)
        throws CompilationException
    {
        List uniDirectionalOneToOneFields = getUniDirectionalOneToOneFields(oneToOneFields);
        if(uniDirectionalOneToOneFields != null && getUniDirectionalOneToOneIsJoined(uniDirectionalOneToOneFields))
            return getPreparedOneToOneJoinSelectStatement(stmtName, uniDirectionalOneToOneFields, allowForUpdate);
        StringBuffer buffer = new StringBuffer();
        buffer.append("select ");
        TableIteration tableIteration = new TableIteration();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
                field.appendFieldNames(buffer, tableIteration, 0, tableNames);
        }

        if(tableIteration.getNextPos("<dummy>", TableIteration.QUERY) == 1)
            buffer.append("*");
        buffer.append((new StringBuffer()).append(" from ").append(getTable().getName()).append(" where (").toString());
        tableIteration = new TableIteration();
        primaryKey.appendFieldNames(buffer, tableIteration, 3, tableNames);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Emits Java source that binds the update statement's parameters: one binding per stored field
     * in set order, then the key, matching getPreparedUpdateStatement's set-then-where layout.
     * When bitIteratorVariable is given, the TableIteration numbers parameters with that runtime
     * variable, each binding is wrapped in a test of the field's dirty bit, and the bit is cleared
     * once the field is bound. The field's index in the set, counted over all fields, is the bit
     * index.
     */
    public String appendPreparedUpdateStatementSetSource(EJBContainer container, ByteString buffer, boolean home, String statementName, String objectName, String wrapperName, String contextName, 
            boolean storeNonRelativeFields, boolean tableNames, String dirtyVariable, String bitIteratorVariable)
        throws CompilationException
    {
        // With an iteration variable, the static binder writes "var++" as the parameter index, so
        // skipping a clean field at runtime does not leave a gap in the parameter numbers.
        TableIteration tableIteration = new TableIteration(bitIteratorVariable);
        Iterator iterator = fields.iterator();
        int currentIndex = -1;
        while(iterator.hasNext()) 
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            // The index advances before any field is skipped, so the bit numbers follow each
            // field's position in the set and not the count of bound fields.
            currentIndex++;
            // Synthetic fields are skipped unless their declared type is exactly Collection or
            // Set; the Class objects for those two are loaded once and kept in static fields.
            if(field.isSynthetic() && field.getType() != (collectionClass == null ? (collectionClass = loadClass("java.util.Collection")) : collectionClass) && field.getType() != (setClass == null ? (setClass = loadClass("java.util.Set")) : setClass))
                continue;
            if(bitIteratorVariable != null)
            {
                // For dirtyVariable "dirty" and index 3 this writes "if((dirty.get(3)) == true)"
                // followed by an opening brace and "dirty.clear(3);"; the brace is closed after
                // the binding.
                buffer.append((new StringBuffer()).append("if((").append(dirtyVariable).append(".get(").append(currentIndex).append(")) == true)\n").append("{\n").append(dirtyVariable).append(".clear(").append(currentIndex).append(");\n").toString());
            }            
            appendPreparedSet(buffer, home, statementName, field.getType(), tableIteration, (new StringBuffer()).append(objectName).append(field.getName()).toString(), field, contextName, storeNonRelativeFields);            
            if(bitIteratorVariable != null)
            {
                buffer.append("}\n");
            }            
        }
         if(bitIteratorVariable != null)
        {
            // The key bindings are written inside a generated block that runs only when the
            // iteration variable differs from 1; the brace opened here is closed after the key
            // bindings.
            buffer.append((new StringBuffer()).append("if(").append(bitIteratorVariable).append(" != 1)\n").append("{\n").toString());
        }        
        // A key stored as several properties or fields binds each of them from objectName plus its
        // name. A single key whose name starts with "<" is read from wrapperName. Any other single
        // key is read from objectName plus its name, so objectName "bean." and key "id" give
        // "bean.id".
        if(primaryKey.getPersistenceType() == ContainerManagedField.PROPERTIES || primaryKey.getPersistenceType() == ContainerManagedField.FIELDS) 
        {
            for(iterator = primaryKey.getPropertyFields().iterator(); iterator.hasNext();)
            {
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                appendPreparedSet(buffer, home, statementName, field.getType(), tableIteration, (new StringBuffer()).append(objectName).append(field.getName()).toString(), field, contextName, storeNonRelativeFields);
            }

        } else
        if(primaryKey.getName().startsWith("<"))
            appendPreparedSet(buffer, home, statementName, primaryKey.getType(), tableIteration, wrapperName, primaryKey, contextName, storeNonRelativeFields);
        else
            appendPreparedSet(buffer, home, statementName, primaryKey.getType(), tableIteration, (new StringBuffer()).append(objectName).append(primaryKey.getName()).toString(), primaryKey, contextName, storeNonRelativeFields);
        if(bitIteratorVariable != null)
        {
            buffer.append("}\n");
        }        
        return buffer.toString();
    }

    /**
     * Emits Java source that binds the insert statement's parameters: the key first, then each
     * stored field in set order, which is the layout of getPreparedInsertStatementPKFirst. Shared
     * fields are dropped inside the static binder, which is why that builder leaves them out of
     * its column list too.
     */
    public String appendPreparedInsertStatementSetSource(EJBContainer container, ByteString buffer, boolean home, String statementName, String objectName, String wrapperName, String contextName,
            boolean storeNonRelativeFields,
            boolean tableNames, String dirtyVariable, String bitIteratorVariable)
        throws CompilationException
    {
        TableIteration tableIteration = new TableIteration(bitIteratorVariable);
        Iterator iterator = null;
        // The key is bound the same three ways as in the update binder: by each of its property
        // fields, from wrapperName when its name starts with "<", or from objectName plus its
        // name.
        if(primaryKey.getPersistenceType() == ContainerManagedField.PROPERTIES || primaryKey.getPersistenceType() == ContainerManagedField.FIELDS)
        {
            for(iterator = primaryKey.getPropertyFields().iterator(); iterator.hasNext();)
            {
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                appendPreparedSet(buffer, home, statementName, field.getType(), tableIteration, (new StringBuffer()).append(objectName).append(field.getName()).toString(), field, contextName, storeNonRelativeFields);
            }

        } else
        if(primaryKey.getName().startsWith("<"))
            appendPreparedSet(buffer, home, statementName, primaryKey.getType(), tableIteration, wrapperName, primaryKey, contextName, storeNonRelativeFields);
        else
            appendPreparedSet(buffer, home, statementName, primaryKey.getType(), tableIteration, (new StringBuffer()).append(objectName).append(primaryKey.getName()).toString(), primaryKey, contextName, storeNonRelativeFields);

        if(bitIteratorVariable != null)
        {
            buffer.append((new StringBuffer()).append("if(").append(bitIteratorVariable).append(" != 1)\n").append("{\n").toString());
        }         
        if(bitIteratorVariable != null)
        {
            buffer.append("}\n");
        }        
        // The index counts every field in the set, including skipped ones, so it matches the
        // dirty-bit numbering used by the update binder.
        iterator = fields.iterator();        
        int currentIndex = -1;        
        new ByteString();
        while(iterator.hasNext())
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            currentIndex++;

            // A field is bound when it is not synthetic, or is synthetic but declared exactly as
            // Collection or Set, and in either case is not stored in an association table.
            if((!field.isSynthetic() || field.getType() == (collectionClass == null ? (collectionClass = loadClass("java.util.Collection")) : collectionClass) || field.getType() == (setClass == null ? (setClass = loadClass("java.util.Set")) : setClass))
                   && !field.isPersistedToAssociationTable())
            {
                // When the descriptor synchronizes at ejbPostCreate, the generated code clears the
                // field's dirty bit for every field bound here, before any dirty test.
                if(beanCompilation.descriptor.getDataSynchronizationOption().isSynchronizedAtEjbPostCreate())
                {
                  buffer.append((new StringBuffer()).append(dirtyVariable).append(".clear(").append(currentIndex).append(");\n").toString());
                }
                // With an iteration variable, the binding is guarded by the field's dirty bit and
                // the bit is cleared inside the guard, as in the update binder.
                if(bitIteratorVariable != null)
                {
                    buffer.append((new StringBuffer()).append("if((").append(dirtyVariable).append(".get(").append(currentIndex).append(")) == true)\n").append("{\n").toString());
                    buffer.append((new StringBuffer()).append(dirtyVariable).append(".clear(").append(currentIndex).append(");\n").toString());
                }                
                appendPreparedSet(buffer, home, statementName, field.getType(), tableIteration, (new StringBuffer()).append(objectName).append(field.getName()).toString(), field, contextName, storeNonRelativeFields);
                if(bitIteratorVariable != null)
                {
                    buffer.append("}\n");
                }                
            } 
        }
        return buffer.toString();
    }

    /**
     * Binding without column-type definition; all arguments are passed through unchanged.
     */
    public void appendPreparedSet(ByteString buffer, boolean home, String statementName, Class propertyType, TableIteration iteration, String variableName, 
                                  ContainerManagedField field, String entityContextName, boolean storeNonRelativeFields)
        throws CompilationException
    {
        appendPreparedSet(buffer, home, statementName, propertyType, iteration, variableName, field, entityContextName, storeNonRelativeFields, false );
    }


    /**
     * Emits the Java statements that bind one field's value, choosing by how the field is
     * persisted: a persistence manager writes the value itself, OR-mapped collections and maps get
     * wrapper code, simple columns go to the static binder, and composite or reference fields
     * recurse into their parts. storeNonRelativeFields false suppresses every kind except the
     * OR-mapped collections and maps, which are always written. The generated code expects
     * variables named connection and the given statement name to be in scope.
     */
    public void appendPreparedSet(ByteString buffer, boolean home, String statementName, Class propertyType, TableIteration iteration, String variableName, 
                                  ContainerManagedField field, String entityContextName, boolean storeNonRelativeFields, boolean defineColumnType)
        throws CompilationException
    {
        // A variable expression holding a space is rejected unless it starts with "(", which lets
        // the cast-of-null expressions built for the composite cases through.
        if(variableName.indexOf(' ') >= 0 && !variableName.startsWith("("))
        {
            if((new File("..\\emd-ejb.jar")).exists()) (new Throwable()).printStackTrace();
            throw new CompilationException((new StringBuffer()).append("Variable contained illegal space for field '").append(field.getName()).append("': '").append(variableName).append("'").toString());
        }
        
        // A field with its own persistence manager is bound by a call on that manager, held in a
        // static variable of the generated home class. Every column the manager reports reserves a
        // position, and only the first position is passed on: with columns A and B, A's position
        // is passed and B's is merely taken. With no column map, firstPos stays -1 and the
        // generated call passes -1.
        if(field.getPersistenceManager() != null)
        {
            if(!storeNonRelativeFields)
                return;
            String varName = beanCompilation.getFieldPersistenceManagerReference(field.getCompoundName());
            Map names = field.getPersistenceManager().getColumns();
            int firstPos = -1;
            if(names != null)
            {
                for(Iterator iterator = names.keySet().iterator(); iterator.hasNext();)
                    if(firstPos < 0)
                        firstPos = iteration.getNextPos(iterator.next().toString(), TableIteration.COLUMN);
                    else
                        iteration.getNextPos(iterator.next().toString(), TableIteration.COLUMN);

            }
            // A primitive value is passed unchanged only when the manager's class has a public
            // set(PreparedStatement, int, type) method whose return type is assignable to the
            // field's type; otherwise it is boxed, with boolean mapped to Boolean.TRUE or
            // Boolean.FALSE and the other primitives wrapped by their box constructors.
            if(field.getType().isPrimitive())
            {
                Class type = field.getType();
                boolean hasPrimitiveGetter = false;
                try
                {
                    // getMethod finds public methods only; when none matches, the
                    // NoSuchMethodException is swallowed and the boxing branches below are used.
                    Method method = field.getPersistenceManager().getClass().getMethod("set", new Class[] {
                        (preparedStatementClass == null ? preparedStatementClass = loadClass("java.sql.PreparedStatement") : preparedStatementClass), Integer.TYPE, field.getType()
                    });
                    if(type.isAssignableFrom(method.getReturnType()))
                        hasPrimitiveGetter = true;
                }
                catch(NoSuchMethodException e) { }
                if(hasPrimitiveGetter)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", ").append(variableName).append(");\n").toString());
                } else
                if(type == Boolean.TYPE)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", ").append(variableName).append(" ? Boolean.TRUE : Boolean.FALSE);\n").toString());
                } else
                if(type == Byte.TYPE)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", new Byte(").append(variableName).append("));\n").toString());
                } else
                if(type == Short.TYPE)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", new Short(").append(variableName).append("));\n").toString());
                } else
                if(type == Character.TYPE)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", new Character(").append(variableName).append("));\n").toString());
                } else
                if(type == Integer.TYPE)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", new Integer(").append(variableName).append("));\n").toString());
                } else
                if(type == Float.TYPE)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", new Float(").append(variableName).append("));\n").toString());
                } else
                if(type == Long.TYPE)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", new Long(").append(variableName).append("));\n").toString());
                } else
                if(type == Double.TYPE)
                {
                    buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", new Double(").append(variableName).append("));\n").toString());
                } else
                {
                    throw new InternalError((new StringBuffer()).append("Unsupported type: ").append(type).toString());
                }
            } else
            {
                // A reference type is passed to the manager as is.
                buffer.append((new StringBuffer()).append(beanCompilation.home.getName()).append(".").append(varName).append(".set(").append(statementName).append(", ").append(firstPos).append(", ").append(variableName).append(");\n").toString());
            }
            return;
        }
        
        switch(field.getPersistenceType()) 
        {
        // OR-mapped set: if the value is not an ORSet yet, the generated code builds the mapping's
        // wrapper on the entity context, deletes the rows the wrapper currently has, and copies
        // the old elements in; a null old value leaves the wrapper empty. It then persists only
        // when the set reports itself dirty, so an unchanged set costs no writes.
        case 7:
            buffer.append((new StringBuffer()).append("if(!(").append(variableName).append(" instanceof ORSet))\n").append("{\n").append("java.util.Collection oldSet = ").append(variableName).append(";\n").append(variableName).append(" = new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getORMapping().getWrapperName()).append(")").append(variableName).append(").deleteEntries(connection);\n").append("if(oldSet != null) ").append(variableName).append(".addAll(oldSet);\n").append("}\n").toString());
            buffer.append((new StringBuffer()).append("if(((ORSet)").append(variableName).append(").isDirty()) ((ORSet)").append(variableName).append(").persist(connection);\n").toString());
            break;

        // Same replace-then-persist pattern for an OR-mapped collection, using ORCollection for
        // the instance test and the dirty check.
        case 8:
            buffer.append((new StringBuffer()).append("if(!(").append(variableName).append(" instanceof ORCollection))\n").append("{\n").append("java.util.Collection oldCollection = ").append(variableName).append(";\n").append(variableName).append(" = new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getORMapping().getWrapperName()).append(")").append(variableName).append(").deleteEntries(connection);\n").append("if(oldCollection != null) ").append(variableName).append(".addAll(oldCollection);\n").append("}\n").toString());
            buffer.append((new StringBuffer()).append("if(((ORCollection)").append(variableName).append(").isDirty()) ((ORCollection)").append(variableName).append(").persist(connection);\n").toString());
            break;

        // OR-mapped list-like fields need a non-blank entity context name, or an InternalError is
        // thrown. The declared type is matched exactly: an array, Vector, List or Collection each
        // has its own form, and any other declared type writes nothing.
        case 5:
            if(entityContextName == null || entityContextName.trim().length() < 1)
                throw new InternalError("entityContextName was null");
            if(field.getType().isArray())
            {
                // Arrays carry no dirty state, so each store rebuilds the list: delete existing
                // entries, clear, add the array's elements when it is not null, and persist.
                buffer.append((new StringBuffer()).append("{\n").append(field.getORMapping().getWrapperName()).append(" __theList = new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append(");\n").append("__theList.deleteEntries(connection);\n").append("__theList.clear();\n").append("if(").append(variableName).append(" != null) __theList.addAll(java.util.Arrays.asList(").append(variableName).append("));\n").append("__theList.persist(connection);\n").append("}\n").append("\n").toString());
            } else
            if(field.getType() == (vectorClass == null ? (vectorClass = loadClass("java.util.Vector")) : vectorClass))
            {
                // A Vector is wrapped in an ORVector around the mapping's wrapper, so the delete
                // call and the dirty test go through its list field.
                buffer.append((new StringBuffer()).append("if(!(").append(variableName).append(" instanceof ORVector))\n").append("{\n").append("java.util.Vector oldVector = ").append(variableName).append(";\n").append(variableName).append(" = new ORVector(new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append("));\n").append("((").append(field.getORMapping().getWrapperName()).append(")((ORVector)").append(variableName).append(").list).deleteEntries(connection);\n").append("if(oldVector != null) ").append(variableName).append(".addAll(oldVector);\n").append("}\n").toString());
                buffer.append((new StringBuffer()).append("if(((ORVector)").append(variableName).append(").list.isDirty()) ((ORVector)").append(variableName).append(").list.persist(connection);\n").toString());
            } else
            if((listClass == null ? listClass = loadClass("java.util.List") : listClass) == field.getType())
            {
                buffer.append((new StringBuffer()).append("if(!(").append(variableName).append(" instanceof ORList))\n").append("{\n").append("java.util.Collection oldList = ").append(variableName).append(";\n").append(variableName).append(" = new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getORMapping().getWrapperName()).append(")").append(variableName).append(").deleteEntries(connection);\n").append("if(oldList != null) ").append(variableName).append(".addAll(oldList);\n").append("}\n").toString());
                buffer.append((new StringBuffer()).append("if(((ORList)").append(variableName).append(").isDirty()) ((ORList)").append(variableName).append(").persist(connection);\n").toString());
            } else
            if((collectionClass == null ? collectionClass = loadClass("java.util.Collection") : collectionClass) == field.getType())
            {
                buffer.append((new StringBuffer()).append("if(!(").append(variableName).append(" instanceof ORCollection))\n").append("{\n").append("java.util.Collection oldCollection = ").append(variableName).append(";\n").append(variableName).append(" = new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getORMapping().getWrapperName()).append(")").append(variableName).append(").deleteEntries(connection);\n").append("if(oldCollection != null) ").append(variableName).append(".addAll(oldCollection);\n").append("}\n").toString());
                buffer.append((new StringBuffer()).append("if(((ORCollection)").append(variableName).append(").isDirty()) ((ORCollection)").append(variableName).append(").persist(connection);\n").toString());
            }
            break;

        // OR-mapped map fields need a non-blank entity context name. Because the declared type is
        // compared with ==, a field declared as Properties takes the Properties branch, not the
        // Hashtable one, even though Properties extends Hashtable; a field declared as any other
        // map type throws a CompilationException.
        case 6:
            if(entityContextName == null || entityContextName.trim().length() < 1)
                throw new InternalError("entityContextName was null");
            if(field.getType() == (hashtableClass == null ? hashtableClass = loadClass("java.util.Hashtable") : hashtableClass))
            {
                // Hashtable fields are wrapped in ORHashtable around the mapping's wrapper and
                // reach it through its map field for deletion, copying and the dirty test.
                buffer.append((new StringBuffer()).append("if(!(").append(variableName).append(" instanceof ORHashtable))\n").append("{\n").append("java.util.Hashtable oldHashtable = ").append(variableName).append(";\n").append(variableName).append(" = new ORHashtable(new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append("));\n").append("((").append(field.getORMapping().getWrapperName()).append(")((ORHashtable)").append(variableName).append(").map).deleteEntries(connection);\n").append("if(oldHashtable != null) ").append(variableName).append(".putAll(oldHashtable);\n").append("}\n").toString());
                buffer.append((new StringBuffer()).append("if(((ORHashtable)").append(variableName).append(").map.isDirty()) ((ORHashtable)").append(variableName).append(").map.persist(connection);\n").toString());
            } else
            if(field.getType() == (propertiesClass == null ? propertiesClass = loadClass("java.util.Properties") : propertiesClass))
            {
                buffer.append((new StringBuffer()).append("if(!(").append(variableName).append(" instanceof ORProperties))\n").append("{\n").append("java.util.Properties oldProperties = ").append(variableName).append(";\n").append(variableName).append(" = new ORProperties(new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append("));\n").append("((").append(field.getORMapping().getWrapperName()).append(")((ORProperties)").append(variableName).append(").map).deleteEntries(connection);\n").append("if(oldProperties != null) ").append(variableName).append(".putAll(oldProperties);\n").append("}\n").toString());
                buffer.append((new StringBuffer()).append("if(((ORProperties)").append(variableName).append(").map.isDirty()) ((ORProperties)").append(variableName).append(").map.persist(connection);\n").toString());
            } else
            if(field.getType() == (mapClass == null ? mapClass = loadClass("java.util.Map") : mapClass))
            {
                buffer.append((new StringBuffer()).append("if(!(").append(variableName).append(" instanceof ORMap))\n").append("{\n").append("java.util.Map oldMap = ").append(variableName).append(";\n").append(variableName).append(" = new ").append(field.getORMapping().getWrapperName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getORMapping().getWrapperName()).append(")").append(variableName).append(").deleteEntries(connection);\n").append("if(oldMap != null) ").append(variableName).append(".putAll(oldMap);\n").append("}\n").toString());
                buffer.append((new StringBuffer()).append("if(((ORMap)").append(variableName).append(").isDirty()) ((ORMap)").append(variableName).append(").persist(connection);\n").toString());
            } else
            {
                throw new CompilationException((new StringBuffer()).append("Bad map-mapping type: ").append(field.getType()).toString());
            }
            break;

         // A plain column is handed to the static binder under the field's database name, which
         // decides the JDBC setter from propertyType.
         case 1:
             if(!storeNonRelativeFields)
                return;
              appendPreparedSet(buffer, home, statementName, propertyType, iteration, variableName, field.getDatabaseName(), field);
             break;

         // Composite value read through getters. The generated block tests the value for null: the
         // null branch binds a typed null for each property, the other branch binds each property
         // through its read method. Both branches must use the same parameter positions, so the
         // position and used names are saved before the first branch and restored before the
         // second; starting at 4 with two properties, each branch binds 4 and 5.
         case 2:
           {
           if(!storeNonRelativeFields)
                return;
              buffer.append("{\n");
              buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null)\n").append("{\n").toString());
              int lastPos = iteration.getCurrentPos();
              List lastFields = iteration.getUsedNames();
              Iterator iterator = field.getPropertyFields().iterator();
              do
              {
                  if(!iterator.hasNext())
                     break;
                  ContainerManagedField propertyField = (ContainerManagedField)iterator.next();
                   try
                  {
                      // Each property type is mapped through getNonPrimitiveName and loaded with
                      // that type's own class loader, so the generated null literal is cast to the
                      // loaded class; a class that cannot be loaded becomes a
                      // CompilationException.
                      Class nonNativeType = Class.forName(ClassUtils.getNonPrimitiveName(propertyField.getType().getName()), true, propertyField.getType().getClassLoader());
                      appendPreparedSet(buffer, home, statementName, nonNativeType, iteration, (new StringBuffer()).append("((").append(ClassUtils.getSourceNotation(nonNativeType, 0)).append(")null)").toString(), propertyField, entityContextName, true);
                  }
                  catch(ClassNotFoundException e)
                  {
                      throw new CompilationException((new StringBuffer()).append("Internal error, class not found: ").append(e.getMessage()).toString());
                  }
                  } while(true);
               buffer.append("}\nelse\n{\n");
               iteration.setCurrentPos(lastPos, lastFields);
               iterator = field.getPropertyFields().iterator();
             do
            {
                if(!iterator.hasNext())
                    break;
                 ContainerManagedField propertyField = (ContainerManagedField)iterator.next();
                   // The else branch reads each property through its getter: variable
                   // "bean.address" and a property read by getStreet give
                   // "bean.address.getStreet()".
                   appendPreparedSet(buffer, home, statementName, propertyField.getType(), iteration, (new StringBuffer()).append(variableName).append(".").append(propertyField.getPropertyDescriptor().getReadMethod().getName()).append("()").toString(), propertyField, entityContextName, true);
            } while(true);
             buffer.append("}\n");
            buffer.append("}\n");
            break;
           }

         // Same null and non-null branches as the getter case, but the non-null branch reads each
         // part as a direct field, "variable.name"; positions are again restored between the
         // branches so both bind the same parameters.
         case 3:
           {
           if(!storeNonRelativeFields)
                return;
              buffer.append("{\n");
              buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null)\n").append("{\n").toString());
              int lastPos = iteration.getCurrentPos();
              List lastFields = iteration.getUsedNames();
              Iterator iterator = field.getPropertyFields().iterator();
              do
              {
                  if(!iterator.hasNext())
                     break;
                  ContainerManagedField propertyField = (ContainerManagedField)iterator.next();
                   try
                  {
                      Class nonNativeType = Class.forName(ClassUtils.getNonPrimitiveName(propertyField.getType().getName()), true, propertyField.getType().getClassLoader());
                      appendPreparedSet(buffer, home, statementName, nonNativeType, iteration, (new StringBuffer()).append("((").append(ClassUtils.getSourceNotation(nonNativeType, 0)).append(")null)").toString(), propertyField, entityContextName, true);
                  }
                  catch(ClassNotFoundException e)
                  {
                      throw new CompilationException((new StringBuffer()).append("Internal error, class not found: ").append(e.getMessage()).toString());
                  }
                  } while(true);
               iteration.setCurrentPos(lastPos, lastFields);
               buffer.append("}\nelse\n{\n");
               iterator = field.getPropertyFields().iterator();
             do
            {
                if(!iterator.hasNext())
                    break;
                 ContainerManagedField propertyField = (ContainerManagedField)iterator.next();
                   appendPreparedSet(buffer, home, statementName, propertyField.getType(), iteration, (new StringBuffer()).append(variableName).append(".").append(propertyField.getFieldDescriptor().getName()).toString(), propertyField, entityContextName, true);
            } while(true);
             buffer.append("}\n");
            buffer.append("}\n");
            break;
           }

        // Entity reference: binds the referenced bean's primary key in place of the reference.
        // Association-table references bind nothing here. The generated code declares a key
        // variable with a unique name, sets it to the key class's default value when the reference
        // is null and otherwise to the converted result of getPrimaryKey, then binds that variable
        // through the reference's key field. The target descriptor is found through the container
        // given by setEnvironment.
        case 4:
            if(!storeNonRelativeFields)
                return;
            if(field.isPersistedToAssociationTable())
                return;
            buffer.append("try\n{\n");
            EntityBeanDescriptor descriptor = (EntityBeanDescriptor)container.getBeanByLocation(field.getEJBReferenceHome());
            Class primaryKeyClass = descriptor.getRuntimePrimaryKeyClass();
            String primaryKeyVar = (new StringBuffer()).append("primaryKey").append(ClassCompilation.getNextID()).toString();
            boolean hasRemoteException = false;
            // Only non-local reference types are inspected: if their getPrimaryKey declares
            // RemoteException, the generated call is wrapped so that exception is rethrown as an
            // SQLException. A type with no getPrimaryKey method is rejected as an invalid entity
            // reference.
            if(!(ejbLocalObjectClass == null ? ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject") : ejbLocalObjectClass).isAssignableFrom(field.getType()))
                try
                {
                    Method method = field.getType().getMethod("getPrimaryKey", ClassUtils.CLASS_NOARGS);
                    if(method != null && ClassUtils.containsType(method.getExceptionTypes(), remoteExceptionClass == null ? remoteExceptionClass = loadClass("java.rmi.RemoteException") : remoteExceptionClass))
                        hasRemoteException = true;
                }
                catch(NoSuchMethodException e)
                {
                    throw new CompilationException((new StringBuffer()).append("Invalid entity reference type: ").append(field.getType().getName()).toString());
                }
            buffer.append((new StringBuffer()).append(ClassUtils.getSourceNotation(primaryKeyClass, 0)).append(" ").append(primaryKeyVar).append(";\n").toString());
            String remoteExceptionVariable = null;
            if(hasRemoteException)
            {
                remoteExceptionVariable = (new StringBuffer()).append("__pkre").append(ClassCompilation.getNextID()).toString();
                buffer.append("try\n{\n");
            }
            // With key class int, a null reference assigns the key class's default value and a
            // non-null one the converted getPrimaryKey result, so a null reference still binds a
            // value.
            buffer.append((new StringBuffer()).append(primaryKeyVar).append(" = ").append(variableName).append(" == null ? ").append(ClassUtils.getDefaultValue(primaryKeyClass)).append(" : ").toString());
            buffer.append(ClassUtils.getConvertSource((new StringBuffer()).append("((").append(descriptor.getRuntimePrimaryKeyClassName()).append(")").append(variableName).append(".getPrimaryKey())").toString(), primaryKeyClass, primaryKeyClass));
            buffer.append(";\n");
            if(hasRemoteException)
                buffer.append((new StringBuffer()).append("}\ncatch(java.rmi.RemoteException ").append(remoteExceptionVariable).append(")\n").append("{\n").append("throw new java.sql.SQLException(").append(remoteExceptionVariable).append(".toString());\n").append("}\n").toString());
            appendPreparedSet(buffer, home, statementName, primaryKeyClass, iteration, primaryKeyVar, field.getEJBReferenceField(), entityContextName, true);
            buffer.append("}\nfinally\n{\n}\n");
            break;

        // This persistence type writes nothing; any value not handled above throws a
        // CompilationException naming it.
        case -1: 
            break;

        default:
            throw new CompilationException((new StringBuffer()).append("Unknown persistence-type: ").append(field.getPersistenceType()).toString());
        }
    }

    /**
     * Writes one JDBC setter call for a single column. Shared fields, and names the iteration
     * already reports as used, are skipped so a column is bound once. The parameter index is
     * either "var++" on the runtime iteration variable or the next numbered position. Types are
     * matched by identity, so a subclass not listed here falls through to
     * EntityEJBObject.storeObject. For statement "ps", position 3 and an int "bean.count" the
     * output is "ps.setInt(3, bean.count);".
     */
    private static void appendPreparedSet(ByteString buffer, boolean home, String statementName, Class propertyType, TableIteration tableIteration, String variableName, 
            String fieldName, ContainerManagedField field)
    {
        if(field.isShared() || tableIteration.contains(fieldName, 1))
            return;
        String fieldID = tableIteration.getIterationVariable() != null ? (new StringBuffer()).append(tableIteration.getIterationVariable()).append("++").toString() : String.valueOf(tableIteration.getNextPos(fieldName, TableIteration.COLUMN));
        
        // An EntityContext value is never bound as a column.
        if(propertyType == (entityContextClass == null ? entityContextClass = loadClass("javax.ejb.EntityContext") : entityContextClass))
            return;
        if(propertyType == Integer.TYPE)
            buffer.append((new StringBuffer()).append(statementName).append(".setInt(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == Character.TYPE)
            buffer.append((new StringBuffer()).append("com.dorbevel.server.ejb.EJBUtils.setChar(").append(statementName).append(", ").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == Short.TYPE)
            buffer.append((new StringBuffer()).append(statementName).append(".setShort(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == Long.TYPE)
            buffer.append((new StringBuffer()).append(statementName).append(".setLong(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == Float.TYPE)
            buffer.append((new StringBuffer()).append(statementName).append(".setFloat(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == Double.TYPE)
            buffer.append((new StringBuffer()).append(statementName).append(".setDouble(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == Byte.TYPE)
            buffer.append((new StringBuffer()).append(statementName).append(".setByte(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == Boolean.TYPE)
            buffer.append((new StringBuffer()).append(statementName).append(".setBoolean(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == (stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass))
        {
            // Nullable types emit a setNull line followed by a line that starts with "else", so
            // together they form one if/else in the generated code; the CLOB helper's output also
            // starts with "else" for the same reason.
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.VARCHAR);\n").toString());
            // A String whose column type is CLOB, matched without regard to case, is bound through
            // a temporary CLOB; every other String uses setString.
            if((field.getColumnType()!= null)&&(field.getColumnType().equalsIgnoreCase("CLOB")))
                appendGetClob(buffer, statementName, fieldID, variableName, field.getLobVariableName());
            else
                buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setString(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        } else
        if(propertyType == (dateClass == null ? dateClass = loadClass("java.util.Date") : dateClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.TIMESTAMP);\n").toString());
            // java.util.Date values are converted to a Timestamp built from getTime, so the time
            // of day is kept.
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setTimestamp(").append(fieldID).append(", new java.sql.Timestamp(").append(variableName).append(".getTime()));\n").toString());
        } else
        if(propertyType == (internetAddressClass == null ? internetAddressClass = loadClass("javax.mail.internet.InternetAddress") : internetAddressClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.VARCHAR);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setString(").append(fieldID).append(", ").append(variableName).append(".getAddress());\n").toString());
        } else
        if(propertyType == (timestampClass == null ? timestampClass = loadClass("java.sql.Timestamp") : timestampClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.TIMESTAMP);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setTimestamp(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        } else
        if(propertyType == (timeClass == null ? timeClass = loadClass("java.sql.Time") : timeClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.TIME);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setTime(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        } else
        if(propertyType == (sqlDateClass == null ? sqlDateClass = loadClass("java.sql.Date") : sqlDateClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.DATE);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setDate(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        } else
        if(propertyType == (localeClass == null ? localeClass = loadClass("java.util.Locale") : localeClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.VARCHAR);\n").toString());
            // A Locale is stored as the string produced by ObjectUtils.toString.
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setString(").append(fieldID).append(", com.dorbevel.util.ObjectUtils.toString(").append(variableName).append("));\n").toString());
        } else
        if(propertyType == (bigDecimalClass == null ? bigDecimalClass = loadClass("java.math.BigDecimal") : bigDecimalClass))
            buffer.append((new StringBuffer()).append(statementName).append(".setBigDecimal(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == (blobClass == null ? blobClass = loadClass("java.sql.Blob") : blobClass))
            buffer.append((new StringBuffer()).append(statementName).append(".setBlob(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == (clobClass == null ? clobClass = loadClass("java.sql.Clob") : clobClass))
            buffer.append((new StringBuffer()).append(statementName).append(".setClob(").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        else
        if(propertyType == (bigIntegerClass == null ? bigIntegerClass = loadClass("java.math.BigInteger") : bigIntegerClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.VARCHAR);\n").toString());
            // BigInteger values are stored as their decimal string through setString.
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setString(").append(fieldID).append(", ").append(variableName).append(".toString());\n").toString());
        } else
        if(propertyType == (integerClass == null ? integerClass = loadClass("java.lang.Integer") : integerClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.BIGINT);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setInt(").append(fieldID).append(", ").append(variableName).append(".intValue());\n").toString());
        } else
        if(propertyType == (characterClass == null ? characterClass = loadClass("java.lang.Character") : characterClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.CHAR);\n").toString());
            buffer.append((new StringBuffer()).append("else com.dorbevel.server.ejb.EJBUtils.setChar(").append(statementName).append(", ").append(fieldID).append(", ").append(variableName).append(" == null ? (char)0 : ").append(variableName).append(".charValue());\n").toString());
        } else
        if(propertyType == (shortClass == null ? shortClass = loadClass("java.lang.Short") : shortClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.INTEGER);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setShort(").append(fieldID).append(", ").append(variableName).append(".shortValue());\n").toString());
        } else
        if(propertyType == (longClass == null ? longClass = loadClass("java.lang.Long") : longClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.BIGINT);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setLong(").append(fieldID).append(", ").append(variableName).append(".longValue());\n").toString());
        } else
        if(propertyType == (floatClass == null ? floatClass = loadClass("java.lang.Float") : floatClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.FLOAT);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setFloat(").append(fieldID).append(", ").append(variableName).append(".floatValue());\n").toString());
        } else
        if(propertyType == (doubleClass == null ? doubleClass = loadClass("java.lang.Double") : doubleClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.DOUBLE);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setDouble(").append(fieldID).append(", ").append(variableName).append(".doubleValue());\n").toString());
        } else
        if(propertyType == (byteClass == null ? byteClass = loadClass("java.lang.Byte") : byteClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.SMALLINT);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setByte(").append(fieldID).append(", ").append(variableName).append(".byteValue());\n").toString());
        } else
        if(propertyType == (booleanClass == null ? booleanClass = loadClass("java.lang.Boolean") : booleanClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.BIT);\n").toString());
            buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setBoolean(").append(fieldID).append(", ").append(variableName).append(".booleanValue());\n").toString());
        } else
        if(propertyType == (byteArrayClass == null ? byteArrayClass = loadClass("[B") : byteArrayClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.LONGVARBINARY);\n").toString());
            
            // A byte array with a BLOB column type goes through a temporary BLOB; otherwise it is
            // streamed with its own length as the byte count.
            if((field.getColumnType()!= null)&&(field.getColumnType().equalsIgnoreCase("BLOB")))
                appendGetBlob(buffer, statementName, fieldID, variableName, field.getLobVariableName());
            else
                buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setBinaryStream(").append(fieldID).append(", new java.io.ByteArrayInputStream(").append(variableName).append("), ").append(variableName).append(".length);\n").toString());
        } else
        if(propertyType == (charArrayClass == null ? charArrayClass = loadClass("[C") : charArrayClass))
        {
            buffer.append((new StringBuffer()).append("if(").append(variableName).append(" == null) ").append(statementName).append(".setNull(").append(fieldID).append(", java.sql.Types.LONGVARCHAR);\n").toString());

           // A char array with a CLOB column type is first turned into a String with
           // String.copyValueOf; otherwise it is streamed through a CharArrayReader with the array
           // length.
           if((field.getColumnType()!= null)&&(field.getColumnType().equalsIgnoreCase("CLOB")))
                appendGetClob(buffer, statementName, fieldID, (new StringBuffer()).append("String.copyValueOf(").append(variableName).append(")").toString(), field.getLobVariableName());
            else
            {
                buffer.append((new StringBuffer()).append("else ").append(statementName).append(".setCharacterStream(").append(fieldID).append(", new java.io.CharArrayReader(").append(variableName).append("), ").append(variableName).append(".length);\n").toString());
            }
        } else
        {
            // Any type not matched above is handed to EntityEJBObject.storeObject with the same
            // statement, index and value.
            buffer.append((new StringBuffer()).append("EntityEJBObject.storeObject(").append(statementName).append(", ").append(fieldID).append(", ").append(variableName).append(");\n").toString());
        }
    }
    
    /**
     * The generated code needs a variable named connection that can be cast to
     * com.dorbevel.server.ejb.DataSourceConnection, and a declared variable named by lobVarName.
     * The temporary BLOB lasts for the session, and putBytes writes from offset 1 because LOB
     * offsets are 1-based.
     */
    private static void appendGetBlob(ByteString buffer, String statementName, String fieldID, String objectVarName, String lobVarName)
    {
        // Oracle specific: the value is bound through a temporary BLOB
            buffer.append((new StringBuffer()).append("else { \n// jdoe: ORACLE specific !!\n// I am assuming that the first getOracleJDBCConnection on a DataSourceConnection *may be* expensive \n// but the subsequent ones are dirty cheap, so no need to store this oracle connection\n").append(lobVarName).append(" = oracle.sql.BLOB.createTemporary(((com.dorbevel.server.ejb.DataSourceConnection) connection).getConnection(), false, oracle.sql.BLOB.DURATION_SESSION);\n").append(lobVarName).append(".putBytes(1, ").append(objectVarName).append(");\n").append(statementName).append(".setBlob(").append(fieldID).append(", ").append(lobVarName).append(");\n").append("}\n").toString());
    }

    /**
     * Emits the CLOB form of the LOB binding: inside the else branch it creates a session-duration
     * temporary CLOB from the unwrapped connection, writes the string at offset 1, and binds it.
     * The generated code needs the connection variable and a declared variable named by
     * lobVarName.
     */
    private static void appendGetClob(ByteString buffer, String statementName, String fieldID, String objectVarName, String lobVarName)
    {
        // Oracle specific: the value is bound through a temporary CLOB
            buffer.append((new StringBuffer()).append("else { \n// jdoe: ORACLE specific !!\n// I am assuming that the first getOracleJDBCConnection on a DataSourceConnection *may be* expensive \n// but the subsequent ones are dirty cheap, so no need to store this oracle connection\n").append(lobVarName).append(" = oracle.sql.CLOB.createTemporary(((com.dorbevel.server.ejb.DataSourceConnection) connection).getConnection(), false, oracle.sql.CLOB.DURATION_SESSION);\n").append(lobVarName).append(".putString(1, ").append(objectVarName).append(");\n").append(statementName).append(".setClob(").append(fieldID).append(", ").append(lobVarName).append(");\n").append("}\n").toString());
    }

    /**
     * The current key, including any replacement made through setPrimaryKey.
     */
    public ContainerManagedField getPrimaryKey()
    {
        return primaryKey;
    }

    /**
     * Counts database columns for the stored fields, skipping synthetic and association-table
     * fields as the statement builders do, and adds the key's columns when asked. A two-column key
     * plus one single-column field and one synthetic field gives 3 with includeKey and 1 without.
     */
    public int getFieldCount(boolean includeKey)
    {
        int count = 0;
        if(includeKey)
            count += primaryKey.getDatabaseFieldCount();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(!field.isSynthetic() && !field.isPersistedToAssociationTable())
                count += field.getDatabaseFieldCount();
        }

        return count;
    }

    /**
     * Linear search by the bean-side field name, matched exactly and case-sensitively; the first
     * match wins, the key is not searched, and null comes back when nothing matches.
     */
    public ContainerManagedField getField(String name)
    {
        if(fields != null)
        {
            Iterator iterator = fields.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                if(field.getName().equals(name))
                    return field;
            } while(true);
        }
        return null;
    }

    /**
     * Flattens a field into the leaf fields that carry columns: persistence types 2 and 3 recurse
     * into their property fields, 4 and 9 recurse into their EJB reference field, and every other
     * type adds the field itself.
     */
    private void addField(ContainerManagedField field, ArraySet allfields)
    {
        switch(field.getPersistenceType())
        {
        case -1: 
        case 5:
        case 6:
        case 7:
        case 8:
            allfields.add(field);
            break;

        case 2:
        case 3:
            for(Iterator iterator2 = field.getPropertyFields().iterator(); iterator2.hasNext();)
            {
                ContainerManagedField innerField = (ContainerManagedField)iterator2.next();
                addField(innerField, allfields);
            }

            break;

        case 4:
        case 9:
            addField(field.getEJBReferenceField(), allfields);
            break;

        default:
            allfields.add(field);
            break;
        }
    }

    /**
     * Finds the leaf field for a database column name, ignoring case. The leaf list is built once
     * from the key and then from every field, synthetic ones included, unlike the statement
     * builders; key columns come first, so a name used by both resolves to the key. The count and
     * debug output only feed diagnostics, which are off because debug is fixed to false.
     */
    public ContainerManagedField getColumn(String name)
    {
        boolean debug = false;
        int count = 0;
        if(allfields == null)
        {
            allfields = new ArraySet();
            if(debug)
                System.out.println("");
            if(primaryKey != null)
            {
                addField(primaryKey, allfields);
                count = primaryKey.getDatabaseFieldCount();
            }
            ContainerManagedField field;
            for(Iterator iterator = fields.iterator(); iterator.hasNext(); addField(field, allfields))
            {
                field = (ContainerManagedField)iterator.next();
                count += field.getDatabaseFieldCount();
            }

            if(debug)
                System.out.println((new StringBuffer()).append("Total: ").append(count).append(" found: ").append(allfields.size()).toString());
        }
        // Each lookup is a linear scan over the cached leaves; null means no leaf has that
        // database name.
        for(Iterator iter = allfields.iterator(); iter.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iter.next();
            if(debug)
                System.out.println((new StringBuffer()).append(name).append("=?=").append(field.getDatabaseName()).toString());
            if(field.getDatabaseName().equalsIgnoreCase(name))
                return field;
        }

        return null;
    }
    
    /**
     * Returns the column fields of a composite or reference field. A nested composite or reference
     * field is spliced in as its own column fields. Any other type gives an empty Vector.
     */
    public Vector flattenCMPFields(ContainerManagedField field)
    {
        Vector v = new Vector();
        if(field.getPersistenceType() == ContainerManagedField.PROPERTIES || field.getPersistenceType() == ContainerManagedField.FIELDS)
        {
            for(Iterator iterator = field.getPropertyFields().iterator(); iterator.hasNext();)
            {
                ContainerManagedField internalField = (ContainerManagedField)iterator.next();
                if(internalField.getPersistenceType() == ContainerManagedField.PROPERTIES || internalField.getPersistenceType() == ContainerManagedField.FIELDS || 
                   internalField.getPersistenceType() == ContainerManagedField.ENTITY_REFERENCE)
                {
                    // Nested composites and references are spliced in depth-first, keeping
                    // declaration order, which is the order getDefinedColumnTypes uses to number
                    // columns.
                    v.addAll(flattenCMPFields(internalField));
                }else
                {
                    v.add(internalField);
                }
            }
        }
        else
            if(field.getPersistenceType() == ContainerManagedField.ENTITY_REFERENCE)
            {
            ContainerManagedField ejbRefField = field.getEJBReferenceField();
            v.add(ejbRefField);
            }
        return v;
    }
   
    /**
     * Closes the SQL string literal of the generated statement and, when DEFINE_COLUMN_TYPE is on,
     * emits Oracle column-type definitions guarded by the statement's Cached flag and wrapped in a
     * try block. Columns are numbered from 1 upward in set order, with composite and reference
     * fields expanded into their leaf columns. Fields with a name that matches the VARCHAR, CHAR,
     * NVARCHAR or NCHAR type and a known length use defineColumnTypeChars with that length.
     */
    public void getDefinedColumnTypes(StringBuffer buffer, boolean tableNames, String stmtName, Set fields)
           throws CompilationException
    {
        // With the flag off, only the closing quote, parenthesis and semicolon are written, so the
        // result has the same ending either way.
        if(!DEFINE_COLUMN_TYPE)
        {
            buffer.append("\");\n");
            return;
        }
        new TableIteration();
        int loop = 1;
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
              // Before the first column is numbered, the literal is closed and a guarded block is
              // opened that sets a fetch size of 5 on the statement cast to OracleStatement.
              if(loop == 1)
             {
                 buffer.append("\");\n");
                buffer.append((new StringBuffer()).append("if(!").append(stmtName).append("Cached.get()){\n").toString());
                buffer.append("\ttry\n\t{\n");
                buffer.append((new StringBuffer()).append("((oracle.jdbc.OracleStatement)").append(stmtName).append(").setFetchSize(5);").toString());
             }
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            Vector v = null;
            if(field.getPersistenceType() == ContainerManagedField.PROPERTIES || field.getPersistenceType() == ContainerManagedField.FIELDS ||  field.getPersistenceType() == ContainerManagedField.ENTITY_REFERENCE)
            {
                // Composite and reference fields are expanded through flattenCMPFields; every
                // other field is treated as a single column.
                v = flattenCMPFields(field);
            }
            try
            {
                if(v == null)
                {
                    String dbType = field.getDefinedType();
                     if(dbType!=null && (dbType.equalsIgnoreCase("Types.VARCHAR") || dbType.equalsIgnoreCase("Types.CHAR") ||
                        dbType.equalsIgnoreCase("Types.NVARCHAR") || dbType.equalsIgnoreCase("Types.NCHAR")))
                     {
                        // A column whose declared column type is CHAR is defined as Types.CHAR
                        // even when its defined type is VARCHAR or one of the national variants.
                        if("CHAR".equalsIgnoreCase(field.getColumnType()))
                           dbType = "Types.CHAR";

                         if(field.getColumnLength()!=-1)
                         {
                            // A name of 40 characters with Types.VARCHAR at column 1 gives
                            // "defineColumnTypeChars(1, Types.VARCHAR, 40);", while a length of -1
                            // falls back to defineColumnType without a length.
                            buffer.append((new StringBuffer()).append("((oracle.jdbc.OracleStatement)").append(stmtName).append(").defineColumnTypeChars(").append(loop).append(", ").append(dbType).toString());
                            buffer.append((new StringBuffer()).append(", ").append(field.getColumnLength()).toString());
                         }
                        else
                            buffer.append((new StringBuffer()).append("((oracle.jdbc.OracleStatement)").append(stmtName).append(").defineColumnType(").append(loop).append(", ").append(dbType).toString());
                    }
                     else
                         buffer.append((new StringBuffer()).append("((oracle.jdbc.OracleStatement)").append(stmtName).append(").defineColumnType(").append(loop).append(", ").append(dbType).toString());

                    buffer.append(");\n");
                    // The counter advances once per column written, so a composite expanding to
                    // three columns uses three consecutive numbers.
                    loop++;
                }
                else
                {
                    Enumeration e = v.elements();
                    while(e.hasMoreElements()) {    
                        ContainerManagedField internalField = (ContainerManagedField)e.nextElement();
                        String dbType = internalField.getDefinedType();

                        if(dbType!= null && (dbType.equalsIgnoreCase("Types.VARCHAR") || dbType.equalsIgnoreCase("Types.CHAR") ||
                            dbType.equalsIgnoreCase("Types.NVARCHAR") || dbType.equalsIgnoreCase("Types.NCHAR")))
                        {
                            if("CHAR".equalsIgnoreCase(internalField.getColumnType()))
                                dbType = "Types.CHAR";

                            if(internalField.getColumnLength()!=-1)
                            {
                                buffer.append((new StringBuffer()).append("((oracle.jdbc.OracleStatement)").append(stmtName).append(").defineColumnTypeChars(").append(loop).append(", ").append(dbType).toString());
                                buffer.append((new StringBuffer()).append(", ").append(internalField.getColumnLength()).toString());
                            }
                            else
                                buffer.append((new StringBuffer()).append("((oracle.jdbc.OracleStatement)").append(stmtName).append(").defineColumnType(").append(loop).append(", ").append(dbType).toString());
                        }
                        else
                            buffer.append((new StringBuffer()).append("((oracle.jdbc.OracleStatement)").append(stmtName).append(").defineColumnType(").append(loop).append(", ").append(dbType).toString());

                            buffer.append(");\n");
                            loop++;
                    }
                }
            }
            catch(NullPointerException exc) {
                 // A NullPointerException while reading one field's type data is printed to
                 // standard error and the remaining fields are still processed.
                 System.err.println((new StringBuffer()).append("Field ").append(field.getDatabaseName()).append(" ").append(field.getColumnType()).append(":").append(field.getType()).append(" Does not exist").toString());
            }
        }
                
        // Because the counter can only move past 1 when the set has fields, this amounts to a
        // non-empty field set; an empty set only closes the literal.
        if((loop!=1)||(fields.size()!=0))
        {
            // The generated ClassCastException handler is empty, so a statement that is not an
            // OracleStatement simply skips column typing; SQL errors are printed along with the
            // Cached flag's value.
            buffer.append("}catch(java.lang.ClassCastException cle){\n");
            buffer.append((new StringBuffer()).append("}catch(java.sql.SQLException sqle) { System.err.println(\"Warning: \" + sqle + \" Flag=\" + ").append(stmtName).append("Cached.get()); sqle.printStackTrace();}\n").toString());
            buffer.append((new StringBuffer()).append("} // end if(!").append(stmtName).append("Cached){\n").toString());
        } else {
            buffer.append("\");\n");
        }
   }
      
    private Table table;
    private ContainerManagedField primaryKey;
    private Set fields;
    /**
     * Leaf fields of the key and all fields, built lazily by getColumn and never rebuilt
     * afterwards.
     */
    private ArraySet allfields;
    private EntityBeanCompilation beanCompilation;
    private boolean explicitPrimaryKey;
    private EJBContainer container;
    private DatabaseSchema schema;
    /**
     * Read once when the class is initialised from the DefineColumnType system property,
     * case-insensitively; any value other than "true", or no property, turns column typing off.
     */
    public static final boolean DEFINE_COLUMN_TYPE = System.getProperty("DefineColumnType", "false").equalsIgnoreCase("true");
    /**
     * Class objects used in the type comparisons, each loaded on first use by the inline null
     * checks and shared by all instances.
     */
    static Class collectionClass;
    static Class setClass;
    static Class preparedStatementClass;
    static Class vectorClass;
    static Class listClass;
    static Class hashtableClass;
    static Class propertiesClass;
    static Class mapClass;
    static Class ejbLocalObjectClass;
    static Class remoteExceptionClass;
    static Class entityContextClass;
    static Class stringClass;
    static Class dateClass;
    static Class internetAddressClass;
    static Class timestampClass;
    static Class timeClass;
    static Class sqlDateClass;
    static Class localeClass;
    static Class bigDecimalClass;
    static Class blobClass;
    static Class clobClass;
    static Class bigIntegerClass;
    static Class integerClass;
    static Class characterClass;
    static Class shortClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class byteClass;
    static Class booleanClass;
    static Class byteArrayClass;
    static Class charArrayClass;

    /**
     * Class.forName resolves through this class's own loader; a missing class becomes a
     * NoClassDefFoundError. Since the binder's comparisons load classes in order, a value type
     * that reaches the InternetAddress test needs the javax.mail classes to be present.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException x1)
        {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

}
