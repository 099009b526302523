/*
 * Emits the home-specific members of an entity home-wrapper class. These are a constructor,
 * factories for bean instances, wrappers and contexts, and the getEJBObject, hashCode and equals
 * helpers. The parent generator creates it, sets the matching bean-wrapper generator, and then
 * calls generateCode and getSource. The constructor validates the bean class's no-arg constructor
 * and records which exceptions it declares, and those flags later decide how createInstance is
 * emitted. The methods that emit wrapper creation use the bean generator's class name, so
 * setBeanGenerator must supply a non-null generator before generateCode runs.
 */
package com.oracle.server.ejb.container.codegen;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
* Generates the home-specific methods of the entity home-wrapper.
*/
public class HomeGenerator implements CodeGenerator {
   private ContainerEntityDescriptor ed;
   private boolean local;
   private ByteString source;
   private boolean home = true;
   private boolean debug = true;
   private CodeGenerator container;
   private String intfName;
   private Class intfClass;
   private String baseClassName;
   private CodeGenerator homeGenerator;
   private CodeGenerator beanGenerator;

   public HomeGenerator (ContainerEntityDescriptor ed, CodeGenerator container, 
         Class intfClass, boolean local) {
      this.container = container;
      this.ed = ed;
      this.local = local;
      this.intfClass = intfClass;
      this.intfName = intfClass.getName ();

      try {
        // getEJBObject later converts its key to the first parameter type of this method.
        findByPrimaryKeyMethod = ed.getEntityBeanDescriptor().getFindByPrimaryKeyMethod(this.local);
      }
      catch (InstantiationException e)
      {
          // The InstantiationException is rethrown as a CodeGenException that keeps only its
          // message.
          throw new CodeGenException (e.getMessage());
      }

      // This must run in the constructor because appendCreateInstanceMethod reads the flags it
      // sets.
      checkConstructor ();
   }

   /** Is the code generated local? */
   public void setLocal (boolean local) {
      this.local = local;
   }

   /** Is the code generated local? */
   public boolean getLocal () {
      return this.local;
   }

   /** Is it a home-wrapper? */
   public void setHome (boolean home) {
      this.home = home;
   }

   /** Is it a home-wrapper? */
   public boolean getHome () {
      return this.home;
   }

   /** Generate the code for the wrapper */
   public void generateCode () {
      // The buffer is reused if it already exists. It is only reset by cleanSource.
      if (source == null) {
         source = new ByteString (2048);
      }

      // This fixed order becomes the order of the members in the generated source.
      appendConstructor ();
      appendCreateWrapperInstanceMethod ();
      appendMiscMissingMethods ();
      appendHashCodeMethod ();
      appendEqualsMethod ();
      appendGetEJBObjectMethod ();
      appendResetStateMethod ();
      appendCreateInstanceMethod ();

      appendPrivateMethods ();
   }

   /**
   * Get the class name that matches what getSource () generates. If getHome is true,
   * the class name of the home-wrapper is returned, else the class name of the
   * bean-wrapper is returned.
   */
   public String getName () {
      // home starts as true, so the home-wrapper class name is returned unless setHome(false) was
      // called.
      if (this.home) {
         if (this.local) { 
            return ed.getLocalHomeImplClassName ();
         } else {
            return ed.getHomeImplClassName ();
         }
      } else {
         if (this.local) {
            return ed.getLocalImplClassName ();
         } else {
            return ed.getRemoteImplClassName ();
         }
      }
   }

   public ByteString getSource () {
      return source;
   }

   public void cleanSource () {
      if (source != null) {
         source.reset ();
      }
   }

   /** 
   * Set the generator that can generate the matching code of the home-wrapper 
   * once generateCode () has already been called for this generator.
   *
   * @param homeGenerator generator that can generate the home-wrapper source once
   *                      generateCode () has already been called in this object.
   */
   public void setHomeGenerator (CodeGenerator homeGenerator) {
      if (!this.home) {
         this.homeGenerator = homeGenerator;
      }
   }

   /**
   * Get back the home-wrapper code generator. 
   */
   public CodeGenerator getHomeGenerator () {
      return homeGenerator;
   }

   /** 
   * Set the generator that can generate the matching code of the bean-wrapper 
   * once generateCode () has already been called for this generator.
   *
   * @param beanGenerator generator that can generate the bean-wrapper source once
   *                      generateCode () has already been called in this object.
   */
   public void setBeanGenerator (CodeGenerator beanGenerator) {
      // The generator is stored only while home is true. After setHome(false) it is ignored, and
      // the getBeanGenerator calls below would then get null.
      if (this.home) {
         this.beanGenerator = beanGenerator;
      }
   }

