/*
 * Deploys one EJB module. getPackage builds and caches the module's EJBPackage on first use.
 * getEJBClassLoader and getWrapperClassLoader add the module context and a generated wrapper-class
 * archive to one shared ContextClassLoader. bindHomes puts delayed home bindings into the
 * application naming context, and getHomeInstance creates each home on demand, caching it in the
 * instances NotifyingMap under a HomeNameId. A listener on that map registers an MBean when a home
 * is added and removes it when a home is removed; message-driven homes live in their own map and
 * are registered directly. Home creation and unbinding synchronize on the instances map.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.EJBModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.server.ejb.container.DeploymentInfo;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.management.callbackinterfaces.EJBModuleCallBackIf;
import oracle.oc4j.admin.management.mbeans.EjbBase;
import oracle.oc4j.admin.management.util.CollectionModificationEvent;
import oracle.oc4j.admin.management.util.CollectionModificationListener;
import oracle.oc4j.admin.management.util.NotifyingMap;

/**
 * Deployment of one EJB module: loads its package, binds its homes
 * and registers MBeans for the home instances it creates.
 */
public class EJBPackageDeployment implements EJBModuleCallBackIf{
  
  /**
   * Suffix for the client archive: getClientJarName appends it to the module path, and
   * getAppClientJarContext looks it up on its own in the application deployment context.
   */
  public static final String appClientJarName = "_iiopClient.jar";

  /**
   *  The application to which this deployment belongs to
   */
  private EnterpriseArchive application;
  /**
   *  The container to which instances are bound
   */
  private EJBContainer container;
  /**
   *  The deployment configuration
   */
  private EJBPackage ejbPackage;
  /**
   *  Cached runtime roles, keyed by the list of role names
   */
  private Map runtimeRoles;
  /**
   *  cached default role.
   */
  protected RuntimeSecurityRole defaultRole;
  /**
   *  map role name -> runtime security role
   */
  protected Map roleMappings;
  
  protected List friends;
  /**
   *  The parent loader of the package
   */
  private ClassLoader parent;
  /**
   *  the dynamic classloader
   */
  private ContextClassLoader ejbClassLoader;
  /**
   *  true if context has been added
   */
  private boolean contextAdded;
  /**
   *  The class loader for the wrapper classes,
   */
  private ClassLoader wrapperClassLoader;
  /**
   *  The source class context
   */
  private Context context;
  /**
   *  The deployment context where to store normal generated classes
   */
  private Context deploymentContext;
  /**
   *  The archive context holding the generated wrapper classes
   */
  private Context wrapperClassContext;
  /**
   *  The already installed instances
   */
  private Map instances = new NotifyingMap();
  
  /**
   * May be null; getPackage and getOrCreatePackage check it before naming the package or reading
   * isRemote.
   */
  protected EJBModule module;
  
  /**
   * Decides what getPackage does when package initialization throws. When false the error is only
   * logged; when true it is rethrown unless readPreviousDeploymentDescriptor returns true.
   */
  private boolean hasToExist;
  
  /**
   * A Map, mapping from names to deployed message driven beans.
   */
  private Map messageDrivenHomes;

  /**
   * Names set through setJEMDeploymentNames; unbindHomes removes them from the application context
   * when it destroys the jemBridgeBean message-driven home.
   */
  private Collection jemNames;


  /**
   * Key of the instances map, so a bean's local and remote homes are cached as separate entries.
   * hashCode uses only the name, which stays consistent with equals because equal keys always have
   * equal names.
   */
  public class HomeNameId{
     String ejbName;
     boolean local;
     
     public HomeNameId(String _ejbName, boolean _local){
       ejbName=_ejbName;
       local=_local;
     }

     public int hashCode(){
       return ejbName.hashCode();
     }
     /**
      * A null or non-HomeNameId argument makes the cast or the field access throw; the catch turns
      * that into false.
      */
     public boolean equals(Object other){
       try{
         HomeNameId otherId=(HomeNameId) other;
         return ejbName.equals(otherId.ejbName) && local==otherId.local;
       } catch (Exception e) {
         return false;
       }
     }
  }

  /**
   * The listener is added before anything else so every later put or remove on instances registers
   * or unregisters an MBean. The field initializer has already run, so the map exists and the cast
   * holds.
   */
  public EJBPackageDeployment(
    EnterpriseArchive application,
    EJBContainer container,
    Context context,
    EJBModule module,
    ClassLoader parent,
    List friends,
    boolean hasToExist, ContextClassLoader ejbClassLoader) {

    ((NotifyingMap)instances).addCollectionModificationListener(new EjbInstancesCollectionModificationListener());
    if(this.friends != null)
      throw new InternalError("Friends werent null");

    this.application = application;
    this.ejbClassLoader = ejbClassLoader;
    this.container = container;
    this.context = context;
    this.module = module;
    this.parent = parent;
    this.friends = friends;
    this.hasToExist = hasToExist;
  }
  
