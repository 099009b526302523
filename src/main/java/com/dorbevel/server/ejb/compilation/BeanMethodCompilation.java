/*
 * Generates the Java source text of one container wrapper method around an EJB bean method. The
 * constructor checks the bean's implementation method against the interface method and resolves
 * the transaction attribute and allowed roles. compile() then appends, in a fixed order, the
 * wrapper prologue, the transaction setup, the bean call with its catch clauses, the transaction
 * completion and the wrapper epilogue, all into the shared `source` buffer. Each start step opens
 * try blocks and braces that the matching end step closes, and later generated code reads locals
 * declared by earlier steps, such as thread, methodException, response, created, txRetries and
 * redoTX. Subclasses change the output by overriding the empty hook methods and the methods that
 * return empty strings.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses choose the session, entity or home variant by overriding hooks such as
 * addStartTransactionMiddle, getRegisterTransactionSource, containerManagedTransactions and
 * getInvokeStartCall, which by default emit nothing or keep the container-managed path.
 */
public abstract class BeanMethodCompilation extends MethodCompilation
{
    /**
     * Passed to appendMethodWrapperStart when the method header is generated; the constructor sets
     * it to true and setSynchronized can change it before compile().
     */
    protected boolean synced;
    /**
     * When non-null, getInvocationTarget returns this expression in place of the default receiver
     * chosen from homeMethod and the descriptor type.
     */
    protected String  incovationTarget;
    protected BeanDescriptor descriptor;
    /**
     * Holds one of the ContainerTransaction constants. It selects the branch taken in
     * addTransactionWrapperStart and addTransactionWrapperEnd, and getIsUserTransactionExpression
     * throws InternalError for any other value.
     */
    protected int transactionType;
    protected Collection invokers;
    /**
     * True for home-interface methods; the generated code then uses "this" as the home, declares
     * its own transaction local, and skips startCall/endCall and bean registration.
     */
    protected boolean homeMethod;
    protected boolean entityMethod;
    /**
     * Set by getBeanMethod. It stays null when no bean method name was given, but addEJBInvocation
     * and checkBeanAndRemoteExceptions read it, so they need it set.
     */
    protected Method  beanMethod;
    /**
     * Exception types declared by the bean implementation; canThrow checks these by default to
     * decide which catch clauses the bean call may carry.
     */
    protected Class[] beanExceptions;
    /**
     * Role names checked by the generated security test; null means no test is emitted.
     */
    protected List    allowedRoleNames;
    protected boolean local;

    /**
     * Lock object shared by all instances so that two compilations never take the same counter
     * value.
     */
    protected static Integer dmsSyncObj                 = new Integer(1);

    /**
     * Global counter that gives each wrapper a distinct DMS variable suffix: the first method
     * compiled, say foo, gets foo___100, the next bar___101.
     */
    protected static int dmsMethodGlobalCounter         = 100;
    protected int dmsCounter;
    protected StringBuffer dmsMethodName;
    protected String dmsMethodVar;
    /**
     * Suffix for the extra phase-event field declared for methods whose DMS variable starts with
     * "create", for example create___105__PostCreatePE.
     */
    protected static String postCreatePESuffix = "__PostCreatePE";


    /**
     * Validation happens eagerly here, so a bad bean signature, a missing RemoteException or a
     * lookup failure raises CompilationException before any source is generated.
     */
    public BeanMethodCompilation(
        ClassCompilation compilation,
        BeanDescriptor descriptor,
        Method method,
        boolean homeMethod,
        boolean entityMethod,
        String beanMethodName,
        boolean local)
        throws CompilationException
    {

        super(compilation, method);
        synced = true;

        this.descriptor = descriptor;
        this.local = local;
        // The attribute depends on the method and on whether it belongs to the home or the
        // component interface, and to the local or the remote view.
        transactionType = descriptor.getTransactionType(method, homeMethod,
                                                        local);
        this.homeMethod = homeMethod;
        this.entityMethod = entityMethod;

        // getBeanMethod also assigns this.beanMethod itself; the return value is assigned again
        // here and returns null when beanMethodName is null.
        beanMethod = getBeanMethod(beanMethodName);
        if (beanMethod != null) {
            beanExceptions = beanMethod.getExceptionTypes();
        }

        boolean containsRemoteException = false;


        // The test runs in reverse direction, so a declared supertype also counts: a method
        // declaring only "throws java.io.IOException" or "throws Exception" satisfies the check.
        for (int i = 0; i < exceptions.length; ++i) {
            if (exceptions[i]
                    .isAssignableFrom(remoteExceptionClass == null ?
                                      (remoteExceptionClass = classForName("java.rmi.RemoteException")) :
                                      remoteExceptionClass)) {
                // Found a java.rmi.RemoteException or a parent thereof
                containsRemoteException = true;
            }
        }

        // RemoteException is required only when the bean has no local home. Reaching this test
        // casts the descriptor to ExposableBeanDescriptor, so the descriptor must be of that type.
        if ((!containsRemoteException) &&
            ( ( (ExposableBeanDescriptor) this.descriptor).getLocalHome() ==
             null)) {
            throw new CompilationException(method.getDeclaringClass().getName()
                                           + "." +
                                           method.getName() +
                                           "() must explicitly throw java.rmi.RemoteException");
        }

        // Three outcomes follow: null falls back to the shared default list, the
        // Collections.EMPTY_LIST instance disables the check, and any other list is used as it
        // stands.
        allowedRoleNames = descriptor.getSecurityRoles(this.method,
                                                       homeMethod, local);
        if (allowedRoleNames == null) {
            // The default list is built once and stored on the bean compilation, so every method
            // of that bean without explicit roles shares the same list holding the placeholder
            // role.
            if (getCompilation().compilation.defaultAllowedRoleNames == null) {
                getCompilation().compilation.defaultAllowedRoleNames = new
                        ArrayList();
                getCompilation().compilation.defaultAllowedRoleNames.
                        add("<<default>>");
            }
            allowedRoleNames = getCompilation().compilation.
                               defaultAllowedRoleNames;
        } else if (allowedRoleNames == Collections.EMPTY_LIST) {
            allowedRoleNames = null; // Everyone is allowed
        }
    }

    /**
     * The declaring class is either a BeanCompilation or a HomeCompilation; for a home the bean
     * compilation is reached through it, and any other type fails the cast.
     */
    public BeanCompilation getCompilation()
    {
        if (declaringClass instanceof BeanCompilation) {
            return (BeanCompilation) declaringClass;
        } else {
            return ((HomeCompilation) declaringClass).beanCompilation;
        }
    }

    /**
     * The lookup matches the interface method's exact parameter types. Checks then run in order:
     * return type, final, abstract, static and public, and the first one violated raises
     * CompilationException.
     */
    protected Method getBeanMethod(String beanMethodName)
        throws CompilationException
    {
        if (beanMethodName == null) {
            return null;
        }

        try {
            // Class.getMethod searches public methods, including inherited ones, so an
            // implementation in a superclass of the bean class is found too.
            Method beanMethod = descriptor.getEJBClass().getMethod(
                beanMethodName, method.getParameterTypes());
            // Assigned before checkReturnType so that its error message names the bean method
            // instead of the generic unmatched-return text.
            this.beanMethod = beanMethod;

            checkReturnType(method.getReturnType(), beanMethod.getReturnType());

            if (Modifier.isFinal(beanMethod.getModifiers())) {
                throw new CompilationException("Method " + beanMethod +
                                               " can not be declared final");
            }

            if (Modifier.isAbstract(beanMethod.getModifiers())) {
                // Abstract methods are only allowed as CMP2.0 property methods in EntityBeans
                boolean isValid = false;
                // Only a CMP 2.0 entity bean may leave a method abstract, and only if
                // introspection reports it as a property accessor; introspection failure is
                // converted into CompilationException.
                if (descriptor instanceof EntityBeanDescriptor &&
                    ((EntityBeanDescriptor) descriptor).isCMP2_0()) {
                    EntityBeanDescriptor entityDescriptor = (
                        EntityBeanDescriptor) descriptor;
                    try {
                        isValid = entityDescriptor.isPropertyMethod(beanMethod);
                    } catch (IntrospectionException e) {
                        throw new CompilationException(
                            "Error introspecting entity bean " +
                            descriptor.getEJBClassName() + ": " + e);
                    }
                }
                if (!isValid) {
                    throw new CompilationException("Method " + beanMethod +
                                                   " can not be declared abstract for EJB '" +
                                                   descriptor.getName() + "'");
                }
            }

            if (Modifier.isStatic(beanMethod.getModifiers())) {
                throw new CompilationException("Method " + beanMethod +
                                               " can not be declared static");
            }

            if (!Modifier.isPublic(beanMethod.getModifiers())) {
                throw new CompilationException("Method " + beanMethod +
                                               " must be declared public");
            }

            if (ApplicationServer.DEBUG) {
                System.err.println
                ("Exception types for " + method.getName() + ": " +
                 Arrays.asList(exceptions));
            }

            return beanMethod;
        } catch (NoSuchMethodException e) {
            // The message shows the expected signature, for example "public int
            // MyBean.getCount(...)", built from the interface return type and the bean class name.
            throw new BeanMethodNotFoundException("Bean implementation of " +
                method +
                " (bean method signature should be public " +
                ClassUtils.getSourceNotation(method.getReturnType(), 0) +
                " " +
                descriptor.getEJBClassName() + "." + beanMethodName +
                "(...)) not found", method);
        }
    }

