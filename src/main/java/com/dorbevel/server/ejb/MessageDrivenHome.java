package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.jem.JEMApplication;
import com.dorbevel.server.jem.JEMServerExtension;
import com.dorbevel.server.jms.CMTTricks;
import com.dorbevel.server.jms.DorbevelMessage;
import com.dorbevel.server.jms.MessageSelector;
import com.dorbevel.server.jms.NorraDexSession;
import com.dorbevel.server.jms.NorraDexSessionPool;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.ThreadPool;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

import oracle.jms.AQjmsException;
import oracle.jms.AQjmsOracleDebug;
import oracle.jms.AQjmsSession;
import oracle.oc4j.admin.management.callbackinterfaces.MessageDrivenBeanCallBackIf;

/**
 * The same instance is the MessageDrivenContext given to every bean it creates, the plain JMS
 * MessageListener, and the Runnable body of every listener thread, so all of them share the fields
 * below.
 */
public class MessageDrivenHome
     extends AbstractEJBContext
     implements MessageDrivenContext,
                MessageListener,
                ContextContainer,
                Runnable,
                MessageDrivenBeanCallBackIf
{

  protected EJBContainer container;
  protected MessageDrivenBeanDescriptor descriptor;
  /**
   * The bean class's public no-argument constructor, checked in the constructor and used by
   * getInstance to create each new bean.
   */
  private Constructor constructor;
  /**
   * The bean's public no-argument ejbCreate, invoked on each new bean right after
   * setMessageDrivenContext.
   */
  private Method     ejbCreateMethod;
  
  /**
   * A descriptor name equal to this, ignoring case, makes the constructor, removeUnusedCache and
   * destroy take the JEM path instead of the JMS path.
   */
  public static final String JEMMDBNANE = "jemBridgeBean";
  /**
   * Error number of an AQjmsException that is tolerated when the durable subscriber is created up
   * front; every other error number aborts deployment.
   */
  public static final int ACTIVE_DURABLE_SUBS_EXIST = 230;

  private JEMServerExtension jemServer;
  private EJBPackage  ejbPackage;
  /**
   * Cleared by postInitializeJEMServer when an already deployed JEM server uses the same data
   * source location and databus name; launchJEMThreads starts the JEM threads only while it is
   * still true.
   */
  private boolean launchJEMThreads_flag = true;
  /**
   * Set only by postInitializeJEMServer; destroyJEMServer does nothing while it is false.
   */
  private boolean jemServerInitialized = false;
  
  /////////////////////////////////////////////////////////////////////////////////
  // MDB instance management...
  /////////////////////////////////////////////////////////////////////////////////

  private int minimumInstances;
  /**
   * Millisecond timestamp after which removeUnusedCache will trim again; it starts at 0, so the
   * first call always checks.
   */
  private long nextCacheCheckTime;
  /**
   * Seconds between cache trims. Zero means released beans get ejbRemove instead of going back to
   * the pool, and no default instances are created; removeUnusedCache ignores values of zero or
   * below.
   */
  private int cacheTimeout = 120;

  /**
   * Low-water mark of poolCount since the last trim. getInstance lowers it as beans are taken, so
   * the first minimumPool slots held beans that stayed unused for the whole interval;
   * removeUnusedCache removes from those slots and then resets it to poolCount.
   */
  private int  minimumPool;
  /**
   * Number of filled slots at the front of pool; the array is used as a stack, pushed by
   * releaseInstance and popped by getInstance.
   */
  private int  poolCount;
  /**
   * Starts with room for 10 beans and doubles in releaseInstance whenever a push finds it full.
   */
  private MessageDrivenBean pool[]   = new MessageDrivenBean[ 10 ];
  /**
   * Guards pool, poolCount, minimumPool, activeHandlers, the waiting-message queue, destroyed and
   * currentSessionPoolNumber; the bean calls themselves (ejbRemove, invocation.run) are kept
   * outside it except during destroy.
   */
  private Object            poolLock = new Object();
  /**
   * Monitor for the handshake between the constructor (blockDeployer) and the listener threads
   * (unblockDeployer); deployWaits counts constructor waits and deployReadyListeners counts
   * threads that reported ready.
   */
  private Object            deployLock = new Object();
  private int               deployWaits;
  private int               deployReadyListeners;
  /////////////////////////////////////////////////////////////////////////////////
  // JMS management
  /////////////////////////////////////////////////////////////////////////////////

  private Destination        destination;
  /**
   * connection, session and consumer are used only by destroy, which closes all three when
   * connection is non-null, and by run, which checks session for CMTTricks.
   */
  private Connection         connection;
  private Session            session;
  private MessageConsumer    consumer;

  /////////////////////////////////////////////////////////////////////////////////
  // Thread pool of JMS message handlers
  /////////////////////////////////////////////////////////////////////////////////

  private ThreadPool         threadPool;

  /////////////////////////////////////////////////////////////////////////////////
  // Handling of invocations
  /////////////////////////////////////////////////////////////////////////////////

  protected int                           activeHandlers;
  /**
   * When true, run creates a transaction per received message and getRollbackOnly/setRollbackOnly
   * are allowed; the constructor sets it from the package's transaction type for
   * onMessage(Message).
   */
  protected boolean                       startTX;
  /**
   * Built on the first getEnvironmentContext call and returned on every later call.
   */
  protected Context                       environmentContext;
  /**
   * RoleUser for the descriptor's run-as security identity; when null, each invocation runs as the
   * user of the thread that delivered the message.
   */
  protected User                          runAsUser;
  /**
   * Set under poolLock by destroy; ends the run loops and makes onMessage refuse further session
   * deliveries.
   */
  protected boolean                       destroyed;

  // server status flag
  protected boolean                       serverInitialized;
  
  /**
   * Upper bound on concurrently active handlers for deliveries without a server session, and the
   * session count given to each NorraDexSessionPool; a value of zero or less disables the queuing
   * limit in onMessage.
   */
  protected int                           maxInstances;
  /**
   * When non-null, process passes on only the messages this selector accepts.
   */
  protected MessageSelector               selector;
  /**
   * Start is the index of the oldest queued invocation and End the next free slot; the queue is
   * empty exactly when they are equal, and both wrap to 0 at the array length.
   */
  protected int                           waitingMessageStart;
  protected int                           waitingMessageEnd;
  protected MessageDrivenBeanInvocation   waitingMessages[];
  
  /////////////////////////////////////////////////////////////////////////////////
  // NorraDexSession[]
  /////////////////////////////////////////////////////////////////////////////////

  NorraDexSessionPool [] serverSessionPoolList;
  NorraDexSession            thisServerSession;

  /**
   * Number of listener threads, and the length of serverSessionPoolList; forced to 1 for every
   * topic on the in-memory path and for non-durable topics otherwise.
   */
  int  maxThreadInstances =  1;
  /**
   * Transaction timeout applied to each per-message transaction; the default 60 * 60 * 24 = 86400
   * is overwritten from the descriptor in the constructor.
   */
  int  txnTimeout         = 60 * 60 * 24;
  /**
   * Next pool index handed out by getSessionPoolNumber, so successive listener threads take pools
   * 0, 1, 2 and so on.
   */
  int  currentSessionPoolNumber = 0;

  /**
   * True when the connection factory is one of the in-process factory classes listed in the
   * constructor; run then uses getServerSession instead of getServerSessionFull and stays quiet
   * about IllegalStateException after destroy.
   */
  boolean in_memory_jms       = false;
  
  /**
   * A listener thread gives up after dequeue_retry_cnt consecutive failed rounds, sleeping
   * dequeue_retry_interval seconds between them; the interval also bounds how long blockDeployer
   * waits for each listener thread.
   */
  int dequeue_retry_cnt      = 0;
  int dequeue_retry_interval = 60;

  /**
   * Reads sizing, timeout and retry settings from the descriptor, then validates the bean class,
   * resolves destination and factory, creates the session pools and starts the listener threads.
   * It waits for each thread before launching the next, so deployment returns once every listener
   * has reported ready or timed out. Any configuration problem aborts with InstantiationException
   * or InvalidEJBAssemblyException.
   */
  public MessageDrivenHome( EJBContainer      container, 
                            EJBPackage        ejbpackage,
                            MessageDrivenBeanDescriptor descriptor )
    throws InstantiationException
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome(): begin; this=" + this);
    
    thisServerSession  = null;

    // The thread's contextContainer is replaced later in the try block; setPreviousContainer
    // records whether it was, so finally restores it only then and leaves an untouched thread
    // alone.
    ContextContainer previousContainer = null;
    boolean setPreviousContainer = false;
     
    ThreadState state = ThreadState.getCurrentState();
      
    try
    {
      this.container     = container;
      this.ejbPackage    = ejbpackage;
      this.descriptor    = descriptor;
      this.maxInstances  = descriptor.getMaxInstances();
      this.minimumInstances = descriptor.getMinInstances();
      this.cacheTimeout  = descriptor.getCacheTimeout();
      this.maxThreadInstances = descriptor.getLsnrThreads();
      this.txnTimeout         = descriptor.getTxnTimeout();
      this.dequeue_retry_cnt      = descriptor.getDequeue_Retry_Cnt();
      this.dequeue_retry_interval = descriptor.getDequeue_Retry_Interval();

      // A named run-as identity must match a security role of the bean's package; a missing role
      // aborts deployment instead of silently running the bean without a run-as user.
      if (this.descriptor.getSecurityIdentity() != null
          && this.descriptor.getSecurityIdentity().getSpecifiedIdentity() != null)
      {
        SecurityRole role = descriptor.getPackage().getSecurityRole( descriptor.getSecurityIdentity().getSpecifiedIdentity()   );
        
        if (role == null)
        {
          throw new InvalidEJBAssemblyException(
            "No role named '" +
            descriptor.getSecurityIdentity().getSpecifiedIdentity() +
            "' as specified in security-identity found in " +
            descriptor.getPackage(),
            "21.3.4"
          );
        }
        else
        {
          runAsUser = new RoleUser(role);
        }        
      }

      // The server-wide pool that onMessage uses to run invocations whose session allows thread
      // migration.
      threadPool = container.getApplication().getServer().getThreadPool();

      // JEM Item
      if ( descriptor.getName().equalsIgnoreCase(JEMMDBNANE) )
      {
        if (ApplicationServer.DEBUG)
          getContainer().getApplication().log
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome(): JEMMDB");
        
        // The return exits the constructor from inside the try block, so the finally still runs,
        // but class validation, all JMS setup and the default-instance prewarm at the end are
        // skipped for the JEM bean.
        initializeJEMServer();
        return;
      }
  
      if (ApplicationServer.DEBUG)
      {
        // This turns on tracing in the AQ JMS library as a static setting, so it affects every
        // user of that library in the process, not just this bean.
        AQjmsOracleDebug.DEBUG = true;
        AQjmsOracleDebug.setTraceLevel(5);
      }
  
      try
      {
        // getConstructor finds only public constructors, so a bean whose no-argument constructor
        // is not public is rejected here as well.
        constructor = descriptor.getEJBClass().getConstructor( ClassUtils.CLASS_NOARGS );
      }
      catch (java.lang.NoSuchMethodException exc)
      {
        throw new InvalidEJBAssemblyException(
          "Invalid MessageDrivenBean: " +
          descriptor.getEJBClassName() +
          ", lacks an empty constructor",
          "15.7.2"
        );
      }
  
      // The Class objects are resolved once into the static fields at the end of the class;
      // classForName turns a missing class into NoClassDefFoundError, which the catch blocks below
      // do not handle.
      if (!(messageDrivenBeanClass == null ? 
                   (messageDrivenBeanClass = classForName("javax.ejb.MessageDrivenBean")) 
                 :
              messageDrivenBeanClass).isAssignableFrom(descriptor.getEJBClass()))
        throw new InvalidEJBAssemblyException(
          "ejb-class of message-driven bean '" +
          descriptor.getName() +
          "' does not implement javax.ejb.MessageDrivenBean",
          "15.7.2"
        );
      
      if (!(messageListenerClass == null ? 
                   (messageListenerClass = classForName("javax.jms.MessageListener"))
                 :
              messageListenerClass).isAssignableFrom(descriptor.getEJBClass()))
        throw new InvalidEJBAssemblyException(
          "ejb-class of message-driven bean '" +
          descriptor.getName() +
          "' does not implement javax.jms.MessageListener",
          "15.7.2"
        );

      // The bean class must be public and concrete and must not be final; each failed check names
      // the bean in its message.
      if (!Modifier.isPublic(descriptor.getEJBClass().getModifiers()))
        throw new InvalidEJBAssemblyException(
          "ejb-class of message-driven bean '" +
          descriptor.getName() +
          "' must be declared public",
          "15.7.2"
        );
  
      if (Modifier.isAbstract(descriptor.getEJBClass().getModifiers()))
        throw new InvalidEJBAssemblyException(
          "ejb-class of message-driven bean '" +
          descriptor.getName() +
          "' must not be declared abstract",
          "15.7.2"
        );
  
      if (Modifier.isFinal(descriptor.getEJBClass().getModifiers()))
        throw new InvalidEJBAssemblyException(
          "ejb-class of message-driven bean '" +
          descriptor.getName() +
          "' must not be declared final",
          "15.7.2"
        );
  
      try
      {
        // startTX is true when the package reports transaction type 1 for onMessage(Message). If
        // the bean class has no public onMessage(Message), the NoSuchMethodException is swallowed
        // below and startTX stays false.
        startTX = this.descriptor.getPackage().getTransactionType(
          descriptor.getName(),
          descriptor.getEJBClass().getMethod(
            "onMessage",
            new Class[]{ 
             messageClass == null ? 
                   (messageClass = classForName("javax.jms.Message"))
                   :
              messageClass 
            }),
          false,
          false
        ) == 1;
  
        // A bean whose descriptor transaction type is also 1, the case the error message calls
        // bean-managed, may not have a container transaction declared on onMessage, so deployment
        // stops.
        if (startTX &&
            this.descriptor.getTransactionType() == 1)
          throw new InstantiationException("message-driven bean '" +
            descriptor.getName() +
            "' declared with bean managed transaction but onMessage method has transaction declaration in the assembly descriptor");
      }
      catch (NoSuchMethodException exc)
      {
      }
  
      try
      {
        // Like the constructor, ejbCreate must be public and take no arguments, since getMethod
        // ignores non-public methods.
        ejbCreateMethod = descriptor.getEJBClass().getMethod( "ejbCreate", ClassUtils.CLASS_NOARGS );
      }
      catch (java.lang.NoSuchMethodException exc)
      {
        throw new InvalidEJBAssemblyException(
          "Invalid MessageDrivenBean: " +
          descriptor.getEJBClassName() +
          ", lacks a noarg ejbCreate method",
          "15.7.2"
        );
      }
  
      ConnectionFactory factory;
      String	        factoryLocation;
      // From here until finally, the thread's contextContainer is this home, so the lookups and
      // session pools below run with this bean as the current container.
      previousContainer = state.contextContainer;
      state.contextContainer = MessageDrivenHome.this;
      setPreviousContainer = true;

      String destinationLocation = descriptor.getDestinationLocation();
      Object destinationObject   = null;

      // An explicit destination-location is looked up directly. The cast turns a binding that is
      // not a Destination into ClassCastException, and each failure becomes its own
      // InstantiationException: name not bound, other naming error, or wrong type.
      if (descriptor.getDestinationLocation() != null)
      {
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome(): lookup-1 destination location=" + destinationLocation);

        try
        {
          destinationObject = (Destination) container.getApplication()
              .getContext().lookup(descriptor.getDestinationLocation());
        }
        catch (NameNotFoundException exc)
        {
          if (ApplicationServer.DEBUG)
          {

            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome(): NameNotFoundException=" + exc.getMessage());
            
            exc.printStackTrace();
          }
          
          throw new InstantiationException(
            "No javax.jms.Destination found at the specified destination-location (" +
            descriptor.getDestinationLocation() +
            ") for MessageDrivenBean " + descriptor.getName()
          );
  
        }
        catch (NamingException exc)
        {
          throw new InstantiationException(
            "Error looking up javax.jms.Destination at the specified destination-location (" +
            descriptor.getDestinationLocation() +
            ") for MessageDrivenBean " +
            descriptor.getName()+ ": " +
            exc.getMessage()
          );
        }
        catch (ClassCastException exc)
        {
          throw new InstantiationException(
            "Namespace location javax.jms.Destination (" +
            descriptor.getDestinationLocation() +
            ") for MessageDrivenBean " +
            descriptor.getName() +
            " did not contain a javax.jms.Destination: " +
            exc.getMessage()
          );
        }
      }

      // With no destination type in the descriptor, the bean is treated as a queue consumer; the
      // fallback below may still switch it to topic.
      String destinationType = descriptor.getDestinationType() == null ? 
            "javax.jms.Queue" 
            : 
            descriptor.getDestinationType();

      // Without an explicit location, ApplicationResourceFinder supplies one for destinationType.
      // If that fails and the type was only defaulted, a Topic location is tried and
      // destinationType switches to Topic. Example: no type and no queue resource makes
      // destinationType "javax.jms.Topic", which later selects a TopicConnectionFactory. An
      // explicit type rethrows instead.
      if (destinationObject == null)
      {
        
        // The default is Queue

        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome(): construct destination location");

        try
        {

          destinationLocation = new ApplicationResourceFinder(
            container.application
          ).getLocation(
            "MessageDrivenBean " + descriptor.getDisplayName(),
            destinationType
          );
        }
        catch (InstantiationException exc)
        {
          if (descriptor.getDestinationType() != null)
            throw exc;

          destinationLocation = new ApplicationResourceFinder(
            container.application
          ).getLocation(
            "MessageDrivenBean " + descriptor.getDisplayName(),
            "javax.jms.Topic"
          );
          destinationType = "javax.jms.Topic";
        }

        try
        {
          if (ApplicationServer.DEBUG)
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome(): lookup-2 destination location=" + destinationLocation);
          
          // The location found above is bound to a Destination here; failures map to the same
          // three messages as the explicit lookup.
          destinationObject = (Destination) container.getApplication()
            .getContext().lookup(destinationLocation);
        }
        catch (NameNotFoundException exc)
        {
          throw new InstantiationException(
            "No javax.jms.Destination found at the specified destination-location (" +
            destinationLocation +
            ") for MessageDrivenBean " + descriptor.getName()
          );
        }
        catch (NamingException exc)
        {
          throw new InstantiationException(
            "Error looking up javax.jms.Destination at the specified destination-location (" +
            descriptor.getDestinationLocation() +
            ") for MessageDrivenBean " +
            descriptor.getName() + ": " +
            exc.getMessage()
          );
        }
        catch (ClassCastException exc)
        {
          throw new InstantiationException(
            "Namespace location javax.jms.Destination (" +
            descriptor.getDestinationLocation() +
            ") for MessageDrivenBean " +
            descriptor.getName() +
            " did not contain a javax.jms.Destination: " +
            exc.getMessage()
          );
        }
      }

      destination = (Destination) destinationObject;

      // A missing connection-factory-location is filled from ApplicationResourceFinder: exactly
      // "javax.jms.Queue" asks for a QueueConnectionFactory, and any other type string asks for a
      // TopicConnectionFactory.
      factoryLocation = descriptor.getConnectionFactoryLocation();

      if (factoryLocation == null)
      {
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome(): !factoryLocation; construct one");

        factoryLocation = new ApplicationResourceFinder(
          container.application
        ).getLocation(
          "MessageDrivenBean " + descriptor.getDisplayName(),
          destinationType.equals("javax.jms.Queue") ?
              "javax.jms.QueueConnectionFactory" :
              "javax.jms.TopicConnectionFactory"
        );
      }

      factory         = null;
      
      try
      {
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome(): factoryLocation=" + factoryLocation);
        
        // The cast turns a binding that is not a ConnectionFactory into ClassCastException,
        // reported separately from unbound names and other naming errors.
        factory = (ConnectionFactory) container.getApplication()
            .getContext().lookup(factoryLocation);
      }
      catch (NameNotFoundException exc)
      {
        throw new InstantiationException(
          "No javax.jms.ConnectionFactory found at the specified connection-factory-location (" +
          factoryLocation +
          ") for MessageDrivenBean " + descriptor.getName()
        );
      }
      catch (NamingException exc)
      {
        throw new InstantiationException(
          "Error looking up javax.jms.ConnectionFactory at the specified destination-location (" +
          factoryLocation +
          ") for MessageDrivenBean " +
          descriptor.getName() + ": " +
          exc.getMessage()
        );
      }
      catch (ClassCastException exc)
      {
        throw new InstantiationException(
          "Namespace location javax.jms.ConnectionFactory (" +
          factoryLocation +
          ") for MessageDrivenBean " +
          descriptor.getName() +
          " did not contain a javax.jms.ConnectionFactory: " +
          exc.getMessage()
        );
      }

      // The factory must match the destination type: a Queue needs a QueueConnectionFactory and a
      // Topic needs a TopicConnectionFactory. Type strings that are neither pass these checks and
      // are rejected in the branches below.
      if (destinationType.equals("javax.jms.Queue") &&
          !(factory instanceof QueueConnectionFactory))
        throw new InstantiationException(
          "Destination and Connection mismatch for MessageDrivenBean " +
          descriptor.getName() +
          ": they must either both be Topic or both be Queue"
        );

      if (destinationType.equals("javax.jms.Topic") &&
          !(factory instanceof TopicConnectionFactory))
        throw new InstantiationException(
          "Destination and Connection mismatch for MessageDrivenBean " +
          descriptor.getName() +
          ": they must either both be Topic or both be Queue"
        );

      try
      {

        if (ApplicationServer.DEBUG)
        {
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome(): JMS info::");

          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "\n\t|  factoryLocation     =" + factoryLocation +
             "\n\t|  destinationLocation =" + destinationLocation +
             "\n\t|  factoryClassName    =" + factory.getClass().getName() +
             "\n\t|  destinationClassName=" + destination.getClass().getName() +
             "\n\t|  destinationType     =" + destinationType);
        }

        // The factory's class name alone decides the path: the five in-process factory classes
        // take the in-memory branch, and every other factory takes the provider branch below.
        if (factory.getClass().getName().equals("com.dorbevel.server.jms.DorbevelQueueConnectionFactory")
            ||
            factory.getClass().getName().equals("com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory")
            ||
            factory.getClass().getName().equals("com.dorbevel.server.jms.DorbevelTopicConnectionFactory")
            ||
            factory.getClass().getName().equals("com.dorbevel.server.jms.DorbevelXATopicConnectionFactory")
            ||
            factory.getClass().getName().equals("com.dorbevel.server.jms.CMTConnectionFactory"))
        {

          // This is OrionJMS

          if (ApplicationServer.DEBUG)
          {
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome(): OrionJMS setup");
          }

          in_memory_jms = true;

          if (!( destinationType.equalsIgnoreCase("javax.jms.Queue") ||
                 destinationType.equalsIgnoreCase("javax.jms.Topic") ) )
              throw new InstantiationException("Invalid destination type");

          // On the in-memory path a topic always gets a single listener thread, and a durable
          // topic also needs a subscription name.
          if (destinationType.equalsIgnoreCase("javax.jms.Topic"))
          {
            this.maxThreadInstances = 1;
            if (descriptor.isDurable() && descriptor.getSubscriptionName() == null)
              throw new InstantiationException("Topic has empty subscription name");
          }

          ApplicationServer appserver = container.getApplication().getServer();

          // One session pool per listener thread, each built with the same destination, factory,
          // selector, acknowledge mode and subscription settings, and sized by maxInstances.
          serverSessionPoolList = new NorraDexSessionPool[this.maxThreadInstances];

          for (int kk=0; kk < this.maxThreadInstances; kk++)
          {
            serverSessionPoolList[kk] = new NorraDexSessionPool(
              appserver,
              0L,
              maxInstances,
              factory,
              false,
              (Destination) destination,
              startTX,
              descriptor.getAcknowledgeMode(),
              false,
              destinationType,
              descriptor.getName(),
              descriptor.isDurable(),
              descriptor.getSubscriptionName(),
              descriptor.getMessageSelector(),
              factoryLocation,
              destinationLocation
            );
          
            // Each pool gets the descriptor's resource credentials before a listener thread starts
            // using it. A thread running run() is launched, and blockDeployer waits until some
            // listener reports ready or the interval runs out. Each thread picks its pool through
            // getSessionPoolNumber, not by the loop index.
            setCredentials(serverSessionPoolList[kk]);

            container.getApplication().getServer().getThreadPool().launch(this);

            blockDeployer();
          }
        }
        else
        {

          if (ApplicationServer.DEBUG)
          {
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome(): OJMS setup");
          }

          // A non-queue type must be Topic. A durable topic keeps the configured thread count but
          // needs a subscription name, and a non-durable topic is limited to one listener thread.
          if (!destinationType.equalsIgnoreCase("javax.jms.Queue"))
          {
            if (!destinationType.equalsIgnoreCase("javax.jms.Topic"))
              throw new InstantiationException("Invalid destination type");

            if (descriptor.isDurable())
            {
              if (descriptor.getSubscriptionName() == null)
                throw new InstantiationException("Topic has empty subscription name");
            }
            else
            {
              maxThreadInstances = 1;
            }
          }

          if (destination instanceof Topic &&
              destinationType.equalsIgnoreCase("javax.jms.Topic") &&
              descriptor.isDurable())
          {
            // Create the durable subscription up front; an already
            // existing one is accepted.

            Connection conn = null;
            Session   sess = null;
            MessageConsumer new_consumer  = null;

            // A short-lived connection and session are opened only to create the durable
            // subscriber; the finally blocks below close them again.
            conn  = ((TopicConnectionFactory) factory).createTopicConnection();

            try
            {
              sess  = ((TopicConnection) conn).createTopicSession(
                false,
                descriptor.getAcknowledgeMode()
              );
            }
            finally
            {
              // If createTopicSession throws, sess is still null, so the connection is closed here
              // before the exception propagates.
              if ( sess == null )
                conn.close();
            }

            if (ApplicationServer.DEBUG)
            {
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome(): create durable subscriber");
            }

            try
            {
              new_consumer = ((TopicSession) sess).createDurableSubscriber(
                (Topic) destination,
                descriptor.getSubscriptionName(),
                descriptor.getMessageSelector(),
                false
              );
            }
            catch ( JMSException jmsexc )
            {
              // Only an AQjmsSession's exception is cast to AQjmsException and its error number
              // checked against ACTIVE_DURABLE_SUBS_EXIST. Any other error number, and every
              // failure from other session classes, propagates and ends up as an
              // InstantiationException.
              if (sess.getClass().getName().equals("oracle.jms.AQjmsSession"))
              {
                int jmserr =
                  ((AQjmsException) jmsexc).getErrorNumber();

                if (ApplicationServer.DEBUG)
                {
                  System.out.println
                    ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                     "MessageDrivenHome(): create durable subscriber " +
                     "OracleJMS Error=" +
                     jmserr +
                     "|jmsexc=" +
                     jmsexc.getMessage());

                  jmsexc.printStackTrace();

                  if (jmsexc.getLinkedException() != null)
                    jmsexc.getLinkedException().printStackTrace();
                }

                if ( ! (jmserr == ACTIVE_DURABLE_SUBS_EXIST) )
                  throw jmsexc;
              }
              else
              {
                throw jmsexc;
              }
            }
            finally
            {
              // The consumer (if it was created), the session and the connection are closed
              // whether or not creation succeeded; closing a consumer does not unsubscribe, so the
              // durable subscription remains for the session pools.
              if ( conn != null )
              {
                if ( new_consumer != null )
                  new_consumer.close();
                sess.close();
                conn.close();
              }
            }
          }

          ApplicationServer appserver = container.getApplication().getServer();

          // Same per-thread pool creation as the in-memory path, but with the timeout and
          // oneconnopt values set here.
          serverSessionPoolList = new NorraDexSessionPool[this.maxThreadInstances];

          boolean oneconnopt = false;
          long timeout = 0L;

          for (int kk=0; kk < maxThreadInstances; kk++)
          {
            serverSessionPoolList[kk] = new NorraDexSessionPool(
              appserver,
              timeout,
              maxInstances,
              factory,
              oneconnopt,
              (Destination) destination,
              startTX,
              descriptor.getAcknowledgeMode(),
              false,
              destinationType,
              descriptor.getName(),
              descriptor.isDurable(),
              descriptor.getSubscriptionName(),
              descriptor.getMessageSelector(),
              factoryLocation,
              destinationLocation
            );
          
            setCredentials(serverSessionPoolList[kk]);
            
            container.getApplication().getServer().getThreadPool().launch(this);

            blockDeployer();
          }
        }

      }
      catch (InvalidSelectorException exc)
      {
        // InvalidSelectorException is a subclass of JMSException, so this catch must stay ahead of
        // the generic JMSException catch to report a bad message-selector as an assembly error.
        throw new InvalidEJBAssemblyException(
          "message-driven bean '" +
          descriptor.getName() +
          "' contained an invalid <message-selector>: " +
          exc.getMessage(),
          "22.5"
        );
      }
      catch (JMSException exc)
      {
        // Any other JMS failure during setup aborts deployment and keeps only the exception
        // message.
        throw new InstantiationException(
          "JMS Error: "+
          exc.getMessage()
        );
      }
    }
    catch (SecurityException exc)
    {
      // A SecurityException from reflection or lookups is reported as an authorization error for
      // the bean.
      throw new InstantiationException("Authorization error for " + this.descriptor.getName() + ": " + exc.getMessage());
    }
    finally
    {
      // Restores the thread's previous contextContainer on every exit, including exceptions and
      // the JEM return.
      if (setPreviousContainer)
        state.contextContainer = previousContainer;
    }

    // Beans are created ahead of time only when a positive minimum is set and caching is enabled;
    // the work runs on a background thread and waits for the application to finish initializing.
    if (minimumInstances > 0 && cacheTimeout != 0)
      initializeDefaultInstances();

    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome(): end");
  }

  private void setCredentials(NorraDexSessionPool serverSessionPool)
  {
    // Passes the descriptor's resource user and password to the pool.
    serverSessionPool.setCredentials(descriptor.getResUser(), descriptor.getResPassword());
  }
  
  /**
   * Delivers one message on a pool thread. The thread yields in a loop until the server reports
   * initialized, and gives up without delivering if the server stops being alive first. It then
   * marks serverInitialized so later onMessage calls skip their wait.
   */
  public void launchHandlerThread( final Message message )
  {
    final ApplicationServer server = this.container.getApplication().getServer();

    server.getThreadPool().launch(
      new Runnable()
      {
        public void run()
        {
          while (!server.isInitialized())
            if (server.isAlive())
              Thread.yield();
            else
              return;
          serverInitialized = true;
          onMessage( message );
        }
      }
    );
  }

  /**
   * Entry point for plain JMS delivery: no transaction and no server session, so the maxInstances
   * queuing limit applies. Any exception, including the one thrown after destroy, is discarded
   * here.
   */
  public void onMessage( Message message )
  {
    try
    {
      onMessage(
        message, 
        (ApplicationServerTransaction) null, 
        (NorraDexSession) null);
    } 
    catch (Exception exc)
    {
      return;
    }
  }

  /* JMS ServerSessionPool listener */
  
  public void onMessage(
      Message                   message, 
      ApplicationServerTransaction transaction, 
      NorraDexSession serversession
      ) throws Exception
  {
    // Shared delivery path for run, launchHandlerThread, process and plain listeners. It waits for
    // server startup, builds an invocation, counts it in activeHandlers or queues it, and then
    // runs it directly or on the thread pool.
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::onMessage(): begin");

    // make sure the server is fully initialized before we start
    // processing any messages

    if ( ! serverInitialized )
    {
      // Only the already-initialized case sets serverInitialized; the polling path below checks
      // every 100 ms without setting it, so the next call asks the server again.
      if ( container.getApplication().getServer().isInitialized() )
      {
        serverInitialized = true;
      }
      else
      {
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::onMessage(): Server YET initialized");

        while ( !container.getApplication().getServer().isInitialized() )
        {
          Thread.sleep(100);
        }
      }
    }
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::onMessage(): Server initialized");

    // The invocation runs as the configured run-as role user when there is one, otherwise as the
    // user of the delivering thread.
    MessageDrivenBeanInvocation invocation =
      new MessageDrivenBeanInvocation(
        this,
        serversession,
        message,
        runAsUser == null ? ThreadState.getCurrentState().getUser() : runAsUser
      );
    
    // Deliveries without a server session are capped when maxInstances is positive. Example:
    // maxInstances = 2 with two handlers active puts a third message into the waiting queue and
    // leaves activeHandlers at 2; releaseInstance or returnOrReuse later hands it to a finishing
    // handler.
    if (serversession == null && maxInstances > 0)
    {
      synchronized (poolLock)
      {
        if (activeHandlers >= maxInstances)
        {
          addQueuedMessage(invocation);
          return;
        }
        activeHandlers++;
      }
    }
    else
    {
      // Session deliveries, and uncapped direct ones, are always counted, but are refused after
      // destroy; from run, that JMSException leads to the rollback and retry handling.
      synchronized (poolLock)
      {
        if (destroyed)
          throw new javax.jms.JMSException("MDB container is already destroyed");
        activeHandlers++;

        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::onMessage(): ++activeHandlers=" + activeHandlers);

      }
    }

    try
    {
      if (ApplicationServer.DEBUG)
        System.out.println
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::onMessage(): launching MessageDrivenBeanInvocation thread...");

      // A session-bound delivery whose thread may not migrate runs on the listener thread itself,
      // so that thread does not receive its next message until the bean returns; every other
      // invocation goes to the thread pool.
      if ( serversession != null && !serversession.isMigrateThread() )
      {
        invocation.run();
        Thread.yield();
      }
      else
      {
        threadPool.launch(invocation);
        Thread.yield();
      }
    }
    catch (Throwable exc)
    {
      // If launching or running the invocation throws, the handler slot taken above is given back
      // and the error is logged; the exception is not passed to the caller.
      synchronized (poolLock)
      {
        activeHandlers--;
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::onMessage(): --activeHandlers=" + activeHandlers);
      }
      
      container.application.log("Error creating JMS handler for MessageDrivenBean", exc);
    }
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::onMessage(): end");
  }

  /**
   * Appends to the circular waiting queue; the only caller, onMessage, holds poolLock. When End
   * catches up with Start the queue is full and doubles: slots [0, End) keep their positions and
   * [Start, length) move to the end of the new array. Example: length 2 with Start = End = 1
   * becomes length 4, with old slot 1 moved to 3, Start = 3 and End = 1, so the order 3, 0 is kept
   * and the next add goes to slot 1.
   */
  protected void addQueuedMessage(MessageDrivenBeanInvocation message)
  {
    if (waitingMessages == null)
    {
      waitingMessages = new MessageDrivenBeanInvocation[2];
      waitingMessages[waitingMessageEnd++] = message;
    }
    else
    {
      waitingMessages[waitingMessageEnd++] = message;
      
      if (waitingMessageEnd == waitingMessages.length)
        waitingMessageEnd = 0;
      
      if (waitingMessageEnd == waitingMessageStart)
      {
        MessageDrivenBeanInvocation newMessages[] = new MessageDrivenBeanInvocation[waitingMessages.length * 2];
        System.arraycopy(waitingMessages, 0, newMessages, 0, waitingMessageEnd);
        System.arraycopy(
          waitingMessages,
          waitingMessageStart,
          newMessages,
          waitingMessageStart + waitingMessages.length,
          waitingMessages.length - waitingMessageStart
        );
        waitingMessageStart += waitingMessages.length;
        waitingMessages = newMessages;
      }
    }
  }

  /*
   * Listener thread: calls onMessage() in the correct context.
   */

  public void run()
  {
    // Each listener thread loops here: it creates a transaction if needed, takes a server session,
    // blocks on receive and hands the message to onMessage. Failures roll the transaction back,
    // release the session and retry after a pause, and the loop ends on destroy, application
    // shutdown, exhausted retries or a lost database connection.
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::run: ListenerThread; begin");

    ApplicationServerTransaction transaction = null;
    NorraDexSessionPool             serverSessionPool = null;
    NorraDexSession               serversession     = null;

    ThreadState state = ThreadState.getCurrentState();

    int localCurrentSessionPoolNumber = 0;

    // Counts consecutive failed rounds only; any round without an exception resets it to 0 in the
    // finally block.
    int retry_cnt = 0;

    boolean isCaughtException = false;

    // Makes sure each listener thread calls unblockDeployer exactly once: before its first
    // receive, or in the finally of a first round that failed earlier.
    boolean deployerUnblocked = false;

    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::run: dequeue_retry_cnt=" +
         dequeue_retry_cnt +
         "dequeue_retry_interval=" +
         dequeue_retry_interval);
    
    while (!destroyed)
    {

      isCaughtException = false;

      try
      {
        transaction = null;
        serversession     = null;
        state             = ThreadState.getCurrentState();
        Message  message  = null;

        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::run: inside while loop");

        // Create Tx context for CMT MDB's

        if (startTX)
        {
          // The per-message transaction is created before the session is taken and the receive is
          // made. It gets txnTimeout and is stored in the thread state so the catch block can roll
          // it back.
          transaction =
            container
              .application
              .getServer()
              .getTransactionManager()
              .createTransaction(state);

          transaction.setTransactionTimeout(txnTimeout);

          state.transaction = transaction;

          if (ApplicationServer.DEBUG)
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::run: CMT; created jta txn=" + state.transaction);

        }

        if ( serverSessionPoolList != null )
        {
          // The pool is chosen on the first round and kept for all later rounds and retries of
          // this thread; with N pools, the N listener threads take indexes 0 to N-1 in launch
          // order.
          if ( serverSessionPool == null )
          {
            localCurrentSessionPoolNumber = getSessionPoolNumber();
            serverSessionPool =
              serverSessionPoolList[localCurrentSessionPoolNumber];
          }
            
          state.contextContainer = MessageDrivenHome.this;
          
          // The in-memory path and the provider path get their session through different pool
          // calls; a null session is turned into an exception and goes through the normal retry
          // handling.
          if (in_memory_jms)
            serversession = 
              (NorraDexSession) serverSessionPool.getServerSession();
          else
            serversession = 
              serverSessionPool.getServerSessionFull(null);

          if (serversession == null)
            throw new Exception("Could not find Server Session");


          if ( startTX )
          {
            // The receive below then happens on a session carrying this message's transaction.
            serversession.setTransaction(transaction);

            if (ApplicationServer.DEBUG)
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::run: CMT; set serversession txn");
          }

          if (ApplicationServer.DEBUG)
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::run: block on receive; <<<<<<<<<<<<<<<");
          
          // Releases the deployer blocked in blockDeployer once this thread has its server session
          // and is about to receive. It runs once per thread.
          if (!deployerUnblocked)
          {
            deployerUnblocked = true;
            unblockDeployer();
          }

          // receive() blocks with no timeout. JMS returns null when the consumer is closed, which
          // is treated as an error so the round goes through the retry handling.
          message = serversession.getConsumer().receive(); 

          if (message != null) 
          { 
            if (ApplicationServer.DEBUG)
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::run: msg received    ; >>>>>>>>>>>>>>>");
          }
          else
          { 
            throw new JMSException("JMS receive got error"); 
          }
        }

        if (startTX)
        {
          // After the receive, the transaction is suspended from this thread and, for a CMTTricks
          // session, delisted; the same transaction object still travels to onMessage with the
          // server session.
          container
            .application
            .getServer()
            .getTransactionManager()
            .suspend();
            
          if (session instanceof CMTTricks)
          {
            ((CMTTricks) session).delistCurrent();
          }
        }

        if (message != null)
          onMessage(message, transaction, serversession);
      }
      catch (Exception exc)
      {
        isCaughtException = true;

        SQLException sql_ex = null;
         if (ApplicationServer.DEBUG)
        {
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::run: exc ");
          exc.printStackTrace();
        }

        // Only an active or rollback-marked transaction is rolled back; a failure during rollback
        // is ignored apart from a debug trace.
        if (state.transaction != null)
        {
          try
          {
            int status = state.transaction.getStatus();

            if (status == javax.transaction.Status.STATUS_ACTIVE ||
                status == javax.transaction.Status.STATUS_MARKED_ROLLBACK)
            {
              if (ApplicationServer.DEBUG)
                System.out.println
                  ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                   "MessageDrivenHome::run: caught exception; rollback txn=" + state.transaction);

              state.transaction.rollback();
            }
          }
          catch (Throwable exc2)
          {
            if (ApplicationServer.DEBUG)
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::run: exc=" + exc2.getMessage());
          }
        }
 
        // Once the application is destroyed, the loop ends on the first exception, without logging
        // or retrying.
        if (getContainer().getApplication().isDestroyed())
        {
          if (ApplicationServer.DEBUG)
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]" + 
               " - MessageDrivenHome::run: caught exception while application is in" +
               " destroyed state. Abort attempt to retry");
          break;
        }
  
        // An IllegalStateException from in-memory JMS after destroy is expected during shutdown
        // and is not logged; every other exception is logged with the bean name.
        if ( in_memory_jms &&
               exc instanceof javax.jms.IllegalStateException &&
               destroyed
           )
        ;
        else
          getContainer().getApplication().log
            ("Error in MessageDrivenBean '" +
             descriptor.getName() +
             "': " +
             exc,
             exc);

        // Clears the thread's transaction and container so the next round starts without leftovers
        // from the failed one.
        state.transaction = null;
        
        state.contextContainer = null;

        if (exc instanceof JMSException)
        {
          JMSException jmsexc = (JMSException) exc;

          if (ApplicationServer.DEBUG)
          {
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::run: exc instanceof JMSException");
            if (jmsexc.getLinkedException() != null)
              jmsexc.getLinkedException().printStackTrace();
          }
          // For a provider JMSException caused by an SQLException, the session's database
          // connection is probed. If the probe also fails, the break ends the loop, but the
          // finally block still releases the session and may sleep one retry interval before the
          // loop actually ends.
          if ( jmsexc.getLinkedException() != null &&
               jmsexc.getLinkedException() instanceof java.sql.SQLException &&
               ! in_memory_jms
             )
          {
            sql_ex = (SQLException) jmsexc.getLinkedException();
            if (ApplicationServer.DEBUG)
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::run: SQL Exception= " +
                 sql_ex.getErrorCode());

            try 
            {
              ((AQjmsSession)serversession.getSession()).getDBConnection();
            }
            catch (JMSException jms_exc) 
            {
              if (ApplicationServer.DEBUG && 
                  jms_exc.getLinkedException() != null && 
                  jms_exc.getLinkedException() instanceof java.sql.SQLException) 
              {
                jms_exc.getLinkedException().printStackTrace();
                SQLException sql_exc = 
                      (SQLException) jms_exc.getLinkedException();
                System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::run: getting underlying JDBC connection FAILED with SQL Exception= " +
                 sql_exc.getErrorCode());
              }

              // the underlying JDBC connection is gone: stop listening
              break;
            } 

          }
        }
        else if (exc instanceof SystemException
                 &&
                 exc.getMessage().endsWith("(timed out)")
                 )
        {
          // A transaction SystemException whose message ends with "(timed out)" is logged a second
          // time with a note and is then retried like any other failure.
          getContainer().getApplication().log
            ("Error in MessageDrivenBean '" +
             descriptor.getName() +
             "': " +
             exc,
             exc);
          getContainer().getApplication().log
            ("MessageDrivenHome::run: dequeue FAILED; attempting to re-acquire JMS session for receive");
        }
      }
      finally
      {
        // Covers a first round that failed before reaching the receive, so the constructor waiting
        // in blockDeployer is released anyway.
        if (!deployerUnblocked)
        {
          deployerUnblocked = true;
          unblockDeployer();
        }

        // A failed round releases the server session and clears its transaction, then either stops
        // or sleeps and counts the retry. Example: dequeue_retry_cnt = 3 allows three sleeps, and
        // the fourth consecutive failure sees retry_cnt 3 and leaves the loop; with 0, the first
        // failure ends the thread.
        if (isCaughtException && !getContainer().getApplication().isDestroyed())
        {
          getContainer().getApplication().log
            ("MessageDrivenHome::run: dequeue FAILED; attempting to re-acquire JMS session for blocking receive");

          getContainer().getApplication().log
            ("MessageDrivenHome::run: retry_cnt="
             + retry_cnt
             + " this.dequeue_retry_cnt="
             + this.dequeue_retry_cnt
             + " this.dequeue_retry_interval="
             + this.dequeue_retry_interval);
         
          if (ApplicationServer.DEBUG)
          {
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::run: dequeue FAILED; attempting to re-acquire JMS session for blocking receive");
            
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::run: retry_cnt="
               + retry_cnt
               + " this.dequeue_retry_cnt="
               + this.dequeue_retry_cnt
               + " this.dequeue_retry_interval="
               + this.dequeue_retry_interval);
          }

          if (serversession != null)
          {
            if (ApplicationServer.DEBUG)
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::run: Setting serversession transaction to null");
            serversession.setTransaction(null);
            serversession.release( true );
            serversession = null;
          }

          if ( retry_cnt >= this.dequeue_retry_cnt )
            break;
          
          // The interval is configured in seconds, so 60 gives a 60000 ms sleep; an interrupt only
          // cuts the sleep short and the retry still counts.
          long sleepTime = 1000 * this.dequeue_retry_interval;
          try
          {
            Thread.sleep(sleepTime);
          }
          catch (InterruptedException exc)
          {
            if (ApplicationServer.DEBUG)
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::run(): sleep interrupted; exc=" + exc.getMessage());
          }
          retry_cnt++;
        }
        else
        {
          // A successful round resets the counter, so only an unbroken run of failures can exhaust
          // the retries.
          retry_cnt = 0;
        }
      }

    } // end-while

    // Any exit other than destroy of this home or of the application means the destination is no
    // longer being listened to, which is logged.
    if (!destroyed
        &&
        !getContainer().getApplication().isDestroyed()
       )
    {
      container.getApplication().log
        ("Error listening to '" + destination + "'");
    }
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::run: end");
  }

  // JEM
  
  public boolean process( Message message )
  {
    // Delivery entry for the JEM path: a message the selector rejects returns false and is not
    // delivered; accepted messages go through the single-argument onMessage and return true.
    if (selector != null && !selector.isSelected( (DorbevelMessage) message))
      return false;

    onMessage(message);

    return true;
  }

  protected void initializeDefaultInstances()
  {
    // Prewarms the pool on a separate thread so deployment does not wait for ejbCreate calls; it
    // polls every 100 ms until the application is initialized, and returns if the application is
    // destroyed first.
    container.getApplication().getServer().getThreadPool().launch(
      new Runnable()
      {
        public void run()
        {
          if (ApplicationServer.DEBUG)
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::initializeDefaultInstances(): begin/end");

          try
          {
            while (!container.getApplication().isInitialized())
            {
              if (container.getApplication().isDestroyed())
                return;
              
              Thread.sleep(100);
            }

            // cacheTimeout is checked again because releaseInstance would remove rather than pool
            // the beans when it is 0.
            if (cacheTimeout == 0)
              return;

            MessageDrivenBean beans[] = new MessageDrivenBean[minimumInstances];

            ThreadState state = ThreadState.getCurrentState();

            ContextContainer previousContainer = state.contextContainer;
            // ejbCreate runs with this home as the thread's container, and finally restores the
            // previous container.
            state.contextContainer = MessageDrivenHome.this;

            try
            {
              // All beans are created before any is released, so getInstance cannot hand back a
              // bean just released here, and the pool ends up holding minimumInstances distinct
              // beans.
              for (int i = 0; i < beans.length; i++)
                beans[i] = (MessageDrivenBean) getInstance();

              // A release that hands back a waiting invocation keeps the bean: the invocation is
              // run here, as a finishing handler runs one, and the bean is released again.
              for (int i = 0; i < beans.length; i++)
              {
                MessageDrivenBeanInvocation invocation;
                while ((invocation = releaseInstance(beans[i])) != null)
                  invocation.run();
              }
            }
            
            catch (InstantiationException exc)
            {
              // A creation or ejbCreate failure is logged and ends the prewarm; beans created
              // before the failure are not put into the pool.
              getContainer().getApplication().log(
                "Error in MessageDrivenBean '" +
                descriptor.getName() +
                "': " + exc, 
                exc
              );
            }
            
            catch( IllegalAccessException exc )
            {
              getContainer().getApplication().log(
                "Error in MessageDrivenBean '" +
                descriptor.getName() + "': " + exc, 
                exc
              );
            }
            
            catch ( InvocationTargetException exc )
            {
              getContainer().getApplication().log(
                "Error in MessageDrivenBean '" +
                descriptor.getName() +
                "': " +
                 exc,
                exc
              );
            }
            finally
            {
              state.contextContainer = previousContainer;
            }
          }
          catch ( InterruptedException exc )
          {
          }
        }
      }
    );
  }

  /**
   * Returns a pooled bean if there is one, otherwise creates one. A pop lowers minimumPool to the
   * new poolCount, for example poolCount 3 becomes 2 and the mark follows, and an empty pool sets
   * it to 0. New beans are built outside poolLock: constructor, setMessageDrivenContext(this),
   * then ejbCreate, whose own exception arrives wrapped in InvocationTargetException.
   */
  public MessageDrivenBean getInstance()
    throws InstantiationException,
           IllegalAccessException,
           InvocationTargetException
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getInstance(): begin");

    synchronized (poolLock)
    {
      if (poolCount > 0)
      {
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::getInstance: found MDB instance from pool");
        
        MessageDrivenBean bean = (MessageDrivenBean) pool[--poolCount];
        // Clearing the vacated slot keeps the pool array from holding a reference to a bean that
        // is now in use.
        pool[poolCount] = null;
        if (poolCount < minimumPool)
          minimumPool = poolCount;
        return bean;
      }
      else
      {
        minimumPool = 0;
      }

      Thread.yield();

      if (poolCount > 0)
        return getInstance();
    }

    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getInstance: before creating new MDB instance");
    
    MessageDrivenBean bean = (MessageDrivenBean) constructor.newInstance();
    bean.setMessageDrivenContext(this);
    ejbCreateMethod.invoke(bean);

    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getInstance: after  creating new MDB instance; bean=" + bean);

    return (MessageDrivenBean) bean;
  }

  /**
   * Gives back a bean, or returns a waiting invocation instead. In that case the caller keeps the
   * bean, must run the invocation and release again, and activeHandlers stays unchanged because
   * the slot passes to the queued work. Otherwise the handler count drops, never below 0.
   */
  public MessageDrivenBeanInvocation releaseInstance(MessageDrivenBean bean)
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::releaseInstance: begin; releasing bean=" + bean);

    // With caching disabled, a released bean is removed with ejbRemove outside the lock, unless
    // queued work can still use it.
    if (cacheTimeout == 0)
    {
      if (ApplicationServer.DEBUG)
        System.out.println
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::releaseInstance: cacheTimeout == 0; call ejbRemove");

      synchronized (poolLock)
      {
        if (waitingMessageEnd != waitingMessageStart)
        {
          // Takes the oldest waiting invocation and advances Start, wrapping to 0 at the array
          // length.
          MessageDrivenBeanInvocation message = waitingMessages[waitingMessageStart++];
          if (waitingMessageStart >= waitingMessages.length)
            waitingMessageStart = 0;
          return message;
        }
      }
      
      try
      {
        // An ejbRemove failure is logged and does not stop the handler count from being
        // decremented.
        bean.ejbRemove();
      }
      catch (Throwable exc)
      {
        container.getApplication().log
          ("Error in ejbRemove() for MessageDrivenBean '" +
           descriptor.getName() + "':", exc);
      }
      
      synchronized (poolLock)
      {
        if (activeHandlers > 0)
          activeHandlers--;
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::releaseInstance(): #1:: --activeHandlers=" + activeHandlers);
      }
      
      return null;
    }

    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::releaseInstance: cacheTimeout != 0; put in beanPool");

    synchronized (poolLock)
    {
      if (waitingMessageEnd != waitingMessageStart)
      {
        MessageDrivenBeanInvocation message = waitingMessages[waitingMessageStart++];
        if (waitingMessageStart >= waitingMessages.length)
          waitingMessageStart = 0;
        return message;
      }

      // A full pool doubles, 10 slots becoming 20, so pushes never fail.
      if (poolCount >= pool.length)
      {
        MessageDrivenBean newPool[] = new MessageDrivenBean[pool.length * 2];
        System.arraycopy(pool, 0, newPool, 0, pool.length);
        pool = newPool;
      }
      
      pool[poolCount++] = bean;
      
      if (activeHandlers > 0)
        activeHandlers--;
      if (ApplicationServer.DEBUG)
        System.out.println
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::releaseInstance(): #2:: --activeHandlers=" + activeHandlers);
    }
    return null;
  }

  /**
   * Finishes a handler that has no bean to return. If invocations are waiting, the oldest one runs
   * on the calling thread and inherits the handler slot, otherwise activeHandlers is decremented.
   */
  public void returnOrReuse() 
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::returnOrReuse: begin");

    MessageDrivenBeanInvocation invocation = null;

    synchronized (poolLock)
    {
      if (waitingMessageStart != waitingMessageEnd)
      {
        invocation = waitingMessages[waitingMessageStart++];
        if (waitingMessageStart >= waitingMessages.length)
          waitingMessageStart = 0;
      }
      else
        activeHandlers--;

      if (ApplicationServer.DEBUG)
        System.out.println
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::returnOrReuse(): activeHandlers=" + activeHandlers);
    }

    // run the queued invocation outside the pool lock
    if (invocation != null)
      invocation.run();

  }
  
  /////////////////////////////////////////////////////////////////////////////////
  // Cache management...
  ///////////////////////////////////////////////////////////////////////////////// 

  public void removeUnusedCache()
  {
    // The JEM bean uses no bean pool, and a cacheTimeout of zero or less disables trimming.
    if ( descriptor.getName().equalsIgnoreCase(JEMMDBNANE) )
      return;
    
    if ( cacheTimeout <= 0  )
      return;

    long currentTime = HttpDateFormat.currentTimeMillis();

    if (currentTime > nextCacheCheckTime)
    {
      // Checks are spaced cacheTimeout seconds apart.
      nextCacheCheckTime = currentTime + 1000L * cacheTimeout;
      
      List removeBeansList = null;
      
      synchronized (poolLock)
      {
        // Only the first minimumPool slots are candidates, since those beans were never taken
        // during the last interval. Each removal moves the last pooled bean into slot i. Example:
        // minimumInstances 3, poolCount 5, no active handlers, minimumPool 4: i = 0 and i = 1
        // remove beans (5 to 4 to 3), then i = 2 and i = 3 skip because 3 + 0 <= 3.
        if (minimumPool > 0)
        {
          for (int i = 0; i < minimumPool; i++)
          {
            // Keeps at least minimumInstances beans alive counting both pooled and active ones;
            // once this floor is reached the count no longer changes, so every remaining iteration
            // skips too.
            if (minimumInstances > 0 && poolCount + activeHandlers <= minimumInstances)
              continue;

            if (removeBeansList == null)
              removeBeansList = new LinkedList();
            
            if (pool[ i  ]  != null )
            {
              if (ApplicationServer.DEBUG)
                System.out.println
                  ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                   "MessageDrivenHome::removeUnusedCache:" +
                   "adding bean instance for removal");
              
              removeBeansList.add( pool[i] );
            }
            
            pool[i] = pool[--poolCount];
            pool[poolCount] = null;
          }
        }

        // Starts the next interval's low-water mark at the current pool size.
        minimumPool = poolCount;
      }

      // ejbRemove is called outside poolLock; each failure is logged and the remaining beans are
      // still removed.
      if ( removeBeansList != null )
      {
        ListIterator liter = removeBeansList.listIterator(0);
        int ii = 0;

        while ( liter.hasNext() )
        {
          try
          {
            MessageDrivenBean bean = (MessageDrivenBean) liter.next();

            if (ApplicationServer.DEBUG)
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::removeUnusedCache:" +
                 "before calling bean.ejbRemove");

            bean.ejbRemove();

            if (ApplicationServer.DEBUG)
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::removeUnusedCache:" +
                 "after calling bean.ejbRemove");
          }
          catch (Throwable t)
          {
            if (ApplicationServer.DEBUG)
            {
              System.out.println
                ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                 "MessageDrivenHome::removeUnusedCache: exc ");
              t.printStackTrace();
            }
            container.getApplication().log
              ("removeUnusedCache:: Error in ejbRemove() of MessageDrivenBean '" +
               descriptor.getName() + "':", t);
          }
          ii++;
        }
      }
    }
  }

  // Expose activeHandlers
  void decrementActiveHandlers() 
  {
    // Gives back one handler slot under poolLock without letting the count go below zero.
    synchronized (poolLock)
    {
        if (activeHandlers > 0)
          activeHandlers--;
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::decrementActiveHandlers(): activeHandlers=" + activeHandlers);
    }
  }

  /**
   * Hands out pool indexes in increasing order under poolLock, returning the value before the
   * increment; each listener thread calls it once, on its first round.
   */
  int getSessionPoolNumber()
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getSessionPoolNumber: ret currentSessionPoolNumber=" +
         currentSessionPoolNumber);

    int i;

    synchronized (poolLock)
    {
      i = this.currentSessionPoolNumber++;
    }

    return i;
  }

  public oracle.oc4j.admin.management.mbeans.MessageDrivenBean getMBean( String appName, String ejbModuleName, String name )
  {
    // Wraps this home in a management bean under the given application, module and bean names.
    return new oracle.oc4j.admin.management.mbeans.MessageDrivenBean( this, appName, ejbModuleName, name );
  }

  /**
   * Shuts the bean down: marks it destroyed, waits for active handlers to finish, removes pooled
   * beans, then closes JMS resources. The JEM bean only gets destroyJEMServer.
   */
  public void destroy()
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::destroy(): begin");

    long sleepTime;

    // Setting destroyed under poolLock makes it visible to onMessage's locked check and ends the
    // run loops after their current round.
    synchronized (poolLock)
    {
      destroyed = true;
    }

    if ( descriptor.getName().equalsIgnoreCase(JEMMDBNANE) )
    {
      destroyJEMServer();
      return;
    }

    // The session pools are marked before waiting, while listener threads may still be blocked in
    // receive on them.
    if (serverSessionPoolList != null)
      markDestroyedServerSessionPoolList(); 

    sleepTime = 500;
  
    while (true)
    {
      // The wait has no upper bound and doubles each time: 1000, 2000, 4000 ms and so on, since
      // 500 is doubled before the first sleep.
      if (activeHandlers > 0)
      {
        sleepTime = 2 * sleepTime;
        try
        {
          Thread.sleep(sleepTime);
        }
        catch (InterruptedException exc)
        {
          if (ApplicationServer.DEBUG)
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::destroy(): sleep interrupted; exc=" + exc.getMessage());
        }
        continue;
      }

      // The count read above was taken without the lock, so it is checked again under poolLock
      // before beans are removed.
      synchronized (poolLock)
      {
        if (ApplicationServer.DEBUG)
          System.out.println
            ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
             "MessageDrivenHome::destroy(): activeHandlers=" + activeHandlers);
        
        if (activeHandlers > 0)
          continue;
      }

      if (ApplicationServer.DEBUG)
        System.out.println
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::destroy(): started...");

      ThreadState state = ThreadState.getCurrentState();
    
      try
      {
        // Pooled beans are removed from the top of the stack with this home as the thread's
        // container; each ejbRemove failure is logged and its slot is still cleared. Afterwards
        // the container is set to null, not restored.
        state.contextContainer = MessageDrivenHome.this;
        
        synchronized (poolLock)
        {
          while (poolCount > 0)
          {
            poolCount--;
            try
            {
              pool[poolCount].ejbRemove();
            }
            catch (Throwable t)
            {
              container.application.log(
                "Error in " +
                descriptor.getName() +
                " MessageDrivenBean ejbRemove(): " +
                t,
                t
              );
            }
            pool[poolCount] = null;
          }
        }
      }
      finally
      {
        state.contextContainer = null;
      }

      try
      {
        // If connection is set, it is closed together with its consumer and session; otherwise the
        // per-thread session pools are destroyed. A JMSException from either is logged, not
        // thrown.
        if ( connection != null )
        {
          if (ApplicationServer.DEBUG)
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::destroy(): OrionJMS");
          consumer.close();
          session.close();
          connection.close();
        }
        else
        {
          if (ApplicationServer.DEBUG)
            System.out.println
              ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
               "MessageDrivenHome::destroy(): OJMS");

          if ( serverSessionPoolList != null )
            destroyServerSessionPoolList();
        }
      }
      catch (JMSException exc)
      {
        container.application.log(
          "Error closing JMS connection for MessageDrivenBean: " +
          exc,
          exc
        );
      }

      if (ApplicationServer.DEBUG)
        System.out.println
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::destroy(): end");

      break;
    }
  }

  protected void destroyServerSessionPoolList()
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::destroyServerSessionPoolList(): begin");

    // Iterates maxThreadInstances, the same count used to size serverSessionPoolList in the
    // constructor.
    for (int kk=0; kk < maxThreadInstances; kk++)
    {
      serverSessionPoolList[kk].destroy();
    }

    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::destroyServerSessionPoolList(): end");
  }

  protected void markDestroyedServerSessionPoolList()
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::markDestroyedServerSessionPoolList(): begin");

    // Marks every session pool destroyed, with the same bound as destroyServerSessionPoolList.
    for (int kk=0; kk < maxThreadInstances; kk++)
    {
      serverSessionPoolList[kk].markDestroyed();
    }

    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::markDestroyedServerSessionPoolList(): end");
  }

  // MDB stuff
  
  public EJBContainer getContainer()
  {
    return container;
  }
  
  public Application getApplication()
  {
    return container.application;
  }
  
  public ClassLoader getClassLoader()
  {
    return container.getBeansClassLoader();
  }

  /**
   * Builds the bean's JNDI environment once from the descriptor's environment entries, resource,
   * resource-environment and EJB references, plus the application's mail sessions when a config
   * exists. A build failure surfaces as NamingException carrying only the original message.
   */
  public Context getEnvironmentContext()
    throws NamingException
  {
    try
    {
      List mailSessions = null;

      if (
        container.getApplication() != 
          null
          &&
          container.getApplication().getConfig
          () != null
      )
        mailSessions = container.getApplication().getConfig().getAllMailSessions();

      if (environmentContext == null)
      {
        environmentContext =
          ApplicationClientContext.createContext
            (
              descriptor.getDisplayName(),
              new ApplicationResourceFinder(container.application),
              container.application.getContext(),
              descriptor.getEnvironmentEntries(),
              descriptor.getResourceReferences(),
              descriptor.getResourceEnvironmentReferences(),
              descriptor.getEJBReferences(),
              mailSessions
            );
      }
      
      return environmentContext;
    }
    catch( InstantiationException e )
    {
      throw new NamingException(
        "Error instantation environment context for MessageDrivenBean " +
        descriptor.getName() +
        ": " +
        e.getMessage()
      );
    }
  }

  public Context getAssemblyContext()
  {
    // Returns the naming context of the bean's package.
    return descriptor.getPackage().getContext();
  }

  public EJBObject getEJBObject()
  {
    // A message-driven bean has no home, component interface or caller, so these
    // MessageDrivenContext methods always throw IllegalStateException.
    throw new IllegalStateException("MessageDriven beans have no EJBObject");
  }

  public EJBHome getEJBHome()
  {
    throw new IllegalStateException("MessageDriven beans have no EJBHome");
  }

  public AbstractEJBHome getDorbevelHome()
  {
    throw new IllegalStateException("MessageDriven beans have no EJBHome");
  }

  public EJBLocalObject getEJBLocalObject()
  {
    throw new IllegalStateException("MessageDriven beans cannot invoke EJBLocalObject");
  }

  public EJBLocalHome getEJBLocalHome()
  {
    throw new IllegalStateException("MessageDriven beans cannot invoke EJBLocalHome");
  }

  public Principal getCallerPrincipal()
  {
    throw new IllegalStateException("message-driven beans beans cannot invoke getCallerPrincipal()");
  }

  public UserTransaction getUserTransaction()
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getUserTransaction(): begin");

    // Refused when the descriptor's transaction type is 0; otherwise the server's transaction
    // manager itself is returned as the UserTransaction.
    if (descriptor.getTransactionType() == 0)
      throw new IllegalStateException("Only message-driven beans with user-managed transactions can invoke getUserTransaction()");

    return container.application.getServer().getTransactionManager();
  }

  public boolean getRollbackOnly()
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getRollbackOnly(): begin");

    // Allowed only when container transactions are started per message; the error message
    // distinguishes transaction type 1 from a container transaction attribute that starts none.
    if (!startTX)
    {
      if (descriptor.getTransactionType() == 1)
        throw new IllegalStateException("Cannot call getRollbackOnly() when bean-managed transactions are specified");
      else
        throw new IllegalStateException(
          "Cannot call getRollbackOnly() when container-managed transactions " +
            "are specified and trans-attribute is NotSupported"
        );
    }
      
    try
    {
      // Uses the thread's current transaction; marked-for-rollback, rolled-back and rolling-back
      // states all count as rollback-only, and a status failure also answers true.
      Transaction transaction = ThreadState.getCurrentTransaction();
      if (transaction == null)
        throw new IllegalStateException("Cannot call getRollbackOnly() current thread is NOT associated with a transaction");

      int status = transaction.getStatus();

      return
            status == Status.STATUS_MARKED_ROLLBACK ||
            status == Status.STATUS_ROLLEDBACK ||
            status == Status.STATUS_ROLLING_BACK
            ;
    }
    catch (SystemException exc)
    {
      return true;
    }
  }

  public void setRollbackOnly()
  {
    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::setRollbackOnly(): begin");

    if (!startTX)
    {
      if (descriptor.getTransactionType() == 1)
        throw new IllegalStateException("Cannot call setRollbackOnly() when bean-managed transactions are specified");
      else
        throw new IllegalStateException(
          "Cannot call setRollbackOnly() when container-managed transactions " +
            "are specified and trans-attribute is NotSupported"
        );
    }

    // Unlike getRollbackOnly, this uses the transaction run stored in the thread state; a
    // SystemException from marking it is rethrown as EJBException.
    ThreadState state = ThreadState.getCurrentState();

    try
    {
      if (state.transaction == null)
        throw new IllegalStateException("Cannot call setRollbackOnly() current thread is NOT associated with a transaction");
      if (state.transaction != null)
        state.transaction.setRollbackOnly();
    }
    catch (SystemException exc)
    {
      throw new EJBException(exc);
    }
  }
    
  /**
   * Always returns the fixed name below; resProvName is not used.
   */
  String getDsName(String resProvName)
  {
    // Hardwired value

    String dsname = "jdbc/emulatedDS"; 

    if (ApplicationServer.DEBUG)
      System.out.println
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getDsName: begin: dsname=" + dsname);
    return dsname;
  }

  // JEM
  
  protected void initializeJEMServer()
    throws InstantiationException
  {
    // Requires a user named "admin" in the application's user manager and fails deployment without
    // one; the JEM threads are not started here but by postInitializeJEMServer.
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::initializeJEMServer(): begin");

    User adminUser = container.getApplication().getUserManager().getUser("admin");

    if (adminUser == null)
      throw new InstantiationException("JEM Error: No admin user exists");

    jemServer = new JEMServerExtension( this, adminUser );

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::initializeJEMServer(): end");
  }

  /**
   * Marks the JEM server initialized, which enables destroyJEMServer, and makes sure the
   * application has a JEMApplication. It then compares against every JEM server already deployed
   * there: the same data source location with a matching databus name (both null or equal) clears
   * launchJEMThreads_flag. Both branches call launchJEMThreads, which checks the flag itself.
   */
  protected void postInitializeJEMServer()
    throws InstantiationException
  {
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::postInitializeJEMServer(): begin");

    jemServerInitialized = true;

    setDeployedJEMApplication();
    
    Iterator iterator = null;
    List deployedJEMServers = getDeployedJEMServers();

    if ( deployedJEMServers != null )
      iterator = deployedJEMServers.iterator();

    while (iterator != null && iterator.hasNext())
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::postInitializeJEMServer(): " +
           "already deployed JEMServers: " +
           deployedJEMServers.size());

      MessageDrivenHome mdbHome = (MessageDrivenHome) iterator.next();
      JEMServerExtension deployedJEMServer = mdbHome.getJEMServerExtension();

      if ( deployedJEMServer.getDataSourceLocation().equals(jemServer.getDataSourceLocation()) &&
        
          ( ( (deployedJEMServer.getDatabusName() == null)
              && 
              (jemServer.getDatabusName() == null)
              )
              ||
              ( (deployedJEMServer.getDatabusName() != null)
                && 
                (jemServer.getDatabusName() != null)
                &&
                (deployedJEMServer.getDatabusName().equals(jemServer.getDatabusName()))
              )
          )

        )
      {
        launchJEMThreads_flag = false;
      }
    }

    if (launchJEMThreads_flag)
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::postInitializeJEMServer(): " +
           "Deploy this JEMServer for this application");
      launchJEMThreads();
    }
    else
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::postInitializeJEMServer(): " +
             "Skip Deploying this JEMServer for this application");
      launchJEMThreads();
    }

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::postInitializeJEMServer(): end");
  }
  
  /**
   * Always applies the JEM configuration and registers this home with the application's
   * JEMApplication, so later homes compare against it; the JEM threads start only if no matching
   * server was found.
   */
  protected void launchJEMThreads()
  {
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::launchJEMThreads(): begin");

    JEMApplication jemapplication = (JEMApplication) getDeployedJEMApplication();
    
    jemServer.setConfig();

    if (launchJEMThreads_flag)
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::launchJEMThreads(): " +
           "Start JEM Threads");
      jemServer.launchJEMThreads();
    }

    jemapplication.addDeployedJEMServer(this);

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::launchJEMThreads(): end");
  }
  
  /**
   * Does nothing unless postInitializeJEMServer ran. A failure in jemServer.destroy is logged and
   * cleanup continues: this server and its security identity are removed by EJB JAR name, and the
   * application's JEMApplication reference is cleared.
   */
  protected void destroyJEMServer()
  {
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::destroyJEMServer(): begin");

    if ( ! jemServerInitialized )
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::destroyJEMServer(): " +
           "jemServerInitialized !inited; ret");
      return;
    }
   
    // Destroy JEMServer
    JEMApplication jemapplication = (JEMApplication) getDeployedJEMApplication(); 

    try 
    {
      jemServer.destroy();
    }
    catch (Exception exc)
    {
      container.application.log(
        "JEM Error closing JEM Server" + exc, exc
      );
    }

    if(jemapplication != null)
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::destroyJEMServer(): " +
             "cleaning up in JEMApplication");
      String ejbJARName = jemServer.getEJBJARName(); 
      jemapplication.removeDeployedJEMServer(ejbJARName);
      jemapplication.removeJEMSecurityIdentity(ejbJARName);
      resetDeployedJEMApplication();
    }

    // Set jemServer to null
    jemServer = null;

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::destroyJEMServer(): end");
  }

  public ThreadPool getThreadPool()
  {
    return threadPool;
  }
  
  /**
   * Resolves a run-as identity: null gives null, a security role of this bean's package wins and
   * becomes a RoleUser, and otherwise the user manager is asked by name. A missing user is logged
   * and null is returned.
   */
  public User createRunAsUser(String specifiedIdentity)
  {
    User newrunAsUser = null;

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::createRunAsUser: begin");
    
    if ( specifiedIdentity == null )
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::createRunAsUser: end-null-1" );
    
      return null;
    }

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::createRunAsUser: trying to create User: " +
         specifiedIdentity);

    SecurityRole role = descriptor.getPackage().getSecurityRole(specifiedIdentity);

    if (role != null)
    {
      return new com.dorbevel.server.RoleUser(role);
    }
    else
    {
      newrunAsUser = container.getApplication().getUserManager().getUser(specifiedIdentity);

      if ( newrunAsUser == null )
      {
        getContainer().getApplication().log
          ("JEM Error: cannot create User: " + specifiedIdentity);
      }
      return newrunAsUser;
    }
  }

  public JEMServerExtension getJEMServerExtension()
  {
    return jemServer;
  }

  public EJBPackage getEJBPackage()
  {
    return ejbPackage;
  }

  public MessageDrivenBeanDescriptor getMessageDrivenBeanDescriptor()
  {
    return descriptor;
  }
  
  /**
   * Returns the application's JEMApplication, or null when the container has no application.
   */
  public JEMApplication getDeployedJEMApplication()
  {
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getDeployedJEMApplication(): begin");

    Application application = container.getApplication();

    if ( application == null )
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::getDeployedJEMApplication(): end-null");
      return null;
    }
    
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getDeployedJEMApplication(): end");

    return (JEMApplication) application.getDeployedJEMApplication();
  }

  /**
   * Creates a JEMApplication and attaches it to the application only when none is set yet, so
   * every JEM home in one application shares it.
   */
  public void setDeployedJEMApplication()
  {
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::setDeployedJEMApplication(): begin");

    Application application = container.getApplication();

    if ( application == null )
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::setDeployedJEMApplication(): end-null");
      return;
    }
        
    JEMApplication jemapplication = getDeployedJEMApplication();
      
    if (jemapplication == null)
    {
      jemapplication = new JEMApplication(application);
      application.setDeployedJEMApplication(jemapplication);
    }

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::setDeployedJEMApplication(): end");
  }

  /**
   * Detaches the JEMApplication from the application; getDeployedJEMApplication then returns null
   * until setDeployedJEMApplication creates a new one.
   */
  public void resetDeployedJEMApplication()
  {
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::resetDeployedJEMApplication(): begin");

    Application application = container.getApplication();

    if ( application == null )
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log(
         "Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::resetDeployedJEMApplication(): end-null");
      return;
    }

    application.setDeployedJEMApplication(null);

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::resetDeployedJEMApplication(): end");
  }

  /**
   * Null when there is no application or no JEMApplication yet; postInitializeJEMServer treats
   * null as no other deployed servers.
   */
  public List getDeployedJEMServers()
  {
    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getDeployedJEMServers(): begin");

    Application application = container.getApplication();

    if ( application == null )
    {
      if (ApplicationServer.DEBUG)
        getContainer().getApplication().log
          ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
           "MessageDrivenHome::getDeployedJEMServers(): end-null");
      return null;
    }

    JEMApplication jemapplication = (JEMApplication) application.getDeployedJEMApplication();

    if (jemapplication == null)
      return null;

    if (ApplicationServer.DEBUG)
      getContainer().getApplication().log
        ("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
         "MessageDrivenHome::getDeployedJEMServers(): end");

    return jemapplication.getDeployedJEMServers();
  }
  
  /**
   * Each call adds one wait, and the caller waits only while fewer listeners have reported ready
   * than waits have been requested. Example: a thread that called unblockDeployer before the first
   * wait leaves deployWaits 1 and deployReadyListeners 1, so the constructor does not wait at all.
   * The wait lasts dequeue_retry_interval seconds at most, and 0 means wait(0), which waits until
   * notified; an interrupt ends it silently.
   */
  private void blockDeployer()
  {
    synchronized( deployLock ) 
    {
      try 
      {
        deployWaits++;
        if (deployReadyListeners < deployWaits)
          deployLock.wait(1000 * dequeue_retry_interval); 
      } 
      catch( InterruptedException e ) 
      {
      } 
    }
  }

  /**
   * Counts one ready listener even if nobody is waiting, so a later blockDeployer sees it; notify
   * wakes at most one waiting constructor.
   */
  private void unblockDeployer()
  {
    synchronized( deployLock ) 
    {
      deployReadyListeners++;
      deployLock.notify();
    }
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error that the constructor's catch
   * blocks do not handle, so a missing JMS or EJB API class escapes deployment unconverted.
   */
  static Class classForName( String className )
  {
    try
    {
      return Class.forName( className );
    }
    catch( ClassNotFoundException notFound )
    {
      throw new NoClassDefFoundError( notFound.getMessage() );
    } 
  }
  
  /**
   * Filled on first use by the constructor's type checks and reused by every later
   * MessageDrivenHome.
   */
  static Class messageDrivenBeanClass;
  static Class messageListenerClass;
  static Class messageClass;
}