  /**
   *  Returns the module which has been deployed
   *
   */
  public EJBModule getModule(){
    return module;
  }
  /**
   *  Determine the class loader for all classes in here.
   */
  public ClassLoader getEJBClassLoader(){
    // Requires a source context. The contextAdded flag means the context is added to the shared
    // loader only once, however often this is called.
    if(context == null)
      throw new InternalError("Context was null");

    if(!contextAdded){
      ejbClassLoader.addContext(context, context,null);
      contextAdded = true;
    }
    return ejbClassLoader;
  }
  /**
   *  Create a new wrapper class loader
   */
  public void resetClassLoaders(){
    // Only drops the reference. The next getWrapperClassLoader call adds the wrapper context to
    // the same ejbClassLoader again; it does not build a new loader.
    wrapperClassLoader = null;
  }
  /**
   *  Get the compiler archive context name
   */
  private String getDeploymentCacheName(){
    // Compares by identity: if setDeploymentContext was given the very same object as the source
    // context, the cache is "orion-deployment.cache"; otherwise it is "deployment.cache".
    return context == deploymentContext ? "orion-deployment.cache" : "deployment.cache";
  }
  /**
   *  Gets the wrapperClassContext attribute of the EJBPackageDeployment
   *  object
   */
  public Context getWrapperClassContext()
      throws InstantiationException{
    // Built once and then cached. A missing entry, or one that is not a byte array, is replaced by
    // an empty array bound under the cache name, so the archive always has a backing entry in the
    // deployment context.
    if(wrapperClassContext == null){
      Context deploymentContext = getDeploymentContext();

      try{
        byte[] data;

        try{
          data = (byte[]) deploymentContext.lookup(getDeploymentCacheName());
        } catch (NameNotFoundException e) {
          data = new byte[0];
          deploymentContext.bind(getDeploymentCacheName(), data);
        } catch (ClassCastException e) {
          data = new byte[0];
          deploymentContext.bind(getDeploymentCacheName(), data);
        }

        // Wraps the whole array, from offset 0 to data.length; an empty array gives an empty
        // archive.
        wrapperClassContext = new MemoryArchiveContext(deploymentContext, getDeploymentCacheName(), data, 0, data.length, false);
        return wrapperClassContext;
      } catch (NamingException e) {
        throw new InstantiationException("Unable to read deployment directory: "+e.getMessage());
      } catch (IOException e) {
        throw new InstantiationException("Unable to read deployment directory: "+e.getMessage());
      }
    }
    else
      return wrapperClassContext;
  }
  /**
   *  Gets the ejbWrapperClassLoader attribute of the EJBPackageDeployment
   *  object
   */
  public ClassLoader getWrapperClassLoader()
      throws InstantiationException{
    // Returns the same loader object as getEJBClassLoader, with the wrapper archive added as well.
    // Calling getEJBClassLoader first makes sure the module context is added before the wrapper
    // context.
    if(wrapperClassLoader == null){
      ContextClassLoader loader = (ContextClassLoader) getEJBClassLoader();
      Context ctx = getWrapperClassContext();

      // now this context is loaded;
      loader.addContext(ctx, ctx, null);
      
      wrapperClassLoader = loader;
    }
    
    return wrapperClassLoader;
  }
  /**
   *  Bind all homes in this context using binding Path
   */
  public void bindHomes(EJBContainer container)
      throws InstantiationException{
    if(ApplicationServer.DEBUG)
      System.out.println ("" + this + ".bindHomes(" + container + "): begin");

    // Runs while holding the instances lock, so it cannot overlap home creation or unbinding.
    // Descriptors are handled in the order getBeans returns them.
    synchronized(instances){
      ApplicationContext context = container.getApplication().getContext();
      Iterator iterator = getPackage().getBeans().iterator();

      while(iterator.hasNext()){
        BeanDescriptor descriptor = (BeanDescriptor) iterator.next();

        if(descriptor instanceof ExposableBeanDescriptor){
          ExposableBeanDescriptor exposable = (ExposableBeanDescriptor) descriptor;

          if(exposable.getRemoteName() != null)
            try{
              // The binding defers creation of the home. The home is created only when the binding
              // is resolved, or below for entity beans.
              DelayedHomeBinding binding = new DelayedHomeBinding(container, this, exposable.getName(), exposable.getLocation(), null, null, false);

              if(this.container.getApplication().getServer().getVerbosityLevel() >= 7){
                System.out.println("Binding EJB " + exposable.getDisplayName() + " to " + exposable.getLocation() + "...");
              }

              // Each remote-exposed bean is bound under two names. For example, package
              // "orders.jar" with location "ejb/Order" gives "orders.jar_ejb/Order" and
              // "ejb/Order". rebind replaces an earlier binding under the same name.
              String mangledLocation = getPackage().getName() + '_' + exposable.getLocation();  
              context.rebind(mangledLocation, binding, 4);
              context.rebind(exposable.getLocation(), binding, 4);
              // Rebound once per exposed bean with the same application-wide values, so the last
              // rebind simply rewrites identical entries.
              context.rebind("2pc_classname", ((EnterpriseArchive) this.container.getApplication().getConfig()).getCommitClass());
              context.rebind("2pc_properties", ((EnterpriseArchive) this.container.getApplication().getConfig()).getProperties()); 

              // Each context binding is a map used as the InitialContext environment. Its
              // "<object-name>" entry is removed first, so it is not passed on as an environment
              // property; it names the binding, and the bean location is used when it is absent.
              if(!exposable.getContextBindings().isEmpty()){
                Iterator bindings = exposable.getContextBindings().iterator();

                while(bindings.hasNext()){
                  try{
                    // Create parameters
                    Hashtable values = new Hashtable((Map) bindings.next());
                    String bindingName = (String) values.remove("<object-name>");

                    // Create context
                    Context customContext = new InitialContext(values);

                    // getInstance on the binding yields the home object that is placed in the
                    // custom context.
                    customContext.rebind(bindingName == null ? exposable.getLocation() : bindingName, (AbstractEJBHome) binding.getInstance());
                  } catch (NamingException e) {
                    throw new InstantiationException("Error binding EJBHome to custom <context-binding>: " + e);
                  }
                }
              }

              // Only beans with a remote name reach this point, so beans that are local-only are
              // not queued for container initialization.
              container.initializationQueue.add(descriptor);
            } catch (NameAlreadyBoundException e) {
              throw new InstantiationException("Illegal/occupied name for " + descriptor.getName() + ": " + e.getMessage());
            } catch (NamingException e) {
              throw new InstantiationException("Error binding home for " + descriptor.getName() + " to context: " + e.getMessage());
            }
          // An entity bean's home is made now, so its managed object is there from the deployment on.
          if(exposable instanceof EntityBeanDescriptor)
            getHomeInstance(container, exposable.getName(), exposable.getRemoteName() == null);
        }
        else if (descriptor instanceof MessageDrivenBeanDescriptor){
          // Created lazily, so getMessageDrivenHome and the other readers must handle a null map
          // before the first bindHomes.
          if ( messageDrivenHomes==null )
            messageDrivenHomes = new HashMap();
          if ( ApplicationServer.DEBUG ) System.out.println( "  descriptor instanceof MessageDrivenBeanDescriptor" );
          // A home is created once per name. For a bean named jemBridgeBean (any case), it is
          // created only when purgeJEMMDB(false) returns false; the final purgeJEMMDB(true) after
          // the loop runs regardless.
          if ( !messageDrivenHomes.containsKey( descriptor.getName() )
               // the JEM MDB is only created here when it is not being purged
               && (!descriptor.getName().equalsIgnoreCase("jemBridgeBean") 
                   ||   (descriptor.getName().equalsIgnoreCase("jemBridgeBean")
                         && ejbPackage.purgeJEMMDB(false)==false))){
            MessageDrivenHome home = new MessageDrivenHome
                             ( this.container, ejbPackage, ( MessageDrivenBeanDescriptor ) descriptor );
            messageDrivenHomes.put( descriptor.getName(), home );
            // Registered by hand because this plain HashMap has no listener, unlike instances.
            addEjbMBean( home, descriptor.getName() );
            // Unlike the case-insensitive test above, this exact-case check decides whether
            // bindJEM and postInitializeJEMServer run.
            if (descriptor.getName().equals("jemBridgeBean")) {
              if ( ApplicationServer.DEBUG )
                System.out.println(""+ this + ".bindHomes: JEMMDB");
              ejbPackage.bindJEM(home.getJEMServerExtension());
              if (ejbPackage.jemTobeDeployed()) {
                if ( ApplicationServer.DEBUG )
                  System.out.println(""+ this + ".bindHomes: calling postInitializeJEMServer()");
                home.postInitializeJEMServer();
              }
            }
          }
        }
      } // end of while


      // JEMMDB is to be purged.
      ejbPackage.purgeJEMMDB(true);
      
      //bind any new homes
      bindAnyNewHomes(container);

    } // end of synchronized
    
    if(ApplicationServer.DEBUG)
      System.out.println ("" + this + ".bindHomes(" + container + "): end");
  }
  /**
   *  Unbind all homes in this context
   */
  public void unbindHomes(EJBContainer container){
    if(ApplicationServer.DEBUG)
      System.out.println ("" + this + ".unbindHomes(): begin");

    // Holds the same lock as bindHomes and getHomeInstance. Cached homes stay in the instances
    // map; only their naming bindings are removed.
    synchronized(instances){
      Context context = container.getApplication().getContext();
      Iterator iterator = instances.values().iterator();

      while(iterator.hasNext()){
        AbstractEJBHome home = (AbstractEJBHome) iterator.next();

        if(home instanceof StatefulSessionEJBHome)
          try{
            // Stateful homes write their sessions to the file set at creation. An IOException is
            // logged and unbinding goes on.
            container.storeSessions(((StatefulSessionEJBHome) home).storeFile, (StatefulSessionEJBHome) home);
          } catch (IOException e) {
            container.getApplication().log("Error persisting sessions", e);
          }

        try{
          if(ApplicationServer.DEBUG)
            System.out.println("Unbinding " + home.bindingPath);

          // A null bindingPath leaves the naming context untouched for that home. NamingExceptions
          // are ignored, so one failed unbind does not stop the rest.
          if(home.bindingPath != null)
            if(context instanceof ApplicationContext)
              ((ApplicationContext) context).destroy(home.bindingPath);
            else
              context.unbind(home.bindingPath);
        } catch (NamingException e) {}

      }
    // destroy the message driven homes, unbinding the JEM deployment names with the JEM MDB
     if (messageDrivenHomes != null) {
         // Each message-driven home is destroyed, its MBean removed, and then it is taken out
         // through the iterator itself, which lets the map shrink during the loop without a
         // concurrent-modification error.
         iterator = messageDrivenHomes.entrySet().iterator();
         while ( iterator.hasNext() ) {
             Map.Entry entry = (Map.Entry) iterator.next();
             MessageDrivenHome home = (MessageDrivenHome) entry.getValue();
             
             if ((home.getMessageDrivenBeanDescriptor().getName()).equals("jemBridgeBean") 
                 && jemNames!=null) {
               ContextUtils.unbind(context, jemNames);
             }
             home.destroy();
             removeEjbMBean( home, (String) entry.getKey() );
             iterator.remove();
         }
     }
    }

    if(ApplicationServer.DEBUG)
      System.out.println("" +  this+ ".unbindHomes(): end");
  }
  /**
   *  Returns the home instances created so far
   */
  public Collection getDeployedHomes(){
    return instances.values();
  }
  /**
   *  Checks whether the current caller is in the given role
   */
  public boolean isCallerInRole(String roleName, AddressContainer addressContainer){
    // Unknown role names throw IllegalArgumentException, including every name when
    // setRuntimeSecurityRoles left roleMappings null. A missing user gives false, and the
    // no-permissions user throws IllegalStateException. Otherwise the role decides, given the user
    // and the caller's address.
    RuntimeSecurityRole role = roleMappings == null ? null : (RuntimeSecurityRole) roleMappings.get(roleName);
    
    if(role == null)
      throw new IllegalArgumentException("No such role: " + roleName);
    
    User user = ThreadState.getCurrentState().getUser();
    
    if(user == null)
      return false;
    
    if(user == ApplicationServer.NO_PERMISSIONS_USER)
      throw new IllegalStateException("Not allowed to call isCallerInRole(...) from within setEntityContext/setSessionContext methods, see the EJB 2.0 specification chapter 10.5.4");
    
    return role.impliesUser(user, addressContainer);
  }
  /**
   *  Maps each security role of the package to a runtime security role
   */
  public void setRuntimeSecurityRoles(EJBContainer container)
      throws InstantiationException, IOException{
    // An empty role list clears roleMappings. A role of the same name at application level
    // replaces the package role, and each name maps to the container's runtime role for a
    // one-element set.
    List roles = getPackage().getSecurityRoles();

    if(roles.isEmpty()){
      roleMappings = null;
      return;
    }

    roleMappings = new HashMap();

    for(int i = 0; i < roles.size(); i++){
      SecurityRole role = (SecurityRole) roles.get(i);

      if(application != null)
        if(application.getSecurityRole(role.getName()) != null)
          role = application.getSecurityRole(role.getName());

      Set roleSet = new HashSet();
      roleSet.add(role);
      roleMappings.put(role.getName(), container.getRuntimeSecurityRole(roleSet));
    }

  }
  