    /**
     * Return types must be the identical Class object; no widening or covariance is accepted, so
     * an interface returning Object with a bean returning String fails.
     */
    protected void checkReturnType(Class returnType, Class beanReturnType)
        throws CompilationException
    {
        if (returnType != beanReturnType) {
            if (beanMethod == null) {
                throw new CompilationException("Unmatched return-type for " +
                                               method);
            } else {
                throw new CompilationException("Method " +
                                               beanMethod.getDeclaringClass() +
                                               "." +
                                               beanMethod.getName() +
                                               "(...) does not return " +
                                               ClassUtils.getSourceNotation(
                    method.getReturnType(), 0) +
                                               " as specified by the remote interface " +
                                               method.getDeclaringClass().
                                               getName());
            }
        }
    }

    /**
     * Order matters: each start call opens blocks that its matching end call closes, so removing
     * or reordering a pair yields unbalanced generated source. waitForTX is true here, enabling
     * startCall/endCall and bean registration.
     */
    public void compile()
        throws CompilationException
    {
        addMethodWrapperStart();


        addTransactionWrapperStart(true);
        addEJBInvocation();
        addTransactionWrapperEnd(true);

        addMethodWrapperEnd();
        addSupportingMethods();
    }

    /**
     * Nested class names use '$' in Class.getName; replacing it gives source form, so
     * "a.Outer$Inner" becomes "a.Outer.Inner".
     */
    public String getResponseTypeName()
    {
        String returnType = method.getReturnType().getName();

        returnType = returnType.replace('$', '.');

        return ClassUtils.getSourceNotation(returnType, 0);
    }

    /**
     * Declares the static fields that the static initializer fills in, named from dmsMethodVar,
     * for example foo___100_noun, foo___100_wrapperPE and foo___100_clientPE.
     */
    protected void addDmsMethodVarDecl(){
        staticDeclSource.append("protected static NounIntf " +
                             dmsMethodVar +
                             "_noun = null;\n");

      staticDeclSource.append("protected static PhaseEventIntf " +
                             dmsMethodVar +
                             "_wrapperPE = null;\n");

      staticDeclSource.append("protected static PhaseEventIntf " +
                             dmsMethodVar +
                             "_clientPE = null;\n");
      // Any method whose name starts with "create", including names such as createOrder, also gets
      // the post-create phase event field.
      if (dmsMethodVar.startsWith("create")) {
        staticDeclSource.append("protected static PhaseEventIntf " +
                                  dmsMethodVar + postCreatePESuffix + " = null;\n");
      }
    }

    /**
     * Declares the DMS tokens and stack flags before the try so the matching finally in
     * addMethodWrapperDmsEnd can read them. Also appends the one-time setup of nouns and phase
     * events to the generated static initializer.
     */
    protected void addMethodWrapperDmsStart(){
        dmsMethodName.toString();
        source.append("// DMS begins\n");
        source.append("long wtoken = 0;\n");
        source.append("long ctoken = 0;\n");
        source.append("//we're piggybacking here...\n" +
                      "boolean _firstEJBOnStack = false;\n" +
                      "boolean _firstEJBOn_RMI_Stack = false;\n");
        source.append("try {\n");
        source.append("if (ApplicationServer.DMS_GATE) {\n");

        // The nouns and phase events are set up once in the static initializer of the generated class
        staticFuncSource.append("beanTypeNoun = AbstractEJBHome.getTheBeanTypeNoun(\"" +
                BeanCompilation.escapeBackSlash(descriptor.jar.getContainer().getApplication().getName()) + "\", \"" +
                BeanCompilation.escapeBackSlash(descriptor.jar.getName()) + "\", \"" +
                BeanCompilation.escapeBackSlash(descriptor.getName()) + "\", \"" +
                descriptor.beanType + "\");\n");
        // The per-method noun is keyed by dmsMethodName, the header text returned by
        // appendMethodWrapperStart, under the bean-type noun created just above.
        staticFuncSource.append(dmsMethodVar + "_noun = " + "com.dorbevel.server.ejb.deployment.MethodDescriptor.getTheMethodNoun(beanTypeNoun, \"" + dmsMethodName + "\");\n");
        staticFuncSource.append(dmsMethodVar + "_wrapperPE = (PhaseEventIntf) ApplicationServer.phaseEventFactory().create(" + dmsMethodVar + "_noun, \"wrapper\", \"wrapper\");\n");
        staticFuncSource.append(dmsMethodVar + "_clientPE = (PhaseEventIntf) ApplicationServer.phaseEventFactory().create(" + dmsMethodVar + "_noun, \"client\", \"client\");\n");

        staticFuncSource.append(dmsMethodVar + "_wrapperPE.deriveMetric(SensorIntf.all);\n");
        staticFuncSource.append(dmsMethodVar + "_clientPE.deriveMetric(SensorIntf.all);\n");

        // Records the method's transaction attribute name as a state under its noun, so DMS output
        // shows the attribute each method runs with.
        staticFuncSource.append("ApplicationServer.stateFactory().create(" + dmsMethodVar + "_noun, "  + "\"trans-attribute\", \"\", \"trans attribute\", \"" + ContainerTransaction.getTransactionName(transactionType) + "\");\n");

        // The token returned by start() is kept in wtoken so the finally block can stop the same
        // phase event.
        source.append("wtoken = " + dmsMethodVar + "_wrapperPE.start();\n");

        source.append("}\n");
        source.append("// DMS ends\n");
    }

    /**
     * Closes the try opened in addMethodWrapperDmsStart. Because the prologue cleared the
     * first-EJB flag with getAndReset, it is set back on the thread state here when this call had
     * taken it.
     */
    protected void addMethodWrapperDmsEnd(){
        source.append("// DMS begins\n");
        source.append("} finally {\n");
        source.append("if (ApplicationServer.DMS_GATE) {\n");
        source.append(dmsMethodVar + "_wrapperPE.stop(wtoken);\n");
        source.append("if (_firstEJBOnStack)\nThreadState.getCurrentState().set_firstEJBOnStack();\n");
        source.append("}\n");
        source.append("}\n");
        source.append("// DMS ends\n");
    }

    /**
     * Opens a try around the bean call and starts the client phase event. ctoken was declared by
     * addMethodWrapperDmsStart, so the method wrapper start must already have run.
     */
    protected void addClientInvocationDmsStart(){
        source.append("// DMS begins\n");
        source.append("try {\n");
        source.append("if (ApplicationServer.DMS_GATE) {\n");
        source.append("ctoken = " + dmsMethodVar + "_clientPE.start();\n");
    source.append("}\n");
    source.append("// DMS ends\n");

    }

      /**
       * Closes the client try so the client phase event stops even when the bean call throws.
       */
      protected void addClientInvocationDmsEnd(){
      source.append("// DMS begins\n");
      source.append("} finally {\n");
      source.append("if (ApplicationServer.DMS_GATE) {\n");
      source.append(dmsMethodVar + "_clientPE.stop(ctoken);\n");
      source.append("}\n");
      source.append("}\n");
      source.append("// DMS ends\n");

      }