   /**
   * Get back the bean-wrapper code generator. 
   */
   public  CodeGenerator getBeanGenerator () {
      return beanGenerator;
   }

   private void appendRemoveMethod () {
      source.append (
          "\npublic void remove(Object primaryKey) throws " + (this.local ? "" : "java.rmi.RemoteException, ") + "javax.ejb.RemoveException\n" +
          "{\n" +
          "try\n" +
          "{\n" 
          );

      source.append (getBeanGenerator ().getName () + " instance = (" + getBeanGenerator ().getName () + 
                     ")this.createWrapper();\n");
      source.append ("instance.setPrimaryKey(primaryKey);\n");
      source.append ("instance.__removeReal();\n");
   }

   private void appendRemoveByHandleMethod () {
      source.append ("\n");
      source.append ("// There's an issue in the super class's remove(Handle) similar to the issue uncovered by Alex Marlow\n");
      source.append ("// We'll *temporarily* provide our own fix here. \n");
      source.append ("// NOTE! This solution does not work if the EJBObject is a remote stub (IIOP case)\n");
      source.append ("public void remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException {\n");
      source.append (ed.getRemoteImplClassName () + " _ejbObject = (" + ed.getRemoteImplClassName () + ")handle.getEJBObject();\n");
      source.append ("_ejbObject.__removeReal();\n");
      source.append ("}\n");
   }

   public void appendCreateWrapperInstanceMethod (){
      // The generated factory passes the home itself and its pm field to the bean-wrapper
      // constructor.
      source.append ("public EntityEJBObject createBeanWrapperInstance(DorbevelEntityContext ctx, boolean init)\n{\n   return new " + getBeanGenerator ().getName () + "(ctx, init, this, pm);\n}\n");
   }

   private void appendFields () {
      source.append ("private PersistenceManager  pm;\n");
   }

   private void appendMiscMissingMethods () {
      // The generated stubs always throw a RemoteException when they are called.
      source.append ("public AbstractEJBObject getWrapperByPK (ApplicationServerTransaction _tx, Object _pk) throws java.rmi.RemoteException {\n");
      // The if(true) guard keeps the following return statement reachable, so the generated code
      // compiles.
      source.append ("  if(true) throw new java.rmi.RemoteException(\"Shouldn't have been called\");\n");
      source.append ("  return null;\n");
      source.append ("}\n\n");

      source.append ("public AbstractEJBObject getLazyInstance(Object keyObject) throws java.rmi.RemoteException { \n");
      source.append ("  if(true) throw new java.rmi.RemoteException(\"Shouldn't have been called\");\n");
      source.append ("  return null;\n");
      source.append ("}\n\n");
   }


   private void appendHashCodeMethod () {

      // These are two-argument overloads, not overrides of Object.hashCode. A null argument fails
      // at runtime in the generated code.
      source.append
         ("public int hashCode(Object object)\n{\n   return object.hashCode();\n}\n");
   }


   private void appendEqualsMethod (){

      source.append
         ("public boolean equals(Object object1, Object object2)\n{\n   return object1.equals(object2);\n}\n");
   }

   public void appendGetEJBObjectMethod () {
      // The key is cast to the primary-key class and then converted by ClassUtils.getConvertSource
      // to the finder's parameter type. This assumes findByPrimaryKey takes at least one
      // parameter.
      source.append ("public EJBObject getEJBObject(Object key) throws EJBException, FinderException, RemoteException\n{\n   return (EJBObject)findByPrimaryKey(" +
                    ClassUtils.getConvertSource ("((" + ed.getPrimaryKeyClass ().getName () + ")key)", 
                          ed.getPrimaryKeyClass (),
                          findByPrimaryKeyMethod.getParameterTypes ()[0]) +
                    ");\n}\n");
   }

   public void appendResetStateMethod () {
      source.append ("public void resetState(EntityBean bean)\n{\n}\n");
   }

