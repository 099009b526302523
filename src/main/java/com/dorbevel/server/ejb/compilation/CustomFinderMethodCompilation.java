/*
 * Generates the Java source of a custom finder method for a container-managed entity home, plus
 * two helper methods that run its SQL. createSQLQuery, which addEJBInvocation calls first, builds
 * two statement texts from the finder's query. That query is either a finder-specific query or SQL
 * taken from the bean's EJBQL descriptor. One text selects only primary-key columns; the other
 * selects the primary key plus the table's other stored columns, with optional hints, DISTINCT and
 * a locking clause. addEJBInvocation then appends the finder body to the inherited source buffer:
 * a lazy-loading flag, an optional finder-cache lookup, connection handling, a call to one helper,
 * row-to-wrapper conversion and error handling. addSupportingMethods emits the helpers
 * getOnlyPKSet_N and getAllColumnsSet_N from the statement texts and column type lists that
 * createSQLQuery left in fields, with N taken from uniqueIdx.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.server.ejb.deployment.PrimaryKeyContext;
import com.dorbevel.server.http.JSPPageCompilation;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;
import com.dorbevel.util.ClassUtils;
import com.sun.ejb.sqlgen.SQLGenerator;
import com.sun.enterprise.deployment.EjbCMPEntityDescriptor;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The finder class wraps the user-defined finders.
 */
public class CustomFinderMethodCompilation extends BeanMethodCompilation
{
  /**
   * Home compilation this finder belongs to; its descriptor, bean compilation and data-source
   * settings decide most branches of the generated code.
   */
  protected EntityHomeCompilation compilation;
  /**
   * Finder descriptor that supplies the query, lazy-loading setting, cache timeout, prefetch size
   * and partial flag, and that receives the generated SQL and any EJBQL query descriptor.
   */
  protected FinderMethod finder;
  protected EntityBeanDescriptor bean;
  /**
   * Integer indexes into the method's parameter list, in the order the helpers bind them; entry i
   * makes the helper bind argument<index>.
   */
  protected List preparedArgs = new ArrayList();
  /**
   * Statement text for the lazy path, with primary-key columns only. It begins with an opening
   * double quote and has no closing one, because it is emitted straight into generated Java string
   * expressions; the helpers append the closing quote when they assign sqlStatement.
   */
  protected String preparedStatementOnlyPK;
  /**
   * All-columns counterpart of preparedStatementOnlyPK, used when the finder loads bean state from
   * the same rows.
   */
  protected String preparedStatementAllColumns;
  /**
   * Column type definitions for the primary key only, produced for the generated variable
   * statement and passed with the short statement to getCustomStatement.
   */
  protected String definedColumnTypesShort;
  /**
   * Column type definitions for the primary key followed by the table's fields, passed with the
   * all-columns statement.
   */
  protected String definedColumnTypesLong;
  protected PersistenceManagerCompilation persistenceManager;
  /**
   * Suffix from getNextID appended to the generated helper method names, so this finder's helpers
   * get their own names.
   */
  private int uniqueIdx = getNextID();

  private boolean instr = false;

  public CustomFinderMethodCompilation( PersistenceManagerCompilation persistenceManager,
                                        EntityHomeCompilation compilation,
                                        EntityBeanDescriptor descriptor,
                                        Method method,
                                        FinderMethod finder,
                                        boolean local) throws CompilationException
  {
    super( compilation, descriptor, method, true, true, null, local);

    this.persistenceManager = persistenceManager;
    this.compilation = compilation;
    this.bean = descriptor;
    this.finder = finder;
    this.synced = false;
  }

  public FinderMethod getFinder()
  {
    return finder;
  }

  public static boolean enableEJBQL()
  {
    return true;
  }

  /**
   * Returns Java source for a boolean expression, not a value: "true" when the bean has exclusive
   * write access, otherwise "transaction != null" if the method can run in a transaction, else
   * "false".
   */
  public String getInTransactionOrExlusiveBoolean()
  {
    if (compilation.beanCompilation.descriptor.hasExclusiveWriteAccess())
      return "true";
    else if (canBeTransaction())
      return "transaction != null";
    else
      return "false";
  }

  /**
   * Emits a local doing_lazyloading_here flag. When the flag is set, the generated finder builds
   * wrappers from primary keys alone; otherwise it loads their state from the same result set. The
   * checks run in priority order, and the first two return early. The finder's own setting applies
   * only when a transaction is possible.
   */
  private final void append_boolean_lazyloading (ByteString _source) {

     _source.append ("boolean doing_lazyloading_here;\n");

     // locking mode 4 is the old pessimistic mode
     if ( compilation.descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC )
     {
       _source.append ("// old pessimistic, always turn on lazy loading for such mode\n");
       _source.append ("doing_lazyloading_here = true;\n");
       return;
     }

     // Without a possible transaction, or for transactionType 6, the flag is fixed at true when
     // the code is compiled rather than decided at run time.
     if ( !canBeTransaction() || transactionType == 6 )
     {
       _source.append ("// do not bother loading here because the data will be thrown away before returning from this finder\n");
       _source.append ("doing_lazyloading_here = true;\n");
       return;
     }

     if (finder.isLazyLoading_specified())
     {
       if (finder.isLazyLoading())
       {
         _source.append ("// customers specify lazy loading ON for this finder\n");
         _source.append ("doing_lazyloading_here = true;\n");
       }
       else
       {
         _source.append ("// customers specify lazy loading OFF for this finder, still do lazy loading on if tx==null\n");
         _source.append ("doing_lazyloading_here = (transaction == null);\n");
       }
     }
     else
     {
       _source.append ("// customers do NOT specify lazy loading flag for this finder, use system property value if tx==null\n");
       _source.append ("doing_lazyloading_here = (transaction == null) ? true : com.dorbevel.server.SystemProperties.CUSTOMFINDER_LAZYLOADING;\n");
     }

     // Appended after the branches above, so at run time it overrides them whenever the generated
     // created variable is true.
     if ( transactionType == 1 )
     {
        _source.append ("// always doing lazy loading if a new tx is created\n");
        _source.append ("if (created) doing_lazyloading_here = true;\n");
     }
  }
  