      /**
       * Emits the method header and everything that runs before the transaction logic: DMS start,
       * the thread-state locals, argument copies, the role check, the exclude-list throw, the
       * methodException and response locals, and the run-as switch.
       */
      public void addMethodWrapperStart()
    {
        String trialCallersVarPart = null;
        String trialCallersVar = null;
        String callersVar = null;
        // The counter is static and shared, so the increment must happen under the lock to keep
        // the suffixes unique across threads.
        synchronized (dmsSyncObj) {
            dmsCounter = dmsMethodGlobalCounter++;
        }
        dmsMethodVar = method.getName() + "___" + dmsCounter;
        addDmsMethodVarDecl();

        // getCallerVariable either returns an existing variable already used for the same role
        // list or accepts the proposed name; only in the second case must a static field be
        // declared.
        if (allowedRoleNames != null) {
            trialCallersVarPart = "__ROLE" + getNextID();

            trialCallersVar = declaringClass.getName() + "." +
                              trialCallersVarPart;

            callersVar = homeMethod ?
                         ( (HomeCompilation) declaringClass).beanCompilation.
                         getCallerVariable(allowedRoleNames, trialCallersVar) :
                         ( (BeanCompilation) declaringClass).
                         getCallerVariable(allowedRoleNames, trialCallersVar);

            // The identity test tells whether the proposed name was taken: the same String object
            // back means no shared variable existed, so its static field is emitted here.
            if (callersVar == trialCallersVar) {
                source.append("static RuntimeSecurityRole " +
                              trialCallersVarPart +
                              ";\n");
            }
        }

        // The header text returned by the superclass call also becomes the DMS method name.
        dmsMethodName = new StringBuffer(appendMethodWrapperStart(synced));

        source.append("\n{\n");

        // Starting DMS here puts the whole method body, up to addMethodWrapperEnd, inside the DMS
        // try.
        addMethodWrapperDmsStart();

      source.append("ThreadState thread = ThreadState.getCurrentState();\n");

      source.append(
          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In the wrapper bean method  " +
          method.getName() + "\");\n");

      // getAndReset reads and clears the flag. _firstEJBOn_RMI_Stack is set only when this call is
      // both the first EJB on the stack and an RMI call, and it later disables argument and result
      // copying.
      source.append("ThreadState _threadState = ThreadState.getCurrentState();\n" +
                    "_firstEJBOnStack = _threadState.getAndReset_firstEJBOnStack();\n" +
                    "if (_firstEJBOnStack  && _threadState.isRMICall()) \n" +
                    "_firstEJBOn_RMI_Stack = true;\n");

        // Copying applies only to remote views with copy-by-value enabled. The loop then checks
        // that at least one argument type can be cloned; if none can, no copy block is emitted.
        boolean needsCopyByValue = descriptor.isCopyByValue() && !isLocal();

        if (needsCopyByValue) {
            needsCopyByValue = false;

            for (int i = 0; i < args.length; i++) {
                Class type = args[i];
                if (!EJBUtils.shouldNotCloneTypeAs(type)) {
                    needsCopyByValue = true;
                    break;
                }
            }
            if (needsCopyByValue) {
                    source.append(
                        "if((thread.contextContainer != null) && (!_firstEJBOn_RMI_Stack)) \n{\n");


                    for (int i = 0; i < args.length; i++) {
                        Class type = args[i];
                        // The empty prefix makes each copy an unconditional statement inside the
                        // guarded block; appendCopy emits nothing for types that are not cloned.
                        appendCopy(source, type, "argument" + i, "");
                    }
                source.append("}\n");
            }
        }

      // The caller set is looked up lazily on first use and cached in the static role variable.
      // With roles admin and user the code emits getCallers(new String[] {"admin", "user"}).
      if (allowedRoleNames != null) {
            source.append(
                "if(" + callersVar + " == null) " +
                callersVar + " = " + getHomeReference() +
                ".getCallers(new String[] {");
            Iterator iterator = allowedRoleNames.iterator();
            boolean first = true;

            // The first flag keeps a separator off the first element, so each name after the first
            // is preceded by ", ".
            while (iterator.hasNext()) {
                if (first) {
                    source.append("\"");
                } else {
                    source.append(", \"");
                }

                first = false;
                source.append(iterator.next().toString());
                source.append("\"");
            }
            source.append("});\n");
            // A caller passes if the set implies all users or implies the current user; otherwise
            // an AccessLocalException (local view) or OrionRemoteException (remote view) is
            // thrown, naming the user or an anonymous caller.
            source.append(
                "if(!" + callersVar + ".impliesAll() && !" + callersVar +
                ".impliesUser(thread.getUser(), null))\n" +
                "throw new " +
                (isLocal() ? "javax.ejb.AccessLocalException" :
                 "com.dorbevel.server.rmi.OrionRemoteException") + "(" +
                "(thread.getUser() == null ? \"An anonymous caller\" : thread.getUser().getName()) + \" is not allowed to call this EJB method, " +
                "check your security settings " +
                "(method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).\");\n");
        }
        // Methods in the exclude-list always throw when called
        for (int i = 0; i < descriptor.jar.getExcludeListMethods().size(); i++) {
            MethodDescriptor methodDescriptor = (
                MethodDescriptor) descriptor.jar.getExcludeListMethods().get(
                i);
            // The view code passed is 4 for a local home, 3 for a local component, 2 for a remote
            // home and 1 for a remote component method; a positive result counts as a match.
            if (methodDescriptor.implies(descriptor.getName(), method,
                                         local ?
                                         (homeMethod ? 4 : 3) :
                                         (homeMethod ? 2 : 1)) > 0) {
                // Wrapping the throw in a constant-true if keeps the statements generated after it
                // reachable, because javac treats code after an if statement as reachable whatever
                // its condition.
                source.append("\nif ( 1 == 1 ) {\n");
                source.append(
                    "throw new javax.ejb.EJBException(\"Method in exclude-list\");\n}");
            }
        }

        // Failures are stored in methodException instead of being thrown at once, so the
        // transaction and DMS finally blocks run first; addMethodWrapperEnd then rethrows it.
        source.append("\nThrowable methodException = null;\n\n");

        // The return variable starts at the type's default value so it is definitely assigned even
        // when the bean call fails before assigning it.
        if(method.getReturnType() != Void.TYPE) {
            source.append(getResponseTypeName());
            source.append(" response = ");
            source.append(ClassUtils.getDefaultValue(method.getReturnType()));
            source.append(";\n\n");
        }


        // With a run-as identity the previous user is saved and a try is opened;
        // addMethodWrapperEnd, testing the same condition, closes it with a finally that restores
        // that user.
        if (descriptor.getSecurityIdentity() != null &&
            descriptor.getSecurityIdentity().getSpecifiedIdentity() != null) {
            source.append(
                "com.dorbevel.security.User previousUser = thread.getUser();\n\n" +
                "com.dorbevel.server.ThreadState.getCurrentState().user = " +
                getHomeReference() + ".getRunAsUser(previousUser, this);\n" +
                "\n" +
                "com.dorbevel.server.ThreadState.getCurrentState().shieldedUser = true;\n" +
                "\n" +
                "try\n" +
                "{\n");
        } else {
            source.append(
                "com.dorbevel.server.ThreadState.getCurrentState().shieldedUser = false;\n\n");
        }
    }

    /**
     * The pre text is placed before the assignment, so a condition can guard it. For argument0 of
     * type java.util.Date it emits argument0 = argument0 == null ? null : new
     * java.util.Date(argument0.getTime());.
     */
    public void appendCopy(ByteString source, Class type, String variable,
                           String pre)
    {
        if (EJBUtils.shouldNotCloneTypeAs(type)) {
            return;
        }

        // Types are compared with ==, so only the exact classes take these branches; a subclass of
        // java.util.Date falls through to the general clone call.
        if ((utilDateClass == null ? (utilDateClass = classForName("java.util.Date")) :
            utilDateClass) == type) {
            source.append(pre + variable + " = " + variable +
                          " == null ? null : new java.util.Date(" + variable +
                          ".getTime());\n");
        } else if ((sqlDateClass == null ?
                    (sqlDateClass = classForName("java.sql.Date")) :
                    sqlDateClass) == type) {
            source.append(pre + variable + " = " + variable +
                          " == null ? null : new java.sql.Date(" + variable +
                          ".getTime());\n");
        } else if ((sqlTimestampClass == null ?
                    (sqlTimestampClass = classForName("java.sql.Timestamp")) :
                    sqlTimestampClass) == type) {
            source.append(pre + variable + " = " + variable +
                          " == null ? null : new java.sql.Timestamp(" +
                          variable + ".getTime());\n");
        } else {
            String typeName = type.getName();

            typeName = typeName.replace('$', '.');

            // Other types are cloned through EJBUtils with a cast back to the declared type, using
            // the Local variant when the view is local and passing the home reference.
            source.append(
                pre + variable + " = " + variable +
                " == null ? null : (" +
                ClassUtils.getSourceNotation(typeName, 0) +
                ")EJBUtils.clone" + (local ? "Local" : "") + "Object(" +
                variable +
                ", " + getHomeReference() + ");\n");
        }
    }

