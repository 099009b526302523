/*
 * Holds the deployment facts for one entity bean and derives from them the names of generated
 * classes, which it then loads lazily through the deployment class loader. Each wrapper name and
 * the concrete subclass name is built on first request from a simple class name, a suffix and a
 * counter shared across all descriptors. Each wrapper name is also pushed to the
 * EntityBeanDescriptor, so that descriptor must be set first. Home instances are built per local
 * or remote kind and then reused. Bean and wrapper pooling is forwarded to a ContainerCallbackImpl
 * made on first use.
 */
package com.oracle.server.ejb.container.deployment;

import com.dorbevel.server.RoleUser;
import com.dorbevel.server.deployment.SecurityIdentity;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DBEntityEJBHome;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.PersistenceManagerDescriptor;
import com.oracle.server.ejb.container.ContainerCallbackImpl;
import com.oracle.server.ejb.persistence.container.WrapperObject;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;

public class EntityDescriptorImpl implements ContainerEntityDescriptor { 

  /**
   * The counter is static, so concrete subclass numbers are unique across all descriptors in this
   * class loader, not per bean.
   */
  private static long id = 0;
  /**
   * One counter serves all four wrapper kinds. A bean's remote, local, home and local home
   * wrappers therefore get distinct numbers, such as 0, 1, 2 and 3, in the order they are first
   * requested.
   */
  private static long wrapperID = 0;
  private EntityBeanDescriptor ebd;
  
  private static final String PM_SUFFIX = "ConcreteSubClass";
  private static final String BEAN_WRAPPER_SUFFIX = "EntityBeanWrapper";
  private static final String HOME_WRAPPER_SUFFIX = "EntityHomeWrapper";

  private boolean isEJB2_0 = false;
  private boolean isCMP = false;
  private ClassLoader wrapperClassLoader;
  private String beanName;
  private String pmDescriptor;
  private Properties metadata;
  private Collection finderDescriptors;
  private Collection relationshipDescriptors;
  private Class beanImplClass;
  private String generatedBeanImplClassName;
  private Class generatedBeanImplClass;
  private Class remoteIntfClass;
  private String remoteIntfName;
  private Class localIntfClass;
  private String localIntfName;
  private Class homeIntfClass;
  private String homeIntfName;
  /**
   * The cached remote home built by createHomeInstance; localHomeInstance is its local
   * counterpart. Once set, each is returned instead of building a new one.
   */
  private AbstractEJBHome homeInstance = null;
  private Class localHomeIntfClass;
  private String localHomeIntfName;
  private AbstractEJBHome localHomeInstance = null;
  private Class remoteWrapperClass;
  private String rWrapperName;
  private Class localWrapperClass;
  private String lWrapperName;
  private Class remoteHomeWrapperClass;
  private String rHomeWrapperName;
  private Class localHomeWrapperClass;
  private String lHomeWrapperName;
  private String pkClassName;
  private Class pkClass;
  private String pkFieldName;
  private String dsName;
  private PersistenceManagerDescriptor pd;
  /**
   * Created by getCC on first use; every allocate and release method goes through it.
   */
  private ContainerCallbackImpl cc;
  
  // EntityDescriptor methods
  public boolean isEJB20 () {
	return isEJB2_0;
  }

  public ClassLoader getDeploymentClassLoader () {
	return wrapperClassLoader;
  }

  public String getBeanName () {
	return beanName;
  }

  public String getPMDescriptor () {
	return pmDescriptor;
  }

  public Properties getPMMetaData () {
	return metadata;
  }

  public Class getBeanClass () {
	return beanImplClass;
  }

  // If PM generated bean sub class, this method should return
  // PM generated concrete subclass name
  public String getConcreteBeanClassName () {
	// Example: bean name Account with the counter at 3 gives Account_ConcreteSubClass3. A name set
	// through setConcreteBeanClassName is kept, and no number is used.
	if (generatedBeanImplClassName == null)
	  generatedBeanImplClassName = getBeanName () + "_" + PM_SUFFIX + getNextID ();
	return generatedBeanImplClassName;
  }