  /**
   * Extracts an optimizer hint that directly follows the leading SELECT of a statement, ignoring
   * case, whitespace and one leading double quote. Returns null when there is none.
   */
  private String get_database_hints (StringBuffer _stmt) {

     // A null statement has no hints.
     if ( _stmt == null ) return null;

     String _stmt1 = new String (_stmt);
     _stmt1 = _stmt1.toUpperCase().trim();

     // cut beginning quotation
     if ( _stmt1.indexOf ("\"") == 0 )
          _stmt1 = _stmt1.substring (1).trim (); 

     int _idx;

     _idx = _stmt1.indexOf ("SELECT");
     // Any text that does not start with SELECT after trimming is rejected with
     // IllegalStateException.
     if (_idx != 0) {
         IllegalStateException _ise = new IllegalStateException 
            ("select statment [" + _stmt + "] does not start with select");
         throw _ise;
     }
     // Drops the six characters of SELECT, so a hint, if present, sits at index 0.
     _stmt1 = _stmt1.substring (6).trim ();
     if ( _stmt1.indexOf ("/*+") == 0 ) {
        _idx = _stmt1.indexOf ("*/");
        return _stmt1.substring (0, _idx+3);
     }

     return null;
  }

  /**
   * True when DISTINCT immediately follows the leading SELECT, ignoring case, surrounding
   * whitespace and one leading double quote, so the generated statement texts, which start with a
   * quote, can be tested directly. Null gives false; text not starting with SELECT throws
   * IllegalStateException.
   */
  private boolean contain_select_distinct (String _stmt) {

     if ( _stmt == null ) return false;

     String _stmt1 = _stmt.toUpperCase().trim();

     // cut beginning quotation
     if ( _stmt1.indexOf ("\"") == 0 )
          _stmt1 = _stmt1.substring (1).trim (); 

     int _idx;
     
     _idx = _stmt1.indexOf ("SELECT");
     if (_idx != 0) {
         IllegalStateException _ise = new IllegalStateException 
            ("select statment [" + _stmt1 + "] does not start with select");
         throw _ise;
     }
     _stmt1 = _stmt1.substring (6).trim ();
     return _stmt1.indexOf ("DISTINCT") == 0;
  }

  /**
   * Asks the persistence manager compilation whether the table has LOB columns. A missing
   * compilation or any exception counts as no LOB columns.
   */
  private boolean contain_lob_column () {

     try {

         if ( compilation.beanCompilation.persistenceManagerCompilation == null ) return false;
         return compilation.beanCompilation.persistenceManagerCompilation.containLobColumns();
     }
     catch (Exception ce)
     {

         // safely ignore
         return false;
     }
  }     

  private final boolean addNonPrimaryKeyColumnsToSelectList = false;

