/*
 * Generates the Java source of a container-managed persistence class from an abstract bean or
 * dependent class. The constructors introspect the class's JavaBean properties, check its abstract
 * methods and give each container-managed field its Java type. compile() then writes field
 * declarations, accessors that keep relationships and dirty flags up to date, deepCopy and
 * dirty-flag methods into the inherited source buffer. appendEJBStoreCode separately writes the
 * SQL update code from the table view. Deferred ejbSelect compilations collected during checking
 * run in preCompile, and createSource holds factory methods for dependents.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.server.ejb.deployment.PrimaryKeyContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Code generator for one CMP class. Instances built with the full constructor must run
 * verifyMethods (via the constructor) before preCompile, and processFields or compile after the
 * fields' types are initialised. Subclasses of type PersistenceManagerCompilation take extra
 * branches here for primary key fields and relationship setters.
 */
public class CMPObjectCompilation extends ClassCompilation
{
  /**
   * Owning compilation, used to resolve dependents and other entity compilations by name and to
   * reach the container for field and statement setup.
   */
  Compilation                    compilation;

  /**
   * Table view whose field order drives the LOB and store code; it must be assigned before
   * appendLOBDeclareCode, containLobColumns or appendEJBStoreCode are called.
   */
  public TableView               table;

  /**
   * Collects the generated create<Dependent>() factory methods found by verifyMethods; emptied
   * again by cleanSource.
   */
  ByteString                     createSource       = new ByteString(200);

  private ContainerManagedField  primaryKey;

  /**
   * Introspected JavaBean properties of the class, with first letters lowered; matched by name
   * against container-managed field names.
   */
  private List                   containerManagedFields;

  private PropertyDescriptor[]   properties;

  /**
   * Descriptor supplying the primary key, the field set, property-method checks and, when it is an
   * EntityBeanDescriptor, the CMP version and identity mode.
   */
  private PrimaryKeyContext      context;

  /**
   * Container-managed fields to generate; iterated in set order by every generator here.
   */
  protected Set                  fields;

  /**
   * ejbSelect compilations created in verifyMethods and compiled later in preCompile; null until
   * the first one is found.
   */
  private ArrayList              delayedSelectMethodCompilations;

  /**
   * Resets both the main source buffer and the collected factory methods so the generator can be
   * run again from scratch.
   */
  public void cleanSource()
  {
    resetSource();
    createSource.reset();
  }

  /**
   * Builds a generator for a class tied to a primary key context. For CMP 2.0 entities, and for
   * contexts that are not entity descriptors, it checks the abstract methods and initialises every
   * field with the type taken from its getter's return type or, failing that, its setter's
   * parameter.
   */
  public CMPObjectCompilation(String name, Compilation compilation,
      PrimaryKeyContext context, Class ejbClass, DatabaseSchema schema)
      throws CompilationException
  {
    // The delegated constructor introspects the class first, so an introspection error is reported
    // before a null schema is.
    this(name, ejbClass, compilation);

    if (schema == null) throw new NullPointerException("schema was null");

    this.context = context;

    primaryKey = context.getPrimaryKey();
    fields = context.getContainerManagedFields();

    this.compilation = compilation;

    // A CMP 1.x entity stops here, so its fields are never type-initialised and no abstract
    // methods are checked.
    if (context instanceof EntityBeanDescriptor)
      if (!((EntityBeanDescriptor) context).isCMP2_0()) return;

    verifyMethods();

    Iterator it = fields.iterator();
    while (it.hasNext())
    {
      ContainerManagedField field = (ContainerManagedField) it.next();

      boolean found = false;

      try
      {
        // The loop does not stop at the first match; every property with the field's name
        // initialises the field again.
        for (int i = 0; i < properties.length; i++)
        {
          if (properties[i].getName().equals(field.getName()))
          {
            // The getter wins over the setter, e.g. a property with both getAmount() returning
            // long and setAmount(long) takes long from the getter.
            if (properties[i].getReadMethod() != null)
            {
              field.init(compilation.container, schema, ejbClass,
                  properties[i].getReadMethod().getReturnType());
              found = true;
            }
            else if (properties[i].getWriteMethod() != null)
            {
              field.init(compilation.container, schema, ejbClass,
                  properties[i].getWriteMethod().getParameterTypes()[0]);
              found = true;
            }
          }
        }
        if (!found)
        {
          // A field with no matching accessor is only accepted when its relation declares an
          // unspecified CMR field; its type then comes from the owning entity descriptor and its
          // bean class, not from this class.
          if (field.getEJBRelationshipRole() != null
              && field.getEJBRelationshipRole().getRelation() != null
              && field.getEJBRelationshipRole().getRelation()
                  .unspecifiedCMRField())
          {
            EntityBeanDescriptor owner = (EntityBeanDescriptor) field
                .getOwner();

            field.init(compilation.container, schema, owner.getEJBClass(),
                owner.getPropertyType(field.getName(), field));
          }
          else
            throw new CompilationException(
                "No abstract setter/getter found for cmp-field "
                    + field.getName() + " in dependent class "
                    + ejbClass.getName());
        }
      }
      catch (InstantiationException ie)
      {
        // Only the message is carried over; the original exception's stack is dropped.
        throw new CompilationException(ie.getMessage());
      }

    }

  }

  /**
   * Minimal constructor that does no introspection, so properties, context and fields stay unset;
   * fields can be supplied later with setFields.
   */
  public CMPObjectCompilation(String name, Class ejbClass)
  {
    super(name, ejbClass);
  }