  /**
   * Synchronized like getPackage, so the package is not dropped while it is being built. The next
   * getPackage call reads and initializes it again.
   */
  public synchronized void flushCache(){
    if(wrapperClassLoader instanceof ContextClassLoader)
      ((ContextClassLoader) wrapperClassLoader).flushCache();

    ejbPackage = null;
  }
  
  /**
   * Clears the caches read by getRuntimeRole; roleMappings is not affected.
   */
  public void flushCachedInfo(){
    defaultRole = null;
    runtimeRoles = null;
  }
  /**
   *  Returns the container for the package
   *
   *
   * @return    The container value
   */
  public EJBContainer getContainer(){
    return container;
  }
  /**
   *  Gets the runtimeRole attribute of the EJBPackageDeployment object
   */
  public RuntimeSecurityRole getRuntimeRole(String names[])
      throws RemoteException{
    // A single "<<default>>" name returns one cached role built from the package's default
    // security role.
    if(names.length == 1 && names[0].equals("<<default>>")){
      if(defaultRole == null){
        Set roles = new HashSet();

        try{
          roles.add(getPackage().getDefaultSecurityRole());
        } catch (InstantiationException e) {
          throw new OrionRemoteException(e.getMessage());
        }

        defaultRole = new RuntimeSecurityRole(container.getApplication().getUserManager(), roles);
      }

      return defaultRole;
    }
    else{
      if(runtimeRoles == null)
        runtimeRoles = new HashMap();

      // Cache key is the list of names, so the same names in the same order hit the cache, while
      // ["a","b"] and ["b","a"] get separate entries. An empty array takes this path too and
      // yields a role over an empty set.
      RuntimeSecurityRole role = (RuntimeSecurityRole) runtimeRoles.get(Arrays.asList(names));

      if(role != null)
        return role;

      Set securityRoles = new HashSet();

      for(int i = 0; i < names.length; i++)
        try{
          SecurityRole securityRole = getPackage().getSecurityRole(names[i]);

          // An unknown name throws before anything is cached, so a later call with the same names
          // tries again.
          if(securityRole == null)
            throw new OrionRemoteException("No such role: " + names[i]);

          securityRoles.add(securityRole);
        } catch (InstantiationException e) {
          throw new OrionRemoteException(e.getMessage());
        }

      role = new RuntimeSecurityRole(container.getApplication().getUserManager(), securityRoles);
      runtimeRoles.put(Arrays.asList(names), role);
      return role;
    }
  }
  /**
   *  Returns the context where classes/serialized beans can be found.
   *
   *
   * @return    The context value
   */
  public Context getContext(){
    return context;
  }
  /**
   *  Returns the context where the ejb wrapper classes are saved.
   */
  public Context getDeploymentContext()
      throws InstantiationException{
    // Prefers the context set by getPackage or setDeploymentContext. The fallback calls
    // getPackage, which may trigger full package initialization.
    if(deploymentContext != null)
      return deploymentContext;
    else
      return getPackage().getDeploymentContext();
  }
  /**
   *  Creates a new package if the context has no META-INF/ejb-jar.xml,
   *  otherwise returns the package, initializing it if needed.
   */
  public EJBPackage getOrCreatePackage()
   throws InstantiationException{    
        if(ApplicationServer.DEBUG)
                System.out.println("EJBPackageDeployment.getOrCreatePackage(): begin");
          
    // If the context has an ejb-jar.xml, or there is no context, this falls through to getPackage.
    // Only a missing descriptor creates a new uninitialized package, which replaces any cached
    // one.
    if(this.context!=null){
                try {
                        this.context.lookup("META-INF/ejb-jar.xml");
                } catch (NameNotFoundException e) {
              ejbPackage = new EJBPackage(container, context, null, parent, this, 
                                          module==null?false:module.isRemote());
                          
                           if(module!=null){
                                   // Keeps the last path segment for either separator. For
                                   // example, "/apps/shop/orders.jar" becomes "orders.jar".
                                   String path     = module.getPath();
                                   if (path.indexOf(java.io.File.separatorChar) >=0)
                                       path = path.substring(path.lastIndexOf(java.io.File.separatorChar) + 1);
                                   if (path.indexOf('/') >=0)
                                       path = path.substring(path.lastIndexOf('/') + 1);
                              ejbPackage.setName(path);
                           }
                          
                          if(ApplicationServer.DEBUG)
                                System.out.println("EJBPackageDeployment.getOrCreatePackage(): created a new EJBPackage:  end");   
                          return ejbPackage;              
                } catch (NamingException e) {
                        throw new InstantiationException("IO error: "+e.getMessage());
                }
    }
          
    if(ApplicationServer.DEBUG)
                System.out.println("EJBPackageDeployment.getOrCreatePackage(): get existing EJBPackage:  end");   
    return getPackage();
  }