  /**
   * Appends the body of the generated finder to source. createSQLQuery must run first, because the
   * DISTINCT check, the finder's SQL data and the helper calls all use the statement texts it
   * sets. The emitted code refers to thread, transaction, response, methodException,
   * dataSourceContainer and the argumentN parameters without declaring them.
   */
  public void addEJBInvocation() throws CompilationException
  {
    boolean oldMode = (compilation.descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC);
    compilation.descriptor.getCallTimeout();
    compilation.beanCompilation.descriptor.hasExclusiveWriteAccess();
    // A finder counts as single-object when its response type is the bean's local or remote
    // interface name, matching this method's locality. Any other response type makes it a
    // multi-object finder.
    boolean singleFinder = getResponseTypeName().equals(local ?
      compilation.descriptor.getLocalName() :
      compilation.descriptor.getRemoteName());

    createSQLQuery();

    try
    {
      // On Oracle with pessimistic locking, createSQLQuery may have appended FOR UPDATE, which
      // Oracle does not accept together with DISTINCT, so that combination is rejected at compile
      // time.
      if (compilation.descriptor.getDataSourceContainer(compilation.beanCompilation.container).isOracleDatabase())
      {
        // locking mode 1 is pessimistic
        if (compilation.descriptor.getLockingMode() == EntityBeanDescriptor.PESSIMISTIC)
        {
          if (contain_select_distinct (preparedStatementAllColumns))
              throw new CompilationException ("Cannot specify DISTINCT in ejbql if locking mode is specified as PESSIMISTIC");
        }
      }
    }
    catch (InstantiationException e)
    {
      throw new CompilationException ("Caught exception " + e.getMessage() + " trying to get the datasource type");
    }

    // Stores both statement texts on the shared finder descriptor.
    finder.setOnlyPKSQLData(preparedStatementOnlyPK);
    finder.setAllColumnsSQLData(preparedStatementAllColumns);

    // The block after this call is appended after the flag is computed. It therefore overrides the
    // earlier run-time choice whenever the all-columns statement uses DISTINCT and the table has
    // LOB columns.
    append_boolean_lazyloading (source);
            {
              // always do lazy loading if it involves lob fields and select distinct is used
              if ( contain_select_distinct (preparedStatementAllColumns) &&
                   contain_lob_column() )
              {
                 source.append ("// select distinct does not work with lob db column\n");
                 source.append ("doing_lazyloading_here = true;\n");
              }
            }

    // key receives each row's primary key inside the row loop emitted further down; it starts as
    // null.
    source.append(bean.getPrimaryKeyClassName() + " key = null;\n");

    String finderCacheVariable = null;

    // With a positive cache timeout, the generated code consults a shared finder cache, but only
    // outside a transaction. It builds a key object of a class generated by FinderCacheCompilation
    // from all method arguments. Under a lock on the cache map, it reuses a stored result and
    // refreshes that entry's lastUsed time. The if(response == null) block opened here wraps the
    // whole database access and is closed at the end of this method.
    if(finder.getCacheTimeout() > 0)
    {
      finderCacheVariable = compilation.getFinderCacheVariable();
      FinderCacheCompilation finderCacheCompilation =
        new FinderCacheCompilation(method, "FinderCache");
      finderCacheCompilation.compile();
      // Registers the key class generator with the overall compilation so that its source is
      // produced too.
      compilation.beanCompilation.compilation.addGenerator(
        finderCacheCompilation);
      source.append(
        "FinderCache comparationCache;\n" +
        "\n" +
        "if(thread.transaction == null)\n" +
        "{\n" +
        "comparationCache = new " + finderCacheCompilation.getName() + "(");
      Class[] arguments = method.getParameterTypes();
      // Passes argument0 through argumentN-1 in declaration order, comma separated.
      for(int i = 0; i < arguments.length; i++)
      {
        if(i > 0)
          source.append(", ");
        source.append("argument" + i);
      }
      source.append(
        ");\n" +
        "synchronized(" + finderCacheVariable + ")\n" +
        "{\n" +
        "com.dorbevel.server.ejb.FinderCache finderCache = (com.dorbevel.server.ejb.FinderCache)" + finderCacheVariable + ".get(comparationCache);\n" +
        "if(finderCache != null)\n" +
        "{\n" +
        "response = (" + method.getReturnType().getName() + ")finderCache.result;\n" +
        "finderCache.lastUsed = getCurrentTime();\n" +
        "}\n" +
        "}\n" +
        "}\n" +
        "else comparationCache = null;\n" +
        "\n" +
        "if(response == null)\n" +
        "{\n");
    }

    // Multi-object finders gather wrappers in a list that becomes the response after the loop.
    if(!singleFinder)
      source.append("java.util.Collection collection = new ArrayList();\n");

    // Declared in the finder body for the SQL error handler below; the helpers declare their own
    // sqlStatement.
    source.append("String sqlStatement = \"\";\n");

    // Outside a transaction, the connection comes straight from the data-source container and this
    // method must release or close it. Inside a transaction it is the transaction's connection for
    // this container. Each release and close below first checks that no transaction is present.
    source.append(
      "\n" +
      "DataSourceConnection connection = thread.transaction == null ? dataSourceContainer.get" + (isLocal() ? "Local" : "") + "Connection() : thread.transaction.get" + (isLocal() ? "Local" : "") + "Connection(this.dataSourceContainer);\n" +
      "\n" +
      "try\n" +
      "{\n");

    // flush pending entity bean state before the select statement is executed
    if(compilation.beanCompilation.getEntityBeanDescriptor().getSynchronizeBeforeFinder())
      source.append(
        "\n" +
        "if (thread.transaction != null)\n" +
        "{\n" +
        "thread.transaction.invokePrepareOnEntityBeans();\n" +
        "}\n");

    // The result set comes from exactly one helper: the primary-key-only query when lazy loading
    // is on, the all-columns query otherwise. Both take the connection followed by the method
    // arguments in order.
    source.append ("java.sql.ResultSet set = null;\n");

      source.append(
        "if (doing_lazyloading_here) {\n"
        + "set = getOnlyPKSet_" + uniqueIdx
        + "(connection ");

    for(int i = 0; i < args.length; i++)
      source.append(", argument" + i);

    source.append (");\n} else {\n"
      + "set = getAllColumnsSet_" + uniqueIdx
      + "(connection ");

    for(int i = 0; i < args.length; i++)
      source.append(", argument" + i);

    source.append (");\n}\n\n");

      // For single-object finders, an empty result stores ObjectNotFoundException in
      // methodException instead of throwing. It also releases a non-transactional connection and
      // nulls it so the final release step skips it; a found row is handled inside an else block.
      // Multi-object finders handle every row in a while loop.
      if(singleFinder)
      {
        source.append(
          "if(!set.next())\n" +
          "{\n" +
          "methodException = new javax.ejb.ObjectNotFoundException();\n");
        if (canBeTransaction())
          source.append("if(transaction == null) connection.release();\n");
        else
          source.append("if(thread.transaction == null) connection.release();\n");
        source.append(
          "connection = null;\n" +
          "}\n" +
          "else\n" +
          "{\n");
      }
      else
      {
        source.append(
          "while(set.next())\n" +
          "{\n");
      }

      source.append(
        "\n");

      // Emits code that reads the current row's primary key into key, passing along the partial
      // flag that createSQLQuery set.
      compilation.beanCompilation.getPKFromJDBCResultSet(source, "key", finder.isPartial());

      // Wrappers are looked up in the current transaction when the method can run in one,
      // otherwise with a null transaction.
      String myTx;
      if (canBeTransaction())
        myTx = "transaction";
      else
        myTx = "null";
      // Local finders wrap the lookup so that a RemoteException becomes a logged FinderException,
      // since a local call cannot declare RemoteException.
      if(local)
        source.append("try {\n");

      String loadStateFunc;
      // The state loader emitted for the non-lazy path follows the finder's partial flag.
      if (finder.isPartial())
        loadStateFunc = "loadStateCorePKPartial";
      else
        loadStateFunc = "loadStateCorePKNonPartial";

      // Any response type other than Collection or Enumeration is handled as a single wrapper. On
      // the non-lazy path, the row's columns are loaded into the wrapper only if its context is
      // still lazy, so a wrapper that already holds state keeps it.
      if(!(getResponseTypeName().equals("java.util.Collection")) && !(getResponseTypeName().equals("java.util.Enumeration")))
      {
        source.append (   "if (doing_lazyloading_here)\n" );
        source.append ( "response = (" + compilation.beanCompilation.getName() + ")getWrapperByPK(" + myTx + ", key);\n");
        source.append ( "else {\n" );
        source.append(
          "response = (" + compilation.beanCompilation.getName() + ")getWrapperByPK(" + myTx + ", key);\n");
          source.append(
            "if (((" + compilation.beanCompilation.getName() + ")response).context.isLazy())\n" +
            "((" + compilation.beanCompilation.getName() + ")response)." + loadStateFunc + "(set);\n");
        source.append ( "}\n" );
      }
      else
      {
        // Multi-object path: each row's wrapper is added to collection, and its state is loaded
        // from the row under the same isLazy condition.
        source.append (   "if (doing_lazyloading_here)\n" );
        source.append (
          "collection.add(getWrapperByPK(" + myTx + ", key));\n");
        source.append ( "else {\n" );
        source.append (
          compilation.beanCompilation.getName() + " _w2 = (" + compilation.beanCompilation.getName() + ") getWrapperByPK(" + myTx + ", key);\n");
          source.append(
            "if (_w2.context.isLazy())\n" +
            "_w2." + loadStateFunc + "(set);\n");
        source.append(
          "collection.add(_w2);\n");
        source.append ( "}\n" );
      }
      if(local)
      {
        source.append("} catch (RemoteException ex) {\n");
        source.append("log(ex);\n");
        source.append("throw new javax.ejb.FinderException(ex.getMessage());\n");
        source.append("}\n");
      }
      // Checking for a second row turns an ambiguous single-object query into a FinderException
      // instead of returning the first match.
      if(singleFinder)
        source.append(
          "if(set.next()) methodException = new javax.ejb.FinderException(\"Single object finder query matched more than one entity\");\n");
      source.append(
        "}\n");

    // The gathered list is returned as is for Collection or wrapped for Enumeration; any other
    // multi-object return type stops compilation.
    if (!singleFinder)
    {
      if (getResponseTypeName().equals("java.util.Collection"))
        source.append(
          "response = collection;\n");
      else if (getResponseTypeName().equals("java.util.Enumeration"))
        source.append(
          "response = new com.dorbevel.util.CollectionEnumeration(collection);\n");
      else
        throw new CompilationException(
          "Unknown return-type for custom finder method: " + getResponseTypeName());
    }

    // Runs only when no exception occurred, and in single-object finders it runs on both the found
    // and the not-found path.
    source.append(
      "set.close();");

    source.append(
      "}\n");
    // Rolls back through the inherited helper and closes a non-transactional connection with
    // close(true) instead of releasing it. It records an EJBException for local callers or an
    // OrionRemoteException for remote ones; with SystemProperties.SQLLOG the message also carries
    // sqlStatement.
    source.append(
      "catch(java.sql.SQLException e)\n");
    source.append(
      "{\n" +
      BeanMethodCompilation.getRollbackTransaction("\"Database error: \" + e", "e") +
      "log(\"Database Error\", e);\n" +
      "if(thread.transaction == null && connection != null) connection.close(true);\n" +
      "if (SystemProperties.SQLLOG) \n" +
      "{\n" +
      "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e.getMessage()\n + sqlStatement, e);\n" +
      "}\n" +
      "else \n" +
      "{\n" +
      "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e.getMessage(), e);\n" +
      "}\n" +
      "connection = null;\n" +
      "}\n");
    // Any other failure is logged, rolled back and stored unchanged in methodException, with the
    // same connection handling as the SQL case.
    source.append(
      "catch(java.lang.Throwable t)\n");
    // The trailing release runs only on the success path, because every failure path, and the
    // not-found path, nulls connection, so a connection is never both closed and released.
    source.append(
      "{\n" +
      "log(t);\n" +
      BeanMethodCompilation.getRollbackTransaction("\"Internal error: \" + t", "t") +
      "if(thread.transaction == null && connection != null) connection.close(true);\n" +
      "connection = null;\n" +
      "methodException = t;\n" +
      "}\n" +
      "\n" +
      "if(thread.transaction == null && connection != null) connection.release();\n");

    // Closes the if(response == null) block. Outside a transaction and without an error, it stores
    // the result under the key built earlier and stamps lastUsed; this guard matches the one under
    // which comparationCache was created.
    if(finderCacheVariable != null)
      source.append(
        "}\n" +
        "\n" +
        "if(thread.transaction == null && methodException == null)\n" +
        "{\n" +
        "synchronized(" + finderCacheVariable + ")\n" +
        "{\n" +
        "comparationCache.result = response;\n" +
        "comparationCache.lastUsed = getCurrentTime();\n" +
        finderCacheVariable + ".put(comparationCache, comparationCache);\n" +
        "}\n" +
        "}\n");
  }

