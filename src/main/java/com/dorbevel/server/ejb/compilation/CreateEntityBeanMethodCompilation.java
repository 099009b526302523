/*
 * Generates the Java source for one create method of an entity bean home by appending text to the
 * inherited source buffer. The constructor checks the home create method against its bean
 * counterpart and throws CompilationException on a mismatch. The checks cover the declared
 * exceptions and both return types. compile() then emits a method body that builds a bean wrapper,
 * calls the bean's create method, registers the wrapper under its primary key and, for
 * container-managed beans, optionally selects and then inserts the row. It then calls the matching
 * ejbPostCreate and commits or enlists the entity in the current transaction. The static Class
 * fields are resolved lazily through classForName and shared by all instances.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One instance handles one home create method; compile() also fills postCreatePE and
 * beanExceptions, which the constructor leaves unset.
 */
public class CreateEntityBeanMethodCompilation extends BeanMethodCompilation
{
  /**
   * Bean-side create method. Its name is emitted as the call target, and its parameter types are
   * used to find the matching ejbPostCreate. Its declared exceptions build the instanceof guards
   * in the emitted catch blocks.
   */
  Method beanMethod;
  EntityHomeCompilation home;
  /**
   * Exception types declared by the home create method; they are only read by the checks in the
   * constructor.
   */
  Class[] exceptions;
  /**
   * Filled from beanMethod the first time compile() needs it, then reused by both emitted
   * exception guards.
   */
  Class[] beanExceptions;
  /**
   * Part of the method name after "create", e.g. createByName gives "ByName". compile() compares
   * it with == against the literal "", which works only because the else branch assigns that same
   * interned literal.
   */
  String nameSuffix;
  PersistenceManagerCompilation persistenceManager;
  /**
   * Name of the generated phase-event variable. It stays null until compile() sets it just before
   * calling the ejbPostCreate DMS helpers, which splice it into the emitted code.
   */
  String postCreatePE = null;

  public CreateEntityBeanMethodCompilation(PersistenceManagerCompilation persistenceManager, EntityHomeCompilation home, Method method, Method beanMethod, boolean local) throws CompilationException
  {
    // Casts home.beanCompilation to EntityBeanCompilation, so a home whose bean compilation is of
    // another type fails here with ClassCastException.
    super(home, ((EntityBeanCompilation)home.beanCompilation).getDescriptor(), method, true, true, null, local);

    this.persistenceManager = persistenceManager;
    this.home = home;
    this.beanMethod = beanMethod;
    synced = false;
    // The name is at least "create" long for a create method, so "create" yields "" and
    // "createLarge" yields "Large".
    if(method.getName().length() != "create".length())
      nameSuffix = method.getName().substring("create".length());
    else
      nameSuffix = "";
    
    // Each declared type is tested with isAssignableFrom, so it counts if it is the required
    // exception itself or any superclass of it. For example, "throws Exception" satisfies both the
    // RemoteException and the CreateException check.
    exceptions = method.getExceptionTypes();
    boolean remoteSet = false;
    boolean createSet = false;
    for(int i = 0; i < exceptions.length; i++)
    {
      if(exceptions[i].isAssignableFrom(remoteExceptionClass == null ? (remoteExceptionClass = classForName("java.rmi.RemoteException")): remoteExceptionClass))
        remoteSet = true;
      if(exceptions[i].isAssignableFrom(createExceptionClass == null ? (createExceptionClass = classForName("javax.ejb.CreateException")): createExceptionClass))
        createSet = true;
    }
    // RemoteException is required only for remote homes, while CreateException is required in both
    // cases.
    if(!remoteSet && !local)
      throw new CompilationException("Method " + method + " in class " + method.getDeclaringClass().getName() + " must throw java.rmi.RemoteException");
    if(!createSet)
      throw new CompilationException("Method " + method + " in class " + method.getDeclaringClass().getName() + " must throw javax.ejb.CreateException");
    // The return type must be exactly the local or remote component interface chosen by isLocal();
    // a subtype is rejected.
    if(method.getReturnType() != (isLocal() ? ((EntityBeanCompilation)home.beanCompilation).descriptor.getLocal() : ((EntityBeanCompilation)home.beanCompilation).descriptor.getRemote()))
      throw new CompilationException("Method " + method + " doesnt return a " + (isLocal() ? ((EntityBeanCompilation)home.beanCompilation).descriptor.getLocalName() : ((EntityBeanCompilation)home.beanCompilation).descriptor.getRemoteName()));
    // The bean method must return the primary key class. Object is also allowed, but only when the
    // descriptor uses automatic identity.
    if(beanMethod.getReturnType() != ((EntityBeanCompilation)home.beanCompilation).descriptor.getPrimaryKeyClass() && 
      (!((EntityBeanCompilation)home.beanCompilation).descriptor.isAutomaticIdentity() || beanMethod.getReturnType() != (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)))
      throw new CompilationException("Method " + beanMethod + " doesnt return a " + ((EntityBeanCompilation)home.beanCompilation).descriptor.getPrimaryKeyClassName());
  }
  /**
   * These three static caches are filled on first use by the ternaries in the constructor and
   * compile(). classForName turns a failed lookup into NoClassDefFoundError.
   */
  static Class remoteExceptionClass;
  static Class createExceptionClass;
  static Class objectClass;