  /**
   *  Returns the deplyoment discriptor for the package. If the package is not
   *  set yet, it will initialize it
   *
   *
   * @return    The package
   */
  public synchronized EJBPackage getPackage()
      throws InstantiationException{
        if(ApplicationServer.DEBUG)
                System.out.println("EJBPackageDeployment.getPackage(): begin");

    // Built once under the object lock; a parent loader is required. Here the package name is the
    // full module path, unlike getOrCreatePackage.
    if(ejbPackage == null){
      if(parent == null)
        throw new InternalError("Loader was null");
      
      ejbPackage = new EJBPackage(container, context, null, parent, this, 
                                  module==null?false:module.isRemote());

      if(module!=null)
              ejbPackage.setName(module.getPath());

      if(application != null)
        if(application.isSeparateDeploymentContext()){
          // Reduces the module path to its last segment for the deployment subcontext name. For
          // example, "apps/orders.jar/" loses the trailing slash and becomes "orders.jar".
          String path = module.getPath();

          if(path.endsWith("/") || path.endsWith(java.io.File.separator))
            path = path.substring(0, path.length() - 1);

          if(path.indexOf('/') > 0)
            path = path.substring(path.lastIndexOf('/') + 1);

          if(path.indexOf(java.io.File.separatorChar) > 0)
            path = path.substring(path.lastIndexOf(java.io.File.separatorChar) + 1);

          try{
            // An existing subcontext is reused and otherwise created. If the name holds something
            // other than a Context, the cast fails and deployment stops with an
            // InstantiationException.
            deploymentContext = (Context) application.getDeploymentContext().lookup(path);
          } catch (NamingException e) {
            try{
              deploymentContext = application.getDeploymentContext().createSubcontext(path);
            } catch (NamingException ne) {
              throw new InstantiationException("Error creating deployment directory: " + ne.getMessage());
            }
          } catch (ClassCastException e) {
            throw new InstantiationException("Error creating deployment directory, " + path + " was not a directory");
          }
        }

      // The field also stays set on this object, so getDeploymentContext and
      // getDeploymentCacheName see the separate context.
      if(deploymentContext != null)
        ejbPackage.setDeploymentContext(deploymentContext);

      String deploymentFound = null;

      try{
        ejbPackage.init();
        ejbPackage.initialize(container, null);
        
        // Extra data stored under the package name is taken as a String and passed to
        // initDeployment as bytes in the platform default charset; without it the package reads
        // its deployment on its own.
        Object deplData = application.getExtraParam(ejbPackage.getName());

        if (deplData==null)
          deploymentFound = ejbPackage.initDeployment();
        else
          deploymentFound = ejbPackage.initDeployment(((String)deplData).getBytes());
      } catch (InstantiationException e) {
              if(ApplicationServer.DEBUG)
                System.out.println("  got InstantiationException--And hasToExist = " + hasToExist);
            // The ejbPackage field is already assigned at this point, so even when the exception
            // is rethrown, later getPackage calls return the partly initialized package without
            // retrying.
            if(!hasToExist || ejbPackage.readPreviousDeploymentDescriptor()){
                    String message="Error in application " + container.getApplication().getName() + ": InstantiationException: ";
                    container.getApplication().log(message,e);
          }
                else
                        throw e;
                        
      } finally{

      if(ApplicationServer.DEBUG)
              System.out.println("  deploymentFound = " + deploymentFound);

              if(ApplicationServer.DEBUG)
                System.out.println("EJBPackageDeployment.getPackage(): end");
      }
    }

    return ejbPackage;
  }
  /**
   *  Returns a delayed binding to the home of the named bean
   */
  public DelayedHomeBinding getHomeReference(EJBContainer container, String ejbName, boolean local)
    throws InstantiationException{
    
    // Never creates a home. An exposable bean gives its own name and location, and an entity
    // descriptor of the package gives the values of its bean. Anything else, message-driven beans
    // included, gets the given name with no location.
    synchronized (instances){
      BeanDescriptor bean = getPackage().getBean(ejbName);
      
      if((bean != null) && (bean instanceof ExposableBeanDescriptor)) 
        return new DelayedHomeBinding(container, this, 
                                      ((ExposableBeanDescriptor) bean).getName(), 
                                      ((ExposableBeanDescriptor) bean).getLocation(),
                                      null, 
                                        container.getApplication().getContext(),
                                        local);
      else if(bean == null){
        ContainerEntityDescriptor ced = getPackage().getEntityDescriptor(ejbName);
        
        if(ced != null){
          ExposableBeanDescriptor desc = ced.getEntityBeanDescriptor();
          
          return new DelayedHomeBinding(container, this, desc.getName(), desc.getLocation(), null, container.getApplication().getContext(), local);
        }
      }

      return new DelayedHomeBinding(container, this, ejbName, null, null, container.getApplication().getContext(), local);
    }
  }
  /**
   *  Returns the home of the bean, looked up by name or by location.
   *  If a remote home is asked for and a local home was found, its
   *  remote home is returned instead.
   */
  public AbstractEJBHome getHomeInstance(EJBContainer container, String ejbName, boolean local, boolean location)
    throws InstantiationException{
    // The location flag decides whether ejbName is a bean name or a location. If a remote home is
    // asked for but a local home class comes back, reflection calls its __getRemoteHome; a home
    // without that method means the bean has no remote interface.
    AbstractEJBHome home = location ? getHomeInstanceByLocation(container, ejbName,local)
                     : getHomeInstance(container, ejbName,local);
                    
    if (
        !local && (home instanceof LocalEntityEJBHome ||
                               home instanceof LocalDBEntityEJBHome ||
                               home instanceof LocalStatefulSessionEJBHome ||
                               home instanceof LocalStatelessSessionEJBHome)
                
    ){
        try {
           java.lang.reflect.Method method = home.getClass().getMethod("__getRemoteHome");
           home = (AbstractEJBHome)method.invoke(home);
        } catch (NoSuchMethodException e) {
            throw new InvalidEJBAssemblyException("'" + ejbName + "' does not have a remote interface", null);            
        } catch (IllegalAccessException e) {
            throw new InternalError("Unable to access remoe home creator");
        } catch (InvocationTargetException e) {
            throw new InternalError("Unable to access remoe home creator: " + e.getTargetException());
        } 
    }
    
    return home;
  }
  
