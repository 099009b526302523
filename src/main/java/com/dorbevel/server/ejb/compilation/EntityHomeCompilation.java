/*
 * Generates Java source for an entity bean's home wrapper class, for either its local or its
 * remote home interface. The constructor checks the bean class's no-arg constructor, records which
 * exception kinds it declares, and prepares the findByPrimaryKey compilation. compile() then
 * compiles the home methods through compileMethod and picks a base class from the locking mode. It
 * appends the generated helper methods, fields, constructor and static sections to the shared
 * source buffer, then registers itself as a generator. The add* helpers branch on the primary key
 * shape (single field, automatic identity or composite fields) and on old-pessimistic mode;
 * getFinderCacheVariable hands out map field names that compile() declares later.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntityHomeCompilation extends HomeCompilation
{
  /**
   * Owning bean compilation; its local flag decides which home interface, exception types and base
   * classes every generated member uses.
   */
  public EntityBeanCompilation   beanCompilation;
  /**
   * Reflected findByPrimaryKey of the home interface being wrapped, resolved in the constructor;
   * its first parameter type is the target of primary key conversions in the generated remove,
   * getEJBObject and local lookup code.
   */
  public Method                  findByPrimaryKeyMethod;
  public Method                  remoteFindByPrimaryKeyMethod;
  public Method                  findByPrimaryKeyBeanMethod;
  
  public EntityBeanDescriptor    descriptor;
  
  /**
   * Compiled in the constructor's last step and compiled again, then added to methods, at the
   * start of compile().
   */
  public FindByPrimaryKeyMethodCompilation findByPrimaryKeyMethodCompilation;
  /**
   * Compiled and added in compile() only when it has been set; otherwise compile() skips it.
   */
  public FindByPrimaryKeyMethodCompilation remoteFindByPrimaryKeyMethodCompilation;

  /**
   * Set by the constructor scan of the bean class's no-arg constructor; each flag adds one catch
   * clause to the generated createInstance.
   */
  boolean                        constructorHasRemoteException = false;
  boolean                        constructorHasCreateException = false;
  boolean                        constructorHasOtherException  = false;

  /**
   * Field names handed out by getFinderCacheVariable; created lazily, so it stays null when no
   * finder asks for a cache, and then compile() declares no cache maps.
   */
  private List finderCacheVariables;

  /**
   * Exception types declared by the bean's no-arg constructor; addCreateInstanceMethod only checks
   * their count, while the flags above give their kinds.
   */
  public Class[] exceptionTypes;
  
  /**
   * Resets the shared source buffer and drops the reflected finder methods and cache names, so a
   * later compile does not declare the cache maps of an earlier run a second time.
   */
  public void cleanSource()
  {
    resetSource();
    if (findByPrimaryKeyMethod != null)
    {
      findByPrimaryKeyMethod = null;
    }
    if (remoteFindByPrimaryKeyMethod != null)
    {
      remoteFindByPrimaryKeyMethod = null;
    }
    if (findByPrimaryKeyBeanMethod != null)
    {
      findByPrimaryKeyBeanMethod = null;
    }
    if (finderCacheVariables != null)
    {
      finderCacheVariables.clear();
    }
  }

  /**
   * Builds the compilation for one bean and one interface side; it throws CompilationException
   * when the bean class breaks the constructor rules or findByPrimaryKey cannot be resolved.
   */
  public EntityHomeCompilation(EntityBeanCompilation beanCompilation)
    throws CompilationException
  {
    // The superclass receives the name stem and the local home when the bean compilation is local,
    // otherwise the remote home, so the same class serves both sides.
    super(beanCompilation, "EntityHomeWrapper", beanCompilation.local ? beanCompilation.descriptor.getLocalHome() : beanCompilation.descriptor.getHome());     
    this.beanCompilation = beanCompilation;
    
    this.descriptor = beanCompilation.descriptor;
    // Stores the generated class name in the descriptor's local or remote slot, matching the side
    // chosen in the super call.
    if (beanCompilation.local)
      descriptor.setLocalHomeWrapperClassName(getName());
    else
      descriptor.setHomeWrapperClassName(getName());

    try
    {
      // Class.getConstructor finds only public constructors, so a missing or non-public no-arg
      // constructor lands in the NoSuchMethodException handler below.
      Constructor constructor = descriptor.getEJBClass().getConstructor(ClassUtils.CLASS_NOARGS);
      int modifiers = constructor.getModifiers();
      
      if(!Modifier.isPublic(modifiers))
        throw new CompilationException("EJB class '" + descriptor.getEJBClassName() +
                                       "' must have a public no-arg constructor");
                                
      // For container-managed beans a final no-arg constructor is rejected as well; bean-managed
      // beans skip this check.
      if(Modifier.isFinal(modifiers) && descriptor.isContainerManaged())
        throw new CompilationException("EJB class '" + descriptor.getEJBClassName() +
                                       "' cannot mark it's no-arg constructor as final");
                                      
      exceptionTypes = constructor.getExceptionTypes();
      
      if (exceptionTypes != null)
      {
        // Each declared type sets exactly one flag: a constructor declaring RemoteException and
        // IOException sets the remote flag and the other flag, and leaves the create flag false.
        for (int i = 0; i < exceptionTypes.length; i++)
        {
          if (exceptionTypes[i] == java.rmi.RemoteException.class)
          {
            constructorHasRemoteException = true;
          }
          else if (exceptionTypes[i] == javax.ejb.CreateException.class)
          {
            constructorHasCreateException = true;
          }
          else
          {
            constructorHasOtherException = true;
          }
        }
      }
    }
    catch(NoSuchMethodException e)
    {
      throw new CompilationException("EJB class '" + descriptor.getEJBClassName() +
                                     "' must contain a public no-arg constructor");
    }      

    try
    {
      // The descriptor resolves findByPrimaryKey for the local or remote home; an
      // InstantiationException from it becomes a CompilationException that keeps only the message.
      findByPrimaryKeyMethod = descriptor.getFindByPrimaryKeyMethod(this.beanCompilation.local);
    }
    catch (java.lang.InstantiationException e)
    {
      throw new CompilationException (e.getMessage());
    }

    findByPrimaryKeyMethodCompilation = new FindByPrimaryKeyMethodCompilation(this, findByPrimaryKeyMethod, this.beanCompilation.local);
  }

  /**
   * Does nothing; all generation happens in compile().
   */
  public void preCompile() throws CompilationException
  {
  }

  /**
   * Builds the whole wrapper class source. Methods are compiled before any class text is written,
   * so finders can request cache variable names that are declared further down.
   */
  public void compile()
       throws CompilationException
  {
    // findByPrimaryKey is compiled here directly; compileMethod returns null for this same method,
    // so it is not compiled or added twice when compileMethods walks the interface.
    findByPrimaryKeyMethodCompilation.compile();
    methods.add(findByPrimaryKeyMethodCompilation);

    if (remoteFindByPrimaryKeyMethodCompilation != null)
    {
      remoteFindByPrimaryKeyMethodCompilation.compile();
      methods.add(remoteFindByPrimaryKeyMethodCompilation);
    }

    // Compiles the remaining home interface methods through compileMethod, then adds the imports
    // those compilations need.
    compileMethods();
    addDmsImports();
    
    String pessiClass;
    String dbClass;

    if (beanCompilation.local)
    {
      pessiClass = "LocalEntityEJBHome";
      dbClass = "LocalDBEntityEJBHome";
    }
    else
    {
      pessiClass = "RemoteEntityEJBHome";
      dbClass = "RemoteDBEntityEJBHome";
    }    

    // Old-pessimistic locking selects the plain entity home base class; every other locking mode
    // selects the database-backed variant, on the local or remote side. For example, remote with
    // optimistic locking gives RemoteDBEntityEJBHome in the server's ejb package.
    String baseClassName = "com.dorbevel.server.ejb." + (descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC ?
                           pessiClass : dbClass);
            
    // The companion remote home wrapper has its methods compiled before this class's source is
    // emitted.
    if (beanCompilation.remoteHomeWrapper != null)
    {
      beanCompilation.remoteHomeWrapper.compileMethods();
    }
              
    source.append(
        "import com.dorbevel.server.ejb.*;\n" +
        "import com.dorbevel.server.*;\n" +
        "import java.util.*;\n" +
        "import java.sql.*;\n" +
        "import javax.ejb.*;\n" +
        "import java.rmi.*;\n" +
        "import javax.transaction.*;\n\n" +
        "public class ").append(className).append(" extends ").append(baseClassName).append(" implements ").append(interfaceClass.getName()).append("\n" +
        "{\n");
        
    // The bean type id joins application, package and bean names with underscores, for example
    // shop, orders and Order give "shop_orders_Order".
    source.append("private String beanTypeId = \"" + getDescriptor().getEJBPackage().getApplication().getName() + "_" + getDescriptor().getEJBPackage().getName() + "_" + getDescriptor().getName() + "\";\n");
    // The hash of that same id string is computed now and emitted as an int literal, so the
    // generated class returns it without rebuilding the string.
    int beanTypeHash = new StringBuffer().append(getDescriptor().getEJBPackage().getApplication().getName()).append("_").append(getDescriptor().getEJBPackage().getName()).append("_").append(getDescriptor().getName()).toString().hashCode();
    source.append("private int beanTypeIdHashcode = " + beanTypeHash + ";\n");
    TableView table = beanCompilation.persistenceManagerCompilation == null ? null : beanCompilation.persistenceManagerCompilation.table;
        
    // Fixed helper methods come before appendMethods, which writes the compiled home methods;
    // remove(Handle) exists only on the remote side.
    addRemoveByPrimaryKeyMethod();

    if (!beanCompilation.local)
    {
      addRemoveByHandleMethod();
    }
        
    addFindExistingEntityMethod();
    addActivateEntityMethod();
    addCompareMethod();
    addCreateInstanceMethod();    
    addCreateWrapperInstanceMethod();    
    addResetStateMethod();
    addHashCodeMethod();
    addGetEJBObjectMethod();
    addGetWrapperByPKMethod();
    addIfEntityExistMethod();
    
    addGetLazyInstanceMethod();
    addOneToOneGetMasterInMasterBean();

    appendMethods();

    // Each field persistence manager gets a static field named by the map value; init() below
    // assigns the same names.
    if (beanCompilation.fieldPersistenceManagers != null)
    {
      Iterator iterator = beanCompilation.fieldPersistenceManagers.values().iterator();
      while(iterator.hasNext())
      {
        source.append("static FieldPersistenceManager ").append(iterator.next()).append(";\n");
      }
    }

    // Declares one HashMap field per name handed out by getFinderCacheVariable during the method
    // compilation above, followed by a blank line.
    if (finderCacheVariables != null)
    {
      for(int i=0;i<finderCacheVariables.size();i++)
      {
        source.append("java.util.Map ").append(finderCacheVariables.get(i)).append(" = new HashMap();\n");
      }
      source.append("\n");
    }
    
    // The generated no-arg constructor sets the bean name and whether this home serves remote
    // callers.
    source.append("public ").append(getName()).append("() throws java.rmi.RemoteException\n" +
                  "{\n");      
    source.append("beanName = \"").append(beanCompilation.descriptor.getName()).append("\";\n");
    if (beanCompilation.local)
    {
      source.append("isRemote = false;\n");
    }
    else
    {
      source.append("isRemote = true;\n");
    }
    source.append("}\n\n");      

    if (beanCompilation.fieldPersistenceManagers != null)
    {
      source.append("\nprotected void init()\n{\n");
      // For each map entry the static field named by the value is looked up by the entry's key
      // through getFieldPersistenceManager.
      Iterator iterator = beanCompilation.fieldPersistenceManagers.entrySet().iterator();
      while(iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        source.append(entry.getValue()).append(" = getFieldPersistenceManager(\"").append(
          entry.getKey()).append("\");\n");
      }
      source.append("}\n");
    }

    // When a remote home wrapper exists, the generated __getRemoteHome creates it on first call,
    // passing this home, and then returns the same instance.
    if (beanCompilation.remoteHomeWrapper != null)
    {
      source.append(
        "\n").append(
        beanCompilation.remoteHomeWrapper.getName()).append(" __remoteHome;\n" +
        "\n" +
        "public EJBHome __getRemoteHome()\n" +
        "{\n" +
        "if(__remoteHome == null)\n" +
        "\t__remoteHome = new ").append(beanCompilation.remoteHomeWrapper.getName()).append("(this);\n" +
        "\n" +
        "return __remoteHome;\n" +
        "}\n" +
        "\n");
    }

    // Static declarations and the static initializer body collected during compilation are
    // appended last, inside the class.
    source.append(staticDeclSource);
    ClassCompilation.addStaticFuncBgn(source);
    source.append(staticFuncSource);
    ClassCompilation.addStaticFuncEnd(source);

    source.append(
        "}\n");
        
    // Registers the finished source with the enclosing compilation, after the closing class brace
    // has been written.
    beanCompilation.compilation.addGenerator(this);  
  }


  /**
   * Writes keyHashCode, hashCode and getBeanTypeHashCode into the generated class.
   */
  private void addHashCodeMethod()
    throws CompilationException
  {
    source.append(
        "public int keyHashCode(Object object)\n" +
        "{\n");
    source.append(
        beanCompilation.descriptor.getPrimaryKeyClassName()).append(" key = (").append(
        beanCompilation.descriptor.getPrimaryKeyClassName()).append(")object;\n");

     // A container-managed composite key (no single primary key field and no automatic identity)
     // is hashed with the descriptor's expression over its property fields; every other key uses
     // its own hashCode.
     if(beanCompilation.descriptor.isAutomaticIdentity() == false && descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null)
     {
       source.append(
         "return ").append(beanCompilation.descriptor.getPrimaryKey().getHashCodeExpression("key.")).append(";\n");
     }
     else
     {
       source.append(
         "return key.hashCode();\n");
     }

     source.append(
         "}\n");
         
     // The generated hashCode accepts either a primary key or a wrapper. The instanceof test uses
     // the primary key field type under automatic identity, otherwise the key class.
     source.append(
         "public int hashCode(Object object)\n" +
         "{\n" +
         "try\n" +
         "{\n" +
         "if(object instanceof ").append(beanCompilation.descriptor.isAutomaticIdentity() ? beanCompilation.descriptor.getPrimaryKey().getType().getName() : beanCompilation.descriptor.getPrimaryKeyClassName()).append(")\n" +
         "{\n").append(
         beanCompilation.descriptor.getPrimaryKeyClassName()).append(" key = (").append(
         beanCompilation.descriptor.getPrimaryKeyClassName()).append(")object;\n");

     if(beanCompilation.descriptor.isAutomaticIdentity() == false && descriptor.isContainerManaged() && descriptor.getPrimaryKeyField() == null)
     {
       source.append(
         "return ").append(beanCompilation.descriptor.getPrimaryKey().getHashCodeExpression("key.")).append(";\n");
     }
     else
     {
       source.append(
         "return key.hashCode();\n");
     }
     
     // Any object that is not a key is cast to the wrapper class, and its primary key or its
     // double-underscore field copies are hashed instead.
     source.append(
         "}\n\n").append(
         beanCompilation.getName()).append(" key = (").append(
         beanCompilation.getName()).append(")object;\n");
    
    if (descriptor.getPrimaryKeyField() == null && descriptor.isContainerManaged() && !descriptor.isAutomaticIdentity())
    {
      source.append(
          "return ").append(beanCompilation.descriptor.getPrimaryKey().getHashCodeExpression("key.__")).append(";\n");
    }
    else
    {    
      source.append(
          "return key.primaryKey.hashCode();\n");
    }
    
    // A NullPointerException from a null key or a composite key with null fields is rethrown with
    // a message; the message is more detailed when the object itself was null.
    source.append(
        "}\n" +
        "catch(NullPointerException e)\n" +
        "{\n" +
        "if(object == null) throw new NullPointerException(\"Primary key was null, make sure you are not passing a null primary key or a composite primary key with null fields\");\n" +
        "throw new NullPointerException(\"Primary key was null\");\n" +
        "}\n" +
        "}\n\n");
        
    source.append(
         "public int getBeanTypeHashCode() \n" +
         "{\n" +
         "return beanTypeIdHashcode;\n" +
         "}\n");
  }

  
  /**
   * Writes equalKeys, comparing two keys, and equals, comparing a key or wrapper in the first
   * argument with a wrapper in the second.
   */
  private void addCompareMethod()
    throws CompilationException
  {
    source.append(
        "public boolean equalKeys(Object object1, Object object2)\n" +
        "{\n").append(
        beanCompilation.descriptor.getPrimaryKeyClassName()).append(" key1 = (").append(
        beanCompilation.descriptor.getPrimaryKeyClassName()).append(")object1;\n").append(
        beanCompilation.descriptor.getPrimaryKeyClassName()).append(" key2 = (").append(
        beanCompilation.descriptor.getPrimaryKeyClassName()).append(")object2;\n");
        
   // Composite container-managed keys are compared with the descriptor's field-by-field
   // expression; an automatic identity key or a key with a primary key field uses equals.
   if(beanCompilation.descriptor.getPrimaryKeyField() == null && descriptor.isContainerManaged())
   {
     if(beanCompilation.descriptor.isAutomaticIdentity() == true)
     {
       source.append(
          "return key1.equals(key2);\n");
     }
     else
     {
       source.append(
          "return ").append(beanCompilation.descriptor.getPrimaryKey().getComparationExpression("key1.", "key2.")).append(";\n");
     }
   }
   else
   {
      source.append(
          "return key1.equals(key2);\n");
  }        

  source.append(
        "}\n\n");
        
  // In the generated equals, a key in object1 is compared with object2's wrapper state; otherwise
  // both arguments are cast to wrappers and their primary keys or field copies are compared.
  source.append(
        "public boolean equals(Object object1, Object object2)\n" +
        "{\n" +
         "if(object1 instanceof ").append(beanCompilation.descriptor.isAutomaticIdentity() ? beanCompilation.descriptor.getPrimaryKey().getType().getName() : beanCompilation.descriptor.getPrimaryKeyClassName()).append(")\n" +
         "{\n").append(
         beanCompilation.descriptor.getPrimaryKeyClassName()).append(" key1 = (").append(
         beanCompilation.descriptor.getPrimaryKeyClassName()).append(")object1;\n").append(
        beanCompilation.getName()).append(" key2 = (").append(
        beanCompilation.getName()).append(")object2;\n");
        
    if(beanCompilation.descriptor.getPrimaryKeyField() == null && descriptor.isContainerManaged())
    {
      if(beanCompilation.descriptor.isAutomaticIdentity() == true)
      {
       source.append(
             "return key1.equals(key2.primaryKey);\n");
     }
     else
     {
       // The prefixes select where fields are read from: "key1." reads the key object's fields,
       // and "key2.__" reads the copies held on the wrapper.
       source.append(
          "return ").append(beanCompilation.descriptor.getPrimaryKey().getComparationExpression("key1.", "key2.__")).append(";\n");
     }
    }
    else
    {    
      source.append(
          "return key1.equals(key2.primaryKey);\n");
    }
    
    source.append(
        "}\n\n").append(
        beanCompilation.getName()).append(" key1 = (").append(
        beanCompilation.getName()).append(")object1;\n").append(
        beanCompilation.getName()).append(" key2 = (").append(
        beanCompilation.getName()).append(")object2;\n");
        
    if (descriptor.getPrimaryKeyField() == null && descriptor.isContainerManaged())
    {
      if(descriptor.isAutomaticIdentity() == true)
      {
        source.append(
              "return key1.primaryKey.equals(key2.primaryKey);\n");
      }
      else
      {
        source.append(
            "return ").append(beanCompilation.descriptor.getPrimaryKey().getComparationExpression(
            "key1.__", "key2.__"
            )).append(";\n");
      }
    }
    else
    {
      source.append(
          "return key1.primaryKey.equals(key2.primaryKey);\n");
    }      
    
    source.append(
        "}\n\n");
  }
  
  /**
   * The generated remove(Object) looks the entity up by key and removes it. The primary key class
   * is converted to findByPrimaryKey's parameter type, since the two can differ.
   */
  private void addRemoveByPrimaryKeyMethod() throws CompilationException
  {
    // Only the remote variant declares RemoteException; the local signature leaves it out.
    source.append(
        "\npublic void remove(Object primaryKey) throws ").append(beanCompilation.local ? "" : "java.rmi.RemoteException, ").append("javax.ejb.RemoveException\n" +
        "{\n" +
        "try\n" +
        "{\n").append(
        beanCompilation.getName()).append(" instance = (").append(
        beanCompilation.getName()).append(")this.findByPrimaryKey(").append(ClassUtils.getConvertSource("((" + descriptor.getPrimaryKeyClassName() + ")primaryKey)", descriptor.getPrimaryKeyClass(),
        findByPrimaryKeyMethod.getParameterTypes()[0])).append(");\n" +
        "instance.remove();\n" +
        "}\n" +
        "catch(javax.ejb.FinderException e)\n" +
        "{\n" +
        "throw new ").append(beanCompilation.local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException").append("(\"Object not found\");\n" +
        "}\n" +
        "catch(NoSuchEntityException e)\n" +
        "{\n" +
        "throw new ").append(beanCompilation.local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException").append("(\"No such entity: \" + primaryKey);\n" +
        "}\n" +
        "catch(Exception e)\n" +
        "{\n" +
        "throw new javax.ejb.RemoveException").append("(\"Exception due to: \"  + e + \":\" + e.getMessage());\n"+
        "}\n" +
        "}\n");  
  }
        
  /**
   * The generated remote-only remove(Handle) delegates straight to the base class.
   */
  private void addRemoveByHandleMethod() throws CompilationException
  {
    source.append(    
        "\npublic void remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException\n" +
        "{\n" +
        "super.remove(handle);\n" +
        "}\n");
  }

  /**
   * Builds the bean method name from a home method name: "create" gives "ejbCreate" and
   * "findByName" gives "ejbFindByName". It throws on an empty string, since charAt(0) fails.
   */
  public static String addEJBPrefix(String string)
  {
    return "ejb" + Character.toUpperCase(string.charAt(0)) + string.substring(1);
  }


  /**
   * Compiles a method for the side this compilation was built for.
   */
  public MethodCompilation compileMethod(Method method) throws CompilationException
  {
    return compileMethod(method, beanCompilation.local);
  }

  /**
   * Picks a compilation class from the method name: create*, findByPrimaryKey, other find*
   * methods, or the EntityHomeMethodCompilation default. It compiles the result and returns it, or
   * returns null when no wrapper applies.
   */
  public MethodCompilation compileMethod(Method method, boolean local) throws CompilationException
  {
    MethodCompilation methodWrapper = null;

    Class declaringClass = method.getDeclaringClass();

    // Methods declared by the standard EJBHome or EJBLocalHome interface get no wrapper from here.
    if(declaringClass == (beanCompilation.local ? javax.ejb.EJBLocalHome.class: javax.ejb.EJBHome.class))
      return null;
    
    if(method.getName().startsWith("create"))
    {
      Method beanMethod;

      try
      {
        // A create method must have a matching public ejbCreate on the bean class with the same
        // parameters; otherwise the error message spells out the expected signature.
        beanMethod = beanCompilation.descriptor.getEJBClass().getMethod(addEJBPrefix(method.getName()), method.getParameterTypes());
      }
      catch(NoSuchMethodException e)
      {
        ByteString buffer = new ByteString(100);

        buffer.append(addEJBPrefix(method.getName()) + "(");

        Class[] arguments = method.getParameterTypes();

        for(int i=0; i<arguments.length; i++)
        {
          if(i > 0)
            buffer.append(", ");

          buffer.append(ClassUtils.getSourceNotation(arguments[i], 0));
        }

        buffer.append(")");

        throw new CompilationException(buffer + " method not found in bean-class " + beanCompilation.descriptor.getEJBClassName());
      }

      methodWrapper = new CreateEntityBeanMethodCompilation(beanCompilation.persistenceManagerCompilation, this, method, beanMethod, local);
    }
    else if(method.getName().equals("findByPrimaryKey"))
    {
      // The findByPrimaryKey already resolved in the constructor yields null here. An extra
      // overload is allowed only when the bean has both remote and local interfaces and the
      // declaring interface is assignable from the remote home; it is skipped, otherwise
      // compilation fails.
      if(!method.equals(findByPrimaryKeyMethod))
      {
        if (beanCompilation.descriptor.getRemote() == null || beanCompilation.descriptor.getLocal() == null ||
            !method.getDeclaringClass().isAssignableFrom(beanCompilation.descriptor.getHome()))
          throw new CompilationException("Invalid additional findByPrimaryKey method in " + descriptor.getHomeName() + ": " + method);

        return null;
      }
    }
    else  if(method.getName().startsWith("find"))
    {
      Class returnType = method.getReturnType();
      
      // Finders must return Collection, Enumeration or the exposed component interface of the side
      // being compiled.
      if(returnType != java.util.Collection.class &&
         returnType != java.util.Enumeration.class &&
         returnType != beanCompilation.descriptor.getExposed(local))
      {
        throw new CompilationException(method.getName() + "() in " + beanCompilation.descriptor.getExposedHomeName(local)+
                                       " must return either a Collection, Enumeration or " + beanCompilation.descriptor.getPrimaryKeyClass());
      }

      try
      {   
        // A finder declared in the descriptor becomes a query-driven finder for container-managed
        // beans; otherwise the finder delegates to the bean's ejbFind method.
        FinderMethod finder = beanCompilation.descriptor.getFinderMethod(method);

        if (finder != null && beanCompilation.descriptor.isContainerManaged())
        {
          finder.setUsed(true);

          methodWrapper = new CustomFinderMethodCompilation(beanCompilation.persistenceManagerCompilation, this, (EntityBeanDescriptor)beanCompilation.getDescriptor(), method, finder, local);
        }
        else
        {
          methodWrapper = new FinderMethodCompilation(this, method, addEJBPrefix(method.getName()), local);
        }
      }
      catch(BeanMethodNotFoundException e)
      {
        // When no bean method is found, a bean-managed bean fails compilation. A container-managed
        // bean falls through and gets a query built from the sources below.
        if (!beanCompilation.descriptor.isContainerManaged())
          throw new CompilationException("Bean implementation of " + method + " in bean " +
                                         beanCompilation.descriptor.getName() + " (" + addEJBPrefix(method.getName()) +
                                         "(...) is the expected bean-method name) not found");

       
        String query = "";
        boolean partial = true;
        boolean _lazyLoading = false;
        boolean _lazyLoading_specified = false; // is it specified or does the default apply

        try
        {
          Class homeClass;

          // The optional query comes from a public static String field named after the finder with
          // a "_query" suffix, on the remote or local home; a missing field leaves the defaults.
          if (this.areYouRemote()
              ) {
                homeClass = beanCompilation.getDescriptor().getHome();
              } else {
                homeClass = beanCompilation.getDescriptor().getLocalHome();
              }
          Field queryField = homeClass.getField(method.getName() + "_query");

          if(queryField != null && 
             java.lang.reflect.Modifier.isPublic(queryField.getModifiers()) &&
             java.lang.reflect.Modifier.isStatic(queryField.getModifiers()) &&
             queryField.getType() == String.class)
          {
            query = (String)queryField.get(null);
            if (query == null)
              query = "";
            
            final String NON_LAZY_LOADING = "nonLazyLoading:";
            final String LAZY_LOADING = "lazyLoading:";

            // The prefixes are read in a fixed order, lazy-loading first and "full:" second.
            // "lazyLoading:full:$name = $1" gives lazy and specified true, partial false, and the
            // query "$name = $1"; with the order reversed only "full:" would be removed.
            if (query.startsWith(NON_LAZY_LOADING)) {
              _lazyLoading = false;
              query = query.substring(NON_LAZY_LOADING.length());
              _lazyLoading_specified = true;
            } else if (query.startsWith(LAZY_LOADING)) {
              _lazyLoading = true;
              query = query.substring(LAZY_LOADING.length());
              _lazyLoading_specified = true;
            }
            
            final String FULL = "full:";
            if (query.startsWith(FULL)) {
              partial = false;
              query = query.substring(FULL.length());
            }
          }
        }
        catch(NoSuchFieldException nsfe)
        {
        }
        catch(IllegalAccessException iae)
        {
        }

        // A query is generated only when none came from the field, "full:" was not given, the
        // descriptor has no EJB-QL query, and the finder is findBy-something with exactly one
        // parameter.
        if (query.equals("") && partial && beanCompilation.descriptor.getEJBQuery(method) == null && method.getParameterTypes().length == 1
          && method.getName().startsWith ("findBy"))
        {
          // a findBy<Field> finder whose single parameter matches a CMP or primary key field gets a generated query
          String property = method.getName().substring ("findBy".length());
          // Container-managed fields are searched first, then primary key property fields. Names
          // match ignoring case and types must match exactly: findByEmail(String) with a String
          // field "email" yields "$email = $1".
          if (beanCompilation.descriptor.isContainerManaged()) {
            Iterator iterator = beanCompilation.descriptor.getContainerManagedFields().iterator();
            while (iterator.hasNext())
            {
              ContainerManagedField field = (ContainerManagedField)iterator.next();
              if (field.getName().equalsIgnoreCase(property) && field.getType() == method.getParameterTypes()[0]) {
                query = "$" + field.getName() + " = $1";
                break;
              }
            }
          }

          if (query.equals("") && 
            beanCompilation.descriptor.getPrimaryKey() != null && 
            beanCompilation.descriptor.getPrimaryKey().getPropertyFields() != null)
          {
            Iterator iterator = beanCompilation.descriptor.getPrimaryKey().getPropertyFields().iterator();
            while (iterator.hasNext())
            {
              ContainerManagedField field = (ContainerManagedField)iterator.next();
              if (field.getName().equalsIgnoreCase(property) && field.getType() == method.getParameterTypes()[0]) {
                query = "$" + field.getName() + " = $1";
                break;
              }
            }
          }
        }

        // The finder is built from whatever query remains, which may be empty. It is marked used
        // and registered with the descriptor, then compiled as a query-driven finder.
        final FinderMethod finder = FinderMethod.lookupEjbqlFinderMethod(descriptor, method,
                                                                     query, partial, _lazyLoading, _lazyLoading_specified);

        finder.setUsed(true);
        beanCompilation.descriptor.addFinderMethod(finder);

        methodWrapper = new CustomFinderMethodCompilation(beanCompilation.persistenceManagerCompilation, this, (EntityBeanDescriptor)beanCompilation.getDescriptor(), method, finder, local);
      }
    }
    else
    {
      methodWrapper = new EntityHomeMethodCompilation(this, method, method.getName(), local);
    }

    // The null cases above, excluded EJBHome methods and the skipped findByPrimaryKey, return null
    // without compiling.
    if (methodWrapper != null) {
      methodWrapper.compile();
    }
    
    return methodWrapper;
  }


  /**
   * Writes findExistingEntity, which copies the wrapper's key fields into place and loads the bean
   * state within the given transaction.
   */
  public void addFindExistingEntityMethod()
  {
    // Old-pessimistic mode never removes the wrapper instance on failure; in every other mode each
    // failure path emits a removeWrapperInstance call before rethrowing.
    boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;

    source.append("\n" +
        "protected void findExistingEntity(").append(beanCompilation.getName()).append(" wrapper, ApplicationServerTransaction transaction) throws javax.ejb.FinderException").append(beanCompilation.local ? ", javax.ejb.NoSuchObjectLocalException" : ", java.rmi.RemoteException").append("\n" +
        "{\n" +
        "try\n" +
        "{\n");

    /* use wrapper pk fields */
    beanCompilation.appendCopyObjectPkFieldFromWrapper(source, "wrapper");

    source.append(
        "wrapper.loadState(transaction);\n\n" +
        
        "}\n");

    // The specific catch clauses exist only for container-managed beans, and they must come before
    // the Throwable catch below or the generated code would not compile. Missing entities become
    // NoSuchObject(Local)Exception, and database and class-loading failures become EJBException or
    // the server's remote exception.
    if (beanCompilation.descriptor.isContainerManaged())
    {      
      source.append(
          "catch(javax.ejb.NoSuchEntityException e)\n" +
          "{\n" +
          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState returned NoSuchEntityException: \" + e);\n" +
          "wrapper.releaseContext(false);\n");

    if (!oldMode)
    {
      source.append(ClassCompilation.convertRemoteException("removeWrapperInstance(wrapper)"));
    }

    source.append((beanCompilation.local ? "throw new javax.ejb.NoSuchObjectLocalException(e.getMessage());\n" : "throw new java.rmi.NoSuchObjectException(e.getMessage());\n") +
        "}\n");

    source.append(
        "catch(java.rmi.NoSuchObjectException e)\n" +
        "{\n" +
        "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState returned NoSuchObejctException: \" + e);\n" +
        "wrapper.releaseContext(false);\n");

    if (!oldMode)
    {
      source.append(ClassCompilation.convertRemoteException("removeWrapperInstance(wrapper)"));
    }

    source.append((beanCompilation.local ? "throw new javax.ejb.NoSuchObjectLocalException(e.getMessage());\n" : "throw new java.rmi.NoSuchObjectException(e.getMessage());\n") +
        "}\n" +
        
        "catch(java.sql.SQLException e)\n" +
        "{\n" +
        "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState returned a SQLException : \" + e);\n" +
        "wrapper.releaseContext(false);\n");

    if (!oldMode)
    {
      source.append(ClassCompilation.convertRemoteException("removeWrapperInstance(wrapper)"));
    }

    source.append("log(e);\nthrow new ").append(beanCompilation.local ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException").append("(\"Database error: \" + e.getMessage(), e);\n" +
        "}\n" +
        
        "catch(java.io.IOException e)\n" +
        "{\n" +
        "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState returned an IOException: \" + e);\n" +
        "wrapper.releaseContext(false);\n");

    if (!oldMode)
    {
      source.append(ClassCompilation.convertRemoteException("removeWrapperInstance(wrapper)"));
    }

    source.append("log(e);\nthrow new ").append(beanCompilation.local ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException").append("(\"Database error, IO failure: \" + e, e);\n" +
        "}\n" +
        
        "catch(ClassNotFoundException e)\n" +
        "{\n" +
        "wrapper.releaseContext(false);\n");

    if (!oldMode)
    {
      source.append(ClassCompilation.convertRemoteException("removeWrapperInstance(wrapper)"));
    }

    source.append("log(e);\nthrow new ").append(beanCompilation.local ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException").append("(\"Database error, class not found: \" + e.getMessage(), e);\n" +
        "}\n");
        }
    // Every remaining failure is logged, rolls back the current thread's transaction and is
    // rethrown. A local throw wraps a non-Exception Throwable first, since this EJBException
    // constructor takes an Exception.
    source.append(
        "catch(Throwable t)\n" +
        "{\n");

    if (!oldMode)
    {
      source.append(ClassCompilation.convertRemoteException("removeWrapperInstance(wrapper)"));
    }

    source.append("log(\"Error in ejbLoad()\", t);\n");

    source.append(BeanMethodCompilation.getRollbackTransaction("\"Error in ejbLoad: \" + t", "t", "ThreadState.getCurrentState().transaction"));

    if(beanCompilation.local)
    {
      source.append("if(t instanceof Exception) throw new javax.ejb.EJBException(\"Error in ejbLoad: \" + t, (Exception)t);\n" + 
                    "else throw new javax.ejb.EJBException(\"Error in ejbLoad: \" + t, new com.dorbevel.server.rmi.OrionRemoteException(\"Error in ejbLoad: \" + t, t));\n");
    }
    else
    {          
      source.append("throw new com.dorbevel.server.rmi.OrionRemoteException(\"Error in ejbLoad: \" + t, t);\n");
    }
      
    source.append(
          
        "}\n" +
        "}\n\n");
  }


  /**
   * Writes activateEntity. Outside old-pessimistic mode a wrapper whose context has no bean object
   * is reactivated first, then the existing entity is loaded.
   */
  public void addActivateEntityMethod()
  {
    source.append("\n" +
        "protected void activateEntity(").append(beanCompilation.getName()).append(" wrapper, ApplicationServerTransaction transaction) throws javax.ejb.FinderException, ").append(beanCompilation.local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.RemoteException\n").append(
        "{\n");
    boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;

    if (!oldMode)
    {
      source.append("if(wrapper.context.getObject() == null) { \n");
      if (beanCompilation.local)
        source.append("try {\n");

      source.append ("wrapper.reActivateNew();\n");
      // The local signature cannot throw RemoteException, so the local variant turns one from
      // reactivation into NoSuchObjectLocalException.
      if (beanCompilation.local)
        source.append("} catch (java.rmi.RemoteException e) {\n throw new javax.ejb.NoSuchObjectLocalException(e.getMessage());\n}\n");

      source.append("}\n");
    }
    
    source.append(
        "findExistingEntity(wrapper, transaction);\n"); 
    
    source.append(
        "}\n\n");
  }

  /**
   * The generated factory builds a new wrapper around the given context and passes this home to
   * it.
   */
  public void addCreateWrapperInstanceMethod()
  {
    source.append(
        "public EntityEJBObject createBeanWrapperInstance(DorbevelEntityContext ctx, boolean init)\n" +
        "{\n" +
        "return new ").append(beanCompilation.getName()).append("(ctx, init, this);\n" +
        
        "}\n");
  }

  /**
   * Writes getWrapperByPK. It returns a wrapper bound to the transaction for a key, reusing the
   * transaction's cached wrapper when there is one.
   */
  public void addGetWrapperByPKMethod()
  {
    source.append(
        "public AbstractEJBObject getWrapperByPK (ApplicationServerTransaction _tx, Object _pk) throws RemoteException {\n");

    // A null key is logged with a stack trace, and the generated method returns null instead of
    // throwing.
    source.append("if (_pk == null) {\nthis.log(new Exception(\"passing a null as primary key to getWrapperByPK\"));\nreturn null;\n}\n");

    boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;

     // Old-pessimistic mode delegates to getLazyInstance and emits nothing else.
     if (oldMode) {
        source.append("return getLazyInstance(_pk);\n");
        source.append("}\n\n");
        return;
      }

    // The call timeout is embedded as a long literal, for example 60000 becomes "60000l".
    long callTimeout = (descriptor.getCallTimeout());
    boolean containerManaged = descriptor.isContainerManaged();



    source.append(beanCompilation.getName()).append(" wrapper = null;\n");
    source.append("boolean addedNow = false;\n");
    source.append("boolean reentrantCall = false;\n" +
                  "EntityEJBObject wrapperToCallEndCallOn = null;\n" +
                  "boolean hasBeenCached = false; \n" +
                  "try\n{\n");

    // The transaction cache is checked first. hasBeenCached keeps a cached wrapper from being
    // registered with the transaction a second time at the end.
    source.append("if (_tx != null) {\n" +
                  "wrapper = (").append(beanCompilation.getName()).append(")_tx.getCachedEntityObject(EntityEJBObject.getContextID(this, _pk), isRemote);\n" +
                  "hasBeenCached = (wrapper != null);\n" +
                  "}\n" +
                  "if (wrapper == null)\n {\n");

    // With exclusive write access the last argument is always true; otherwise it is true only when
    // a transaction is present.
    if (!descriptor.hasExclusiveWriteAccess())
    {
    source.append(ClassCompilation.convertRemoteException("wrapper = (" + beanCompilation.getName() + ")getWrapperInstance(_pk, " + callTimeout + "l, true, (_tx != null))", beanCompilation.local));
    }
    else
    {
      source.append(ClassCompilation.convertRemoteException("wrapper = (" + beanCompilation.getName() + ")getWrapperInstance(_pk, " + callTimeout + "l, true, true)", beanCompilation.local));
    }
    source.append("wrapper.transaction = _tx;\n");

    // Writes the key into the new wrapper: a cast for a primary key field or bean-managed bean, a
    // conversion to Long for automatic identity, or one copy per composite field, such as
    // wrapper.__id from the key's id field.
    if (containerManaged)
    {
      if(descriptor.getPrimaryKeyField() != null)
      {
        source.append("wrapper.primaryKey = (").append(descriptor.getPrimaryKeyClassName()).append(") _pk;\n");
      }
      else
      {
        if(descriptor.isAutomaticIdentity())
        {
          source.append("wrapper.primaryKey = ").append(ClassUtils.getConvertSource("_pk", Object.class, Long.class)).append(";\n");
        }
        else
        {
          Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator();
          while(iterator.hasNext())
          {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            source.append("wrapper.__").append(field.getName()).append(" = ((").append(
            descriptor.getPrimaryKeyClassName()).append(")_pk)").append(".").append(field.getName()).append(";\n");            
          }
        }
      }
    }
    else
    {
      source.append("wrapper.primaryKey = (" + descriptor.getPrimaryKeyClassName() + ") _pk;\n");
    }

    // When the commit option does not cache state and the bean is not read-only bean-managed, a
    // fresh wrapper under a transaction has ejbActivate called on its bean.
    if (!descriptor.commitOption.isCacheable() && !descriptor.isReadOnlyBMP()) {
      source.append("if (_tx != null)\n");
      source.append("wrapper.context.getObject().ejbActivate();\n");
    }

    // Exclusive write access loads the state at once instead of waiting for a later load.
    if (descriptor.hasExclusiveWriteAccess())
      source.append("wrapper.loadState(_tx);\n");

    source.append("}\n");

    source.append("else\n{\n");
    // A cached wrapper whose context is gone is reactivated before it is returned.
    source.append(               "if (wrapper.context == null)\n" 
                 + "wrapper.reActivateNew(false);\n"
                  );
    source.append("}\n");

    if (oldMode) {
      source.append("wrapper.transaction = _tx;\n" +
                    "if(_tx != null)\n" +
                    "try\n" +
                    "{\n" +
                    "_tx.registerBean(wrapper);\n" +
                    "}\n" +
                    "catch(Throwable t)\n" +
                    "{\n" +
                    "throw new RemoteException(t.getMessage());\n" +
                    "}\n");
    } else {
      // Only wrappers newly obtained from the pool are registered with the transaction; cached
      // ones already are.
      source.append("if (_tx != null) {\n");
      source.append("if (!hasBeenCached)\n");
      source.append("_tx.registerBean(wrapper, false);\n");
      source.append ("} \n");
    }

    source.append("return wrapper;\n");
    // Any exception in the generated body is rethrown as RemoteException carrying only its
    // message.
    source.append("} catch (Exception e) {\n");
    source.append("throw new RemoteException(e.getMessage());\n");
    source.append("}\n");
    source.append ("}\n\n");
  }


  /**
   * Writes ifEntityExist for container-managed beans only. It runs a keyed select and returns
   * whether any row came back.
   */
  public void addIfEntityExistMethod() throws CompilationException
  {
    if (!descriptor.isContainerManaged()) {
      return;
    }
    boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;
    boolean pessi = descriptor.getLockingMode() == EntityBeanDescriptor.PESSIMISTIC;

    source.append("public boolean ifEntityExist (" + descriptor.getPrimaryKeyClassName() + " _pk) throws RemoteException {\n");

    source.append("// according to Tovan, this is the right way to get connection\n");
    // The remote flag selects the connection getter, getConnection or getLocalConnection.
    source.append("DataSourceConnection connection = dataSourceContainer.get").append(!areYouRemote() ? "Local" : "").append("Connection();\n");
    source.append("java.sql.ResultSet set = null; \n");
    source.append("String sqlStatement =\"\"; \n");

    source.append("try {\n");

    source.append("Flag findStatementCached = new Flag(false);\n PreparedStatement findStatement = null;\n");

    // Without a current transaction the "Old" form of the prepared select is used, otherwise the
    // other form; sqlStatement keeps the text chosen for error messages.
    source.append("if(ThreadState.getCurrentState().transaction == null)\n{\nfindStatement = connection.getCustomStatement(findStatementCached,\"").append(beanCompilation.persistenceManagerCompilation.table.getPreparedSelectStatementOld(true), true).append("\");\n" +
                  "sqlStatement = \"").append( beanCompilation.persistenceManagerCompilation.table.getPreparedSelectStatementOld(true) ).append("\";\n" +
                  "}\n" +
                  "else\n" +
                  "{\n" +
                  "findStatement = connection.getCustomStatement(findStatementCached,\"");

    source.append(beanCompilation.persistenceManagerCompilation.table.getPreparedSelectStatement(true, "findStatement"), true).append("\n" +
                  "sqlStatement = \"").append( beanCompilation.persistenceManagerCompilation.table.getPreparedSelectStatement(true, null) ).append("\";\n" +
                  "}\n");

    if (pessi) {
      // Only pessimistic locking sets a query timeout. JDBC takes seconds, so the call timeout is
      // divided by 1000: a 30000 timeout gives 30.
      source.append("if(com.dorbevel.server.ApplicationServer.QUERY_TIMEOUT) findStatement.setQueryTimeout(").append(descriptor.getCallTimeout() / 1000L).append(");\n");
    }

    beanCompilation.setPKVariablesInJDBCStatement(source, "findStatement", "_pk2", "_pk", "context");

    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"about to select ... \" + _pk);\n"); 

    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"executing select\\n\");\n" +
                  "set = findStatement.executeQuery();\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Done ...\\n\");\n" + 
                  "if(set.next()) {\n");

    source.append("set.close();\n");

    source.append("return true;\n").append("} else {\n").append("set.close();\n").append("return false;\n").append("}");


    // On SQLException the connection is closed with true and set to null, so the finally block
    // does not close it again with false. The message includes the SQL text when SQL logging is
    // enabled.
    source.append("} catch (SQLException e) {\n");

    source.append("String aMessage = null;\n");

    source.append(
        "if (connection != null) {\n" +
        "// Tovan said that we should close with true when SQLException occurs\n" +
        "connection.close(true);\n" +
        "connection = null;\n" +
        "}\n");

    source.append("if (SystemProperties.SQLLOG) \n{\n" +
                  "aMessage = e.getMessage() +  sqlStatement;\n" +
                  "}\n" +
                  "else \n{\n" +
                  "aMessage = e.getMessage();\n" +
                  "}\n");

      source.append("throw new RemoteException(aMessage);\n");

      source.append("} finally { \n" +
                    "// Tovan said that we should always close with *false* unless SQLException occurs\n" +
                    "if (connection != null) connection.close(false);\n" +
                    "}\n");


    source.append("}\n\n");
    }


  /**
   * Writes getLocalWrapperByPK. The generated method calls findByPrimaryKey, ignores not-found and
   * no-such-entity outcomes, wraps other exceptions in EJBException, and then returns
   * getLazyInstance for the key in every case that does not throw.
   */
  public void addGetLocalWrapperByPKMethod()
  {
    source.append(
        "public EJBLocalObject getLocalWrapperByPK (ApplicationServerTransaction tx, Object pk) {\n");

    source.append(
        beanCompilation.getName()).append(" entity = null;\n" +
        "try {\n" +
        "entity = (").append(
        beanCompilation.getName()).append(")findByPrimaryKey(").append(ClassUtils.getConvertSource("((" + beanCompilation.descriptor.getPrimaryKeyClassName() + ")pk)", beanCompilation.descriptor.getPrimaryKeyClass(),
        findByPrimaryKeyMethod.getParameterTypes()[0])).append(");\n" +
        "} catch (javax.ejb.ObjectNotFoundException e) {\n" +
        "} catch (javax.ejb.NoSuchEntityException e) {\n" +
        "} catch (Exception e) {\n" +
        "throw new EJBException(e.toString(), e);\n" +
        "}\n" +
        "return entity = (").append(
        beanCompilation.getName()).append(")getLazyInstance(pk);\n" +
        "}\n\n");
  }

  /**
   * Writes getLazyInstance: in old-pessimistic mode it reuses or creates an unloaded wrapper
   * itself, otherwise it goes through getWrapperByPK.
   */
  public void addGetLazyInstanceMethod()
  {
    source.append(
        "public AbstractEJBObject getLazyInstance(Object keyObject) throws java.rmi.RemoteException\n" +
        "{\n");
    boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;

    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"getLazyInstanceMethod() is called\\n\");\n");

    if (oldMode) {
      source.append(beanCompilation.descriptor.getPrimaryKeyClassName()).append(" key = (").append(beanCompilation.descriptor.getPrimaryKeyClassName()).append(")keyObject;\n");

      source.append(beanCompilation.getName()).append(" entity = null;\n" +
                    "ThreadState state = ThreadState.getCurrentState();\n" +
                    "\n");
      if(!beanCompilation.local)
        source.append("try\n" +
                      "{\n");

      // The generated loop reads the instance map under its lock and starts a call on any wrapper
      // found. It returns that wrapper only if the map check still holds under the lock, ending
      // the call in finally; otherwise it retries, and it breaks out once no wrapper is found.
      source.append("while(entity == null)\n" +
          "{\n" +
          "synchronized(instances)\n" +
          "{\n" +
          "entity = (").append(beanCompilation.getName()).append(")instances.get(key);\n" +
          "}\n" +
          "if(entity == null) break;\n" +
          "boolean recursiveCall = entity.startCall").append(beanCompilation.local ? "Local" : "").append("(state, 90000l, true);\n" +
          "try\n" +
          "{\n" +
          "synchronized(instances)\n" +
          "{\n" +
          "if(instances.get(entity) == entity)\n" +
          "{\n" +
          "return (AbstractEJBObject)entity;\n" +
          "}\n" +
          "}\n" +
          "}\n" +
          "finally\n" +
          "{\n" +
          "entity.endCall").append(beanCompilation.local ? "Local" : "").append("(recursiveCall);\n" +
          "}\n" +
          "entity = null;\n" +
          "}\n");

      // On the remote side a DeadlockException from startCall is swallowed, and execution falls
      // through to creating a new lazy wrapper.
      if(!beanCompilation.local)
        source.append("}\n" +
                      "catch(com.dorbevel.server.DeadlockException e)\n" +
                      "{\n" +
                      "}\n");

      // A pooled context backs the new wrapper only while it is built; the wrapper is marked lazy,
      // given its key, and the context is released before returning.
      source.append("\n" +
          "DorbevelEntityContext context = getContextInstance(state);\n" +
          "entity = new ").append(beanCompilation.getName()).append("(context, false, this);\n");

      source.append("entity.context.setLazy(true);\n");

      if(beanCompilation.descriptor.isContainerManaged())
      {
        if(beanCompilation.descriptor.getPrimaryKeyField() != null)
        {
          source.append("entity.primaryKey = key;\n");
        }
        else
        {
          if(beanCompilation.descriptor.isAutomaticIdentity())
          {
            source.append("entity.primaryKey = ").append(ClassUtils.getConvertSource("key", Object.class, descriptor.getPrimaryKey().getType())).append(";\n");
          }
          else
          {
            Iterator iterator = beanCompilation.descriptor.getPrimaryKey().getPropertyFields().iterator();
            while(iterator.hasNext())
            {
              ContainerManagedField field = (ContainerManagedField)iterator.next();
              source.append("entity.__").append(field.getName()).append(" = key.").append(field.getName()).append(";\n");
            }
          }
        }
      }
      else
      {
        source.append("entity.primaryKey = (" + descriptor.getPrimaryKeyClass().getName() + ")key;\n");
      }
      
      source.append("releaseContextInstance(context);\n" +
          "return (AbstractEJBObject)entity;\n" +
          "}\n\n");
      }
    else
    {
      // Outside old-pessimistic mode, the lookup uses getWrapperByPK with the current thread's
      // transaction.
      appendNewFindLazyMethod();
      appendReturn();
    }
  }

  /**
   * Writes a private helper for one one-to-one unidirectional field. It selects the owning bean's
   * key by the peer's key and returns its wrapper, or null when there is no row or on any error.
   * It throws CompilationException when the peer bean's compilation cannot be found.
   */
  public void addOneToOneGetMasterInMasterBean(ContainerManagedField field) throws CompilationException {
    EntityBeanCompilation peerBeanComp = (EntityBeanCompilation)beanCompilation.compilation.getBeanCompilation(field.getEJBReferenceHome());
    if (peerBeanComp == null) {
      throw new CompilationException("Can not find the descriptor for Reference Home:" + field.getEJBReferenceHome());
    }
    source.append("\n" +
                  "// statement caching maybe not properly supported; defined column types not supported yet\n" +
                  "private AbstractEJBObject getOneToOneOwnerFor" + field.getPeerName() + "_" + field.getPureName() + " (" +
                  "Object _pkx, ApplicationServerTransaction _tx) {\n");


    source.append("DataSourceConnection connection = null;\n");
    source.append("try {\n");

    // The incoming key is cast to the peer bean's key class, while the result key uses this bean's
    // key class.
    source.append(peerBeanComp.descriptor.getPrimaryKeyClassName() + " _pk = (" + peerBeanComp.descriptor.getPrimaryKeyClassName() + ") _pkx;\n");

    source.append("connection = dataSourceContainer.get").append(!areYouRemote() ? "Local" : "").append("Connection();\n");

    source.append(descriptor.getPrimaryKeyClassName() + " key = null;\n");

    source.append("java.sql.ResultSet set = null; \n");
    source.append("Flag findStatementCached = new Flag(false);\n java.sql.PreparedStatement findStatement;\n // we should not do any \"for update\" in the this statement\n");
    source.append("findStatement = connection.getCustomStatement(findStatementCached,\"");
    // The select is built for the column named from the reference home and the field name; the
    // peer compilation binds its own key values into it.
    source.append(beanCompilation.persistenceManagerCompilation.table.getPreparedOneToOneSelectStatement(false, "findStatement", field.getEJBReferenceHome() + "_" + field.getName()), true).append("\");\n\n");


    peerBeanComp.setPKVariablesInJDBCStatement(source, "findStatement", "_pk2", "_pk", "context");

    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"executing select\\n\");\n" +
                  "set = findStatement.executeQuery();\n");

    source.append("\n" +
                  " if (!set.next()) {\n" +
                  "set.close();\n" +
                  "return null;\n" +
                  "} else {\n");
    // Reads this bean's key from the current row; any further rows are not examined.
    beanCompilation.getPKFromJDBCResultSet(source, "key", false);
    source.append("\n// jdoe_todo: multiple results not OK but we have not checked for it yet.\n");
    source.append("set.close();\n");
    
    source.append("return getWrapperByPK(_tx, key);\n");
    source.append("}\n");

    // SQLException closes the connection with true and clears it so the finally block skips the
    // close with false; other exceptions are only logged; both paths reach the final return null.
    source.append("} catch (SQLException e) {\n");
    source.append("log(e);\n");

    source.append(
            "// Tovan said that we should close with true when SQLException occurs\n" +
            "if (connection != null) {connection.close(true); connection = null; }\n");

    source.append("} catch (Exception e) {\n");
    source.append("log(e);\n");
    source.append("} finally {\n// Tovan said that we should always close with *false* unless SQLException occurs\n");
    source.append("if (connection != null) connection.close(false);\n");
    source.append("} \n");
    source.append("return null;\n");

    source.append("}\n\n");
  }

  /**
   * Works in two passes over the container-managed fields. The first writes one helper per
   * qualifying one-to-one field; the second writes getOneToOneOwnerFor, which dispatches on the
   * bean name to those helpers.
   */
  public void addOneToOneGetMasterInMasterBean() throws CompilationException {
    if (!beanCompilation.descriptor.isContainerManaged()) {
      return;
    }
    Iterator iterator = beanCompilation.descriptor.getContainerManagedFields().iterator();
    while (iterator.hasNext())
    {
      ContainerManagedField field = (ContainerManagedField)iterator.next();
      if (!field.isCMR())
        continue;
      if (field.isOneToOne() && field.isUniDirectional() && field.isMasterInUniDirectional()) {
        addOneToOneGetMasterInMasterBean(field);
      }
    }

    // the main getOneToOneOwnerFor method
    boolean first = true;
    iterator = beanCompilation.descriptor.getContainerManagedFields().iterator();
    while (iterator.hasNext())
    {
      ContainerManagedField field = (ContainerManagedField)iterator.next();
      if (!field.isCMR())
        continue;
      if (field.isOneToOne() && field.isUniDirectional() && field.isMasterInUniDirectional()) {
        // The first match opens the method and its if, and later matches add else-if branches:
        // fields A and B give "if A ... } else if B ... } return null; }". With no match nothing
        // is emitted, not even an empty method.
        if (first) {
          source.append("\n" +
                        "public AbstractEJBObject getOneToOneOwnerFor (String _beanName, Object _pk, ApplicationServerTransaction _tx) {\n");
          source.append("if (_beanName.equals(\"" + field.getPeerName() + "_" + field.getName() + "\")) {\n");
          source.append("return getOneToOneOwnerFor" + field.getPeerName() + "_" + field.getPureName() + "(_pk, _tx);\n");
          first = false;
          continue;
        } else {
          source.append("} else if (_beanName.equals(\"" + field.getPeerName() + "_" + field.getName() + "\")) {\n");
          source.append("return getOneToOneOwnerFor" + field.getPeerName() + "_" + field.getPureName() + "(_pk, _tx);\n");
        }
      }
    }
    if (!first) {
      source.append("}\n");
      source.append("return null;\n");
      source.append("}\n\n");
    }
  }
  

  /**
   * Writes getLocalLazyInstance. It follows getLazyInstance, but returns EJBLocalObject and builds
   * the wrapper with the two-argument constructor.
   */
  public void addGetLocalLazyInstanceMethod()
  {
    source.append(
        "public EJBLocalObject getLocalLazyInstance(Object keyObject) throws java.rmi.RemoteException\n" +
        "{\n");
    boolean oldMode = descriptor.getLockingMode() == EntityBeanDescriptor.OLD_PESSIMISTIC;

    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"getLazyInstanceMethod() is called\\n\");\n");

    if (oldMode) {
      source.append(beanCompilation.descriptor.getPrimaryKeyClassName()).append(" key = (").append(beanCompilation.descriptor.getPrimaryKeyClassName()).append(")keyObject;\n");

      source.append(beanCompilation.getName()).append(" entity = null;\n" +
                    "ThreadState state = ThreadState.getCurrentState();\n" +
                    "\n");
      if(!beanCompilation.local)
        source.append("try\n" +
                      "{\n");

      source.append("while(entity == null)\n" +
          "{\n" +
          "synchronized(instances)\n" +
          "{\n" +
          "entity = (").append(beanCompilation.getName()).append(")instances.get(key);\n" +
          "}\n" +
          "if(entity == null) break;\n" +
          "boolean recursiveCall = entity.startCall").append(beanCompilation.local ? "Local" : "").append("(state, 90000l, true);\n" +
          "try\n" +
          "{\n" +
          "synchronized(instances)\n" +
          "{\n" +
          "if(instances.get(entity) == entity)\n" +
          "{\n" +
          "return (EJBLocalObject)entity;\n" +
          "}\n" +
          "}\n" +
          "}\n" +
          "finally\n" +
          "{\n" +
          "entity.endCall").append(beanCompilation.local ? "Local" : "").append("(recursiveCall);\n" +
          "}\n" +
          "entity = null;\n" +
          "}\n");

      if(!beanCompilation.local)
        source.append("}\n" +
                      "catch(com.dorbevel.server.DeadlockException e)\n" +
                      "{\n" +
                      "}\n");

      source.append("\n" +
          "DorbevelEntityContext context = getContextInstance(state);\n" +
          "entity = new ").append(beanCompilation.getName()).append("(context, false);\n");

      source.append("entity.context.setLazy(true);\n");

      if(beanCompilation.descriptor.isContainerManaged())
      {
        if(beanCompilation.descriptor.getPrimaryKeyField() != null)
        {
          source.append("entity.primaryKey = key;\n");
        }
        else
        {
          if(beanCompilation.descriptor.isAutomaticIdentity())
          {
            source.append("entity.primaryKey = ").append(ClassUtils.getConvertSource("key", Object.class, descriptor.getPrimaryKey().getType())).append(";\n");
          }
          else
          {
            Iterator iterator = beanCompilation.descriptor.getPrimaryKey().getPropertyFields().iterator();
            while(iterator.hasNext())
            {
              ContainerManagedField field = (ContainerManagedField)iterator.next();
              source.append("entity.__").append(field.getName()).append(" = key.").append(field.getName()).append(";\n");
            }
          }
        }
      }
      else
      {
        source.append("entity.primaryKey = (" + descriptor.getPrimaryKeyClass().getName() + ")key;\n");
      }
      
      source.append("releaseContextInstance(context);\n" +
          "return (EJBLocalObject)entity;\n" +
          "}\n");
    }
    else
    {
      appendNewFindLazyMethod();
      appendLocalReturn();
    }
    
  }

  /**
   * Emits only the lookup statement; the caller appends the matching return and closing brace.
   */
  private void appendNewFindLazyMethod()
  {
    source.append(beanCompilation.getName()).append(" entity = (").append(beanCompilation.getName()).append(") getWrapperByPK(ThreadState.getCurrentState().transaction, keyObject);\n");
  }




  private void appendReturn()
  {
    source.append("return (AbstractEJBObject) entity;\n" +
        "}\n");
  }
  
  private void appendLocalReturn()
  {
    source.append("return (EJBLocalObject) entity;\n" +
        "}\n");
   }

  /**
   * Writes getEJBObject, which finds by the converted primary key. EJB and finder exceptions, and
   * RemoteException on the remote side, pass through; anything else becomes EJBException.
   */
  public void addGetEJBObjectMethod()
  {
    source.append(
        "public EJBObject getEJBObject(Object key) throws EJBException, FinderException").append(beanCompilation.local ? "\n" : ", RemoteException\n").append(
        "{\n" +
        "try\n" +
        "{\n" +
    
        "return (EJBObject)findByPrimaryKey(").append(ClassUtils.getConvertSource("((" + descriptor.getPrimaryKeyClassName() + ")key)", descriptor.getPrimaryKeyClass(), findByPrimaryKeyMethod.getParameterTypes()[0])).append(");\n" +
        "}\n" +
        "catch(EJBException e)\n" +
        "{\n" +
        "throw e;\n" +
        "}\n" +
        "catch(FinderException e)\n" +
        "{\n" +
        "throw e;\n" +
        "}\n" +
        ( beanCompilation.local ? "" : "catch(RemoteException e)\n" +
        "{\n" +
        "throw e;\n" +
        "}\n" ) +
        "catch(Exception e)\n" +
        "{\n" +
        "throw new EJBException").append("(\"Exception due to: \"  + e + \":\" + e.getMessage());\n").append("}\n" +
        "}\n" +
        "\n");        
  }
  
  public BeanDescriptor getDescriptor()
  {
    return beanCompilation.getDescriptor();
  }

  /**
   * Writes createInstance, which instantiates the generated CMP class. When the bean constructor
   * declares exceptions, each recorded kind gets its own catch converting to EJBException.
   */
  public void addCreateInstanceMethod()
    throws CompilationException
  {
    Class constructorExceptions[] = exceptionTypes;
    
    if(constructorExceptions.length != 0)
    {
      source.append(
          "public EntityBean createInstance()\n" +
          "{\n" +
          "try\n" +
          "{\n" +
          "return new ").append(beanCompilation.getCMPClassName()).append("();\n").append(
          "}\n");

      if(constructorHasRemoteException)
      {
        source.append(
          "catch(java.rmi.RemoteException e)\n" +
          "{\n" +
          "throw new javax.ejb.EJBException(e);\n" +
          "}\n");
      }
          
      if(constructorHasCreateException)
      {
        source.append(
          "catch(javax.ejb.CreateException e)\n" +
          "{\n" +
          "throw new javax.ejb.EJBException(e);\n" +
          "}\n");
      }
          
      // The Throwable catch is emitted last so that it cannot make the more specific catches above
      // unreachable.
      if(constructorHasOtherException)
      {
        source.append(
          "catch (Throwable e) \n" +
          "{\n" +        
          "throw new javax.ejb.EJBException (e.toString());\n" +
          "}\n");
      }
      
      source.append(
          "}\n\n");
    }
    else
    {
      source.append(
          "public EntityBean createInstance()\n" +
          "{\n" +
          "return new ").append(beanCompilation.getCMPClassName()).append("();\n").append(
          "}\n" +
          "\n");
    }          
  }

  /**
   * Writes resetState, which casts the bean to the CMP class and emits the bean compilation's
   * per-field reset statements.
   */
  public void addResetStateMethod()
  {
    source.append(
        "public void resetState(EntityBean bean)\n" +
        "{\n").append(
        beanCompilation.getCMPClassName()).append(" object = (").append(
        beanCompilation.getCMPClassName()).append(")bean;\n");

    beanCompilation.appendFieldReset(source, "object");

    source.append(
        "}\n\n");
  }

  /**
   * Hands out a unique map field name for a finder cache and records it, so compile() declares it.
   * An ID of 7 from getNextID gives "__finderCache7".
   */
  public String getFinderCacheVariable()
  {
    if (finderCacheVariables == null)
    {
      finderCacheVariables = new ArrayList();
    }

    String name = "__finderCache" + ClassCompilation.getNextID();

    finderCacheVariables.add(name);

    return name;
  }    
}
