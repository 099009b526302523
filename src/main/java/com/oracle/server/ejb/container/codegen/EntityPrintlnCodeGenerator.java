package com.oracle.server.ejb.container.codegen;

import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
* The EntityPrintlnCodeGenerator is responsible for instantiating wrapper code
* generators, initializing them, and collating their sources into a single
* layer source file.
*
* An entity always needs two wrapper classes (namely a home-wrapper and a
* bean-wrapper). setHome () indicates whether this generator produces the
* home-wrapper or the bean-wrapper class.
*
*/
public class EntityPrintlnCodeGenerator implements CodeGenerator {
   private Compilation comp;
   private ContainerEntityDescriptor ed;
   private boolean local;
   private boolean home = false;
   private boolean debug = false;
   private ByteString source;
   private String intfName;
   private Class   intfClass;
   private String baseClassName;
   /**
    * Methods already emitted, matched by name and parameter types. The list is cleared at the
    * start of each generateMethods pass, so it spans a single generateCode call.
    */
   private List alreadySeenMethods = new ArrayList();
   private CodeGenerator homeGenerator;
   private CodeGenerator beanGenerator;

   private     static final String DORBEVEL_PREFIX = "com.dorbevel.server.ejb.";

   public EntityPrintlnCodeGenerator (Compilation comp, ContainerEntityDescriptor ed, boolean local) {
      this.comp = comp;
      this.ed = ed;
      this.local = local;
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
      // Selects the interface, its class and the runtime base class from the home and local flags.
      // These must be set before generateWrapperCode, because generateMethods reflects over
      // intfClass.
      String type = (this.local ? "local" : "remote"); 

      if (this.home) {
         System.out.println ("Generating " + type + " Home wrapper for " + ed.getBeanName ());
      } else { 
         System.out.println ("Generating " + type + " Bean wrapper for " + ed.getBeanName ());
      }

      if (this.home) {
         if (this.local) {
            this.intfName = ed.getLocalHomeName ();
            this.intfClass = ed.getLocalHomeInterfaceClass ();
            this.baseClassName = EntityPrintlnCodeGenerator.DORBEVEL_PREFIX + "LocalDBEntityEJBHome";
         } else {
            this.intfName = ed.getHomeName ();
            this.intfClass = ed.getHomeInterfaceClass ();
            this.baseClassName = EntityPrintlnCodeGenerator.DORBEVEL_PREFIX + "RemoteDBEntityEJBHome";
         }
      } else {
         if (this.local) { 
            this.intfName = ed.getLocalName ();
            this.intfClass = ed.getLocalInterfaceClass ();
            this.baseClassName = EntityPrintlnCodeGenerator.DORBEVEL_PREFIX + "LocalDBEntityEJBObject";
         } else {
            this.intfName = ed.getRemoteName ();
            this.intfClass = ed.getRemoteInterfaceClass ();
            this.baseClassName = EntityPrintlnCodeGenerator.DORBEVEL_PREFIX + "RemoteDBEntityEJBObject";
         }
      }

      generateWrapperCode ();
   }