    /**
     * Emits the epilogue: rethrows a stored methodException by type, runs the success hook, closes
     * the run-as try, returns the response, adds the entity catch clause and closes the DMS try
     * and the method body.
     */
    public void addMethodWrapperEnd()
    {
        source.append(
            "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"methodException=\" + methodException);\n");

        source.append("if(methodException != null)\n{\n");

        // Each declared exception gets an instanceof test in declaration order, and the first
        // match is rethrown after the success hook runs, since such exceptions count as normal
        // application outcomes.
        for (int i = 0; i < exceptions.length; ++i) {
            source.append("if(methodException instanceof " +
                          exceptions[i].getName() + ")\n" +
                          "{\n" +
                          "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing methodException as " +
                          exceptions[i].getName() + "\");\n" +
                          getSucceededExecutionEndSource() +
                          "throw (" + exceptions[i].getName() + ")methodException;\n" +
                          "}\n");
        }

        // Anything not declared runs the failure hook and is rethrown as RuntimeException if it is
        // one; anything else is cast to Error and thrown after its stack trace is printed.
        source.append(
            getFailedExecutionEndSource() +
            "if(methodException instanceof RuntimeException)\n" +
            "{\n" +
            "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing methodException as RuntimeException\");\n" +
            "\tthrow (RuntimeException)methodException;\n" +
            "}\n" +
            "else\n" +
            "{\n" +
            "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing methodException as Error\");\n");

        // Only entity home methods log the error through the home before it is rethrown.
        if(entityMethod && homeMethod) {
            source.append("log (methodException);\n");
        }

        source.append("methodException.printStackTrace();\n" +
                      "\tthrow (Error)methodException;\n" +
                      "}\n" +
                      "}\n");

      // Reached only when no methodException was set, because every branch above ends in a throw.
      source.append(
          getSucceededExecutionEndSource());

        if (descriptor.getSecurityIdentity() != null &&
            descriptor.getSecurityIdentity().getSpecifiedIdentity() != null) {
            source.append(
                "}\n" +
                "finally\n" +
                "{\n" +
                "com.dorbevel.server.ThreadState.getCurrentState().user = previousUser;\n}\n\n");
        }

        // The response is converted, which copies it by value when that applies, before it is
        // returned, and only for non-void methods.
        if(method.getReturnType() != Void.TYPE) {
            appendResponseConverters();
            source.append("\n");
            appendReturnResponse();
        }

        // The appended text starts with a closing brace, so it ends a try block that must already
        // be open in the generated source. On a non-application failure it drops the context's
        // local or remote wrapper and the context itself, then rethrows.
        if((this instanceof EntityBeanMethodCompilation)) {
              String exHandler = "";
            if (((EntityBeanMethodCompilation) this).isLocal()) {
                exHandler += "}\tcatch(javax.ejb.EJBException ex) {\n"
                          + "   // Non-application exception handling for local entity\tbean\n"
                          + "   if (this.context != null) {"
                          + "      this.context.localWrapper = null;\n";
            } else {
                exHandler += "}\tcatch(java.rmi.RemoteException ex) {\n"
                          + "   // Non-application exception handling for remote entity bean\n"
                          + "   if (this.context != null) {"
                          + "      this.context.remoteWrapper = null;\n";
            }
            exHandler += "      this.context = null;\n   }\n"
                      + "   throw ex;\n";

            source.append(exHandler);
        }

        // Closes the try opened in addMethodWrapperDmsStart.
        addMethodWrapperDmsEnd();

        // Closes the method body opened right after the header.
        source.append("}\n\n");
    }

    /**
     * Overridable so subclasses can return something other than the plain response variable.
     */
    protected void appendReturnResponse() {
      source.append("return response;\n");
    }


    /**
     * The copy is guarded at run time by the same context and RMI-stack condition as the argument
     * copies, passed in as the prefix.
     */
    public void appendResponseConverters() {
            if(descriptor.isCopyByValue() && !isLocal()) {
              Class type = method.getReturnType();
              if(!EJBUtils.shouldNotCloneTypeAs(type)) {
                appendCopy(source, type, "response", "if((thread.contextContainer != null) && !_firstEJBOn_RMI_Stack)\n");
              }
            }
    }

    /**
     * Subclasses may return false to leave out the startCall/endCall pair around component
     * methods.
     */
    protected boolean getInvokeStartCall()
    {
      return true;
    }

    /**
     * With no extra register source this emits only registerBean(this) inside a try whose
     * RollbackException catch is empty. With extra source, the entity code runs it when
     * registerBean returns true or the context is lazy, and then only if the context is lazy.
     * alwaysExists false adds a null check on thread.transaction.
     */
    public void writeRegisterToTransaction(boolean alwaysExists)
    {
        String registerTransactionSource = getRegisterTransactionSource();

        if(!alwaysExists)
        {
            source.append("if(thread.transaction != null)\n{\n");
        }
        source.append("try\n{\n");
        if(registerTransactionSource.length() > 0) {
            source.append("if(");
        }
        source.append("thread.transaction.registerBean(this)");
        if(registerTransactionSource.length() > 0)
        {
            source.append(
                "|| this.context.isLazy())\n{\n");

            if(entityMethod) {
                source.append("if (this.context.isLazy())\n{\n");
                source.append(getRegisterTransactionSource());
                source.append("}\n");
            }

            source.append("}\n");
        }
        else
        {
            source.append(";\n");
        }

        source.append("}\n" +
                      "catch(javax.transaction.RollbackException e)\n" +
                      "{\n" +
                      "}\n");

        if(!alwaysExists)
        {
            source.append("}\n");
        }
    }

    /**
     * REQUIRED and REQUIRES_NEW bodies are wrapped in a do loop that addTransactionWrapperEnd
     * closes with while(redoTX). The per-type branch then decides which transaction the call runs
     * in and opens the try that the end method closes with a finally.
     */
    public void addTransactionWrapperStart(boolean waitForTX)
    {
        // Transaction types 6 and 1 may start a transaction of their own and retry it
        if((transactionType == ContainerTransaction.REQUIRES_NEW) ||
           (transactionType == ContainerTransaction.REQUIRED))
        {
            // txRetries is declared outside the loop so the count survives each retry.
            // methodException is cleared at the top of each pass, so a failure from a pass that
            // triggered a retry does not carry over.
            source.append("int txRetries = 0;\n");
            source.append("boolean redoTX;\n");
            source.append("do\n{\n" +
                "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In the while loop for redoTx \\n\");\n" +
                "redoTX = false;\n" +
                "methodException = null;\n\n");
        }

        // startCall returns whether the call is reentrant, and endCall receives that value in
        // addTransactionWrapperEnd; both are emitted under the same condition.
        if(!homeMethod && waitForTX && getInvokeStartCall())
        {
            source.append("boolean overrideReentrant = false;\n");
            source.append("boolean isReentrantCall = startCall" + (isLocal() ? "Local" : "") + "(thread, " + descriptor.getCallTimeout() + "l, overrideReentrant);\n");
            source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"calling startCall...DONE\");\n");
        }

        // The previous container is saved and restored after the finally in
        // addTransactionWrapperEnd, so nested calls see their own container.
        source.append(
            "com.dorbevel.server.ContextContainer previousContainer = thread.contextContainer;\n" +
            "thread.contextContainer = " + getHomeReference() + ";\n" +
            "\n");

        if(containerManagedTransactions())
        {
            // Home methods declare a local transaction variable; the component-method code instead
            // assigns to a transaction field of the generated object, which
            // addCompleteGlobalTransaction clears.
            if(homeMethod) {
                source.append("ApplicationServerTransaction transaction = null;\n");
            }

            source.append("ApplicationServerTransaction suspendedTransaction = null;\n");
            // The saved entity context is declared only for REQUIRES_NEW component methods of
            // entities, matching where the start and end code use it.
            if(
                ( (transactionType == ContainerTransaction.REQUIRES_NEW) &&
                 entityMethod) &&
                !(homeMethod)) {
                source.append(
                    "DorbevelEntityContext aSuspendedContext = null;\n");
            }

            // created records whether this wrapper began the transaction, so the finally completes
            // only transactions it created.
            source.append("boolean created = false;\n");
        }
        else
        {
            // Bean-managed wrappers declare savedTxn for the BMT resume and suspend hooks.
            source.append("ApplicationServerTransaction savedTxn = null;\n");
        }

        source.append("try\n{\n");