  /**
   *  Returns the home of the bean at the given location
   */
  public AbstractEJBHome getHomeInstanceByLocation(EJBContainer container, String ejbLocation, boolean local)
    throws InstantiationException{
    
    // Resolves the location to a bean and then asks for the home by the bean's name, so both
    // lookups share one cache entry.
    BeanDescriptor bean = getPackage().getBeanByLocation(ejbLocation);
    
    if(bean == null)
      throw new InstantiationException("No EJB found at location: '" + ejbLocation + "'");
    
    return getHomeInstance(container, bean.getName(),local);
  }

  /**
   *  Returns the home of the named bean, creating and caching it on first use
   */
  public AbstractEJBHome getHomeInstance(EJBContainer container, String ejbName, boolean local)
      throws InstantiationException{
    // Cache lookup and creation happen under one lock, so two callers cannot create two homes for
    // the same name and kind.
    synchronized (instances){
      AbstractEJBHome home = (AbstractEJBHome) instances.get(new HomeNameId(ejbName, local));

      if(home != null)
        return home;

      ExposableBeanDescriptor bean;
      ContainerEntityDescriptor theOtherBean = null;
      
      try{
        // message driven beans are not exposable and fail this cast
        bean = (ExposableBeanDescriptor) getPackage().getBean(ejbName);

        // Names that the package does not list as beans may still be entity descriptors of the
        // package; the home is built from that descriptor instead.
        if(bean == null){
          theOtherBean = getPackage().getEntityDescriptor(ejbName);

          if(theOtherBean == null)
            throw new InstantiationException("No such EJB: '" + ejbName + "'");
        }

      } catch (ClassCastException e) {
        throw new InvalidEJBAssemblyException("MessageDrivenBeans do not have exposable homes", null);
      }

      if(bean != null){
        // Fetching the wrapper loader may create the wrapper archive on first use.
        home = bean.createHomeInstance(container, getWrapperClassLoader(), local);
	// Set when the bean also has a home of the other kind: a local home checks for a remote home
	// wrapper, and a remote home checks for a local one.
	if (local)
	  home.supportBoth_L_R = bean.getHomeWrapperClassName()!=null;
	else
	  home.supportBoth_L_R = bean.getLocalHomeWrapperClassName()!=null;
      }
      else
        home = theOtherBean.createHomeInstance(local);

      List mailSessions = null;
      
      // Mail sessions stay null when the application or its configuration is missing.
      if (this.container.getApplication()!=null && this.container.getApplication().getConfig()!=null )
            mailSessions = this.container.getApplication().getConfig().getAllMailSessions();

      if(home.getBeanDescriptor() instanceof ExposableBeanDescriptor){
        ExposableBeanDescriptor aDescriptor = (ExposableBeanDescriptor) home.getBeanDescriptor();
        // The home's naming context is built from the descriptor's environment entries, resource
        // references, resource environment references and EJB references, with the application
        // context underneath.
        home.setContext(
                ApplicationClientContext.createContext(
                        aDescriptor.getDisplayName(), 
                        new ApplicationResourceFinder(getContainer().getApplication()), 
                        getContainer().getApplication().getContext(),
                        aDescriptor.getEnvironmentEntries(), 
                        aDescriptor.getResourceReferences(),
                        aDescriptor.getResourceEnvironmentReferences(),
                        aDescriptor.getEJBReferences(),
		        mailSessions
			)
        );
            }
      else{
        home.setContext(
                ApplicationClientContext.createContext(
                        home.getBeanDescriptor().getDisplayName(), 
                        new ApplicationResourceFinder(getContainer().getApplication()), 
                        getContainer().getApplication().getContext(),
                        home.getBeanDescriptor().getEnvironmentEntries(), 
                        home.getBeanDescriptor().getResourceReferences(),
                        home.getBeanDescriptor().getResourceEnvironmentReferences(),
                        home.getBeanDescriptor().getEJBReferences(),
		        mailSessions
			)
        );
            }

      (home).isRemote = !local;
      // Stateful homes get their persistence file and replication type and create no instances
      // here. Stateless and entity homes create their minimum instances now, and any Throwable
      // aborts creation before the home is cached.
      if (home instanceof StatefulSessionEJBHome) {
         ((StatefulSessionEJBHome) home).storeFile = ((SessionBeanDescriptor) bean).getPerstistenceFilename();
         ((StatefulSessionEJBHome) home).replicationType = ((SessionBeanDescriptor) bean).getReplicationType();
      } else {
      	// Explicitly create the instances        
      	try {
         	if(home instanceof StatelessSessionEJBHome) {
            	((StatelessSessionEJBHome)home).createMinInstances();
         	} else if (home instanceof EntityEJBHome){
            	((EntityEJBHome)home).createMinInstances();
         	}
      	} catch (Throwable t) {
            throw new InstantiationException("Error creating home instance: " + t.getClass().getName() + " (" + t.getMessage() + ")");
      	}
      }
      // The put fires the map listener's notifyAdd, which registers the home's MBean.
      instances.put(new HomeNameId(ejbName, local), home);
      return home;
    }
  }

