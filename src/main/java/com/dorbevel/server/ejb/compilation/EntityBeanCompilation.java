/*
 * Generates the Java source of an entity bean's local or remote wrapper class, together with the
 * JDBC code that loads, stores and locates the bean's persistent state. The constructor parses the
 * bean's class bytes, resolves the data source and schema, and sets up one
 * PersistenceManagerCompilation that the local and remote compilations of a descriptor share.
 * preCompile must run before compile, because it builds the TableView that compile and the append
 * methods read through persistenceManagerCompilation.table. compile appends fields, a constructor
 * and a fixed series of generated methods to the inherited source buffer, then registers this
 * object as a generator and compiles the home and the remote wrappers. The static
 * appendJDBCGetterMethod family turns one container-managed field into ResultSet-reading code and
 * takes the owning compilation as an argument.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.bytecode.ClassData;
import com.dorbevel.bytecode.ClassSerialization;
import com.dorbevel.bytecode.MethodData;
import com.dorbevel.bytecode.RawCodeAttribute;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.server.ejb.deployment.MapORMapping;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Each instance compiles one side of one entity bean. The inherited local flag picks the
 * interface, the connection calls, the home reference and the exception types in almost every
 * generated fragment.
 */
public class EntityBeanCompilation extends BeanCompilation
{

    public EntityBeanCompilation(Compilation compilation, EntityBeanDescriptor descriptor, boolean local)
        throws CompilationException
    {
        // The super call receives the local or remote interface of the descriptor, so the wrapper
        // class implements whichever side this compilation serves.
        super(compilation, "EntityBeanWrapper", local ? descriptor.getLocal() : descriptor.getRemote(), local);
        if(descriptor == null)
            throw new NullPointerException("descriptor was null");
        // Stores the generated wrapper class name in the descriptor slot that matches this side,
        // either the local-wrapper name or the plain wrapper name.
        if(local)
            descriptor.setLocalWrapperClassName(getName());
        else
            descriptor.setWrapperClassName(getName());
        this.descriptor = descriptor;
        // cmp2_0 decides where the generated dirty-field bits live. When it is true they live in
        // the bean object's __dirtyBSet, and when it is false they live in the wrapper's own
        // dirtyBSet field.
        cmp2_0 = descriptor.isContainerManaged() && descriptor.isCMP2_0();
        exclusiveAccess = descriptor.hasExclusiveWriteAccess();
        try
        {
            // initializeCMPFields runs before the field set is copied into containerManagedFields,
            // so the array holds the initialized fields. reset later walks that array. Only the
            // message of an InstantiationException survives into the CompilationException.
            descriptor.initializeCMPFields(compilation.container);
            if(descriptor.isContainerManaged())
                containerManagedFields = (ContainerManagedField[])descriptor.getContainerManagedFields().toArray(new ContainerManagedField[descriptor.getContainerManagedFields().size()]);
        }
        catch(InstantiationException e)
        {
            throw new CompilationException(e.getMessage());
        }
        // Builds the resource path by turning dots into slashes. For example, com.acme.AccountBean
        // becomes com/acme/AccountBean.class. A null URL, an IOException or a ClassFormatError all
        // leave beanClassData null, and getMethodCode then returns null for every lookup instead
        // of failing the compilation.
        URL classURL = this.descriptor.getPackage().getEJBClassLoader().getResource(this.descriptor.getEJBClassName().replace('.', '/') + ".class");
        if(classURL != null)
        {
            try
            {
                byte content[] = IOUtils.getContent(classURL);
                DataInputStream classIn = new DataInputStream(new ByteArrayInputStream(content));
                beanClassSerialization = new ClassSerialization();
                beanClassData = beanClassSerialization.read(descriptor.getEJBClassName(), classIn, null, 3, false);
            }
            catch(IOException e) { }
            catch(ClassFormatError e) { }
        }
        // The data source name is first replaced by the application's proper CMT source name. The
        // schema lookup below then uses that resolved name, and it runs only for container-managed
        // beans.
        container = compilation.container;
        try
        {
            this.descriptor.setDataSourceName(compilation.container.getApplication().getProperCMTSourceName(this.descriptor.getDataSourceName()));
            if(this.descriptor.isContainerManaged())
                schema = compilation.container.getApplication().getDatabaseSchema(this.descriptor.getDataSourceName());
        }
        catch(InstantiationException e)
        {
            throw new CompilationException(e.getMessage());
        }
        // The first side compiled, whose opposite side is not yet registered on the descriptor,
        // creates the persistence manager compilation, adds it as a generator and registers
        // itself. The second side takes the first side's instance. For example, if the local side
        // runs first, the remote constructor finds getEntityBeanCompilation(true) non-null and
        // shares that side's persistenceManagerCompilation.
        if(this.descriptor.isContainerManaged())
            if(this.descriptor.getEntityBeanCompilation(!local) == null)
            {
                persistenceManagerCompilation = new PersistenceManagerCompilation(this);
                this.compilation.addGenerator(persistenceManagerCompilation);
                this.descriptor.setEntityBeanCompilation(this, local);
            } else
            {
                persistenceManagerCompilation = this.descriptor.getEntityBeanCompilation(!local).persistenceManagerCompilation;
            }
    }

    /**
     * Returns true only when the parsed bean class has a method with this name and descriptor
     * whose code attribute holds at most one byte. A missing class, a missing method or a method
     * without a code attribute gives false.
     */
    public boolean isMethodEmpty(ByteString name, ByteString signature)
    {
        ByteString code = getMethodCode(name, signature);
        return code != null && code.length <= 1;
    }

