/*
 * Connects a resource adapter's ManagedConnectionFactory to the server and hands out its
 * connections. init checks the adapter's classes, applies configuration properties to the factory,
 * chooses either a PrincipalMapping class or a JAAS configuration, builds the connection pool and
 * binds the factory's connection factory into the application's naming context. allocateConnection
 * builds a resource Subject, asks the factory to match one of the pool's candidates, or has the
 * pool create a new connection, and then ties each ManagedConnection to a ConnectionContext and
 * the calling thread's transaction. Adapter connection events and jtaTransactionEnded use the
 * contexts map to delist, log out, clean up and return connections to the pool. Calls into the
 * factory and the pool hold the connectionPool monitor, and the contexts map is locked on itself.
 */
package com.dorbevel.server.connector;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.connector.deployment.AuthenticationMechanism;
import com.dorbevel.server.connector.deployment.ConfigurationProperty;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.connector.deployment.ConnectorPropertySet;
import com.dorbevel.server.connector.deployment.ResourceAdapter;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggingDestroyable;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.TaskManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingException;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

import oracle.j2ee.connector.ConnectionPool;
import oracle.j2ee.connector.ConnectionPoolConnFactory;
import oracle.j2ee.connector.ConnectionPoolConnFactoryContext;
import oracle.j2ee.connector.InitiatingGroup;
import oracle.j2ee.connector.InitiatingPrincipal;
import oracle.j2ee.connector.PrincipalMapping;

/**
 * One instance plays four roles: the ConnectionManager the adapter's connection factories call,
 * the listener for events from every ManagedConnection it sets up, the factory the pool uses to
 * create and match connections, and the CallbackHandler its own JAAS logins use.
 */