  /**
   * Passing the same object as the source context makes the wrapper cache name
   * "orion-deployment.cache".
   */
  public void setDeploymentContext(Context context){
    this.deploymentContext = context;
  }
  /**
   *  Returns a string representation of the object.
   *
   * @return    A string representation of the object.
   */
  public String toString(){
    // Reads the field directly, so it shows null before getPackage or after flushCache, and it
    // never triggers initialization.
    return "EJB-deployment " + ejbPackage ;
  }
  /**
 * Returns the MessageDrivenHome with the given name.
 * Returns null if it does not exist.
 * @param name
 * @return MessageDrivenHome
 */
public MessageDrivenHome getMessageDrivenHome(String name)
{
  // Null both before bindHomes creates the map and for names without a deployed message-driven
  // home.
  if ( messageDrivenHomes==null )
    return null;
  return ( MessageDrivenHome ) messageDrivenHomes.get( name );
}

/**
 * This method removes all deployed message driven homes'caches that have timed out.
 */
public void timeoutMessageDrivenCaches()
{
  // It's possible for there to be no map yet.
  if ( messageDrivenHomes==null || messageDrivenHomes.isEmpty() )
    return;

  // Asks every deployed message-driven home to remove its unused cache.
  Iterator iterator = messageDrivenHomes.values().iterator();
  while ( iterator.hasNext() ) {
    ( ( MessageDrivenHome ) iterator.next() ).removeUnusedCache();
  }
}