  /**
   * Introspects the class and lowers the first letter of every property name so names match field
   * names; introspection failures become CompilationExceptions naming the class.
   */
  protected CMPObjectCompilation(String name, Class ejbClass,
      Compilation compilation) throws CompilationException
  {
    super(name, ejbClass);

    this.compilation = compilation;

    try
    {
      BeanInfo info = Introspector.getBeanInfo(ejbClass);

      properties = info.getPropertyDescriptors();

      // property names starting with a capital letter are lowered
      for (int i = 0; i < properties.length; i++)
      {
        String aName = properties[i].getName();
        aName = lowerFirstCharacter(aName);
        // lowerFirstCharacter returns null when the name already starts lowercase, so only names
        // such as "URL" (which Introspector leaves capitalised) are renamed, giving "uRL".
        if (aName != null) properties[i].setName(aName);
      }

    }
    catch (IntrospectionException e)
    {
      throw new CompilationException("Introspection error on class "
          + ejbClass.getName() + ": " + e.getMessage());
    }
  }

  public void setFields(Set fields)
  {
    this.fields = fields;
  }

  /**
   * Compiles the deferred ejbSelect methods, walking the list from the last added to the first;
   * does nothing when none were found.
   */
  public void preCompile() throws CompilationException
  {
    if (null != delayedSelectMethodCompilations)
      for (int i = delayedSelectMethodCompilations.size() - 1; i >= 0; --i)
      {
        SelectMethodCompilation comp = (SelectMethodCompilation) delayedSelectMethodCompilations
            .get(i);
        comp.compile();
      }
  }

  /**
   * Writes the whole class: imports, a class extending the abstract type with a parent link and
   * dirty flag, then field declarations and accessors, __setDirty, __clearDirty and the compiled
   * methods, closing the class last.
   */
  public void compile() throws CompilationException
  {
    addDmsImports();

    source.append("import java.sql.*;\n");
    source.append("import javax.ejb.*;\n");
    source.append("import javax.sql.*;\n");

    source.append("import com.dorbevel.server.ejb.*;\n");

    source.append("\n");

    source.append("public class " + getName() + " extends "
        + interfaceClass.getName() + "\n" + "{\n"
        + "ContainerManagedObject __parent;\n" + "boolean __dirty;\n");

    processFields();

    // The generated __setDirty returns when already dirty, so marking propagates up the __parent
    // chain only on the clean-to-dirty transition and each ancestor is visited once.
    source
        .append("\npublic void __setDirty(Object referer)\n{\nif(this.__dirty) return;\nthis.__dirty = true;\nif(__parent != null) __parent.__setDirty(this);\n}\n");

    appendClearDirty(source);

    compileMethods();

    source.append("}");
  }

  /**
   * Appends the statement that copies one field into "clone": dependent objects get their own
   * deepCopy, while all other types are left to the compilation's clone-source generator with
   * __getContext() as the context expression.
   */
  public void appendFieldCopy(ByteString buffer, ContainerManagedField field,
      Compilation compilation, boolean local)
  {
    if (field.getDependent() != null)
    {
      buffer.append("clone." + field.getName() + " = this." + field.getName()
          + ".deepCopy();\n");
    }
    else
    {
      compilation.appendCloneSource("clone." + field.getName() + " = ", true,
          buffer, "this", "__getContext()", field, "clone." + field.getName(),
          local);
    }
  }

  /**
   * Emits one copy statement per container-managed field, in field set order, for the generated
   * deepCopy body.
   */
  public void appendFieldCopies(ByteString buffer, Compilation compilation,
      boolean local)
  {
    Iterator it = fields.iterator();
    while (it.hasNext())
    {
      ContainerManagedField field = (ContainerManagedField) it.next();

      appendFieldCopy(buffer, field, this.compilation, local);
    }
  }

  /**
   * Declares every field in the main source while accumulating accessors in a separate buffer,
   * appended at the end so all declarations precede the methods.
   */
  public void processFields() throws CompilationException
  {
    // Persistence-manager generators for CMP 1.x beans emit no fields at all.
    if (this instanceof PersistenceManagerCompilation)
    {
      if (((PersistenceManagerCompilation) this).compilation.descriptor
          .isCMP2_0() == false)
        return;
    }

    ByteString methodSource = new ByteString(1000);
    Iterator it;

    if (this instanceof PersistenceManagerCompilation)
    {
      EntityBeanDescriptor bean = ((PersistenceManagerCompilation) this).compilation.descriptor;
      // Unless the identity is generated automatically, primary key fields are declared too: each
      // property field of a composite key when there is no single key field, otherwise the key
      // field itself.
      if (bean.isAutomaticIdentity() == false)
      {
        if (bean.getPrimaryKeyField() == null)
        {
          Iterator pkFields = bean.getPrimaryKey().getPropertyFields()
              .iterator();
          while (pkFields.hasNext())
          {
            ContainerManagedField field = (ContainerManagedField) pkFields
                .next();

            processContainerManagedField(field, methodSource, true);
          }
        }
        else
          processContainerManagedField(bean.getPrimaryKey(), methodSource, true);
      }
    }

    it = fields.iterator();

    while (it.hasNext())
    {
      ContainerManagedField field = (ContainerManagedField) it.next();

      processContainerManagedField(field, methodSource, true);
    }

    // Only dependent objects get deepCopy and a __getContext that asks the parent chain; with no
    // parent the generated method returns null.
    if (!(this instanceof PersistenceManagerCompilation))
    {
      source.append("\npublic " + interfaceClass.getName() + " deepCopy()\n"
          + "{\n" + getName() + " clone = new " + getName() + "();\n");

      appendFieldCopies(source, compilation, false);

      source.append("return clone;\n}\n");

      source
          .append("\npublic DorbevelEntityContext __getContext()\n{\nif(this.__parent != null)\nreturn this.__parent.__getContext();\n\nreturn null;\n}\n");
    }

    source.append(methodSource);
  }