  public Class getConcreteBeanClass () {
	// The name getter assigns a name if none exists, so it never returns null and the load always
	// has a name. The loaded class is cached, and a missing class becomes a RuntimeException
	// carrying the loader's message.
	if (generatedBeanImplClass == null && getConcreteBeanClassName () != null) {
	  try {
		// With a null deployment loader, Class.forName searches the bootstrap loader, so
		// setWrapperClassLoader must come before any lazy load.
		generatedBeanImplClass = Class.forName (generatedBeanImplClassName, true, getDeploymentClassLoader ());
	  }
	  catch (ClassNotFoundException e) {
		throw new RuntimeException ("PM generated class " + 
								   generatedBeanImplClassName + "not found: " +
								   e.getMessage ());
	  }  
	}
	return generatedBeanImplClass;
  }

  public Class getRemoteInterfaceClass () {
	return remoteIntfClass;
  }

  public Class getRemoteImplClass () {
	// The name getter creates the wrapper name as a side effect. It yields null only when there is
	// neither a remote interface class nor a supplied name; then nothing is loaded and null is
	// returned.
	if (remoteWrapperClass == null && getRemoteImplClassName () != null) {
	  try {
		remoteWrapperClass = Class.forName (rWrapperName, true, getDeploymentClassLoader ());
	  }
	  catch (ClassNotFoundException e) {
		throw new RuntimeException ("Remote wrapper class " + 
								   rWrapperName + "not found: " +
								   e.getMessage ());
	  }
	}
	return remoteWrapperClass;
  }

  // if local i/f not defined null will be returned
  public Class getLocalInterfaceClass () {
	return localIntfClass;
  }

  public Class getLocalImplClass () {
	// Same lazy load and cache as the remote wrapper, driven by the local interface class or a
	// supplied local wrapper name.
	if (localWrapperClass == null && getLocalImplClassName () != null) {
	  try {
		localWrapperClass = Class.forName (lWrapperName, true, getDeploymentClassLoader ());
	  }
	  catch (ClassNotFoundException e) {
		throw new RuntimeException ("Local wrapper class " + 
								   lWrapperName + "not found: " +
								   e.getMessage ());
	  }
	}
	return localWrapperClass;
  }

  public Class getHomeInterfaceClass () {
	return homeIntfClass;
  }

  public Class getHomeImplClass () {
	// Same pattern for the remote home wrapper. It returns null when there is no home interface
	// class and no supplied name.
	if (remoteHomeWrapperClass == null && getHomeImplClassName () != null) {
	  try {
		remoteHomeWrapperClass = Class.forName (rHomeWrapperName, true, getDeploymentClassLoader ());
	  }
	  catch (ClassNotFoundException e) {
		throw new RuntimeException ("Remote home wrapper class " + 
								   rHomeWrapperName + "not found: " +
								   e.getMessage ());
	  }
	}
	return remoteHomeWrapperClass;
  }

  // if local home i/f not defined null will be returned
  public Class getLocalHomeInterfaceClass () {
	return localHomeIntfClass;
  }

  public Class getLocalHomeImplClass () {
	// Same pattern for the local home wrapper, keyed on the local home interface class.
	if (localHomeWrapperClass == null  && getLocalHomeImplClassName () != null) {
	  try {
		localHomeWrapperClass = Class.forName (lHomeWrapperName, true, getDeploymentClassLoader ());
	  }
	  catch (ClassNotFoundException e) {
		throw new RuntimeException ("Local home wrapper class " + 
								   lHomeWrapperName + "not found: " +
								   e.getMessage ());
	  }
	}
	return localHomeWrapperClass;
  }

  public Class getPrimaryKeyClass () {
	// The class is loaded only when a key class name was set; otherwise each call returns null.
	if (pkClass == null && pkClassName != null) {
	  try {
		pkClass = Class.forName (pkClassName, true, getDeploymentClassLoader ());
	  }
	  catch (ClassNotFoundException e) {
		throw new RuntimeException ("Primary key class " + 
								   pkClassName + "not found: " +
								   e.getMessage ());
	  }  
	}
	return pkClass;
  }

  public String getPrimaryKeyFieldName () {
	return pkFieldName;
  }


  /**
   * Delegates to the EntityBeanDescriptor, so setEntityBeanDescriptor must have been called before
   * this.
   */
  public Collection getCmpFields () {
	return ebd.getContainerManagedFieldNames();
  }
 
  public Map getEntityDescriptors () {
	return ebd.getEJBPackage ().getEntityDescriptors ();
  }

  public Collection getFinderDescriptors () {
	return finderDescriptors;
  }

  public Collection getRelationshipDescriptors () {
	return relationshipDescriptors;
  }     