  /**
   * @return is there a deployed JEMMDB?
   */
   public boolean hasDeployedJEMMDB (){
     // Matches the bean name case-insensitively, like the creation check in bindHomes.
     if (messageDrivenHomes!=null 
          && !messageDrivenHomes.isEmpty()) {
       Iterator iterator = messageDrivenHomes.values().iterator();
       while (iterator.hasNext()) {
         MessageDrivenHome mdbhome = (MessageDrivenHome) iterator.next();
         MessageDrivenBeanDescriptor descriptor = mdbhome.getMessageDrivenBeanDescriptor();
         if ( (descriptor.getName()).equalsIgnoreCase("jemBridgeBean")) {
           if ( ApplicationServer.DEBUG )
             System.out.println("EJBPackageDeployment: hasDeployedJEMMDB: true");
           return true;
           
         }
       }
     }
     if ( ApplicationServer.DEBUG )
       System.out.println("EJBPackageDeployment: hasDeployedJEMMDB: false");
     return false;
   }
   
   public void setJEMDeploymentNames(Collection jemName) {
   		jemNames = jemName;
   }
   
  /**
   *  Gets the clientJarContext attribute of the EJBPackageDeployment
   *  object
   */
  public MemoryArchiveContext getClientJarContext()
      throws InstantiationException {
    // Follows the same pattern as getWrapperClassContext, but the name is the module path plus the
    // suffix, such as "orders.jar" giving "orders.jar_iiopClient.jar"; the result is cached in
    // clientJarContext.
    if(clientJarContext != null)
      return clientJarContext;
    else {
      Context deploymentContext = getDeploymentContext();
  
      try{
        byte[] data;

        try{
          data = (byte[]) deploymentContext.lookup(getClientJarName());
        } catch (NameNotFoundException e) {
          data = new byte[0];
          deploymentContext.bind(getClientJarName(), data);
        } catch (ClassCastException e) {
          data = new byte[0];
          deploymentContext.bind(getClientJarName(), data);
        }

        clientJarContext = new MemoryArchiveContext(deploymentContext, getClientJarName(), data, 0, data.length, false);
        return clientJarContext;
      } catch (NamingException e) {
        throw new InstantiationException("Unable to read deployment directory: "+e.getMessage());
      } catch (IOException e) {
        throw new InstantiationException("Unable to read deployment directory: "+e.getMessage());
      }
    }
  }

  private String getClientJarName(){
    return module.getPath() + appClientJarName;
  }

    /**
     * Cache filled by getClientJarContext.
     */
    private MemoryArchiveContext clientJarContext = null;
      private Compilation m_compilation;