  /**
   * Builds preparedStatementOnlyPK and preparedStatementAllColumns plus their column type lists.
   * Both start as "select <columns> from <table>". The finder's query then does one of three
   * things: an EJBQL query with an OBJECT token gets the column lists spliced in by SQLGenerator;
   * a partial query follows as a where or order clause; a full query supplies its own from clause
   * onward, with its hint and DISTINCT copied into the prefix. Pessimistic locking appends a
   * database-specific clause last.
   */
  public void createSQLQuery() throws CompilationException
  {
    StringBuffer localBuffer = new StringBuffer();

    // The primary key is inserted at position 0, ahead of all the table's fields.
    ArraySet newSet = new ArraySet(persistenceManager.table.getFields());
    newSet.add(0, compilation.beanCompilation.descriptor.getPrimaryKey());

    persistenceManager.table.getDefinedColumnTypes(localBuffer, false, "statement", newSet);
    definedColumnTypesLong = localBuffer.toString();

    localBuffer = new StringBuffer();
    // Primary key only, for the lazy statement.
    ArraySet newSet2 = new ArraySet();
    newSet2.add(0, compilation.beanCompilation.descriptor.getPrimaryKey());
    persistenceManager.table.getDefinedColumnTypes(localBuffer, false, "statement", newSet2);
    definedColumnTypesShort = localBuffer.toString();

    String finderQuery = finder.getOrionQuery();

    if (finderQuery == null)
    {
        // Without a finder-specific query, SQL is taken from the EJBQL query descriptor for this
        // method, and that descriptor is kept on the finder.
        QueryDescriptor qd = ((EjbCMPEntityDescriptor)bean.getEjbqlDescriptor()).getPersistenceDescriptor().getQueryFor(method);

        if (qd != null)
        {
            finder.setQueryDescriptor(qd);

            finderQuery = qd.getSQLAsPrintableString();
        }
    }

    // Whether the query contains an OBJECT token decides both the splicing path and whether the
    // column names carry a table name.
    boolean hasOBJECTClause =
       finderQuery != null &&
       SQLGenerator.isQueryWithObjectToken (finderQuery);

    // Prints the query only for OBJECT queries and only when the system property ejbql.trace is
    // true.
    if (hasOBJECTClause &&
        System.getProperty("ejbql.trace", "false").equalsIgnoreCase("true"))
    {
        System.out.println ("-- finderQuery: " + finderQuery);
    }      

    TableIteration tableIteration = new TableIteration();

    StringBuffer selectListItemsShort = new StringBuffer();
    // The finder's alias for the bean's table, if any, qualifies the column names.
    String anAliasName = finder.getAliasFor(compilation.beanCompilation.descriptor.getTableName());

    compilation.beanCompilation.descriptor.getPrimaryKey().appendFieldNames(
                selectListItemsShort, tableIteration, 0, !hasOBJECTClause, anAliasName, null);
       // no table name when hasOBJECTClause

    StringBuffer selectListItemsLong = new StringBuffer(selectListItemsShort.toString());
    ContainerManagedField field;

    // After the primary key, the long select list appends each table field except synthetic ones
    // and those stored in an association table.
    for (Iterator iterator = persistenceManager.table.getFields().iterator();
             iterator.hasNext();)
    {
          field = (ContainerManagedField) iterator.next();
          if (field.isSynthetic()) continue;
          if (field.isPersistedToAssociationTable()) continue;

          field.appendFieldNames(selectListItemsLong, tableIteration, 0, !hasOBJECTClause, anAliasName, null);
    }

    // Default statements with no condition; the leading double quote opens the Java string literal
    // that this text becomes in generated code.
    StringBuffer preparedStatementShort = new StringBuffer();

    preparedStatementShort.append("\"select ");
    preparedStatementShort.append(selectListItemsShort.toString());
    preparedStatementShort.append(" from ");
    preparedStatementShort.append(bean.getTableName( true ));

    //  Create SQL statement with all columns, used when lazy loading is off
    StringBuffer preparedStatementLong = new StringBuffer();

    preparedStatementLong.append("\"select ");
    preparedStatementLong.append(selectListItemsLong.toString());
    preparedStatementLong.append(" from ");
    preparedStatementLong.append(bean.getTableName( true ));

    if (finderQuery != null && finderQuery.length() > 0)
    {

      // The query's select list is replaced with the short and long column lists, the finder is
      // marked partial, and parameter setup is handed to
      // OrionQueryParameter.makeParametersForQLFinder.
      if (hasOBJECTClause) {

         // "partial" meaning 'keywords "from" or "where" no longer needed'
         String assembledQueryShort = SQLGenerator.spliceSelectList (finderQuery, selectListItemsShort.toString());

         finder.setPartial (true);
         preparedStatementShort = new StringBuffer();
         preparedStatementShort.append("\"");
         preparedStatementShort.append(assembledQueryShort);

         String assembledQueryLong = SQLGenerator.spliceSelectList (finderQuery, selectListItemsLong.toString());

         preparedStatementLong = new StringBuffer();
         preparedStatementLong.append("\"");
         preparedStatementLong.append(assembledQueryLong);

         OrionQueryParameter.makeParametersForQLFinder (this);

      } else {

         // partial finder query that does not start with select
         if (!finderQuery.toLowerCase().startsWith("select ") && finder.isPartial()) {

            // A partial query starting with "order " is appended after a space; any other partial
            // text becomes a where condition. For example, "name = $1" yields "select <columns>
            // from <table> where " followed by the decoded condition.
            if (finderQuery.toLowerCase().startsWith("order ")) {
              preparedStatementShort.append(" ");
              preparedStatementLong.append(" ");
            } else {
              preparedStatementShort.append(" where ");
              preparedStatementLong.append(" where ");
            }

         } else {

            // finder query is a full statement
            finder.setPartial (false);

            // cut off everything from the "from" keyword on
            int _from = preparedStatementShort.toString().toUpperCase().indexOf ("FROM");
            // Keeps only "select <columns> " so the query's own from clause can follow; the cut is
            // at the first FROM in the upper-cased text.
            preparedStatementShort.delete (_from, preparedStatementShort.length());

            _from = preparedStatementLong.toString().toUpperCase().indexOf ("FROM");
            preparedStatementLong.delete (_from, preparedStatementLong.length());
         }

         // The query text with $ markers turned into ? and parameter references resolved.
         StringBuffer wc = new StringBuffer();
         getQueryDecoded(wc);

         // adding database hints if any
         String hint = null;
         // Hints and DISTINCT are taken only from full queries, whose text starts with SELECT.
         // Index 8 is just past the leading quote, the word select and its space.
         if (! finder.isPartial ()) {
              hint = get_database_hints (wc);

              if (hint != null) {
                 preparedStatementShort.insert (8, hint);
                 preparedStatementLong.insert (8, hint);
              }
         }

         // adding select distinct
         if (! finder.isPartial ()) {

              // opening quote plus keyword "select" is 7 characters
              if ( contain_select_distinct (wc.toString()) ) {

                  preparedStatementShort.insert ( hint != null ? hint.length() + 7 : 7, " DISTINCT ");
                  preparedStatementLong.insert ( hint != null ? hint.length() + 7 : 7, " DISTINCT ");
              }

              // Only the query's from clause onward is kept, because the select list comes from
              // the prefix built above.
              get_from_clause_and_everything_behind (wc);
              
         }

         // Both statements receive the same condition text.
         preparedStatementShort.append(wc.toString());
         preparedStatementLong.append(wc.toString());
      }
    }

    // Append "for update" if locking mode is pessimistic and in tx
    try
    {
      // Skipped for transactionType 6. Oracle and DB2 get their own row-locking clause, and other
      // databases get none.
      if (transactionType != 6 &&
          compilation.descriptor.getLockingMode() == EntityBeanDescriptor.PESSIMISTIC)
      {
        DataSourceConnectionContainer connContainer = compilation.descriptor.getDataSourceContainer(compilation.beanCompilation.container);

        if (connContainer.isOracleDatabase())
        {
          preparedStatementShort.append(" FOR UPDATE");
          preparedStatementLong.append( " FOR UPDATE");
        }
        else if (connContainer.isDB2Database())
        {
          preparedStatementShort.append(" FOR UPDATE WITH RS");
          preparedStatementLong.append( " FOR UPDATE WITH RS");
        }
      }
    }
    catch (InstantiationException e)
    {
      String msg = "Caught exception " + e.getMessage() + " trying to get the datasource type";
      System.out.println(msg);
      throw new CompilationException (msg);
    }

    // These fields are what addEJBInvocation checks and what addSupportingMethods embeds.
    preparedStatementAllColumns = preparedStatementLong.toString();
    preparedStatementOnlyPK = preparedStatementShort.toString();
  }
  