        if(containerManagedTransactions())
        {
            // An active caller transaction is suspended through the transaction manager; a
            // non-active one is only detached and kept in suspendedTransaction. A SystemException
            // is stored in methodException instead of being thrown.
            if(transactionType == ContainerTransaction.NOT_SUPPORTED)
            {
                // Run without the caller's transaction
                String home = homeMethod ? "this" : "this.getMyHome()";

                source.append(
                    "try { \n" +
                    "if (thread.transaction != null && thread.transaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE)\n" +
                    "suspendedTransaction = (ApplicationServerTransaction)" + home + ".getTransactionManager().suspend();\n" +
                    "else {\n" +
                    "suspendedTransaction = thread.transaction;\n" +
                    "thread.transaction = null;\n" +
                    "}\n" +
                    "} catch (javax.transaction.SystemException e) { \n" +
                    "methodException = new " +
                    (isLocal() ? "javax.ejb.EJBException" :
                     "com.dorbevel.server.rmi.OrionRemoteException") +
                    "(\"Error suspending transaction\", e);\n" +
                    "}\n" +
                    "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\" transaction suspended\");\n");
                // Cleared again after suspending, so the bean always runs without a transaction
                // here.
                source.append("thread.transaction = null;\n");
                addStartTransactionMiddle();
            }
            else if(transactionType == ContainerTransaction.REQUIRED)
            {
                // Join the caller's transaction or create one if there is none
                source.append("if(thread.transaction == null)\n{\n" +
                              "try\n{\n" +
                              "thread.transaction = ");
                if(homeMethod)
                {
                    source.append("this");
                }
                else
                {
                    source.append("this.getMyHome()");
                }

                // When creating the transaction fails, the break leaves the do loop; the finally
                // generated by addTransactionWrapperEnd still runs, and with created false no
                // completion is attempted.
                source.append(".getTransactionManager().createTransaction(thread);\n" +
                              "created = true;\n" +
                              "}\n" +
                              "catch(javax.transaction.SystemException e)\n" +
                              "{\n" +
                              "methodException = new " +
                              (isLocal() ? "javax.ejb.EJBException" :
                               "com.dorbevel.server.rmi.OrionRemoteException") +
                              "(\"Error creating transaction\", e);\n" +
                              "}\n" +
                              "catch(javax.transaction.NotSupportedException e)\n" +
                              "{\n" +
                              "methodException = new " +
                              (isLocal() ? "javax.ejb.EJBException" :
                               "com.dorbevel.server.rmi.OrionRemoteException") +
                              "(\"Error creating transaction\", e);\n" +
                              "}\n" +
                              "}\n" +
                              "\n" +
                              "if(methodException != null) break;\n" +
                              "transaction = thread.transaction;\n" +
                              "\n");

                addStartTransactionMiddle();

                // Home methods and calls without waitForTX skip registration. The helper used here
                // turns a RollbackException into methodException, unlike
                // writeRegisterToTransaction, which ignores it.
                if(!homeMethod && waitForTX)
                {
                    appendRegisterToTransactionSource(getRegisterTransactionSource());
                }

            }
            else if(transactionType == ContainerTransaction.MANDATORY)
            {
                // The caller must supply a transaction
                source.append("transaction = thread.transaction;\n");

                // A missing transaction is rejected at once: local views through the EJBUtils
                // helper, remote views with TransactionRequiredException.
                if(local) {
                    source.append("if(transaction == null) com.dorbevel.server.ejb.EJBUtils.throwTransactionRequiredLocalException(\"Transaction can not be null\");\n");
                } else {
                    source.append("if(transaction == null)  throw new javax.transaction.TransactionRequiredException(\"Transaction can not be null\");\n");
                }

                addStartTransactionMiddle();
                // Passes true because a null transaction has already been rejected above, so no
                // null check is needed.
                if(!homeMethod) writeRegisterToTransaction(true);
            }
            else if(transactionType == ContainerTransaction.SUPPORTS)
            {
                // The transaction can be null here
                source.append("transaction = thread.transaction;\n");
                addStartTransactionMiddle();
                // Passes false because under SUPPORTS the transaction may be null, so registration
                // gets a null guard.
                if(!homeMethod) writeRegisterToTransaction(false);
            }

            else if (transactionType == ContainerTransaction.REQUIRES_NEW)
            {
               // Suspend the caller's transaction and run in a new one
               String home = homeMethod ? "this" : "this.getMyHome()";

               // Only an active transaction is suspended through the manager; one already marked
               // for rollback is just remembered in suspendedTransaction so it can be restored
               // later.
               source.append(
                   "try { \n" +
                   "if (thread.transaction != null) {" +
                   "if (thread.transaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE)\n" +
                   "suspendedTransaction = (ApplicationServerTransaction)" + home +
                   ".getTransactionManager().suspend();\n" +
                   "else if (thread.transaction.getStatus() == javax.transaction.Status.STATUS_MARKED_ROLLBACK)\n" +
                   "suspendedTransaction = thread.transaction;\n"       + " }");

               // For entity component methods whose locking mode is not OLD_PESSIMISTIC, a
               // non-lazy context is saved so the end code can restore it after the new
               // transaction.
               if (entityMethod && !homeMethod &&
                 (descriptor instanceof EntityBeanDescriptor) &&
                 ((EntityBeanDescriptor)descriptor).getLockingMode() != EntityBeanDescriptor.OLD_PESSIMISTIC) {
                       source.append("if (this.context != null && !this.context.isLazy())\n" +
                                     "aSuspendedContext = this.context;\n");
               }

               source.append("} catch (javax.transaction.SystemException e) { \n" +
                             "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error suspending transaction\", e);\n" +
                             "}\n" +
                             "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\" transaction suspended\");\n");

               // tx stays null if creation throws, so the later assignment leaves
               // thread.transaction null and the failure sits in methodException.
               source.append("ApplicationServerTransaction tx = null;\n");
               source.append("transaction = null;\n" +
                             "try\n{\n" +
                             "transaction = tx = " + getHomeReference() +
                             ".getTransactionManager().createTransaction(thread);\n" +
                             "created = true;\n"
                             );

               // Under the same entity condition, a non-lazy context is reactivated for the new
               // transaction right after it is created.
               if (entityMethod && !homeMethod &&
                 (descriptor instanceof EntityBeanDescriptor) &&
                 ((EntityBeanDescriptor)descriptor).getLockingMode() != EntityBeanDescriptor.OLD_PESSIMISTIC) {
                 source.append("//this is only for RequiredNew\n" +
                               "if (this.context != null && !this.context.isLazy())\n" +
                               "this.reActivateNew();\n");
               }

               source.append("}\n" +
                             "catch(javax.transaction.SystemException e)\n" +
                             "{\n" +
                             "methodException = new " +
                             (isLocal() ? "javax.ejb.EJBException" :
                              "com.dorbevel.server.rmi.OrionRemoteException") +
                             "(\"Error creating transaction\", e);\n" +
                             "}\n" +
                             "catch(javax.transaction.NotSupportedException e)\n" +
                             "{\n" +
                             "methodException = new " +
                             (isLocal() ? "javax.ejb.EJBException" :
                              "com.dorbevel.server.rmi.OrionRemoteException") +
                             "(\"Error creating transaction\", e);\n" +
                             "}\n" +
                             "catch (Exception e) { \n" +
                             "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") +"(\"Error resuming transaction\", e);\n" +
                             "}\n" +
                             "\n");

               source.append("thread.transaction = tx;\n");
               addStartTransactionMiddle();
               if(!homeMethod) writeRegisterToTransaction(true);
            }