    /**
     * Builds a new archive on every call. Any NamingException on lookup gives an empty array that
     * is not bound, and archive errors are wrapped with their cause kept.
     */
    public  MemoryArchiveContext getAppClientJarContext()
      throws InstantiationException
    {
        Context ctx = application.getDeploymentContext();
            byte[] data=null;
            try {
                data = (byte[]) ctx.lookup(appClientJarName);
            } catch (NamingException e) {
                data = new byte[0];
            }

        try {
            return new MemoryArchiveContext(ctx, appClientJarName, data, 0, data.length, false);
        } catch (NamingException e) {
          InstantiationException ex=new InstantiationException("A NamingException occurred while obtaining iiop client jar data");
          ex.initCause(e);
          throw ex;
        } catch (IOException e) {
          InstantiationException ex=new InstantiationException("An IOException occurred while obtaining iiop client jar data");
          ex.initCause(e);
          throw ex;
        }
    }
    /**
     * The PrintWriter must be flushed before the buffer is read, or text still held by the writer
     * would be lost. Errors are printed and give null.
     */
    public  String getdeploymentDescriptor()
    {
        try {
            EJBPackage theEjbPackage = getPackage();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bout);
            theEjbPackage.writeConfig(pw);
            pw.flush();
            return bout.toString();
        } catch (java.io.IOException iox)
        {
            iox.printStackTrace();
        } catch (InstantiationException e)
        {
           e.printStackTrace();
        }
        return null;

    }
    /**
     * Same as getdeploymentDescriptor but writes the proprietary configuration; null on error.
     */
    public String getproprietaryDeploymentDescriptor()
    {
      try{
        EJBPackage  theEjbPackage = getPackage ();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter (bout);
        theEjbPackage.writeOrionConfig (pw);
        pw.flush ();
        return bout.toString();
        }
        catch (java.io.IOException iox)
        {
            iox.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
	return null;
    }


    /**
     * The managed object of the bean the home (an EJB home or a message-driven home) serves.
     */
    private final EjbBase getEjbMBean (Object theBean, String name)
    {
      // Picks the MBean from a message-driven home or an EJB home; any other object fails the
      // cast.
      String appName      = container.getApplication().getName();
      String ejbModuleName= EJBContainer.getEJBModuleName(module);
      return theBean instanceof MessageDrivenHome ? ((MessageDrivenHome) theBean).getMBean (appName, ejbModuleName, name)
        : ((AbstractEJBHome) theBean).getMBean (appName, ejbModuleName, name);
    }

    private final void addEjbMBean (Object theBean, String name)
    {
      // An MBean already registered under the same object name is unregistered first, so deploying
      // again replaces it instead of failing. JMX errors are printed and rethrown unchecked, so
      // they reach the caller of bindHomes or of the map put.
      MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
      EjbBase mbean       = getEjbMBean (theBean, name);
      mbean.setDmsModuleId (module.getPath());

      try
      {
        if (oc4jMBeanServer.isRegistered (mbean.getobjectName()))
        {
          oc4jMBeanServer.unregisterMBean (mbean.getobjectName());
        }
          oc4jMBeanServer.registerMBean (mbean, mbean.getobjectName());
      }
      catch (MalformedObjectNameException e)
      {
         e.printStackTrace();
         throw new RuntimeException (e.getMessage());    
      }
      catch (MBeanRegistrationException e)
      {
        e.printStackTrace();
        throw new RuntimeException (e.getMessage());
      }
      catch (InstanceAlreadyExistsException e)
      {
        e.printStackTrace();
        throw new RuntimeException (e.getMessage());
      }
      catch (InstanceNotFoundException e)
      {
        e.printStackTrace();
        throw new RuntimeException (e.getMessage());      
      }
      catch (NotCompliantMBeanException e)
      {
        e.printStackTrace();
        throw new RuntimeException (e.getMessage());      
      }
    }
    private final void removeEjbMBean (Object theBean, String name)
    {
      // Unregisters only when registered, so removing twice does nothing the second time.
      MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
      EjbBase mbean       = getEjbMBean (theBean, name);
      mbean.setDmsModuleId (module.getPath());

      try
      {
        if (oc4jMBeanServer.isRegistered (mbean.getobjectName()))
        {
          oc4jMBeanServer.unregisterMBean (mbean.getobjectName());
        }
      }
      catch (MalformedObjectNameException e)
      {
         e.printStackTrace();
         throw new RuntimeException (e.getMessage());    
      }
      catch (MBeanRegistrationException e)
      {
        e.printStackTrace();
        throw new RuntimeException (e.getMessage());
      }
      catch (InstanceNotFoundException e)
      {
        e.printStackTrace();
        throw new RuntimeException (e.getMessage());      
      }
    }
    
    /**
     * Both methods pass only the bean name from the HomeNameId key, so local and remote homes of
     * one bean get the same name argument.
     */
    class EjbInstancesCollectionModificationListener  implements CollectionModificationListener{
       public final void notifyRemove(CollectionModificationEvent event){
          String name = ((HomeNameId)event.getKey()).ejbName;
          Object value = event.getValue();
          if (value instanceof AbstractEJBHome)
            removeEjbMBean ((AbstractEJBHome)value, name);
       }

      public final void notifyAdd(CollectionModificationEvent event){
         String name = ((HomeNameId)event.getKey()).ejbName;
         Object value = event.getValue();
        if (value instanceof AbstractEJBHome)
          addEjbMBean ((AbstractEJBHome)value, name);
      }  
     }

    /**
     * Uses the field directly, so it does not build the package first.
     */
    public void notifyPMs (int op, Compilation comp)
        {
	  ejbPackage.notifyPMs(op, comp);
	}


    /**
     * Binds the entity beans from getPPMs, using the same naming steps as bindHomes, for those
     * with a remote name. Unlike bindHomes, it neither queues them for initialization nor creates
     * their homes.
     */
    private void bindAnyNewHomes(EJBContainer container) throws InstantiationException {
      ApplicationContext context = container.getApplication().getContext();
      Iterator iterator = getPackage().getPPMs().iterator();
      while ( iterator.hasNext() ) {
          DeploymentInfo di = ( DeploymentInfo ) iterator.next();
          ContainerEntityDescriptor ed = di.getEntityDescriptor();
          EntityBeanDescriptor desc = ed.getEntityBeanDescriptor();

          if(desc.getRemoteName() != null)
            try{
              DelayedHomeBinding binding = new DelayedHomeBinding(container, this, desc.getName(), desc.getLocation(), null, null, false);

              if(this.container.getApplication().getServer().getVerbosityLevel() >= 7){
                System.out.println("Binding EJB " + desc.getDisplayName() + " to " + desc.getLocation() + "...");
              }

              // For example, package "orders.jar" with location "ejb/Item" is bound as both
              // "orders.jar_ejb/Item" and "ejb/Item".
              String mangledLocation = getPackage().getName() + '_' + desc.getLocation();
              context.rebind(mangledLocation, binding, 4);
              context.rebind(desc.getLocation(), binding, 4);
              context.rebind("2pc_classname", ((EnterpriseArchive) this.container.getApplication().getConfig()).getCommitClass());
              context.rebind("2pc_properties", ((EnterpriseArchive) this.container.getApplication().getConfig()).getProperties());

              if(!desc.getContextBindings().isEmpty()){
                Iterator bindings = desc.getContextBindings().iterator();

                while(bindings.hasNext()){
                  try{
                    // Create parameters
                    Hashtable values = new Hashtable((Map) bindings.next());
                    // As in bindHomes, "<object-name>" names the custom binding and is kept out of
                    // the environment; the bean location is used when it is absent.
                    String bindingName = (String) values.remove("<object-name>");

                    // Create context
                    Context customContext = new InitialContext(values);

                    customContext.rebind(bindingName == null ? desc.getLocation() : bindingName, (AbstractEJBHome) binding.getInstance());
                  } catch (NamingException e) {
                    throw new InstantiationException("Error binding EJBHome to custom <context-binding>: " + e);
                  }
                }
              }

            } catch (NameAlreadyBoundException e) {
              throw new InstantiationException("Illegal/occupied name for " + desc.getName() + ": " + e.getMessage());
            } catch (NamingException e) {
              throw new InstantiationException("Error binding home for " + desc.getName() + " to context: " + e.getMessage());
            }

        }
    }


    /**
     * Stores the compilation for getCompilation; nothing else in this class reads it.
     */
    public void setCompilation(Compilation compilation) {
      m_compilation = compilation; 
    }

    public Compilation getCompilation() {
      return m_compilation;
    } 
}