  public String getDataSourceName () {
	return dsName;
  }

  public String getNonJTADataSourceName () {
	// No separate non-JTA data source is kept, so callers always get null.
	return null;
  }

  public String getHomeName () {
	return homeIntfName;
  }

  public String getLocalHomeName () {
	return localHomeIntfName;
  }

  public String getRemoteName () {
	return remoteIntfName;  
  }

  public String getLocalName () {
	return localIntfName;
  } 

  public String getPMName () {
	return pd.getName ();
  }

  public String getPMClassName () {
	return pd.getClassName ();
  }

  /**
   * Judged only by the name set through setLocalIntfName, not by the class set through
   * setLocalIntfClass.
   */
  public boolean isLocalDefined () {
	return localIntfName != null;
  }

  public boolean isRemoteDefined () {
	return remoteIntfName != null;
  }

  public void setDSName (String dsName) {
	this.dsName = dsName;
  }
  

  public boolean isContainerManaged () {
	return isCMP;
  }

  // if rWrapperName is null we will create a new one.
  // Won't compile and load the wrapper classes
  public String getRemoteImplClassName () {
	if (rWrapperName == null && getRemoteInterfaceClass () != null) {
	  // Example: remote interface pkg.Account with the wrapper counter at 5 gives
	  // Account_EntityBeanWrapper5, because trim drops the package.
	  rWrapperName = trim (getRemoteInterfaceClass ().getName ()) + "_" + BEAN_WRAPPER_SUFFIX + getNextWrapperID ();
	  // The name is copied to the EntityBeanDescriptor only when it is created here. A name given
	  // through setRemoteImplClassName is not copied.
	  ebd.setWrapperClassName (rWrapperName);
	}
	return rWrapperName;
  }

  public String getLocalImplClassName () {
	if (lWrapperName == null && getLocalInterfaceClass () != null) {
	  lWrapperName = trim (getLocalInterfaceClass ().getName ()) + "_" + BEAN_WRAPPER_SUFFIX + getNextWrapperID ();
	  ebd.setLocalWrapperClassName (lWrapperName);
	}
	return lWrapperName;
  } 

  public String getHomeImplClassName () {
	if (rHomeWrapperName == null && getHomeInterfaceClass () != null) {
	  // Homes use the home suffix instead. For example, pkg.AccountHome with the counter at 6
	  // gives AccountHome_EntityHomeWrapper6.
	  rHomeWrapperName = trim (getHomeInterfaceClass ().getName ()) + "_" + HOME_WRAPPER_SUFFIX + getNextWrapperID ();
	  ebd.setHomeWrapperClassName (rHomeWrapperName);
	}
	return rHomeWrapperName;
  }


  public String getLocalHomeImplClassName () {
	if (lHomeWrapperName == null && getLocalHomeInterfaceClass () != null) {
	  lHomeWrapperName = trim (getLocalHomeInterfaceClass ().getName ()) + "_" + HOME_WRAPPER_SUFFIX + getNextWrapperID ();
	  // The local home wrapper name is recorded on the EntityBeanDescriptor apart from the remote
	  // home wrapper name.
	  ebd.setLocalHomeWrapperClassName (lHomeWrapperName);
	}
	return lHomeWrapperName;
  }

  public EntityBeanDescriptor getEntityBeanDescriptor () {
	return ebd;
  }

  /**
   * Returns the cached home of the requested kind if one exists. Otherwise it loads the matching
   * home wrapper class, builds and configures an instance through createNewHomeInstance, and
   * caches it. NoClassDefFoundError is logged and reported as a stub class loading failure. Other
   * throwables are logged and wrapped, including the RuntimeException from a missing wrapper
   * class.
   */
  public AbstractEJBHome createHomeInstance (boolean local)
	throws InstantiationException {

	if (local && localHomeInstance != null)
	  return localHomeInstance;
	if (! local && homeInstance != null)
	  return homeInstance;

	// Requires the EntityBeanDescriptor, its package and that package's container, which is also
	// used for logging below.
	EJBContainer container = getEntityBeanDescriptor ().getEJBPackage()
	  .getContainer();
	try {
	  if (local) {
		Class homeClass = getLocalHomeImplClass ();
		localHomeInstance = createNewHomeInstance (homeClass, container);
		return localHomeInstance;
	  }
	  else {
		Class homeClass = getHomeImplClass ();
		homeInstance = createNewHomeInstance (homeClass, container);
		return homeInstance;
	  }
	}
	catch (NoClassDefFoundError e) {
	  container.getApplication ().
		log("Error creating home instance for " + getBeanName (), e);
	  throw new InstantiationException
		("Error creating home instance, " +
		 "unable to load stub classes (" + e.getMessage () + ")");
	}
	catch (InstantiationException e) {
	  // Rethrown as is, so an InstantiationException already built by createNewHomeInstance is not
	  // wrapped a second time by the clause below.
	  throw e;
	}
	catch (Throwable t) {
	  container.getApplication ().log ("Internal server error", t);
	  throw new InstantiationException
		("Internal server error: " +
		 t.getClass ().getName () + " (" +
		 t.getMessage () + ")");
	}
  }

  
   /**
   *  Set ejb20
   *
   *  @param   ejb20  whether or not the bean is ejb2.0
   */
  public void setEJB20( boolean ejb20 )
  {
	this.isEJB2_0 = ejb20;
  }