            // The refusal is a direct throw inside the try, not a stored methodException, so the
            // finally still runs before it leaves the wrapper.
            if(transactionType == ContainerTransaction.NEVER)
            {
                // Calls within a global transaction are refused
                source.append("if(thread.transaction != null)\n" +
                                 "\tthrow new " + (isLocal() ? "javax.ejb.EJBException" :
                                           "com.dorbevel.server.rmi.OrionRemoteException") +
                                 "(\"EntityBean method with attribute 'Never' set as TransactionLevel invoked in a global transaction-context\");\n");
                addStartTransactionMiddle();
            }
        }
        else
        {
            // Bean-managed wrappers delegate to the resume hook, which emits nothing here.
            resumeBMTTransaction();
            addStartTransactionMiddle();
        }
    }

    /**
     * Hook called once the transaction for the call has been chosen, in each container-managed
     * branch and in the bean-managed path; empty here.
     */
    protected void addStartTransactionMiddle()
    {
    }

    /**
     * Closes the try opened in addTransactionWrapperStart with a finally that completes or
     * restores transactions, resets the context container and ends the call; the do loop is closed
     * last.
     */
    public void addTransactionWrapperEnd(boolean waitForTX)
    {
        source.append("}\n" +
                      "finally\n" +
                      "{\n");

        if(containerManagedTransactions())
        {
            if(
                transactionType == ContainerTransaction.NOT_SUPPORTED)
            {
                String home = (homeMethod) ? "this" : "this.getMyHome()";
                // An active suspended transaction is resumed through the manager; otherwise the
                // saved reference, possibly null, is put back on the thread directly.
                source.append(
                    "try { \n" +
                    "if(suspendedTransaction != null && suspendedTransaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE)\n" +
                    "\t " + home +
                    ".getTransactionManager().resume((Transaction)suspendedTransaction);\n" +
                    "else {\n" +
                    "thread.transaction = suspendedTransaction;\n" +
                    "suspendedTransaction = null;\n" +
                    "}\n" +
                    "} catch (javax.transaction.SystemException e) { \n" +
                    "methodException = new " +
                    (isLocal() ? "javax.ejb.EJBException" :
                     "com.dorbevel.server.rmi.OrionRemoteException") +
                    "(\"Error resuming transaction\", e);\n" +
                    "} catch (javax.transaction.InvalidTransactionException e) { \n" +
                    "methodException = new " +
                    (isLocal() ? "javax.ejb.EJBException" :
                     "com.dorbevel.server.rmi.OrionRemoteException") +
                    "(\"Error resuming transaction\", e);\n" +
                    "}\n");

            } else
            if(transactionType == ContainerTransaction.REQUIRED)
            {
                // Only a transaction created by this wrapper is completed; a joined caller
                // transaction is left for its owner.
                source.append("if(created)\n{\n");
                addCompleteGlobalTransaction(waitForTX);
                source.append("}\n");
            }
            else
            if(transactionType == ContainerTransaction.REQUIRES_NEW)
            {
              String home = homeMethod ? "this" : "this.getMyHome()";

              // The new transaction is completed first, then the caller's is restored: resumed if
              // active, otherwise set back as it was, and thread.transaction is cleared when there
              // was none.
              source.append("if(created)\n{\n");
              addCompleteGlobalTransaction(waitForTX);
              source.append("}\n{\n");
              source.append(
                "try { \n" +
                "if(suspendedTransaction != null) {\n" +
                "\t if (suspendedTransaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE)\n" +
                "\t " + home + ".getTransactionManager().resume((Transaction)suspendedTransaction);\n" +
                "else \n" +
                "\t " +
                "thread.transaction = suspendedTransaction;\n" +
                "}\n" +
                "else\n" +
                "thread.transaction = null;\n");

                // When a new transaction was created and an entity context was saved at start, the
                // current context is released and the saved one put back.
                if(entityMethod && !homeMethod) {
                  source.append(
                    "if (created && aSuspendedContext!= null)\n" +
                    "{\n" +
                    "this.releaseContext(false);\n" +
                    "this.context = aSuspendedContext;\n" +
                    "}\n");
                }

              source.append(
                "} catch (javax.transaction.SystemException e) { \n" +
                "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error resuming transaction\", e);\n" +
                "} catch (javax.transaction.InvalidTransactionException e) { \n" +
                "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error resuming transaction\", e);\n" +
                "}\n");

              source.append("}\n");
            }
            else
            if(transactionType == ContainerTransaction.MANDATORY)
            {
            }
            else
            if(transactionType == ContainerTransaction.NEVER)
            {
            }
         }
        else
        {
            // Bean-managed wrappers delegate to the suspend hook, which emits nothing here.
            suspendBMTTransaction();
        }

        // Hook that runs before the previous context container is restored.
        addPreResetContainer();

        source.append(
            "thread.contextContainer = previousContainer;\n");

        addPostCallSource(source);

        // Emitted under the same condition as the startCall in addTransactionWrapperStart, so each
        // startCall has a matching endCall.
        if(!homeMethod && waitForTX && getInvokeStartCall())
        {
            source.append("endCall" + (isLocal() ? "Local" : "") + "(isReentrantCall);\n");
        }

        // Closes the finally block.
        source.append("}\n");

        if(
            (transactionType == ContainerTransaction.REQUIRES_NEW) ||
            (transactionType == ContainerTransaction.REQUIRED))
        {
            // Closes the do body; the loop repeats while addCompleteGlobalTransaction has set
            // redoTX.
            source.append("}\n");
            source.append("while(redoTX);\n\n");
        }
    }


    /**
     * Hook for bean-managed wrappers, called in the finally; empty here.
     */
    protected void suspendBMTTransaction()
    {
    }

    /**
     * Hook for bean-managed wrappers, called before the body; empty here.
     */
    protected void resumeBMTTransaction()
    {
    }

    /**
     * Hook for code that must run before thread.contextContainer is restored; empty here.
     */
    protected void addPreResetContainer()
    {
    }

    /**
     * Hook for code after the container is restored and before endCall; empty here.
     */
    protected void addPostCallSource(ByteString source) {
    }

    /**
     * Ends the current transaction and turns the outcome into methodException or a retry. A
     * rollback message, a missing transaction or an exception from end() each set redoTX while
     * retries remain, using the do loop from addTransactionWrapperStart.
     */
    public void addCompleteGlobalTransaction(boolean waitForTX)
    {
        source.append(
            "ApplicationServerTransaction endTransaction = null;\n" +
            "try\n{\n" +
            "endTransaction = thread.transaction;\n" +
            "if(endTransaction != null)\n{\n" +
            "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Calling transaction.end()\");\n" +
            "endTransaction.end();\n");

        // Stateful session component methods also test the invalidated flag, so an invalidated
        // instance does not report the rollback.
        if(descriptor instanceof SessionBeanDescriptor &&
           ((SessionBeanDescriptor)descriptor).isStateful() &&
           !homeMethod)
        {
            source.append("if(!invalidated && endTransaction.getRollbackMessage() != null)\n");
        }
        else
        {
            source.append("if(endTransaction.getRollbackMessage() != null)\n");
        }
        source.append("{\n" +
                      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"getRollbackMessage() != null\");\n");

        // With maxTXRetries 2, txRetries++ < 2 holds for 0 and 1, so two retries happen and the
        // third rollback is final. The else after it covers only the debug line, and
        // methodException is set in both cases.
        if(descriptor.getMaxTXRetries() > 0)
        {
            source.append("if(txRetries++ < " + descriptor.getMaxTXRetries() + ")\n{\n" +
                          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"IN getRollbackMessage != null:: setting redoTx to TRUE\");\n" +
                          "redoTX = true;\n}\n" +
                          "else\n" +
                          "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"IN getRollbackMessage != null:: txRetries GT descriptor.getMaxTXRetries()\");\n");
        }

        source.append("methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Transaction was rolled back: \" + endTransaction.getRollbackMessage(), com.dorbevel.server.ejb.EJBUtils.makeException(endTransaction.getFirstThrowable()));\n" +
                      "}\n" +
                      "}\n" +
                      "else\n" +
                      "{\n" +
                      "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"User interference with CMT transaction (illegal termination of transaction)\");\n" +
                      "methodException.printStackTrace();\n");

        // A missing end transaction is treated as illegal termination by user code and may also be
        // retried while the retry limit allows.
        if(descriptor.getMaxTXRetries() > 0)
        {
            source.append("if(txRetries++ < " + descriptor.getMaxTXRetries() + ") redoTX = true;\n");
        }

        source.append("}\n}\ncatch(Exception e)\n{\n");

        if(homeMethod)
        {
            source.append("log(e);\n");
        }
        else
        {
            source.append("getMyHome().log(e);\n");
        }

        // Only when end() failed with a recorded first throwable, or without a rollback message,
        // is the exception from end() reported as a rollback.
        source.append(
            "if((endTransaction != null) && ((endTransaction.getFirstThrowable() != null) || (endTransaction.getRollbackMessage() == null)))\n");
        source.append("methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Transaction was rolled back: \" + e);\n");

        if(descriptor.getMaxTXRetries() > 0)
        {
            source.append("if(txRetries++ < " + descriptor.getMaxTXRetries() + ")\n" +
                          "{\n");

            // With a retry wait the thread sleeps that many milliseconds first; if interrupted,
            // redoTX stays false and no retry happens.
            if(  descriptor.getTXRetryWait() > 0 ) {
                long wait = descriptor.getTXRetryWait();
                source.append(
                    "try\n{\n" +
                    "Thread.sleep(" + wait + ");\n"
                    + "redoTX = true;\n"
                    + "}\n"
                    + "catch(InterruptedException ie)\n"
                    + "{\n"
                    + "}\n");
            } else {
              source.append("redoTX = true;\n");
            }
            source.append("}\n");
        }

        source.append("}\n" +
                            "finally\n" +
                            "{\n");

        // REQUIRED clears the thread's transaction after completion; REQUIRES_NEW restores the
        // suspended one in addTransactionWrapperEnd instead.
        if(transactionType == ContainerTransaction.REQUIRED)
        {
            source.append("thread.transaction = null;\n");
        }

        // Component methods clear the generated object's transaction field while holding its
        // monitor.
        if(!homeMethod && waitForTX)
        {
            source.append("synchronized(this)\n" +
                          "{\n" +
                          "this.transaction = null;\n" +
                          "}\n");
        }

        source.append("}\n\n");
    }

    /**
     * Hook for completing local transactions; empty here.
     */
    public void addCompleteLocalTransaction()
    {
    }

    /**
     * The overloads below fill in defaults: result variable "response", canHaveSaveState true and
     * wasTxnWrapperStartCalled true.
     */
    protected void addEJBInvocation() throws CompilationException {
    addEJBInvocation("response");
  }

    protected void addEJBInvocation(boolean canHaveSaveState)
    throws CompilationException {
    addEJBInvocation("response", canHaveSaveState, true);
  }


    public void addEJBInvocation(String variableName)
        throws CompilationException
    {
    addEJBInvocation(variableName, true, true);
  }


  protected void addEJBInvocation(boolean canHaveSaveState, boolean wasTxnWrapperStartCalled)
      throws CompilationException
  {
    addEJBInvocation("response", canHaveSaveState, wasTxnWrapperStartCalled);
  }

    public void addEJBInvocation(String variableName, boolean canHaveSaveState)
        throws CompilationException
    {
    addEJBInvocation(variableName, canHaveSaveState, true);
  }

    /**
     * Emits try, then the timed bean call with converted arguments, then an optional saveState,
     * then the post hook, then closes the try. It ends with one catch per application exception,
     * any extra catches and a final Throwable catch that can apply retry logic.
     */
    public void addEJBInvocation(String variableName, boolean canHaveSaveState, boolean wasTxnWrapperStartCalled)
        throws CompilationException
    {
        source.append("try\n{\n");

        addClientInvocationDmsStart();
        // The bean method was found by getMethod with the interface's parameter types, so both
        // arrays have the same length and indexes match.
        Class[] beanArgs = beanMethod.getParameterTypes();

        if(method.getReturnType() != Void.TYPE) {
            source.append(variableName + " = ");
        } else {
            source.append("");
        }

        source.append((getInvocationTarget()) + ".");


        source.append(beanMethod.getName() + "(");
        for(int i = 0; i < args.length; ++i) {
            if(i > 0) {
                source.append(", ");
            }

            // Each interface argument is converted to the bean's parameter type, for example
            // argument0 passed as the bean's argument type.
            source.append(ClassUtils.getConvertSource("argument" + i, args[i], beanArgs[i]));
        }

        source.append(
            ");\n");
        addClientInvocationDmsEnd();

      // Entity beans that do not delay updates until commit save their state right after each
      // call. Local views wrap the call with convertRemoteException.
      if(descriptor instanceof EntityBeanDescriptor &&
          canHaveSaveState &&
         !((EntityBeanDescriptor)descriptor).getDelayUpdatesUntilCommit()) {
           source.append("// Don't Delay Updates Until Commit\n");
           if (local) {
             source.append(ClassCompilation.convertRemoteException("saveState(thread.transaction)"));
           } else {
             source.append("saveState(thread.transaction);");
           }
      }


      appendPostEJBInvocation();

        source.append("}\n");

        // Computing the list also checks the bean exceptions, so a bean exception not covered by
        // the interface fails compilation here.
        List applicationExceptions = gatherApplicationExceptions();
        appendCatchApplicationExceptions(applicationExceptions);

        appendExtraCatches(applicationExceptions);

        appendThrowable(applicationExceptions, wasTxnWrapperStartCalled);
    }

  /**
   * Hook for code run when an unexpected Throwable is caught; empty by default.
   */
  public String getMethodErrorActionSource(){
      return "";
  }

  public String getMethodErrorActionSource(String errorVariable) {
    return getMethodErrorActionSource();
  }

  /**
   * Skipped when the application exceptions already include Throwable, since a second
   * catch(Throwable) would not compile. Otherwise the catch rolls back, logs, stores
   * methodException and runs the error action, guarded by the retry check when asked.
   */
  public void appendThrowable(List applicationExceptions, boolean txnRetryLogic)
        throws CompilationException
    {
        if((applicationExceptions == null) ||
           applicationExceptions.contains(throwableClass == null ?
                         (throwableClass = classForName("java.lang.Throwable")) :
                         throwableClass))
        {
            // Throwable is already caught, no need to add another catch
            return;
        }

        String errStr = "e";
        source.append(
            "catch(Throwable " + errStr + ")\n" +
            "{\n" +
            getLogAndRollbackCode(errStr, true));

        if (txnRetryLogic) {
          addBeginCheckMaxTxretries();
        }
        source.append(getMethodErrorActionSource(errStr));

        if (txnRetryLogic) {
          addEndCheckMaxTxretries();
        }
        source.append("}\n");
    }

    protected void appendExtraCatches(List applicationExceptions)
        throws CompilationException
    {
    }

    /**
     * Defaults to the bean's exceptions, with RuntimeException and Error always counting as
     * throwable.
     */
    public boolean canThrow(Class type)
    {
        return canThrow(type, false, true);
    }

    /**
     * Returns true when type is a supertype of any listed exception: IOException is throwable if
     * FileNotFoundException is declared. With bean exceptions null, only runtime types count.
     */
    public boolean canThrow(Class type, boolean inInterface, boolean includeRuntime) {
        Class[] exceptions;

        if(inInterface) {
            exceptions = this.exceptions;
        } else {
            exceptions = beanExceptions;
        }

        if(includeRuntime &&
           ((runtimeExceptionClass == null ?
            (runtimeExceptionClass = classForName("java.lang.RuntimeException")) :
            runtimeExceptionClass).isAssignableFrom(type) ||
            (errorClass == null ?
             (errorClass = classForName("java.lang.Error")) :
             errorClass).isAssignableFrom(type)))
        {
            return true;
        }

        if(exceptions != null) {
            for(int i = 0; i < exceptions.length; ++i) {
                if(type.isAssignableFrom(exceptions[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For "e" this yields a rollback-only mark on thread.transaction, a log call on the home and
     * methodException = EJBUtils.getUserException(e, expr), with the Local variant for local
     * views.
     */
    public String getLogAndRollbackCode(String exceptionName, boolean setMethodException)
    {
        return (getRollbackTransaction(exceptionName + ".toString()", exceptionName) + getHomeReference() +
                ".log(" + exceptionName + ");\n") +
            (setMethodException ?
             "methodException = " + getMethodExceptionConstructor(exceptionName) +
             ";\n" : "");
    }


    public static String getRollbackTransaction(String message, String throwable)
    {
        return
            getRollbackTransaction(message, throwable, "thread.transaction");
    }

    public static String getRollbackTransaction(String message, String throwable, String transactionName)
  {
    return getRollbackTransaction(message, throwable, transactionName, null);
  }


  /**
   * objectPrefix, such as "home.", puts a receiver before setRollbackOnly; with null the call is
   * unqualified and resolves in the generated class.
   */
  public static String getRollbackTransaction(String message, String throwable, String transactionName, String objectPrefix) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("if(");
        buffer.append(transactionName);
        buffer.append(" != null) ");

        if (objectPrefix != null) {
          buffer.append(objectPrefix);
        }
        buffer.append("setRollbackOnly(");

        buffer.append(transactionName);
        buffer.append(", ");
        buffer.append(message);
        buffer.append(", ");
        buffer.append(throwable);
        buffer.append(");\n");

        return buffer.toString();
    }


    public String getMethodExceptionConstructor(String exceptionName)
    {
        return "EJBUtils.get" + (local ? "Local" : "") + "UserException(" + exceptionName + ", " + getIsUserTransactionExpression() + ")";
    }

    /**
     * The expression is true exactly when the call runs in a transaction it did not create:
     * REQUIRED only if none was created, MANDATORY always, SUPPORTS when one exists.
     */
    public String getIsUserTransactionExpression()
    {
        switch(transactionType)
        {
            case ContainerTransaction.REQUIRED:
                return "!created";
            case ContainerTransaction.NOT_SUPPORTED:
            case ContainerTransaction.NEVER:
            case ContainerTransaction.REQUIRES_NEW:
                return "false";
            case ContainerTransaction.MANDATORY:
                return "true";
            case ContainerTransaction.SUPPORTS:
                return "thread.transaction != null";
            default:
                throw new InternalError("Unknown transaction type: " + transactionType);
        }
    }

    /**
     * Subclasses return false to switch to the bean-managed path with its resume and suspend
     * hooks.
     */
    public boolean containerManagedTransactions()
    {
        return true;
    }

    /**
     * Stateless session component methods reach the home through a home field, home methods are
     * the home, and other component methods call getMyHome().
     */
    public String getHomeReference()
    {
        if(
            (this instanceof StatelessSessionBeanMethodCompilation) && !homeMethod)
        {
            return "this.home";
        }
        else if(homeMethod)
        {
            return "this";
        }
        else
        {
            return "this.getMyHome()";
        }
    }

    /**
     * Homes call the context's object, entity components call _getObject(), and other components
     * use the object field, unless setInvocationTarget gave an override.
     */
    public String getInvocationTarget()
    {
        if (incovationTarget != null) {
            return incovationTarget;
        }
        if (homeMethod) {
            return "context.getObject()";
        } else if (descriptor instanceof EntityBeanDescriptor) {
            return "this._getObject()";
        } else {
            return "object";
        }
    }

    public void setInvocationTarget(String incovationTarget)
    {
    this.incovationTarget = incovationTarget;
  }

    public void setSynchronized(boolean synced)
    {
        this.synced = synced;
    }

    /**
     * Unlike canThrow, this checks only the interface's declared exceptions and never treats
     * runtime types as thrown.
     */
    public boolean checkIfThrows(Class type)
    {
        for(int i = 0; i < exceptions.length; ++i)
        {
            if(type.isAssignableFrom(exceptions[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook for code emitted when the method ends normally or with a declared exception; empty by
     * default.
     */
    public String getSucceededExecutionEndSource()
    {
        return "";
    }

    /**
     * Hook for code emitted before an undeclared failure is rethrown; empty by default.
     */
    public String getFailedExecutionEndSource()
    {
        return "";
    }

    /**
     * An empty result makes registration a plain registerBean(this) call; non-empty text is run
     * for lazy entity contexts.
     */
    public String getRegisterTransactionSource()
    {
        return "";
    }

    /**
     * False only for NEVER and NOT_SUPPORTED, the attributes under which the bean never runs in a
     * transaction.
     */
    public boolean canBeTransaction()
    {
        return (transactionType != ContainerTransaction.NEVER && transactionType != ContainerTransaction.NOT_SUPPORTED);
    }

    public boolean isLocal()
    {
        return local;
    }

    /**
     * The plain name is used for local methods, or when the bean compilation itself is not local.
     * A remote method of a local bean compilation gets a prefix, so foo becomes __REMOTE__foo.
     */
    public String getMethodName() {
        String retVal = null;
        if (this.isLocal() || !(declaringClass instanceof BeanCompilation ?
                                ((BeanCompilation) declaringClass).local :
                                ( (HomeCompilation) declaringClass).
                                beanCompilation.local)) {
            retVal = method.getName();
        } else {
            retVal = "__REMOTE__" + method.getName();
        }
        return retVal;
    }


    protected void appendPostEJBInvocation(){
    }

    public void appendApplicationExceptionHandling(){
    }

    /**
     * Like writeRegisterToTransaction with alwaysExists true, except that a RollbackException
     * becomes methodException through getUserException instead of being ignored.
     */
    public void appendRegisterToTransactionSource(String dynamic) {
      source.append("try\n{\n");
      if(dynamic.length() > 0) {
          source.append("if(");
      }
      source.append("thread.transaction.registerBean(this)");
      if(dynamic.length() > 0) {
          source.append("|| this.context.isLazy())\n{\n" +
                        "if (this.context.isLazy())\n{\n" +
                        dynamic + "}\n" +
                        "}\n");
      }
      else
      {
          source.append(";\n");
      }

      source.append("}\n" +
                    "catch(javax.transaction.RollbackException e)\n" +
                    "{\n" +
                    "methodException = EJBUtils.get" + (local ? "Local" : "") + "UserException(e, " + getIsUserTransactionExpression() + ");\n" +
                    "}\n" +
                    "\n");
  }


  /**
   * Catches are emitted only for exceptions the bean method can throw, since javac rejects a catch
   * of a checked exception the try body cannot throw.
   */
  public void appendCatchApplicationExceptions(List applicationExceptions) {
    for(int i = 0; i < applicationExceptions.size(); ++i) {
      if(canThrow((Class)applicationExceptions.get(i))) {
        // Class.toString gives "class a.B", so dropping the first six characters leaves the class
        // name for the catch clause.
        if ((applicationExceptions.get(i).toString().startsWith("class "))) {
            source.append("catch(" + applicationExceptions.get(i).toString().substring(6) + " e)\n");
          } else {
          source.append("catch(" + applicationExceptions.get(i) + " e)\n");
          }
        source.append("{\n");
         // For FinderException the generated if controls only the next assignment, so such an
         // exception with a null message leaves methodException unset.
         if ((applicationExceptions.get(i).toString().startsWith("class ")) && (applicationExceptions.get(i).toString().substring(6).equals("javax.ejb.FinderException"))) {
         source.append("\tif (e.getMessage() != null)\n");
         }
          source.append("\tmethodException = e;\n");
        appendApplicationExceptionHandling();
        source.append("}\n");
      }
    }
  }


  /**
   * Collects the interface's checked exceptions other than RemoteException types, in declaration
   * order. An exception is skipped when an earlier entry is its supertype: with throws Exception,
   * IOException only Exception is kept, since a later subclass catch would not compile.
   */
  List gatherApplicationExceptions()
      throws CompilationException {

      checkBeanAndRemoteExceptions();

    List applicationExceptions = new ArrayList();
    for (int i = 0; i < exceptions.length; i++) {
      if (!(runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(exceptions[i])) {
        if (!(remoteExceptionClass == null ? (remoteExceptionClass = classForName("java.rmi.RemoteException")) : remoteExceptionClass).isAssignableFrom(exceptions[i])) {
          boolean alreadyCatched = false;
          for (int j = 0; j < applicationExceptions.size(); j++) {
            if (((Class)applicationExceptions.get(j)).isAssignableFrom(exceptions[i])) {
              alreadyCatched = true;
              break;
        }
      }
          if (!alreadyCatched) {
            applicationExceptions.add(exceptions[i]);
          }
        }
      }
      }
    return applicationExceptions;
  }


  /**
   * Each checked bean exception must be assignable to some interface exception, otherwise
   * compilation stops with a message naming both methods.
   */
  void checkBeanAndRemoteExceptions()
      throws CompilationException
  {
    for(int i = 0; i < beanExceptions.length; ++i)
    {
      if(!(runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(beanExceptions[i]))
      {
        boolean isAssignable = false;
        for(int j = 0; j < exceptions.length; ++j)
        {
          if(exceptions[j].isAssignableFrom(beanExceptions[i]))
          {
            isAssignable = true;
            break;
          }
        }

        if(!isAssignable)
        {
          throw new CompilationException("Cannot throw " + beanExceptions[i].getName() + " from " + beanMethod.getDeclaringClass() + "." + beanMethod.getName() + "(), it is not an exception specified in the " + (local ? "local" : "remote") + " interface " + method.getDeclaringClass().getName());
        }
      }
    }
  }


    /**
     * Only REQUIRED and REQUIRES_NEW wrappers get this guard. The error action then runs only for
     * a RuntimeException, a transaction not created here (container-managed only), or retries
     * equal to the maximum; the test refers to a variable named e.
     */
    public void addBeginCheckMaxTxretries() {
      if((transactionType == ContainerTransaction.REQUIRES_NEW) || (transactionType == ContainerTransaction.REQUIRED))
        {
            if (containerManagedTransactions())
            {
                source.append("if (e instanceof java.lang.RuntimeException || !created || txRetries == " + descriptor.getMaxTXRetries() + ")\n{\n");
            } else {
                source.append("if (e instanceof java.lang.RuntimeException || txRetries == " + descriptor.getMaxTXRetries() + ")\n{\n");
            }
            }
    }

    /**
     * Must be emitted under the same condition as addBeginCheckMaxTxretries so the braces balance.
     */
    public void addEndCheckMaxTxretries() {
      if((transactionType == ContainerTransaction.REQUIRES_NEW) || (transactionType == ContainerTransaction.REQUIRED))
      { source.append("}\n"); }


    }



    /**
     * A missing core class is reported as NoClassDefFoundError, an unchecked error, so callers
     * need no try block.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Class caches filled lazily by the expressions that use them and shared by all instances.
     */
    static Class remoteExceptionClass;
    static Class utilDateClass;
    static Class sqlDateClass;
    static Class sqlTimestampClass;
    static Class throwableClass;
    static Class runtimeExceptionClass;
    static Class errorClass;

}