  /**
   * Emits code that opens a try block ended by addEjbPostCreateDmsEnd, so the two calls must stay
   * paired around the ejbPostCreate call. When ApplicationServer.DMS_GATE is set, the emitted code
   * creates the phase event on first use, stores it in the variable named by postCreatePE and
   * starts it.
   */
  protected void addEjbPostCreateDmsStart()
  {
    source.append("// DMS begins\n");
    // pctoken is declared outside the emitted try so the finally block can pass it to stop(). It
    // stays 0 when the gate is off.
    source.append("long pctoken = 0;\n");
    source.append("try {\n");
    source.append("if (ApplicationServer.DMS_GATE) {\n");
    source.append("if ("+postCreatePE+" == null) {\n");
    source.append("NounIntf subNoun = (NounIntf) ApplicationServer.nounFactory().create("+dmsMethodVar+"_noun, \"ejbPostCreate\", \"oc4j_ejb_method_postCreate\");\n");
    source.append(postCreatePE+"= (PhaseEventIntf) ApplicationServer.phaseEventFactory().create(subNoun, \"ejbPostCreate\", \"ejbPostCreate\");\n");
    source.append(postCreatePE+".deriveMetric(SensorIntf.all);\n");
    source.append("}\n");
    source.append("pctoken = "+postCreatePE+".start();\n");
    source.append("}\n");
    source.append("// DMS ends\n");
  }


  /**
   * Closes the try from addEjbPostCreateDmsStart with a finally that stops the same phase event,
   * so the timing ends even when ejbPostCreate throws.
   */
  protected void addEjbPostCreateDmsEnd()
  {
    source.append("// DMS begins\n");
    source.append("} finally {\n");
    source.append("if (ApplicationServer.DMS_GATE) {\n");
    source.append(postCreatePE+".stop(pctoken);\n");
    source.append("}\n");
    source.append("}\n");
    source.append("// DMS ends\n");
  }


  /**
   * Returns a source expression, not a value. With exclusive write access it is the literal
   * "true"; otherwise it is "_tx != null".
   */
  public String getInTransactionOrExlusiveBoolean()
  {
    return ((EntityBeanCompilation)home.beanCompilation).descriptor.hasExclusiveWriteAccess() ? "true" : "_tx != null";
  }