  public void setCMP (boolean isCMP) {
	this.isCMP = isCMP;
  }

  public void setWrapperClassLoader (ClassLoader loader) {
	this.wrapperClassLoader = loader;
  }
  
  public void setBeanName (String beanName) {
	this.beanName = beanName;
  }

  public void setPMDescriptor (String pmDescriptorName) {
	this.pmDescriptor = pmDescriptorName;
  }
  
  public void setPMMetaData (Properties props) {
	this.metadata = props;
  }
  
  public void setFinderDescriptors (Collection newDescriptors) {
	this.finderDescriptors = newDescriptors;
  }

  public void setRelationshipDescriptors (Collection newDescriptors) {
	this.relationshipDescriptors = newDescriptors;
  }

  public  void setEJBClass (Class clazz) {
	this.beanImplClass = clazz;
  }

  /**
   * Both counters are synchronized and static, so concurrent descriptors never draw the same
   * number. Post-increment makes the first value 0.
   */
  private static synchronized long getNextID () {
	return id++;
  }

  private static synchronized long getNextWrapperID () {
	return wrapperID++;
  }

  public void setEntityBeanDescriptor (EntityBeanDescriptor ebd) {
	this.ebd = ebd;
  }

  public void setRemoteIntfClass (Class remoteIntfClass) {
	this.remoteIntfClass = remoteIntfClass;
  }

  public void setRemoteIntfName (String remoteIntfName) {
	this.remoteIntfName = remoteIntfName;
  }

  public void setLocalIntfClass (Class localIntfClass) {
	this.localIntfClass = localIntfClass;
  }

  public void setLocalIntfName (String localIntfName) {
	this.localIntfName = localIntfName;
  }

  public void setHomeIntfName (String homeIntfName) {
	this.homeIntfName = homeIntfName;
  }

  public void setHomeIntfClass (Class homeIntfClass) {
	this.homeIntfClass = homeIntfClass;
  }

  public void setLocalHomeIntfName (String localHomeIntfName) {
	this.localHomeIntfName = localHomeIntfName;
  }

  public void setLocalHomeIntfClass (Class localHomeIntfClass) {
	this.localHomeIntfClass = localHomeIntfClass;
  }

  public void setPrimaryKeyClassName (String pkClassName) {
	this.pkClassName = pkClassName;
  }

  public void setPrimaryKeyFieldName (String pkFieldName) {
	this.pkFieldName = pkFieldName;
  }

  public void setPMDescriptor (PersistenceManagerDescriptor pd) {
	this.pd = pd;
  }

  public void setConcreteBeanClassName (String cb) {
	this.generatedBeanImplClassName = cb;
  }

  public void setLocalImplClassName (String localWrapper) {
	lWrapperName = localWrapper;
  }

  public void setRemoteImplClassName (String remoteWrapper) {
	rWrapperName = remoteWrapper;
  }

  public void setHomeImplClassName (String homeWrapper) {
	rHomeWrapperName = homeWrapper;
  }

  public void setLocalHomeImplClassName (String localHomeWrapper) {
	lHomeWrapperName = localHomeWrapper;
  }
  
  public String toString () {
	return "EntityDescriptor for " 
	  + getBeanName () + ", PM = " + getPMName ();
  }
  
