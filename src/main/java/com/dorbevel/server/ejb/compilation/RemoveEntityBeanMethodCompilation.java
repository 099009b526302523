/*
 * Generates Java source for an entity bean's remove method. It builds a wrapper method that runs
 * inside the method and transaction wrappers and delegates to a generated __removeCore method. The
 * core invokes ejbRemove. For container-managed persistence it then cascades or clears related
 * fields and executes the prepared DELETE bound to the primary key. It releases the context and
 * the pooled key in a finally block. compile temporarily points the shared source buffer at a
 * separate buffer for the core, then restores it and appends the core after the wrapper.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MapORMapping;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;
import java.util.Iterator;

public class RemoveEntityBeanMethodCompilation
  extends EntityBeanMethodCompilation
{
  /**
   * Source fragments spliced into generated code: quickHome casts the home to EntityEJBHome,
   * quickWrapper casts the chosen wrapper, and qqWrapper is the bare wrapper field that gets
   * nulled before the context is released.
   */
  String quickHome,
    quickWrapper,
    qqWrapper;

  /**
   * Passes "ejbRemove" as the bean method to invoke. The local flag picks context.localWrapper for
   * local interfaces and context.remoteWrapper for remote ones, and later also picks the Local
   * connection getters and the local or remote exception types.
   */
  public RemoveEntityBeanMethodCompilation(EntityBeanCompilation compilation, Method method, boolean local)
    throws CompilationException
  {
    super (compilation, method, "ejbRemove", local);

    this.quickHome = "((EntityEJBHome) getMyHome())";

    if(local) {
      this.quickWrapper = "((EntityEJBObject)context.localWrapper)";
      this.qqWrapper = "context.localWrapper";
      } else {
      this.quickWrapper = "((EntityEJBObject)context.remoteWrapper)";
      this.qqWrapper = "context.remoteWrapper";
      }
  }

  /**
   * True except while the core method is being generated, when it makes
   * getIsUserTransactionExpression return the name of __removeCore's own isUserTransaction
   * parameter.
   */
  private boolean useSuperUserTransaction = true;

  public String getIsUserTransactionExpression ()
  {
    if (useSuperUserTransaction)
      return super.getIsUserTransactionExpression ();
    else
      return "isUserTransaction";
  }

  /**
   * Emits the wrapper, which calls __removeCore, into the current buffer. Swaps in a fresh buffer
   * for the core method body. Then restores the buffer, closes the wrappers and appends the core.
   * The restore at the end must happen before addTransactionWrapperEnd, or the wrapper's closing
   * code would land inside the core method.
   */
  public void compile() throws CompilationException
  {
    // locking mode 4 is the old persistence mode
    boolean oldMode = this.compilation.descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;

    // For container-managed beans, the DELETE statement is written as a comment into the generated
    // wrapper.
    if(this.compilation.getEntityBeanDescriptor().isContainerManaged()) {
      this.source.append("// ");
      this.source.append(this.compilation.persistenceManagerCompilation.table.
        getPreparedDeleteStatement(false),
        true);
      this.source.append("\n");
    }

    // The wrapper passes the superclass's user-transaction expression into the core, because
    // inside the core that value is only available as the isUserTransaction parameter.
    addMethodWrapperStart();
    addTransactionWrapperStart (true);

    // code for calling the core method
    this.source.append( "methodException = __removeCore(thread, methodException, " + super.getIsUserTransactionExpression () + ");\n");

    // From here until the buffer is restored, every append goes into coreSource, which ends up as
    // a separate method placed after the wrapper.
    ByteString coreSource = new ByteString(200);
    ByteString oldSource = this.source;
    this.source = coreSource;

    // Reset to true after the core is finished, so later generation again uses the superclass
    // expression.
    useSuperUserTransaction = false;

    // Compile the core method
    this.source.append( "\n"
                        + "public Throwable __removeCore(ThreadState thread, Throwable methodException, boolean isUserTransaction) throws javax.ejb.RemoveException"
                        + (local ? "" : ", java.rmi.RemoteException") + "\n"
                        + "{\n");

    this.source.append( "long ctoken = 0;\n");

    addCreateStateKeepers();
    addEJBInvocation(false, false);

    // if ejbRemove threw, the context is released and the exception is returned
    this.source.append( "if(methodException != null)\n"
                        + "{\n"
                        + this.qqWrapper + " = null;\n"
                        + this.quickHome + ".releaseContextInstance(this.context);\n"
                        + "return methodException;\n"
                        + "}\n");

    // Actually remove the bean's core
    this.source.append( "try\n"
                        + "{\n");

    TableIteration tableIteration = new TableIteration();

    if(this.compilation.getEntityBeanDescriptor().isContainerManaged()) {
      // Uses the running transaction's connection when there is one, and otherwise a connection
      // taken directly from the home's data source container. The finally block below closes the
      // connection only in the no-transaction case.
      this.source.append( "DataSourceConnection connection = thread.transaction == null ? "
                          + this.quickHome + ".dataSourceContainer.get" + (this.isLocal() ? "Local" : "") + "Connection() : "
                          + "thread.transaction.get" + (this.isLocal() ? "Local" : "") + "Connection(" + this.quickHome + ".dataSourceContainer);\n");
      this.source.append( "String sqlStatement = null;\n");
      this.source.append( "try\n"
                          + "{\n");
      // Cascades and relation resets run only when the bean object exists and ejbRemove did not
      // fail. This brace is closed after the field loop.
      this.source.append( "if(this.context.getObject() != null && methodException == null) {\n");

      // ... cascade-delete
      Iterator i = this.compilation.getEntityBeanDescriptor().getContainerManagedFields().iterator();

      while(i.hasNext()) {
        ContainerManagedField field = (ContainerManagedField) i.next();

        // Only fields with a peer are handled here. Cascade-delete peers are removed. Other peers
        // that have a relation get their relation field reset instead.
        if(field.getPeer() != null) {
          if(field.getPeer().isCascadeDelete()) {
            if(field.getORMapping() != null) {
              // For OR-mapped fields, a null field is first filled with a new wrapper of the
              // mapping's wrapper class, so that deleteOR always has an object to work on.
              if(!(field.getORMapping() instanceof MapORMapping)) {  // map mappings are skipped
                this.source.append( "if(this._getObject()." + field.getName() + " == null)\n");
                this.source.append( "this._getObject()." + field.getName() + " = new " + field.getORMapping().getWrapperName() + "(context);\n");
                this.source.append( "com.dorbevel.server.ejb.EJBUtils.deleteOR(this._getObject()." + field.getName() + ", true);\n\n");
                }
              }
            else {
              // The field is cleared before __removeIfAlive is called on the referenced bean.
              // Remote, EJB and remove exceptions are each logged and rolled back rather than
              // propagated.
              this.source.append( "if(this.context.getObject() != null && this._getObject()." + field.getName() + " != null)\n"
                                  + "{\n"
                                  + "try\n"
                                  + "{\n"
                                  + "com.dorbevel.server.ejb.EntityEJBObject cascadeRemove = (com.dorbevel.server.ejb.EntityEJBObject)this._getObject()." + field.getName() + ";\n"
                                  + "this._getObject()." + field.getName() + " = null;\n"
                                  + "cascadeRemove.__removeIfAlive();\n"
                                  + "}\n"
                                  + "catch(java.rmi.RemoteException e)\n"
                                  + "{\n"
                                  + getLogAndRollbackCode ("e", true)
                                  + "}\n"
                                  + "catch(javax.ejb.EJBException e)\n"
                                  + "{\n"
                                  + getLogAndRollbackCode ("e", true)
                                  + "}\n"
                                  + "catch(javax.ejb.RemoveException e)\n"
                                  + "{\n"
                                  + getLogAndRollbackCode ("e", true)
                                  + "}\n"
                                  + "}\n");
              }
            }
          else if(field.getPeer().getRelation() != null) {
            // Reset the relation field: a Collection becomes Collections.EMPTY_LIST,
            // a Set becomes Collections.EMPTY_SET (or a new HashSet if that is unavailable),
            // any other type is set to null.
            String empty;
            // Compares the field's declared type by identity with java.util.Collection and
            // java.util.Set. The class objects are looked up on first use and cached in the static
            // fields.
            if(field.getType() == (collectionClass == null ? collectionClass = classForName("java.util.Collection") : collectionClass))
              empty = "java.util.Collections.EMPTY_LIST";
            else if(field.getType() == (setClass == null ? setClass = classForName("java.util.Set") : setClass)) {
              Object x; // throwaway...
              empty = null;
              try {
                Class c = Class.forName("java.util.Collections");
                if((x = c.getField("EMPTY_SET")) == null)
                  empty = "new java.util.HashSet()";
                else
                  empty = "java.util.Collections.EMPTY_SET";
                }
              catch(Throwable t) {
                // any failure falls back to a HashSet
                empty = "new java.util.HashSet()";
                }
              }
            else
                  empty = "null";
            // Each relation field is reset through its __core__set method with the value chosen
            // above, again only if the bean object still exists.
            this.source.append("if(this.context.getObject() != null) this._getObject().__core__set" + field.getName() +"(" + empty +");\n");
            }
          }

        // Called for every container-managed field. It shares tableIteration with the key binding
        // generated later.
        this.compilation.persistenceManagerCompilation.table.appendPreparedSet (this.source,
                                                                                false,
                                                                                "statement",
                                                                                field.getType(),
                                                                                tableIteration,
                                                                                "this._getObject()." + field.getName(),
                                                                                field,
                                                                                "context",
                                                                                false);
        }

      this.source.append( "}\n");
      }

    if(this.compilation.getEntityBeanDescriptor().isContainerManaged()) {
      this.source.append( "if(this.context != null)\n"
                          + "{\n");
      // When the batch size is greater than 1, the batch size and false are passed as extra
      // arguments to getCustomStatement. sqlStatement keeps the SQL text so it can be added to
      // error messages.
      this.source.append( "PreparedStatement statement = connection.getCustomStatement(\"");
      this.source.append( this.compilation.persistenceManagerCompilation.table.getPreparedDeleteStatement(false), true );
      this.source.append( "\"");

      EntityBeanDescriptor bean = this.compilation.descriptor;
      if (bean.getBatchSize() > 1) {
        this.source.append("," + bean.getBatchSize() + ",false");
      }
      this.source.append( ");\n");
      this.source.append( "sqlStatement = \""
                          + this.compilation.persistenceManagerCompilation.table.getPreparedDeleteStatement(false)
                          + "\";\n");

      // A compound key, meaning one with no primkey field and no automatic identity, binds each
      // key property from the bean's __<name> field. Otherwise the single primaryKey value is
      // converted from the prim-key-class to the field's type.
      if(this.compilation.getEntityBeanDescriptor().getPrimaryKeyField() == null && !this.compilation.getEntityBeanDescriptor().isAutomaticIdentity()) {
        Iterator i = this.compilation.descriptor.getPrimaryKey().getPropertyFields().iterator();

        while(i.hasNext()) {
          ContainerManagedField field = (ContainerManagedField)i.next();

          this.compilation.persistenceManagerCompilation.table.appendPreparedSet(this.source,
                                                                                 false,
                                                                                 "statement",
                                                                                 field.getType(),
                                                                                 tableIteration,
                                                                                 "this.__" + field.getName(),
                                                                                 field,
                                                                                 "context",
                                                                                 true);
          }
        }
      else {
        ContainerManagedField mainField = this.compilation.getEntityBeanDescriptor().getPrimaryKey();

        try {
          this.compilation.persistenceManagerCompilation.table.
            appendPreparedSet (this.source,
                               false,
                               "statement",
                               mainField.getType(),
                               tableIteration,
                               ClassUtils.getConvertSource ("this.primaryKey",
                                                            this.compilation.descriptor.getPrimaryKeyClass(),
                                                            mainField.getType()),
                               mainField,
                               "context",
                               true);
          }
        catch (IllegalArgumentException t) {
          // ClassUtils.getConvertSource signals incompatible types with IllegalArgumentException,
          // which becomes a CompilationException here, so the generation fails.
          throw new CompilationException ("Incompatible type for prim-key-class and the type of the specified primkey-field: " + t.getMessage ());
          }
        }

      long timeout = this.compilation.getEntityBeanDescriptor().getCallTimeout();
      // The call timeout is in milliseconds and is truncated to whole seconds, so 2500 gives
      // setQueryTimeout(2) and 900 gives setQueryTimeout(0). The setting is applied only when
      // EXECUTE_TIMEOUT is on at run time.
      if(timeout > 0) this.source.append("if(com.dorbevel.server.ApplicationServer.EXECUTE_TIMEOUT) statement.setQueryTimeout(" + ((int)(timeout/1000)) + ");\n");

      // With batching, the update count is not checked. Without batching, a delete that affects no
      // rows sets a RemoveException naming the primary key.
      if (bean.getBatchSize() > 1) {
        this.source.append("statement.executeUpdate();\n");
      } else {
        this.source.append(
          "if(statement.executeUpdate() < 1)\n"
            + "{\n"
            + "methodException = new javax.ejb.RemoveException(\"No such entity: \" + this.getPrimaryKey());\n"
          + "}\n"
        );
      }

      this.source.append("}\n");
    }

    // Cacheable beans that are not read-only BMP have their cached object marked as removed.
    if(!this.compilation.getEntityBeanDescriptor().isReadOnlyBMP() && this.compilation.getEntityBeanDescriptor().commitOption.isCacheable()) {
      this.source.append("this._getObject()._setState(ExtendedContainerManagedObject.State.k_removed, false);");
    }

    this.source.append( "}\n");

    if(this.compilation.getEntityBeanDescriptor().isContainerManaged()) {
      // A database error is logged and rolled back. It becomes an EJBException for local beans or
      // an OrionRemoteException for remote ones, and the SQL text is appended when SQLLOG is set.
      this.source.append( "catch(SQLException e) {\n");
      this.source.append( getLogAndRollbackCode ("e", true)
                          + "if (SystemProperties.SQLLOG) \n"
                          + "{\n"
                          + "methodException = new " + (this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e.getMessage()\n +  sqlStatement, e);\n"
                          + "}\n"
                          + "else \n"
                          + "{\n"
                          + "methodException = new " + (this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e.getMessage(), e);\n"
                          + "}\n"
                          );
      this.source.append( "}\n");
      this.source.append( "finally\n"
                          + "{\n");
      // Outside a transaction, the connection is closed here and the context is set to lazy.
      // Inside a transaction, the transaction keeps the connection.
      this.source.append( "if(thread.transaction == null)\n"
                          + "{\n"
                          + ""
                          + "connection.close(true);\n"
                          + "connection = null;\n"
                          + "this.context.setLazy(true);\n"
                          + "}\n");
      this.source.append( "}\n");
      // Closes the outer try that was opened before the container-managed block, so the finally
      // below covers both persistence kinds.
      this.source.append( "}\n");
      }

    this.source.append( "finally\n"
                        + "{\n");

    // Under the old pessimistic locking mode, the cleanup runs while synchronized on the home's
    // instances. The block is closed after the cache removal.
    if(oldMode) {
      this.source.append( "synchronized(" + this.quickHome + ".instances)\n"
                          + "{\n");
      }
    // The context is released here only on success, its wrapper cleared first as releasing
    // requires. The failure path released it earlier.
    this.source.append( "if(this.context != null)\n"
                        + "{\n"
                        + "if(methodException == null)\n"
                        + "{\n"
                        + this.qqWrapper + " = null;\n"
                        + this.quickHome + ".releaseContextInstance(this.context);\n"
                        + "}\n");

    if(oldMode) {
      // Bean-managed beans in old mode are also removed from the cache. A RemoteException from
      // that call is rethrown as a RemoveException.
      if(!this.compilation.getEntityBeanDescriptor().isContainerManaged()) {
        this.source.append( "try {\n"
                            + "removeFromCache(true, true);\n"
                            + "} catch (java.rmi.RemoteException re) {\n"
                            + "throw new javax.ejb.RemoveException(re.getMessage());\n"
                            + "}\n");
        }

      this.source.append( "}\n");
      }
    else {
      // In other locking modes, the bean is removed from the home's primary-key pool inside the
      // context-not-null block. The call is wrapped by convertRemoteException according to the
      // local flag.
      this.source.append ( ClassCompilation.convertRemoteException
                            ( "((DBEntityEJBHome)"
                              + this.quickHome
                              + ").removePKPool(this)",
                              this.local
                            )
                          );
      }
    // For bean-managed beans, the bean is also detached from the transaction variable, if there is
    // one.
    if (!this.compilation.getEntityBeanDescriptor().isContainerManaged()) {
      this.source.append("if (transaction != null) transaction.removeBean(this);");
      }
    // These two braces close the context check and the finally. In old mode, the brace already
    // emitted for the synchronized block makes the count match.
    this.source.append ("}\n");
    this.source.append ("}\n");

    // The core returns whatever exception was collected, or null on success, and the wrapper
    // assigns it back to methodException.
    this.source.append( "return methodException;\n"
                        + "}\n");

    this.useSuperUserTransaction = true;
    this.source = oldSource;
    addTransactionWrapperEnd (true);
    addMethodWrapperEnd();
    this.source.append (coreSource);
  }

  static Class collectionClass, setClass;
  /**
   * Turns a missing class into NoClassDefFoundError, so the lookups used in the type comparisons
   * above need no checked exception handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage ());
    }
  }
}
