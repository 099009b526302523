/*
 * Implements a naming context for one application that keeps ordinary objects in a local map and
 * sends remote, serializable and delayed objects to an RMI context once one is attached. Lookups
 * try the java:comp namespace first, which is resolved from the current thread's module container
 * and the server's services. After that they try this application's map, then the parent
 * application's map, then either the RMI context or the parent's full lookup, and finally an IIOP
 * context for corbaname and corbaloc names. setRMIContext moves EJB homes and delayed bindings
 * from the map into the RMI context, and unsetRMIContext detaches it again. A static exemplar lets
 * one instance act as the factory for new contexts.
 */
package com.dorbevel.server;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.naming.FlatNameParser;
import com.dorbevel.naming.SubContext;
import com.dorbevel.naming.memory.FlatMapContext;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.MessageDrivenHome;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.rmi.ClusteredRMIService;
import com.dorbevel.server.rmi.RMIContext;
import com.oracle.ejb.HandleDelegateImpl;
import com.oracle.iiop.server.IIOPInitialContextFactory;
import com.oracle.iiop.server.IIOPUtil;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import oracle.appserver.naming.BindingsEnumeration;

import org.omg.CORBA.ORB;

/**
 * A class to handle both naming lookup and rmi lookup.
 */
public class ApplicationContext
  implements Context
{
  /**
   * The application for which this context was created.
   */
  private Application application;

  /**
   * A hashtable for all the bindables (non RMI objects or local
   * stubs)
   */
  private Map bindings = new HashMap();

  /**
   * Null until setRMIContext or the first rebind attaches one. While it is set, remote,
   * serializable and delayed objects are bound here instead of in the local map.
   */
  private RMIContext rmiContext;

  /**
   * An object to check permissions when an objects is bound, rebound,
   * unbound, or listed. It delegates to a RoleManager.
   */
  private NamespaceAccessController controller;
  
  /**
   * When set, createApplicationContext asks this instance to build new contexts, so a subclass
   * that overrides newApplicationContext can supply its own context type; when null, plain
   * ApplicationContext objects are built.
   */
  private static ApplicationContext m_exemplar = null; 



  /**
   * Static factory used in place of the protected constructor; which type it returns depends on
   * the exemplar most recently passed to setExemplar.
   */
  public static ApplicationContext createApplicationContext(Application application )
  {
    
    return (m_exemplar== null) ? 
    new ApplicationContext(application) : m_exemplar.newApplicationContext(application);
  }
  public static void setExemplar(ApplicationContext ctx){
    m_exemplar = ctx; 
    
  }
  
  
  /**
   * The base version builds a plain context; an instance registered as exemplar can override it to
   * return a subclass.
   */
  public  ApplicationContext newApplicationContext(
  Application application ){
    return new ApplicationContext(application);
  }
  
  /**
   * Drops the cached controller, so the next getNamespaceAccessController call fetches a new one
   * from the application config.
   */
  public void clearNamespaceAccessController(){
    controller = null;
  }

  protected ApplicationContext(Application application )
  {
    
    this.application = application;
  }

  void unsetRMIContext()
  {
    // With no context attached there is nothing to undo, and the setApplicationContext call below
    // would dereference null.
    if(rmiContext == null)
      return;

    // Unbind EJB homes and delayed bindings from the RMI context
    synchronized(bindings)
    {
      // Walks the local map and, for each EJB home or delayed binding still in it, unbinds the
      // same name from the RMI context and drops the local entry. If the unbind fails, the entry
      // is left in place.
      Iterator it = bindings.entrySet().iterator();
      while(it.hasNext())
      {
        Map.Entry e = (Map.Entry) it.next();
        if(e.getValue() instanceof AbstractEJBHome
            || e.getValue() instanceof DelayedBinding)
        {
          try
          {
            rmiContext.unbind((String) e.getKey());
            // Removing through the iterator, not through the map, avoids a
            // ConcurrentModificationException while the walk is in progress.
            it.remove();
          }
          catch (NamingException ne)
          {
            // ignore
          }
        }
      }
    }
    // The RMI context is told it no longer belongs to this application, and after detaching, later
    // binds of any object go to the local map.
    rmiContext.setApplicationContext(null);
    rmiContext = null;
  }

  void setRMIContext(RMIContext rmiContext)
  {
    // Re-attaching the same context is a no-op, so already moved entries are not bound a second
    // time.
    if(this.rmiContext == rmiContext)
      return;

    this.rmiContext = rmiContext;
    // The back-link is set before the move, so the RMI context knows its application while the
    // entries are being bound into it.
    rmiContext.setApplicationContext(this);

    // Move everthing from local over to RMI
    synchronized(bindings)
    {
      // Only EJB homes and delayed bindings are moved; other local objects stay in the map, and an
      // entry whose bind throws also stays local.
      Iterator it = bindings.entrySet().iterator();
      while(it.hasNext())
      {
        Map.Entry e = (Map.Entry) it.next();
        if(e.getValue() instanceof AbstractEJBHome
          || e.getValue() instanceof DelayedBinding)
        {
          try
          {
            rmiContext.bind((String) e.getKey(), e.getValue());
            it.remove();
          }
          catch (NamingException ne)
          {
            // ignore
          }
        }
      }
    }
  }

  public Object lookup(String name)
    throws NamingException
  {
    // By default a name not found locally is also searched for in the RMI context.
    return lookup(name, true);
  }

  /**
   * <p>
   * Handles java:comp lookups
   * </p>
   * 
   * @param fname
   *          the full requested name, starting with java:comp
   */
  public Object lookupJavaComp(String fname) throws NamingException {

    Object ret = null;

    // java:comp/env
    if(fname.regionMatches(9 /* "java:comp".length() */,
                           "/env",
                           0,
                           4))
    {
      // Any name whose characters 9 to 12 read "/env" comes here, so both "java:comp/env/jdbc/x"
      // and "java:comp/envelope" do; the latter then gets back the environment context itself.
      ret = lookupJavaCompEnv(fname);
    }
    // java:comp/.*
    else
    {
      // A bare "java:comp" also comes here, because regionMatches returns false when the compared
      // region runs past the end of the string.
      ret = lookupJavaCompRsrc(fname);
    }

    return ret;
  }

  /**
   * Hash codes of the fixed resource names are computed once, so lookupJavaCompRsrc can dispatch
   * by comparing fname.hashCode() with ints instead of testing string equality.
   */
  static int
    k_UserTransaction = "java:comp/UserTransaction".hashCode(),
    k_pmTransactionManager = "java:comp/pm/TransactionManager".hashCode(),
    k_UserManager = "java:comp/UserManager".hashCode(),
    k_ThreadPool = "java:comp/ThreadPool".hashCode(),
    k_RoleManager = "java:comp/RoleManager".hashCode(),
    k_Logger = "java:comp/Logger".hashCode(),
    k_HandleDelegate = "java:comp/HandleDelegate".hashCode(),
    k_ORB = "java:comp/ORB".hashCode();

  /**
   * <p>
   * Handles java:comp lookups that are not /env
   * </p>
   * 
   * @param fname
   *          the full requested name, starting with java:comp
   */
  private Object lookupJavaCompRsrc(String fname) throws NamingException {

    Object ret = null;

    // The name is matched against the precomputed hashes first, then against exactly "java:comp"
    // and the "java:comp/resource" prefix; anything else raises NameNotFoundException.
    final int id = fname.hashCode();
    if(id == k_UserTransaction)
    {
      // Starts at 1, so a caller outside any container, or in a container type not listed below,
      // gets the transaction manager; only 0 denies access. Entity beans always get 0, while
      // session and message-driven beans take their descriptor's value.
      int transactionType = 1;
      ThreadState threadState = ThreadState.getCurrentState();
      ContextContainer cc = threadState.contextContainer;
      if(cc != null)
      {
        if(cc instanceof StatelessSessionEJBHome
          || cc instanceof StatefulSessionEJBHome)
        {
          transactionType = ((AbstractEJBHome) cc)
              .getBeanDescriptor().getTransactionType();
        } else if(cc instanceof EntityEJBHome)
        {
          transactionType = 0;
        } else if(cc instanceof MessageDrivenHome)
        {
          transactionType = ((MessageDrivenHome) cc)
              .getMessageDrivenBeanDescriptor().getTransactionType();
        }
      }

      if(transactionType == 0)
      {
        throw new NameNotFoundException(
          "Only session and message-driven beans with bean-managed transaction are allowed to use UserTransaction");
      } else
      {
        // UserTransaction is served by the same server transaction manager object that
        // java:comp/pm/TransactionManager returns.
        ret = getApplication().getServer().getTransactionManager();
      }

    } else if(id == k_pmTransactionManager)
    {
      ret = getApplication().getServer().getTransactionManager();
    } else if(id == k_UserManager)
    {
      ret = getApplication().getServer().getUserManager();
    } else if(id == k_ThreadPool)
    {
      ret = application.getServer().getThreadPool();
    } else if(id == k_RoleManager)
    {
      // A new role manager is built on each lookup; it keeps only the application reference.
      ret = new ApplicationRoleManager(application);
    } else if(id == k_Logger)
    {
      ret = application.logger;
    } else if(id == k_HandleDelegate)
    {
      ret = new HandleDelegateImpl();
    } else if(id == k_ORB)
    {
      ret = getORBInstance();
    } else if(fname.equals("java:comp"))
    {

      // A bare "java:comp" returns a flat context built from these entries. Here UserManager comes
      // from the application, whereas a java:comp/UserManager lookup returns the server's. The env
      // entry is a SubContext over this context, so names under it come back through
      // lookupJavaCompEnv.
      Map values = new HashMap();

      values.put("UserTransaction",
        application.getServer().getTransactionManager());
      values.put("UserManager", application.getUserManager());
      values.put("ThreadPool", application.getServer().getThreadPool());
      values.put("RoleManager", new ApplicationRoleManager(application));
      values.put("Logger", application.logger);
      values.put("env", new SubContext(this, "java:comp/env"));
      values.put("ResourceFinder", new ApplicationResourceFinder(application));

      ret = new FlatMapContext(values);
    }else if(fname.startsWith("java:comp/resource")){
      // handleResourceLookup returns null for "java:comp/resource" itself and for names such as
      // "java:comp/resourceX" that lack the slash; both cases become NameNotFoundException here.
      Object o = handleResourceLookup(application,  fname);
      if(o == null){
        throw new NameNotFoundException(fname + " not found");
      }
      ret = o;
    }else
    {
      throw new NameNotFoundException(fname + " not found");
    }

    return ret;
  }

  /**
   * These two fields form a one-entry cache that pairs the last full java:comp/env name with its
   * suffix after "java:comp/env/". It is read and written only under synchronized(this).
   */
  private String previousEnvironmentLookup;
  private String previousEnvironmentResult;

  /**
   * <p>
   * Handles java:comp/env lookups
   * </p>
   * 
   * @param fname
   *          the full requested name, starting with java:comp/env
   */
  private Object lookupJavaCompEnv(String fname) throws NamingException {

    Context env;
    Object ret;
    // java:comp/env/.*
    if(fname.regionMatches(
      13 /* "java:comp/env".length() */,
      "/",
      0,
      1))
    {
      try
      {
        ContextContainer container = ThreadState.getCurrentState()
            .getContextContainer();
        // A thread that is not running inside a module container has no environment, so env names
        // cannot resolve.
        if(container == null)
        {
          throw new NameNotFoundException(
            fname
                + " not found (not inside a J2EE module, for instance a Web-App, EJB, or Application-Client)");
        }

        env = container.getEnvironmentContext();

        if(env == null)
        {
          throw new NameNotFoundException(fname + " not found");
        }

        synchronized(this)
        {
          // The test compares references, so only the very same String instance reuses the cached
          // suffix; an equal but distinct string takes the else branch and recomputes the same
          // result.
          if(fname == previousEnvironmentLookup)
          {
            fname = previousEnvironmentResult;
          } else
          {
            previousEnvironmentLookup = fname;
            // Example: "java:comp/env/jdbc/DS" becomes "jdbc/DS", which is the name looked up
            // inside the module's environment context.
            fname = fname.substring(/* "java:comp/env".length() + 1 */14);
            previousEnvironmentResult = fname;
          }
        }

        ret = env.lookup(fname);

      } catch (ClassCastException cce)
      {
        // If the ClassCastException came from env.lookup, fname has already been cut to its
        // suffix, so the message shows "jdbc/DS" rather than the full name.
        throw new NameNotFoundException(fname + " not found");
      }

    }
    // java:comp/env
    else
    {
      try
      {
        ContextContainer container = ThreadState.getCurrentState()
            .getContextContainer();
        if(container == null)
        {
          throw new NameNotFoundException(fname + " not found");
        }

        env = container.getEnvironmentContext();
        if(env != null)
        {
          // A bare "java:comp/env" returns the module's environment context itself rather than an
          // entry from it.
          ret = env;
        } else
        {
          throw new NameNotFoundException(
            fname
                + " not found (not inside a J2EE module, for instance a Web-App, EJB, or Application-Client)");
        }

      } catch (ClassCastException cce)
      {
        throw new NameNotFoundException(fname + " not found");
      }
    }

    return ret;
  }

  public Object lookup(String name, boolean searchRMI)
    throws NamingException
  {
    // Resolution order is: java:comp handling, this application's map, the parent's map, then
    // either the RMI context or the parent's full lookup, and finally IIOP. A DelayedBinding found
    // in either map is replaced there by its instance, so it is created once and later lookups get
    // that cached object.
    Object answer = null;

    // java:comp namespace handled separately.
    if(name.regionMatches(0, "java:comp", 0, 9 /* "java:comp".length() */))
    {
      return lookupJavaComp(name);
    }

    synchronized(bindings)
    {
      answer = bindings.get(name);
      if(answer != null && answer instanceof DelayedBinding)
      {
        answer = ((DelayedBinding) answer).getInstance();

        // cache the objects
        bindings.put(name, answer);
      }
    }

    // Reads the parent's map directly under the parent map's lock, not through the parent's
    // lookup, so this step skips the parent's RMI resolution.
    if(answer == null && application.getParent() != null)
    {
      // Search the parent's bindings
      Map parentBindings = application.getParent().getContext().bindings;

      synchronized(parentBindings)
      {
        answer = parentBindings.get(name);
        if(answer instanceof DelayedBinding)
        {
          answer = ((DelayedBinding) answer).getInstance();
          parentBindings.put(name, answer);
        }
      }
    }

    if(answer == null)
    {
      // When an RMI context is attached and searchRMI is true, its result or exception ends the
      // search; the parent's full lookup and IIOP are tried only in the other cases.
      if(rmiContext != null && searchRMI)
      {
        return rmiContext.lookup(name);
      } else
      {
        if(application.getParent() != null)
        {
          // The recursion walks up the application chain with the same searchRMI flag, so IIOP is
          // tried only by an application that has no parent.
          return application.getParent().getContext().lookup(name, searchRMI);
        }

        // Resolve corbaname and corbaloc names through the IIOP context.
        if(name.startsWith("corbaname:") || name.startsWith("corbaloc:"))
        {
          try
          {
            Context ctx = getIIOPContext();
            // When IIOP is disabled or its context could not be built, ctx is null and the name
            // falls through to NameNotFoundException.
            if(ctx != null)
            {
              return ctx.lookup(name);
            }
          } catch (NamingException nex)
          {
            // A NamingException from the IIOP lookup passes through unchanged; any other exception
            // is wrapped as NameNotFoundException with the original kept as root cause.
            throw nex;
          } catch (Exception ex)
          {
            NameNotFoundException nne = new NameNotFoundException(name
                + " was not found.");
            nne.setRootCause(ex);
            throw nne;
          }

        }

        throw new NameNotFoundException(name + " not found");
      }
    } else
    {
      return answer;
    }
  }

  public Object lookup(Name name)
    throws NamingException
  {
    // An empty Name refers to this context itself.
    if(name.size() == 0)
    {
      return this;
    } else
    {
      return lookup(name.toString());
    }
  }

  public void bind(String name, Object object)
    throws NamingException
  {
    // The default replication flags combine both transfer modes.
    bind(name, object, ClusteredRMIService.TRANSFER_SERIALIZABLE | ClusteredRMIService.TRANSFER_REMOTEOBJECT);
  }

  public void bind(String name, Object object, int replicate)
    throws NamingException
  {
    synchronized(bindings)
    {
      // Remote, serializable and delayed objects go to the RMI context when one is attached.
      // Everything else, and everything while no RMI context is attached, lands in the local map,
      // where the empty-name and duplicate checks below apply.
      if((object instanceof Remote || object instanceof Serializable || object instanceof DelayedBinding) && rmiContext != null)
      {
        rmiContext.bind(name, object, replicate);
      } else
      {
        if(name.equals(""))
          throw new InvalidNameException("Cannot bind empty name");
        if(bindings.containsKey(name))
          throw new NameAlreadyBoundException("Use rebind to override");
        bindings.put(name, object);
      }
    }
  }

  public void bind(Name name, Object object)
    throws NamingException
  {
    bind(name.toString(), object);
  }

  public void rebind(String name, Object object)
    throws NamingException
  {
    rebind(name, object, ClusteredRMIService.TRANSFER_SERIALIZABLE | ClusteredRMIService.TRANSFER_REMOTEOBJECT);
  }

  public void rebind(String name, Object object, int replicate)
    throws NamingException
  {
    // if no RMIContext
    if(rmiContext == null)
    {
      // With no RMI context yet, rebind attaches one on demand when the server runs an RMI server.
      // It is fetched under the application's name, or under null for the default application, and
      // is assigned directly rather than through setRMIContext.
      if(application.getServer().rmiServer != null)
      {
        rmiContext = application.getServer().rmiServer.getContext(
          ((application == application.getServer().getDefaultApplication()) ? null
              : application.getName()), null, this, true, false);

        // A null context from getContext is treated as an internal error, not a naming failure.
        if(rmiContext == null)
          throw new InternalError("rmiContext was null");
      }
    }

    synchronized(bindings)
    {
      if((object instanceof Remote || object instanceof Serializable || object instanceof DelayedBinding)
        && rmiContext != null)
      {
        rmiContext.rebind(name, object, replicate);
      } else
      {
        if(name.equals(""))
          throw new InvalidNameException("Cannot bind empty name");
        // Unlike bind, an existing local key is overwritten without complaint.
        bindings.put(name, object);
      }
    }
  }

  public void rebind(Name name, Object object)
    throws NamingException
  {
    rebind(name.toString(), object);
  }

  public void unbind(String name)
    throws NamingException
  {
    synchronized(bindings)
    {
      if(name.equals(""))
        throw new InvalidNameException("Cannot unbind empty name");

      // The local map takes precedence: the RMI context is asked only when the name had no local
      // entry.
      if(bindings.remove(name) == null)
      {
        if(rmiContext != null)
        {
          rmiContext.unbind(name);
        }
      }
    }
  }
  
  /**
   * Works like unbind, except that on the RMI side the binding is dropped with removeBinding
   * instead of unbind.
   */
  public void destroy(String name)
    throws NamingException
  {
    synchronized(bindings)
    {
      if(name.equals(""))
        throw new InvalidNameException("Cannot unbind empty name");

      if(bindings.remove(name) == null)
      {
        if(rmiContext != null)
        {
          rmiContext.removeBinding(name);
        }
      }
    }
  }

  public void unbind(Name name)
    throws NamingException
  {
    unbind(name.toString());
  }

  public void rename(String oldname, String newname)
    throws NamingException
  {
    if(oldname.equals("") || newname.equals(""))
      throw new InvalidNameException("Cannot rename empty name");

    synchronized(bindings)
    {
      // Only the local map is checked for newname. When oldname is not local, the RMI context
      // performs the rename; with no RMI context attached, the name is reported as not bound.
      if(bindings.containsKey(newname))
      {
        throw new NameAlreadyBoundException(newname + " is already bound");
      } else
      {
        Object oldBinding = bindings.remove(oldname);
        if(oldBinding == null)
        {
          if(rmiContext != null)
          {
            rmiContext.rename(oldname, newname);
          } else
          {
            throw new NameNotFoundException(oldname + " not bound");
          }
        } else
        {
          bindings.put(newname, oldBinding);
        }
      }
    }
  }

  public void rename(Name oldname, Name newname)
    throws NamingException
  {
    rename(oldname.toString(), newname.toString());
  }

  public NamingEnumeration list(String name)
    throws NamingException
  {
    // Names outside java: are listed from the RMI context whenever one is attached, the empty name
    // included. The local map is listed only for "" while no RMI context is attached.
    if(!name.startsWith("java:") && rmiContext != null)
      return rmiContext.listLocal(name, false);
    if(name.equals(""))
      return BindingsEnumeration.list(name, bindings);
    // Other names must resolve to a Context; for example, "java:comp" resolves to the flat context
    // built in lookupJavaCompRsrc, and its entries are listed.
    Object o = lookup(name);
    if(o instanceof Context)
    {
      return ((Context) o).list("");
    } else
    {
      throw new NotContextException(name
          + " is not a context and cannot be listed");
    }
  }

  public NamingEnumeration list(Name name)
    throws NamingException
  {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(String name)
    throws NamingException
  {
    if(!name.startsWith("java:") && rmiContext != null)
    {
      return rmiContext.listLocal(name, true);
    } else if(name.equals(""))
    {
      return BindingsEnumeration.listBindings(this, name, bindings);
    } else
    {
      Object o;

      o = lookup(name);
      if(o instanceof Context)
      {
        return ((Context) o).listBindings("");
      } else
      {
        throw new NotContextException(name
            + " is not a context and cannot be listed");
      }
    }
  }

  public NamingEnumeration listBindings(Name name)
    throws NamingException
  {
    return listBindings(name.toString());
  }

  public void destroySubcontext(String name)
    throws NamingException
  {
    // Subcontexts exist only in the RMI context, so with none attached this raises InternalError
    // rather than a NamingException.
    if(rmiContext == null)
      throw new InternalError("rmiContext was null");
    rmiContext.destroySubcontext(name);
  }

  public void destroySubcontext(Name name)
    throws NamingException
  {
    destroySubcontext(name.toString());
  }

  public Context createSubcontext(String name)
    throws NamingException
  {
    if(rmiContext == null)
      throw new InternalError("rmiContext was null");
    return rmiContext.createSubcontext(name);
  }

  public Context createSubcontext(Name name)
    throws NamingException
  {
    return createSubcontext(name.toString());
  }

  public Object lookupLink(String name)
    throws NamingException
  {
    // Links are not treated specially; lookupLink resolves a name the same way lookup does.
    return lookup(name);
  }

  public Object lookupLink(Name name)
    throws NamingException
  {
    return lookupLink(name.toString());
  }

  public NameParser getNameParser(String name)
    throws NamingException
  {
    return FlatNameParser.getInstance();
  }

  public NameParser getNameParser(Name name)
    throws NamingException
  {
    return getNameParser(name.toString());
  }

  public String composeName(String name, String prefix)
    throws NamingException
  {
    // Example: composeName("b", "a") parses both strings as composite names and returns "a/b".
    Name result = composeName(new CompositeName(name), new CompositeName(prefix));
    return result.toString();
  }

  public Name composeName(Name name, Name prefix)
    throws NamingException
  {
    Name result = (Name) prefix.clone();
    result.addAll(name);
    return result;
  }

  public Object addToEnvironment(String propName, Object propVal)
    throws NamingException
  {
    // There is no environment of its own; addToEnvironment, removeFromEnvironment and
    // getEnvironment all go to the attached RMI context.
    return rmiContext.addToEnvironment(propName, propVal);
  }

  public Object removeFromEnvironment(String propName)
    throws NamingException
  {
    return rmiContext.removeFromEnvironment(propName);
  }

  public Hashtable getEnvironment()
    throws NamingException
  {
    return rmiContext.getEnvironment();
  }

  public String getNameInNamespace()
    throws NamingException
  {
    // Returns only the application's own name, not a path that includes its parents.
    return application.getName();
  }

  public void close()
    throws NamingException
  {
    if(rmiContext != null)
    {
      rmiContext.close();
    }
  }

  public String toString()
  {
    return application + " context";
  }

  public NamespaceAccessController getNamespaceAccessController()
  {
    // The controller is fetched lazily from the application config and given the application's
    // user manager on first use; clearNamespaceAccessController forces a new fetch.
    if(controller == null)
    {
      controller = application.config.getNamespaceAccessController();
      controller.setUserManager(application.getUserManager());
    }

    return controller;
  }

  public String getParentName()
  {
    if(application.getParent() != null)
    {
      return application.getParent().getName();
    } else
    {
      return null;
    }
  }

  public Application getApplication()
  {
      return application;
  }

  public RMIContext getRMIContext()
  {
    return rmiContext;
  }

  private static final String m_resourceNamePrefix = "java:comp/resource/";

  /**
   * Strips "java:comp/resource/" and asks the application for the rest, so
   * "java:comp/resource/mail" looks up "mail". Returns null when the name lacks the prefix, and an
   * InstantiationException is rethrown as a NamingException that carries only its message.
   */
  public static Object handleResourceLookup(Application app, String name) throws NamingException {
    if(name.equals("java:comp/resource") ||
       !name.startsWith(m_resourceNamePrefix))
      return null;

    String resourceName = name.substring(m_resourceNamePrefix.length());
    try {
      return app.lookupResource(resourceName);
    }
    catch (InstantiationException ie) {
      throw new NamingException("Error retrieving resource '" + resourceName + "': " + ie.getMessage());
    }
  }

  private ORB getORBInstance()
  {
    return IIOPUtil.getSingletonORB();
  }


  /**
   * Created on first need and then cached. It stays null while IIOP is disabled or creation fails,
   * so every later corbaname or corbaloc lookup checks again.
   */
  Context iiopContext = null;
  private Context getIIOPContext()
  {
    try
    {
      if((iiopContext == null) && IIOPUtil.isIIOPEnabled())
      {
          iiopContext = IIOPInitialContextFactory.getCorbanameContext(
          new Hashtable());
      }
    } catch(Exception e)
    {
      // A creation error is printed and swallowed, and the caller sees null.
      System.out.println("Caught exception " + e + " while creating iiopcontext");
    }
    return iiopContext;
  }
}