  /**
   * Builds one method body in order: wrapper setup, the bean create call, key derivation,
   * duplicate detection, the SQL insert, ejbPostCreate, transaction or connection completion, and
   * the closing wrappers. Braces opened in one branch of this Java code are closed in a later
   * branch under the same conditions, so every condition pair must be kept in step.
   */
  public void compile() throws CompilationException
  {
    // In old pessimistic mode the emitted code guards the instances map with synchronized blocks
    // and uses addInstance/removeInstance. In every other mode it uses
    // getWrapperInstance/addWrapperInstance keyed by primary key.
    boolean oldMode = home.descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
    boolean pessi = home.descriptor.getLockingMode() == EntityBeanDescriptor.PESSIMISTIC;
    EntityBeanDescriptor descriptor = (EntityBeanDescriptor)((EntityBeanCompilation)home.beanCompilation).descriptor;
    // doneNewCreate lives on the shared bean compilation, so when several create methods are
    // compiled for it, only the first emits newCreate.
    if(!((EntityBeanCompilation)home.beanCompilation).doneNewCreate)
    {
      ((EntityBeanCompilation)home.beanCompilation).doneNewCreate = true;
      source.append("public synchronized AbstractEJBObject newCreate (AbstractEJBContext _ctx, com.dorbevel.security.User _user) {\n");
      source.append("  EntityEJBObject xx = createBeanWrapperInstance((DorbevelEntityContext)_ctx, true);\n");
      source.append("try {\n");
      // The local variant copies the key from the context's remote wrapper and the remote variant
      // from the local one. Any exception in the copy is swallowed by the emitted empty catch.
      if(local)
        source.append("  xx.setPK_X(((EntityEJBObject)_ctx.remoteWrapper).getPrimaryKey_X());\n");
      else
        source.append("  xx.setPK_X(((EntityEJBObject)_ctx.localWrapper).getPrimaryKey_X());\n");
      source.append("}\ncatch(Exception e) {\n}\n");
      source.append("return xx;\n");
      source.append("}\n\n");
    }
    if(((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged())
    {
      // Writes the select and insert SQL into the generated source as block comments.
      source.append("/*");
      source.append(((EntityBeanCompilation)home.beanCompilation).persistenceManagerCompilation.table.getPreparedSelectStatement(true, null), true);
      source.append("*/\n");
      source.append("/*");
      source.append(((EntityBeanCompilation)home.beanCompilation).persistenceManagerCompilation.table.getPreparedInsertStatementPKFirst(true), true);
      source.append("*/\n");
    }
    // These wrapper starts are matched by addTransactionWrapperEnd and addMethodWrapperEnd at the
    // end of compile(), in reverse order.
    addMethodWrapperStart();
    addTransactionWrapperStart(true);
    // The emitted code takes the connection from the running transaction when there is one, and
    // from dataSourceContainer otherwise. Both use the Local-named getters for local homes.
    if(((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged())
      source.append("DataSourceConnection connection = " +
        "thread.transaction == null ?" +
        " dataSourceContainer.get" + (isLocal() ? "Local" : "") + "Connection() :" +
        " thread.transaction.get" + (isLocal() ? "Local" : "") + "Connection(this.dataSourceContainer);\n" +
        "\n");
    ((EntityBeanCompilation)home.beanCompilation).descriptor.getEJBClass();

    // sqlStatement is declared before the try so the SQLException handlers can append the failing
    // SQL text when SystemProperties.SQLLOG is set.
    source.append("String sqlStatement=null;");

    source.append("try\n{\n");
    source.append("DorbevelEntityContext context = getContextInstance(thread);\n");
    // The call timeout is emitted as a long literal, e.g. a timeout of 30000 becomes "30000l".
    source.append("response = (" + home.beanCompilation.getName() + ") " +
      "createBeanWrapperInstance(context, true);\n" +
      "response.startCall" + (isLocal() ? "Local" : "") + "(thread, " + this.descriptor.getCallTimeout() + "l, true);\n" +
      "response.transaction = thread.transaction;\n");
    // The wrapper slot of the context matching this view is cleared during the bean's create call
    // and restored in the emitted finally below, even when the call throws.
    if(local)
      source.append("context.localWrapper = null;\n");
    else
      source.append("context.remoteWrapper = null;\n");
    source.append("\n");
    source.append("");
    // For bean-managed persistence the bean's create method returns the key, so a local variable
    // receives it. Container-managed beans derive the key from fields afterwards.
    if(!descriptor.isContainerManaged())
    {
      source.append(descriptor.getPrimaryKeyClassName());
      source.append(" primaryKey;\n");
    }
    addClientInvocationDmsStart();
    source.append("try\n{\n" + (!descriptor.isContainerManaged() ? "primaryKey = " : "") + "response.object." + beanMethod.getName() + "(");
    appendArgs(source);
    source.append(");\n}\n" +
      "finally\n" +
      "{\n");
    if(local)
      source.append("context.localWrapper = response;\n");
    else
      source.append("context.remoteWrapper = response;\n");
    source.append("}\n\n");
    addClientInvocationDmsEnd();
    // Key derivation has four cases: a bean-managed bean uses the returned key; a single key field
    // is converted to the key class; a composite key copies each property field into
    // response.__<name>; automatic identity draws a new Long from the identity generator.
    if(!descriptor.isContainerManaged())
      source.append("response.primaryKey = primaryKey;\n");
    else if(descriptor.getPrimaryKeyField() != null)
      source.append("response.primaryKey = " + ClassUtils.getConvertSource("response.object." + descriptor.getPrimaryKeyField(), descriptor.getPrimaryKey().getType(), descriptor.getPrimaryKeyClass()) + ";\n");
    else if(!descriptor.isAutomaticIdentity()) {
      for(Iterator i = ((EntityBeanCompilation)home.beanCompilation).descriptor.getPrimaryKey().getPropertyFields().iterator(); i.hasNext();) {
        ContainerManagedField field = (ContainerManagedField)i.next();
      	source.append("response.__" + field.getName() + " = response.object." + field.getName() + ";\n");
      }
    } else source.append("response.primaryKey = new java.lang.Long(this.getIdentityGenerator().getNext());\n");

    // imIt marks that this call registered response as the wrapper for its key. The emitted
    // finally unregisters it only when imIt is true and wasCreatedOK is false.
    source.append("boolean wasCreatedOK = false;\n" +
      "boolean imIt = false;\n");

    // LOB variables are declared here, before the loop, and freed right after executeUpdate by
    // appendFreeLobVariables using the same _lobVariables list.
    Vector _lobVariables = new Vector();
    if(this.persistenceManager!=null) {
      StringBuffer sb = new StringBuffer();
      this.persistenceManager.appendLOBDeclareCode(sb, _lobVariables);
      source.append(sb.toString());
    }

    // Applies only to bean-managed beans, whose key comes from ejbCreate; a null key aborts with
    // EJBException before any registration.
    if(!((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged())
      source.append("if(response.primaryKey == null) throw new EJBException(\"ejbCreate() returned null\");\n");
    // Each pass of the emitted loop looks for another wrapper with the same key. If there is none,
    // it registers response, sets imIt and breaks. If there is one, it normally records
    // DuplicateKeyException and breaks. A pass can also end without a break, which sends the loop
    // round again for a fresh lookup.
    source.append("try\n" +
      "{\n" +
      "while(!imIt)\n" +
      "{\n" +
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In while(!imIt)\\n\");\n" +
      (((EntityBeanCompilation)home.beanCompilation).getName()) + " other;\n");
    // In old mode the lookup and addInstance share one synchronized(instances) block, so no other
    // thread can register the same key in between. The brace is closed after the other == null
    // branch.
    if(oldMode)
      source.append("synchronized(instances)\n" +
        "{\n" +
        "other = (" + (((EntityBeanCompilation)home.beanCompilation).getName()) + ")instances.get(response);\n");
    else
      source.append("other = (" + (((EntityBeanCompilation)home.beanCompilation).getName()) + ")getWrapperInstance(response.getPrimaryKey(), " + this.descriptor.getCallTimeout()  + "l, false);\n");

    source.append("if(other == null)\n" +
      "{\n"+
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In (other == null) case\\n\");\n");

    if(oldMode)
      source.append("addInstance(response);\n");
    else
      source.append("addWrapperInstance(response.getPrimaryKey(), response);\n");

    source.append("imIt = true;\n" +
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Breaking out of the while loop after adding\\n\");\n" +
      "break;\n" +
      "}\n");

    if(oldMode)
      source.append("}\n");
    source.append("\n" +
      "if(other != null)\n" +
      "{\n"+
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In (other != null) case\\n\");\n");

    // Old mode first joins a call on the other wrapper with a fixed literal timeout instead of the
    // descriptor's timeout. If the map no longer holds that wrapper, it ends the call and sets
    // other to null, so the loop retries instead of reporting a duplicate.
    if(oldMode)
      source.append("boolean otherReentrant = " +
        "other.startCall" + (isLocal() ? "Local" : "") + "(thread, " + 90000l + "l, true);\n" +
        "try\n" +
        "{\n" +
        "synchronized(instances)\n" +
        "{\n" +
        "if(instances.get(other) != other)\n" +
        "{\n" +
        "other.endCall" + (isLocal() ? "Local" : "") + "(otherReentrant);\n" +
        "other = null;\n" +
        "}\n" +
        "else\n" +
        "{\n");

    // With exclusive write access and a positive validity timeout, a cached wrapper whose
    // validityCheck is already past is dropped from the cache, and the loop runs again instead of
    // raising DuplicateKeyException.
    if(home.descriptor.hasExclusiveWriteAccess() && home.descriptor.getValidityTimeout() > 0L)
      source.append("if(other.validityCheck < other.getCurrentTime())\n" +
        "{\n" +
        "other.removeFromCache" + (local ? "Local" : "") + "(false, false);\n" +
        "}\n" +
        "else\n" +
        "{\n");
    // On a duplicate, the emitted code releases the new context, records the exception in
    // methodException and breaks; the exception is printed, not thrown here.
    source.append("response.releaseContext(false);\n" +
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing Duplicate exception :C1\");\n" +
      "methodException = new DuplicateKeyException(\"Entity already exists\");\n" +
      "methodException.printStackTrace(System.out);\n" +
      "break;\n" +
      "}\n");
    if(home.descriptor.hasExclusiveWriteAccess() && home.descriptor.getValidityTimeout() > 0L)
      source.append("}\n");
    // These closing braces must match what was opened above in the same mode. In old mode they
    // close the else, the synchronized block, the try with its endCall finally, and the other !=
    // null block.
    if(oldMode)
      source.append("}\n" +
        "}\n" +
        "finally\n" +
        "{\n" +
        "if(other != null) other.endCall" + (isLocal() ? "Local" : "") + "(otherReentrant);\n" +
        "}\n" +
        "}\n" +
        "}\n");
    else
      source.append("}\n");
    // Persistence runs only when no duplicate was found in memory.
    source.append("if(methodException == null)\n" +
      "{\n" +
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In (methodException == null) case\\n\");\n");
    if(((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged())
    {
      // Select-before-insert checks the table for the key first. The select SQL differs depending
      // on whether the emitted code runs inside a transaction.
      if(((EntityBeanCompilation)home.beanCompilation).descriptor.getDoSelectBeforeInsert())
      {
        source.append("Flag findStatementCached = new Flag(false);\n");
        source.append(" PreparedStatement findStatement = null;\n" +
          "if(thread.transaction == null)\n" +
          "{\n" +
          "findStatement = connection.getCustomStatement(findStatementCached,\"");
        source.append(((EntityBeanCompilation)home.beanCompilation).persistenceManagerCompilation.table.getPreparedSelectStatementOld(true), true);
        source.append("\");\n" +
          "sqlStatement = \"" + ((EntityBeanCompilation)home.beanCompilation).persistenceManagerCompilation.table.getPreparedSelectStatementOld(true) + "\";\n" .toString()+
          "}\n" +
          "else\n" +
          "{\n" +
          "findStatement = connection.getCustomStatement(findStatementCached,\"");
        source.append(((EntityBeanCompilation)home.beanCompilation).persistenceManagerCompilation.table.getPreparedSelectStatement(true, "findStatement"), true);
        source.append("\n" +
          "sqlStatement = \"" + ((EntityBeanCompilation)home.beanCompilation).persistenceManagerCompilation.table.getPreparedSelectStatement(true, null) + "\";\n" +

          "}\n");

        // The query timeout is set in whole seconds through integer division, e.g. a 30000 ms call
        // timeout gives 30 and anything under 1000 ms gives 0. This is emitted only outside old
        // mode.
        if(!oldMode)
          source.append("if(com.dorbevel.server.ApplicationServer.QUERY_TIMEOUT) findStatement.setQueryTimeout(" + (descriptor.getCallTimeout() / 1000L) + ");\n");
        // One TableIteration is shared by every appendPreparedSet call that binds this statement's
        // key parameters.
        TableIteration tableIteration = new TableIteration();
        // A single key field or automatic identity binds response.primaryKey, converted to the
        // field type. A composite key binds each property field straight from the bean object.
        if(((EntityBeanCompilation)home.beanCompilation).descriptor.getPrimaryKeyField() != null || ((EntityBeanCompilation)home.beanCompilation).descriptor.isAutomaticIdentity()) {
          ContainerManagedField field = ((EntityBeanCompilation)home.beanCompilation).descriptor.getPrimaryKey();
          ((EntityBeanCompilation)home.beanCompilation).persistenceManagerCompilation.table.appendPreparedSet(source, true, "findStatement", field.getType(), tableIteration, ClassUtils.getConvertSource("response.primaryKey", descriptor.getPrimaryKeyClass(), field.getType()), field, "context", true);
        } else
          for(Iterator i = ((EntityBeanCompilation)home.beanCompilation).getEntityBeanDescriptor().getPrimaryKey().getPropertyFields().iterator(); i.hasNext();) {
            ContainerManagedField field = (ContainerManagedField)i.next();
            persistenceManager.table.appendPreparedSet(source, true, "findStatement", field.getType(), tableIteration, "response.object." + field.getName(), field, "context", true);
          }
        source.append("debug(\"about to select ... \" + response.getPrimaryKey());\n");
        // A row found means a duplicate: the result set is closed and DuplicateKeyException
        // recorded. Otherwise an else-block opens for the insert, closed after the insert code.
        source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"executing select\\n\");\n" +
          "java.sql.ResultSet set = findStatement.executeQuery();\n" +
          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Done ...\\n\");\n" +
          "if(set.next())\n" +
          "{\n" +
          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"set.next() is true, which means, there is already an entry\\n\");\n" +
          "set.close();\n" +
          "response.releaseContext(false);\n" +
          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing Duplicate exception :C1\");\n" +
          "methodException = new javax.ejb.DuplicateKeyException(\"Entity already exists\");\n" +
          "}\n" +
          "else\n" +
          "{\n" +
          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"set.next() is false, so inserting the entry\\n\");\n" +
          "set.close();\n");
      }
      // The insert text is passed to getCustomStatement and also copied into sqlStatement for
      // error messages.
      source.append("\nPreparedStatement statement = connection.getCustomStatement(\"");
      source.append(persistenceManager.table.getPreparedInsertStatementPKFirst(true), true);
      source.append("\");\n");
      source.append("sqlStatement= \""+ persistenceManager.table.getPreparedInsertStatementPKFirst(true) +"\";\n");
      // The three variants differ only in where key values come from: bean fields for a single key
      // field, response.primaryKey for automatic identity, and the response.__ copies for a
      // composite key.
      if(((EntityBeanCompilation)home.beanCompilation).descriptor.getPrimaryKeyField() != null)
        persistenceManager.table.appendPreparedInsertStatementSetSource(home.beanCompilation.compilation.getContainer(), source, true, "statement", "response.object." , "response.object.", "context", true, true, null, null);
      else if(((EntityBeanCompilation)home.beanCompilation).descriptor.isAutomaticIdentity())
        persistenceManager.table.appendPreparedInsertStatementSetSource(home.beanCompilation.compilation.getContainer(), source, true, "statement", "response.object.", "response.primaryKey", "context", true, true, null, null);
      else
        persistenceManager.table.appendPreparedInsertStatementSetSource(home.beanCompilation.compilation.getContainer(), source, true, "statement", "response.object." , "response.__", "context", true, true, null, null);

      // Without select-before-insert, the emitted try around executeUpdate makes the database
      // rejection the duplicate check, turning any SQLException into CreateException.
      if(!((EntityBeanCompilation)home.beanCompilation).descriptor.getDoSelectBeforeInsert())
        source.append("try {\n");
      source.append("statement.executeUpdate();\n");
      if(((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged()) {
        // The emitted loop clears the highest set bit until the set is empty; for bits {2,5},
        // length 6 clears 5, length 3 clears 2, then length 0 stops. The CMP 1.x variant clones
        // the set into a local first.
        if (((EntityBeanCompilation)home.beanCompilation).descriptor.isCMP2_0())
          source.append("\nint i ; \n   while ((i = response.object.__dirtyBSet.length()) !=0) \n   { \n     response.object.__dirtyBSet.clear(i-1) ; \n   }\n");
        else
          source.append("\nBitSet dirtyBSet = (BitSet)response.dirtyBSet.clone();\n"+
                        "int i ; \n   while ((i = response.dirtyBSet.length()) !=0) \n   { \n     response.dirtyBSet.clear(i-1) ; \n   }\n");
      }

      // LOB variables are freed only after executeUpdate has used them.
      if(this.persistenceManager!=null) {
        this.persistenceManager.appendFreeLobVariables(source, _lobVariables);
      }
      if(!((EntityBeanCompilation)home.beanCompilation).descriptor.getDoSelectBeforeInsert()) {
        source.append("} catch (SQLException e) {\n");
        source.append("response.releaseContext(false);\n" +
          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing SQL exception :C1\\n\");\n" +
          "methodException = new javax.ejb.CreateException(e.getMessage());\n" +
          "}\n");
      }
      if(((EntityBeanCompilation)home.beanCompilation).descriptor.getDoSelectBeforeInsert())
        source.append("}\n\n");
    }
    // Bean-managed creation counts as successful once registration is done. Container-managed
    // creation also needs methodException to still be null after the duplicate and insert checks.
    source.append("wasCreatedOK = " + (((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged() ? "methodException == null" : "true")  + ";\n");
    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"wasCreatedOK = \" + wasCreatedOK);\n" +
      "}\n" +
      "}\n" +
      "finally\n" +
      "{\n" +
      "if(!wasCreatedOK && imIt)\n" +
      "{\n");
    // Failure cleanup undoes the registration made by this call: old mode removes it from the
    // instances map under its lock, and other modes call removeWrapperInstance.
    if(oldMode)
      source.append("synchronized(instances)\n{\nremoveInstance(response);\n}\n");
    source.append("response.transaction = null;\n");
    source.append("response.releaseContext(false);\n");
    if(!oldMode)
      source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Calling removeWrapperInstance R1 \\n\");\n" +
                    "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"wasCreatedOK = \" + wasCreatedOK + \", imIt = \" + imIt);\n"+
                    "removeWrapperInstance(response);\n");
    // The else branch runs whenever the cleanup does not, including when another wrapper held the
    // key and imIt stayed false.
    source.append("}\n" +
      "else\n" +
      "{\n" +
      "response.context.setLazy(false);\n" +
      "}\n" +
      "}\n" +
      "\n");



    List caughtEJBPostCreateExceptions = null;
    Method ejbPostCreateMethod;
    Class[] ejbPostCreateExceptions;
    try {
      // ejbPostCreate must have the same name suffix and parameter types as the bean's create
      // method. A missing method throws CompilationException after most of the body has already
      // been appended to source.
      ejbPostCreateMethod = descriptor.getEJBClass().getMethod((nameSuffix == "" ? "ejbPostCreate" : "ejbPostCreate" + nameSuffix), beanMethod.getParameterTypes());
      ejbPostCreateExceptions = ejbPostCreateMethod.getExceptionTypes();
    } catch(NoSuchMethodException e) {
      throw new CompilationException("No matching ejbPostCreate" + nameSuffix + "(...) for " + beanMethod + " found");
    }

    // Closes the outer try opened right after the connection declaration.
    source.append("}\n");
    if(((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged())
    {
      // The container-managed SQLException handler rolls back and logs. It records
      // CreateException, with the SQL text when SQLLOG is set, and closes the connection only when
      // no transaction owns it.
      source.append("catch(java.sql.SQLException e)\n" +
        "{\n" +
        "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Caught SQLException S1 : \" + e.getMessage());\n" +
        getRollbackTransaction("\"Database error: \" + e", "e") +
        "this.log(e);\n" +
        "response.releaseContext(false);\n"+
        "if (SystemProperties.SQLLOG) \n" +
        "{\n" +
        "methodException = new javax.ejb.CreateException(\"Error creating EntityBean: \" + e.getMessage()\n + sqlStatement);\n"+
        "}\n"+
        "else \n" +
        "{\n" +
        "methodException = new javax.ejb.CreateException(\"Error creating EntityBean: \" + e.getMessage());\n" +
        "}\n" +
        "if(thread.transaction == null)\n" +
        "{\n" +
        "connection.close(true);\n" +
        "connection = null;\n" +
        "}\n" +
        "}\n");
    }
    // The generated catch rolls back only when the throwable is none of the bean method's declared
    // exceptions. For declared A and B it emits if(!(t instanceof A) && !(t instanceof B)). Every
    // throwable is still stored in methodException.
    source.append("catch(Throwable t)\n" +
      "{\n" +
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Caught Throwable T1 : \" + t.getMessage());\n");
    if(beanExceptions == null)
      beanExceptions = beanMethod.getExceptionTypes();
    if(beanExceptions != null && beanExceptions.length > 0) {
      source.append("if(");
      for(int i = 0; i < beanExceptions.length; i++) {
        if(i > 0)
          source.append(" && ");
        source.append("!(t instanceof " + beanExceptions[i].getName() +")");
      }
      source.append(")\n");
      source.append("{\n");
    }
    source.append(getRollbackTransaction("\"Error in ejbCreate: \" + t", "t"));
    if(beanExceptions != null && beanExceptions.length > 0)
      source.append("}\n");
    source.append("\n" +
      "methodException = t;\n" +
      "}\n" +
      "finally\n" +
      "{\n" +
      "}\n" +
      "\n");
    // This try is opened only for container-managed beans without exclusive write access, matching
    // the catch and finally emitted near the end under the same condition.
    if(!home.descriptor.hasExclusiveWriteAccess() && home.descriptor.isContainerManaged())
      source.append("try\n{\n");
    source.append("if(methodException == null)\n" +
      "{\n" +
      "try\n" +
      "{\n" +
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Trying to call ejbPostCreate : \");\n");
    // The ejbPostCreate call is not emitted when the bean compilation reports the method as empty
    // for this name and argument encoding with a void return.
    if(!home.beanCompilation.isMethodEmpty((nameSuffix == "" ? EntityBeanCompilation.EJBPOSTCREATE : new ByteString("ejbPostCreate" + nameSuffix)), new ByteString(ClassUtils.getCodedArguments(beanMethod.getParameterTypes(), Void.TYPE)))) {
      boolean includesRemoteException = false;

      // Each exception that canThrow rejects must be a RemoteException or a subclass of it.
      // Anything else fails compilation, and so does a RemoteException under CMP 2.x.
      for(int i = 0; i < ejbPostCreateExceptions.length; i++) {
        if (!canThrow(ejbPostCreateExceptions[i], true, true)) {
          if((remoteExceptionClass == null ? (remoteExceptionClass = classForName("java.rmi.RemoteException")): remoteExceptionClass).isAssignableFrom(ejbPostCreateExceptions[i])) {
            includesRemoteException = true;
            if(((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged() && ((EntityBeanCompilation)home.beanCompilation).descriptor.isCMP2_0())
              throw new CompilationException("Can not throw java.rmi.RemoteException from an ejbPostCreate method with EJB 2.0 persistence (CMP 2.x), see chapter 10.6.5 of the EJB 2.0 specification");
          } else
            throw new CompilationException("Can not throw " + ejbPostCreateExceptions[i].getName() + " from " + ejbPostCreateMethod + ", it is not an exception thrown by the home interface create method");
        }
      }

      // A local home cannot throw RemoteException, so the emitted code wraps it in EJBException.
      if(includesRemoteException && local)
        source.append("try\n" +
          "{\n");
      // postCreatePE must be set before the DMS helpers run, because they splice its value into
      // the emitted code.
      postCreatePE = dmsMethodVar + postCreatePESuffix;
      addEjbPostCreateDmsStart();
      source.append("response.object.ejbPostCreate");
      if(nameSuffix != "")
        source.append(nameSuffix);
      source.append("(");
      appendArgs(source);
      source.append(");\n");
      addEjbPostCreateDmsEnd();
      if(includesRemoteException && local)
        source.append("}\n" +
          "catch(java.rmi.RemoteException e)\n" +
          "{\n" +
          "throw new javax.ejb.EJBException(e);\n" +
          "}\n");
    }
    // Outside a transaction the emitted code commits only without exclusive write access, then
    // releases the connection and nulls it so later cleanup skips it.
    if(home.descriptor.isContainerManaged())
    {
      source.append("\n" +
        "if(thread.transaction == null)\n" +
        "{\n" +
        (!((EntityBeanCompilation)home.beanCompilation).descriptor.hasExclusiveWriteAccess() ? "connection.commit();\n" : "") +
        "connection.release();\n" +
        "connection = null;\n" +
        "}\n");
    }
    // Inside a transaction the entity is enlisted with addCreatedEntity. A RollbackException
    // becomes EJBException for local homes and the remote exception type otherwise. The emitted
    // finally clears response.transaction whenever methodException is set.
    source.append("\n" +
      "if(thread.transaction != null)\n" +
      "{\n" +
      "try\n" +
      "{\n" +
      "response.transaction = thread.transaction;\n" +
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Adding the created entity to the transaction : \");\n" +
      "thread.transaction.addCreatedEntity(response);\n" +
      "}\n" +
      "catch(javax.transaction.RollbackException e)\n" +
      "{\n" +
      "throw new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Transaction was rolled back: \" + e.getMessage());\n" +
      "}\n" +
      "}\n" +
      "}\n" +
      "finally\n" +
      "{\n" +
      "if(methodException != null) response.transaction = null;\n" +
      "}\n" +
      "}\n");
    // On failure outside a transaction, any connection still open is closed.
    if(((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged())
      source.append("else if(thread.transaction == null)\n" +
        "{\n" +
        "if(connection != null)\n" +
        "{\n" +
        "connection.close(true);\n" +
        "connection = null;\n" +
        "}\n" +
        "}\n");
    // The catch blocks emitted here belong to the try opened above for container-managed,
    // non-exclusive beans.
    if(((EntityBeanCompilation)home.beanCompilation).descriptor.isContainerManaged() && !home.descriptor.hasExclusiveWriteAccess())
    {
      source.append("}\n" +
        "catch(java.sql.SQLException e)\n" +
        "{\n" +
        getRollbackTransaction("\"Database error: \" + e", "e") +
        "response.releaseContext(false);\n"+
        "if (SystemProperties.SQLLOG) \n" +
        "{\n" +
        "methodException = new " + ((isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")) + "(\"Error creating EntityBean: \" + e.getMessage()\n +  sqlStatement);\n"+
        "}\n"+
        "else \n" +
        "{\n" +
        "methodException = new " + ((isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")) + "(\"Error creating EntityBean: \" + e.getMessage());\n" +
        "}\n" +
        "connection.close(true);\n" +
        "connection = null;\n");
      // Home methods log through this; others log through getMyHome().
      if(homeMethod)
        source.append("this.log(e);\n");
      else
        source.append("getMyHome().log(e);\n");
      source.append("}\n" +
        "catch(Exception e)\n" +
        "{\n");
      // Same declared-exception guard as the Throwable handler: undeclared exceptions are rolled
      // back and wrapped, declared ones are passed through unchanged in methodException.
      if(beanExceptions == null)
        beanExceptions = beanMethod.getExceptionTypes();
      if(beanExceptions != null && beanExceptions.length > 0) {
        source.append("if(");
        for(int i = 0; i < beanExceptions.length; i++) {
          if(i > 0)
            source.append(" && ");
          source.append("!(e instanceof " + beanExceptions[i].getName() +")");
        }
        source.append(")\n");
        source.append("{\n");
      }


      source.append(getRollbackTransaction("\"Database error: \" + e", "e") +
        "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating EntityBean: \" + e.getMessage());\n" +
        (homeMethod ? "this" : "this.context.home") + ".log(e);\n");
      if(beanExceptions != null && beanExceptions.length > 0)
        source.append("}\n" +
          "else \n" +
          "{\n" +
          "methodException = e;\n" +
          "}\n");
      // The emitted finally closes the connection only if no earlier branch already nulled it and
      // no transaction owns it.
      source.append(
        "response.releaseContext(false);\n" +
        "if(thread.transaction == null)\n" +
        "{\n" +
        "connection.close(true);\n" +
        "connection = null;\n" +
        "}\n" +
        "}\n" +
        "finally\n" +
        "{\n"+
        "if(connection != null && thread.transaction == null)\n" +
        "{\n" +
        "connection.close(true);\n" +
        "connection = null;\n" +
        "}\n" +
        "}\n");
    }
    // Closes the transaction and method wrappers in reverse order of their starts at the top of
    // compile().
    addTransactionWrapperEnd(true);
    addMethodWrapperEnd();
  }


  public String getResponseTypeName()
  {
    // The generated wrapper class name, which is also the cast target when the emitted code
    // creates response.
    return home.beanCompilation.getName();
  }

  protected void appendReturnResponse()
  {
    // A remote create on a bean compilation marked local returns the wrapper's remote object cast
    // to the remote interface. Every other combination uses the inherited return.
    if(local || !home.beanCompilation.local)
      super.appendReturnResponse();
    else
      source.append("return (" + ((EntityBeanCompilation)home.beanCompilation).descriptor.getRemoteName() + ")response.__getRemoteObject();\n");

  }


  protected void appendArgs(ByteString buffer)
  {
    // Writes to source, which every caller here passes as buffer. For three arguments it emits
    // "argument0, argument1, argument2"; for none it emits nothing.
    for(int i = 0; i < args.length; i++)
    {
      if(i > 0)
        source.append(", ");
      source.append("argument");
      source.append(i);
    }
  }

  /**
   * Emits cleanup for response when it exists. Without exclusive write access and outside a
   * transaction, the wrapper is removed from the cache if its key was set. endCall(false) is
   * always emitted afterwards.
   */
  protected void addPreResetContainer()
  {
    boolean oldMode = home.descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
    source.append("if(response != null)\n{\n");
    if(!((EntityBeanDescriptor)descriptor).hasExclusiveWriteAccess())
    {
      source.append("if(thread.transaction == null)\n{\nboolean doRemoveFromCache;\n");
      if(oldMode)
        source.append("synchronized(instances)\n{\n");
      source.append("doRemoveFromCache = ");
      // A composite container-managed key requires each field to differ from its type's default
      // value. The chain of && is closed by the trailing instances check in old mode or by "true"
      // otherwise. If the property fields are null, the iterator is null and no field conditions
      // are added.
      if(home.descriptor.isContainerManaged() && home.descriptor.getPrimaryKeyField() == null)
        for(Iterator i = home.descriptor.getPrimaryKey().getPropertyFields() != null ? home.descriptor.getPrimaryKey().getPropertyFields().iterator() : null; i != null && i.hasNext();)
        {
          ContainerManagedField field = (ContainerManagedField)i.next();
          source.append("response.__" + field.getName() + " != " + ClassUtils.getDefaultValue(field.getType()) + " && ");
        }
      else
        source.append("response.primaryKey != null && ");
      if(oldMode)
        source.append("instances.get(response) == response;\n" +
          "}\n" +
          "if(doRemoveFromCache) response.removeFromCache" + (local ? "Local" : "") + "(false, false);\n");
      else
        source.append("true;\nif(doRemoveFromCache) response.removeFromCacheNew" + (local ? "Local" : "") + "(false, false);\n");
      source.append("}\n");
    }
    source.append("response.endCall" + (isLocal() ? "Local" : "") + "(false);\n" +
      "}\n");
  }


  /**
   * Converts the checked ClassNotFoundException into NoClassDefFoundError, so the constructor and
   * compile() can resolve classes inline without catching it.
   */
  static Class classForName(String className)
  {
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
  }
}