  private String trim (String orig) {
	String ret = orig;
	// Example: pkg.sub.AccountRemote becomes AccountRemote, and a name with no dot is returned
	// whole.
	int dotPos = orig.lastIndexOf ('.');
	  if (dotPos >= 0)
		ret = orig.substring (dotPos + 1);
	return ret;
  }

  /**
   * Instantiates the generated home, then configures it in order: descriptor, optional run-as
   * role, container and deployment, transaction manager, metadata for remote homes, binding path,
   * cache check interval, minimum instances, POA registration and persistence manager.
   */
  private AbstractEJBHome createNewHomeInstance (Class  homeClass, 
												 EJBContainer container) 
	throws InstantiationException,IllegalAccessException {
	try {
	  // The generated home class must extend DBEntityEJBHome. A failed cast, a failed newInstance
	  // or a null homeClass all end in the catch below.
	  DBEntityEJBHome homeInstance = (DBEntityEJBHome)homeClass.newInstance();
	  EntityBeanDescriptor desc = getEntityBeanDescriptor();
	  homeInstance.setBeanDescriptor(desc);
	  SecurityIdentity identity = desc.getSecurityIdentity();
	  // Only a run-as identity that names a role is resolved. A role missing from the package
	  // raises an InstantiationException, which the catch below wraps again.
	  if (identity != null && identity.getSpecifiedIdentity() != null) {
		SecurityRole role = desc.getPackage().getSecurityRole(identity.getSpecifiedIdentity());
		if (role == null)
		  throw new InstantiationException("No role named '" + 
										   identity.getSpecifiedIdentity() + 
										   "' as specified in security-identity found in " + 
										   desc.getPackage());
		homeInstance.setRunAsUser(new RoleUser(role));
	  }
	
	  homeInstance.setContainer
		(container, desc.getPackage().getDeployment(),
		 desc.getRoleReferences(), desc.getClusteringSchema());
	  homeInstance.setTransactionManager
		(container.getApplication().getServer().getTransactionManager());
	  
	  // Only homes that implement EJBHome get metadata, so local homes skip this step. The
	  // metadata is built from the remote, home and key classes whichever kind is being built.
	  if (homeInstance instanceof javax.ejb.EJBHome) {
		homeInstance.setMetaData
		  (new DorbevelEJBMetaData 
		   ((EJBHome)homeInstance,
			getRemoteInterfaceClass(), getHomeInterfaceClass (),
			getPrimaryKeyClass(), false, false, 0, 0));
	  }
	  homeInstance.setBindingPath(desc.getLocation());
	  homeInstance.setCacheCheckInterval();
	  // Instances are created in advance only when the descriptor asks for a positive minimum.
	  if (desc.getMinInstances() > 0)
		homeInstance.createMinInstances();
	  homeInstance.registerWithPOA();
	  homeInstance.setPM(desc.getPackage().getPM(getBeanName()));
	  return homeInstance;
	}
	catch (Throwable t) {
	  // Every failure, including the InstantiationException raised above, leaves here as one
	  // InstantiationException built from the cause's class name and message.
	  container.getApplication ().log ("Internal server error", t);
	  throw new InstantiationException ("Internal server error: " +  
										t.getClass ().getName () + " (" + t.getMessage () + ")");
	}
  }
  
  public WrapperObject allocateWrapperInstance (boolean local) 
	throws InstantiationException {
	// getCC must run first, because cc stays null until the first pooling call.
	getCC ();
	return cc.allocateWrapperInstance (local);
  }

  public WrapperObject allocateWrapperInstance (boolean local, Object pk) 
	throws InstantiationException {
	getCC ();
	return cc.allocateWrapperInstance (local, pk);
  }

  public void releaseWrapperInstance (WrapperObject wrapper) {
	getCC ();
	cc.releaseWrapperInstance (wrapper);
  }
  
  public Object allocateBeanInstance () throws InstantiationException {
	getCC ();
	return cc.allocateBeanInstance ();
  }

  public void releaseBeanInstance (Object bean) {
	getCC ();
	cc.releaseBeanInstance (bean);
  }
  
  public Object allocateShallowBeanInstance () throws InstantiationException {
	getCC ();
	return cc.allocateShallowBeanInstance ();
  }

  public void releaseShallowBeanInstance (Object bean) {
	getCC ();
	cc.releaseShallowBeanInstance (bean);
  }

  private void getCC () {
	// Created once with this descriptor and reused for all later pooling calls.
	if (cc == null)
	  cc = new ContainerCallbackImpl (this);
  }

}
