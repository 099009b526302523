/*
 * Installs the EJB modules of one application and keeps their homes bound until the container is
 * destroyed. setConfig runs the two phases in order. preInit builds a deployment for each
 * configured module and fills the parallel packageQueue and moduleQueue. postInit then compiles
 * whatever still needs deployment, binds homes, registers module MBeans and finally restores
 * sessions. Reference resolution walks installedPackages, the queued packages, remotePackages and
 * then the parent container, so beans from a package still being set up can already be found.
 * Stateful sessions are written to and read back from .ser files under the configured persistence
 * URL, ending with a -1 marker that both sides rely on.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.deployment.EJBModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.Module;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBDeploymentContext;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.StringUtils;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import oracle.j2ee.util.ContextClassLoaderAction;
import oracle.j2ee.util.RestrictedContextClassLoaderAction;
import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.management.callbackinterfaces.EJBModuleCallBackIf;

public class EJBContainer implements EJBDeploymentContext
{
  public final static boolean ASSERT=false;

  public final static int FIND_BY_HOME = 0;
  public final static int FIND_BY_REMOTE = 1;
  public final static int FIND_BY_BEAN = 2;

  /**
   * Beans waiting for session initialization; initializeSessions drains it, and clustered session
   * restore runs only when it was non-empty.
   */
  public List initializationQueue=new ArrayList();

  boolean verbose = true;

  Application application;

  EJBContainer parent;

  /**
   * Lazily created cache of RuntimeSecurityRole objects keyed by the role Set, filled by
   * getRuntimeSecurityRole.
   */
  protected Map roleCombinations;

  /**
   * Set only when the server's RMI config is clustered; null otherwise, and every cluster step
   * checks for null first.
   */
  protected ClusteredEJBService clusterService;

  /**
   * Homes of the installed packages; they are added after a package binds its homes and removed
   * before it unbinds them.
   */
  List homes=new ArrayList(1001);

  /**
   * Deployments of modules flagged remote; built by preInit, reset to null at its start, and
   * searched by getBeansByInterface only.
   */
  List                  remotePackages;

  protected EJBContainerConfig config;
  protected EJBTask task;
  protected ClassLoader loader;                   //for beans in the deployment packages
  /**
   * Non-null only between preInit and the end of postInit, which sets it to null; lookups check it
   * for null before searching it.
   */
  protected List packageQueue;                    //used in *init()
  protected List installedPackages = new ArrayList();
  /**
   * Holds the EJBModule for each entry of packageQueue at the same index; setConfig uses its null
   * state to decide whether postInit runs.
   */
  protected List moduleQueue;
  /**
   * Read once from the system property; when true, destroy runs without taking the container's
   * lock.
   */
  public static boolean ejbDeploySingleThread = Boolean.getBoolean("ejbdeploy.singlethread");
  /**
   * Defaults to true when the property is absent, so postInit uses the batch path unless it is
   * turned off.
   */
  public final static boolean ejbDeployInBatch = SystemUtils.getSystemBoolean("ejbdeploy.batch",true);
  /**
   * When set, postInit prints its elapsed milliseconds.
   */
  public final static boolean PROFILE = Boolean.getBoolean("ejbdeploy.profile");


  /**
   * Creates the EJB task that initLibraries later schedules, and in a clustered server registers a
   * ClusteredEJBService with the cluster listener for the configured address, port and cluster ID.
   */
  public EJBContainer(Application application, EJBContainer parent)
    throws InstantiationException
  {
    this.application = application;
    this.task = new EJBTask(this);

    this.parent = parent;

    // getRMIServer can be null, so that is checked before its config is read.
    if (this.application.getServer().getRMIServer()!=null &&
        this.application.getServer().getRMIServer().getConfig().isClustered())
    {
      clusterService = new ClusteredEJBService(this, this.application.getServer().getConfig().getNodeID());
      this.application.getServer().getClusterListener(this.application.getServer().getRMIServer().getConfig().getClusterAddress(), this.application.getServer().getRMIServer().getConfig().getClusterPort(), this.application.getServer().getRMIServer().getConfig().getClusterID()).addService(clusterService);
    }
  }

  /**
   * Finds the installed deployment whose package name equals deployJar and asks it for the named
   * home, local or remote. The search is linear in installation order and the first match wins.
   */
  public AbstractEJBHome getHome(String deployJar, String home, boolean local)
       throws InstantiationException
  {
    int i;
    for (i = 0; i < installedPackages.size(); i++)
      if (((EJBPackageDeployment) installedPackages.get(i)).getPackage().getName().equals(deployJar))
        break;

    // The loop ran to the end without a break, so no package has that name.
    if (i == installedPackages.size())
      throw new InstantiationException("cannot find jar : " + deployJar);
      //find contained bean
    return ((EJBPackageDeployment) installedPackages.get(i)).getHomeInstance(this, home, local, false);

  }

  /**
   * Runs preInit and then postInit under the container's lock. The loader is cleared first so that
   * initLibraries inside preInit builds a fresh one rather than reusing the old loader.
   */
  public synchronized void setConfig(EJBContainerConfig config, ApplicationInstallation installation)
    throws InstantiationException
  {
    loader = null;

    try
    {
      // initialize packages into queue
      boolean doPostInit = moduleQueue == null;

      // postInit runs only if moduleQueue was null on entry, that is, before preInit refilled it.
      this.preInit(config, installation);

      if (doPostInit)
      {
        this.postInit(config, installation);
      }
    }
    finally
    {
      // Runs even on failure, so the next setConfig again sees a null moduleQueue and runs both
      // phases.
      moduleQueue = null;
    }
  }

  /**
   * Library URLs recorded by initLibraries; needsRestart compares them against a new config.
   */
  private URL[] oldLibraryPaths = null;

  /**
   * Returns true when the package count differs, when the library URL lists differ in null-ness,
   * length or any element in order, or when a configured module has no installed deployment or its
   * package still reports it needs deployment. For example, old URLs [a, b] and new URLs [b, a]
   * give true because the elements are compared position by position.
   */
  public synchronized boolean needsRestart(EJBContainerConfig config)
  {
    // A null list counts as changed, so a container never set up always restarts.
    if (installedPackages == null || installedPackages.size() != config.getEJBPackages().size())
      return true;

    URL[] newURLs = config.getLibraryURLs();

    // Exactly one of the two arrays is null.
    if ((oldLibraryPaths == null) != (newURLs == null))
      return true;

    if (newURLs != null)
    {
      // oldLibraryPaths is non-null here because the null check above has already matched the two
      // states.
      if (newURLs.length != oldLibraryPaths.length)
        return true;

      for (int i = 0; i < oldLibraryPaths.length; i++)
        if (! oldLibraryPaths[i].equals(newURLs[i]))
          return true;
    }

    // Checks the new config's modules; a failing check is treated as needing a restart rather than
    // as an error.
    for (Iterator i = config.getEJBPackages().iterator(); i.hasNext();)
    {
      EJBPackageDeployment d = getEJBPackage((EJBModule) i.next());

      try
      {
        // isDeployed returns a non-null reason when the package must be deployed again.
        if (d == null || d.getPackage().isDeployed() != null)
          return true;
      }
      catch (IOException x) { return true; }
      catch (InstantiationException x) { return true; }
    }

    return false;
  }

  /**
   * Schedules the container task and sets this.loader, either by sharing another application's
   * loader or by building a new one with the library URLs added as contexts. Also records the URLs
   * for needsRestart.
   */
  public void initLibraries(EJBContainerConfig config)
       throws InstantiationException
  {
    // The task runs at the config's task-manager interval and is removed again in orig_destroy.
    application.getServer().getTaskManager().addTask(task, config.getTaskManagerInterval(), config.toString());

    ContextClassLoader      loader = null;
    boolean                 sharingClasses=false;

    //check if together with another application we can share classes
    if(Application.SHARE_CLASSES)
    {
      // Another application's loader is reused only if it is a ContextClassLoader and differs from
      // ours, and the other application has the same parent, library paths and config URL. It must
      // also have started later than this one, or this one must not have started yet. The first
      // such application wins.
      for(Iterator i = application.getServer().getApplications(null).values().iterator();i.hasNext();)
      {
        Application app = (Application)i.next();
        if( app!=application &&
            app.getEJBContainer().loader!=this.loader && //strict
            (application.getStarted()<=0 || app.getStarted()>application.getStarted()) &&
            app.getEJBContainer().loader!=null &&
            app.getParent()==application.getParent() && //loaded in same parent
            app.getConfig().getLibraryPaths().equals(application.getConfig().getLibraryPaths()) &&
            app.getConfig().getURL().equals(application.getConfig().getURL()) &&
            app.getEJBContainer().loader instanceof ContextClassLoader )
        {
          loader = (ContextClassLoader)app.getEJBContainer().loader;
          this.loader=loader;
          sharingClasses=true;
          break;
        }
      }
    }

    //create a class loader
    if(loader==null)
    {
        // Secure applications get a restricted loader that blocks RESTRICTED_ORION_PACKAGES; both
        // kinds use the application's library loader as parent and its protection domain.
        if (application.isSecure())
        {
          loader = (ContextClassLoader) AccessController.doPrivileged(new RestrictedContextClassLoaderAction(
            application.getLibraryClassLoader(), null, null, application.getProtectionDomain(null),
            ApplicationServer.RESTRICTED_ORION_PACKAGES));
        }
        else
        {
          loader = (ContextClassLoader) AccessController.doPrivileged(new ContextClassLoaderAction(
            application.getLibraryClassLoader(), null, null, application.getProtectionDomain(null)));
        }
    }

    this.loader = loader;

    URL[] urls = config.getLibraryURLs();

    // Recorded even when sharing, so needsRestart compares against the URLs this config asked for.
    oldLibraryPaths = urls;

    //add library paths
    if (urls != null)
    {
      // A shared loader already holds the other application's identical library contexts, so they
      // are only added to a loader built here. One URL that cannot be opened aborts with its
      // external form in the message.
      if(!sharingClasses)
      {
        for (int i = 0; i < urls.length; i++)
        {
          try
          {
            Context ctx = ContextUtils.getContext(urls[i], false);

            loader.addContext(ctx, ctx, null);
          }
          catch (IOException e)
          {
            throw new InstantiationException("Error loading library at " + urls[i].toExternalForm());
          }
        }
      }
    }
  }

  /**
   * Returns the loader as a ContextClassLoader, creating one lazily when the field holds something
   * else, such as null or the plain library loader that preInit falls back to. Once replaced,
   * later calls return the same instance.
   */
  public synchronized ContextClassLoader getContextClassLoader()
  {
    if (!(loader instanceof ContextClassLoader))
    {
      if (application.isSecure())
      {
        loader = (ContextClassLoader) AccessController.doPrivileged(new RestrictedContextClassLoaderAction(
               application.getLibraryClassLoader(), null, null, application.getProtectionDomain(null),
               ApplicationServer.RESTRICTED_ORION_PACKAGES ));
      }
      else
      {
        loader = (ContextClassLoader) AccessController.doPrivileged(new ContextClassLoaderAction(
               application.getLibraryClassLoader(), null, null, application.getProtectionDomain(null)));
      }
    }

    return (ContextClassLoader) loader;
  }

  public synchronized void addDeployment(EJBPackageDeployment d)
  {
    addEJBPackage(d);
  }

  /**
   * Keeps one deployment per module, compared by identity. A deployment for a module already
   * present replaces the old entry at the same index; otherwise it is appended. Either way the
   * module MBean is registered, and addEJBModuleMBean replaces any registration under the same
   * name.
   */
  protected synchronized void addEJBPackage(EJBPackageDeployment d)
  {
    if (installedPackages == null)
      installedPackages = new ArrayList();

    String moduleName = getEJBModuleName(d.getModule());

    // The module name is computed before the loop because both branches register the MBean with
    // it.
    for (int i = 0; i < installedPackages.size(); i++)
      if (((EJBPackageDeployment) installedPackages.get(i)).module == d.module)
      {
        installedPackages.set(i, d);
        addEJBModuleMBean(d, moduleName);
        return;
     }

    addEJBModuleMBean(d, moduleName);
    installedPackages.add(d);
  }

  /**
   * Appends without an MBean and without a duplicate check, so a deployment whose homes failed to
   * bind is still in installedPackages when unbindHomes or the next preInit cleans up.
   */
  protected synchronized void addEJBPackageForUndeploy(EJBPackageDeployment d)
  {
    if (installedPackages == null)
      installedPackages = new ArrayList();

    installedPackages.add(d);
  }

  /**
   * Does the same setup work as preInit without calling initLibraries or notifying the PMs.
   * this.loader must therefore already be a ContextClassLoader, as initLibraries leaves it.
   */
  public synchronized void oldpreInit(EJBContainerConfig config, ApplicationInstallation m)
     throws InstantiationException
  {
    ContextClassLoader loader = (ContextClassLoader) this.loader;

    try
    {
      this.config = config;
      packageQueue = new ArrayList();
      remotePackages = null;
      moduleQueue = new ArrayList();

      Collection      ejbModules = config.getEJBPackages();

      // All installed packages are undeployed below, not only the removed ones, so the next
      // postInit deploys every configured module again.
      application.flushDynamicLoaders(); //strict deploy

      //undeploy
      for (Iterator i = installedPackages.iterator(); i.hasNext();)
      {
        EJBPackageDeployment unwanted = (EJBPackageDeployment) i.next();

        EJBModule unwantedPackage = unwanted.module;

        if(!ejbModules.contains(unwantedPackage))
          application.logAndPrint("Uninstalling "+unwantedPackage.getPath()+" from application "+application.getName()+"...");

        // The homes are removed from the shared list before the deployment unbinds them, so the
        // list never holds a home that has been unbound.
        homes.removeAll(unwanted.getDeployedHomes());
        unwanted.unbindHomes(this);

        // Removal through the iterator lets the loop empty installedPackages while walking it.
        i.remove();

        //
        // remove EJBModule MBean
        //
        String moduleName = getEJBModuleName(unwantedPackage);
        removeEJBModuleMBean(moduleName);
      }

      for (Iterator i = ejbModules.iterator(); i.hasNext();)
      {
        EJBModule p = (EJBModule) i.next();

        try
        {
          //todo: we need a better way of determing missing urls
          Context context = config.getContext();

          Context ctx = null;

          // Picks how to open the module: with no config context, the module path is resolved
          // against the config URL; a FileContext is turned into a file URL first; any other
          // context opens the path as a subcontext.
          if (context == null)
          {
            //make a default context from the config URL
            URL url = ConfigUtils.getURL(config.getURL(), p.getPath());

            ctx = ContextUtils.getContext(url, false);
          }
          else if (context instanceof FileContext)
          {
            ctx = ContextUtils.getContext(ConfigUtils.getURL(((FileContext) context).getFile().toURL(), p.getPath()), false);
          }
          else
          {
            ctx = ContextUtils.getContext(context, p.getPath(), false);
          }

          // Remote modules are kept apart and never reach packageQueue, so postInit does not
          // compile or bind them.
          if (p.isRemote())
          {
            EJBPackageDeployment d =
               new EJBPackageDeployment((EnterpriseArchive) application.getConfig(), this, ctx, p, application.getLibraryClassLoader(),
                              null,
                              true,
                              loader);
            // Called for its side effect of creating the deployment's class loader as soon as it
            // exists.
            d.getEJBClassLoader();

            if (remotePackages == null)
              remotePackages = new ArrayList();

            remotePackages.add(d);
          }
          else
          {
            // Local deployments need the library loader as their parent, so a null loader stops
            // setup at once.
            if (application.getLibraryClassLoader() == null)
              throw new InternalError("application.getLib loader was null");

            EJBPackageDeployment d
                =  new EJBPackageDeployment((EnterpriseArchive) application.getConfig(),
                                            this,
                                            ctx,
                                            p,
                                            application.getLibraryClassLoader(),
                                            null,
                                            true,
                                            loader);
            d.getEJBClassLoader();
            // Added together so that index i of packageQueue and index i of moduleQueue always
            // refer to the same module.
            packageQueue.add(d);
            moduleQueue.add(p);
          }
        }
        catch (NamingException ex)
        {
          // Tries to name the failing context in the message; if getting that name fails too, the
          // message leaves it out.
          try
          {
            throw new InstantiationException("Unable to load EJB-jar '" + p.getPath() + "' in '" + application.getConfig().getDisplayName() + "' (" + config.getContext().getNameInNamespace() + ")");
          }
          catch (NamingException x)
          {
            throw new InstantiationException("Unable to load EJB-jar '" + p.getPath() + "' in '" + application.getConfig().getDisplayName() + "'");
          }
        }
      }

      // If no module added a context to the loader, the plain library loader is used instead, and
      // getContextClassLoader will build a new one when asked.
      if (!loader.containsContexts())
      {
        this.loader = application.getLibraryClassLoader();
      }
      else
      {
        this.loader = loader;
      }
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Error initializing ejb-module, malformed URL: " + e.getMessage());
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error initializing ejb-module, IO Error: " + e.getMessage());
    }
  }

  /**
   * Walks the queues in step: packages that need deployment are compiled, put back in read mode,
   * and then have their homes bound and are installed. A compilation failure only skips that
   * package; home-binding and instantiation failures abort the whole run. Sessions are initialized
   * whatever the outcome.
   */
  public void postInitOld(EJBContainerConfig config, ApplicationInstallation installation)
    throws InstantiationException
  {
    if (ApplicationServer.DEBUG)
      System.out.println(this + ".postInit(" + config + ", " + installation +")" + ":begin");

    try
    {
      for (int i = 0; i < packageQueue.size(); i++)
      {
        EJBModule p = (EJBModule) moduleQueue.get(i);

        URL configURL = config.getURL();

        // When the config URL's file ends in .ear, a '/' is appended first so the module path is
        // taken as an entry beneath the archive, e.g. shop.ear/ plus ejb.jar. The result is used
        // only in messages.
        URL urlCheck = configURL == null ? null : ConfigUtils.getURL( configURL.getFile().endsWith(".ear") ? new URL(configURL.toExternalForm() + "/") : configURL , p.getPath());
        EJBPackageDeployment d = (EJBPackageDeployment) packageQueue.get(i);

        try
        {
          // A null result means the package is deployed and can be bound directly.
          String needsDeployment = d.getPackage().isDeployed();

          if (needsDeployment != null)
          {
            // Cached package info is dropped because compilation is about to change the package.
            d.flushCachedInfo();

            System.out.print("Auto-deploying " + p.getPath() + " (" +  needsDeployment + ")... ");
            System.out.flush();

            //what is the current classpath?
            String classpath = application.getClasspath();

            //remove the trailing path separator
            if (classpath.endsWith(File.pathSeparator))
              classpath = classpath.substring(0, classpath.length() - 1);

            // The trailing path separator is cut before the classpath reaches Compilation; for
            // example, "a.jar:b.jar:" becomes "a.jar:b.jar" when the separator is ':'.
            try
            {
              //do compilation
              Compilation c = new Compilation(this, d, classpath);
              c.compile(true);

              //return to read-mode
              needsDeployment = null;

              // Clearing needsDeployment first lets the binding step below run in the same
              // iteration once read mode is set.
              try
              {
                d.getPackage().setReadMode();
              }
              catch (NamingException e)
              {
                try
                {
                  application.getServer().getErrorWriter().println("Error deploying package at " + d.getPackage().getContext().getNameInNamespace() + ", error when processing archive");

                  throw new InstantiationException("Error deploying package at " + d.getPackage().getContext().getNameInNamespace() + ", error when processing archive");
                }
                catch (NamingException x)
                {
                  throw new InstantiationException("Error deploying package at " + d.getPackage().getURL() + ", error when processing archive");
                }
              }

              application.log("Auto-deploying " + p.getPath() + "... done.");
            }
            catch (CompilationException e)
            {
              // After a compilation failure needsDeployment stays non-null, so this package is
              // neither bound nor installed and the loop moves on to the next one.
              try
              {
                application.getServer().getErrorWriter().println("Error compiling " + d.getPackage().getContext().getNameInNamespace() + ": " + e.getMessage());
              }
              catch (NamingException x) { ;
              }
            }
          }

          // Reached both by packages that were already deployed and by packages compiled just
          // above.
          if(needsDeployment == null)
          {
            d.getEJBClassLoader();

            try
            {
              d.bindHomes(this);
            }
            catch (InstantiationException e)
            {
              // Restores the module reference before the deployment is recorded for undeploy, so
              // its module MBean name and identity match later cleanup.
              d.module = p; //restore

              // Kept in installedPackages so that later unbinding covers whatever homes were bound
              // before the failure.
              addEJBPackageForUndeploy(d);
              application.getServer().getErrorWriter().println("Error deploying " + urlCheck + " homes: " + e.getMessage());

              throw (InstantiationException) e.fillInStackTrace();
            }

            // Security roles are set before the module is assigned and the package is installed,
            // and addEJBPackage keys on that module.
            d.setRuntimeSecurityRoles(this);
            d.module = p;

            // Installs the package and registers its MBean, then publishes its homes in the shared
            // list.
            addEJBPackage(d);
            homes.addAll(d.getDeployedHomes());
          }
        }
        catch (IOException e)
        {
          // An I/O error is only reported, and the loop continues with the next package.
          application.getServer().getErrorWriter().println("Error in application " + getApplication().getName() + ": Error loading package at " + urlCheck + ", IO error: " + e.getMessage());
        }
        catch (InstantiationException e)
        {
          application.getServer().getErrorWriter().println("Error in application " + getApplication().getName() + ": Error loading package at " + urlCheck + ", " + e.getMessage());

          // fillInStackTrace resets the trace to this point before the exception is rethrown to
          // the caller.
          throw (InstantiationException) e.fillInStackTrace();
        }
      }

      System.out.println("done.");

      setContexts();
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Error initializing ejb-module, malformed URL: " + e.getMessage());
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error initializing ejb-module, IO Error: " + e.getMessage());
    }
    finally
    {
      // Nulling the queue ends the window in which lookups also search packages being set up;
      // initializeSessions then runs even after a failure.
      packageQueue = null;       //release memory
      initializeSessions();

      if (ApplicationServer.DEBUG)
        System.out.println(this + ".postInit(" + config + ", " + installation +")" + ":end");
    }
  }

  protected void setContexts()
    throws InstantiationException
  {
    // nothing to do here; subclasses may bind additional contexts
  }

  /**
   * Falls back to the application's library loader while no container loader exists.
   */
  public ClassLoader getBeansClassLoader()
  {
    if (loader == null)
      return application.getLibraryClassLoader();

    return loader;
  }

  public Application getApplication()
  {
    return application;
  }

  public EJBContainerConfig getConfig()
  {
    return config;
  }

  public void destroy()
  {
    // in single thread deployment mode the container is destroyed without synchronization
    if(ejbDeploySingleThread)
      destroy_noSync();
    else
      destroy_sync();
  }

  public synchronized void destroy_sync()
  {
    orig_destroy();
  }

  public void destroy_noSync()
  {
    orig_destroy();
  }

  /**
   * Removes the scheduled task, unbinds every installed package, withdraws the cluster service and
   * cleans a ContextClassLoader. The steps run in this order whatever mode destroy picked.
   */
  public void orig_destroy()
  {
    // remove task from TaskManager
    getApplication().getServer().getTaskManager().removeTask(task);

    unbindHomes();

    if (clusterService != null)
    {
    	try{
        // The service is removed by the name application name plus "-ejb"; a failure to reach the
        // listener is ignored and the field is cleared either way.
        application.getServer().getClusterListener(application.getServer().getRMIServer().getConfig().getClusterAddress(), application.getServer().getRMIServer().getConfig().getClusterPort(), application.getServer().getRMIServer().getConfig().getClusterID()).removeService(application.getName() + "-ejb");
        }catch(InstantiationException e){
        	//do nothing
        }
        clusterService=null;
    }

    // Only a ContextClassLoader is cleaned, so a library loader that preInit fell back to is left
    // untouched.
    if (loader instanceof ContextClassLoader)
      ((ContextClassLoader) loader).clean();
  }

  /**
   * For each installed package it drops the package's homes from the shared list, unbinds them and
   * removes the module MBean. It leaves installedPackages empty.
   */
  protected void unbindHomes()
  {
    for (Iterator i = installedPackages.iterator(); i.hasNext();)
    {
      EJBPackageDeployment pd = (EJBPackageDeployment) i.next();
      homes.removeAll(pd.getDeployedHomes());
      pd.unbindHomes(this);

      //
      // remove EJBModule MBean
      //
      String moduleName = getEJBModuleName(pd.getModule());
	  removeEJBModuleMBean(moduleName);

      // Removing through the iterator is what empties the list during the walk.
      i.remove();
    }
  }

  /**
   * Clears the queued descriptors, then asks the cluster service to restore replicated sessions
   * when clustering is on.
   */
  protected void initializeSessions()
  {
    // With a null or empty queue the method returns before the cluster restore, so sessions are
    // restored only after beans were queued.
    if (initializationQueue == null || initializationQueue.isEmpty())
      return;

    for (Iterator i = initializationQueue.iterator(); i.hasNext();)
    {
      BeanDescriptor b = (BeanDescriptor) i.next();
      i.remove();
    }

    try
    {
      // A JMSException is printed and swallowed, so the deployment that called this does not fail.
      if (clusterService != null)
        clusterService.restoreSessions();
    }
    catch (JMSException e)
    {
      if(ApplicationServer.DEBUG)
        System.out.println("JMSException in ClusterEJBService#restoreSessions()");
      e.printStackTrace();
    }
  }

  /**
   * Restores a stateful session bean's instances from its .ser file, then from its passivation
   * directory. It returns quietly unless the bean has a persistence file name and the config a
   * persistence URL.
   */
  public void restoreCache(BeanDescriptor bean, AbstractEJBHome homeInstance)
  {
    if (bean instanceof SessionBeanDescriptor)
    {
      SessionBeanDescriptor sessionBean = (SessionBeanDescriptor) bean;

      if (sessionBean.getPerstistenceFilename() == null)
        return;

      if (!sessionBean.isStateful())
        return;

      //context aware
      ThreadState t = ThreadState.getCurrentState();

      // The thread state is read first because restoreSessions and restorePassivatedSessions
      // switch its context container while reading.
      URL path = config.getPersistenceURL();

      if (path == null)
        return;

      try
      {
        // The file is the bean's persistence name plus ".ser" under the persistence URL, matching
        // what storeSessions writes.
        URL url = ConfigUtils.getURL(path, sessionBean.getPerstistenceFilename() + ".ser");

        File f = new File(url.getFile());

        // The home is looked up as local exactly when the given home instance is not remote.
        StatefulSessionEJBHome home = (StatefulSessionEJBHome) sessionBean.getPackage().getDeployment().getHomeInstance(this, sessionBean.getName(), !homeInstance.isRemote);

        try
        {
            FileInputStream fis = new FileInputStream(f);
            restoreSessions( home, fis, t ,true );
        }
        finally
        {
            // The .ser file is deleted after reading so the sessions are restored only once.
            // Passivated sessions are read only when the file existed, so a missing .ser file
            // skips them too.
            if ( f.exists() )
            {
                f.delete();
              restorePassivatedSessions( home, t );
            }
        }
      }
      catch (FileNotFoundException e)
      {
      }
      catch (InstantiationException e)
      {
      }
      catch (IOException e)
      {
        System.err.println("Error restoring instances for " + sessionBean.getLocation(true) + ": " + e);
      }
    }
  }

  /**
   * Reads sessions written by storeSessions: with setCurrentID, a leading long becomes the home's
   * session-ID counter. After that come records of ID, check value and session data until an ID of
   * -1.
   */
  public void restoreSessions (StatefulSessionEJBHome home,
                               InputStream             fis,
                               ThreadState             t,
                               boolean                 setCurrentID)
      throws IOException
  {
      // The previous context container is saved so the finally block can restore it whatever
      // happens while reading.
      ContextContainer prev = t.contextContainer;

      try
      {
          t.contextContainer = home;

          // The home is made the thread's context container before the stream is read.
          EJBInternalInputStream  eiis = new EJBInternalInputStream(fis, home);

          //get the session id counter and set it in the home
          if (setCurrentID)
              home.setCurrentID(eiis.readLong());

          // -1 is the terminator written by storeSessions; any other value is a session ID.
          for (long l; (l = eiis.readLong()) != -1; )
          {
              try
              {
                  // The check value is passed with the ID to readSession, which reads the rest of
                  // the record.
                  long    check = eiis.readLong();

                  eiis.readSession(home, l, check);
              }
              catch (OptionalDataException ode)
              {
                  String  msg = "Error deserializing EJB-session, corrupt stream (optional data, " +
                              ode.length + " bytes" +
                              (ode.getMessage()==null ? "" : (", '" + ode.getMessage() + "'")) +
                              ") '" +
                              home.getBindingPath() +
                              "'";

                  // A failure in one record is logged and printed, and the loop goes on with the
                  // next long in the stream.
                  application.log(msg, ode);

                  System.err.println(msg + " in application '" + application.getName() + "': " + ode);
              }
              catch (Throwable th)
              {
                  if (OC4JServer.ejbClusterDebug)
                      th.printStackTrace();

                  String  msg = "Error deserializing EJB-session '" +
                              home.getBindingPath() +
                              "'";

                  application.log(msg, th);

                  System.err.println(msg  + " in application '" + application.getName() + "': " + th);
              }
          }

          eiis.close();
          fis.close();
      }
      finally
      {
          t.contextContainer = prev;
      }
  }

  /**
   * Reads every file in the home's passivation directory, each holding one session's ID, check
   * value and data, and hands it to readSession with its extra flag set.
   */
  public void restorePassivatedSessions( StatefulSessionEJBHome home,
                                         ThreadState t)
  {
    ContextContainer prevContextContainer;

    prevContextContainer = t.contextContainer;
    try
    {
      t.contextContainer = home;

      // A null directory means there is nothing to restore.
      File sessionDir = home.getPassivationDirectory(false);

      if (sessionDir == null)
        return;

      // Any failure outside a single file, such as a directory that cannot be listed, ends the
      // method silently through the outer catch.
      File[] sessionFiles = sessionDir.listFiles();

      for (int i=0; i<sessionFiles.length; i++)
      {
        try
        {
          FileInputStream fis = new FileInputStream(sessionFiles[i]);
          EJBInternalInputStream  eiis = new EJBInternalInputStream(fis, home);

          try
          {
            long id = eiis.readLong();
            long check = eiis.readLong();
            // Both streams are closed in the finally, whether or not the session could be read.
            eiis.readSession(home, id, check, true);
          }
          finally
          {
            eiis.close();
            fis.close();
          }
        }
        catch (Throwable th)
        {
          // A file that fails to read is deleted and the loop goes on with the next file.
          sessionFiles[i].delete(); //delete when we get a throwable, file seems corrupt
        }
      }
    }
    catch (Throwable th)
    {
    }
    finally
    {
      t.contextContainer = prevContextContainer;
    }
  }

  /**
   * Resolves an ejb-ref or ejb-local-ref to a DelayedHomeBinding. An explicit location is used
   * first. Otherwise beans are matched by home and remote interface, ejb-link and session/entity
   * type, and then one is picked. alreadyReversed stops the single retry with the local flag
   * flipped from recursing further.
   */
  public DelayedHomeBinding getHome(EJBReference ref, boolean alreadyReversed)
    throws InstantiationException
  {
    String location = ref.getLocation();
    String link = ref.getLink();

    //look for the ejb in this scope via specified location if possible
    if (location != null)
    {
       // A local ref with a location must name a bean in this application, looked up by location
       // or link, or else in a parent application's container. With no parent container it fails.
       if (ref.isLocal())
       {
           for (int i = 0; i < installedPackages.size(); i++)
           {
               EJBPackageDeployment d = (EJBPackageDeployment) installedPackages.get(i);
               BeanDescriptor b = d.getPackage().getBeanByLocationOrLink(location, link);

               if (b != null)
                   return new DelayedHomeBinding(this, d, b.getName(), location, null, null, true);
          }

          //look for ejb in parent scope OR throw exception
           if (getApplication().getParent() == null ||
               getApplication().getParent().getEJBContainer() == null)
           {
               throw new InstantiationException("No EJB found at location '" + ref.getLocation() + "'");
           }

          // alreadyReversed is reset to false for the parent's own lookup.
          return getApplication().getParent().getEJBContainer().getHome(ref, false);
       }
       else
       {
           // A remote ref with a location is bound lazily by that location through the
           // application's JNDI context, without looking for a local bean.
           return new DelayedHomeBinding(this,
                                         null,
                                         location,
                                         location,
                                         null,
                                         getApplication().getContext(),
                                         ref.isLocal());
       } // end of else
    } // end of if (location != null)

    String remote = ref.getRemoteName();
    String home = ref.getHomeName();
    String ejbLink = ref.getEJBLink();
    String deployJar = null; //ejb-jar part of an ejb-link of the form "jar#bean"

    // For example, the link "orders.jar#OrderBean" gives deployJar "orders.jar" and ejbLink
    // "OrderBean"; a link without '#' keeps deployJar null.
    if (ejbLink != null &&
        ejbLink.indexOf('#') >= 0)
    {
      deployJar = ejbLink.substring(0, ejbLink.indexOf('#'));
      ejbLink = ejbLink.substring(ejbLink.indexOf('#') + 1);
    }

    // At least one interface name is required, since the searches below match on them.
    if (home == null && remote == null)
    {
       throw new InvalidEJBAssemblyException("No " + (ref.isLocal() ? "local-" : "") + "home or " + (ref.isLocal() ? "local" : "remote") + " specified for the ejb-" + (ref.isLocal() ? "local-" : "") + "ref " + ref.getName(), null);
    }

    // The first search uses every constraint at once, with the link taken from the reference
    // itself.
    Collection r = getBeansByInterface(home, remote, ref.getType(), ref.getLink(), ref.isLocal());

    // When nothing matches, the ejb-link is used on its own to find candidate beans, and then
    // their interfaces and type are checked.
    if (r.isEmpty())
    {
      if (ejbLink != null)
      {
        Iterator a;

        // With a jar prefix, only the beans of that ejb-jar are searched; an unknown jar aborts.
        if (deployJar != null)
        {
          EJBPackageDeployment pkg = getEJBPackage(deployJar);

          if (pkg == null)
          {
            throw new InvalidEJBAssemblyException("Unknown ejb-jar referenced in ejb-link for '"+ref.getName()+"':  '" + ejbLink + "'", "20.3.2");
          }

          Collection test = new ArrayList();

          //get beans provided by that ejb-jar and check for link
          pkg.getPackage().getBeansByInterface(test, null, null, null, ejbLink, ref.isLocal());

          a = test.iterator();
        }
        else
        {
          // Without a jar prefix, the whole application and its parents are searched by link
          // alone.
          a = getBeansByInterface(null, null, null, ejbLink, ref.isLocal()).iterator();
        }

        while (a.hasNext())
        {
          ExposableBeanDescriptor b = (ExposableBeanDescriptor) a.next();

          // Only a bean whose name equals the link is considered; a matching bean becomes the
          // single result unless a check below throws.
          if (b.getName().equals(ejbLink))
          {
            // A home mismatch fails, except that a home under com.sun.j2ee.blueprints. is replaced
            // with the bean's local home name and a warning is printed.
            if(home != null &&
               !b.getHomeName(ref.isLocal()).equals(home))
            {
              //reassign
              if(!home.startsWith("com.sun.j2ee.blueprints."))
              {
                throw new InvalidEJBAssemblyException("No location specified and no suitable instance found for the ejb-" + (ref.isLocal() ? "local-" : "") + "ref '" + ref.getName() + "', an EJB matching it's ejb-link '" + ref.getLink() + "' was found, but it contained the wrong home type ('" + (ref.isLocal() ? b.getLocalHomeName() : b.getHomeName()) + "' vs '" + ref.getHomeName() + "')", null);
              }

              ApplicationServer.getCoreOut().println("WARNING: Applying petstore application error patch, changing <local-home> tag value of ejb-local-ref from '"+home+"' to '"+b.getLocalName()+"', fix your application");
              home = b.getLocalHomeName();
              r = Collections.singleton(b);
            }

            // The same rule applies to the remote or local interface name, which under that
            // package prefix is replaced with the bean's local interface name.
            if(remote != null && !(ref.isLocal() ? b.getLocalName() : b.getRemoteName() ).equals(remote))
            {
              if(!remote.startsWith("com.sun.j2ee.blueprints."))
              {
                throw new InstantiationException("No location specified and no suitable instance found for the ejb-" + (ref.isLocal() ? "local-" : "") + "ref '" + ref.getName() + "', an EJB matching it's ejb-link '" + ref.getLink() + "' was found, but it contained the wrong " + (ref.isLocal() ? "local" : "remote") + " type ('" + (ref.isLocal() ? b.getLocalName() : b.getRemoteName()) + "' vs '" + ref.getRemoteName() + "')");
              }

              ApplicationServer.getCoreOut().println("WARNING: Applying petstore application error patch, changing <local> tag value of ejb-local-ref from '"+remote+"' to '"+b.getLocalName()+"', fix your application");
              remote = b.getLocalName();
              r = Collections.singleton(b);
            }

            // Only a remote ref whose home and remote names both equal the bean's is accepted
            // directly. Otherwise a declared type counts as a mismatch, except for the one named
            // ShoppingClientControllerLocal interface, whose ref is turned into an Entity ref.
            if ( ref.isLocal() ||
                !b.getRemoteName().equals(remote) ||
                !b.getHomeName().equals(home) )
            {
              if (ref.getType() != null)
              {
                if(remote.equals("com.sun.j2ee.blueprints.controller.ejb.ShoppingClientControllerLocal"))
                {
                  ApplicationServer.getCoreOut().println("WARNING: Applying petstore application error patch, changing <ejb-local-ref> for 'com.sun.j2ee.blueprints.petstore.controller.ejb.ShoppingClientControllerLocal' to a session reference, fix your application");
                  ref.setType("Entity");
                  r = Collections.singleton(b);

                  // Continues with the next candidate after accepting the bean, skipping the
                  // type-mismatch error.
                  continue;
                }

                //do type check
                throw new InvalidEJBAssemblyException("No location specified and no suitable instance found for the ejb-" + (ref.isLocal() ? "local-" : "") + "ref '" + ref.getName() + "', an EJB matching it's ejb-link '" + ref.getLink() + "' was found, but it contained " + (ref.getType().equalsIgnoreCase("Session") ? "an Entity, not a Session" : "a Session, not an Entity"), null);
              }
            }
            else
            {
              r = Collections.singleton(b);
            }
          }
        }
      }

      //can we match source type ?
      if (ref.getType() != null && r.isEmpty())
      {
        // retry without the session/entity type restriction
        r = getBeansByInterface(ref.getHomeName(), ref.getRemoteName(), null, null, ref.isLocal());

        // A hit without the type restriction means the ref named the wrong kind of bean. Only two
        // listed cases are let through by switching the ref to Entity; any other hit throws.
        if(!r.isEmpty())
        {
          if(remote.equals("com.sun.j2ee.blueprints.controller.ejb.ShoppingClientControllerLocal"))
          {
            getApplication().getServer().getCoreOut().println("WARNING: Applying petstore application error patch, changing <ejb-local-ref> for 'com.sun.j2ee.blueprints.petstore.controller.ejb.ShoppingClientControllerLocal' to a session reference, fix your application");
            ref.setType("Entity");
          }
          else
          if("ejb/TestBean".equals(ref.getName()))
          {
            getApplication().getServer().getCoreOut().println("WARNING: Applying CTS error patch; changing Session ejb-ref to Entity for '"+ref.getRemoteName()+"'");
            ref.setType("Entity");
          }
          else
            throw new InvalidEJBAssemblyException("No location specified and no suitable instance found for the ejb-" + (ref.isLocal() ? "local-" : "") + "ref '" + ref.getName() + "', an EJB with matching home and remote name was found, but it was " + (ref.getType().equalsIgnoreCase("Session") ? "an Entity, not a Session" : "a Session, not an Entity"), null);
        }
      } // end of if (ref.getType() != null)
    } // end of if (r.isEmpty())

    // Before reporting nothing found, the ref is tried once more with the local flag flipped, to
    // tell a wrong tag apart from a missing bean.
    if (r.isEmpty())
    {
      // A clone is flipped so the caller's reference is left unchanged.
      EJBReference ejbRef = (EJBReference) ref.clone();

      ejbRef.setLocal(!ejbRef.isLocal());

      //true when the reference resolves with the opposite local/remote kind; not retried once reversed, to stop the recursion
      boolean cap = false;

      // The nested call gets alreadyReversed true, so it never flips again and the recursion stops
      // after one level; any throwable it raises counts as not found.
      if (! alreadyReversed)
      {
        try
        {
          cap = getHome(ejbRef, true) != null;
        }
        catch (Throwable th)
        {
          cap = false;
        }
      }

      if(cap)
        throw new InvalidEJBAssemblyException("Invalid tag used, ejb-" + (ref.isLocal() ? "local-" : "") + "ref was used for a " + (ref.isLocal() ? "remote" : "local") + " reference in ejb-" + (ref.isLocal()?"local-":"") + "ref '" + ref.getName() + "' (should use the ejb-" + (ref.isLocal() ? "" : "local-") + "ref tag)", null);

      throw new InvalidEJBAssemblyException("No location specified and no suitable instance of the type '" + (remote != null ? remote : home) + "' found for the ejb-" + (ref.isLocal() ? "local-" : "") + "ref " + ref.getName(), null);
    } // end of if (r.isEmpty())

    // With an ejb-link, the first candidate with that exact name, and from the named jar when one
    // was given, is chosen. Without one, a single candidate is taken as is, and several are
    // scored.
    ExposableBeanDescriptor match = null;

    if (ref.getEJBLink() != null)
    {
      for (Iterator i = r.iterator(); i.hasNext();)
      {
        BeanDescriptor b = (BeanDescriptor) i.next();
        // The jar is compared against the module path of the bean's deployment, which is the same
        // text that getEJBPackage(String) matches.
        if (b.getName().equals(ejbLink) &&
            b instanceof ExposableBeanDescriptor &&
            (deployJar == null || b.getPackage().getDeployment().getModule().getPath().equals(deployJar)))
        {
          match = (ExposableBeanDescriptor) b;
          break;
        }
      }

      if (match == null)
        throw new InvalidEJBAssemblyException("No EJB found with an ejb-name matching the ejb-link '" + ejbLink + "'" + (deployJar == null ? "" : (" in ejb-jar '" + deployJar + "'")), null);
    }
    else if (r.size() > 1)
    {
      // pick the bean whose name best matches the reference name
      int set = -1;
      // exp starts unset, and set starts at -1 so the first bean always takes the lead.
      ExposableBeanDescriptor exp = null;
      for(Iterator i = r.iterator();i.hasNext();)
      {
        ExposableBeanDescriptor b = (ExposableBeanDescriptor)i.next();
        int j = StringUtils.getMatchedEndLength(ref.getName(), b.getName());

        // Only a strictly higher score replaces the current choice, so on a tie the earlier bean
        // in search order stays.
        if(j > set)
        {
          set = j;
          exp = b;
        }
      }

      // When the best end-match score is 0, the beans are scored again by getMatchesIn plus
      // getMatchesInBackwards. set stays 0, so a bean must score above 0 to replace the first one;
      // if all score 0, the first candidate is kept.
      if(set==0)
        for(Iterator i = r.iterator();i.hasNext();)
      {
        ExposableBeanDescriptor b = (ExposableBeanDescriptor)i.next();
        int j = StringUtils.getMatchesIn(b.getName(), ref.getName()) + StringUtils.getMatchesInBackwards(b.getName(), ref.getName());

        if(j > set)
        {
          set = j;
          exp = b;
        }
      }

      match = exp;
    }
    else
      match = (ExposableBeanDescriptor) r.iterator().next();

    // The resolved location is written back into the reference before the binding is made.
    ref.setLocation(match.getLocation(true));

    // A bean from a remote package is looked up at once in the application's context; local refs
    // may not point at it.
    if (match.getPackage().isRemote())
    {
      // do remote lookup
      try
      {
        Object remoteHome = application.getContext().lookup(match.getLocation());

        // The lookup happens before this check, so a missing remote home is reported as such even
        // for a local ref.
        if (ref.isLocal())
          throw new InstantiationException("Cannot place a local interface EJB on a remote server ('" + match.getName() + "')");

        return new DelayedHomeBinding(this,
                                      match.getPackage().getDeployment(),
                                      match.getName(),
                                      match.getLocation(),
                                      remoteHome,
                                      null,
                                      false);
      }
      catch (NameNotFoundException e)
      {
        throw new InstantiationException("No remote server with a live instance for the EJBHome " + match.getLocation() + " found");
      }
      catch (NamingException e)
      {
        throw new InstantiationException("Error looking up reference for EJBHome " + match.getLocation() + " from remote server: " + e.getMessage());
      }
      catch (ClassCastException e)
      {
        throw new InstantiationException(match.getLocation() + " did not contain an EJBHome");
      }
    }
    else
    {
      // Local packages hand out a home reference from their own deployment, local or remote as the
      // ref asks.
      return match.getPackage().getDeployment().getHomeReference(this, match.getName(), ref.isLocal());
    }
  }

  /**
   * Resolves a path of the form "jar#bean" or "bean" to a home reference. For example,
   * "orders.jar#ejb/Order" searches only orders.jar, first by location and then by bean name.
   */
  public DelayedHomeBinding getHome(String path, boolean local)
      throws InstantiationException
  {
    if(path==null) throw new NullPointerException("path was null");

    // Splits at the first '#'; without one, part1 stays null and the whole path is the bean part.
    int dot = path.indexOf('#');
    String part1 = dot>=0 ? path.substring(0,dot) : null;
    String part2 = dot>=0 ? path.substring(dot+1) : path;

    if(part1 != null)
    {
      EJBPackageDeployment pkg = getEJBPackage(part1);

      if(pkg==null)
        throw new InvalidEJBAssemblyException("No ejb-jar named '"+part1+"' found in application '"+application.getName()+"'", "20.3.2");

      // Within a named jar the bean part is tried as a location first and as a bean name second.
      BeanDescriptor bd = pkg.getPackage().getBeanByLocation(part2);

      //fall back to the bean name
      if(bd==null){
        bd=pkg.getPackage().getBean(part2);
      }

      if(bd==null)
        throw new InvalidEJBAssemblyException("No bean named/located at '"+part2+"' found in ejb-jar '"+part1+"'", "20.3.2");

      return pkg.getHomeReference(this, bd.getName(), local);
    }
    else
    {
      // Without a jar, only the location search across this container and its parents is used.
      BeanDescriptor bean= getBeanByLocation(part2);

      if(bean==null)
        throw new InvalidEJBAssemblyException("No bean named/located at '"+part2+"' found in application '"+application.getName()+"'", "20.3.2");

      return bean.getPackage().getDeployment().getHomeReference(this, bean.getName(), local);
    }
  }

  /**
   * Returns a copy, so callers can iterate while packages are added or removed.
   */
  public Collection getDeployedPackages()
  {
    if (installedPackages == null)
      return Collections.EMPTY_LIST;

    return new ArrayList(installedPackages);
  }

  /**
   * Writes the home's session-ID counter, the sessions unless they migrated to the cluster, and a
   * -1 terminator to <persistence URL>/<fileName>.ser, which is the format restoreSessions reads.
   */
  public void storeSessions (String fileName, StatefulSessionEJBHome home) throws IOException
  {
    //true if the sessions were migrated to the cluster
    boolean migrated = false;

    // Cluster migration is tried first and happens even when the checks below then return without
    // writing a file.
    if(clusterService != null && home.replicationType != 0)
      migrated = clusterService.attemptSessionMigration(home);

    URL path = config.getPersistenceURL();

    // Without a persistence URL or file name nothing is written.
    if (path == null)
      return;

    if (fileName == null)
    {
        return;
    }

    URL u = ConfigUtils.getURL(path, fileName + ".ser");

    File pathFile = new File(u.getFile());
    IOUtils.makePath(pathFile);

    FileOutputStream fos = new FileOutputStream(u.getFile());
    EJBInternalOutputStream eios = new EJBInternalOutputStream(fos);

    // The counter comes first because restoreSessions reads it when setCurrentID is true.
    eios.writeLong(home.getCurrentID());

    // Sessions that migrated to the cluster are not written again, so the file then holds only the
    // counter and the terminator.
    if (!migrated)
    {
      if (application.getServer().getSFSBEnablePassivation())
      {
        storeSessions(eios, home, false);
      }
      else
      {
        // With passivation disabled, the sessions are invalidated instead of stored.
        home.invalidateSessions();
      }
    }

    // The -1 terminator is always written, so the read loop in restoreSessions ends even when no
    // records were written.
    eios.writeLong(-1);
    eios.flush();
    eios.close();

    fos.close();
  } // end of storeSessions()

  /**
   * Uses passivate=true, so in the non-migration case the sessions are passivated rather than
   * written as records.
   */
  public void storeSessions (EJBInternalOutputStream eios, StatefulSessionEJBHome home, boolean migration_absorb) throws IOException
  {
    this.storeSessions(eios, home, migration_absorb, true);
  }

  /**
   * Handles each session of the home. Invalidated ones are skipped and timed-out ones are removed.
   * With migration_absorb false and passivate true, a session is passivated, or removed if that is
   * impossible, and nothing is written to the stream. Otherwise it is written as a record of ID,
   * checksum, user name, creation time, last access, context attributes and state.
   */
  public void storeSessions (EJBInternalOutputStream eios, StatefulSessionEJBHome home, boolean migration_absorb, boolean passivate) throws IOException
  {
    ContextContainer prev = null;

    // The thread state is fetched once, and its context container is switched per session and
    // restored in the inner finally.
    ThreadState t = ThreadState.getCurrentState();

    for (Iterator i = home.getInstances().entrySet().iterator(); i.hasNext();)
    {
      try
      {
        Map.Entry e = (Map.Entry) i.next();

        StatefulSessionEJBObject stub = (StatefulSessionEJBObject) e.getValue();

        if(OC4JServer.ejbClusterDebug)
          System.out.println((migration_absorb?"Sending across:":"Passivating:")+stub.getClass().getName());

        try
        {
          // The container is saved at the start of each session, so the finally restores the state
          // from before that session even after a continue.
          prev = t.contextContainer;

          // An invalidated session is skipped. A timeout above 0 then removes sessions idle that
          // long, e.g. a 1800000 ms timeout removes one idle for 1900000 ms.
          if (stub.invalidated)
            continue;

          //remove session?
          if(home.sessionTimeout>0 && System.currentTimeMillis() - stub.lastAccessedTime >= home.sessionTimeout)
            stub.remove_X();
          else if( migration_absorb==false && passivate==true )
            if (stub.allowPassivate)
            {
              // Already passivated sessions are left as they are; a failed passivation removes the
              // session.
              if ( stub.isPassivated() == false )
                if ( stub.passivateBean() == false )
                    stub.remove_X();
            }
            else
                stub.remove_X();   //cannot passivate so remove anyway
          else
          {
            //check reentrancy and act accordingly
            boolean reentrant = stub.startCall(t, 15000L, true);

            // startCall waits up to 15000 ms for the session; endCall in the finally releases it
            // with the reentrancy flag that startCall returned.
            try
            {
              //if replicating, ensure that the session is activated.
              if(migration_absorb && stub.isPassivated())
                stub.activateBean(false, true);

              // The session's own home is the context container while its objects are serialized.
              t.contextContainer = stub.getMyHome();
              // The field order here must match readSession, which restoreSessions calls after
              // reading the ID and the check value.
              eios.writeLong(stub.id);
              eios.writeLong(stub.checksum);
              eios.writeUTF(stub.user==null?"":stub.user.getName());
              eios.writeLong(stub.creationTime);
              eios.writeLong(stub.lastAccessedTime);
              // Marks whether the session left through migration.
              stub.migrated=migration_absorb;

              // The stream is given the session context before the attributes and bean state are
              // written.
              eios.sessionContext = stub.context;
              eios.writeObject(stub.context.attributes);
              // With passivate, the passivated form is written and the session is invalidated
              // afterwards, so it is not written twice; otherwise the live object is written.
              eios.writeObject(passivate?stub.passivate():stub.getObject());

              if(passivate)
                stub.invalidated = true;
            }
            finally
            {
              //release lock
              stub.endCall(reentrant, false);
            }
          } // end of else
        } // end of try
        finally
        {
          t.contextContainer = prev;
        }
      } // end of try
      catch (Throwable th)
      {
        // A failure for one session is logged and printed, and the loop goes on with the next
        // session.
        if(OC4JServer.ejbClusterDebug)
          th.printStackTrace();

        application.log("Error serializing EJB-Session", th );
        System.err.println("Error serializing EJB-Session: " + th.getMessage());
      }
    }
  } // end of storeSessions()

  /**
   * Collects matching beans from installed packages, then queued packages, then remote packages,
   * then the parent container, in that order. getHome relies on this order when it picks the first
   * or best candidate. Results are appended as found, with no removal of duplicates.
   */
  public synchronized Collection getBeansByInterface (String homeName, String remoteName, String sessionType, String ejbLink, boolean implyLocal) throws InstantiationException
  {
    // Identical home and remote names are rejected before any search.
    if (homeName != null && homeName.equals(remoteName))
    {
       throw new InvalidEJBAssemblyException("ejb-ref had same name for home and remote (" + homeName + ")", "20.3.2");
    }

    Collection toReturn = new ArrayList();

    // A package that fails to answer is skipped, so one broken package does not hide the beans of
    // the others.
    for (Iterator i = installedPackages.iterator(); i.hasNext();)
    {
      EJBPackageDeployment d = (EJBPackageDeployment) i.next();

      try
      {
        d.getPackage().getBeansByInterface(toReturn, homeName, remoteName, sessionType, ejbLink, implyLocal);
      }
      catch (InstantiationException e)
      {
      } // end of try-catch
    }

    // Queued packages are searched only during setup, while packageQueue is non-null.
    if (packageQueue != null)
    {
      for (Iterator i = packageQueue.iterator(); i.hasNext();)
      {
        EJBPackageDeployment d = (EJBPackageDeployment) i.next();

        try
        {
          d.getPackage().getBeansByInterface(toReturn, homeName, remoteName, sessionType, ejbLink, implyLocal);
        }
        catch (InstantiationException e) { }
      }
    }

    if (remotePackages != null)
    {
      for (Iterator i = remotePackages.iterator(); i.hasNext();)
      {
        EJBPackageDeployment d = (EJBPackageDeployment) i.next();

        try
        {
          d.getPackage().getBeansByInterface(toReturn, homeName, remoteName, sessionType, ejbLink, implyLocal);
        }
        catch (InstantiationException e) {}
      }
    }

    // The parent's results are appended last and go through the same rules in that container.
    if(parent!=null)
      toReturn.addAll(parent.getBeansByInterface(homeName, remoteName, sessionType, ejbLink, implyLocal));

    return toReturn;
  }

  /**
   * Returns the first bean at the location from installed packages, then queued ones, then the
   * parent container, or null. Remote packages are not searched here.
   */
  public synchronized BeanDescriptor getBeanByLocation(String location)
  {
    for (Iterator i = installedPackages.iterator(); i.hasNext();)
    {
      EJBPackageDeployment d = (EJBPackageDeployment) i.next();

      try
      {
        BeanDescriptor b = d.getPackage().getBeanByLocation(location);

        if (b != null)
          return b;
      }
      catch (InstantiationException e) {}
    }

    if (packageQueue != null)
    {
      for (Iterator i = packageQueue.iterator(); i.hasNext();)
      {
        EJBPackageDeployment d = (EJBPackageDeployment) i.next();

        try
        {
          BeanDescriptor b = d.getPackage().getBeanByLocation(location);

          if (b != null)
            return b;
        }
        catch (InstantiationException e) {}
      }
    }

    if(parent!=null)
      return parent.getBeanByLocation(location);

    return null;
  }

  /**
   * Returns one shared RuntimeSecurityRole per distinct role set, creating it on first request.
   * The Set is used as a hash key, so it must not change after being passed in.
   */
  public synchronized RuntimeSecurityRole getRuntimeSecurityRole(Set roles)
  {
    if (roleCombinations == null)
      roleCombinations = new HashMap();

    RuntimeSecurityRole r = (RuntimeSecurityRole) roleCombinations.get(roles);

    if (r == null)
    {
      r = new RuntimeSecurityRole(application.getUserManager(), roles);
      roleCombinations.put(roles, r);
    }

    return r;
  }

  /**
   * Matches the module by identity, not equality, so the EJBModule object from the config must be
   * passed.
   */
  public synchronized EJBPackageDeployment getEJBPackage(EJBModule pack)
  {
    for (int i = 0; i < installedPackages.size(); i++)
    {
      EJBPackageDeployment d = (EJBPackageDeployment) installedPackages.get(i);

      if (d.module == pack)
        return d;
    }

    return null;
  }

  /**
   * Turns off burst mode on each installed package's archive context; a naming error is printed
   * and the loop goes on.
   */
  public synchronized void unlockJars()
  {
    for (Iterator i = installedPackages.iterator(); i.hasNext();)
    {
      EJBPackageDeployment d = (EJBPackageDeployment) i.next();

      try
      {
        if (d.getContext() instanceof ArchiveContext)
          ((ArchiveContext) d.getContext()).setBurstMode(false);
      }
      catch (NamingException e)
      {
        System.err.println("IO Error: "+e.getMessage());
      }
    }
  }

  public synchronized void flushCache()
  {
    // Also locks the list itself, in addition to the container lock that the method already holds.
    synchronized(installedPackages)
    {
      Iterator ipi = installedPackages.iterator();
      while(ipi.hasNext())
      {
         ((EJBPackageDeployment) ipi.next()).flushCache();
      }
    }
  }

  /**
   * Serves a class's bytes from the container loader's contexts, searched in order until one holds
   * the entry. It returns null when the loader is not a ContextClassLoader or no context has the
   * class.
   */
  public RemoteData getClassData(String name, long lastModified) throws IOException
  {
    if (!(loader instanceof ContextClassLoader))
      return null;

    ContextClassLoader l = (ContextClassLoader) loader;
    Context[] ctx = l.getContexts();

    // For example, "com.x.Foo" becomes the entry name "com/x/Foo.class".
    String className = name.replace('.', '/').concat(".class");

    for (int i = 0; i < ctx.length; i++)
    {
      Context c = ctx[i];

      try
      {
        Object o = c.lookup(className);

        if (o instanceof byte[])
        {
          long time = 0;

          // Contexts that do not track modification times report 0, and then the bytes are always
          // sent.
          if (c instanceof LastModifiedContainer)
          {
            time = ((LastModifiedContainer) c).getLastModified(className);
          }

          // the requester's copy is current (compared at second precision)
          if (lastModified / 1000 == time / 1000 && lastModified > 0)
            return new RemoteData(null, lastModified);

          // The bytes are sent with the context's time unless the requester's positive time
          // matches in whole seconds; e.g. 12345678 and 12345999 both give 12345, so that case
          // returns no bytes.
          return new RemoteData((byte[]) o, time);
        }
      }
      catch (NameNotFoundException e)
      {
      }
      catch (NamingException e)
      {
        throw new IOException(e.getMessage());
      }
    }

    return null;
  }

  /**
   * Null outside the preInit-to-postInit window.
   */
  public List getPackageQueue()
  {
    return packageQueue;
  }

  /**
   * Adds the container loader's classpaths to the buffer only when the loader is a
   * ContextClassLoader.
   */
  public void appendLibraryPaths(StringBuffer s)
  {
    if (loader instanceof ContextClassLoader)
    {
      ContextClassLoader l = (ContextClassLoader) loader;

      l.appendClasspaths(s, false);
    }
  }

  public String getProperCMTSourceName(String s)
  {
    return application.getProperCMTSourceName(s);
  }

  public DatabaseSchema getDatabaseSchema(String s) throws InstantiationException
  {
    return application.getDatabaseSchema(s);
  }

  public void addHome(AbstractEJBHome h)
  {
    this.homes.add(h);
  }

  /**
   * Finds the module with that path in the application's config, not this container's, and then
   * its installed deployment by identity. It returns null if either is missing.
   */
  public EJBPackageDeployment getEJBPackage(String packageName)
  {
    EJBModule pack = null;
    Collection setOfEjbPackages = getApplication().getConfig().getEJBPackages();

    if(setOfEjbPackages!=null)
    {
      for (Iterator i = setOfEjbPackages.iterator(); i.hasNext();)
      {
        EJBModule test = (EJBModule) i.next();

        if (test.getPath().equals(packageName))
        {
          pack = test;
          break;
        }
      }

    }

    if (pack != null)
      return getEJBPackage(pack);

    return null;
  }

  //
  // add EJBModule MBean
  //
  public void addEJBModuleMBean(EJBModuleCallBackIf cback, String moduleName)
  {
	  // The MBean is named from the application name and the module name; any earlier registration
	  // under that name is removed first so the new registration does not collide. JMX failures
	  // are printed and rethrown unchecked.
	  MBeanServer mbsvr = Oc4jMBeanServerFactory.getMBeanServer();
	  oracle.oc4j.admin.management.mbeans.EJBModule ejbModuleMBean = new oracle.oc4j.admin.management.mbeans.EJBModule(
		  cback, application.getName(), moduleName
	  );

      try {
		  if (mbsvr.isRegistered(ejbModuleMBean.getobjectName()))
		  {
			  removeEJBModuleMBean(moduleName);
		  }

		  mbsvr.registerMBean(ejbModuleMBean,ejbModuleMBean.getobjectName());
	  }
	  catch ( MalformedObjectNameException ex ) {
		  ex.printStackTrace();
		  throw new java.lang.RuntimeException(ex.getMessage());
	  }
	  catch ( MBeanRegistrationException ex ) {
		  ex.printStackTrace();
		  throw new java.lang.RuntimeException(ex.getMessage());
	  }
	  catch ( InstanceAlreadyExistsException ex ) {
		  ex.printStackTrace();
		  throw new java.lang.RuntimeException(ex.getMessage());
	  }
	  catch ( NotCompliantMBeanException ex ) {
		  ex.printStackTrace();
		  throw new java.lang.RuntimeException(ex.getMessage());
	  }

  }

  public void removeEJBModuleMBean(String moduleName)
  {
	  MBeanServer mbsvr = Oc4jMBeanServerFactory.getMBeanServer();
	  // The MBean is built with a null callback only to compute the object name, and it is
	  // unregistered only if registered.
	  oracle.oc4j.admin.management.mbeans.EJBModule ejbModuleMBean = new oracle.oc4j.admin.management.mbeans.EJBModule(
		null, application.getName(), moduleName
	  );
	  try {
		  if (mbsvr.isRegistered(ejbModuleMBean.getobjectName()))
		  {
			  mbsvr.unregisterMBean(ejbModuleMBean.getobjectName());
		  }
	  }
	  catch ( MalformedObjectNameException ex ) {
		  ex.printStackTrace();
		  throw new java.lang.RuntimeException(ex.getMessage());
	  }
	  catch ( MBeanRegistrationException ex ) {
		  ex.printStackTrace();
		  throw new java.lang.RuntimeException(ex.getMessage());
	  }
	  catch ( InstanceNotFoundException ex ) {
		  ex.printStackTrace();
		  throw new java.lang.RuntimeException(ex.getMessage());
	  }

  }
  /**
   * Derives the MBean module name from the module path. The path is XML-encoded, a trailing '/' is
   * dropped, and the text after the last '/' up to the last '.' is kept. For example,
   * "lib/orders.jar/" gives "orders". In "a.b/c" the dot comes before the name, so "c" is kept
   * whole.
   */
  public static String getEJBModuleName(Module module)
  {
    String moduleName = module.getPath();

    // just to be safe, if the path contains weird
    // characters - substitute them
    moduleName = XMLUtils.encode(moduleName);

    // get rid of trailing slash
    if( moduleName.endsWith("/") )
      moduleName = moduleName.substring(0,moduleName.length() - 1);

    // get rid of leading path info, everything
    // up to and including the last slash
    int  startIndx = moduleName.lastIndexOf('/') + 1;

    // get rid of the trailing file suffix (e.g. ".jar")
    int endIndx = moduleName.lastIndexOf('.');
    // The suffix is cut only when the last dot lies inside the final segment.
    if( endIndx > startIndx )
      return moduleName.substring(startIndx,endIndx);
    else
      return moduleName.substring(startIndx);
  }


  //duplicate code
  public synchronized void preInit(EJBContainerConfig config, ApplicationInstallation m)
          throws InstantiationException
  {
          // Unbinds and drops every installed package, not only the ones missing from the new
          // configuration; those missing ones are only additionally logged. It then builds a
          // deployment for each configured module. Remote modules go to remotePackages. Local ones
          // go to packageQueue and moduleQueue at the same index, which the postInit methods
          // depend on. setConfig has cleared the loader, so the libraries make a new one first.
          initLibraries(config);
          // The cast holds because initLibraries, just called, always leaves a ContextClassLoader
          // in this.loader.
          ContextClassLoader loader = (ContextClassLoader) this.loader;

          try
          {
          	  // Queues and remotePackages are reset so that only this config's modules are set up.
          	  this.config = config;
          	  packageQueue = new ArrayList();
          	  remotePackages = null;
          	  moduleQueue = new ArrayList();

          	  Collection      ejbModules = config.getEJBPackages();

      	           application.flushDynamicLoaders(); //strict deploy

                  //undeploy
                  for (Iterator i = installedPackages.iterator(); i.hasNext();)
                  {
                          EJBPackageDeployment unwanted = (EJBPackageDeployment) i.next();

                          EJBModule unwantedPackage = unwanted.module;

                          if(!ejbModules.contains(unwantedPackage)) {
                                  application.logAndPrint("Uninstalling "+unwantedPackage.getPath()+" from application "+application.getName()+"...");
                          }

                          homes.removeAll(unwanted.getDeployedHomes());
                          unwanted.unbindHomes(this);

			  // The name is computed from the unwanted module before the deployment is dropped.
			  String moduleName = getEJBModuleName(unwantedPackage);

			  //
			  // remove EJBModule MBean
			  //
			  removeEJBModuleMBean(moduleName);

			  // notify after the mbean removal
			  unwanted.notifyPMs(0, null);

 			  // The deployment is dropped only after its homes were unbound, its MBean removed and
 			  // its PMs notified.
 			  i.remove();
		  }

		  for (Iterator i = ejbModules.iterator(); i.hasNext();)
		  {
			  EJBModule p = (EJBModule) i.next();

			  try
			  {
				  //todo: we need a better way of determing missing urls
				  Context context = config.getContext();

				  Context ctx = null;

				  // The module is opened from the config URL, from a file URL, or as a subcontext
				  // of the config context, depending on what the config provides.
				  if (context == null)
				  {
					  //make a default context from the config URL
					  URL url = ConfigUtils.getURL(config.getURL(), p.getPath());

					  ctx = ContextUtils.getContext(url, false);
				  }
			  	  else if (context instanceof FileContext)
			  	  {
					  ctx = ContextUtils.getContext(ConfigUtils.getURL(((FileContext) context).getFile().toURL(), p.getPath()), false);
				  }
				  else
				  {
					  ctx = ContextUtils.getContext(context, p.getPath(), false);
				  }

				  // Remote modules only get a deployment and class loader and are not queued for
				  // compiling or binding.
				  if (p.isRemote())
				  {
					  EJBPackageDeployment d =
						  new EJBPackageDeployment(
						  	(EnterpriseArchive) application.getConfig(), this, ctx,
						  	p, application.getLibraryClassLoader(),
							null,
							true,
							loader);
						d.getEJBClassLoader();

  						if (remotePackages == null)
					  	{
							remotePackages = new ArrayList();
						}

						remotePackages.add(d);
					}
					else
					{
						if (application.getLibraryClassLoader() == null)
							throw new InternalError("application.getLib loader was null");

						EJBPackageDeployment d
					        =  new EJBPackageDeployment(
						  	(EnterpriseArchive) application.getConfig(),
						  	this,
							ctx,
							p,
							application.getLibraryClassLoader(),
							null,
							true,
							loader );
						d.getEJBClassLoader();
						// Parallel entries: postInit reads packageQueue.get(i) and
						// moduleQueue.get(i) as the same module.
						packageQueue.add(d);
						moduleQueue.add(p);
					}
				}
				catch (NamingException ex)
				{
					// The namespace name of the config context is included when it can be
					// obtained.
					try
					{
						throw new InstantiationException("Unable to load EJB-jar '" + p.getPath() + "' in '" + application.getConfig().getDisplayName() + "' (" + config.getContext().getNameInNamespace() + ")");
					}
					catch (NamingException x)
					{
						throw new InstantiationException("Unable to load EJB-jar '" + p.getPath() + "' in '" + application.getConfig().getDisplayName() + "'");
					}
				}
			}

			// A loader that received no contexts is replaced by the library loader.
			if (!loader.containsContexts())
			{
				this.loader = application.getLibraryClassLoader();
			}
			else
			{
				this.loader = loader;
			}
		}
		catch ( MalformedURLException e )
		{
			throw new InstantiationException("Error initializing ejb-module, malformed URL: " + e.getMessage());
		}
		catch (IOException e)
		{
			throw new InstantiationException("Error initializing ejb-module, IO Error: " + e.getMessage());
		}
	}


  //duplicate code
  public void postInitSplit(EJBContainerConfig config, ApplicationInstallation installation)
          throws InstantiationException
  {
          // Processes each queued package fully before moving to the next: check, notify, compile
          // if needed, bind homes, install, notify again. Unlike postInitOld, a compilation or I/O
          // failure aborts the run.
          if (ApplicationServer.DEBUG)
                  System.out.println(this + ".postInit(" + config + ", " + installation +")" + ":begin");

          try
          {

                  // Each package that needs deployment gets its own Compilation.
                  Compilation c = null;

                  for (int i = 0; i < packageQueue.size(); i++)
                  {
                          EJBModule p = (EJBModule) moduleQueue.get(i);

                          URL configURL = config.getURL();

                          // Used only in messages; for an .ear config URL a '/' is appended so the
                          // module path resolves beneath the archive.
                          URL url = configURL == null ? null : ConfigUtils.getURL( configURL.getFile().endsWith(".ear") ? new URL(configURL.toExternalForm() + "/") : configURL , p.getPath());
                          EJBPackageDeployment d = (EJBPackageDeployment) packageQueue.get(i);

                          System.out.println("Installation: "+installation+" EJBModule: "+p.toString() );
                          try
                          {
                                  String needsDeployment = d.getPackage().isDeployed();
                                  // start to notify the PM known to us at this point.
                                  d.notifyPMs(1, null);

                                  // Packages needing deployment are compiled with the classpath
                                  // minus any trailing separator, then set to read mode.
                                  if (needsDeployment != null)
                                  {
                                          d.flushCachedInfo();

                                          System.out.print("Auto-deploying " + p.getPath() + " (" +  needsDeployment + ")... ");
                                          System.out.flush();

                                          //what is the current classpath?
                                          String classpath = application.getClasspath();

                                          //remove the trailing path separator
                                          if (classpath.endsWith(File.pathSeparator))
                                                  classpath = classpath.substring(0, classpath.length() - 1);

                                          try
                                          {
                                                  //do compilation
                                                  c = new Compilation(this, d, classpath);
													c.compile(true);
                                                  //return to read-mode
                                                  needsDeployment = null;
                                                  try
                                                  {
                                                          d.getPackage().setReadMode();
                                                  }
                                                  catch (NamingException e)
                                                  {
                                                          try
                                                          {
                                                                  application.getServer().getErrorWriter().println("Error deploying package at " + d.getPackage().getContext().getNameInNamespace() + ", error when processing archive");

                                                                  throw new InstantiationException("Error deploying package at " + d.getPackage().getContext().getNameInNamespace() + ", error when processing archive");
                                                          }
                                                          catch (NamingException x)
                                                          {
                                                                  throw new InstantiationException("Error deploying package at " + d.getPackage().getURL() + ", error when processing archive");
                                                          }
                                                  }

                                                  application.log("Auto-deploying " + p.getPath() + "... done.");
													System.out.println("done.");
                                          }
                                          catch (CompilationException e)
                                          {
                                                  // Reported on the error writer and then rethrown, so
                                                  // the remaining packages are not processed.
                                                  try
                                                  {
                                                          application.getServer().getErrorWriter().println("\nError compiling " + d.getPackage().getContext().getNameInNamespace() + ": " + e.getMessage());
                                                  }
                                                  catch (NamingException x) { ; }
													throw new InstantiationException("\nError compiling " + d.getPackage().getContext().getNameInNamespace() + ": " + e.getMessage());

                                          }
                                  }

	                          // Packages compiled above reach this point with needsDeployment
	                          // cleared, as do packages that were already deployed.
	                          if(needsDeployment == null)
                                  {
         	                          d.getEJBClassLoader();

                                          try
                                          {
                                                  d.bindHomes(this);
                                          }
                                          catch (InstantiationException e)
                                          {
                                                  // On a bind failure the deployment is recorded for
                                                  // undeploy before the error is thrown.
                                                  d.module=p; //restore
                                                  addEJBPackageForUndeploy(d);
                                                  application.getServer().getErrorWriter().println("Error deploying " + url + " homes: " + e.getMessage());

                                                  throw new InstantiationException("Error deploying " + url + " homes: " + e.getMessage());
                                          }

                                          // Roles are set and the module is assigned before
                                          // addEJBPackage keys on it.
                                          d.setRuntimeSecurityRoles(this);
                                          d.module=p;
	                                  addEJBPackage(d);
	                                  homes.addAll(d.getDeployedHomes());
                                  }
                          } // end of try
                          catch (IOException e)
                          {
                                  // I/O and instantiation errors are written out and rethrown with
                                  // the application name and module URL.
                                  application.getServer().getErrorWriter().println("Error in application " + getApplication().getName() + ": Error loading package at " + url + ", IO error: " + e.getMessage());
                                  throw new InstantiationException("Error in application " + getApplication().getName() + ": Error loading package at " + url + ", IO error: " + e.getMessage());
                          }
                          catch (InstantiationException e)
                          {
                                  application.getServer().getErrorWriter().println("Error in application " + getApplication().getName() + ": Error loading package at " + url + ", " + e.getMessage());
                                  throw new InstantiationException("Error in application " + getApplication().getName() + ": Error loading package at " + url + ", " + e.getMessage());
                          }
                          // The PMs are notified with the application as the thread's context
                          // container, and the previous container is put back in the finally.
                          ThreadState t = ThreadState.getCurrentState();
                          ContextContainer prev = t.contextContainer;
                          try
                          {
                                  t.contextContainer = application;
                                  // before the last notification.
                                  d.notifyPMs(3, null);
                          }
                          finally
                          {
                                  t.contextContainer = prev;
                          }
                  }

                  // Called only after every package was processed without error.
                  setContexts();
          }

          catch ( MalformedURLException e )
          {
                  throwInstantiationException("Error initializing ejb-module; malfored URL." , e );
          }
          catch ( IOException e )
          {
                  throwInstantiationException("Error initializing ejb-module; IO Error" , e );
          }
          catch ( Exception e )
          {
                  // This catch also receives the InstantiationExceptions thrown above, so callers
                  // get messages prefixed "Error initializing ejb-module; Exception".
                  throwInstantiationException("Error initializing ejb-module; Exception" , e );
          }
          finally
          {
                  // Runs on success and failure alike: queued lookups end and sessions are
                  // initialized.
                  packageQueue = null;       //release memory
                  initializeSessions();

                  if (ApplicationServer.DEBUG)
                          System.out.println(this + ".postInit(" + config + ", " + installation +")");
          }
  }

  /**
   * Picks the batch or per-package path from ejbDeployInBatch and prints the elapsed time when
   * PROFILE is set.
   */
  public void postInit(EJBContainerConfig config, ApplicationInstallation installation)
    throws InstantiationException
  {
     long start_run = System.currentTimeMillis();
     long stop_run  = 0;
     if(ejbDeployInBatch)
      postInitBatch(config,installation);
     else
      postInitSplit(config,installation);

     if(PROFILE)
     {
        stop_run = System.currentTimeMillis();
        System.out.println("EJBContainer postInit elapsed time: "+(stop_run - start_run));
     }
  }

  /**
   * Works in three passes over the queue. First, code is generated for every package that needs
   * deployment and the sources are collected. Second, all sources are compiled in one batch.
   * Third, each package's code is loaded, its homes are bound and it is installed. Packages that
   * need no deployment are just bound in the third pass.
   */
  public void postInitBatch(EJBContainerConfig config, ApplicationInstallation installation)
	      throws InstantiationException
  {
          if (ApplicationServer.DEBUG)
                  System.out.println(this + ".postInit(" + config + ", " + installation +")" + ":begin");

          // Batch compilation, kept outside the try so the finally can clean up after it.
          Compilation onecom = null;
          // Set when any package generated code; the finally then prints "done.".
          boolean doing_setup = false;

          try
          {
                  Compilation c = null;
                  // Sources from all packages, compiled together in the second pass.
                  List sources = new ArrayList();

                  for (int i = 0; i < packageQueue.size(); i++)
                  {
                          EJBModule p = (EJBModule) moduleQueue.get(i);

                          URL configURL = config.getURL();

                          URL url = configURL == null ? null : ConfigUtils.getURL( configURL.getFile().endsWith(".ear") ? new URL(configURL.toExternalForm() + "/") : configURL , p.getPath());
                          EJBPackageDeployment d = (EJBPackageDeployment) packageQueue.get(i);

                          try
                          {
                                  String needsDeployment = d.getPackage().isDeployed();
                                  // start to notify the PM known to us at this point.
                                  d.notifyPMs(1, null);

                                  if (needsDeployment != null)
                                  {
                                          d.flushCachedInfo();

                                          System.out.println("Auto-deploying - " + p.getPath() + " (" +  needsDeployment + ")... ");
                                          System.out.flush();

                                          //what is the current classpath?
                                          String classpath = application.getClasspath();

                                          //remove the trailing path separator
                                          if (classpath.endsWith(File.pathSeparator))
                                                  classpath = classpath.substring(0, classpath.length() - 1);

                                          // The Compilation is kept on the deployment so the third
                                          // pass can load the generated code with it.
                                          c = new Compilation(this, d, classpath);

                                          /* Create a list of all sources to compile */
                                          sources.addAll(c.doGenerateCode());

                                          /* store compilation in ejbpackage deployment */
                                          d.setCompilation(c);
                                          doing_setup = true;
                                  } // end of if (needsDeployment != null)
                            } // end of try
                            catch (IOException e)
                                  {

                                          // An I/O failure while generating aborts the run and
                                          // names the failing package when its context name can be
                                          // read.
                                          try
                                          {
                                                  application.getServer().getErrorWriter().println("\nError compiling " + d.getPackage().getContext().getNameInNamespace() + ": " + e.getMessage());
                                          }
                                          catch (NamingException x) { ; }
                                                  throw new InstantiationException("\nError compiling " + d.getPackage().getContext().getNameInNamespace() + ": " + e.getMessage());
                                   }
                   } // end of for (int i = 0; i < packageQueue.size(); i++)

                                   /* compile the sources just collected */
                                   if (sources.size() > 0) {
                                          String classpath = application.getClasspath();

                                          //remove the trailing path separator
                                          if (classpath.endsWith(File.pathSeparator))
                                                  classpath = classpath.substring(0, classpath.length() - 1);

                                           System.out.println("Auto-deploying - compiling and loading... ");
                                           System.out.flush();
                                           // The batch compilation is built for the first queued
                                           // package and compiles the sources of all packages at
                                           // once.
                                           EJBPackageDeployment d = (EJBPackageDeployment) packageQueue.get(0);

                                           onecom = new Compilation (this, d, classpath);
                                           onecom.doBatchCompile(sources);

                                  }

                                  /* now load the compiled packages */
                                  for (int i = 0; i < packageQueue.size(); i++)
                                  {
                                          EJBModule p = (EJBModule) moduleQueue.get(i);

                                          URL configURL = config.getURL();

                                          URL url = configURL == null ? null : ConfigUtils.getURL( configURL.getFile().endsWith(".ear") ? new URL(configURL.toExternalForm() + "/") : configURL , p.getPath());
                                          EJBPackageDeployment d = (EJBPackageDeployment) packageQueue.get(i);

                                          try
                                          {
                                                  // Asked again; only packages that still report
                                                  // needing deployment load code through their stored
                                                  // Compilation.
                                                  String needsDeployment = d.getPackage().isDeployed();


                                                  if (needsDeployment != null)
                                                  {

                                                          try {
                                                                   // Each package loads with the Compilation stored in
                                                                   // the first pass, then returns to read mode.
                                                                   c = d.getCompilation();
                                                                   c.doLoadCode();

                                                                  //return to read-mode
                                                                  needsDeployment = null;
                                                                  try
                                                                  {
                                                                          d.getPackage().setReadMode();
                                                                  }
                                                                  catch (NamingException e)
                                                                  {
                                                                          try
                                                                          {
                                                                                  application.getServer().getErrorWriter().println("Error deploying package at " + d.getPackage().getContext().getNameInNamespace() + ", error when processing archive");

                                                                                  throw new InstantiationException("Error deploying package at " + d.getPackage().getContext().getNameInNamespace() + ", error when processing archive");
                                                                          }
                                                                          catch (NamingException x)
                                                                          {
                                                                                  throw new InstantiationException("Error deploying package at " + d.getPackage().getURL() + ", error when processing archive");
                                                                          }
                                                                  }

                                                                  application.log("Auto-deploying " + p.getPath() + "... done.");
                                                          }
                                                          catch (CompilationException e)
                                                          {
                                                                  try
                                                                  {
                                                                          application.getServer().getErrorWriter().println("\nError compiling " + d.getPackage().getContext().getNameInNamespace() + ": " + e.getMessage());
                                                                  }
                                                                  catch (NamingException x) { ; }
                                                                          throw new InstantiationException("\nError compiling " + d.getPackage().getContext().getNameInNamespace() + ": " + e.getMessage());

                                                          }
                                                  }

                                                  // From here the steps match the per-package path:
                                                  // bind homes, set roles, install, publish homes.
                                                  if(needsDeployment == null)
                                                  {
                                                          d.getEJBClassLoader();

                                                          try
                                                          {
                                                                  d.bindHomes(this);
                                                          }
                                                          catch (InstantiationException e)
                                                          {
                                                                  d.module=p; //restore
                                                                  // A bind failure records the deployment for undeploy
                                                                  // before the error is rethrown.
                                                                  addEJBPackageForUndeploy(d);
                                                                  application.getServer().getErrorWriter().println("Error deploying " + url + " homes: " + e.getMessage());

                                                                  throw new InstantiationException("Error deploying " + url + " homes: " + e.getMessage());
                                                          }

                                                          d.setRuntimeSecurityRoles(this);
                                                          d.module=p;
                                                          addEJBPackage(d);
                                                          homes.addAll(d.getDeployedHomes());
                                                  }
                                          } // end of try
                                          catch (IOException e)
                                          {
                                                  application.getServer().getErrorWriter().println("Error in application " + getApplication().getName() + ": Error loading package at " + url + ", IO error: " + e.getMessage());
                                                  throw new InstantiationException("Error in application " + getApplication().getName() + ": Error loading package at " + url + ", IO error: " + e.getMessage());
                                          }
                                          catch (InstantiationException e)
                                          {
                                                  application.getServer().getErrorWriter().println("Error in application " + getApplication().getName() + ": Error loading package at " + url + ", " + e.getMessage());
                                                  throw new InstantiationException("Error in application " + getApplication().getName() + ": Error loading package at " + url + ", " + e.getMessage());
                                          }
                                          // The second PM notification runs with the application
                                          // as the thread's context container, restored
                                          // afterwards.
                                          ThreadState t = ThreadState.getCurrentState();
                                          ContextContainer prev = t.contextContainer;
                                          try
                                          {
                                                  t.contextContainer = application;
                                                  // before the last notification.
                                                  d.notifyPMs(3, null);
                                          }
                                          finally
                                          {
                                                  t.contextContainer = prev;
                                          }

                                  }

                  setContexts();
          }

          catch ( MalformedURLException e )
          {
                  throwInstantiationException("Error initializing ejb-module; malfored URL." , e );
          }
          catch ( IOException e )
          {
                  throwInstantiationException("Error initializing ejb-module; IO Error" , e );
          }
          catch ( Exception e )
          {
                  // Also catches the InstantiationExceptions thrown above and wraps them with the
                  // "Exception" prefix.
                  throwInstantiationException("Error initializing ejb-module; Exception" , e );
          }
          finally
          {
                  if(doing_setup){
                     System.out.println("done.");
                  }

                  // The batch compilation is cleaned up whether or not loading succeeded.
                  if ( onecom != null)
                     onecom.postCompilationCleanup();

                  // Nulling the queue ends lookups in packages still being set up; sessions are
                  // then initialized even after a failure.
                  packageQueue = null;       //release memory
                  initializeSessions();

                  if (ApplicationServer.DEBUG)
                          System.out.println(this + ".postInit(" + config + ", " + installation +")");
          }
  }

  /**
   * Throws an InstantiationException whose message is msg, a space and the cause's message; only
   * the message of the cause is carried, not the cause itself.
   */
  private void throwInstantiationException(String msg, Exception cause)
     throws InstantiationException
  {
      InstantiationException e =
       new InstantiationException( msg + " " + cause.getMessage() );
      throw e;
  }
}