  /**
   * Removes everything before the first FROM, matched case-insensitively, and puts one space in
   * front so the result can follow a select list directly. For example, "select a from t" becomes
   * " from t".
   */
  private void get_from_clause_and_everything_behind (StringBuffer _wc) {
     
      int _from = _wc.toString().toUpperCase().indexOf ("FROM");
      _wc.delete (0, _from).insert (0, " ");
  }

  /**
   * Decodes the finder-specific query. Every $ becomes ? so both markers are handled alike, and
   * the text goes through JSPPageCompilation.javaSourceEncode because the result is placed inside
   * a Java string literal in generated source.
   */
  public void getQueryDecoded(StringBuffer preparedBuffer) throws CompilationException
  {
    CharString queryBuffer = new CharString(finder.getOrionQuery().replace('$', '?'));
    String query = JSPPageCompilation.javaSourceEncode(queryBuffer).toString();

    getQueryDecoded (preparedBuffer, query);
  }

  public void getQueryDecoded(StringBuffer preparedBuffer, String query) throws CompilationException {
      
    int pos = 0;
    int found = 0;
    PrimaryKeyContext equalsContext = null;
    ContainerManagedField equalsField = null;

    while (pos < query.length())
    {
      found = query.indexOf('?', pos);
      if (found < 0)
      {
        preparedBuffer.append(query.substring(pos));
        pos = query.length();
        continue;
      }
      preparedBuffer.append(query.substring(pos, found));
      pos = ++found;
      while ((pos < query.length()) &&
        ((Character.isJavaIdentifierPart(query.charAt(pos)) &&
          query.charAt(pos) != '(' && query.charAt(pos) != ')') ||
          (query.charAt(pos) == '.') ||
          (query.charAt(pos) == '@')))
        pos++;
      if (pos < found)
        throw new CompilationException("Standalone ? found in finder query");
      // The reference name without its leading ?.
      String var = query.substring(found, pos);
      if (var.equals("@fields"))
      {
        TableIteration tableIteration = new TableIteration();

        compilation.beanCompilation.descriptor.getPrimaryKey().appendFieldNames(
              preparedBuffer,
              tableIteration,
              0,
              true);
           // no table name in this context

        for (Iterator iterator = persistenceManager.table.getFields().iterator();
             iterator.hasNext();)
        {
          ContainerManagedField field = (ContainerManagedField) iterator.next();
          if (field.isSynthetic())
            continue;

          field.appendFieldNames(preparedBuffer, tableIteration, 0, true);
        }
      }
      else
      {
        OrionQueryParameter parameter;
        int searchPos;
        try
        {
          parameter = new OrionQueryParameter(var, this);
          searchPos = pos;
        }
        catch (CompilationException e)
        {
          throw new CompilationException(e.getMessage() + " at column " + pos + " in query '" + query + "'");
        }

        // Looks ahead past whitespace and any ! for an = sign. If none follows, searchPos is
        // dropped and pos still points just after the name, so the skipped text is copied
        // normally.
        while ((searchPos < query.length()) &&
          ((query.charAt(searchPos) == ' ') ||
          (query.charAt(searchPos) == '\t') ||
          (query.charAt(searchPos) == '\n') ||
          (query.charAt(searchPos) == '\r') ||
          (query.charAt(searchPos) == '!')))
          searchPos++;

        boolean notEquals = false;

        if ((searchPos < query.length()) &&
          (query.charAt(searchPos) == '='))
        {
          // For "?a != ?b", the scan stops on = with ! just before it, which gives notEquals; in
          // "?a = ?b" the preceding character is a space.
          notEquals = (query.charAt(searchPos - 1) == '!');
          searchPos++;

          while ((searchPos < query.length()) &&
            ((query.charAt(searchPos) == ' ') ||
             (query.charAt(searchPos) == '\t') ||
             (query.charAt(searchPos) == '\n') ||
             (query.charAt(searchPos) == '\r')))
            searchPos++;

          if ((searchPos < query.length()) &&
            (query.charAt(searchPos) == '?'))
          {
            searchPos++;
            int start = pos = searchPos;
            while ((pos < query.length()) &&
              ((Character.isJavaIdentifierPart(query.charAt(pos)) &&
                query.charAt(pos) != '(' && query.charAt(pos) != ')') ||
                query.charAt(pos) == '.'))
              pos++;
            OrionQueryParameter other = new OrionQueryParameter(query.substring(start, pos), this);
            // A reference that is not a method argument and has no explicit field compares on its
            // context's primary key. Two method arguments cannot be compared in SQL, so that case
            // fails at compile time.
            if ((parameter.queryParameterID < 1) &&
              (parameter.field == null))
              parameter.field = parameter.context.getPrimaryKey();
            if ((other.queryParameterID < 1) &&
              (other.field == null))
              other.field = other.context.getPrimaryKey();
            if ((parameter.field == null) &&
              (other.field == null))
              throw new CompilationException("Cannot compare finder method argument to finder method argument");
            try
            {
              // The side that has a field renders the comparison, and both the operator and the
              // last flag follow notEquals.
              if (parameter.field == null)
                other.field.appendComparation(preparedBuffer, parameter.field, true, notEquals ? "!=" : "=", null, !notEquals);
              else
                parameter.field.appendComparation(preparedBuffer, other.field, true, notEquals ? "!=" : "=", null, !notEquals);
            }
            catch (CompilationException e)
            {
              throw new CompilationException(e.getMessage() + " at column " + pos + " in query '" + query + "'");
            }
            // pos now sits after the second name, so scanning resumes from there.
            continue;
          }
        }
        // A single reference becomes a JDBC ? for a method argument (positive queryParameterID),
        // otherwise the field's column names, otherwise the context's table name.
        if (parameter.queryParameterID > 0)
          preparedBuffer.append("?");
        else if (parameter.field != null)
          parameter.field.appendFieldNames(preparedBuffer, new TableIteration(), 0, true);
        else
          preparedBuffer.append(parameter.context.getTableName());
      }
    }
  }