    /**
     * Appends statements that assign the key read from a result set to the variable named _key.
     * The returned TableIteration records the columns those reads consumed, so a caller can read
     * the following columns at the right positions.
     */
    public TableIteration getPKFromJDBCResultSet(ByteString _source, String _key, boolean _partial)
        throws CompilationException
    {
        TableIteration _tableIter = new TableIteration();
        _source.append("\n");
        // Compound key, meaning no single key field and no automatic identity. The key class is
        // instantiated and each property field is read into _key.<name>. The getter runs with home
        // true and the local or remote wrapper's context, and _partial false makes each column
        // read by name.
        if(descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
        {
            _source.append((new StringBuilder()).append(_key).append(" = new ").append(descriptor.getPrimaryKeyClassName()).append("();\n").toString());
            Set fields = descriptor.getPrimaryKey().getPropertyFields();
            for(Iterator iterator = fields.iterator(); iterator.hasNext();)
            {
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                appendJDBCGetterMethod(local, (new StringBuilder()).append(_key).append(".").append(field.getName()).toString(), _source, true, "set", field, _tableIter, this, local ? "localWrapper.context" : "remoteWrapper.context", !_partial, null);
            }

        } else
        {
            // Single key case. The key field's value is read into a local tempKey of the field's
            // type and then converted to the primary key class. For example, with an int field and
            // an Integer key class, key = <conversion of tempKey> is appended.
            _source.append((new StringBuilder()).append(ClassUtils.getSourceNotation(descriptor.getPrimaryKey().getType(), 0)).append(" tempKey;\n").toString());
            appendJDBCGetterMethod(local, "tempKey", _source, true, "set", descriptor.getPrimaryKey(), _tableIter, this, local ? "localWrapper.context" : "remoteWrapper.context", !_partial, null);
            _source.append((new StringBuilder()).append(_key).append(" = ").append(ClassUtils.getConvertSource("tempKey", descriptor.getPrimaryKey().getType(), descriptor.getPrimaryKeyClass())).toString());
            _source.append(";\n");
        }
        return _tableIter;
    }

    /**
     * Appends code that binds the primary key as parameters of the prepared statement _stmt, using
     * the shared persistence manager's table. A fresh TableIteration numbers the key parameters
     * from the start.
     */
    public void setPKVariablesInJDBCStatement(ByteString _source, String _stmt, String _lhs, String _rhs, String _ctxString)
        throws CompilationException
    {
        EntityBeanDescriptor _desc = descriptor;
        CMPObjectCompilation _cmpComp = persistenceManagerCompilation;
        TableIteration tableIteration = new TableIteration();
        // Compound key: each property field is bound from _rhs.<fieldName>, in the order the key's
        // property set iterates, and the method returns here.
        if(_desc.getPrimaryKeyField() == null && !_desc.isAutomaticIdentity())
        {
            for(Iterator iterator = _desc.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext();)
            {
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                _cmpComp.table.appendPreparedSet(_source, true, _stmt, field.getType(), tableIteration, (new StringBuilder()).append(_rhs).append(".").append(field.getName()).toString(), field, _ctxString, true);
            }

            return;
        }
        // With automatic identity the generated code first declares _lhs as _rhs cast to the key
        // field's type, and the binding converts from _lhs. Otherwise it converts _rhs directly
        // from the key class to the field type.
        if(_desc.isAutomaticIdentity())
            _source.append((new StringBuilder()).append(_desc.getPrimaryKey().getType().getName()).append(" ").append(_lhs).append(" = (").append(_desc.getPrimaryKey().getType().getName()).append(") ").append(_rhs).append(";\n").toString());
        ContainerManagedField field = _desc.getPrimaryKey();
        _cmpComp.table.appendPreparedSet(_source, true, _stmt, field.getType(), tableIteration, ClassUtils.getConvertSource(_desc.isAutomaticIdentity() ? _lhs : _rhs, _desc.getPrimaryKeyClass(), field.getType()), field, _ctxString, true);
    }

    /**
     * Accepts exactly the six consecutive code values 172 to 177 and rejects everything else.
     * isGetterOnly uses it to inspect a bean method's bytecode.
     */
    public static boolean isReturn(int code)
    {
        switch(code)
        {
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
            return true;
        }
        return false;
    }

    /**
     * True when the method body has at most one byte. Otherwise the first code unit must equal 180
     * and the unit three positions later must be a value isReturn accepts. Missing class data or a
     * missing method gives false.
     */
    public boolean isGetterOnly(ByteString name, ByteString signature)
    {
        ByteString code = getMethodCode(name, signature);
        return code != null && (code.length <= 1 || code.data[code.offset] == 180 && isReturn(code.data[code.offset + 3]));
    }

    /**
     * Linear search of the parsed bean class's methods, matching both name and descriptor. The
     * first match decides the result. The result is null when the class could not be read, the
     * method is absent, or the method has no code attribute.
     */
    public ByteString getMethodCode(ByteString name, ByteString signature)
    {
        if(beanClassData != null)
        {
            for(int i = 0; i < beanClassData.methodCount; i++)
            {
                MethodData method = beanClassData.methods[i];
                if(method.name.equals(name) && method.descriptor.equals(signature))
                {
                    RawCodeAttribute code = method.getCodeAttribute();
                    return code != null ? code.getCode() : null;
                }
            }

        }
        return null;
    }

    /**
     * Resolves the descriptor's data-source container against the compilation's EJB container and
     * lets the compilation create the table there. An InstantiationException from the lookup is
     * reported with a prefix saying no suitable DataSource was found.
     */
    public void createTable(TableView table)
        throws CompilationException
    {
        try
        {
            DataSourceConnectionContainer container = descriptor.getDataSourceContainer(compilation.container);
            compilation.createTable(table, container);
        }
        catch(InstantiationException e)
        {
            throw new CompilationException((new StringBuffer()).append("Error finding a suitable DataSource: ").append(e.getMessage()).toString());
        }
    }

    /**
     * Works like createTable but asks the compilation to describe the table for the given
     * descriptor. compile calls it only when TableView.DEFINE_COLUMN_TYPE is set.
     */
    public void describeTable(TableView table, EntityBeanDescriptor desc)
        throws CompilationException
    {
        try
        {
            DataSourceConnectionContainer container = descriptor.getDataSourceContainer(compilation.container);
            compilation.describeTable(table, desc, container);
        }
        catch(InstantiationException e)
        {
            throw new CompilationException((new StringBuffer()).append("Error finding a suitable DataSource: ").append(e.getMessage()).toString());
        }
    }

    /**
     * Both getters return the same descriptor, this one typed as the wider
     * ExposableBeanDescriptor.
     */
    public ExposableBeanDescriptor getDescriptor()
    {
        return descriptor;
    }

    public EntityBeanDescriptor getEntityBeanDescriptor()
    {
        return descriptor;
    }

    /**
     * Prepares container-managed beans before compile. Beans that are not container managed get
     * nothing here. The branch is chosen by the descriptor's cmp20_compiled flag, which compile
     * sets after its first run for that descriptor.
     */
    public void preCompile()
        throws CompilationException
    {
        boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
        if(descriptor.isContainerManaged())
        {
            if(!descriptor.getCmp20_compiled())
            {
                // For each field, checks its name against the schema, records whether any field
                // has an OR mapping (saveState generation reads this), and collects the one-to-one
                // relationship fields.
                for(Iterator iterator = descriptor.getContainerManagedFields().iterator(); iterator.hasNext();)
                {
                    ContainerManagedField field = (ContainerManagedField)iterator.next();
                    field.checkName(schema);
                    if(field.getORMapping() != null)
                        containsORMapping = true;
                    // A field counts as one-to-one when it has a peer, neither the peer nor the
                    // peer's own peer is many-valued, and the peer carries a relation. The list is
                    // created on first use, so it stays null when no such field exists.
                    if(field.getPeer() != null && !field.getPeer().isMany() && !field.getPeer().getPeer().isMany() && field.getPeer().getRelation() != null)
                    {
                        if(oneToOneFields == null)
                            oneToOneFields = new ArrayList();
                        oneToOneFields.add(field);
                    }
                }

                if(schema == null)
                    throw new NullPointerException("Schema was null");
                try
                {
                    // The TableView combines the table the compilation assigns to this descriptor,
                    // the resolved primary key field and all CMP fields. It is stored on the
                    // shared persistence manager compilation, where loadState, saveState and the
                    // field getters read it. createTable then makes the table in the bean's data
                    // source.
                    persistenceManagerCompilation.table = new TableView(compilation.getTable(descriptor), descriptor.getPrimaryKey(compilation.container, schema), descriptor.getContainerManagedFields(), true, this);
                    persistenceManagerCompilation.table.setEnvironment(compilation.container, schema);
                }
                catch(InstantiationException e)
                {
                    throw new CompilationException(e.getMessage());
                }
                createTable(persistenceManagerCompilation.table);
            } else
            {
                // Once the descriptor is marked compiled, no table is built again. This side
                // shares the opposite side's oneToOneFields list instead.
                oneToOneFields = descriptor.getEntityBeanCompilation(!local).oneToOneFields;
                return;
            }
        }
    }

    /**
     * Generates the complete wrapper class. Order matters: the home compilation must exist before
     * methods are compiled, the class body is closed before the generator is registered, and the
     * home and remote wrappers compile afterwards. Unused finder declarations are reported last.
     */
    public void compile()
        throws CompilationException
    {
        boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
        try
        {
            // Looks up a no-argument isModified method through reflection. It counts only when it
            // is public, non-abstract, non-static and returns primitive boolean, and it then must
            // declare no exceptions or compilation fails. When no such method exists,
            // hasIsModifiedMethod simply stays false.
            Method method = descriptor.getEJBClass().getMethod("isModified", ClassUtils.CLASS_NOARGS);
            if(Modifier.isPublic(method.getModifiers()) && !Modifier.isAbstract(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Boolean.TYPE)
            {
                hasIsModifiedMethod = true;
                if(method.getExceptionTypes().length != 0)
                    throw new CompilationException("The isModified() method may not declare a throws clause");
            }
        }
        catch(NoSuchMethodException e) { }
        home = new EntityHomeCompilation(this);
        // OR-mapped field compilations and the persistence manager compile once per descriptor.
        // The flag set below keeps the second side from repeating them. Each field's OR
        // compilation is created only when absent, gets its environment, and is compiled only when
        // init returns true.
        if(!descriptor.getCmp20_compiled())
        {
            if(descriptor.isContainerManaged())
            {
                Iterator iterator = descriptor.getContainerManagedFields().iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    ContainerManagedField field = (ContainerManagedField)iterator.next();
                    if(field.getORMapping() != null)
                    {
                        if(field.getORMapping().compilation == null)
                            field.getORMapping().compilation = createORCompilation(field, null);
                        field.getORMapping().compilation.setEnvironment(field, this);
                        if(field.getORMapping().compilation.init())
                            field.getORMapping().compilation.compile();
                    }
                } while(true);
            }
            descriptor.setCmp20_compiled(true);
            if(persistenceManagerCompilation != null)
            {
                persistenceManagerCompilation.setFields(descriptor.getContainerManagedFields());
                persistenceManagerCompilation.compile();
            }
        }
        // Fails early with a CompilationException when the primary key class cannot be resolved,
        // before any wrapper source is appended.
        checkPrimaryKeyIntegrity();
        if(TableView.DEFINE_COLUMN_TYPE && descriptor.isContainerManaged())
            describeTable(persistenceManagerCompilation.table, descriptor);
        compileMethods();
        if(remoteWrapper != null)
            remoteWrapper.compileMethods();
        addDmsImports();
        String pessiClass;
        String dbClass;
        if(local)
        {
            pessiClass = "LocalEntityEJBObject";
            dbClass = "LocalDBEntityEJBObject";
        } else
        {
            pessiClass = "RemoteEntityEJBObject";
            dbClass = "RemoteDBEntityEJBObject";
        }
        // Every locking mode other than OLD_PESSIMISTIC selects the DB base class. For example, a
        // local bean with PESSIMISTIC locking extends
        // com.dorbevel.server.ejb.LocalDBEntityEJBObject, and a remote bean with OLD_PESSIMISTIC
        // extends com.dorbevel.server.ejb.RemoteEntityEJBObject.
        String baseClassName = (new StringBuffer()).append("com.dorbevel.server.ejb.").append(descriptor.getLockingMode() != EntityBeanDescriptor.OLD_PESSIMISTIC ? dbClass : pessiClass).toString();
        source.append("import java.sql.*;\nimport javax.transaction.*;\nimport com.dorbevel.server.*;\nimport java.util.*;\nimport javax.ejb.*;\nimport com.dorbevel.server.ejb.*;\n\n");
        source.append((new StringBuffer()).append("public class ").append(className).append(" extends ").append(baseClassName).append("  implements ").append(interfaceClass.getName()).append("\n{\n").toString());
        source.append("public boolean finderSFUPessimisticFlag=false;\n");
        source.append((new StringBuffer()).append(getCMPClassName()).append(" object;\n").toString());
        // The validityCheck field exists only for a positive validity timeout. The generated
        // loadState sets it to the current time plus that timeout.
        if(descriptor.getValidityTimeout() > 0L)
            source.append("long validityCheck;\n");
        // The condition reduces to: container managed and either not CMP 2.0 or having isModified.
        // The wrapper's dirtyBSet is then sized to the count of all table fields. CMP 2.0 beans
        // without isModified keep their bits in object.__dirtyBSet instead.
        if((descriptor.isContainerManaged() && !cmp2_0 || hasIsModifiedMethod) && descriptor.isContainerManaged())
        {
            int fieldCount = persistenceManagerCompilation.table.getFieldCount(true);
            source.append((new StringBuffer()).append("int fieldCount = ").append(fieldCount).append(" ;\n").append("BitSet dirtyBSet = new BitSet(fieldCount);\n").toString());
        }
        // The connection field exists only without exclusive write access. The generated loadState
        // stores a connection taken outside a transaction there and clears it when done.
        if(descriptor.isContainerManaged() && !exclusiveAccess)
            source.append("transient DataSourceConnection connection;\n");
        // A compound key is held as a cached __key object plus one __<name> field per key
        // property. Otherwise a single primaryKey field is declared, typed as the key field's type
        // under automatic identity and as the key class otherwise.
        if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
        {
            source.append((new StringBuffer()).append("private ").append(descriptor.getPrimaryKeyClassName()).append(" __key = null;\n").toString());
            for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext();)
            {
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                if(descriptor.isAutomaticIdentity() && field.getName().startsWith("<"))
                    continue;
                source.append((new StringBuffer()).append(ClassUtils.getSourceNotation(field.getType(), 0)).append(" __").append(field.getName()).append(";\n").toString());
            }

        } else
        {
            source.append((new StringBuffer()).append(descriptor.isAutomaticIdentity() ? descriptor.getPrimaryKey().getType().getName() : descriptor.getPrimaryKeyClassName()).append(" primaryKey;\n").toString());
        }
        source.append((new StringBuffer()).append("transient ").append(getName()).append(" trail;\n").toString());
        // When a remote wrapper compilation exists, the generated class gets a __remoteWrapper
        // field and an accessor that creates the remote wrapper on first call and returns the same
        // instance afterwards.
        if(remoteWrapper != null)
            source.append((new StringBuffer()).append(remoteWrapper.getName()).append(" __remoteWrapper;\n").append("\n").append(remoteWrapper.getName()).append(" __getRemoteObject()\n").append("{\n").append("if(this.__remoteWrapper == null)\n").append("\tthis.__remoteWrapper = new ").append(remoteWrapper.getName()).append("(this);\n").append("\n").append("return __remoteWrapper;\n").append("}\n").append("\n").toString());
        appendSerialization();
        // The generated constructor always sets the context and home. Only when init is true does
        // it link the context back to this wrapper on the local or remote side and cache
        // context.object cast to the CMP class. beanName, classNmX and beanType are set in every
        // case.
        source.append((new StringBuffer()).append("\npublic ").append(className).append("(DorbevelEntityContext context, boolean init, AbstractEJBHome _myHome)\n").append("{\n").append("super(context, init);\n").append("this.context = context;\n").append("setMyHome(_myHome);\n").append("if(init)\n").append("{\n").toString());
        if(local)
            source.append("context.localWrapper = this;\n");
        else
            source.append("context.remoteWrapper = this;\n");
        source.append((new StringBuffer()).append("this.object = (").append(getCMPClassName()).append(")context.object;\n").append("}\n").toString());
        source.append((new StringBuffer()).append("beanName = \"").append(descriptor.getName()).append("\";\n").toString());
        source.append((new StringBuffer()).append("classNmX = \"").append(className).append("\";\n").toString());
        source.append("beanType = AbstractEJBObject.BEANTYPE_ENTITY;\n");
        source.append("}\n");
        // Generated setPK_X copies a key object into the wrapper. For compound keys it fills each
        // __<name> field and also the cached __key, creating __key if it is null. For single keys
        // it casts to primaryKey. Any exception, including a ClassCastException from a wrong key
        // type, is caught and ignored.
        source.append("public void setPK_X (Object __pk) {\n try {\n");
        String primaryKeyClassName = descriptor.isAutomaticIdentity() ? descriptor.getPrimaryKey().getType().getName() : descriptor.getPrimaryKeyClassName();
        if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
        {
            source.append((new StringBuffer()).append("if(__key == null) __key = new ").append(descriptor.getPrimaryKeyClassName()).append("();\n").toString());
            for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext();)
            {
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                if(descriptor.isAutomaticIdentity() && field.getName().startsWith("<"))
                    continue;
                source.append((new StringBuffer()).append("__").append(field.getName()).append(" = ((").append(primaryKeyClassName).append(") __pk).").append(field.getName()).append(";\n").toString());
                if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
                    source.append((new StringBuffer()).append("__key.").append(field.getName()).append(" = ((").append(primaryKeyClassName).append(") __pk).").append(field.getName()).append(";\n").toString());
            }

        } else
        {
            source.append((new StringBuffer()).append("primaryKey = (").append(primaryKeyClassName).append(") __pk;\n").toString());
        }
        source.append("}\ncatch(Exception e) {\n}\n}");
        // The load-state core methods are generated only for container-managed beans, which
        // matches the generated loadState: only its container-managed branch calls
        // loadStateCoreNoPK.
        appendMethods();
        if(descriptor.isContainerManaged())
        {
            appendLoadStateCoreNoPKMethod();
            appendLoadStateCorePKMethod();
        }
        appendLoadStateMethod();
        appendSaveStateMethod();
        addGetTrailMethod();
        addReActivateMethod();
        addReActivateNewMethod();
        appendGetPrimaryKeyMethod();
        addIsIdenticalMethod();
        addIsRecursiveMethod();
        appendSetObjectMethod();
        appendGetObjectMethod();
        appendGetDelayUpdateUntilCommit();
        // The one-to-one methods appear only when preCompile found relationship fields that
        // qualify. Otherwise oneToOneFields stays null and those helpers would have no fields to
        // iterate.
        if(oneToOneFields != null)
        {
            appendUpdateOneToOneMethod();
            appendOneToOneGetMasterInSlaveBean();
        }
        // The static declarations and a static function block collected during compilation go in
        // just before the closing brace, so they end up inside the generated class.
        compilation.addGenerator(this);
        source.append(staticDeclSource);
        ClassCompilation.addStaticFuncBgn(source);
        source.append(staticFuncSource);
        ClassCompilation.addStaticFuncEnd(source);
        source.append("}\n");
        home.compile();
        if(remoteWrapper != null)
        {
            remoteWrapper.compile();
            remoteHomeWrapper.compile();
        }
        // Each finder declaration that was not marked used during compilation produces a warning
        // in both the application log and the server error writer. For example, it might read:
        // method name 'findByOwner(owner, limit)'. A missing method or name prints '*'. Null
        // parameter names give only a closing quote, while an empty array gives "()'".
        List finderMethods = descriptor.getFinderMethods();
        for(int i = 0; i < finderMethods.size(); i++)
        {
            FinderMethod finder = (FinderMethod)finderMethods.get(i);
            if(finder.isUsed())
                continue;
            MethodDescriptor method = finder.getMethod();
            StringBuffer message = new StringBuffer((new StringBuffer()).append("WARNING: Unused <finder-method> tag found in <entity-deployment> '").append(descriptor.getName()).append("', method name '").append(method == null ? "*" : method.getName() != null ? method.getName() : "*").toString());
            if(method != null && method.getParameterNames() != null)
            {
                message.append("(");
                for(int x = 0; x < method.getParameterNames().length; x++)
                {
                    if(x > 0)
                        message.append(", ");
                    message.append(method.getParameterNames()[x]);
                }

                message.append(")'");
            } else
            {
                message.append('\'');
            }
            compilation.getContainer().getApplication().log(message.toString());
            compilation.getContainer().getApplication().getServer().getErrorWriter().println(message.toString());
        }

    }

    /**
     * Compiles for the side this instance serves.
     */
    public MethodCompilation compileMethod(Method method)
        throws CompilationException
    {
        return compileMethod(method, local);
    }

    /**
     * Methods declared directly by EJBLocalObject (local) or EJBObject (remote) get no
     * compilation, and null is returned, except a no-argument remove, which gets a remove-specific
     * compilation. All other methods get an EntityBeanMethodCompilation. Each is compiled before
     * it is returned, and the interface classes are cached in static fields after the first
     * lookup.
     */
    public MethodCompilation compileMethod(Method method, boolean local)
        throws CompilationException
    {
        Class declaringClass = method.getDeclaringClass();
        Class c;
        if(local)
        {
            if(ejbLocalObjectClass == null)
            {
                c = classForName("javax.ejb.EJBLocalObject");
                ejbLocalObjectClass = c;
            } else
            {
                c = ejbLocalObjectClass;
            }
        } else
        {
            if(ejbObjectClass == null)
            {
                c = classForName("javax.ejb.EJBObject");
                ejbObjectClass = c;
            } else
            {
                c = ejbObjectClass;
            }
        }
        if(declaringClass == c)
        {
            if(method.getName().equals("remove") && method.getParameterTypes().length == 0)
            {
                MethodCompilation methodWrapper = new RemoveEntityBeanMethodCompilation(this, method, local);
                methodWrapper.compile();
                return methodWrapper;
            } else
            {
                return null;
            }
        } else
        {
            MethodCompilation methodWrapper = new EntityBeanMethodCompilation(this, method, method.getName(), local);
            methodWrapper.compile();
            return methodWrapper;
        }
    }

    /**
     * Emits both result-set loaders that start after key columns: one reads by position and one
     * reads by column name.
     */
    public void appendLoadStateCorePKMethod()
        throws CompilationException
    {
        appendLoadStateCorePKPartialMethod();
        appendLoadStateCorePKNonPartialMethod();
    }

    /**
     * The generated method first copies the wrapper's key into the bean. The key-reading code goes
     * into a scratch buffer that is discarded, and only its TableIteration is kept. The field
     * getters therefore continue at the column positions after the key. Fields are read by
     * position (byName false).
     */
    public void appendLoadStateCorePKPartialMethod()
        throws CompilationException
    {
        source.append("// the _set passed in contained PK which, however, were parsed already\n");
        source.append("public void loadStateCorePKPartial (ResultSet _set) throws java.sql.SQLException, java.io.IOException, java.lang.ClassNotFoundException, java.rmi.RemoteException {\n");
        appendCopyObjectPkFieldFromWrapper(source, "this");
        TableIteration getterTableIteration = getPKFromJDBCResultSet(new ByteString(2000), "key", false);
        for(Iterator iterator = persistenceManagerCompilation.table.getFields().iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            appendJDBCGetterMethod(local, (new StringBuffer()).append("this.object.").append(field.getName()).toString(), source, false, "_set", field, getterTableIteration, this, "context", false, null);
        }

        // For compound keys, __key is set to null so that getPrimaryKey rebuilds it from the
        // __<name> fields. The context is then marked not lazy, which lets the generated saveState
        // proceed.
        if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
        {
            source.append("__key = null; /* 2 */\n");
            source.append("getPrimaryKey();\n");
        }
        source.append("this.context.setLazy(false);");
        source.append("}\n\n");
    }

    /**
     * Same as the partial variant except that byName is true. Each field is then read by its
     * quoted database column name, for example _set.getString("OWNER"), instead of by position.
     */
    public void appendLoadStateCorePKNonPartialMethod()
        throws CompilationException
    {
        source.append("// the _set passed in contained PK which, however, were parsed already\n");
        source.append("public void loadStateCorePKNonPartial (ResultSet _set) throws java.sql.SQLException, java.io.IOException, java.lang.ClassNotFoundException, java.rmi.RemoteException {\n");
        appendCopyObjectPkFieldFromWrapper(source, "this");
        TableIteration getterTableIteration = getPKFromJDBCResultSet(new ByteString(2000), "key", false);
        for(Iterator iterator = persistenceManagerCompilation.table.getFields().iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            appendJDBCGetterMethod(local, (new StringBuffer()).append("this.object.").append(field.getName()).toString(), source, false, "_set", field, getterTableIteration, this, "context", true, null);
        }

        if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
        {
            source.append("__key = null; /* 3 */\n");
            source.append("getPrimaryKey();\n");
        }
        source.append("this.context.setLazy(false);");
        source.append("}\n\n");
    }

    /**
     * Reads every CMP field in declaration order by position, starting from a fresh
     * TableIteration. The getter receives the home's beanCompilation. This is the core that the
     * generated loadState calls after its query returns a row.
     */
    public void appendLoadStateCoreNoPKMethod()
        throws CompilationException
    {
        source.append("public void loadStateCoreNoPK (ResultSet _set) throws java.sql.SQLException, java.io.IOException, java.lang.ClassNotFoundException,  java.rmi.RemoteException  {\n");
        appendCopyObjectPkFieldFromWrapper(source, "this");
        TableIteration getterTableIteration = new TableIteration();
        ContainerManagedField field;
        for(Iterator iterator = descriptor.getContainerManagedFields().iterator(); iterator.hasNext(); appendJDBCGetterMethod(local, (new StringBuffer()).append("this.object.").append(field.getName()).toString(), source, false, "_set", field, getterTableIteration, home.beanCompilation, "context", null))
            field = (ContainerManagedField)iterator.next();

        // For one-to-one CMR fields where this bean is the slave in a unidirectional relation, the
        // value is not read from a column. Instead it comes from the generated
        // getOneToOneOwner<home>_<pureName> method, cast to the dependent class name when the
        // field has a dependent.
        for(Iterator iterator2 = descriptor.getContainerManagedFields().iterator(); iterator2.hasNext();)
        {
            field = (ContainerManagedField)iterator2.next();
            if(!field.isCMR() || !field.isOneToOne() || !field.isSlaveInUniDirectional())
                continue;
            Dependent dependent = field.getDependent();
            String fieldType;
            if(dependent != null)
                fieldType = compilation.getDependent(field.getDependent().getClassName()).getName();
            else
                fieldType = ClassUtils.getSourceNotation(field.getType(), 0);
            source.append((new StringBuffer()).append("this.object.").append(field.getName()).append(" = (").append(fieldType).append(") getOneToOneOwner").append(field.getEJBReferenceHome()).append("_").append(field.getPureName()).append("(transaction);\n").toString());
        }

        if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
        {
            source.append("__key = null; /* 4 */\n");
            source.append("getPrimaryKey();\n");
        }
        source.append("this.context.setLazy(false);\n");
        source.append("}\n\n");
    }

    /**
     * Generates loadState with two overloads. The one-argument form passes _allowForUpdate as
     * true. Both container-managed and other beans always finish with object.ejbLoad(); other
     * beans only clear the lazy flag first.
     */
    public void appendLoadStateMethod()
        throws CompilationException
    {
        boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
        boolean pessi = descriptor.getLockingMode() == EntityBeanDescriptor.PESSIMISTIC;
        descriptor.getIsolationSet();
        descriptor.getIsolationLevel();
        source.append("public void loadState(ApplicationServerTransaction transaction) throws SQLException, ClassNotFoundException, java.io.IOException {\nloadState(transaction, true);\n}\n\n");
        if(descriptor.isContainerManaged())
        {
            source.append("/*");
            source.append(persistenceManagerCompilation.table.getPreparedSelectStatement(true, null), true);
            source.append("*/\n");
        }
        source.append("public void loadState(ApplicationServerTransaction transaction, boolean _allowForUpdate) throws SQLException, ClassNotFoundException, java.io.IOException\n{\n");
        source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In loadState method, transaction = \" + transaction);\n");
        if(descriptor.getValidityTimeout() > 0L)
            source.append((new StringBuilder()).append("this.validityCheck = getCurrentTime() + ").append(descriptor.getValidityTimeout()).append("l;\n").toString());
        // Pending changes are saved first when any dirty bit is set, so that reloading does not
        // discard them. CMP 2.0 checks object.__dirtyBSet, which may be absent while the object is
        // null; other beans check the wrapper's dirtyBSet.
        if(descriptor.isContainerManaged())
        {
            if(cmp2_0)
                source.append("if(object !=null && (object.__dirtyBSet.length() > 0)) saveState(transaction); \n");
            else
                source.append("if(dirtyBSet.length() > 0) saveState(transaction);\n");
            source.append("DataSourceConnection connection;\n\n");
            source.append("// add the try block to catch NPE seen in trade2 example\ntry {\n");
            // With exclusive access the connection is taken from the transaction or, without one,
            // directly from the home's data-source container. Without exclusive access, the
            // standalone connection is also kept in this.connection. The local flag picks the
            // getLocalConnection variants.
            if(exclusiveAccess)
            {
                if(local)
                    source.append("connection = transaction == null ? ((EntityEJBHome)getMyHome()).dataSourceContainer.getLocalConnection() : transaction.getLocalConnection(((EntityEJBHome)getMyHome()).dataSourceContainer);\n");
                else
                    source.append("connection = transaction == null ? ((EntityEJBHome)getMyHome()).dataSourceContainer.getConnection() : transaction.getConnection(((EntityEJBHome)getMyHome()).dataSourceContainer);\n");
            } else
            {
                source.append("\nif(transaction == null)\n{\n");
                if(local)
                    source.append("connection = this.connection = ((EntityEJBHome) getMyHome()).dataSourceContainer.getLocalConnection();\n");
                else
                    source.append("connection = this.connection = ((EntityEJBHome) getMyHome()).dataSourceContainer.getConnection();\n");
                source.append("}\nelse\n{\n");
                if(local)
                    source.append("connection = transaction.getLocalConnection(((EntityEJBHome) getMyHome()).dataSourceContainer);\n");
                else
                    source.append("connection = transaction.getConnection(((EntityEJBHome) getMyHome()).dataSourceContainer);\n");
                source.append("}\n\n");
            }
            source.append("// the following are for catching NPE seen under stress\n} catch (NullPointerException npe) {\nnpe.printStackTrace(System.out);\nthrow npe;\n}\n\n");
            source.append("String sqlStatement = \"\";");
            source.append("try\n{\n");
            source.append("if(com.dorbevel.server.ApplicationServer.DEBUG)  debug(\"loadState: Just obtained the connection, connection = \" + connection);\n");
            // The "old" select is used when updates are not allowed, when there is no transaction,
            // or when finderSFUPessimisticFlag is set. Otherwise the table's other prepared select
            // is used. sqlStatement keeps the chosen text for error messages.
            source.append("Flag statementCached = new Flag(false);\n PreparedStatement statement = null;\nif (!_allowForUpdate || (transaction == null || finderSFUPessimisticFlag))\n{\nstatement = connection.getCustomStatement(statementCached,\"");
            source.append(persistenceManagerCompilation.table.getPreparedSelectStatementOld(true), true);
            source.append((new StringBuffer()).append("\");\nsqlStatement = \"").append(persistenceManagerCompilation.table.getPreparedSelectStatementOld(true)).append("\";\n").append("}\n").append("else\n").append("{\n").append("statement = connection.getCustomStatement(statementCached,\"").toString());
            source.append(persistenceManagerCompilation.table.getPreparedSelectStatement(true, "statement"), true);
            source.append((new StringBuffer()).append("sqlStatement = \"").append(persistenceManagerCompilation.table.getPreparedSelectStatement(true, null)).append("\";\n").append("}\n").toString());
            // Only PESSIMISTIC locking sets a query timeout, computed by integer division of the
            // call timeout from milliseconds to seconds. For example, 30000 becomes 30, and 999
            // becomes 0.
            if(pessi)
                source.append((new StringBuffer()).append("if(com.dorbevel.server.ApplicationServer.QUERY_TIMEOUT) statement.setQueryTimeout(").append(descriptor.getCallTimeout() / 1000L).append(");\n").toString());
            source.append("if(com.dorbevel.server.ApplicationServer.DEBUG)  debug(\"loadState: Just got the prepared statement method, statement = \" + statement);\n");
            TableIteration findTableIteration = new TableIteration();
            // Key parameters are bound from the wrapper's __<name> fields for compound keys.
            // Otherwise they come from this.primaryKey converted to the key field's type.
            if(descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
            {
                for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext();)
                {
                    ContainerManagedField field = (ContainerManagedField)iterator.next();
                    persistenceManagerCompilation.table.appendPreparedSet(source, false, "statement", field.getType(), findTableIteration, (new StringBuilder()).append("__").append(field.getName()).toString(), field, "context", true);
                }

            } else
            {
                persistenceManagerCompilation.table.appendPreparedSet(source, false, "statement", descriptor.getPrimaryKey().getType(), findTableIteration, ClassUtils.getConvertSource("this.primaryKey", descriptor.getPrimaryKeyClass(), descriptor.getPrimaryKey().getType()), descriptor.getPrimaryKey(), "context", true);
            }
            // When no row matches, the result set is closed, and a standalone connection is
            // released and cleared. The code then throws NoSuchEntityException on the local side
            // or NoSuchObjectException on the remote side, with the key's string form as the
            // message.
            source.append((new StringBuffer()).append("ResultSet set = statement.executeQuery();\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState: executed the querry = \");\nif(!set.next())\n{\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState: execute returned no rows  \");\nset.close();\nif(transaction == null)\n{\n").append("").append("connection.release();\n").append("}\n").append("connection = null;\n").toString());
            if(!descriptor.hasExclusiveWriteAccess())
                source.append("this.connection = null;\n");
            if(local)
                source.append("throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n");
            else
                source.append("throw new java.rmi.NoSuchObjectException(String.valueOf(this.getPrimaryKey()));\n");
            source.append("}\n\n");
            source.append("loadStateCoreNoPK(set);\n");
            source.append("set.close();\n");
            // A SQLException is rethrown as a new SQLException carrying only the message, with the
            // SQL text appended when SystemProperties.SQLLOG is set. The finally block releases
            // only connections taken without a transaction.
            source.append((new StringBuffer()).append("}\ncatch (java.sql.SQLException e)\n{\nString aMessage = null;\nif (SystemProperties.SQLLOG) \n{\naMessage = e.getMessage() +  sqlStatement;\n}\nelse \n{\naMessage = e.getMessage();\n}\nthrow new java.sql.SQLException(\"Error loading state: \" + aMessage);\n}\nfinally\n{\nif(transaction == null && connection != null)\n{\n").append("").append("connection.release();\n").append("connection = null;\n").toString());
            if(!exclusiveAccess)
                source.append("this.connection = null;\n");
            source.append("}\n}\n");
        } else
        {
            source.append("this.context.setLazy(false);\n");
        }
        source.append("object.ejbLoad();\n");
        source.append("}\n\n");
    }

    /**
     * Convenience overload that reads columns by position.
     */
    public static void appendJDBCGetterMethod(boolean _local, String destination, ByteString source, boolean home, String setName, ContainerManagedField field, TableIteration tableIteration, EntityBeanCompilation compilation, String contextName, 
            ORCompilation orCompilation)
        throws CompilationException
    {
        appendJDBCGetterMethod(_local, destination, source, home, setName, field, tableIteration, compilation, contextName, false, orCompilation);
    }

    /**
     * Appends "destination = <expression>" code for one field, advancing tableIteration past the
     * columns it consumes. Fields of type javax.ejb.EntityContext produce nothing.
     */
    public static void appendJDBCGetterMethod(boolean _local, String destination, ByteString source, boolean home, String setName, ContainerManagedField field, TableIteration tableIteration, EntityBeanCompilation compilation, String contextName, 
            boolean byName, ORCompilation orCompilation)
        throws CompilationException
    {
        if(field.getType() == (entityContextClass != null ? entityContextClass : (entityContextClass = classForName("javax.ejb.EntityContext"))))
            return;
        // A field with its own persistence manager is read through a static manager reference in
        // the home class, whose name comes from getFieldPersistenceManagerReference. A primitive
        // field uses getPrimitive(ResultSet) when the manager's class has one whose return type
        // fits the field. Otherwise the Object from get is cast to the wrapper type and unboxed,
        // and an unlisted primitive type raises InternalError.
        if(field.getPersistenceManager() != null)
        {
            Class type = field.getType();
            DependentCompilation dependent = compilation.compilation.getDependent(type.getName());
            String castName = dependent != null ? dependent.getName() : ClassUtils.getSourceNotation(type, 0);
            String varName = compilation.getFieldPersistenceManagerReference(field.getCompoundName());
            if(type.isPrimitive())
            {
                boolean hasPrimitiveGetter = false;
                try
                {
                    Method method = field.getPersistenceManager().getClass().getMethod("getPrimitive", new Class[] {
                        resultSetClass != null ? resultSetClass : (resultSetClass = classForName("java.sql.ResultSet"))
                    });
                    if(type.isAssignableFrom(method.getReturnType()))
                        hasPrimitiveGetter = true;
                }
                catch(NoSuchMethodException e) { }
                if(hasPrimitiveGetter)
                    source.append((new StringBuilder()).append(destination).append(" = (").append(castName).append(")").append(compilation.home.getName()).append(".").append(varName).append(".getPrimitive(").append(setName).append(");\n").toString());
                else
                if(type == Boolean.TYPE)
                    source.append((new StringBuilder()).append(destination).append(" = ((Boolean)").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(")).booleanValue();\n").toString());
                else
                if(type == Byte.TYPE)
                    source.append((new StringBuilder()).append(destination).append(" = ((Byte)").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(")).byteValue();\n").toString());
                else
                if(type == Short.TYPE)
                    source.append((new StringBuilder()).append(destination).append(" = ((Short)").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(")).shortValue();\n").toString());
                else
                if(type == Character.TYPE)
                    source.append((new StringBuilder()).append(destination).append(" = ((Character)").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(")).charValue();\n").toString());
                else
                if(type == Integer.TYPE)
                    source.append((new StringBuilder()).append(destination).append(" = ((Integer)").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(")).intValue();\n").toString());
                else
                if(type == Float.TYPE)
                    source.append((new StringBuilder()).append(destination).append(" = ((Float)").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(")).floatValue();\n").toString());
                else
                if(type == Long.TYPE)
                    source.append((new StringBuilder()).append(destination).append(" = ((Long)").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(")).longValue();\n").toString());
                else
                if(type == Double.TYPE)
                    source.append((new StringBuilder()).append(destination).append(" = ((Double)").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(")).doubleValue();\n").toString());
                else
                    throw new InternalError((new StringBuilder()).append("Unsupported type: ").append(type).toString());
            } else
            {
                source.append((new StringBuilder()).append(destination).append(" = (").append(castName).append(")").append(compilation.home.getName()).append(".").append(varName).append(".get(").append(setName).append(");\n").toString());
            }
            // After the read, tableIteration advances once per column name in the manager's column
            // map. Following fields then get positions after those columns. A null column map
            // advances nothing.
            for(Iterator iterator = field.getPersistenceManager().getColumns() == null ? null : field.getPersistenceManager().getColumns().keySet().iterator(); iterator != null && iterator.hasNext(); tableIteration.getNextPos((String)iterator.next(), TableIteration.COLUMN));
            return;
        }
        try
        {
            switch(field.getPersistenceType())
            {
            // Persistence types -1 and 9 emit no code and consume no column.
            case -1: 
            case 9:
                break;

            // Plain column: the position comes from tableIteration, or the quoted database name is
            // used when byName is set. For example, a double field balance mapped to BALANCE by
            // name yields this.object.balance = _set.getDouble("BALANCE");
            case 1:
            {
                source.append(destination);
                source.append(" = ");
                int pos = tableIteration.getNextPos(field.getDatabaseName(), TableIteration.COLUMN);
                appendJDBCGetterMethodCore(_local, source, home, setName, field, byName ? (new StringBuilder()).append('"').append(field.getDatabaseName()).append('"').toString() : String.valueOf(pos), field.getType());
                source.append(";\n");
                break;
            }

            // Composite object set through its property setters. The destination is created as the
            // dependent's generated class when one exists, and each property is read into a fresh
            // temporary and passed to its write method. Nested properties always read by position.
            case 2:
            {
                Iterator iterator = field.getPropertyFields().iterator();
                Class type = field.getType();
                DependentCompilation dependent = compilation.compilation.getDependent(type.getName());
                String className = dependent != null ? dependent.getName() : type.getName();
                source.append("{\n");
                source.append((new StringBuilder()).append(destination).append(" = new ").append(className).append("();\n").toString());
                do
                {
                    if(!iterator.hasNext())
                        break;
                    ContainerManagedField propertyField = (ContainerManagedField)iterator.next();
                    boolean handled = false;
                    // The property named by the OR mapping peer's relation is not read from a
                    // column. It is set to the context's EJB object, so it consumes no column
                    // position.
                    if(orCompilation != null && orCompilation.mapping.peer != null && orCompilation.mapping.peer.getRelation() != null && propertyField.getName().equals(orCompilation.mapping.peer.getRelation().getName()))
                    {
                        source.append((new StringBuilder()).append(destination).append(".").append(propertyField.getPropertyDescriptor().getWriteMethod().getName()).append("((").append(propertyField.getType().getName()).append(")").append(contextName).append(".getEJBObject());\n").toString());
                        handled = true;
                    }
                    if(!handled)
                    {
                        String tempInstanceName = (new StringBuilder()).append("__propertyTemp").append(ClassCompilation.getNextID()).toString();
                        source.append((new StringBuilder()).append(propertyField.getType().getName()).append(" ").append(tempInstanceName).append(";\n").toString());
                        appendJDBCGetterMethod(_local, tempInstanceName, source, home, setName, propertyField, tableIteration, compilation, contextName, null);
                        source.append((new StringBuilder()).append(destination).append(".").append(propertyField.getPropertyDescriptor().getWriteMethod().getName()).append("(").append(tempInstanceName).append(");\n").toString());
                    }
                } while(true);
                source.append("}\n\n");
                break;
            }

            // Like the property case, but each property is assigned directly to the public field,
            // with no special handling for the relation property.
            case 3:
            {
                Iterator iterator = field.getPropertyFields().iterator();
                DependentCompilation dependent = compilation.compilation.getDependent(field.getType().getName());
                String className = dependent != null ? dependent.getName() : field.getType().getName();
                source.append("{\n");
                source.append((new StringBuilder()).append(destination).append(" = new ").append(className).append("();\n").toString());
                do
                {
                    if(!iterator.hasNext())
                        break;
                    String tempInstanceName = (new StringBuilder()).append("__fieldTemp").append(ClassCompilation.getNextID()).toString();
                    ContainerManagedField propertyField = (ContainerManagedField)iterator.next();
                    source.append((new StringBuilder()).append(propertyField.getType().getName()).append(" ").append(tempInstanceName).append(";\n").toString());
                    appendJDBCGetterMethod(_local, tempInstanceName, source, home, setName, propertyField, tableIteration, compilation, contextName, null);
                    source.append((new StringBuilder()).append(destination).append(".").append(propertyField.getFieldDescriptor().getName()).append(" = ").append(tempInstanceName).append(";\n").toString());
                } while(true);
                source.append("}\n\n");
                break;
            }

            case 4:
            {
                // EJB reference to another entity. When the referenced name does not resolve to an
                // entity bean, the reference home is cleared and initialized again. If that
                // initialization fails, the whole getter is generated again for the same field.
                BeanDescriptor genericDescriptor = compilation.compilation.getContainer().getBeanByLocation(field.getEJBReferenceHome());
                if(!(genericDescriptor instanceof EntityBeanDescriptor))
                {
                    field.setEJBReferenceHome(null);
                    if(!field.initializeEJBReferenceHome(compilation.compilation.getContainer()))
                    {
                        appendJDBCGetterMethod(_local, destination, source, home, setName, field, tableIteration, compilation, contextName, byName, orCompilation);
                        break;
                    }
                    genericDescriptor = compilation.container.getBeanByLocation(field.getEJBReferenceHome());
                }
                EntityBeanDescriptor descriptor = (EntityBeanDescriptor)genericDescriptor;
                // The field's type must be exactly the referenced entity's local or remote
                // interface. Otherwise compilation stops with a message naming both the field and
                // the entity.
                if(field.getType() != descriptor.getLocal() && field.getType() != descriptor.getRemote())
                    throw new CompilationException((new StringBuffer()).append(field.getName()).append(" cannot be an EJB reference to entity '").append(descriptor.getName()).append("', it's type must be either a local or remote interface of that entity, not: '").append(field.getType().getName()).append("'").toString());
                descriptor.getFindByPrimaryKeyMethod(field.getType() == descriptor.getLocal());
                ContainerManagedField ejbReferenceField = field.getEJBReferenceField();
                // Synthetic reference fields produce no code and consume no column.
                if(field.isSynthetic())
                    break;
                Class primaryKeyType = descriptor.getPrimaryKey().getType();
                String primaryKeyVar = (new StringBuilder()).append("primaryKey").append(ClassCompilation.getNextID()).toString();
                // The many side of a one-to-many relation persisted in an association table is
                // resolved with a separate query instead of a column of this table.
                if(field.isPersistedToAssociationTable() && field.isOneToMany_Many())
                {
                    appendAssociationTableLookup(_local, destination, source, home, field, ejbReferenceField, compilation, contextName, descriptor);
                    break;
                }
                // The peer's key is read into a temporary that starts at the type's default value.
                // The reference counts as null when a primitive key reads SQL NULL, unless zero is
                // configured to mean null, in which case it is compared with the default. A
                // compound key with property fields also checks its first property the same way.
                source.append("try\n{\n");
                source.append((new StringBuilder()).append(primaryKeyType.getName()).append(" ").append(primaryKeyVar).append(" = ").append(ClassUtils.getDefaultValue(primaryKeyType)).append(";\n").toString());
                appendJDBCGetterMethod(_local, primaryKeyVar, source, home, setName, ejbReferenceField, tableIteration, compilation, contextName, null);
                if(primaryKeyType.isPrimitive() && !compilation.getContainer().getConfig().getTreatZeroAsNull())
                    source.append((new StringBuilder()).append("if(!").append(setName).append(".wasNull()").toString());
                else
                    source.append((new StringBuilder()).append("if(").append(primaryKeyVar).append(" != ").append(ClassUtils.getDefaultValue(primaryKeyType)).toString());
                if(ejbReferenceField.getPersistenceType() == ContainerManagedField.FIELDS && !ejbReferenceField.getPropertyFields().isEmpty())
                {
                    ContainerManagedField firstPropertyField = (ContainerManagedField)ejbReferenceField.getPropertyFields().iterator().next();
                    if(firstPropertyField.getType().isPrimitive() && !compilation.getContainer().getConfig().getTreatZeroAsNull())
                        source.append((new StringBuilder()).append(" && !").append(setName).append(".wasNull()").toString());
                    else
                        source.append((new StringBuilder()).append(" && ").append(primaryKeyVar).append(".").append(firstPropertyField.getName()).append(" != ").append(ClassUtils.getDefaultValue(firstPropertyField.getType())).toString());
                }
                source.append(")\n{\n");
                source.append("com.dorbevel.server.ejb.EntityContainer peerHome;\n");
                // Generated inside the home, the peer home comes from this.getHome. Elsewhere it
                // comes from the context's local home, or from the remote home when there is no
                // local one. The boolean argument is whether the field type is an EJBLocalObject.
                if(home)
                {
                    source.append("peerHome = ");
                    source.append((new StringBuilder()).append("(com.dorbevel.server.ejb.EntityContainer) this.getHome(\"").append(field.getEJBReferenceHome()).append("\", ").append((ejbLocalObjectClass != null ? ejbLocalObjectClass : (ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject"))).isAssignableFrom(field.getType())).append(");\n").toString());
                } else
                {
                    source.append("if (this.context.localHome != null) {\n");
                    source.append("peerHome = ");
                    source.append((new StringBuilder()).append("(com.dorbevel.server.ejb.EntityContainer) this.context.localHome.getHome(\"").append(field.getEJBReferenceHome()).append("\", ").append((ejbLocalObjectClass != null ? ejbLocalObjectClass : (ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject"))).isAssignableFrom(field.getType())).append(");\n").toString());
                    source.append("} else {\n");
                    source.append("peerHome = ");
                    source.append((new StringBuilder()).append("(com.dorbevel.server.ejb.EntityContainer) this.context.remoteHome.getHome(\"").append(field.getEJBReferenceHome()).append("\", ").append((ejbLocalObjectClass != null ? ejbLocalObjectClass : (ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject"))).isAssignableFrom(field.getType())).append(");\n").toString());
                    source.append("}\n");
                }
                source.append(destination);
                source.append((new StringBuilder()).append(" = (").append(ClassUtils.getSourceNotation(field.getType(), 0)).append(")").toString());
                // The peer wrapper is fetched by key, converted from the key field's type to the
                // peer's key class. A NullPointerException anywhere in the lookup leaves the
                // destination null instead of failing the load.
                source.append((new StringBuilder()).append("peerHome.getWrapperByPK(transaction, ").append(ClassUtils.getConvertSource(primaryKeyVar, primaryKeyType, descriptor.getPrimaryKeyClass())).append(");\n").toString());
                source.append((new StringBuilder()).append("}\nelse\n{\n").append(destination).append(" = null;\n").append("}\n").toString());
                source.append("}\ncatch(NullPointerException t)\n");
                source.append((new StringBuilder()).append("{\n").append(destination).append(" = null;\n").append("}\n").append("\n").toString());
                break;
            }

            // OR collection field. An array is filled from an ORList wrapper and converted to an
            // array of the component type. A java.util.Vector gets an ORVector around the wrapper.
            // Any other type receives the wrapper itself.
            case 5:
                if(field.getType().isArray())
                    source.append((new StringBuilder()).append("{\nORList __theList = new ").append(field.getORMapping().getWrapperName()).append("(context);\n").append(destination).append(" = (").append(ClassUtils.getSourceNotation(field.getType(), 0)).append(")__theList.toArray(new ").append(ClassUtils.getSourceNotation(field.getType(), -1)).append("[__theList.size()]);\n").append("}\n").append("\n").toString());
                else
                if(field.getType() == (vectorClass != null ? vectorClass : (vectorClass = classForName("java.util.Vector"))))
                    source.append((new StringBuilder()).append(destination).append(" = new ORVector(new ").append(field.getORMapping().getWrapperName()).append("(").append(contextName).append("));\n").toString());
                else
                    source.append((new StringBuilder()).append(destination).append(" = new ").append(field.getORMapping().getWrapperName()).append("(").append(contextName).append(");\n").toString());
                break;

            case 7:
                source.append((new StringBuilder()).append(destination).append(" = new ").append(field.getORMapping().getWrapperName()).append("(").append(contextName).append(");\n").toString());
                break;

            case 8:
                source.append((new StringBuilder()).append(destination).append(" = new ").append(field.getORMapping().getWrapperName()).append("(").append(contextName).append(");\n").toString());
                break;

            // Any persistence type not listed fails compilation with the numeric type in the
            // message.
            default:
                throw new CompilationException((new StringBuilder()).append("Unknown persistence mode: ").append(field.getPersistenceType()).toString());
            }
        }
        catch(InstantiationException e)
        {
            throw new CompilationException(e.getMessage());
        }
    }

    /**
     * Generates a lookup of the "many" side's key through the association table. It selects the
     * mapping's key field where the value field equals this bean, and assigns the result to the
     * variable named by primaryKeyVariable.
     */
    public static void appendAssociationTableLookup(boolean local, String primaryKeyVariable, ByteString source, boolean home, ContainerManagedField oneSideField, ContainerManagedField ejbReferenceField, EntityBeanCompilation compilation, String contextName, 
            EntityBeanDescriptor descriptor)
        throws CompilationException
    {
        ContainerManagedField manySideField = oneSideField.getPeer().getRelation().getResolved();
        ORMapping manySideORMapping = manySideField.getORMapping();
        Table assocTable = compilation.compilation.getTable(manySideORMapping);
        SortedSet fieldsForWhereClause = new TreeSet();
        Set fieldsForSelectClause = new ArraySet();
        fieldsForWhereClause.add(manySideORMapping.getValueField());
        fieldsForSelectClause.add(manySideORMapping.getKeyField());
        // The artificial primary key holds the value field as its only property, with persistence
        // type 3, the kind that the getter fills by direct field assignment. That field therefore
        // forms the WHERE clause, while the key field forms the SELECT list.
        ContainerManagedField artificialPrimaryKey = new ContainerManagedField(null, descriptor, "");
        artificialPrimaryKey.setProperties(fieldsForWhereClause);
        artificialPrimaryKey.setPersistenceType(3);
        TableView tableView = new TableView(assocTable, artificialPrimaryKey, fieldsForSelectClause, false, compilation);
        tableView.setEnvironment(compilation.getContainer(), compilation.getSchema());
        String assocTableSelect = tableView.getPreparedSelectStatement(false, null);
        // The generated code uses the local home when present and the remote home otherwise. It
        // takes the connection from the current thread's transaction or, without one, from the
        // data-source container. The SQL text is also kept in a comment.
        source.append((new StringBuilder()).append("/*").append(assocTableSelect).append("*/\n").append("try\n").append("{\n").append("EntityEJBHome theHome = (context.localHome==null) ").append("  ? (EntityEJBHome)context.remoteHome ").append("  : (EntityEJBHome)context.localHome;\n").append("ThreadState state = ThreadState.getCurrentState();\n").append("ApplicationServerTransaction transaction = state.transaction;\n").append("DataSourceConnection connection = state.transaction == null ").append("  ? theHome.dataSourceContainer.getConnection() ").append("  : state.transaction.getConnection(theHome.dataSourceContainer);\n").append("ResultSet assocTableSet = null;\n").toString());
        source.append("try\n{\nFlag statementCached = new Flag(false);\n PreparedStatement statement = connection.getCustomStatement(statementCached,");
        source.append("\"");
        source.append(assocTableSelect, true);
        source.append("\");\n");
        tableView.appendPreparedSet(source, home, "statement", manySideORMapping.getValueField().getType(), new TableIteration(), "this", manySideORMapping.getValueField(), contextName, true);
        // With no matching row the variable keeps its previous value. Only the first row is read,
        // even if more rows match.
        source.append("assocTableSet = statement.executeQuery();\nif( assocTableSet.next() )\n{\n");
        appendJDBCGetterMethod(local, primaryKeyVariable, source, home, "assocTableSet", manySideORMapping.getKeyField(), new TableIteration(), compilation, contextName, null);
        // A SQLException is logged through whichever home exists. The generated code then runs the
        // rollback code from BeanMethodCompilation and throws EJBException. The finally block
        // closes the result set and releases only connections taken without a transaction, and any
        // other exception is wrapped in EJBException.
        source.append((new StringBuilder()).append("}\n}\ncatch(SQLException sqle)\n{\nif (context.localHome != null)\ncontext.localHome.log(\"Database Error\", sqle);\nelse\ncontext.remoteHome.log(\"Database Error\", sqle);\n").append(BeanMethodCompilation.getRollbackTransaction("\"Database error: \" + sqle", "sqle", "ThreadState.getCurrentState().transaction", "context.")).append("throw new javax.ejb.EJBException(\"Database error: \" + sqle.getMessage(), sqle);\n").append("}\n").toString());
        source.append("finally\n{\nif(assocTableSet != null) assocTableSet.close();\nif(state.transaction == null && connection != null)\nconnection.release();\n}\n");
        source.append("}\ncatch(java.rmi.RemoteException re)\n{\nthrow new javax.ejb.EJBException(re);\n}\ncatch(java.lang.Exception ge)\n{\nthrow new javax.ejb.EJBException(ge);\n}\n\n");
    }

    /**
     * Appends only the right-hand expression, with no semicolon. Most branches emit an opening
     * such as _set.getInt( and rely on the closing step below to add databaseName and the
     * parenthesis. Branches that build a complete expression set wasObject to skip that step.
     */
    public static void appendJDBCGetterMethodCore(boolean _local, ByteString source, boolean home, String setName, ContainerManagedField field, String databaseName, Class propertyType)
    {
        boolean wasObject = false;
        if(propertyType == Integer.TYPE)
            source.append((new StringBuilder()).append(setName).append(".getInt(").toString());
        else
        if(propertyType == Character.TYPE)
        {
            // Primitive char has no ResultSet getter, so a helper builds the whole call. For
            // example, position 3 gives com.dorbevel.server.ejb.EJBUtils.getChar(_set, 3).
            source.append((new StringBuilder()).append("com.dorbevel.server.ejb.EJBUtils.getChar(").append(setName).append(", ").append(databaseName).append(")").toString());
            wasObject = true;
        } else
        if(propertyType == Short.TYPE)
            source.append((new StringBuilder()).append(setName).append(".getShort(").toString());
        else
        if(propertyType == Long.TYPE)
            source.append((new StringBuilder()).append(setName).append(".getLong(").toString());
        else
        if(propertyType == Float.TYPE)
            source.append((new StringBuilder()).append(setName).append(".getFloat(").toString());
        else
        if(propertyType == Double.TYPE)
            source.append((new StringBuilder()).append(setName).append(".getDouble(").toString());
        else
        if(propertyType == Byte.TYPE)
            source.append((new StringBuilder()).append(setName).append(".getByte(").toString());
        else
        if(propertyType == Boolean.TYPE)
            source.append((new StringBuilder()).append(setName).append(".getBoolean(").toString());
        else
        if(propertyType == (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))))
        {
            // A String column declared as CLOB is read through EJBUtils.clobToString. A null or
            // any other column type uses getString.
            if(field.getColumnType() == null)
                source.append((new StringBuilder()).append(setName).append(".getString(").toString());
            else
            if(field.getColumnType().equalsIgnoreCase("CLOB"))
                source.append((new StringBuilder()).append("EJBUtils.clobToString(").append(setName).append(",").toString());
            else
                source.append((new StringBuilder()).append(setName).append(".getString(").toString());
        } else
        if(propertyType == (dateClass != null ? dateClass : (dateClass = classForName("java.util.Date"))))
        {
            source.append((new StringBuilder()).append("com.dorbevel.util.ObjectUtils.toDate(").append(setName).append(".getTimestamp(").append(databaseName).append("))").toString());
            wasObject = true;
        } else
        if(propertyType == (internetAddressClass != null ? internetAddressClass : (internetAddressClass = classForName("javax.mail.internet.InternetAddress"))))
        {
            source.append((new StringBuilder()).append("com.dorbevel.util.ObjectUtils.toInternetAddress(").append(setName).append(".getString(").append(databaseName).append("))").toString());
            wasObject = true;
        } else
        if(propertyType == (sqlDateClass != null ? sqlDateClass : (sqlDateClass = classForName("java.sql.Date"))))
            source.append((new StringBuilder()).append(setName).append(".getDate(").toString());
        else
        if(propertyType == (sqlTimestampClass != null ? sqlTimestampClass : (sqlTimestampClass = classForName("java.sql.Timestamp"))))
            source.append((new StringBuilder()).append(setName).append(".getTimestamp(").toString());
        else
        if(propertyType == (sqlTimeClass != null ? sqlTimeClass : (sqlTimeClass = classForName("java.sql.Time"))))
            source.append((new StringBuilder()).append(setName).append(".getTime(").toString());
        else
        if(propertyType == (bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = classForName("java.math.BigDecimal"))))
            source.append((new StringBuilder()).append(setName).append(".getBigDecimal(").toString());
        else
        if(propertyType == (blobClass != null ? blobClass : (blobClass = classForName("java.sql.Blob"))))
            source.append((new StringBuilder()).append(setName).append(".getBlob(").toString());
        else
        if(propertyType == (clobClass != null ? clobClass : (clobClass = classForName("java.sql.Clob"))))
            source.append((new StringBuilder()).append(setName).append(".getClob(").toString());
        else
        if(propertyType == (localeClass != null ? localeClass : (localeClass = classForName("java.util.Locale"))))
        {
            source.append((new StringBuilder()).append("com.dorbevel.util.ObjectUtils.toLocale(").append(setName).append(".getString(").append(databaseName).append("))").toString());
            wasObject = true;
        } else
        if(propertyType == (bigIntegerClass != null ? bigIntegerClass : (bigIntegerClass = classForName("java.math.BigInteger"))))
        {
            source.append((new StringBuilder()).append("com.dorbevel.util.ObjectUtils.toBigInteger(").append(setName).append(".getString(").append(databaseName).append("))").toString());
            wasObject = true;
        } else
        if(propertyType == (integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer"))))
            source.append((new StringBuilder()).append("EJBUtils.getInteger(").append(setName).append(", ").toString());
        else
        if(propertyType == (characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character"))))
            source.append((new StringBuilder()).append("EJBUtils.getCharacter(").append(setName).append(", ").toString());
        else
        if(propertyType == (shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short"))))
            source.append((new StringBuilder()).append("EJBUtils.getShort(").append(setName).append(", ").toString());
        else
        if(propertyType == (longClass != null ? longClass : (longClass = classForName("java.lang.Long"))))
            source.append((new StringBuilder()).append("EJBUtils.getLong(").append(setName).append(", ").toString());
        else
        if(propertyType == (floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float"))))
            source.append((new StringBuilder()).append("EJBUtils.getFloat(").append(setName).append(", ").toString());
        else
        if(propertyType == (doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double"))))
            source.append((new StringBuilder()).append("EJBUtils.getDouble(").append(setName).append(", ").toString());
        else
        if(propertyType == (byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte"))))
            source.append((new StringBuilder()).append("EJBUtils.getByte(").append(setName).append(", ").toString());
        else
        if(propertyType == (booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean"))))
            source.append((new StringBuilder()).append("EJBUtils.getBoolean(").append(setName).append(", ").toString());
        else
        if(propertyType == (byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B"))))
        {
            // A byte array from a BLOB column uses blobToByteArray. Otherwise the binary stream's
            // content is read, and char arrays follow the same pattern for CLOB columns and
            // character streams.
            if(field.getColumnType() != null && field.getColumnType().equalsIgnoreCase("BLOB"))
                source.append((new StringBuilder()).append("EJBUtils.blobToByteArray(").append(setName).append(",").toString());
            else
            {
                source.append((new StringBuilder()).append("EJBUtils.getContent(").append(setName).append(".getBinaryStream(").append(databaseName).append("))").toString());
                wasObject = true;
            }
        } else
        if(propertyType == (charArrayClass != null ? charArrayClass : (charArrayClass = classForName("[C"))))
        {
            if(field.getColumnType() != null && field.getColumnType().equalsIgnoreCase("CLOB"))
                source.append((new StringBuilder()).append("EJBUtils.clobToCharArray(").append(setName).append(",").toString());
            else
            {
                source.append((new StringBuilder()).append("EJBUtils.getContent(").append(setName).append(".getCharacterStream(").append(databaseName).append("))").toString());
                wasObject = true;
            }
        } else
        {
            // Any other type is deserialized from the column's binary stream. The home argument is
            // this when the code is generated for the home, and otherwise the context's local or
            // remote home, according to _local.
            if(_local)
                source.append((new StringBuilder()).append("(").append(ClassUtils.getSourceNotation(propertyType, 0)).append(")com.dorbevel.server.ejb.EntityEJBObject.deSerialize(").append(home ? "this" : "this.context.localHome").append(", ").append(setName).append(".getBinaryStream(").append(databaseName).append("))").toString());
            else
                source.append((new StringBuilder()).append("(").append(ClassUtils.getSourceNotation(propertyType, 0)).append(")com.dorbevel.server.ejb.EntityEJBObject.deSerialize(").append(home ? "this" : "this.context.remoteHome").append(", ").append(setName).append(".getBinaryStream(").append(databaseName).append("))").toString());
            wasObject = true;
        }
        if(!wasObject)
            source.append((new StringBuilder()).append(databaseName).append(")").toString());
    }

    /**
     * Generates saveState and updateFieldsBeforeLoadState. No field-saving code is generated at
     * all when the table has no fields for getFieldCount(false) and no field has an OR mapping.
     */
    public void appendSaveStateMethod()
        throws CompilationException
    {
        boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
        boolean onlyUpdateEffected = descriptor.getUpdateOnlyAffected();
        boolean forceUpdate = descriptor.getForceUpdate();
        String quickHome = local ? "((EntityEJBHome)context.localHome)" : "((EntityEJBHome)context.remoteHome)";
        boolean generateSaveFieldsCode = true;
        if(descriptor.isContainerManaged() && persistenceManagerCompilation.table.getFieldCount(false) == 0 && !containsORMapping)
            generateSaveFieldsCode = false;
        if(descriptor.isContainerManaged() && persistenceManagerCompilation.table.getFieldCount(false) > 0)
        {
            source.append("// ");
            source.append(persistenceManagerCompilation.table.getPreparedUpdateStatement(true), true);
            source.append("\n");
        }
        source.append("public void saveState(ApplicationServerTransaction transaction) throws java.rmi.RemoteException\n");
        // The generated saveState returns at once for a lazy context or a missing bean object,
        // before calling ejbStore.
        source.append("{\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In saveState method, transaction = \" + transaction);\n// isLazy is true only when wrapper acquired from getWrapperByPK and loadState is not invoked.\nif (this.context.isLazy()) return;\nif(object == null) return;\n");
        // With isModified, ejbStore runs only when the bean reports changes, and then every field
        // bit is marked dirty. For example, five table fields set bits 0 to 4. Without isModified,
        // ejbStore always runs and the existing dirty bits decide what is written.
        if(hasIsModifiedMethod)
        {
            source.append("if(object.isModified())\n{\nobject.ejbStore();\n");
            if(descriptor.isContainerManaged())
            {
                int fieldCountTot = persistenceManagerCompilation.table.getFieldCount(true);
                source.append((new StringBuffer()).append("int fieldCountTot = ").append(fieldCountTot).append(" ;\n").toString());
                if(cmp2_0)
                    source.append("\n int iSet = 0; \n   while (iSet < fieldCountTot) \n   { \n     object.__dirtyBSet.set(iSet) ; \n     iSet++ ; \n   }\n");
                else
                    source.append("\n   int iSet = 0;\n   while (iSet < fieldCountTot) \n   { \n     this.dirtyBSet.set(iSet) ; \n     iSet++ ; \n   }\n");
            }
            source.append("}\n\n");
        } else
        {
            source.append("object.ejbStore();\n\n");
        }
        if(descriptor.isContainerManaged())
        {
            // Unless forceUpdate is set, an empty dirty set ends saveState before any connection
            // is taken. A home reporting locking mode 3 then raises the read-only
            // UnsupportedOperationException.
            if(!forceUpdate)
            {
                if(cmp2_0)
                    source.append("if(object.__dirtyBSet.length() == 0)\n");
                else
                    source.append("if(this.dirtyBSet.length() == 0)\n");
                source.append("\treturn;\n\n");
            }
            if(local)
                source.append("if(context.localHome.getLockingMode() == 3)\n");
            else
                source.append("if(context.remoteHome.getLockingMode() == 3)\n");
            source.append("  throw new java.lang.UnsupportedOperationException(\"You are not supposed to change anything in a read-only bean\");\n\n");
        }
        // The dirty bits are copied into a local dirtyBSet that the store code reads. The original
        // set is then emptied by repeatedly clearing its highest set bit, at index length()-1,
        // until length() is 0.
        if(!hasIsModifiedMethod && descriptor.isContainerManaged())
            if(cmp2_0)
                source.append("\nBitSet dirtyBSet = (BitSet)object.__dirtyBSet.clone();\nint i ; \n   while ((i = object.__dirtyBSet.length()) !=0) \n   { \n     object.__dirtyBSet.clear(i-1) ; \n   }\n");
            else
                source.append("\nBitSet dirtyBSet = (BitSet)this.dirtyBSet.clone();\nint i ; \n   while ((i = this.dirtyBSet.length()) !=0) \n   { \n     this.dirtyBSet.clear(i-1) ; \n   }\n");
        if(generateSaveFieldsCode && descriptor.isContainerManaged())
        {
            Vector _lobVariables = new Vector();
            StringBuffer sb = new StringBuffer("");
            persistenceManagerCompilation.appendLOBDeclareCode(sb, _lobVariables);
            source.append(sb.toString());
            ByteString fieldStoreCode = new ByteString();
            // The store code is generated into a separate buffer first. A connection and try block
            // are emitted only when the persistence manager reports that it produced store code.
            if(persistenceManagerCompilation.appendEJBStoreCode(fieldStoreCode, onlyUpdateEffected, _lobVariables))
            {
                if(local)
                    source.append("DataSourceConnection connection = transaction == null ? ((EntityEJBHome)context.localHome).dataSourceContainer.getLocalConnection() : transaction.getLocalConnection(((EntityEJBHome)context.localHome).dataSourceContainer);\n");
                else
                    source.append("DataSourceConnection connection = transaction == null ? ((EntityEJBHome)context.remoteHome).dataSourceContainer.getConnection() : transaction.getConnection(((EntityEJBHome)context.remoteHome).dataSourceContainer);\n");
                source.append("String sqlStatement = \"\";");
                source.append("\ntry\n{\n");
                source.append(fieldStoreCode);
                source.append("}\ncatch(SQLException e)\n{\n");
                // Under OLD_PESSIMISTIC locking, a failed update also removes this wrapper from
                // the home's instance map while holding that map's lock, before the
                // RemoteException is thrown.
                if(oldMode)
                    source.append((new StringBuilder()).append("synchronized(").append(quickHome).append(".instances)\n").append("{\n").append(quickHome).append(".removeInstance(this);\n").append("}\n").toString());
                source.append("throw new java.rmi.RemoteException( \"SQLException in update\", e );\n");
                // A connection taken outside a transaction is released whether the update
                // succeeded or failed.
                source.append("}\nfinally\n{\nif(transaction == null)\n{\nconnection.release();\nconnection = null;\n");
                if(!descriptor.hasExclusiveWriteAccess())
                    source.append("this.connection = null;\n");
                source.append("}\n}\n");
            }
        }
        // stateChanged runs at the end of every saveState call that gets past the early returns,
        // whether or not any SQL was executed.
        source.append("stateChanged(transaction);\n\n}\n");
        source.append("public void updateFieldsBeforeLoadState() \n");
        // updateFieldsBeforeLoadState repeats the dirty-check and flush steps of saveState without
        // ejbStore, the lazy check or the isModified branch. It takes the transaction from
        // ThreadState. The generated __updateOneToOneCore calls it after marking a relationship
        // field dirty.
        source.append("{\nString sqlStatement = \"\";\nDataSourceConnection connection = null;\ndebug(\"In insertCMR method, transaction = \" + transaction);\nif(object == null) return;\n");
        if(descriptor.isContainerManaged())
        {
            if(!forceUpdate)
            {
                if(cmp2_0)
                    source.append("if(object.__dirtyBSet.length() == 0)\n");
                else
                    source.append("if(this.dirtyBSet.length() == 0)\n");
                source.append("\treturn;\n\n");
            }
            source.append((new StringBuilder()).append("if (").append(quickHome).append(".getLockingMode() == ").append(3).append(")\n").append("  throw new java.lang.UnsupportedOperationException(\"You are not supposed to change anything in a read-only bean\");\n").append("\n").toString());
        }
        if(!hasIsModifiedMethod && descriptor.isContainerManaged())
            if(cmp2_0)
                source.append("\nBitSet dirtyBSet = (BitSet)object.__dirtyBSet.clone();\nint i ; \n   while ((i = object.__dirtyBSet.length()) !=0) \n   { \n     object.__dirtyBSet.clear(i-1) ; \n   }\n");
            else
                source.append("\nBitSet dirtyBSet = (BitSet)this.dirtyBSet.clone();\nint i ; \n   while ((i = this.dirtyBSet.length()) !=0) \n   { \n     this.dirtyBSet.clear(i-1) ; \n   }\n");
        if(generateSaveFieldsCode && descriptor.isContainerManaged())
        {
            Vector _lobVariables = new Vector();
            StringBuffer sb = new StringBuffer("");
            persistenceManagerCompilation.appendLOBDeclareCode(sb, _lobVariables);
            source.append(sb.toString());
            ByteString fieldStoreCode = new ByteString();
            if(persistenceManagerCompilation.appendEJBStoreCode(fieldStoreCode, onlyUpdateEffected, _lobVariables))
            {
                source.append("ApplicationServerTransaction transaction=ThreadState.getCurrentState().transaction;\n");
                // On the remote side, a RemoteException while obtaining the connection is printed
                // and ignored. A SQLException from the store becomes an EJBException, with the SQL
                // appended when SQLLOG is set.
                if(!local)
                    source.append("try{\n");
                source.append((new StringBuilder()).append("connection = transaction == null ? ").append(quickHome).append(".dataSourceContainer.get").append(local ? "Local" : "").append("Connection() : transaction.get").append(local ? "Local" : "").append("Connection(").append(quickHome).append(".dataSourceContainer);\n").toString());
                if(!local)
                    source.append("}catch(java.rmi.RemoteException re){\nre.printStackTrace();\n}\n");
                source.append("try\n{\n");
                source.append(fieldStoreCode);
                source.append("}\ncatch(SQLException e)\n{\nString aMessage = null;\nif (SystemProperties.SQLLOG) \n{\naMessage = e.getMessage() +  sqlStatement;\n}\nelse \n{\naMessage = e.getMessage();\n}\nthrow new EJBException(\"Error saving state: \" + aMessage);\n}\n");
                source.append("finally\n{\nif(transaction == null && connection != null)\n{\nconnection.release();\nconnection = null;\n}\n}\n");
            }
        }
        source.append("}\n");
    }

    /**
     * Generates getPrimaryKey. For compound keys, __key is built lazily from the __<name> fields.
     * The generated code raises the create-phase exception only when every key field still equals
     * its type's default; a single non-default field is enough to build the key.
     */
    public void appendGetPrimaryKeyMethod()
    {
        source.append("\npublic Object getPrimaryKey()\n{\n");
        if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
        {
            boolean first = true;
            Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator();
            ByteString fillSource = new ByteString(100);
            source.append("if(__key == null) {\n");
            source.append((new StringBuffer()).append(descriptor.getPrimaryKeyClassName()).append(" __tempkey = new ").append(descriptor.getPrimaryKeyClassName()).append("();\n").toString());
            source.append("if(");
            // One pass produces both the all-defaults condition and the assignments into
            // __tempkey. For example, fields id and code give __id == <default> && __code ==
            // <default>, followed by __tempkey.id = __id; __tempkey.code = __code;.
            while(iterator.hasNext()) 
            {
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                if(!first)
                    source.append(" && ");
                source.append((new StringBuffer()).append("__").append(field.getName()).append(" == ").append(ClassUtils.getDefaultValue(field.getType())).toString());
                fillSource.append((new StringBuffer()).append("__tempkey.").append(field.getName()).append(" = __").append(field.getName()).append(";\n").toString());
                first = false;
            }
            source.append((new StringBuffer()).append(") com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\n").append(descriptor.getPrimaryKeyClassName()).append(" key = new ").append(descriptor.getPrimaryKeyClassName()).append("();\n").toString());
            source.append(fillSource);
            source.append("__key = __tempkey;\n");
            source.append("}\n");
            source.append("return this.__key;\n");
        } else
        {
            // With a single key, a null primaryKey raises the create-phase exception instead of
            // returning null.
            source.append("if(this.primaryKey == null) com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\nreturn this.primaryKey;\n");
        }
        source.append("}\n\n");
    }

    /**
     * Only verifies that the descriptor resolved a primary key class.
     */
    public void checkPrimaryKeyIntegrity()
        throws CompilationException
    {
        Class primaryKeyClass = descriptor.getPrimaryKeyClass();
        Class ejbClass = descriptor.getEJBClass();
        if(primaryKeyClass == null)
            throw new CompilationException("PrimaryKey class not found/specified");
    }

    public void addGetTrailMethod()
    {
        source.append("\npublic com.dorbevel.server.ejb.EntityEJBObject __getTrail()\n{\nreturn this.trail;\n}\n");
    }

    /**
     * Generates reActivate, which binds this wrapper either to a live context or to another
     * wrapper registered for the same key. While it runs, the thread's context container points at
     * this side's home, and the finally block restores the previous one.
     */
    public void addReActivateMethod()
    {
        String quickHome = local ? "((EntityEJBHome)context.localHome)" : "((EntityEJBHome)context.remoteHome)";
        String qqHome = local ? "context.localHome" : "context.remoteHome";
        boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
        // The loop runs until a trail or a bean object is set. Under the instances lock, another
        // wrapper registered for the key becomes the trail; otherwise this wrapper registers
        // itself. A trail must still be the registered instance after startCall, or it is dropped
        // with endCall and the loop retries.
        source.append((new StringBuilder()).append("protected void reActivate()").append(local ? "" : " throws java.rmi.RemoteException").append("\n").append("{\n").append("\n").append("ThreadState state = ThreadState.getCurrentState();\n").append("ContextContainer previousContainer = state.contextContainer;\n").append("try\n").append("{\n").append("state.contextContainer = this.").append(qqHome).append(";\n").append("while(this.trail == null && this.object == null)\n").append("{\n").append("synchronized(((EntityEJBHome)").append(quickHome).append(").instances)\n").append("{\n").append(getName()).append(" instance = (").append(getName()).append(")((EntityEJBHome)").append(quickHome).append(").instances.get(this.getPrimaryKey());\n").append("if(instance != null && instance != this)\n").append("{\n").append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"reActivate: Just obtained wrapper instance is not same as this, so setting the trail\");\n").append("this.trail = instance;\n").append("}\n").append("else\n").append("{\n").append("this.trail = null;\n").append("((EntityEJBHome)").append(quickHome).append(").addInstance(this);\n").append("}\n").append("}\n").append("if(this.trail != null)\n").append("{\n").append("boolean recursiveCall = this.trail.startCall").append(local ? "Local" : "").append("(state, ").append(descriptor.getCallTimeout()).append("l, true);\n").append("synchronized(((EntityEJBHome)").append(quickHome).append(").instances)\n").append("{\n").append("if(this.trail != ((EntityEJBHome)").append(quickHome).append(").instances.get(this.trail))\n").append("{\n").append("this.trail.endCall").append(local ? "Local" : "").append("(recursiveCall);\n").append("this.trail = null;\n").append("continue;\n").append("}\n").append("else this.trail.endCall").append(local ? "Local" : "").append("(recursiveCall);\n").append("}\n").append("}\n").append("else\n").append("{\n").toString());
        // With exclusive write access the wrapper asks the home to find the existing entity, and a
        // FinderException becomes NoSuchEntityException. Otherwise the key is copied into the bean
        // and ejbActivate runs. Any Throwable then clears the object, logs, and is converted to a
        // user exception, and OLD_PESSIMISTIC also deregisters the wrapper.
        if(descriptor.hasExclusiveWriteAccess())
            source.append("try\n{\n");
        source.append((new StringBuilder()).append("DorbevelEntityContext context = ((").append(home.getName()).append(")this.").append(qqHome).append(").get").append(local ? "Local" : "").append("ContextInstance(state);\n").toString());
        if(local)
            source.append("context.localWrapper = this;\n");
        else
            source.append("context.remoteWrapper = this;\n");
        source.append((new StringBuilder()).append("this.object = (").append(getCMPClassName()).append(")context.object;\n").append("this.context = context;\n").toString());
        if(descriptor.hasExclusiveWriteAccess())
            source.append((new StringBuilder()).append("((").append(home.getName()).append(")").append(quickHome).append(").findExistingEntity(this, ThreadState.getCurrentState().transaction);\n").append("}\n").append("catch(javax.ejb.FinderException e)\n").append("{\n").append("throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n").append("}\n").toString());
        else
        {
            source.append("try\n{\n");
            appendCopyObjectPkFieldFromWrapper(source, "this");
            appendEjbActivate(source, "this");
            source.append("}\ncatch(Throwable t)\n{\nthis.object = null;\n");
            if(oldMode)
                source.append((new StringBuilder()).append("synchronized(((EntityEJBHome)").append(quickHome).append(").instances)\n").append("{\n").append("((EntityEJBHome)").append(quickHome).append(").removeInstance(this);\n").append("}\n").toString());
            source.append((new StringBuilder()).append(quickHome).append(".log(t);\n").append("throw com.dorbevel.server.ejb.EJBUtils.get").append(local ? "Local" : "").append("UserException(t, false);\n").append("}\n").toString());
        }
        source.append("}\n}\n}\nfinally\n{\nstate.contextContainer = previousContainer;\n}\n\n}\n\n");
    }

    /**
     * Generates reActivateNew. The local side also gets reActivateNewLocal, which converts the
     * RemoteException. The no-argument form requires a load.
     */
    public void addReActivateNewMethod()
    {
        String quickHome = local ? "context.localHome" : "context.remoteHome";
        if(local)
        {
            source.append("protected void reActivateNewLocal () throws javax.ejb.EJBException {\n");
            source.append(ClassCompilation.convertRemoteException("reActivateNew()", true));
            source.append("}\n");
        }
        source.append("protected void reActivateNew() throws java.rmi.RemoteException\n{\nthis.reActivateNew(true);\n}\n");
        source.append("protected void reActivateNew(boolean aLoadRequired) throws java.rmi.RemoteException\n{\nThreadState state = ThreadState.getCurrentState();\nContextContainer previousContainer = state.contextContainer;\ntry {\nstate.contextContainer = this.getMyHome();\n");
        boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
        // OLD_PESSIMISTIC takes a plain context instance. Other modes ask for a transaction-aware
        // instance keyed by getPrimaryKey().
        if(oldMode)
            source.append((new StringBuilder()).append("DorbevelEntityContext context = ((").append(home.getName()).append(")this.getMyHome()).getContextInstance(state);\n").toString());
        else
            source.append((new StringBuilder()).append("DorbevelEntityContext context = ((").append(home.getName()).append(")this.getMyHome()).getContextInstanceTx(state, getPrimaryKey());\n").toString());
        if(local)
            source.append("context.localWrapper = this;\n");
        else
            source.append("context.remoteWrapper = this;\n");
        source.append((new StringBuilder()).append("this.object = (").append(getCMPClassName()).append(")context.object;\n").append("this.context = context;\n").toString());
        appendCopyObjectPkFieldFromWrapper(source, "this");
        appendEjbActivate(source, "this");
        // State is loaded only when a load is required and the context is still lazy. In every
        // other case the context is marked lazy, and a lazy context makes the generated saveState
        // return without storing.
        source.append("if(aLoadRequired && this.context.isLazy()) loadState(state.transaction);\n");
        source.append("else this.context.setLazy(true);\n");
        // The three not-found exceptions are rethrown as NoSuchObjectLocalException on the local
        // side or NoSuchObjectException on the remote side. A NullPointerException is swallowed,
        // and any other exception becomes a RemoteException.
        source.append((new StringBuilder()).append("} catch(javax.ejb.NoSuchObjectLocalException e) {\n//System.err.println(\"reActivateNew : NoSuchObjectLocalException\");\nthrow new ").append(local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException").append("(e.getMessage());\n").append("} catch(java.rmi.NoSuchObjectException e) {\n").append("//System.err.println(\"reActivateNew : NoSuchObjectException\");\n").append("throw new ").append(local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException").append("(e.getMessage());\n").append("} catch (javax.ejb.NoSuchEntityException e) {\n").append("//System.err.println(\"reActivateNew : NoSuchEntityException\");\n").append("throw new ").append(local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException").append("(e.getMessage());\n").append("} catch(NullPointerException e) {\n").append("} catch(Exception e) {\n").append("throw new java.rmi.RemoteException(e.toString(), e);\n").append("} finally {\n").append("state.contextContainer = previousContainer;\n").append("}\n").append("}\n").toString());
    }

    /**
     * Two objects are identical when they are of the same class and the home's equals accepts the
     * other object's key against this wrapper. Null is never identical. On the local side an
     * EJBObject argument counts only if it is also an EJBLocalObject.
     */
    public void addIsIdenticalMethod()
    {
        if(local)
            source.append("public boolean isIdentical(EJBObject other)\n{\nreturn other instanceof EJBLocalObject ? isIdentical((EJBLocalObject)other) : false;\n}\n\n");
        if(local)
        {
            source.append("public boolean isIdentical(EJBLocalObject other)\n");
            source.append("{\nif(other == null) return false;\nreturn this.getClass() == other.getClass() && ((EntityEJBHome)getMyHome()).equals(other.getPrimaryKey(), this);\n}\n\n");
        } else
        {
            source.append("public boolean isIdentical(EJBObject other) throws java.rmi.RemoteException\n");
            // On the remote side, a javax.rmi.CORBA.Stub argument is compared by the IIOP protocol
            // manager using this class's loader instead of by key.
            source.append("{\nif(other == null) return false;\nif(other instanceof javax.rmi.CORBA.Stub)\nreturn com.oracle.iiop.server.POAProtocolMgr.getManager().isIdentical(this, (javax.rmi.CORBA.Stub) other, this.getClass().getClassLoader());\nelse \nreturn this.getClass() == other.getClass() && ((EntityEJBHome)getMyHome()).equals(other.getPrimaryKey(), this);\n}\n\n");
        }
    }

    public void addIsRecursiveMethod()
    {
        // The returned constant is the descriptor's reentrancy setting at compile time.
        source.append((new StringBuilder()).append("public boolean isRecursive()\n{\nreturn ").append(descriptor.isReentrant()).append(";\n").append("}\n").append("\n").toString());
    }

    public void appendSetObjectMethod()
    {
        // Clearing the bean reference from a thread other than currentCaller while an object is
        // set throws InternalError. This check is skipped only when the system property ejb.assert
        // is exactly "false". Any other call assigns the bean, cast to the CMP class.
        source.append((new StringBuilder()).append("public void setEntityBean(EntityBean bean)\n{\nif(bean == null && this.object != null && ThreadState.getCurrentState() != currentCaller)\n{\nif(!\"false\".equals(System.getProperty(\"ejb.assert\"))) throw new InternalError(\"Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): \" + com.dorbevel.server.ejb.EJBUtils.toString(new Throwable(\"Werent current caller\")));\n}\n\nthis.object = (").append(getCMPClassName()).append(")bean;\n").append("}\n").append("\n").toString());
    }

    public void appendGetObjectMethod()
    {
        // The two accessors return the same object, typed as EntityBean and as the generated CMP
        // class.
        source.append("public EntityBean getEntityBean()\n{\nreturn this.object;\n}\n\n");
        source.append((new StringBuilder()).append("public ").append(getCMPClassName()).append(" _getObject()\n{\nreturn this.object;\n}\n\n").toString());
    }

    /**
     * Appends code to the given buffer, not to source, that resets each CMP field of the named
     * variable to its type's default. When there is at least one field, it also empties
     * <variable>.__dirtyBSet. The appended code declares int i, so the target scope must not
     * already define i.
     */
    public void appendFieldReset(ByteString buffer, String variable)
    {
        Iterator iterator = descriptor.getContainerManagedFields().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            buffer.append((new StringBuilder()).append(variable).append(".").append(field.getName()).append(" = ").append(ClassUtils.getDefaultValue(field.getType())).append(";\n").toString());
        } while(true);
        if(descriptor.getContainerManagedFields().size() > 0)
        {
            String dirtyString = (new StringBuilder()).append(variable).append(".__dirtyBSet").toString();
            buffer.append((new StringBuilder()).append("int i; \nwhile ((i = ").append(dirtyString).append(".length()) !=0) \n").append("{ \n").append("").append(dirtyString).append(".clear(i-1) ; \n").append("}\n").toString());
        }
    }

    /**
     * The serialization section currently holds only the serialVersionUID between its marker
     * comments.
     */
    public void appendSerialization()
    {
        source.append("// Begin Serialization Code\n");
        appendSerialVersionUID();
        source.append("// End Serialization Code\n");
    }

    private void appendSerialVersionUID()
    {
        // The UID is computed at run time from the generated class name alone, so two builds of
        // the same name get the same value.
        source.append((new StringBuilder()).append("static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\"").append(className).append("\");\n").toString());
    }

    /**
     * Writes the default fields, then the bean object, then primaryKey, then each compound key
     * property through ClassUtils.getWriteStream. The reader below must consume the values in
     * exactly this order.
     */
    private void appendWriteObjectMethods()
    {
        source.append("private void writeObject(ObjectOutputStream out) throws IOException {");
        source.append("{");
        source.append("out.defaultWriteObject();");
        source.append((new StringBuilder()).append(getCMPClassName()).append(" obj = this.object;\n").toString());
        source.append("out.writeObject(obj);\n");
        source.append("out.writeObject(primaryKey);\n");
        if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null)
        {
            ContainerManagedField field;
            for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext(); source.append((new StringBuilder()).append(ClassUtils.getWriteStream(field.getName(), field.getType(), "out")).append(";\n").toString()))
                field = (ContainerManagedField)iterator.next();

        }
        source.append("out.flush()");
        source.append("}");
    }

    /**
     * Reads values in the same order the writer writes them: default fields, bean object, key,
     * then compound key properties.
     */
    private void appendReadObjectMethods()
    {
        source.append("private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException; {");
        source.append("{");
        source.append("in.defaultReadObject();");
        source.append((new StringBuilder()).append(getCMPClassName()).append(" obj = (").append(getCMPClassName()).append(") in.readObject();\n").toString());
        source.append("this.object = obj;\n");
        source.append((new StringBuilder()).append(descriptor.getPrimaryKeyClassName()).append(" key = (").append(descriptor.getPrimaryKeyClassName()).append(") in.readObject();\n").toString());
        source.append("primaryKey = key;\n");
        if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null)
        {
            ContainerManagedField field;
            for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext(); source.append((new StringBuilder()).append(ClassUtils.getReadStream(field.getName(), field.getType(), "in")).append(";\n").toString()))
                field = (ContainerManagedField)iterator.next();

        }
        source.append("}");
    }

    public DatabaseSchema getSchema()
    {
        return schema;
    }

    public EJBContainer getContainer()
    {
        return container;
    }

    /**
     * The generated persistence manager class replaces the bean class as the type of the wrapper's
     * object field and its casts. That class exists only for container-managed beans.
     */
    public String getCMPClassName()
    {
        if(persistenceManagerCompilation != null)
            return persistenceManagerCompilation.getName();
        else
            return descriptor.getEJBClassName();
    }

    /**
     *  Copies the wrapper's primary key values into the bean instance.
     */
    public void appendCopyObjectPkFieldFromWrapper(ByteString source, String wrapperName)
    {
        // Nothing is copied for beans that are not container managed, and nothing is copied under
        // automatic identity without a key field.
        if(!descriptor.isContainerManaged())
            return;
        // Single key field: the bean's field receives the wrapper's primaryKey converted from the
        // key class to the field type. For example, an Integer key and an int field give
        // this.object.<field> = <conversion of this.primaryKey>;
        if(descriptor.getPrimaryKeyField() != null)
        {
            source.append("");
            source.append(wrapperName);
            source.append(".object.");
            source.append(descriptor.getPrimaryKeyField());
            source.append(" = ");
            source.append(ClassUtils.getConvertSource((new StringBuilder()).append(wrapperName).append(".primaryKey").toString(), descriptor.getPrimaryKeyClass(), descriptor.getPrimaryKey().getType()));
            source.append(";\n");
        } else
        if(!descriptor.isAutomaticIdentity())
        {
            // Compound key: each property is copied from the wrapper's matching __<name> field,
            // for example this.object.id = this.__id;
            for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext();)
            {
                ContainerManagedField field = (ContainerManagedField)iterator.next();
                source.append("");
                source.append(wrapperName);
                source.append(".object.");
                source.append(field.getName());
                source.append(" = ");
                source.append(wrapperName);
                source.append(".__");
                source.append(field.getName());
                source.append(";\n");
            }

        }
    }

    /**
     * Emits the bean's ejbActivate call on the given wrapper's object. Callers first copy the key
     * into the bean.
     */
    private void appendEjbActivate(ByteString source, String wrapperName)
    {
        source.append(wrapperName);
        source.append(".object.ejbActivate();\n");
    }

    /**
     * Names are numbered by the map size at insertion, so the first distinct field gets
     * _FIELD_PERSISTENCEMANAGER0 and the second gets _FIELD_PERSISTENCEMANAGER1. Asking again for
     * a known field returns its existing name. The map is created on first use.
     */
    public String getFieldPersistenceManagerReference(String name)
    {
        if(fieldPersistenceManagers == null)
            fieldPersistenceManagers = new HashMap();
        String varName = (String)fieldPersistenceManagers.get(name);
        if(varName == null)
        {
            varName = (new StringBuilder()).append("_FIELD_PERSISTENCEMANAGER").append(fieldPersistenceManagers.size()).toString();
            fieldPersistenceManagers.put(name, varName);
        }
        return varName;
    }

    public ORCompilation createORCompilation(ContainerManagedField field, ORCompilation slave)
        throws CompilationException
    {
        // Collection mappings choose the set or collection compilation by persistence type, and
        // any other type gets the list compilation. Map mappings get the map compilation, and any
        // other mapping class raises InternalError. The slave argument and this side's local flag
        // are passed through.
        if(field.getORMapping() instanceof CollectionORMapping)
        {
            ORCompilation orCompilation;
            if(field.getPersistenceType() == ContainerManagedField.SET)
                orCompilation = new ORSetCompilation(slave, local);
            else
            if(field.getPersistenceType() == ContainerManagedField.COLLECTION)
                orCompilation = new ORCollectionCompilation(slave, local);
            else
                orCompilation = new ORListCompilation(slave, local);
            return orCompilation;
        }
        if(field.getORMapping() instanceof MapORMapping)
        {
            return new ORMapCompilation(slave, local);
        } else
        {
            throw new InternalError((new StringBuilder()).append("Unsupported OR type: ").append(field.getORMapping().getClass()).toString());
        }
    }

    /**
     * Generates __updateOneToOneCore as an if/else-if chain keyed by field name, and an unknown
     * name throws EJBException. Before assigning the new value, the generated code notifies the
     * old peer.
     */
    public void appendUpdateOneToOneMethod()
    {
        source.append("public void __updateOneToOneCore(String name, Object newValue)\n{\n");
        boolean first = true;
        for(Iterator iterator = oneToOneFields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField _field = (ContainerManagedField)iterator.next();
            if(!first)
                source.append("else ");
            source.append((new StringBuilder()).append("if(name.equals(\"").append(_field.getName()).append("\"))\n").append("{\n").append("String token = \"white\";\n").append(persistenceManagerCompilation.getName()).append(" instance = (").append(persistenceManagerCompilation.getName()).append(")context.object;\n").toString());
            source.append((new StringBuilder()).append(ClassUtils.getSourceNotation(_field.getType(), 0)).append(" oldValue = instance.").append(_field.getName()).append(";\n").toString());
            source.append("com.dorbevel.server.ejb.EJBUtils.confirmAlive(oldValue);\n");
            // The strings "white" and "gray" act as markers that clear the field. An ordinary
            // value starts the token as white, a received white becomes gray, and a received gray
            // becomes black, which stops forwarding. Forwarded calls therefore carry white and
            // then gray, and they end at black.
            source.append("if(newValue instanceof String && ((String)newValue).equals(\"gray\")){\ntoken = \"black\";\nnewValue = null;\n}\n");
            source.append("if(newValue instanceof String && ((String)newValue).equals(\"white\")){\ntoken = \"gray\";\nnewValue = null;\n}\n");
            // The old peer is told only when the token is not black, an old value exists, and it
            // is not identical to the new one. The call uses the peer relation's field name.
            if(_field.getPeer().getRelation() != null)
                source.append((new StringBuilder()).append("if(!token.equals(\"black\") && oldValue != null && !((AbstractEJBObject)oldValue).isIdentical_Y((AbstractEJBObject)newValue)) ((com.dorbevel.server.ejb.EntityEJBObject)oldValue).__updateOneToOne(\"").append(_field.getPeer().getRelation().getName()).append("\", token);\n").toString());
            source.append((new StringBuilder()).append("instance.").append(_field.getName()).append(" = (").append(ClassUtils.getSourceNotation(_field.getType(), 0)).append(")newValue;\n").toString());
            // Fields that are not part of a CMR primary key are marked dirty and flushed at once
            // through updateFieldsBeforeLoadState.
            if(!_field.isCMRPK())
            {
                source.append((new StringBuilder()).append("instance.__setDirty(\"").append(_field.getName()).append("\");\n").toString());
                source.append("updateFieldsBeforeLoadState();\n");
            }
            source.append("}\n");
            first = false;
        }

        source.append("else throw new javax.ejb.EJBException(\"Unknown field: \" + name);\n}\n");
    }

    private void appendOneToOneGetMasterInSlaveBean(ContainerManagedField field)
    {
        // The generated method name, getOneToOneOwner<referenceHome>_<pureName>, is the one that
        // loadStateCoreNoPK calls for slave fields. The owner lookup is keyed by
        // "<beanName>_<pureName>" together with this wrapper's key and the transaction.
        source.append((new StringBuilder()).append("\npublic AbstractEJBObject getOneToOneOwner").append(field.getEJBReferenceHome()).append("_").append(field.getPureName()).append("(ApplicationServerTransaction _tx) {\n").toString());
        source.append("// getHomeLocal_or_Remote is a kludge because I did not know the peer bean is local or remote...\n");
        source.append((new StringBuilder()).append("com.dorbevel.server.ejb.EntityEJBHome peerHome =  (com.dorbevel.server.ejb.EntityEJBHome) getMyHome().getHomeLocal_or_Remote(\"").append(field.getEJBReferenceHome()).append("\")").append(";\n").toString());
        source.append((new StringBuilder()).append("return peerHome.getOneToOneOwnerFor(\"").append(getDescriptor().getName()).append("_").append(field.getPureName()).append("\", getPrimaryKey(), _tx);\n").toString());
        source.append("}\n\n");
    }

    private void appendOneToOneGetMasterInSlaveBean()
    {
        // An owner getter is emitted only for unidirectional fields where this bean is not the
        // master.
        for(Iterator iterator = oneToOneFields.iterator(); iterator.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            if(field.isUniDirectional() && !field.isMasterInUniDirectional())
                appendOneToOneGetMasterInSlaveBean(field);
        }

    }

    public void appendGetDelayUpdateUntilCommit()
    {
        // Embeds the descriptor's delay-updates setting as a constant.
        source.append((new StringBuilder()).append("public boolean getDelayUpdatesUntilCommit()\n{\nreturn ").append(descriptor.getDelayUpdatesUntilCommit()).append(";\n").append("}\n").append("\n").toString());
    }

    public void reset()
    {
        // Clearing each mapping's compilation makes the next compile create a fresh OR
        // compilation. Both sides are also unregistered from the descriptor, so the next
        // constructor builds a new persistence manager compilation.
        if(containerManagedFields != null)
        {
            for(int i = 0; i < containerManagedFields.length; i++)
            {
                ContainerManagedField field = containerManagedFields[i];
                if(field.getORMapping() != null)
                    field.getORMapping().compilation = null;
            }

        }
        descriptor.setEntityBeanCompilation(null, true);
        descriptor.setEntityBeanCompilation(null, false);
    }

    /**
     * After the parsed bean class is released, getMethodCode returns null. isMethodEmpty and
     * isGetterOnly then return false for every method.
     */
    public void cleanSource()
    {
        resetSource();
        if(remoteWrapper != null)
            remoteWrapper.cleanSource();
        if(remoteHomeWrapper != null)
            remoteHomeWrapper.cleanSource();
        if(beanClassSerialization != null)
            beanClassSerialization = null;
        if(beanClassData != null)
            beanClassData = null;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError. The lazy static Class
     * caches can then be filled inside expressions.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Set by compile when the bean declares a qualifying isModified. It changes saveState and adds
     * the dirty bit set to CMP 1.x-style wrappers.
     */
    public boolean hasIsModifiedMethod;
    /**
     * When non-null, compile generates the __remoteWrapper accessor, compiles the wrapper's
     * methods, and compiles it and remoteHomeWrapper after this class.
     */
    public RemoteLocalEntityWrapperCompilation remoteWrapper;
    public RemoteLocalEntityHomeWrapperCompilation remoteHomeWrapper;
    /**
     * Shared by the local and remote compilations of one descriptor, and null for beans that are
     * not container managed. Its table field is set by preCompile.
     */
    public PersistenceManagerCompilation persistenceManagerCompilation;
    public EntityBeanDescriptor descriptor;
    public DatabaseSchema schema;
    public EntityHomeCompilation home;
    /**
     * Maps a field's compound name to its generated persistence-manager variable name.
     */
    protected Map fieldPersistenceManagers;
    /**
     * True when preCompile found any OR-mapped field. saveState then keeps its store code even
     * when the table has no plain fields.
     */
    public boolean containsORMapping;
    public boolean exclusiveAccess;
    /**
     * One-to-one relationship fields. The list stays null when preCompile finds none, or it is
     * shared from the opposite side's compilation.
     */
    public List oneToOneFields;
    static final ByteString EJBPOSTCREATE = new ByteString("ejbPostCreate");
    public ClassSerialization beanClassSerialization;
    /**
     * Parsed bytecode of the bean class. It stays null when the class resource is missing or
     * unreadable, and cleanSource releases it.
     */
    public ClassData beanClassData;
    public ContainerManagedField primaryKeyFields[];
    /**
     * Copy of the descriptor's container-managed fields taken in the constructor. reset reads it.
     */
    public ContainerManagedField containerManagedFields[];
    public boolean cmp2_0;
    /**
     * Class constants filled on first use by classForName, shared by all instances because the
     * getters are static.
     */
    static Class ejbLocalObjectClass;
    static Class ejbObjectClass;
    static Class entityContextClass;
    static Class resultSetClass;
    static Class vectorClass;
    static Class stringClass;
    static Class dateClass;
    static Class internetAddressClass;
    static Class sqlDateClass;
    static Class sqlTimestampClass;
    static Class sqlTimeClass;
    static Class bigDecimalClass;
    static Class blobClass;
    static Class clobClass;
    static Class localeClass;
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
}