public class ApplicationConnectionManager
  implements	ConnectionManager,
		ConnectionEventListener,
		Serializable,
		ConnectionPoolConnFactory,
		LoggingDestroyable,
		CallbackHandler
{
  // Data members holding information about the
  // supported transactions, resource adapter information, etc.
  private boolean 	isReAuthenticationSupported;
  /**
   * Compared with ResourceAdapter.LOCAL_TRANSACTION and XA_TRANSACTION in setupManagedConnection
   * and closeConnection; any other value means connections are never enlisted or begun in a
   * transaction.
   */
  private int 		transactionSupport;
  // --- KEEP the above declaration consistent with readObject --- //

  private transient Map			contexts = new HashMap();
  /**
   * Null means logging is off, so every write below checks for null first.
   */
  private transient PrintWriter		logWriter;
  /**
   * Stays false until the factory accepts the writer, so createManagedConnection keeps retrying
   * setLogWriter on each new connection until one call succeeds.
   */
  private transient boolean 		mcfLogWriterSet;
  /**
   * Also serves as the monitor that serializes factory create/match calls and pool updates across
   * threads.
   */
  private transient ConnectionPool	connectionPool;
  /**
   * When non-null, getResourceSubject passes the caller's subject through this mapping and does
   * not attempt a JAAS login.
   */
  private transient PrincipalMapping	principalMapping;

  /**
   * JAAS configuration name, set only when the property set selects JAAS principal mapping;
   * getResourceSubject uses it when principalMapping is null.
   */
  private String 		jaasApplicationName;

  /**
   * Loaded with Class.forName and the class loader of this class, not the archive's loader.
   */
  private String 		connectionPoolClassName;
  private Properties 		connectionPoolProperties;
  private ManagedConnectionFactory 	mcf;
  /**
   * Kept instead of the instance, because principalMapping is transient and readObject builds a
   * new instance from this class.
   */
  private Class 		principalMappingClass;
  private Properties 		principalMappingProperties;
  /**
   * Maps each authentication mechanism type to its credential interface name, as read from the
   * resource adapter descriptor.
   */
  private Map 			authMechanisms;
  /**
   * Kept so readObject can reopen the log file after deserialization.
   */
  private String 		logPath;

  // a protected helper method for retrieving a Class instance
  // from an archive and handling class not found exception
  protected Class getClass(ConnectorArchive archive,
			String type,
			String className)
    throws InstantiationException
  {
    try
    {
      // Initializes the class and resolves it through the archive's class loader, so adapter
      // classes packaged in the archive are found.
      return Class.forName(className, true, archive.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      // The type argument names the descriptor element, so the message shows which entry named the
      // missing class.
      throw new InstantiationException("Unable to find " + type + " class " + className + ".");
    }
  }

  protected void initPrincipalMappingInstance()
    throws InstantiationException
  {
    // With no class configured, principalMapping is left as it is.
    if (principalMappingClass != null)
    {
      try
      {
	// Needs a public no-argument constructor; an InstantiationException from newInstance passes
	// straight out of this method.
	principalMapping = (PrincipalMapping) principalMappingClass.newInstance();
	// The mapping gets its properties first, then the factory and the mechanism map it will map
	// credentials for.
	principalMapping.init(principalMappingProperties);
	principalMapping.setManagedConnectionFactory(mcf);
	principalMapping.setAuthenticationMechanisms(authMechanisms);
      }
      catch (ClassCastException e)
      {
	throw new InstantiationException(
	    "The class " + principalMappingClass.getName() +
	    " does not implement com.dorbevel.server.connector.PrincipalMapping interface");
      }
      catch (IllegalAccessException e)
      {
	throw new InstantiationException(
	    "Unable to instantiate PrincipalMapping " +
	    "implementation class " + principalMappingClass.getName() +
	    ". Error is " + e.getMessage());
      }
    }
  }

  protected void initConnectionPoolInstance(TaskManager taskManager)
    throws InstantiationException
  {
    // One-element array used as an out parameter, so getResourceSubject can hand back the
    // LoginContext it created along with the subject.
    LoginContext[]	loginContexts = new LoginContext[1];

    try
    {
      // the ConnectionFactory approach
      Class connectionPoolClass = Class.forName(connectionPoolClassName);
      connectionPool = (ConnectionPool) connectionPoolClass.newInstance();

      Subject subject = null;
      try
      {
	// Returns null when neither a mapping nor a JAAS name is set, so the pool's context then
	// carries no subject.
	subject = getResourceSubject(mcf, loginContexts);
      }
      catch (SecurityException e)
      {
	// no caller to log in at start: the pool's own connections get no subject
      }

      // No ConnectionRequestInfo is given, so the pool's own connection requests carry only the
      // factory, subject and login context.
      ConnectionPoolConnFactoryContext cfContext =
	new ConnectionPoolConnFactoryContext(mcf,
					     subject,
					     loginContexts[0],
					     null);

      // Initialize the ConnectionPool instance
      connectionPool.init(this,
	cfContext,
	connectionPoolProperties,
	isReAuthenticationSupported,
	logWriter);

      // Register the ConnectionPool as a Task
      if (taskManager != null)
      {
	// register the ConnectionPool instance with the provided
	// TaskManager instance
	taskManager.addTask(connectionPool);
      }
      return;
    }
    catch (ApplicationServerInternalException e) {
      // Keeps the adapter error code in the message so the cause can still be traced after
      // wrapping.
      throw new InstantiationException(
	    "Error in initializing ConnectionPool Implmentation instance for class " +
	    connectionPoolClassName + ". Reason " + e.getMessage() + " Error code " + e.getErrorCode());
    }
    catch (ClassNotFoundException e) {
      throw new InstantiationException(
	    "Unable to find ConnectionPool implementation class " +
	    connectionPoolClassName);
    }
    catch (ClassCastException e)
    {
      throw new InstantiationException(
	"The class " + connectionPoolClassName +
	" does not implement com.dorbevel.server.connector.ConnectionPool interface");
    }
    catch (IllegalAccessException e) {
      throw new InstantiationException(
	    "Unable to instantiate ConnectionPool implementation class " +
	    connectionPoolClassName + ". Error is " + e.getMessage());
    }
  }

  /**
   * Expects logWriter to be non-null. A failure only writes a warning and leaves mcfLogWriterSet
   * false, so createManagedConnection retries later rather than failing deployment.
   */
  protected void setupLogging()
  {
    try
    {
      logWriter.println("*** log started at " +
			new Date(System.currentTimeMillis()) + " ***");
      mcf.setLogWriter(logWriter);
      mcfLogWriterSet = true;
      logWriter.println(
	"logWriter set successfully on ManagedConnectionFactory instance");
    }
    catch (ResourceException e)
    {
      String mcfClassName = null;
      // The class name is null-guarded so the warning still prints when no factory exists.
      if (mcf != null)
	mcfClassName = mcf.getClass().getName();
      logWriter.println("Warning: setLogWriter failed on ManagedConnectionFactory class " +
			mcfClassName+ ". OC4J will retry to set the logWriter " +
			"when the first connection is created.");
      // The linked exception usually holds the adapter's root cause, so it is printed instead of
      // the wrapper when present.
      if (e.getLinkedException() != null)
      {
	logWriter.println(e.getLinkedException().getMessage());
	e.getLinkedException().printStackTrace(logWriter);
      }
      else
      {
	logWriter.println(e.getMessage());
	e.printStackTrace(logWriter);
      }
    }
    catch (Exception e)
    {
      String mcfClassName = null;
      if (mcf != null)
	mcfClassName = mcf.getClass().getName();
      logWriter.println("Warning: setLogWriter failed " +
			"on ManagedConnectionFactory class " +
			mcfClassName + " due to exception. OC4J will retry to set the logWriter " +
			"when the first connection is created.");
      e.printStackTrace(logWriter);
    }
  }

  /**
   * Steps run in a fixed order: validate the archive, load and configure the factory, set up
   * principal mapping, build the pool, then create and bind the connection factory. A failure at
   * any step throws InstantiationException, and nothing is bound.
   */
  public void init(Application application,
		   ConnectorArchive connectorArchive,
		   ConnectorPropertySet connectorPropertySet,
		   TaskManager taskManager)
    throws InstantiationException
  {
    // connectorPropertySet is not checked here and is dereferenced below.
    if (connectorArchive == null)
      throw new InstantiationException("Error initializing an " +
				"ApplicationConnectionManager - ConnectorArchive cannot be null");

    ResourceAdapter resourceAdapter = connectorArchive.getResourceAdapter();

    if (resourceAdapter == null)
      throw new InstantiationException(
	"Error creating a ManagedConnectionFactory - cannot find " +
	"the corresponding ResourceAdapter.");

    // Adapter capabilities are copied into fields because the descriptor objects are not kept, and
    // these values are serialized with the instance.
    isReAuthenticationSupported = resourceAdapter.isReauthenticationSupported();
    transactionSupport = resourceAdapter.getTransactionSupport();
    logWriter = connectorPropertySet.getLogWriter();
    logPath = connectorPropertySet.getLogPath();
    mcfLogWriterSet = false;

    // Get all the classes
    Class managedConnectionFactoryClass = getClass(connectorArchive,
	"managedconnectionfactory-class",
	resourceAdapter.getManagedConnectionFactoryClass());

    // The results of these four lookups are discarded; they only make deployment fail early when a
    // declared class is missing from the archive.
    getClass(connectorArchive,
	"connectionfactory-interface",
	resourceAdapter.getConnectionFactoryInterface());

    getClass(connectorArchive,
	     "connectionfactory-impl-class",
	     resourceAdapter.getConnectionFactoryImplementationClass());

    getClass(connectorArchive,
	     "connection-interface",
	     resourceAdapter.getConnectionInterface());

    getClass(connectorArchive,
	     "connection-impl-class",
	     resourceAdapter.getConnectionImplementationClass());

    try
    {
      mcf = (ManagedConnectionFactory) managedConnectionFactoryClass.newInstance();

      // The writer reaches the factory before any property is applied.
      if (logWriter != null)
        setupLogging();

      // Setup a ManagedConnectionFactory
      List configProperties = connectorPropertySet.getConfigurationProperties();

      Iterator iter = configProperties.iterator();

      while (iter.hasNext())
      {
	ConfigurationProperty config = (ConfigurationProperty) iter.next();
	String propertyName = config.getName();
	// Turns these capitalized standard names into bean-style names, so "ServerName" becomes
	// "serverName" and the property is looked up as serverName; any other name is used unchanged.
	if (propertyName.equals("ServerName"))
	  propertyName = "serverName";
	else if (propertyName.equals("PortNumber"))
	  propertyName = "portNumber";
	else if (propertyName.equals("UserName"))
	  propertyName = "userName";
	else if (propertyName.equals("Password"))
	  propertyName = "password";
	else if (propertyName.equals("ConnectionURL"))
	  propertyName = "connectionURL";

	// Each value is given as a string; a setter that throws surfaces as InvocationTargetException
	// and is reported with its target exception.
	ObjectUtils.setProperty(mcf, propertyName, config.getStringValue(), true, false);
      }
    }
    catch (IllegalAccessException e)
    {
      throw new InstantiationException(
	"Error creating a ManagedConnectionFactory. '" +
	managedConnectionFactoryClass.getName() +
	"' could not be instantiated due to access problems: " +
	e.getMessage());
    }
    catch (InvocationTargetException e)
    {
      throw new InstantiationException(
	"Error introspecting ManagedConnectionFactory '" +
	resourceAdapter.getName() + "' of type " +
	managedConnectionFactoryClass.getName() +
	", error in setting property:" +
	e.getTargetException());
    }
    catch (Exception e)
    {
      throw new InstantiationException(
	"Error setting up resource adapter '" +
	connectorArchive.getDisplayName() +
	"'. ManagedConnectionFactory implementation class '" +
	managedConnectionFactoryClass.getName() +
	"' cannot be set up: " + e.getMessage());
    }

    // Now setup the PrincipalMapping mechanism

    int principalMappingMechanism = connectorPropertySet.getPrincipalMappingMechanism();
    // 3: principal mapping through a JAAS login
    if (principalMappingMechanism == 3)
    {
      // Clearing the mapping makes getResourceSubject take the JAAS login path.
      jaasApplicationName = connectorPropertySet.getJaasApplicationName();
      principalMapping = null;
    }
    else
    {
      String principalMappingClassName = connectorPropertySet.getPrincipalMappingImplementationClass();
      // Without a class name, neither the mapping nor the JAAS name is set on a fresh instance, so
      // getResourceSubject returns a null subject.
      if (principalMappingClassName != null)
      {
	jaasApplicationName = null;
	principalMappingClass = getClass(connectorArchive,
	    "principal-mapping-interface impl-class",
	    principalMappingClassName);
	principalMappingProperties = connectorPropertySet.getPrincipalMappingProperties();

	// Setup the AuthenticationMechanism
	List authMechanismList = resourceAdapter.getAuthenticationMechanisms();
	// The mechanism map is built only on this path, because only a PrincipalMapping instance
	// receives it.
	authMechanisms = new HashMap();
	if (authMechanismList != null)
	{
	  Iterator iter = authMechanismList.iterator();
	  int i = 0;
	  while (iter.hasNext())
	  {
	    AuthenticationMechanism authMech = (AuthenticationMechanism)  iter.next();
	    if (authMech != null)
	    {
	      String type = authMech.getAuthenticationMechanismType();
	      String credInterface = authMech.getCredentialInterface();
	      // Entries with no type are skipped, and a repeated type keeps the last credential
	      // interface seen.
	      if (type != null)
		authMechanisms.put(type, credInterface);
	    }
	  }
	}

	// Instantiate and initialize the PrincipalMapping instance
	initPrincipalMappingInstance();
      }
    }

    // Read after principal mapping is set up, because initConnectionPoolInstance computes a
    // start-up subject with it.
    connectionPoolClassName 	= connectorPropertySet.getConnectionPoolImplementationClass();
    connectionPoolProperties 	= connectorPropertySet.getConnectionPoolProperties();

    // Initialize the ConnectionPool Instance
    initConnectionPoolInstance(taskManager);

    try
    {
      // Create a ConnectionFactory for this ManagedConnectionFactory
      Object connectionFactory = mcf.createConnectionFactory(this);
      // rebind replaces any object already bound at this location instead of failing.
      String bindname = connectorPropertySet.getLocation();

      // Bind in JNDI
      application.getContext().rebind(bindname, connectionFactory, 0);
    } catch (ResourceException e) {
      throw new InstantiationException(
	"Error creating a Connection Factory from '" +
	managedConnectionFactoryClass.getName() +
	"' could not be created due to reason: " + e);
    } catch (NamingException e) {
      throw new InstantiationException(
	"Error binding a Connection Factory for '" +
	managedConnectionFactoryClass.getName() +
	"' to JNDI: " + e.getMessage());
    } catch (Exception e) {
      throw new InstantiationException(
	"Error setting up resource adapter '" +
	connectorArchive.getDisplayName() +
	"'. ManagedConnectionFactory implementation class '" +
	managedConnectionFactoryClass.getName() +
	"' cannot be set up: " + e.getMessage());
    } // end of setup
  }

  // Helper methods
  private void setupManagedConnection(
	ManagedConnection	mc,
	LoginContext		loginContext,
	boolean			newConnection)
    throws ResourceException
  {
    // The listener is registered only when the connection is new; a matched connection already
    // reports its events here.
    if (newConnection)
	mc.addConnectionEventListener(this);

    ConnectionContext	context = null;

    // A new connection always gets a fresh context that replaces any old entry. A matched one
    // reuses its existing context and keeps its original login context, and a context is created
    // only if none is found.
    synchronized (contexts)
    {
      if (!newConnection)
	context = (ConnectionContext) contexts.get(mc);

      if (context == null)
      {
	context = new ConnectionContext(this, mc, loginContext);
	contexts.put(mc, context);
      }
    }

    ThreadState state = ThreadState.getCurrentState();

    // Stays STATUS_UNKNOWN when the thread has no transaction, which keeps the COMMITTING check
    // below from blocking enlistment.
    int status = Status.STATUS_UNKNOWN;

    try
    {
      if (state.transaction != null)
      {
	status = state.transaction.getStatus();
      }
    }
    catch (SystemException e)
    {
	throw new ResourceException(e.getMessage());
    }

    // Acts only when the thread's transaction differs from the one the context is bound to and
    // that transaction is not committing. For example, a connection bound to T1 used again in T1
    // is left alone; used in T2 under XA, it is suspended from T1 and enlisted in T2.
    if (state.transaction != context.getXATransaction() &&
	status != Status.STATUS_COMMITTING)
    {
      switch (transactionSupport)
      {
	// A local transaction is begun even when the thread has no global transaction, and the context
	// records both the local transaction and the current global one (possibly null).
	case ResourceAdapter.LOCAL_TRANSACTION:
	  try
	  {
	    LocalTransaction localTX = mc.getLocalTransaction();
	    if (state.transaction != null)
	      state.transaction.registerSynchronization(context);
	    localTX.begin();
	    context.setLocalTransaction(localTX);
	    context.setXATransaction(state.transaction);
	  }
	  catch (SystemException se)
	  {
	    throw new ResourceException("SystemException: " + se.getMessage());
	  }
	  catch (RollbackException re)
	  {
	    throw new ResourceException("RollbackException: " + re.getMessage());
	  }
	  break;

	case ResourceAdapter.XA_TRANSACTION:
	  try
	  {
	    // Suspends the resource from the transaction it was enlisted in before, so it can be
	    // enlisted in the current one.
	    if (context.getXATransaction() != null)
	      context.getXATransaction().delistResource(
				context.getResource(),
				XAResource.TMSUSPEND);

	    if (state.transaction != null)
	    {
	      state.transaction.enlistResource(mc.getXAResource());
	      state.transaction.registerSynchronization(context);
	    }
	  }
	  catch (SystemException se)
	  {
	    throw new ResourceException("SystemException: " + se.getMessage());
	  }
	  catch (RollbackException re)
	  {
	    throw new ResourceException("RollbackException: " + re.getMessage());
	  }
	  catch (IllegalStateException ise)
	  {
	    throw new ResourceException("IllegalStateException: " + ise.getMessage());
	  }
	  finally
	  {
	    // Runs even when enlistment fails, so the context always records the current resource and
	    // transaction for a later delist in closeConnection.
	    context.setResource(mc.getXAResource());
	    context.setXATransaction(state.transaction);
	  }
      }
    }

    // The writer is set on each hand-out because cleanup clears it when a connection goes back to
    // the pool.
    if (logWriter != null)
      mc.setLogWriter(logWriter);
  }

  /**
   * Synchronized on this instance. Returns null when neither a mapping nor a JAAS name is set.
   * Otherwise it builds a new Subject from the thread's logged-in subject, with one
   * InitiatingPrincipal per user carrying that user's groups, plus the public credentials only.
   * That subject is then mapped or used for a JAAS login.
   */
  private synchronized Subject getResourceSubject(
	ManagedConnectionFactory mcf,
	LoginContext[] loginContexts)
  {
    Subject subject = null;

    if (principalMapping != null || jaasApplicationName != null)
    {
      Subject loginSubject = ThreadState.getCurrentState().getSubject();
      subject = new Subject();
      Set principals = subject.getPrincipals();

      // Gather all User objects representing security principal entities that
      // exist for current executing thread of control
      Iterator loginPrincipals = loginSubject.getPrincipals().iterator();
      while (loginPrincipals.hasNext())
      {
	// Each principal of the thread's subject is cast to User, so a principal of any other type
	// raises ClassCastException.
	User loginPrincipal = (User) loginPrincipals.next();
	InitiatingPrincipal p = new InitiatingPrincipal(loginPrincipal.getName());

	//initiating user group set for current initiating principal
	Set groups = loginPrincipal.getGroups();
	if (groups != null)
	{
	  //create initiating groups
	  Iterator groupsIter = groups.iterator();
	  while (groupsIter.hasNext())
	  {
	    Group group = (Group) groupsIter.next();
	    p.addGroup(new InitiatingGroup(group.getName()));
	  }
	}
	principals.add(p);
      }

      Set publicCredentials = subject.getPublicCredentials();
      // public credentials
      Iterator loginPubCreds = loginSubject.getPublicCredentials().iterator();
      while (loginPubCreds.hasNext()) {
	publicCredentials.add(loginPubCreds.next());
      }

      if (principalMapping != null)
      {
	// The subject returned by the mapping replaces the one built above, and may be null.
	subject = principalMapping.mapping(subject);
      }
      else // Use JAAS Login
      {
	LoginContext	lc = null;
	try
	{
	  // this instance acts as the CallbackHandler and supplies
	  // the name of the current user to the login modules
	  lc = new LoginContext(jaasApplicationName, subject, this);
	  // Stored before login() is attempted, so the array holds the context even when login then
	  // throws.
	  loginContexts[0] = lc;
	  lc.login();
	  // On success the subject holds whatever principals and credentials the login modules added.
	  subject = lc.getSubject();
	}
	catch (LoginException e)
	{
	  if (logWriter != null)
	    logWriter.println("Got exception " + e +
		" while trying to login for JAAS configuration name " +
		jaasApplicationName +
		" for principal " +
		principals);
	  // Checked login failures and any other throwable both become an unchecked SecurityException.
	  // initConnectionPoolInstance catches it, but allocateConnection lets it reach the caller.
	  throw new SecurityException("JAAS login failed for configuration name " + jaasApplicationName);
	}
	catch (Throwable e)
	{
	  if (logWriter != null)
	    logWriter.println("Got exception " + e +
		" while trying to login for JAAS configuration name " +
		jaasApplicationName +
		" for principal " +
		principals);
	  throw new SecurityException("JAAS login failed for configuration name " + jaasApplicationName);
	}
      }

      // The mapping can return null, in which case no credentials are inspected and null is
      // returned.
      if (subject != null)
      {
	// iterate over the private credentials in the subject, and check
	// to see if they are instances of PasswordCredential
	Iterator privateCredentials = subject.getPrivateCredentials().iterator();
	while (privateCredentials.hasNext())
	{
	  Object cred = privateCredentials.next();
	  if (cred instanceof PasswordCredential)
	  {
	    PasswordCredential pwCred = (PasswordCredential) cred;
	    // A PasswordCredential with no factory is bound to this one; one already bound to a
	    // factory keeps it.
	    if (pwCred.getManagedConnectionFactory() == null)
	      pwCred.setManagedConnectionFactory(mcf);
	  }
	}
      }
    }
    return subject;
  }

  /**
   * Uses the factory carried in the pool's context rather than the mcf field. Unlike
   * matchManagedConnections, a null context or factory is an error here.
   */
  public ManagedConnection createManagedConnection(ConnectionPoolConnFactoryContext context)
    throws ResourceException
  {
    if (context == null)
      throw new ResourceAllocationException(
	"Unable to create ManagedConnection - " +
	"ConnectionPoolConnectionFactoryContext is null");

    ManagedConnectionFactory	mcf = context.getManagedConnectionFactory();

    if (mcf == null)
      throw new ResourceAllocationException(
	"Unable to create ManagedConnection - " +
	"no ManagedConectionFactory instance is provided");

    ManagedConnection 	mc = null;

    // Factory creation and context setup happen under the pool monitor, so they cannot interleave
    // with other create or match calls on this manager.
    synchronized (connectionPool)
    {
      mc = mcf.createManagedConnection(context.getSubject(),
				       context.getConnectionRequestInfo());

      if (mc != null)
      {
	// Passing true registers this instance as the connection's listener and gives it a fresh
	// context.
	setupManagedConnection(mc,
			       context.getLoginContext(),
			       true);

	// Set the logWriter on the ManagedConnectionFactory if
	// that has not succeeded before
	if (logWriter != null && !mcfLogWriterSet)
	{
	  // A failure here is silent and leaves the flag false, so the next new connection tries
	  // again.
	  try
	  {
	    mcf.setLogWriter(logWriter);
	    mcfLogWriterSet = true;
	    logWriter.println(
	    "logWriter set successfully on ManagedConnectionFactory instance");
	  }
	  catch (ResourceException re)
	  {
	  }
	}
      }
    }
    return mc;
  }

  /**
   * Returns null instead of throwing for a missing context or factory, and when the factory does
   * not support matching, so the pool treats these cases as no match.
   */
  public ManagedConnection matchManagedConnections(
				ConnectionPoolConnFactoryContext context,
				Set candidateSet)
    throws ResourceException
  {
    if (context == null)
	return null;

    ManagedConnectionFactory mcf = context.getManagedConnectionFactory();

    if (mcf == null)
	return null;

    ManagedConnection mc = null;

    synchronized (connectionPool)
    {
      try
      {
	mc = mcf.matchManagedConnections(candidateSet,
				context.getSubject(),
				context.getConnectionRequestInfo());
      }
      catch (NotSupportedException ne)
      {
	mc = null;
      }

      // A matched connection keeps its existing context and listener, and is only rebound to the
      // current thread's transaction.
      if (mc != null)
      {
	// Set up the ManagedConnection instance
	setupManagedConnection(mc, context.getLoginContext(), false);
      }
    }

    return mc;
  }

  /**
   * A subject is built only when no ConnectionRequestInfo is given; with request info the subject
   * stays null and the adapter relies on the info. Matching is tried first, and a new connection
   * is created only when no candidate matches.
   */
  public Object allocateConnection(
		 ManagedConnectionFactory mcf,
		 ConnectionRequestInfo info)
    throws ResourceException
  {
    ManagedConnection 	managedConnection = null;
    Object		connection = null;
    Subject 		subject = null;
    LoginContext	loginContext = null;
    if (info == null)
    {
      LoginContext[] loginContexts = new LoginContext[1];
      subject = getResourceSubject(mcf, loginContexts);
      loginContext = loginContexts[0];
    }

    synchronized (connectionPool)
    {
      // Search for the right connection in the ConnectionPool
      Set connectionSet = connectionPool.getCandidateSet();

      if (connectionSet != null)
      {
	try
	{
	  managedConnection = mcf.matchManagedConnections(
				connectionSet,
				subject,
				info);
	}
	catch (NotSupportedException e)
	{
	  // This means that 'subject' did not match
	  // a connection and creation of a new connection
	  // without a Subject is not supported. Thus
	  // we would throw a ResourceException in turn,
	  // which results in connection not being found.
	  // Likewise, we just ignore the connection of not found
	  managedConnection = null;
	}

	// Only a matched connection needs useConnection; a newly created one comes from the pool
	// itself.
	if (managedConnection != null)
	{
	  // Set up the ManagedConnection instance
	  setupManagedConnection(managedConnection, loginContext, false);

	  // inform the ConnectionPool that an connection
         // has been used from the ConnectionPool
         connectionPool.useConnection(managedConnection);
       }
      }

      // The pool was initialized with this instance as its connection factory, and it receives the
      // same subject, login context and request info.
      if (managedConnection == null)
      {
	ConnectionPoolConnFactoryContext context =
		    new ConnectionPoolConnFactoryContext(mcf,
							 subject,
							 loginContext,
							 info);
		managedConnection = connectionPool.createManagedConnection(context);
	    }
    }

    if (managedConnection != null)
    {
      // The application gets the adapter's connection handle, or null when neither matching nor
      // creation produced a ManagedConnection.
      connection = managedConnection.getConnection(subject, info);
    }

    return connection;
  }

  public void handle(Callback[] callbacks) throws IOException,
      UnsupportedCallbackException
  {
    // The only callback that we support in this handler is
    // for NameCallback. All other callbacks including the
    // PasswordCallback will throw an Unsupported Callback Execption
    // The only purpose of this callback is to help supporting
    // LoginModule instances are able to retrieve the currently
    // executing user name to construct a principal.
    for (int i = 0; i<callbacks.length; i++)
    {
	// The name is the current thread's user, or null when there is none.
	if (callbacks[i] instanceof NameCallback)
	{
	  NameCallback nc = (NameCallback) callbacks[i];

	  User user = ThreadState.getCurrentState().getUser();
	  String userName = null;
	  if (user != null)
	      userName = user.getName();
	  nc.setName(userName);
	}
	else if (callbacks[i] instanceof PasswordCallback)
	{
	  // Processing stops at the first unsupported callback; NameCallbacks earlier in the array
	  // have already been filled in.
	  throw new UnsupportedCallbackException(
		      callbacks[i],
		      "PasswordCallback is not supported");
	}
	else
	{
	  throw new UnsupportedCallbackException(
		      callbacks[i],
		      "Unrecognized Callback");
	}
    }
  }

  // ConnectionEventListener methods
  public void localTransactionStarted(ConnectionEvent event)
  {
    // Records the connection's context with the thread state so the thread knows it has an open
    // local transaction.
    ManagedConnection mc = (ManagedConnection) event.getSource();
    if (mc == null)
    {
      if (logWriter != null)
	logWriter.println(
	    "Error in localTransactionStarted: ManagedConnection " +
	    "instance in ConnectionEvent is null");
	return;
    }

    ConnectionContext connContext = null;
    synchronized (contexts)
    {
      connContext = (ConnectionContext) contexts.get(mc);
    }

    if (connContext == null)
    {
      if (logWriter != null)
	logWriter.println(
	    "Error in localTransactionStarted: Unable to find " +
	    "ConnectionContext for " +
	    "ManagedConnection instance " + mc);
      return;
    }

    ThreadState state = ThreadState.getCurrentState();
    state.addConnectorLocalTransaction(connContext);
  }

  /**
   * Commit and rollback are handled the same way: the context is removed from the thread's list of
   * local transactions.
   */
  public void localTransactionCommitted(ConnectionEvent event)
  {
    localTransactionEnded(event);
  }

  public void localTransactionRolledback(ConnectionEvent event)
  {
    localTransactionEnded(event);
  }

  /**
   * Order of steps: drop the context, log out its JAAS session, detach it from the thread, destroy
   * the connection, then tell the pool. The context is removed first so no later event or
   * transaction callback finds it.
   */
  public void connectionErrorOccurred(ConnectionEvent event)
  {
    ManagedConnection mc = (ManagedConnection) event.getSource();

    if (logWriter != null)
      logWriter.println(
	  "Error in resource adapter: " + event.getException());

    ConnectionContext connContext = null;
    synchronized (contexts)
    {
      connContext = (ConnectionContext) contexts.remove(mc);
    }

    if (connContext != null && connContext.getLoginContext() != null)
    {
      try
      {
	connContext.getLoginContext().logout();
      }
      catch (LoginException le)
      {
	if (logWriter != null)
	{
	  logWriter.println("Warning: got exception while logging out a JAAS module: " +
		le);
	  le.printStackTrace(logWriter);
	}
      }
    }

    ThreadState state = ThreadState.getCurrentState();
    // connContext may be null here when the connection had no context.
    state.removeConnectorLocalTransaction(connContext);

    try
    {
	mc.destroy();
    }
    catch (ResourceException re)
    {
      if (logWriter != null)
	logWriter.println("Error while destroying resource adapter: " +
			  (re.getLinkedException() == null ?
			   re : re.getLinkedException()));
    }

    // Only the pool update needs the pool monitor; destroying the connection above happens outside
    // it.
    synchronized (connectionPool)
    {
      connectionPool.connectionErrorOccurred(mc);
    }
  }

  /**
   * Removing the context before closing means a later jtaTransactionEnded finds none and performs
   * the cleanup that closeConnection held back. A repeated close event finds no context and does
   * nothing.
   */
  public void connectionClosed(ConnectionEvent event)
  {
    ManagedConnection mc = (ManagedConnection) event.getSource();

    // remove the connection context
    ConnectionContext connContext = null;
    synchronized (contexts)
    {
      connContext = (ConnectionContext) contexts.remove(mc);
    }

    if (connContext != null)
    {
      closeConnection(connContext, mc);
    }
  }

  /**
   * Closes every tracked connection, then destroys the pool, all under the pool monitor so no
   * allocation can start part-way.
   */
  public void destroy(Logger logger)
  {
    synchronized (connectionPool)
    {
      // Cleanup all those connections that are in volved as associated with
      // any XA- or local-transactions unconditionally
      Set set = contexts.entrySet();
      if (set != null)
      {
        // A snapshot array is walked because the live entry set cannot be iterated while the map
        // changes.
        Object[] entries = set.toArray();
        for (int i=0;i<entries.length;i++)
        {
          Map.Entry entry = (Map.Entry) entries[i];
          ConnectionContext context = (ConnectionContext) entry.getValue();
          ManagedConnection mc = (ManagedConnection) entry.getKey();
          if (mc != null && context != null)
          {
            closeConnection(context, mc);
          }

        }
      }
      // The old map is replaced instead of cleared, so contexts closed above are no longer
      // reachable from this manager.
      contexts = new HashMap();
      // destroy the connection pool
      connectionPool.destroy();
    }
  }

  /**
   * Suspends an XA resource from its transaction and detaches the context from the thread. It logs
   * out any JAAS session, then cleans the connection only when no transaction still needs it.
   */
  private void closeConnection(ConnectionContext connContext, ManagedConnection mc)
  {
    // Only XA work is delisted here; a local transaction is finished later by jtaTransactionEnded
    // or by the adapter.
    if (connContext.getXATransaction() != null)
    {
      switch (transactionSupport)
      {
        case ResourceAdapter.XA_TRANSACTION:
          try
          {
            connContext.getXATransaction().delistResource(
                    connContext.getResource(),
                    XAResource.TMSUSPEND);
          }
          catch (SystemException se)
          {
            if (logWriter != null)
            {
              logWriter.println("Error delisting XAResource: " + se);
            }
          }
          break;
        default:
          break;
      }
    }

    // remove the connection from the current ThreadState
    ThreadState state = ThreadState.getCurrentState();
    state.removeConnectorLocalTransaction(connContext);

    if (connContext.getLoginContext() != null)
    {
      try
      {
        connContext.getLoginContext().logout();
      }
      catch (LoginException le)
      {
        if (logWriter != null)
        {
          logWriter.println("Warning: got exception while logging out a JAAS module: " +
                            le);
          le.printStackTrace(logWriter);
        }
      }
    }

    // Check to see if there is no transaction involved or
    // that the connection context has been marked as
    // ended, then cleanup the resources
    if ((connContext.getXATransaction() == null &&
      connContext.getLocalTransaction() == null) ||
      connContext.isTransactionEnded())
    {
      // With a transaction still open, cleanup is left to jtaTransactionEnded, which runs it once
      // it finds the context gone.
      cleanup(mc);
    }
  }

  /**
   * Finishes a local transaction to match the global outcome. STATUS_COMMITTED commits; any other
   * status, such as STATUS_ROLLEDBACK, rolls back. The connection is cleaned up only if it has
   * already been closed.
   */
  void jtaTransactionEnded(ManagedConnection mc,
			   LocalTransaction localTransaction,
			   int status)
  {
    ConnectionContext	context = null;

    if (localTransaction != null)
    {
      if (status == Status.STATUS_COMMITTED)
      {
	try
	{
	  localTransaction.commit();
	}
	catch (ResourceException re)
	{
	  // A failed commit or rollback is only logged, so the cleanup check below still runs.
	  if (logWriter != null)
	    logWriter.println("Error commiting local transaction for resource adapter connection: " +
			      (re.getLinkedException() == null ?
			       re : re.getLinkedException()));
	}
      }
      else
      {
	try
	{
	  localTransaction.rollback();
	}
	catch (ResourceException re)
	{
	  if (logWriter != null)
	    logWriter.println("Error rolling back local transaction for resource adapter connection: " +
			      (re.getLinkedException() == null ?
			       re : re.getLinkedException()));
	}
      }
    }

    synchronized (contexts)
    {
      context = (ConnectionContext) contexts.get(mc);
    }

    // Check to see if the ManagedConnection instance has been closed
    // If so, then make sure that the instance is cleaned up.
    // If the ManagedConnection instance has not been closed,
    // then it is safe to ignore since the connectionClosed has not yet
    // been triggered.
    if (context == null)
    {
      // No context means connectionClosed already ran and left cleanup to this method; a
      // connection still in use is left for its own close event.
      cleanup(mc);
    }
  }

  /**
   * Resets the adapter connection, clears its log writer and returns it to the pool. The pool is
   * told even when the adapter's cleanup throws.
   */
  void cleanup(ManagedConnection mc)
  {
    try
    {
      mc.cleanup();
      mc.setLogWriter(null);
    }
    catch (ResourceException re)
    {
      if (logWriter != null)
	logWriter.println("Error in resource adapter cleanup: " +
			  (re.getLinkedException() == null ?
			   re : re.getLinkedException()));
    }

    synchronized (connectionPool)
    {
      connectionPool.connectionClosed(mc);
    }
  }

  /**
   * Shared by the commit and rollback events; it only detaches the context from the thread's list
   * of local transactions.
   */
  private void localTransactionEnded(ConnectionEvent event)
  {
    ManagedConnection mc = (ManagedConnection) event.getSource();
    if (mc == null)
    {
      if (logWriter != null)
	logWriter.println(
	    "Error in localTransactionStarted: ManagedConnection " +
	    "instance in ConnectionEvent is null");
	return;
    }

    ConnectionContext connContext = null;
    synchronized (contexts)
    {
      connContext = (ConnectionContext) contexts.get(mc);
    }
    if (connContext == null)
    {
	if (logWriter != null)
	    logWriter.println(
	    "Error in localTransactionRollback or localTransactionCommit: " +
	    "Unable to find ConnectionContext for " +
	    "ManagedConnection instance " + mc);
	return;
    }

    ThreadState state = ThreadState.getCurrentState();
    state.removeConnectorLocalTransaction(connContext);
  }

  /**
   * Rebuilds the transient state after the serialized fields are read: an empty context map, the
   * log writer, the principal mapping and a new connection pool. Connections from before
   * serialization are not tracked.
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    // Read these in first
    in.defaultReadObject();

    // Contexts are not serialized, so the map starts empty.
    contexts = new HashMap();
    try {
      if (logPath != null)
      {
	// Opens the log in append mode with auto-flush. If the file cannot be opened, logging stays
	// off.
	logWriter = new PrintWriter(new FileWriter(logPath, true), true);
	if (logWriter != null)
	  setupLogging();
      }
    } catch (IOException ie) {
      // ignore
    }

    // With no TaskManager given, the new pool is not registered as a task.
    try
    {
      // Setup the PrincipalMapping instance if any
      initPrincipalMappingInstance();
      // Setup the ConnectionPool instance
      initConnectionPoolInstance(null);
    }
    catch (InstantiationException ie)
    {
      // IOException is the only checked exception readObject may declare, so the message is
      // carried over and the original exception is not chained.
      throw new IOException(ie.getMessage());
    }
  }
}