  /**
   * A remote finder compiled for a bean whose compilation is local returns the wrapper's remote
   * object cast to the remote interface; all other cases return the wrapper itself.
   */
  public String getWrapperReturnName()
  {
    if (!local && compilation.beanCompilation.local)
      return "(" + compilation.descriptor.getRemoteName() + ")wrapper.__getRemoteObject()";
    else
      return "wrapper";
  }

  /**
   * Emits the two result-set helpers that the finder body calls. Both share one signature tail:
   * uniqueIdx, a DataSourceConnection _conn, one parameter per method argument named argument0,
   * argument1 and so on, then the throws clause and an opening brace. With uniqueIdx 7 and one
   * parameter, the first helper reads getOnlyPKSet_7 (DataSourceConnection _conn , <type>
   * argument0). It must run after createSQLQuery.
   */
  public void addSupportingMethods() throws CompilationException
  {
    StringBuffer sb = new StringBuffer ( uniqueIdx + " (DataSourceConnection _conn ");
    for (int i = 0; i < args.length; i++)
    {
      sb.append (", ");
      sb.append (ClassUtils.getClassNameFromSourceNotation (args [i], 0));
      sb.append (" argument");
      sb.append (i);
    }
    sb.append (") throws java.sql.SQLException {\n");

    String _getSetArgs = sb.toString();

    addGetOnlyPKSet (_getSetArgs);
    addGetAllColumnsSet (_getSetArgs);
  }