  /**
   * Declares one field and its accessors. The declared type is the generated dependent class for
   * dependent fields, otherwise the field type's source notation. A missing property is an error
   * only when doInitialSetup is true and the field's relation has no unspecified CMR field.
   */
  public void processContainerManagedField(ContainerManagedField field,
      ByteString methodSource, boolean doInitialSetup)
      throws CompilationException
  {
    Dependent dependent = field.getDependent();

    String type = dependent != null ? compilation.getDependent(
        field.getDependent().getClassName()).getName() : ClassUtils
        .getSourceNotation(field.getType(), 0);

    this.source.append(type + " " + field.getName() + ";\n");

    PropertyDescriptor property = null;
    for (int i = 0; i < properties.length; i++)
    {
      if (properties[i].getName().equals(field.getName()))
      {
        property = properties[i];
        break;
      }
    }

    if (property == null
        && !field.getEJBRelationshipRole().getRelation().unspecifiedCMRField())
    {
      if (doInitialSetup)
        throw new CompilationException("Abstract accessors for the cmp-field '"
            + field.getName()
            + "' in class "
            + interfaceClass.getName()
            + " not found (if this is a CMP 1.0 bean then consider setting <cmp-version> to 1.x or using the 1.1 DTD)");
    }
    else
    {
      if (property != null && property.getReadMethod() != null)
        appendReadMethod(methodSource, field, property);

      // Relationship fields with a resolved peer relation get a __core__set method (plus the
      // public setter if one exists); other fields only get a plain setter when the class declares
      // one.
      if (field.getPeer() != null && field.getPeer().getRelation() != null)
        appendORWriteMethod(methodSource, field, property, dependent, type);
      else if (property != null && property.getWriteMethod() != null)
        appendWriteMethod(methodSource, field, property, dependent, type);
    }
  }

  /**
   * Allows the read method to emit back-reference code for one-to-many collections; subclasses may
   * return false to suppress it.
   */
  protected boolean canHaveLocalAccess()
  {
    return true;
  }

