/*
 * Naming binding that produces an EJB home on first lookup and keeps it. getInstance returns the
 * stored home when there is one. Otherwise it builds a location prefixed with the package name and
 * either looks it up in the global context, for non-local bindings that have one, or creates the
 * home through the deployment. A created home is registered with the container, which then
 * restores the bean's cache. The constructor rejects combinations in which neither path could
 * work.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class DelayedHomeBinding implements DelayedBinding {

private EJBContainer container;
private EJBPackageDeployment deployment;
private String name;
private String location;
private Object home;
private Context globalContext;
private boolean local;

public DelayedHomeBinding(EJBContainer container,
                          EJBPackageDeployment deployment,
                          String name, String location,
                          Object home,
                          Context globalContext, boolean local) {
  this.container=container;
  this.deployment=deployment;
  this.name=name;
  this.location=location;
  this.home=home;
  this.globalContext=globalContext;
  this.local=local;
  // A deployment is required when there is no global context or the binding is local, because
  // getInstance then takes the create path. The printed Throwable records the caller.
  if (this.deployment==null&&(this.globalContext==null|| local)) {
      new Throwable().printStackTrace();
      throw new NullPointerException("deployment and global context was null");
  }
}

/**
 * Synchronized, so for one binding a single thread at a time can run the creation path and store
 * home.
 */
public synchronized Object getInstance() throws NamingException {
  if (home!=null) {
    return home;
  } else {
    String mangledLocation = null;
    try {
      if (deployment!=null&&deployment.getPackage()!=null) {
        // For example, package "shop" and location "OrderHome" give "shop_OrderHome".
        mangledLocation = deployment.getPackage().getName() + '_' + location;
      } else {
        mangledLocation = location;
      }
      if (globalContext!=null&&!local) {
        try {
          return globalContext.lookup(mangledLocation);
        } catch (NameNotFoundException e) {
          // The exception is rethrown with the application's name appended, which requires the
          // global context to be an ApplicationContext.
          throw new NameNotFoundException(
            e.getMessage() + " in application " +
              ((ApplicationContext)globalContext).getApplication().getName());
        }
      } else {
        try {
          if (deployment==null) {
            throw new NullPointerException("deployment was null");
          }
          // The bean descriptor is looked up in the package first, falling back to the entity
          // descriptor's bean. It may still be null when it is passed to restoreCache.
          ExposableBeanDescriptor bean = (ExposableBeanDescriptor)
            deployment.getPackage().getBean(name);
          if (bean==null) {
            ContainerEntityDescriptor ced =
              deployment.getPackage().getEntityDescriptor(name);
            if (ced!=null)
              bean=ced.getEntityBeanDescriptor();
          }

          // Any failure while creating or registering the home is logged through the application
          // and reported as a NamingException.
          try {
            home = deployment.getHomeInstance(container, name, local, false);
            container.addHome((AbstractEJBHome)home);
          } catch (Throwable t) {
            container.getApplication().
              log("Error creating home instance for "+name, t);

            throw new NamingException
              ("Error creating home instance: "+t.getClass()+
               " ("+t.getMessage()+")");
          }

          container.restoreCache(bean, (AbstractEJBHome)home);
        } catch (InstantiationException e) {
          // home is reset to null so that a later call tries creation again.
          home = null;
          throw new NamingException (e.getMessage());
        }
        return home;
      }
    } catch (InstantiationException e) {
      // An InstantiationException raised outside the creation block is reported as a missing name,
      // again naming the application through the global context.
      throw new NameNotFoundException(e.getMessage() +
                                      " in application " +
                                      ((ApplicationContext)globalContext)
                                        .getApplication().getName());
    }
  }
}

}