   public void appendCreateInstanceMethod () {
      // A plain body is emitted only when the bean's no-arg constructor declares neither checked
      // exception.
      if (!this.constructorHasRemoteException && !this.constructorHasCreateException) {
         source.append ("public EntityBean createInstance()\n{\n   return (EntityBean) new " + ed.getConcreteBeanClassName () +"();\n}\n");
      } else {
         // createInstance declares no checked exceptions, so each exception the constructor
         // declares must be caught and wrapped in an EJBException.
         source.append ("public EntityBean createInstance()\n{\ntry\n{\n   return (EntityBean) new " + ed.getConcreteBeanClassName () +"();\n}\n");
         // A catch clause is emitted only for an exception that was actually declared, because
         // catching a checked exception the try block cannot throw does not compile.
         if (this.constructorHasRemoteException) {
            source.append ("catch(java.rmi.RemoteException e)\n{\n  throw new javax.ejb.EJBException(e);\n}\n");
         }
         if (this.constructorHasCreateException) {
            source.append ("catch(javax.ejb.CreateException e)\n{\n   throw new javax.ejb.EJBException(e);\n}\n");
         }
         source.append ("}\n\n");
      }
   }

   private void appendPrivateMethods () {
      // Method to get a new wrapper instance
      source.append (
           "public " + getBeanGenerator ().getName () + " createWrapper() {\n " +
           getBeanGenerator ().getName () + " _w = new " + getBeanGenerator ().getName () + "();\n"+
           "_w.setMyHome(this);\n" + "return _w;\n" + "}\n"
         );
     
      // Context methods
      source.append ("public DorbevelEntityContext createContext() { \n  return new DorbevelEntityContext(this, createInstance()); \n}\n");
   }

   private void checkConstructor () {
      try {
         // getConstructor finds only public constructors, so a non-public no-arg constructor also
         // ends in the NoSuchMethodException branch.
         Constructor cons = ed.getBeanClass().getConstructor (ClassUtils.CLASS_NOARGS);
         int modifiers = cons.getModifiers ();
         if (!Modifier.isPublic (modifiers)) {
            throw new CodeGenException ("EJB class '" + ed.getBeanClass ().getName () + "' must have a public no-arg constructor");
         }
         if (Modifier.isFinal (modifiers)) {
            throw new CodeGenException ("EJB class '" + ed.getBeanClass ().getName () + "' cannot mark it's no-arg constructor as final");
         }
         Class[] exceptions = cons.getExceptionTypes ();
         if (exceptions != null) {
            for (int i = 0 ; i < exceptions.length ; i++) {
               // Exceptions are matched by class identity, so a subclass of RemoteException or
               // CreateException is rejected. For example, a constructor declaring throws
               // CreateException sets only constructorHasCreateException, while one declaring
               // throws Exception fails with a CodeGenException.
               if (exceptions[i] == 
                   (remoteExceptionClass == null ? (remoteExceptionClass = loadClass ("java.rmi.RemoteException")) : remoteExceptionClass)) {
                  this.constructorHasRemoteException = true;
               } else if (exceptions[i] == 
                   (createExceptionClass == null ? (createExceptionClass = loadClass ("javax.ejb.CreateException")) : createExceptionClass)) {
                  this.constructorHasCreateException = true;
               } else {
                  throw new CodeGenException ("EJB class '" + ed.getBeanClass ().getName () + "' cannot throw exception '" + exceptions[i].getName () + "' in it's no-arg constructor");
               }
            }
         }
      } catch (NoSuchMethodException e) {
         throw new CodeGenException ("EJB class '" + ed.getBeanClass ().getName () + "' must contain a public no-arg constructor");
      }
   }

   private void appendConstructor ()
   {
      // The generated no-arg constructor sets the isRemote field, which the generated class
      // inherits, from the local flag.
      source.append ("\npublic " + getName () + "() {\n");

      if (this.local) { 
         source.append ("isRemote = false;\n");
      } else {
         source.append ("isRemote = true;\n");
      }

      source.append ("}\n\n");
   }

   /**
    * Loads a class, rethrowing a missing class as NoClassDefFoundError.
    */

   static Class loadClass( String className ){
      try {
        // A missing class is rethrown as NoClassDefFoundError, which is unchecked, so the lazy
        // field initializers need no try block.
        return Class.forName( className );
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError( e.getMessage() );
      }
   }

   /**
    * These flags are set by checkConstructor and read by appendCreateInstanceMethod. Both are
    * false when the constructor declares no exceptions.
    */
   boolean constructorHasRemoteException;
   boolean constructorHasCreateException;
   /**
    * These classes are loaded on first use and cached statically for all HomeGenerator instances.
    */
   static Class remoteExceptionClass;
   static Class createExceptionClass;

   /**
    * This field is set once in the constructor from the entity bean descriptor for the current
    * local or remote mode.
    */
   Method findByPrimaryKeyMethod;
}