  /**
   * The generated helper prepares the primary-key-only statement through _conn.getCustomStatement
   * with the short column type list, binds the arguments listed in preparedArgs, and executes it.
   */
  private void addGetOnlyPKSet (String _arg2)
    throws CompilationException
  {
    source.append( "private java.sql.ResultSet getOnlyPKSet_"+ _arg2);
    source.append ( "String sqlStatement = \"\";\n" );
    source.append ( "try\n" );
    source.append( "{\n" );  // matching try { starts here

    source.append ("Flag statementCached = new Flag(false);\n");

    source.append (" java.sql.PreparedStatement statement = ");
    source.append ("_conn.getCustomStatement(statementCached,");
    source.append (preparedStatementOnlyPK,true);
    source.append (definedColumnTypesShort,true);

    Class[] types = method.getParameterTypes();
    TableIteration queryTableIteration = new TableIteration();

    // For each entry, a temporary ContainerManagedField named by its position and initialized with
    // the argument's declared type lets the table emit the setter call for argument<number>. One
    // TableIteration is shared by all bindings of the statement.
    for(int i = 0; i < preparedArgs.size(); i++)
    {
      int number = ((Integer)preparedArgs.get(i)).intValue();
      ContainerManagedField field = new ContainerManagedField(null, compilation.beanCompilation.descriptor, String.valueOf(i));
      try
      {
        field.init(compilation.beanCompilation.container, compilation.beanCompilation.schema, null, types[number]);
      }
      catch (InstantiationException e)
      {
        throw new CompilationException(e.getMessage());
      }
      persistenceManager.table.appendPreparedSet(source, true, "statement", types[number], queryTableIteration,
                                                 "argument" + number, field, "wrapper.context", true);
    }

    // The appended \"; closes the literal opened by the statement text, so sqlStatement holds the
    // SQL for error messages.
    source.append( "sqlStatement = " +
                  preparedStatementOnlyPK + "\";");

    // A fetch size is set only when the finder's prefetch size is positive.
    if (finder.getPrefetchSize()>0) {
       source.append("\nstatement.setFetchSize(" + finder.getPrefetchSize() + ");\n");
    }

    source.append ( "\nreturn statement.executeQuery();\n\n" );
    source.append ( "}\n" );
    // SQLExceptions are rethrown; with SystemProperties.SQLLOG, a new exception carries the
    // statement appended to the message instead.
    source.append ( "catch (java.sql.SQLException e)\n" );
    source.append ( "{\n" );
    source.append ( "if (SystemProperties.SQLLOG)\n" );
    source.append ( "throw new java.sql.SQLException(e.getMessage() + sqlStatement);\n" );
    source.append ( "throw e;\n" );
    source.append ( "}\n" );
    source.append ( "}\n\n" );
  }