   /**
   * getName()
   *
   * The class name of what is being generated. If home == true, the class name
   * of the home-wrapper is returned else the class name of the
   * bean-wrapper is returned.
   */
   public String getName () {
      // Must give the same names as HomeGenerator.getName, since generated code from both
      // generators refers to these classes by name.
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

   private String getIntfName () {
      if (this.home) {
         if (this.local) { 
            return ed.getLocalHomeName ();
         } else {
            return ed.getHomeName ();
         }
      } else {
         if (this.local) {
            return ed.getRemoteName ();
         } else {
            return ed.getLocalName ();
         }
      }
   }

   /**
    * Returns null until generateCode has run.
    */
   public ByteString getSource () {
      if (this.debug) {
         String type = (this.local ? "local" : "remote"); 
         if (this.home) {
            System.out.println ("Source for " + type + " home wrapper\n####\n" + source + "\n#####\n");
         } else {
            System.out.println ("Source for " + type + " bean wrapper\n####\n" + source + "\n#####\n");
         }
      }
      return source;
   }

   /**
    * Empties the buffer but keeps the object, so callers must append its contents elsewhere before
    * calling this.
    */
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
      // Ignored on a home-wrapper generator. Set the home flag first, because the flag's value at
      // call time decides whether the sibling is kept.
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
   * @param beanGenerator generator that can generated the bean-wrapper source once
   *                      generateCode () has already been called in this object.
   */
   public  void setBeanGenerator (CodeGenerator beanGenerator) {
      // Ignored on a bean-wrapper generator. As with setHomeGenerator, the home flag must already
      // be set.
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

   private void generateWrapperCode () {
      // Each call starts a fresh buffer, so a repeated generateCode replaces the earlier source
      // rather than appending to it.
      source = new ByteString (4096);
      // Add imports
      addImportStatements ();

      // Define classes and interfaces implemented
      String implementsClause = " implements ";
      // Only the bean-wrapper also implements WrapperObject. For example, with an interface Foo
      // this gives " implements WrapperObject, Foo".
      if (this.home)
         implementsClause += this.intfName;
      else
         implementsClause = " implements WrapperObject, " + this.intfName;

      // Output order is class header, then per-method wrappers, then the home- or bean-specific
      // members, then the closing brace.
      source.append ("public class " + getName () + " extends " + this.baseClassName + implementsClause + " {\n");

      // Generate methods
      generateMethods ();

      // Generate the home- or bean-specific methods
      generateInterfaceMethods ();

      source.append ("\n}\n");
   }

   private void addImportStatements () {
      // Generated code uses unqualified names such as EJBObject, FinderException, RemoteException
      // and PersistenceManager, and these wildcard imports resolve them.
      source.append ("import javax.ejb.*;\n" + 
                     "import javax.transaction.*;\n" +
                     "import java.sql.*;\n" +
                     "import " + DORBEVEL_PREFIX + "*;\n" +
                     "import com.dorbevel.server.*;\n" +
                     "import java.rmi.*;\n" +
                     "import java.util.*;\n" +
                     "import java.lang.reflect.Method;\n" +
                     "import com.oracle.server.ejb.persistence.pm.PersistenceManager;\n" +
                     "import com.oracle.server.ejb.persistence.container.*;\n" +
                     "\n");
   }

   private void generateMethods () {
      // getMethods also returns public methods inherited from superinterfaces, so the standard
      // EJB(Local)Object and EJB(Local)Home methods arrive here. generateMethod filters them.
      Method[] methodDefinitions = intfClass.getMethods ();
      alreadySeenMethods.clear ();

      for (int i = 0; i < methodDefinitions.length; i++) {
         // Static methods are skipped; only instance methods get wrappers.
         Method method = methodDefinitions [i];

         // Ignore any static <clinit> methods!
         if (Modifier.isStatic (method.getModifiers ()) || method.getName ().equals ("<clinit>"))
            continue;

         // Check if you've already seen this method
         boolean alreadySeen = false;
         // Linear scan by name and parameter types, ignoring return type. A signature inherited
         // through two superinterfaces is listed twice by getMethods, and only the first one is
         // generated.
         for (int j = 0; j < alreadySeenMethods.size (); j ++) {
            Method oldMethod = (Method) alreadySeenMethods.get (j);
            if (oldMethod.getName ().equals (method.getName ())) { 
               // Check for parameters
               if (Arrays.asList (oldMethod.getParameterTypes ()).equals (
                   Arrays.asList (method.getParameterTypes ()))) {
                  // This is a method that has been seen before. Skip this
                  // method since you've already generated code for it
                  alreadySeen = true;
                  break;
               }
            }
         }
         if (alreadySeen)
            continue;

         // Recorded before generateMethod runs, so methods that generateMethod drops without
         // output still count as seen.
         alreadySeenMethods.add (method);
         generateMethod (method);
      }
   }

   private void generateMethod (Method method) {
      MethodGenerator methodGenerator = null;

      Class declaringClass = method.getDeclaringClass ();

      // Identity check on the declaring class, so this branch matches only methods declared
      // directly on EJBObject or EJBLocalObject. The Class objects are loaded on first use and
      // cached in static fields.
      if (declaringClass ==
          (this.local ?
           ((EntityPrintlnCodeGenerator.ejbLocalObjectClass != null) ? EntityPrintlnCodeGenerator.ejbLocalObjectClass :
            (EntityPrintlnCodeGenerator.ejbLocalObjectClass = EntityPrintlnCodeGenerator.loadClass("javax.ejb.EJBLocalObject"))) :
            ((EntityPrintlnCodeGenerator.ejbObjectClass != null) ? EntityPrintlnCodeGenerator.ejbObjectClass :
              (EntityPrintlnCodeGenerator.ejbObjectClass = EntityPrintlnCodeGenerator.loadClass("javax.ejb.EJBObject"))))) { 
            // Generating a method for a standard EJB(Local)Object method
            if (method.getName().equals ("remove")) {
               // Of the standard object methods, only the no-arg remove() gets a wrapper. Every
               // other one returns here with no output.
               if (method.getParameterTypes ().length != 0) {
                  return;
               }
               methodGenerator = new ObjectRemoveMethodGenerator (ed, method, this, this.local, this.home);
            } else {
              // Don't generate the method if it is not remove
              // The wrapper will delegate these methods to the Beandescriptor's wrapper 
              return;
            }
      } else {
         // Generating a method for the interface methods
         Class homeClass =  method.getDeclaringClass ();
         if (homeClass == (this.local ?
            ((EntityPrintlnCodeGenerator.ejbLocalHomeClass != null) ? EntityPrintlnCodeGenerator.ejbLocalHomeClass :
            (EntityPrintlnCodeGenerator.ejbLocalHomeClass = EntityPrintlnCodeGenerator.loadClass("javax.ejb.EJBLocalHome"))) :
            ((EntityPrintlnCodeGenerator.ejbHomeClass != null) ? EntityPrintlnCodeGenerator.ejbHomeClass :
            (EntityPrintlnCodeGenerator.ejbHomeClass = EntityPrintlnCodeGenerator.loadClass("javax.ejb.EJBHome"))))) {
            // It is one of the standard EJBHome methods; only the remove methods are generated

            Class[] parameterClasses = method.getParameterTypes ();
            // Remote remove(Handle) gets its own generator. Any other one-argument remove is
            // remove(Object primaryKey); the local home has only that form. Other standard home
            // methods produce nothing.
            if ((!this.local) && (method.getName().equals ("remove")) && (parameterClasses.length == 1) &&
                (parameterClasses[0] == ((EntityPrintlnCodeGenerator.handleClass == null) ? (EntityPrintlnCodeGenerator.handleClass = EntityPrintlnCodeGenerator.loadClass("javax.ejb.Handle")) :
                  EntityPrintlnCodeGenerator.handleClass))) { 
                  methodGenerator = new HomeRemoveHandleMethodGenerator (ed, method, this, this.local, this.home);
            } else {
               if (method.getName().equals ("remove") && parameterClasses.length == 1) { 
                  methodGenerator = new HomeRemovePrimaryKeyMethodGenerator (ed, method, this, this.local, this.home);
               } else { 
                  return;
               }
            }
         } else {
            // OK. So they're not standard methods. Fondly known as the abstract methods,
            // these can have additional semantics and would require some cuteness in
            // creation, find, etc. But first, you want to provide a basic version
            if (method.getName ().startsWith ("create") && (this.home)) {
               // Creators. The ones that should have a counterpart of ejbCreate () etc.
               // do a lookup for the ejbCreate method
               Method beanMethod = null;
               try {
                  // A home createXxx(args) must have a public ejbCreateXxx with identical
                  // parameter types on the bean class, inherited ones included. Otherwise
                  // generation fails, with a message such as "ejbCreate(int, java.lang.String)
                  // method not found in bean-class X".
                  beanMethod = ed.getBeanClass  ().getMethod (addEJBPrefix (method.getName ()), method.getParameterTypes ());
               } catch (NoSuchMethodException e) {
                  // No matching ejb method in the bean class
                  ByteString error = new ByteString (100);
                  error.append (addEJBPrefix (method.getName ()) + "(");
                  Class[] classes = method.getParameterTypes ();
                  for (int i = 0; i < classes.length; i++) {
                     if (i > 0)
                        error.append (", ");
                     error.append (ClassUtils.getSourceNotation (classes[i], 0));
                  }
                  error.append (")");
                  throw new CodeGenException (error + " method not found in bean-class " + ed.getBeanClass ().getName ());
               }

               // Unlike the other generators, this one also receives the matched bean method. The
               // local and home flags are set after construction.
               methodGenerator =  new CreateMethodGenerator (ed, method, beanMethod, this);
               methodGenerator.setLocal (local);
               methodGenerator.setHome (home);
            } else if (method.getName ().equals ("findByPrimaryKey") && (this.home)) {
               // This branch is tested before the generic "find" prefix so that findByPrimaryKey
               // is not treated as a custom finder.
               methodGenerator =  new FindByPrimaryKeyMethodGenerator (ed, method, this);
               methodGenerator.setLocal (local);
               methodGenerator.setHome (home);
            } else if (method.getName ().startsWith ("find") && (this.home)) {
               // Custom finders
               methodGenerator =  new CustomFinderMethodGenerator (ed, method, this);
               methodGenerator.setLocal (local);
               methodGenerator.setHome (home);
            } else if (this.home) {
               // Any other home method
               methodGenerator =  new HomeMethodGenerator (ed, method, this);
               methodGenerator.setLocal (local);
               methodGenerator.setHome (home);
            } else {
               // On the bean-wrapper, every non-standard method goes here, including names that
               // start with create or find.
               methodGenerator = new BeanMethodGenerator (ed, method, this);
               methodGenerator.setLocal (local);
               methodGenerator.setHome (home);
            }
         }
      }

      // The method's source is appended immediately and then reset, so it cannot be read again
      // afterwards.
      if (methodGenerator != null) { 
         methodGenerator.generateCode ();
         source.append (methodGenerator.getSource ());

         // Clean the source of the methodGenerator.
         methodGenerator.cleanSource ();
      }
   }

   private static String addEJBPrefix (String string)
   {
     // Turns "createLarge" into "ejbCreateLarge". The name must be non-empty, or charAt(0) throws.
     return "ejb"+Character.toUpperCase(string.charAt(0))+string.substring(1);
   }

   private void generateInterfaceMethods () {
      if (this.home) {
         // HomeGenerator calls getName() on this sibling, so setBeanGenerator must have been
         // called on this generator before generateCode.
         CodeGenerator homeGenerator = new HomeGenerator (ed, this, intfClass, local);
         // Set its sibling
         homeGenerator.setBeanGenerator (getBeanGenerator ());
         homeGenerator.generateCode ();
         source.append (homeGenerator.getSource ());
         // Clean the source of the generator.
         homeGenerator.cleanSource ();
      } else {
         // The bean side receives the home sibling the same way, so setHomeGenerator must come
         // first.
         CodeGenerator beanGenerator = new BeanGenerator (ed, this, intfClass, local);
         // Set its sibling
         beanGenerator.setHomeGenerator (getHomeGenerator ());
         beanGenerator.generateCode ();
         source.append (beanGenerator.getSource ());
         // Clean the source of the generator.
         beanGenerator.cleanSource ();
      }
   }

   /**
    * Converts the checked ClassNotFoundException to an Error, so the call can be used inside the
    * lazy-caching expressions above.
    */
   static Class loadClass (String className) {
      try {
         return Class.forName (className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError (e.getMessage ());
      }
   }

   static Class ejbLocalObjectClass;
   static Class ejbObjectClass;
   static Class ejbLocalHomeClass;
   static Class ejbHomeClass;
   static Class handleClass;
}