  /**
   * Emits the public getter. OR-mapped collections are rebuilt lazily, and EJB object references
   * are cleared once removed and, for one-to-one relations, re-announced to the peer on each read.
   */
  protected void appendReadMethod(ByteString methodSource,
      ContainerManagedField field, PropertyDescriptor property)
      throws CompilationException
  {
    // One-to-one means neither this role nor its peer is multi-valued and a relation object
    // exists; one-to-many means the peer is many and the peer's peer is single.
    boolean hasOneToOnePeer = field.getPeer() != null
        && !field.getPeer().isMany() && !field.getPeer().getPeer().isMany()
        && field.getPeer().getRelation() != null;

    boolean hasOneToManyPeer = field.getPeer() != null && field.getPeer().isMany()
    	&& !field.getPeer().getPeer().isMany() 
    	&& field.getPeer().getRelation() != null;

    methodSource.append("\npublic "
        + ClassUtils.getSourceNotation(field.getType(), 0) + " "
        + property.getReadMethod().getName() + "()\n" + "{\n");

    boolean appendReturn = true;

    // Only the four interfaces themselves are matched by identity, so a field typed as, say,
    // ArrayList does not take this branch.
    if (field.getORMapping() != null
        && (field.getType() == mapClass || field.getType() == collectionClass
            || field.getType() == setClass || field.getType() == listClass))
    {
      // the collection is recreated when it is missing or when it was
      // created in another transaction than the current one
      methodSource.append("if(this." + field.getName() + " == null"
      		+ " || com.dorbevel.server.ThreadState.getCurrentState().transaction != "
      		+ " ((" + field.getORMapping().compilation.getName() + " )this."+  field.getName() + ").getTransaction()" +
      		") this." + field.getName() + " = new "
      		+ field.getORMapping().compilation.getName() + "(this.__context);\n");

      // Collections and sets return directly inside this block, so appendReturn is cleared to
      // avoid a second return; lists and maps fall through to the common return.
      if( (field.getType() == collectionClass || field.getType() == setClass) && canHaveLocalAccess() == true )
      {
        // if this is a one to many we need to set the opposite one to one

      	if( hasOneToManyPeer )
      	{
      		
      		// For synthetic relations, the generated loop walks the collection and sets each
      		// member's persistence-manager back field to this bean's EJB object, checking both the
      		// entity and its manager are still alive.
      		if( field.getPeer().getRelation().isSynthetic() )
      		{
      			EntityBeanCompilation _entity = (EntityBeanCompilation)compilation.getCompilation(field.getPeer().getRoleSource().getName());
      			String _peerField = field.getPeer().getRelation().getName();
      	
      			methodSource.append("java.util.Iterator it = " + field.getName() + ".iterator();\n"+
      					"while(it.hasNext()) {\n" + _entity.getName() + " entity = (" + _entity.getName() + ")it.next();\n"
      					+ "com.dorbevel.server.ejb.EJBUtils.confirmAlive(entity);\n"
      					+ _entity.persistenceManagerCompilation.getName() +" toPersistenceManager = (" + _entity.persistenceManagerCompilation.getName()+ ")entity.getEntityBean();\n" +
      			"com.dorbevel.server.ejb.EJBUtils.confirmAlive(toPersistenceManager);\n" +
      							"toPersistenceManager." + _peerField + " = (" +
      							compilation.getCompilation(field.getPeer().getPeer().getRoleSource().getName()).
      							getName() + ")this.__context.getAnEJBObject_Local_or_Remote();\n}\n");
                      }        		
      	}
      	methodSource.append("return this." +  field.getName() + ";\n");
      	
      	appendReturn = false;
      }
    } 
    else if( ( ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")):ejbObjectClass ).isAssignableFrom(
        field.getType())
        || ( ejbLocalObjectClass == null ? ( ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject")):ejbLocalObjectClass ).isAssignableFrom(
            field.getType()))
    {
      // The generated code nulls the field when the referenced entity reports itself removed, so
      // the getter never hands out a removed bean.
      methodSource
          .append("if(this."
              + field.getName()
              + " != null && ((com.dorbevel.server.ejb.EntityEJBObject)this."
              + field.getName() + ").__isRemoved(null)) this."
              + field.getName() + " = null;\n");

      if (hasOneToOnePeer)
      {
        methodSource
            .append("if(this."
                + field.getName()
                + " != null) ((com.dorbevel.server.ejb.EntityEJBObject)this."
                + field.getName() + ").__updateOneToOne(\""
                + field.getPeer().getRelation().getName()
                + "\", this.__context.getAnEJBObject_Local_or_Remote());\n");
      }
    }

    if (appendReturn)
      methodSource.append("return this." + field.getName() + ";\n");

    methodSource.append("}\n");

  }

  /**
   * Emits __core__set<name>, which keeps both sides of a relationship consistent, then the public
   * setter delegating to it. The one-to-one, many-to-one and to-many cases exclude each other
   * because they disagree on whether the peer, or the peer's peer, is many.
   */
  protected void appendORWriteMethod(ByteString methodSource,
      ContainerManagedField field, PropertyDescriptor property,
      Dependent dependent, String type) throws CompilationException
  {
    boolean isToManyOR = (field.getORMapping() != null)
        && (field.getType() == mapClass || field.getType() == collectionClass
            || field.getType() == setClass || field.getType() == listClass)
        && field.getPeer() != null
        && field.getPeer().isMany();

    boolean isManyToOneOR = !isToManyOR && field.getPeer() != null
        && !field.getPeer().isMany() && field.getPeer().getPeer().isMany();

    boolean hasOneToOnePeer = field.getPeer() != null
        && !field.getPeer().isMany() && !field.getPeer().getPeer().isMany()
        && field.getPeer().getRelation() != null;

    methodSource.append("\nvoid __core__set" + field.getName() + "("
        + field.getType().getName() + " newValue)\n" + "{\n");

    // Setting the same reference again returns immediately, before any peer update or dirty
    // marking.
    methodSource.append("if(this." + field.getName()
        + " == newValue) return;\n");

    // One-to-one: the old target is told to drop its back reference, the new one to point at this
    // bean, then the field is assigned (cast to the dependent class when there is one).
    if (hasOneToOnePeer)
    {
      methodSource.append(field.getType().getName() + " oldValue = "
          + "this." + field.getName() + ";\n");

      methodSource.append("if(oldValue != null)\n"
          + "((com.dorbevel.server.ejb.EntityEJBObject)oldValue).__updateOneToOne(\""
          + field.getPeer().getRelation().getName() + "\", null);\n");

      methodSource.append("if(newValue != null)\n"
          + "((com.dorbevel.server.ejb.EntityEJBObject)newValue).__updateOneToOne(\""
          + field.getPeer().getRelation().getName()
          + "\", this.__context.getAnEJBObject_Local_or_Remote());\n");

      methodSource.append("this." + field.getName() + " = ");

      if (dependent != null) methodSource.append("(" + type + ")");

      methodSource.append("newValue;\n");
    }
    else if (isManyToOneOR)
    {
      field.getPeer();
      field.getPeer().getRelation();
      field.getPeer().getRelation().getResolved();
      field.getPeer().getRelation().getResolved().getORMapping();

      ORCompilation slaveCompilation = field.getPeer().getRelation()
          .getResolved().getORMapping().compilation;

      EntityBeanCompilation beanCompilation = (EntityBeanCompilation) compilation
          .getCompilation(field.getPeer().getRoleSource().getName());
      ORCompilation orCompilation = field.getPeer().getRelation().getResolved()
          .getORMapping().compilation;

      // When the peer's OR compilation does not exist yet it is created from the peer entity's
      // compilation, given its environment and initialised, then stored on the mapping so later
      // fields reuse it.
      if (orCompilation == null)
      {
        EntityBeanDescriptor roleResolved = (EntityBeanDescriptor) field.getPeer().getRoleSource()
            .getResolved();

        EntityBeanCompilation resolvedCompilation = (EntityBeanCompilation) compilation
            .getCompilation(roleResolved.getName());

        field.getEJBRelationshipRole();
        field.getEJBRelationshipRole().getRelation();
        field.getEJBRelationshipRole().getRelation().getResolved();
        field.getEJBRelationshipRole().getRelation().getResolved().getORMapping();

        ORMapping mapping = field.getEJBRelationshipRole().getRelation()
            .getResolved().getORMapping();
        ORCompilation mappingCompilation = mapping == null ? null : mapping.compilation;

        if (mapping != null && mappingCompilation == null)
          throw new NullPointerException("slaveCompilation was null");

        orCompilation = resolvedCompilation.createORCompilation(field.getPeer()
            .getRelation().getResolved(), mappingCompilation);

        orCompilation.setEnvironment(field.getPeer().getRelation()
            .getResolved(), resolvedCompilation);

        orCompilation.init();

        field.getPeer().getRelation().getResolved().getORMapping().compilation = orCompilation;

        if (orCompilation == null)
          throw new NullPointerException("mapping was null");

        if (orCompilation.orField == null)
          throw new NullPointerException("mapping.orField was null");
      }

      // The generated code allocates and pins the core instances of the old and new parents,
      // registers them with the current transaction, loads lazy state while swallowing load
      // errors, updates the collections, and releases the pins in finally blocks in reverse order.
      // Parents changed outside a transaction are recorded via addOutOfTransDirtyEjb.
      methodSource
          .append("com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n"
              + beanCompilation.getName()
              + " oldValue = ("
              + beanCompilation.getName()
              + ")this."
              + field.getName()
              + ";\n"
              + "boolean oldInCall = oldValue == null ? false : oldValue.__allocateCoreInstance(state, 90000l, true);\n"
              + "try\n"
              + "{\n"
              + "if(oldValue != null) oldValue = ("
              + beanCompilation.getName()
              + ")oldValue.__getCoreInstance();\n"
              + "if(oldValue != null && state.transaction != null)\n"
              + "{\n"
              + "state.transaction.registerBeanUnchecked(oldValue);\n"
              + "oldValue.transaction = state.transaction;\n"
              + "}\n\n"
              + "if(oldValue != null && ((EntityEJBObject)oldValue).context.isLazy())"
              + "{\n"
              + "try {\n"
              + "oldValue.loadState(state.transaction);\n"
              + "} catch(javax.ejb.NoSuchEntityException e) {\n"
              + "} catch(Exception e) {\n" + "}\n" + "}\n\n"
              + beanCompilation.getName() + " entity = ("
              + beanCompilation.getName() + ")newValue;\n"
              + "boolean inCall = entity == null ? false : entity.__allocateCoreInstance(state, 90000l, true);\n"
              + "if(entity != null)\n" + "entity = ("
              + beanCompilation.getName() + ")entity.__getCoreInstance();\n"
              + "try\n" + "{\n"
              + "if(entity != null && state.transaction != null)\n" + "{\n"
              + "state.transaction.registerBeanUnchecked(entity);\n"
              + "entity.transaction = state.transaction;\n" + "}\n\n"
              + "if(entity != null && ((EntityEJBObject)entity).context.isLazy()) {\n"
              + "try {\n" + "entity.loadState(state.transaction);\n"
              + "} catch(javax.ejb.NoSuchEntityException e) {\n"
              + "} catch(Exception e) {\n" + "}\n" + "}\n\n"
              + "if(oldValue != null)\n"
              + "{\n"
              + beanCompilation.persistenceManagerCompilation.getName()
              + " oldFromPersistenceManager = ("
              + beanCompilation.persistenceManagerCompilation.getName()
              + ")oldValue.getEntityBean();\n"
              + "if(oldFromPersistenceManager."
              + orCompilation.orField.getName()
              + " == null)\n"
              + "oldFromPersistenceManager."
              + orCompilation.orField.getName()
              + " = new "
              + orCompilation.getName()
              + "(oldValue.context);\n"
              + "((CMRCollectionField)oldFromPersistenceManager."
              + orCompilation.orField.getName()
              + ").remove(this.__context.getEJB"
              + (((PersistenceManagerCompilation) this).compilation.descriptor
                  .getLocal() != null ? "Local" : "")
              + "Object(), true, false);\n"
              + "oldFromPersistenceManager.__setDirty(\""
              + orCompilation.orField.getName() + "\");\n"
              + "if( state.transaction == null ) addOutOfTransDirtyEjb( oldValue );"
              + "}\n\n" + "if(entity != null)\n" + "{\n"
              + beanCompilation.persistenceManagerCompilation.getName()
              + " newFromPersistenceManager = ("
              + beanCompilation.persistenceManagerCompilation.getName()
              + ")entity.getEntityBean();\n"
              + "if(newFromPersistenceManager."
              + orCompilation.orField.getName()
              + " == null)\n"
              + "newFromPersistenceManager."
              + orCompilation.orField.getName()
              + " = new "
              + orCompilation.getName()
              + "(entity.context);\n"
              + "((CMRCollectionField)newFromPersistenceManager."
              + orCompilation.orField.getName()
              + ").add(this.__context.getEJB"
              + (((PersistenceManagerCompilation) this).compilation.descriptor
                  .getLocal() != null ? "Local" : "")
              + "Object());\n"
              + "newFromPersistenceManager.__setDirty(\""
              + orCompilation.orField.getName() + "\");\n"
              + "if( state.transaction == null ) addOutOfTransDirtyEjb( entity );"
              + "}\n" + "}\n" + "finally\n" + "{\n" + "if(entity != null)\n"
              + "entity.endCallLocal(inCall);\n" + "}\n" + "}\n" + "finally\n"
              + "{\n" + "if(oldValue != null)\n"
              + "oldValue.endCallLocal(oldInCall);\n" + "}\n" + "\n");
      methodSource.append("this." + field.getName() + " = newValue;\n");
    }
    // To-many: the generated code creates the collection when missing or when given
    // Collections.EMPTY_LIST (passing that flag to the constructor), then replaces its contents by
    // clear() followed by addAll(newValue).
    if (isToManyOR)
    {
      methodSource.append("if(this." + field.getName()
          + " == null || newValue == java.util.Collections.EMPTY_LIST) this." + field.getName()
          + " = new " + field.getORMapping().compilation.getName()
          + "(this.__context, newValue == java.util.Collections.EMPTY_LIST);\n");

      methodSource.append("this." + field.getName() + ".clear();\n");

      methodSource.append("this." + field.getName()
          + ".addAll(newValue);\n");
    }

    // Fields that are part of a CMR primary key are not marked dirty and do not trigger
    // updateFieldsBeforeLoadState.
    if (!field.isCMRPK())
    {
      methodSource.append("this.__setDirty(\"" + field.getName() + "\");\n");
      methodSource.append("__context.getAnEJBObject_Local_or_Remote().updateFieldsBeforeLoadState();\n");
    }

    methodSource.append("}\n");

    if (property != null && property.getWriteMethod() != null)
      appendWriteMethod(methodSource, field, property, dependent, type);
  }

  /**
   * Emits the public setter for a property. Relationship fields delegate to __core__set, which
   * does the dirty marking; plain fields are assigned and marked dirty here.
   */
  protected void appendWriteMethod(ByteString methodSource,
      ContainerManagedField field, PropertyDescriptor property,
      Dependent dependent, String type) throws CompilationException
  {
    methodSource.append("\npublic void "
        + property.getWriteMethod().getName()
        + "("
        + ClassUtils.getSourceNotation(property.getWriteMethod()
            .getParameterTypes()[0], 0) + " newValue)\n" + "{\n");

    // OR-mapped collection properties reject a null argument at runtime through
    // EJBUtils.throwNullORCollectionSet.
    if (field.getORMapping() != null)
    {
      methodSource
          .append("if(newValue == null) com.dorbevel.server.ejb.EJBUtils.throwNullORCollectionSet();\n");
    }

    // A concrete (non-abstract) setter in the bean class is still invoked first via super, so its
    // own logic runs before the generated assignment.
    if ((property.getWriteMethod().getModifiers() & Modifier.ABSTRACT) == 0)
      methodSource.append("super." + property.getWriteMethod().getName()
          + "(newValue);\n");

    if ((ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")):ejbObjectClass).isAssignableFrom(
        field.getType())
        || ( ejbLocalObjectClass == null ? ( ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject")):ejbLocalObjectClass ).isAssignableFrom(
            field.getType()))
    {
      methodSource.append("com.dorbevel.server.ejb.EJBUtils.confirmAlive(newValue);\n");
    }

    if (field.getPeer() != null && field.getPeer().getRelation() != null)
    {
      methodSource.append("__core__set" + field.getName() + "(newValue);\n");
    }
    else
    {

      methodSource.append("this." + field.getName() + " = ");

      if (dependent != null) methodSource.append("(" + type + ")");

      methodSource.append("newValue;\n");

      methodSource.append("this.__setDirty(\"" + field.getName() + "\");\n");
    }

    methodSource.append("}\n");
  }

  /**
   * Emits __clearDirty, which returns early when clean and otherwise clears the flag here and in
   * each dependent and OR-mapped collection field. The collection field is cast to the OR class
   * matching its declared interface; fields of other types need no clearing.
   */
  protected void appendClearDirty(ByteString source)
  {
    source
        .append("public void __clearDirty()\n"
            + "{\n"
            + "if(!this.__dirty) return;\n"
            + "this.__dirty = false;\n");

    Iterator it = fields.iterator();
    while (it.hasNext())
    {
      ContainerManagedField field = (ContainerManagedField) it.next();

      if (field.getDependent() != null)
        source.append(field.getName() + ".__clearDirty();\n");
      else if (field.getORMapping() != null)
      {
        if (field.getType() == setClass)
          source.append("((ORSet)" + field.getName() + ").__clearDirty();\n");
        else if (field.getType() == mapClass)
          source.append("((ORMap)" + field.getName() + ").__clearDirty();\n");
        else if (field.getType() == collectionClass)
          source.append("((ORCollection)" + field.getName()
              + ").__clearDirty();\n");
        else if (field.getType() == listClass)
          source.append("((ORList)" + field.getName() + ").__clearDirty();\n");
      }
    }

    source.append("}\n\n");

  }

  public MethodCompilation compileMethod(Method method)
  {
    return null;
  }

  /**
   * Checks each public abstract method of the class. Non-property methods named create<X> become
   * dependent factory methods, ejbSelect<X> methods become deferred select compilations, and
   * anything else is rejected.
   */
  public void verifyMethods() throws CompilationException
  {
    Method methods[] = interfaceClass.getMethods();

    for (int y = 0; y < methods.length; y++)
    {
      Method method = methods[y];

      if (Modifier.isAbstract(method.getModifiers()))
      {
        try
        {
          boolean isValid = context.isPropertyMethod(method);

          if (!isValid)
          {
            if (method.getName().startsWith("create"))
            {
              // The dependent is first looked up under the suffix directly, e.g. createAddress
              // yields "Address". If that fails, a dependent matches when its name or the part of
              // its class name after the last dot equals the suffix, so com.acme.Address would
              // also match; the first match wins.
              String dependentName = method.getName().substring(
                  "create".length());

              DependentCompilation dependent = compilation
                  .getDependent(dependentName);

              if (dependent == null)
              {
                // match the dependent by name or by unqualified class name
                for (Iterator z = compilation.ejbPackage.getDependents()
                    .iterator(); z.hasNext();)
                {
                  Dependent dependents = (Dependent) z.next();

                  if (dependents.getName().equals(dependentName))
                  {
                    dependent = compilation.getDependent(dependents
                        .getClassName());
                    break;
                  }

                  if (dependents.getClassName().substring(
                      dependents.getClassName().lastIndexOf('.') + 1).equals(
                      dependentName))
                  {
                    dependent = compilation.getDependent(dependents
                        .getClassName());
                    break;
                  }
                }
              }

              // A factory must be non-final and take no arguments, and its dependent must exist,
              // checked in that order.
              if (Modifier.isFinal(method.getModifiers()))
                throw new CompilationException("create method " + method
                    + " cannot be assigned final status");

              if (method.getParameterTypes().length > 0)
                throw new CompilationException("create method " + method
                    + " must take zero arguments");

              if (dependent == null)
                throw new CompilationException(
                    "No <dependent> matching the abstract create method "
                        + method + " found");

              // The generated factory sets the new dependent's __parent to this object so its
              // dirty marks and context lookups reach the owner.
              createSource.append("\npublic "
                  + dependent.dependent.getClassName() + " "
                  + method.getName() + "()\n" + "{\n" + dependent.getName()
                  + " dependent = new " + dependent.getName() + "();\n"
                  + "dependent.__parent = this;\n" + "return dependent;\n"
                  + "}\n");
            }
            else if (method.getName().startsWith("ejbSelect"))
            {
              // The select compilation is kept both in the deferred list, for preCompile, and in
              // the method list used for method generation.
              MethodCompilation compilation = new SelectMethodCompilation(this,
                  (EntityBeanDescriptor) context, method);

              if (null == delayedSelectMethodCompilations)
                delayedSelectMethodCompilations = new ArrayList();

              delayedSelectMethodCompilations.add(compilation);

              this.methods.add(compilation);
            }
            else
            {
              if (isValid)
                continue;

              throw new CompilationException("Method " + method
                  + " can not be declared abstract for entity '"
                  + ((EntityBeanDescriptor) context).getName() + "'");

            }
          }
        }
        catch (IntrospectionException e)
        {
          throw new CompilationException("Error introspecting "
              + getDisplayName() + ": " + e);
        }
      }
    }
  }

  protected String getDisplayName()
  {
    return interfaceClass.getName();
  }

  
  /**
   * Asks each non-synthetic table field with at least one database column to declare its LOB
   * variables, collecting their names in _lobVariables for appendFreeLobVariables.
   */
  public void appendLOBDeclareCode(StringBuffer source, Vector _lobVariables) throws CompilationException
  {
    for (Iterator it = this.table.getFields().iterator(); it.hasNext();)
    {
      ContainerManagedField field = (ContainerManagedField) it.next();

      if(field.isSynthetic() || field.getDatabaseFieldCount() <= 0)
        continue;

      field.appendLOBVariable(source,_lobVariables);
    }
  }
  
  /**
   * True as soon as one direct column field of the table (not synthetic, not stored in an
   * association table, with database columns) reports LOB columns; false for a table without such
   * fields.
   */
  public boolean containLobColumns()
  {
    boolean ret = false;
    for (Iterator it = this.table.getFields().iterator(); it.hasNext();)
    {
      ContainerManagedField field = (ContainerManagedField) it.next();

      if(field.isSynthetic()
          || field.isPersistedToAssociationTable()
          || field.getDatabaseFieldCount() <= 0)
        continue;
      
      if(field.containLobColumns())
      {
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * Emits the store code and returns whether any update code was produced. With onlyUpdateEffected
   * the SQL is built at runtime from the fields whose dirtyBSet bit is set; otherwise a fixed full
   * update statement is prepared, and the result is always true.
   */
  public boolean appendEJBStoreCode(ByteString source, boolean onlyUpdateEffected,Vector _lobVariables) throws CompilationException
  {
    boolean generatedForAtLeastOneField = false;
    boolean hasMainFields = this.table.getFieldCount(false) > 0;
    if (onlyUpdateEffected)
    {
      // The code is wrapped in its own block so the generated locals such as buffer and statement
      // do not clash with surrounding code.
      source.append("{\nint currentStatementPosition = 1;\n"); // manejo de lob

      if(hasMainFields) {
	      source
	
	          .append("StringBuffer buffer = new StringBuffer();\n" + "buffer.append(\"update ");
	
	      source.append(this.table.getTable().getName(), true);
	
	      source.append(" set \");\n" + "boolean first = true;\n");
      }
      // the index of a field in the table is its bit in dirtyBSet
      int currentIndex = -1;
      for (Iterator it = this.table.getFields().iterator(); it.hasNext();)
      {
        ContainerManagedField field = (ContainerManagedField) it.next();
        // The bit index counts every table field, including skipped ones, so with fields
        // [synthetic a, b, c] the field b tests bit 1 and c tests bit 2.
        currentIndex++;

        if (field.isSynthetic() == false
            && field.isPersistedToAssociationTable() == false
            && field.getDatabaseFieldCount() > 0)
        {
          generatedForAtLeastOneField = true;
          StringBuffer buff = new StringBuffer();

          field.appendFieldNames(buff, new TableIteration(), 2, false);

          source
              .append("if(dirtyBSet.get("
                  + currentIndex
                  + "))\n" + "{\n" + "   if(!first) buffer.append(\", \"); buffer.append(\"");

          source.append(buff.toString(), true);

          source.append("\"); first = false; }\n");
        }
      }

      if(hasMainFields){ 

      StringBuffer end = new StringBuffer();
      end.append(" where ");

      this.table.getPrimaryKey().appendFieldNames(end, new TableIteration(),
          3, false);

      // The check runs after the where clause is generated, but any primary key without direct
      // database columns fails compilation here.
      if (this.table.getPrimaryKey().getDatabaseFieldCount() < 1)
        throw new CompilationException(
            "No direct database fields for primary key for "
                + this.table.getPrimaryKey().getContext());

      source.append("buffer.append(\"");

      source.append(end.toString(), true);

      source.append("\");\n");
      source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Executing: \" + buffer);\n");
      source.append("sqlStatement = buffer.toString();\n");
      // If no dirty column was appended, first stays true and the generated statement is null.
      source
          .append("PreparedStatement statement = first ? null : connection.getCustomStatement(buffer.toString());\n\n");
      }

      ByteString tempSource = new ByteString();

      // How the key values are read depends on the key style: a single primary key field uses
      // "object.", automatic identity converts this.primaryKey from Object to the key type, and
      // composite keys use the "this.__" fields.
      if (this.context instanceof EntityBeanDescriptor)
      {
        if (((EntityBeanDescriptor) this.context).getPrimaryKeyField() != null)
        {
          this.table
              .appendPreparedUpdateStatementSetSource(this.compilation
                  .container, tempSource, false, "statement", "object.",
                  "object.", "context", hasMainFields,true,"dirtyBSet",
                  "currentStatementPosition");
        }
        else
        {
          if (((EntityBeanDescriptor) this.context).isAutomaticIdentity())
          {
            this.table.appendPreparedUpdateStatementSetSource(
                this.compilation.container, tempSource, false, "statement",
                "object.", ClassUtils.getConvertSource("this.primaryKey",
                    objectClass == null ? (objectClass = classForName("java.lang.Object")):objectClass,
                    ((EntityBeanDescriptor) this.context).getPrimaryKey()
                        .getType()), "context", hasMainFields,true,"dirtyBSet",
                "currentStatementPosition");

          }
          else
          {
            this.table.appendPreparedUpdateStatementSetSource(
                this.compilation.container, tempSource, false, "statement",
                "object.", "this.__", "context", hasMainFields,true,"dirtyBSet",
            "currentStatementPosition");
          }
        }

        if (tempSource.length() > 0)
        {
          generatedForAtLeastOneField = true;

          source.append(tempSource);
        }
      }
    }
    else 
    {
      source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Executing \");\n");

      source
          .append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\""
              + this.table.getPreparedUpdateStatement(true) + "\");\n");
      source
          .append("PreparedStatement statement = connection.getCustomStatement(\""
              + this.table.getPreparedUpdateStatement(true) + "\");\n" + "\n");
      source.append("sqlStatement = \""
          + this.table.getPreparedUpdateStatement(true) + "\";\n");

      if (this.context instanceof EntityBeanDescriptor)
      {
        if (((EntityBeanDescriptor) this.context).getPrimaryKeyField() != null)
        {
          this.table.appendPreparedUpdateStatementSetSource(
              this.compilation.getContainer(), source, false, "statement",
              "object.", "object.", "context", hasMainFields,true,null,null);
        }
        else
        {
          this.table.appendPreparedUpdateStatementSetSource(
              this.compilation.getContainer(), source, false, "statement",
              "object.", "this.__", "context", hasMainFields,true,null,null);
        }
      }
      generatedForAtLeastOneField = true;
   
    }

    if(hasMainFields) {
    	if(onlyUpdateEffected)
	    	source.append("if(currentStatementPosition != 1) statement.executeUpdate();\n");
	    else
	    	source.append("statement.executeUpdate();\n");
    }
    // Temporary LOBs are freed after the update in both modes.
    appendFreeLobVariables(source, _lobVariables);
    
    if(onlyUpdateEffected)
      source.append("}\n");
        
    return generatedForAtLeastOneField;
  }

  
  /**
   * Emits, for each collected LOB variable name, a null-guarded freeTemporary() call.
   */
  protected void appendFreeLobVariables(ByteString _source, Vector _lobVariables) {
    for(int y = 0 ; y < _lobVariables.size() ; y++) {
      String _lobVar = (String) _lobVariables.get(y);
      _source.append("if (" + _lobVar + "!= null) {\n" +
                            _lobVar + ".freeTemporary();\n" +
                            "}\n");
    }
  }
  
  /**
   * Doubles a single-bit mask to the next position, e.g. 1 gives 2 and 1<<30 gives
   * Integer.MIN_VALUE. Once the mask is Integer.MIN_VALUE it is returned unchanged, so the top bit
   * is reused instead of wrapping to zero.
   */
  public static int bumpDirtyBit(int bit)
  {
    if (bit == Integer.MIN_VALUE) return bit;

    return bit * 2;
  }

  /**
   * Accepts an abstract method that is exactly a property accessor. Failing that, it accepts one
   * with the same name and parameter types as an accessor whose return type is the same as or a
   * supertype of the method's return type. Otherwise it throws.
   */
  public void verifyAbstractMethod(Method method) throws CompilationException
  {
    boolean useful = false;

    for (int y = 0; y < properties.length; y++)
    {
      if (properties[y].getReadMethod() != null
          && properties[y].getReadMethod().equals(method))
      {
        useful = true;
        break;
      }

      if (properties[y].getWriteMethod() != null
          && properties[y].getWriteMethod().equals(method))
      {
        useful = true;
        break;
      }
    }

    if (!useful)
    {
      for (int y = 0; y < properties.length; y++)
      {
        if (properties[y].getReadMethod() != null)
        {
          Method considered = properties[y].getReadMethod();

          if (considered.getName().equals(method.getName())
              && Arrays.asList(considered.getParameterTypes()).equals(
                  Arrays.asList(method.getParameterTypes()))
              && considered.getReturnType().isAssignableFrom(
                  method.getReturnType()))
          {
            useful = true;

            break;
          }
        }

        if (properties[y].getWriteMethod() != null)
        {
          Method considered = properties[y].getWriteMethod();

          if (considered.getName().equals(method.getName())
              && Arrays.asList(considered.getParameterTypes()).equals(
                  Arrays.asList(method.getParameterTypes()))
              && considered.getReturnType().isAssignableFrom(
                  method.getReturnType()))
          {
            useful = true;

            break;
          }
        }
      }
    }

    if (!useful)
      throw new CompilationException(
          "Illegal abstract method in EJB class "
              + interfaceClass.getName()
              + ": "
              + method);
  }

  /**
   * Returns the name with its first character lowercased, e.g. "Name" gives "name", or null when
   * the first character is not uppercase; an empty string throws from charAt.
   */
  public String lowerFirstCharacter(String original)
  {
    if (Character.isUpperCase(original.charAt(0)))
    {
      char[] old = original.toCharArray();
      old[0] = original.substring(0, 1).toLowerCase().charAt(0);
      return new String(old);
    }

    return null;
  }
  
  /**
   * Collection interfaces are resolved once at class initialisation and compared by identity
   * against field types.
   */
  static Class collectionClass = classForName("java.util.Collection");
  static Class setClass = classForName("java.util.Set");
  static Class mapClass = classForName("java.util.Map");
  static Class listClass = classForName("java.util.List");
  static Class ejbObjectClass;
  static Class ejbLocalObjectClass;
  static Class objectClass;
  /**
   * Loads a class by name, turning a missing class into a NoClassDefFoundError so callers need not
   * handle the checked exception.
   */
  static Class classForName(String name) {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