  /**
   * Same as addGetOnlyPKSet, but for the all-columns statement and its longer column type list,
   * used when the finder loads state from the rows.
   */
  private void addGetAllColumnsSet (String _arg2)
    throws CompilationException
  {
    source.append( "private java.sql.ResultSet getAllColumnsSet_"+ _arg2);
    source.append ( "String sqlStatement = \"\";\n" );
    source.append ( "try\n" );
    source.append( "{\n" );

    source.append ("Flag statementCached = new Flag(false);\n");
    
    source.append (" java.sql.PreparedStatement statement = ");
    source.append ("_conn.getCustomStatement(statementCached,");
    source.append (preparedStatementAllColumns, true);
    source.append (definedColumnTypesLong, true);

    Class[] types = method.getParameterTypes();
    TableIteration queryTableIteration = new TableIteration();

    for(int i = 0; i < preparedArgs.size(); i++)
    {
      int number = ((Integer)preparedArgs.get(i)).intValue();
      ContainerManagedField field = new ContainerManagedField(null, compilation.beanCompilation.descriptor, String.valueOf(i));
      try
      {
        field.init(compilation.beanCompilation.container, compilation.beanCompilation.schema, null, types[number]);
      }
      catch (InstantiationException e)
      {
        throw new CompilationException(e.getMessage());
      }

      persistenceManager.table.appendPreparedSet(source, true, "statement", types[number], queryTableIteration,
                                                 "argument" + number, field, "wrapper.context", true);
    }

    source.append( "sqlStatement = " + preparedStatementAllColumns + "\";");

    if (finder.getPrefetchSize()>0) {
       source.append("\nstatement.setFetchSize(" + finder.getPrefetchSize() + ");\n");
    }
    if (instr && finder.getPrefetchSize()==300)
    {
         source.append ("long t1 = System.currentTimeMillis();\n");
         source.append ("java.sql.ResultSet rs = statement.executeQuery();\n");
         source.append ("long t2 = System.currentTimeMillis();\n");
         source.append ("java.util.Date d = new java.util.Date(t1);\n");
       source.append ("System.out.println(\"largeorderenthomelocal.findAll().jdbc:\" + d + \": \" + (t2 - t1 ) + \" ms\");\n");
       source.append ( "return rs;\n" );
    } else source.append ( "\nreturn statement.executeQuery();\n\n" );
    source.append ( "}\n" );
    source.append ( "catch (java.sql.SQLException e)\n" );
    source.append ( "{\n" );
    source.append ( "if (SystemProperties.SQLLOG)\n" );
    source.append ( "throw new java.sql.SQLException(e.getMessage() + sqlStatement);\n" );
    source.append ( "throw e;\n" );
    source.append ( "}\n" );
    source.append ( "}\n\n" );
  }

}
