/*
 * Generates the Java source of one entity-bean business method wrapper by appending text to the
 * inherited source buffer. compile() fixes the order: method and transaction start, an optional
 * lazy state load, state keepers, the bean invocation, commit-option flags, save state, then the
 * closing wrappers. The state keepers declare `_field` copies taken before the call, and the
 * save-state step later compares them against the live object, so those two steps must bracket the
 * invocation. isGetterOnly is set once in the constructor; it suppresses both steps and selects
 * the read flag over the write flag.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.CommitOptionDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.MapORMapping;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;

public class EntityBeanMethodCompilation
  extends BeanMethodCompilation
{
  protected EntityBeanCompilation compilation;

  /**
   * True when the method is treated as read-only; it disables the state keepers and the save-state
   * code and selects the read flag in addOCALocking.
   */
  protected boolean isGetterOnly;
  protected String qqHome;
  protected String qqWrapper;

  public EntityBeanMethodCompilation
    (EntityBeanCompilation compilation, Method method, String beanMethodName,
     boolean local)
    throws CompilationException
  {
    super (compilation, compilation.getDescriptor(),
           method, false, true, beanMethodName, local);
    this.compilation = compilation;

    synced = false;

    // An abstract method with no parameters counts as a getter, while abstract methods with
    // parameters keep the default false. Concrete methods ask the bean compilation, keyed by
    // method name and the coded argument and return signature.
    if( Modifier.isAbstract( beanMethod.getModifiers() ) )
    {
      if( beanMethod.getParameterTypes().length == 0 )
      {
        isGetterOnly = true;
      }
    }
    else
    {
      isGetterOnly = compilation.isGetterOnly( new ByteString( beanMethod.getName() ),
                                               new ByteString( ClassUtils.getCodedArguments( beanMethod.getParameterTypes(),
                                                                                             beanMethod.getReturnType())
                                                               )
                                               );
    }

    // Expression spliced into generated code to reach the home; the bean-managed branch of
    // addSaveState uses it to log database errors.
    qqHome = "((EntityEJBHome) getMyHome())";

    qqWrapper = (local ?
                 " ((EntityEJBObject) context.localWrapper)" :
                 "((EntityEJBObject) context.remoteWrapper)");
  }

  /**
   * Emitted at transaction start: the trail check comes first. Then, if a positive validity
   * timeout is configured, the state is reloaded once validityCheck has fallen behind the current
   * time, and any load failure releases the context instead of propagating.
   */
  protected void addStartTransactionMiddle()
  {
    addTrailCheck();

    if( compilation.descriptor.getValidityTimeout() > 0)
    {
      source.append( "if(this.validityCheck < getCurrentTime() && this._getObject() != null)\n{\n" +
                     "try\n{\nloadState(thread.transaction);\n}\n" +
                     "catch(java.io.IOException e)\n{\nreleaseContext(false);\n}\n" +
                     "catch(ClassNotFoundException e)\n{\nreleaseContext(false);\n}\n" +
                     "catch(java.sql.SQLException e)\n{\nreleaseContext(false);\n}\n" +
                     "catch(javax.ejb.NoSuchEntityException e)\n{\nreleaseContext(false);\n}\n" +
                     "}\n\n"
                     );
    }
  }

  public void compile()
    throws CompilationException
  {
    addMethodWrapperStart ();
    addTransactionWrapperStart (true);
    addLoadState ();
    addCreateStateKeepers ();
    addEJBInvocation ();
    addOCALocking();
    addSaveState ();
    addTransactionWrapperEnd (true);
    addMethodWrapperEnd ();
  }

  private void addOCALocking()
    throws CompilationException
  {
    CommitOptionDescriptor co = compilation.descriptor.commitOption;

    source.append( "// OC: " + getMethodName() + " " + isGetterOnly
      + " " + co.getOptionStr() + " " + co.getOption() + "\n" );

    // Only commit option 4 emits code. The emitted if guards just the single flag statement that
    // follows it, so no flag is set when no entity bean is present.
    if( co.getOption() == 4 )
    {
      source.append( "// set oc flags ...\n" );
      source.append( "if(this.getEntityBean() != null)\n" );

      if( isGetterOnly )
      {
        source.append( "this._getObject()._setFlag(ExtendedContainerManagedObject.Flag.k_read,true);\n" );
      }
      else
      {
        source.append( "this._getObject()._setFlag(ExtendedContainerManagedObject.Flag.k_write,true);\n" );
      }
    }
  }

  protected void addTrailCheck()
  {
    // Locking mode 4 reactivates with reActivate(); every other mode uses reActivateNew, or
    // reActivateNewLocal for local views.
    boolean oldMode = compilation.getEntityBeanDescriptor().getLockingMode() == 4;

    // Generated guard: when the context or its object is missing and there is no trail, the bean
    // is reactivated; when a trail exists, the call is forwarded to it instead of running here.
    source.append( "if((this.context == null) || (this.context.getObject() == null))\n{\n" +
                   "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"object is null\");\n" +
                   "if(trail == null) { \n" );

    if( oldMode )
    {
      source.append( "\treActivate();\n" );
    }
    else
    {
      source.append( "    if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"trail is also null, calling reActivateNew()\");\n" +
                     "    reActivateNew" +
                     (local ? "Local" : "") +
                     "();\n" );
    }

    // The emitted loop follows trail.trail to the last link of the chain, so the forwarded call
    // reaches the final delegate.
    source.append( "}\n\n" +
                   "if(trail != null)\n{\n" +
                   "while(trail.trail != null) trail = trail.trail;\n" );

    if( method.getReturnType() != void.class )
    {
      source.append( "return " );
    }
    else
    {
      source.append( "" );
    }

    source.append( "trail." +
                   method.getName() +
                   "(" );

    // Arguments are forwarded under the generated names argument0 to argumentN-1, so with two
    // parameters the emitted call reads trail.m(argument0, argument1).
    for( int i = 0; i < args.length; i++ )
    {
      if( i > 0 )
      {
        source.append(", " );
      }

      source.append( "argument" );
      source.append( i );
    }

    source.append( ");\n" );

    // A non-void result has already been returned by the return prefix; a void call needs an
    // explicit return so the local body does not also run after delegation.
    if( method.getReturnType() == void.class )
    {
      source.append( "return;\n" );
    }
    source.append( "}\n" +
                   "}\n\n" );
  }

  protected void addCreateStateKeepers ()
  {
    // Copies are made under the same condition addSaveState uses for its per-field comparisons: a
    // non-getter, container-managed bean without an isModified method.
    if( !isGetterOnly &&
        compilation.getEntityBeanDescriptor().isContainerManaged() &&
        !compilation.hasIsModifiedMethod )
    {
      Iterator iterator = compilation
        .persistenceManagerCompilation.table.getFields().iterator();

      while (iterator.hasNext ())
      {
        ContainerManagedField field
          = (ContainerManagedField) iterator.next ();

        // OR-mapped collections and maps are checked through their wrappers' own dirty state and
        // get no copy, but OR-mapped arrays are still copied because addSaveState compares them
        // like other objects.
        if( field.getORMapping() != null &&
            !field.getType().isArray() )
        {
          continue;
        }

        Class type = field.getType();

        source.append( "" );
        // Declares a local such as `int _price = ...`, typed by the field's source notation and
        // initialised by the code that appendCloneSource appends from the current object.
        source.append( ClassUtils.getSourceNotation( type, 0 ) );

        source.append
          (" _" + field.getName () + " = ");

        compilation.compilation.appendCloneSource
          ("", false, source, "this._getObject()", "this.context", field,
           "_" + field.getName (), local);
      }
    }
  }

  /**
   * Classes resolved lazily through classForName on first use and cached in these statics for
   * every later compilation.
   */
  static Class collectionClass;
  static Class setClass;
  static Class vectorClass;
  static Class hashtableClass;
  static Class propertiesClass;
  static Class illegalArgumentExceptionClass;

  protected void addSaveState ()
  {
    // With this set, each field gets its own `if(changed) dirtyBSet.set(index);` statement in the
    // generated code.
    final boolean onlyUpdateChangedFields = true;
    if (!isGetterOnly)
    {
      source.append ("if(this.context != null && this.context.getObject() != null)\n{\n");

      if( compilation.getEntityBeanDescriptor().isContainerManaged()
          && !compilation.hasIsModifiedMethod )
      {
        // A field's bit index equals its position in the table's field order, and OR-mapped fields
        // count too: for fields a (int), b (String) and c (mapped Collection) the bits are 0, 1
        // and 2.
        int currentIndex = 0;

        if ( !onlyUpdateChangedFields )
        {
          if( compilation.cmp2_0 )
            source.append ("\nthis._getObject().__dirty |= ((");
          else
            source.append ("\nthis.dirty |= ((");
        }

        boolean firstField = true;
        Iterator iterator = compilation
          .persistenceManagerCompilation.table.getFields().iterator();

        while (iterator.hasNext ())
        {
          ContainerManagedField field
            = (ContainerManagedField) iterator.next ();

          if ( !onlyUpdateChangedFields )
          {
            if ( !firstField ) source.append (" || ");
          }
          firstField = false;

          if ( onlyUpdateChangedFields ) source.append ("if(");

          // An OR-mapped field is dirty when the live value is no longer the container's OR
          // wrapper, for example after the bean assigned a new collection, or when the wrapper
          // reports itself dirty. The Vector, Hashtable and Properties wrappers keep that state on
          // an inner list or map.
          if( field.getORMapping() != null &&
              !field.getType().isArray() )
          {
            if( field.getORMapping() instanceof CollectionORMapping )
            {
              CollectionORMapping collectionMapping
                = (CollectionORMapping) field.getORMapping();

              // Declared types are compared by identity, so a mapped field declared as ArrayList
              // reaches the ORList branch.
              if ( field.getType() == (collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass) )
              {
                source.append( "(!(this._getObject()." + field.getName() + " instanceof ORCollection) || ((ORCollection)this._getObject()." + field.getName()+ ").isDirty())" );
              }
              else if ( field.getType() == (setClass == null ? (setClass = classForName("java.util.Set")) : setClass) )
              {
                source.append( "(!(this._getObject()." + field.getName() + " instanceof ORSet) || ((ORSet)this._getObject()." + field.getName()+ ").isDirty())" );
              }
              else
              {
                boolean isVector = field.getType()
                  == (vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : vectorClass);

                if ( isVector )
                {
                  source.append( "(!(this._getObject()." + field.getName() + " instanceof ORVector) || ((ORVector)this._getObject()." + field.getName()+ ").list.isDirty())" );
                }
                else
                {
                  source.append( "(!(this._getObject()." + field.getName() + " instanceof ORList) || ((ORList)this._getObject()." + field.getName()+ ").isDirty())" );
                }
              }
            }
            else if( field.getORMapping() instanceof MapORMapping )
            {
              Class type = field.getType();

              if ( type == (hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable")) : hashtableClass) )
              {
                source.append( "(!(this._getObject()." + field.getName() + " instanceof ORHashtable) || ((ORHashtable)this._getObject()." + field.getName()+ ").map.isDirty())" );
              }
              else if ( type == (propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass) )
              {
                source.append( "(!(this._getObject()." + field.getName() + " instanceof ORProperties) || ((ORProperties)this._getObject()." + field.getName()+ ").map.isDirty())" );
              }
              else
              {
                source.append( "(!(this._getObject()." + field.getName() + " instanceof ORMap) || ((ORMap)this._getObject()." + field.getName()+ ").isDirty())" );
              }
            }
          }
          else if( field.getType().isPrimitive() )
          {
            source.append( "_" + field.getName() +
              " != this._getObject()." + field.getName() );
          }
          else
          {
            // An object field has changed when exactly one side is null, or when both are non-null
            // and equals fails; null against null counts as unchanged.
            source.append( "((_" + field.getName() +
                           " == null) != (this._getObject()." + field.getName() + " == null))" +
                           " || (_" + field.getName() + " != null && !_" + field.getName() + ".equals(this._getObject()." + field.getName() +
            "))" );

          }

          if ( onlyUpdateChangedFields )
          {
            // CMP 2.0 keeps the bit set on the managed object; otherwise the generated class's own
            // dirtyBSet is used.
            if( compilation.cmp2_0 )
              source.append (") this._getObject().__dirtyBSet.set(" + currentIndex + ");\n");
            else
              source.append (") dirtyBSet.set(" + currentIndex + ");\n");

            ++currentIndex;
          }
        }

        if( firstField && !onlyUpdateChangedFields ) {
          source.append( "false" );
        }

        if ( !onlyUpdateChangedFields )
          source.append (") ? 0xffffffff : 0);\n");
      }

      // Outside a transaction and not reentrant there is no commit to defer to, so the generated
      // code saves at once.
      source.append( "if(thread.transaction == null && !isReentrantCall)\n{\n" +
                     "  saveState" + (isLocal() ? "Local" : "") +
                     "(null);\n" );

      // Other beans dirtied outside a transaction are saved as well. Remote saves catch
      // SQLException per bean so the loop continues, and only the last one caught is rethrown as
      // EJBException after the finally block clears the list. Local saves are not caught, so the
      // first failure ends the loop, though the list is still cleared.
      if( compilation.getEntityBeanDescriptor().isContainerManaged() )
      {
        source.append( "  Exception exceptionDuringSaveState = null;\n" +
                       "  try\n" +
                       "  {\n" +
                       "    Iterator ejbs = this._getObject().getOutOfTransDirtyEjbs();\n" +
                       "    while( ejbs.hasNext() )\n" );

        if( local )
        {
          source.append( "    ((EntityEJBObject)ejbs.next()).saveStateLocal(null);\n" );
        }
        else
        {
          source.append( "    try {\n" +
                         "      ((EntityEJBObject)ejbs.next()).saveState(null);\n" +
                         "    } catch( SQLException e ) {\n" +
                         "      exceptionDuringSaveState = e;\n" +
                         "    }\n" );
        }

        source.append( "\n" +
                       "  }\n" +
                       "  finally\n" +
                       "  {\n" +
                       "    this._getObject().clearOutOfTransDirtyEjbs();\n" +
                       "    if( exceptionDuringSaveState != null )\n" +
                       "      throw new EJBException( \"Exception while attempting saveState of affected EJBs without a transaction context: \" + exceptionDuringSaveState.getMessage() );\n" );

        source.append( "  }\n" );
      }

      source.append( "}\n" +
                     "}\n" );
    }

    if (compilation.getEntityBeanDescriptor().isContainerManaged())
    {
      // Without exclusive write access, the connection is released and the field nulled after a
      // non-transactional, non-reentrant call.
      if( !compilation.descriptor.hasExclusiveWriteAccess() )
      {
        boolean doCommit = false;
        if( doCommit )
        {
          source.append( "if(connection != null && !isReentrantCall && transaction == null)\n{\n" +
                         "try\n{\nconnection.commit();\n" +
                         "connection.release();\n" +
                         "this.connection = null;\n" );
        }
        else
        {
          source.append( "if(connection != null && !isReentrantCall && transaction == null)\n{\n" +
                         "connection.release();\n" +
                         "this.connection = null;\n" );
        }

        if( doCommit )
        {
          source.append( "}\ncatch(Exception e)\n{\n" +
                         "releaseContext(false);\n" +
                         getLogAndRollbackCode("e", true) +
                         "}\n" );
        }
        source.append( "}\n" );
      }
    }
    else
    {
      // Bean-managed persistence commits the thread's connections; an SQLException is logged
      // through the home and stored as methodException instead of being thrown.
      source.append( "try\n{\nthread.commitConnections(true);\n}\n" +
                     "catch(java.sql.SQLException e)\n{\n" +
                     qqHome + ".log(\"Database error\", e);\n" +
                     "methodException = new " +
                     ( isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException" ) +
                     "(\"Database error: \" + e, e);\n" +
                     "}\n" );
    }
  }

  protected void addLoadState ()
  {
    // Pairs with addPostCallSource, which marks the context lazy after non-transactional calls, so
    // that the next such call reloads state here.
    if( !compilation.descriptor.hasExclusiveWriteAccess() )
    {
      source.append( "if(thread.transaction == null && !isReentrantCall)\n{\n" +
                     "if (this.context.isLazy())\n{\n" +
                     getRegisterTransactionSource()  +
                     "}\n" +
                     "}\n" );
    }
  }

  public void appendResponseConverters()
  {
    // Applies only to remote methods of beans with OR mappings whose return type is Collection or
    // a subtype; a Replaceable result is swapped for its replacement before the superclass
    // converters run.
    if( compilation.containsORMapping
        && (collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass).isAssignableFrom( method.getReturnType() )
        && !local )
    {
      source.append( "if(response instanceof com.dorbevel.server.rmi.Replaceable) response = (" +
                     getResponseTypeName() +
                     ")((com.dorbevel.server.rmi.Replaceable)response).getReplacement();\n" );
    }

    super.appendResponseConverters();
  }

  /**
   * Returns the load-state block, or an empty string when the descriptor has exclusive write
   * access.
   */
  public String getRegisterTransactionSource()
  {
    if( !compilation.descriptor.hasExclusiveWriteAccess() )
    {
      StringBuffer retVal = new StringBuffer();

      // The specific catches must come before catch(Exception), or the generated code would fail
      // to compile with unreachable catch clauses. A missing entity becomes
      // NoSuchObjectLocalException or NoSuchObjectException to match the view.
      retVal.append( "try\n{\nloadState(thread.transaction);\n}\n" );
      retVal.append( "catch(javax.ejb.NoSuchEntityException e)\n{\n" +
                     "throw new " + (local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException" ) +
                     "(e.getMessage());\n" +
                     "}\n" );
      retVal.append( "catch(java.rmi.NoSuchObjectException e)\n{\n" +
                     "throw new " + (local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException" ) +
                     "(e.getMessage());\n" +
                     "}\n" );
      retVal.append( "catch(Exception e)\n" +
                       "{\n" +
                     "e.printStackTrace();\n" +
                     getLogAndRollbackCode("e", false) +
                     "methodException = new " +
                     ( isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException" ) +
                     "(\"Error loading state: \" + e, e);\n"  +
                       "}\n" );

      return retVal.toString();
    }

    return "";
  }

  /**
   * The parameter shadows the source field, so the text goes to the caller's buffer. Outside a
   * transaction the context is marked lazy and the object is removed from the cache, so the next
   * call reloads it through addLoadState.
   */
  protected void addPostCallSource (ByteString source)
  {
    if( !compilation.descriptor.hasExclusiveWriteAccess() )
    {
      source.append ("if (this.context != null) \n{\n");
      source.append ("if (transaction == null) this.context.setLazy(true);\n");
      source.append ("if(transaction == null && this.context.getObject() != null && !isReentrantCall) removeFromCache" + (local ? "Local" : "") + "(false, false);\n");
      source.append ("}\n");
    }
  }

  protected void appendExtraCatches( List caughtExceptions )
    throws CompilationException
  {
    // Only abstract methods whose signature matches a property's setter get the extra catch, which
    // wraps IllegalArgumentException in an EJBException.
    if( Modifier.isAbstract( beanMethod.getModifiers() ) )
    {
      PropertyDescriptor[] descriptors = compilation.descriptor.getProperties();

      if( descriptors != null )
      {
        for( int i = 0; i < descriptors.length; i++ )
        {
          Method writeMethod = descriptors[ i ].getWriteMethod();
          if( writeMethod != null &&
              ClassUtils.signatureEquals( writeMethod, method ) )
          {
            boolean alreadyCaught = false;
            for( int y = 0; y < caughtExceptions.size(); y++ )
            {
              // isAssignableFrom finds an existing catch of IllegalArgumentException or a
              // supertype such as RuntimeException, after which a new catch would be unreachable.
              // Recording the class in caughtExceptions also stops a second matching property from
              // adding it again.
              if( ((Class)caughtExceptions.get( y )).isAssignableFrom( illegalArgumentExceptionClass == null ? (illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException")) : illegalArgumentExceptionClass ) )
              {
                alreadyCaught = true;
                break;
              }
            }

            if( !alreadyCaught )
            {
              source.append( "catch(java.lang.IllegalArgumentException e)\n" +
                             "{\n" +
                             "methodException = new javax.ejb.EJBException(e.getMessage(), e);\n" +
                             "}\n" );
              caughtExceptions.add( illegalArgumentExceptionClass == null ? (illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException")) : illegalArgumentExceptionClass );
            }
          }
        }
      }
    }
  }

  /**
   * Runtime exceptions and errors mark the context to be discarded, while checked exceptions leave
   * it in use.
   */
  public String getMethodErrorActionSource( String errStr )
  {
    return "if(this.context != null &&\n" +
      "(" + errStr + " instanceof RuntimeException || " +
      errStr + " instanceof Error)) {\n" +
      " this.context.setToBeDiscarded(true);\n" +
      "}\n";
  }

  /**
   * Turns ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy class caches
   * can be filled inside expressions without a throws clause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
