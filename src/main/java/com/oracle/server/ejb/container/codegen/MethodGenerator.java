/*
 * Builds the Java source of one container wrapper method, for a bean method found by reflection,
 * in a growing ByteString. generateCode calls nine append steps in a fixed order, and each step
 * emits text that later steps rely on. The security step declares methodException and response.
 * Transaction begin may open a retry do-loop and then a try block, which transaction end closes
 * with a finally and a while(redoTX). Method end rethrows the stored exception and returns the
 * response. The local and home flags are read throughout and pick the exception classes and the
 * home reference, while transactionType, set in appendTransactionBegin, steers every later
 * transaction step.
 */
package com.oracle.server.ejb.container.codegen;

import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Generates the source code of a container wrapper method.
 */
public abstract class MethodGenerator implements CodeGenerator
{
    /**
     * Counter shared by every generator in the JVM; getNextID hands out 0, 1, 2 and so on, so each
     * generated role field name is distinct.
     */
    private static int m_currentID = 0;
    /**
     * Starts true, but the constructor immediately sets it to false, so a wrapper is declared
     * synchronized only after an explicit setSynchronized(true).
     */
    private boolean m_synced = true;

    /**
     * Descriptor that supplies the security roles, transaction settings, copy-by-value flag,
     * exclude list and implementation class names for the bean being wrapped.
     */
    protected ContainerEntityDescriptor ed;

    /**
     * Output buffer, created lazily with 4096 initial capacity by appendMethodBegin; every other
     * append method writes to it, so appendMethodBegin must run first.
     */
    protected ByteString source;

    /**
     * True for a local-interface wrapper; picks "Local" call, clone and exception variants, and
     * turns off copy-by-value cloning.
     */
    protected boolean local = false;

    /**
     * True when the wrapper lives in the home class; then the home is referenced as "this", and
     * startCall/endCall and bean registration are not emitted.
     */
    protected boolean home = false;

    /**
     * When set, getSource prints the generated text to standard output.
     */
    protected boolean debug = false;

    /**
     * Reflected bean method whose name, parameter types, return type and declared exceptions shape
     * the whole wrapper.
     */
    protected Method method;

    /**
     * Enclosing generator; its name prefixes the static role field, giving a qualified name such
     * as Container.__ROLE7.
     */
    protected CodeGenerator container;

    /**
     * Assigned in appendTransactionBegin; getIsUserTransactionExpression, appendTransactionEnd and
     * addCompleteGlobalTransaction all read it afterwards.
     */
    protected int transactionType;

    /**
     * Bare field name "__ROLE" plus the next ID, used when the static field is declared in the
     * generated class.
     */
    String trialCallersVarPart = null;

    /**
     * Qualified form of the trial name, offered to the compilation as a candidate caller variable.
     */
    String trialCallersVar = null;

    /**
     * Name the generated security check reads and lazily fills; null when no role check is
     * emitted.
     */
    String callersVar = null;

    /**
     * Role names allowed to call this method; null means no role check is emitted. It is filled in
     * by appendSecurityPrelim.
     */
    List allowedRoleNames;

    /**
     * Constructor
     * 
     * @param theContainer
     *            code generator to which the generated method belongs.
     */
    public MethodGenerator(ContainerEntityDescriptor theEd, Method theMet,
            CodeGenerator theContainer)
    {
        // Only stores its arguments; source stays null until appendMethodBegin, and the
        // synchronized flag is cleared here.
        ed = theEd;
        method = theMet;
        container = theContainer;
        setSynchronized(false);
    }

    /**
     * Must be set before generateCode, because nearly every append step tests this flag.
     */
    public void setLocal(boolean setLocal_p)
    {
        local = setLocal_p;
    }

    public boolean getLocal()
    {
        return local;
    }

    /**
     * Must be set before generateCode; it changes the home reference, exclude-list matching, role
     * lookup and whether per-bean call bookkeeping is emitted.
     */
    public void setHome(boolean setHome_p)
    {
        home = setHome_p;
    }
    
    public boolean getHome()
    {
        return home;
    }
    
    /**
     * Falls back to "no_name" when there is no reflected method. The other generation steps read
     * the method directly and would fail on null.
     */
    public String getName()
    {
        if (method != null)
            return method.getName();

        return "no_name";
    }

    /**
     * returns bytestring containing the source code that has been generated.
     */
    public ByteString getSource()
    {
        // Printing happens on every call while debug is on, not just once.
        if (debug)
        {
            System.out
                    .println("Source for concrete bean sub class" + "\n####\n"
                            + source + "\n#####\n");
        }
        return source;
    }

    /**
     * this should reset/cleanup the string that forms the output of generation
     */
    public void cleanSource()
    {
        // Empties the buffer but keeps the object, so the next appendMethodBegin reuses it instead
        // of allocating.
        if (source != null)
            source.reset();
    }

    // == unused setter/getter that throw exception.
    public void setHomeGenerator(CodeGenerator cg_p)
    {
        // Every member of this group delegates here, so any call ends in a RuntimeException.
        throwException();
    }

    public CodeGenerator getHomeGenerator()
    {
        throwException();
        return null;
    }

    public void setBeanGenerator(CodeGenerator cg_p)
    {
        throwException();
    }

    public CodeGenerator getBeanGenerator()
    {
        throwException();
        return null;
    }

    private void throwException()
    {
        throw new RuntimeException("Can not call this method on MethodGenerator ...");
    }

    /**
     * The order is required: each step opens or closes braces and declares variables that later
     * steps use, so reordering or skipping a step yields unbalanced or uncompilable source.
     */
    public void generateCode()
    {
        // step 1: appendMethodBegin
        appendMethodBegin();

        // step 2: do copy by value stuff required by spec ...
        appendArgumentCloning();

        // step 3: do SECURITY level checks...
        appendSecurityChecks();

        // step 4: begin transactions...
        appendTransactionBegin();

        // step 5: delegate to implementation method...
        appendDelegation();

        // step 6: end transactions...
        appendTransactionEnd();

        // step 7: method end
        appendMethodEnd();
        
        // step 8: supporting variables definitions (if any)
        appendSupportingVariables();
        
        // step 9: supporting methods definitions (if any)
        appendSupportingMethods();
    }

    /**
     * Overridden by subclasses; the default only emits a comment.
     */
    public void appendDelegation()
    {
        // Subclasses replace this with the real call. The text it emits must assign
        // methodException on failure, and response on success for non-void methods.
        source.append("\n// Nothing is done for delegation\n");
    }
    
    
    public void appendSupportingVariables() {
        // nothing to do... yet ;)
    }

    public void appendSupportingMethods() {
        // nothing to do... yet ;)
    }
    

    /**
     * Run after appendArgumentCloning, and depends on appendSecurityPrelim having set
     * allowedRoleNames and callersVar. Besides the role check, it declares methodException and
     * response and opens the run-as try block that appendMethodEnd closes.
     */
    protected void appendSecurityChecks()
    {
        if (allowedRoleNames != null)
        {
            // The emitted code resolves the callers object lazily on first invocation. For roles
            // [admin, user] the array literal becomes new String[] {"admin", "user"}.
            source.append("if(" + callersVar + " == null) " + callersVar
                    + " = " + getHomeReference() + ".getCallers("
                    + "new String[] {");

            Iterator itr = allowedRoleNames.iterator();
            boolean firstTime = true;

            while (itr.hasNext())
            {
                // The quote-and-comma logic puts a separator only between names, so a single role
                // yields {"admin"}.
                if (firstTime)
                    source.append("\"");
                else
                    source.append(", \"");

                firstTime = false;

                source.append(itr.next().toString());
                source.append("\"");
            }

            source.append("});\n");

            // The call passes only if the callers object implies everyone or the current user.
            // Otherwise a local AccessLocalException or the remote exception class is thrown, with
            // the user name in the message.
            source
                    .append("if(!"
                            + callersVar
                            + ".impliesAll() && !"
                            + callersVar
                            + ".impliesUser(thread.getUser(), null))\n"
                            + "throw new "
                            + (local ? "javax.ejb.AccessLocalException"
                                    : "com.dorbevel.server.rmi.OrionRemoteException")
                            + "(thread.getUser().getName() + \" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).\");\n");
        }
        
        /**
         * check that we are not dealing with a method in the exclude-list
         */
        List ms = ed.getEntityBeanDescriptor().getEJBPackage()
                .getExcludeListMethods();
        // The second argument to implies selects the view: 1 for a remote bean method, 2 for a
        // remote home method, 3 for a local bean method and 4 for a local home method. Any
        // positive result means the method is excluded.
        for (int i = 0; i < ms.size(); i++)
        {
            if (((MethodDescriptor) ms.get(i)).implies(ed.getBeanName(),
                    method, (local ? (home ? 4 : 3)
                            : (home ? 2 : 1))) > 0)
            {
                // Wrapping the throw in an always-true if keeps the statements emitted after it
                // reachable under Java rules, so the generated class still compiles.
                source.append("\nif ( 1 == 1 ) {\n");
                source.append("throw new javax.ejb.EJBException"
                        + "(\"Method in exclude-list\");\n");
                source.append("}");
            }
        }

        // These declarations sit outside the run-as try opened below, so they stay visible after
        // its finally in appendMethodEnd.
        source.append("\nThrowable methodException = null;\n\n");

        // response starts at the type's default value, for example 0 for int or null for objects,
        // so it is definitely assigned even if delegation fails.
        if (method.getReturnType() != Void.TYPE)
        {
            source.append(getResponseTypeName());
            source.append(" response = "
                    + ClassUtils.getDefaultValue(method.getReturnType()));
            source.append(";\n\n");
        }

        /**
         * implement run-as code (overrides the authenticated user of the
         * caller)
         */
        if (ed.getEntityBeanDescriptor().getSecurityIdentity() != null
                && ed.getEntityBeanDescriptor().getSecurityIdentity()
                        .getSpecifiedIdentity() != null)
        {
            // Saves the caller's user, swaps in the run-as user and marks the thread shielded. The
            // try opened here is closed by a finally in appendMethodEnd, which tests the same
            // condition; the two checks must stay identical or the braces will not match.
            source
                    .append("com.dorbevel.security.User previousUser = thread.getUser();\n"
                            + "\ncom.dorbevel.server.ThreadState.getCurrentState().user = "
                            + getHomeReference()
                            + ".getRunAsUser(previousUser, this);\n"
                            + "\n"
                            + "com.dorbevel.server.ThreadState.getCurrentState().shieldedUser = true;\n"
                            + "\n" + "try\n" + "{\n");
        }
        else
            source
                    .append("com.dorbevel.server.ThreadState.getCurrentState().shieldedUser = false;\n\n");
    }

    /**
     * Synchronized on the class, so concurrent generators never receive the same ID.
     */
    synchronized public static int getNextID()
    {
        return m_currentID++;
    }

    /**
     * The three class objects below are looked up on first use inside appendCopy and then reused
     * for identity comparison.
     */
    static Class dateClass;

    static Class sqlDateClass;

    static Class timestampClass;

    /**
     * Emits an assignment that replaces variable with a copy; pre is pasted in front, which lets
     * callers add a guarding if. Types that EJBUtils says need no cloning produce no text.
     */
    protected void appendCopy(ByteString source, Class type, String variable,
            String pre)
    {
        if (EJBUtils.shouldNotCloneTypeAs(type))
            return;

        // For java.util.Date and variable argument0 with an empty prefix, this emits: argument0 =
        // argument0 == null ? null : new java.util.Date(argument0.getTime()); The match is exact,
        // so subclasses fall through to the later branches.
        if ((dateClass == null ? (dateClass = classForName("java.util.Date"))
                : dateClass) == type)
        {
            source.append(pre + variable + " = " + variable
                    + " == null ? null : new java.util.Date(" + variable
                    + ".getTime());\n");
        }
        else if ((sqlDateClass == null ? (sqlDateClass = classForName("java.sql.Date"))
                : sqlDateClass) == type)
        {
            source.append(pre + variable + " = " + variable
                    + " == null ? null : new java.sql.Date(" + variable
                    + ".getTime());\n");
        }
        else if ((timestampClass == null ? (timestampClass = classForName("java.sql.Timestamp"))
                : timestampClass) == type)
        {
            source.append(pre + variable + " = " + variable
                    + " == null ? null : new java.sql.Timestamp(" + variable
                    + ".getTime());\n");
        }
        else
        {
            // Any other type is copied through EJBUtils.cloneObject, or cloneLocalObject for local
            // wrappers, with the result cast back to the declared type. Null stays null.
            source.append(pre + variable + " = " + variable + " == null ? null : ("
                    + ClassUtils.getSourceNotation(type, 0)
                    + ")EJBUtils.clone" + (local ? "Local" : "")
                    + "Object(" + variable + ", "
                    + getHomeReference() + ");\n");
        }
    }

    /**
     * Gives the return type in source form; it is used for the response declaration.
     */
    public String getResponseTypeName()
    {
        return ClassUtils.getSourceNotation(method.getReturnType(), 0);
    }

    /**
     * Source expression for the home object, used wherever generated code needs the transaction
     * manager, the callers, the run-as user or cloning context.
     */
    public String getHomeReference()
    {
        return home ? "this" : "this.getMyHome()";
    }

    /**
     * constructs a method call out of the current method being generated.
     */
    public void mkArgumentList(String _listNm)
    {
        // Emits one add call per parameter into the list named by _listNm. Primitives pass through
        // ClassUtils.convertFromPrimitive first, so an int argument0 is added in converted form
        // rather than as a raw value.
        String _clz = null;
        Class[] args = method.getParameterTypes();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].isPrimitive())
            {
                _clz = ClassUtils.getSourceNotation(args[i], 0);
                source.append(_listNm
                        + ".add("
                        + ClassUtils.convertFromPrimitive(_clz, "argument" + i)
                        + ");\n");
            }
            else
            {
                source.append(_listNm + ".add(" + "argument" + i + ");\n");
            }
        }
    }

    /**
     * Parameters are always named argument0, argument1 and so on, matching the names other steps
     * use. For (String, int) with types this emits "java.lang.String argument0, int argument1";
     * without types it emits " argument0, argument1".
     */
    public void appendParameters(boolean includeTypes)
    {
        Class[] args = method.getParameterTypes();

        for (int i = 0; i < args.length; i++)
        {
            if (i > 0)
                source.append(", ");

            if (includeTypes)
                source.append(ClassUtils.getSourceNotation(args[i], 0));

            source.append(" argument");
            source.append(i);
        }
    }

    public void appendMethodBegin()
    {
        // Only this step creates the buffer, so it must run before any other append method.
        if (source == null)
            source = new ByteString(4096);

        source.append("\n/*******************\n*** method  "
                + method.getName() + "\n"
                + "********************/\n");

        // Called before the method header because it may emit a static field, which has to sit in
        // the class body rather than inside the method.
        appendSecurityPrelim();

        source.append("\npublic " + (m_synced ? "synchronized " : ""));
        source.append(ClassUtils.getSourceNotation(method.getReturnType(),
                0));
        source.append(' ');
        source.append(getName());

        source.append('(');

        appendParameters(true);

        // The wrapper declares the same checked exceptions as the bean method, listed by class
        // name after "throws".
        Class[] exceptions = method.getExceptionTypes();
        if (exceptions.length > 0)
        {
            source.append(") throws ");
            for (int i = 0; i < exceptions.length; i++)
            {
                if (i > 0)
                {
                    source.append(", ");
                }
                source.append(exceptions[i].getName());
            }
        }
        else
        {
            source.append(")");
        }

        source.append("\n{\n");
        // Every later step refers to the generated local variable thread, so this line must come
        // first in the body.
        source.append("ThreadState thread = ThreadState.getCurrentState();\n");
        source
                .append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In the wrapper method  "
                        + method.getName() + "\");\n");
    }

    /**
     * Allow a method to be synchronized.
     */
    public void setSynchronized(boolean is_synced)
    {
        m_synced = is_synced;
    }

    /**
     * Cloning is emitted only for remote wrappers of copy-by-value beans. It runs before
     * appendTransactionBegin replaces thread.contextContainer, so the generated guard tests the
     * caller's container.
     */
    public void appendArgumentCloning()
    {
        boolean needsCopyByValue = ed.getEntityBeanDescriptor()
                .isCopyByValue() && !local;

        if (needsCopyByValue)
        {
            // The first pass only checks whether any parameter needs a copy; it avoids emitting an
            // empty if block when none does. appendCopy still skips the non-cloneable parameters
            // in the second pass.
            needsCopyByValue = false;
            Class[] args = method.getParameterTypes();

            // first check to see if we actually need to clone.
            for (int i = 0; i < args.length; i++)
            {
                Class type = args[i];
                if (EJBUtils.shouldNotCloneTypeAs(type))
                    continue;

                needsCopyByValue = true;
                break;
            }
            // if we need to clone...
            if (needsCopyByValue)
            {
                source.append("if(thread.contextContainer != null) { \n");

                for (int i = 0; i < args.length; i++)
                {
                    Class type = args[i];
                    appendCopy(source, type, "argument" + i, "");
                }

                source.append("}\n");
            }
        }
    }

    /**
     * Resolves the allowed roles. If the descriptor returns null, it uses a compilation-wide
     * default list holding "<<default>>", which is created once and shared. Only the exact
     * Collections.EMPTY_LIST instance turns role checks off; a different empty list still produces
     * a check.
     */
    private void appendSecurityPrelim()
    {
        allowedRoleNames = ed.getEntityBeanDescriptor().getSecurityRoles(
                method, home, local);

        if (allowedRoleNames == null)
        {
            if (ed.getEntityBeanDescriptor().getEJBPackage()
                    .getCompilation().getDefaultAllowedRoleNames() == null)
            {
                List names = new ArrayList();
                names.add("<<default>>");

                ed.getEntityBeanDescriptor().getEJBPackage()
                        .getCompilation().setDefaultAllowedRoleNames(names);
            }

            allowedRoleNames = ed.getEntityBeanDescriptor().getEJBPackage()
                    .getCompilation().getDefaultAllowedRoleNames();
        }
        else if (allowedRoleNames == Collections.EMPTY_LIST)
            allowedRoleNames = null;

        if (allowedRoleNames != null)
        {
            // Each method with a role check gets a fresh field name, such as __ROLE7 for ID 7.
            trialCallersVarPart = "__ROLE" + getNextID();

            trialCallersVar = container.getName() + "."
                    + trialCallersVarPart;

            callersVar = ed.getEntityBeanDescriptor().getEJBPackage()
                    .getCompilation().getCallerVariable(allowedRoleNames,
                            trialCallersVar);

            // The comparison is by identity: a new static field is declared only when the
            // compilation hands back the very trial string. Any other returned name is used
            // without being declared here.
            if (callersVar == trialCallersVar)
                source.append("static RuntimeSecurityRole "
                        + trialCallersVarPart + ";\n");
        }
    }

    /**
     * Must run before appendTransactionEnd and anything that reads transactionType. It opens the
     * retry loop, if needed, and always opens the try that appendTransactionEnd closes.
     */
    public void appendTransactionBegin()
    {
        EntityBeanDescriptor ebd = ed.getEntityBeanDescriptor();
        transactionType = ebd.getTransactionType(method, home, local);

        // The generated do-loop is opened for type 1, and for type 6 when retries are configured.
        // appendTransactionEnd tests the same condition to close it, so both must agree.
        if ((ebd.getMaxTXRetries() > 0 && transactionType == 6)
                || transactionType == 1)
        {
            source.append("int txRetries = 0;\n");
            source.append("boolean redoTX;\n");
            source
                    .append("do\n{\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In the while loop for redoTx \\n\");\nredoTX = false;\nmethodException = null;\n\n");
        }

        // Home wrappers skip per-bean call bookkeeping. For a call timeout of 5000 this emits
        // startCall(thread, 5000l, overrideReentrant), with startCallLocal for local wrappers.
        if (!home)
        {
            source.append("boolean overrideReentrant = false;\n");
            source.append("boolean isReentrantCall = startCall"
                    + (getLocal() ? "Local" : "") + "(thread, "
                    + ebd.getCallTimeout() + "l, overrideReentrant);\n");
            source.append("debug(\"calling startCall...DONE\");\n");
        }

        // The caller's context container is saved here and restored in appendTransactionEnd's
        // finally, which appendResponseConverters relies on later.
        source
                .append("com.dorbevel.server.ContextContainer previousContainer = thread.contextContainer;\n"
                        + "thread.contextContainer = "
                        + getHomeReference()
                        + ";\n"
                        + "\n");

        if (containerManagedTransactions())
        {
            source.append("ApplicationServerTransaction transaction = null;\n");
            source
                    .append("ApplicationServerTransaction suspendedTransaction = null;\n");
            source.append("boolean created = false;\n");
        }
        else
        {
            source.append("ApplicationServerTransaction savedTxn = null;\n");
        }

        source.append("try { \n");

        if (containerManagedTransactions())
        {
            // Type 2 suspends the caller's active transaction and runs
            // without one.
            if (transactionType == 2)
            {
                // An active caller transaction is suspended through the transaction manager. An
                // inactive one is just moved into suspendedTransaction, so appendTransactionEnd
                // can put it back without a resume.
                String _home = (home ? "this" : "this.getMyHome()");

                source.append("try { \n"
                        + "if (thread.transaction != null && "
                        + "thread.transaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE)\n"
                        + "suspendedTransaction = (ApplicationServerTransaction)" + _home
                        + ".getTransactionManager().suspend();\n" + "else {\n"
                        + "suspendedTransaction = thread.transaction;\n"
                        + "thread.transaction = null;\n" + "}\n"
                        + "} catch (javax.transaction.SystemException e) { \n"
                        + "methodException = new "
                        + (local ? "javax.ejb.EJBException"
                                : "com.dorbevel.server.rmi.OrionRemoteException")
                        + "(\"Error suspending transaction\", e);\n" + "}\n"
                        + "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\" transaction suspended\");\n");

                source.append( "thread.transaction = null;\n");

                //
                // Now the suspend transaction is in the
                // 'suspendedTransaction' variable.
                //
            }
            else if (transactionType == 1)
            {
                // A transaction is created only when the thread has none, and created records that
                // this call owns it. On failure the stored exception triggers break, which leaves
                // the do-loop; Java still runs the generated finally first.
                source
                        .append("if(thread.transaction == null)\n{\n"
                                + "try\n" + "{\n" + "thread.transaction = ");

                if (home)
                    source.append("this");
                else
                    source.append("this.getMyHome()");

                source
                        .append(".getTransactionManager().createTransaction(thread);\n"
                                + "created = true;\n"
                                + "}\n"
                                + "catch(javax.transaction.SystemException e)\n"
                                + "{\n" + "methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error creating transaction\", e);\n"
                                + "}\n"
                                + "catch(javax.transaction.NotSupportedException e)\n"
                                + "{\n" + "methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error creating transaction\", e);\n"
                                + "}\n" + "}\n" + "\n"
                                + "if(methodException != null) break;\n"
                                + "transaction = thread.transaction;\n"
                                + "\n");

                if (!home)
                    appendRegisterTransaction();
            }
            else if (transactionType == 3)
            {
                // The thread must already carry a transaction; if it does not, an exception is
                // thrown at once, local or remote as chosen below.
                source.append("transaction = thread.transaction;\n");
                if (local)
                    source
                            .append("if(transaction == null) com.dorbevel.server.ejb.EJBUtils.throwTransactionRequiredLocalException();\n");
                else
                    source
                            .append("if(transaction == null)  throw new javax.transaction.TransactionRequiredException();\n");

                if (!home)
                    appendRegisterTransaction();
            }
            else if (transactionType == 4)
            {
                // Whatever transaction the thread carries, possibly none, is used as is.
                source.append("transaction = thread.transaction;\n");
                if (!home)
                    appendRegisterTransaction();
            }
            else if (transactionType == 6)
            {
                // Any active caller transaction is suspended, and a new one is always created and
                // installed on the thread. appendTransactionEnd completes it and resumes the
                // suspended one.
                String _home = (home ? "this" : "this.getMyHome()");

                source.append("try { \n"
                                + "   if (thread.transaction != null && "
                                + "thread.transaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE)\n"
                                + "   suspendedTransaction = (ApplicationServerTransaction)"+ _home+ ".getTransactionManager().suspend();\n"
                                + "} catch (javax.transaction.SystemException e) { \n"
                                + "     methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error suspending transaction\", e);\n"
                                + "}\n" + "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\" transaction suspended\");\n");

                source.append("transaction = null;\n");
                         source.append("try {\n    transaction = "+ getHomeReference() +".getTransactionManager().createTransaction(thread);\n"
                                + "    created = true;\n"
                                + "}\n"
                                + "catch(javax.transaction.SystemException e) {\n"
                                + "    methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error creating transaction\", e);\n"
                                + "}\n"
                                + "catch(javax.transaction.NotSupportedException e) {\n"
                                + "    methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error creating transaction\", e);\n"
                                + "}\n\n");

                source.append( "thread.transaction = transaction;\n");

                if (!home)
                    appendRegisterTransaction();
            }

            // special checks for methods run under 'never' tx-attribute
            if (transactionType == 5)
            {
                // Calls arriving with any transaction on the thread are rejected with an
                // exception.
                source.append("if(thread.transaction != null)\n"
                                + "\tthrow new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"EntityBean method with attribute 'Never' set as TransactionLevel invoked in a global transaction-context\");\n");
            }
        }
    }

    /**
     * Besides rethrowing, this closes the run-as try and the method body. It must follow
     * appendTransactionEnd, whose finally restores the context container that the response copy
     * tests.
     */
    public void appendMethodEnd()
    {
        source
                .append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"methodException=\" + methodException);\n");

        Class[] exceptions = method.getExceptionTypes();

        // The stored Throwable is rethrown as the first declared exception it matches, else as
        // RuntimeException, else cast to Error. This relies on delegation storing nothing outside
        // those three groups.
        source.append("if(methodException != null)\n{\n");
        for (int i = 0; i < exceptions.length; i++)
            source.append("if(methodException instanceof "
                            + exceptions[i].getName()
                            + ")\n{\n"
                            + "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing methodException as "
                            + exceptions[i].getName()
                            + "\");\n"
                            + "throw ("
                            + exceptions[i].getName()
                            + ")methodException;\n"
                            + "}\n");

        source
                .append("if(methodException instanceof RuntimeException)\n{\n"
                        + "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug"
                        + "(\"throwing methodException as RuntimeException\");\n"
                        + "\tthrow (RuntimeException)methodException;\n"
                        + "}\n"
                        + "else\n"
                        + "{\n"
                        + "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing methodException as Error\");\n"
                        + "\tthrow (Error)methodException;\n"
                        + "}\n" + "}\n");

        EntityBeanDescriptor ebd = ed.getEntityBeanDescriptor();

        if (ebd.getSecurityIdentity() != null
                && ebd.getSecurityIdentity().getSpecifiedIdentity() != null)
        {
            // Restores the caller's user on every exit from the run-as block; the condition
            // mirrors the one in appendSecurityChecks.
            source.append("}\nfinally\n"
                    + "{\ncom.dorbevel.server.ThreadState.getCurrentState().user = previousUser;\n"
                    + "}\n" + "\n");
        }

        // Void methods get no return statement and no response conversion.
        if (method.getReturnType() != Void.TYPE)
        {
            appendResponseConverters();

            source.append("\n");

            // allow for override
            appendReturnResponse();
        }

        source.append("\n}\n");
    }

    /**
     * Overridable so subclasses can return something other than the plain response variable.
     */
    protected void appendReturnResponse()
    {
        source.append("return response;\n");
    }

    /**
     * Copies the result only for remote wrappers of copy-by-value beans. Because the container was
     * already restored, the prefix emitted below means the copy happens only when the caller had a
     * context container.
     */
    public void appendResponseConverters()
    {
        EntityBeanDescriptor ejbDescriptor = ed
                .getEntityBeanDescriptor();

        if (ejbDescriptor.isCopyByValue() && !getLocal())
        {
            Class type = method.getReturnType();

            if (!EJBUtils.shouldNotCloneTypeAs(type))
                appendCopy(source, type, "response",
                        "if(thread.contextContainer != null)\n");
        }
    }

    /**
     * allow transaction to be overridden
     */
    public boolean containerManagedTransactions()
    {
        // Overridable; when it returns false, all suspend, create, register and complete code is
        // skipped and only savedTxn is declared.
        return true;
    }

    /**
     * Hook for subclasses; returns no source by default.
     */
    public String getRegisterTransactionSource()
    {
        // Returns the empty string here; nothing in this class calls it.
        return "";
    }

    /**
     * Returns the source expression telling whether the transaction was not
     * started by this call.
     */
    public String getIsUserTransactionExpression()
    {
        // Produces the generated expression that tells whether the transaction came from outside
        // this call. For type 1 it is "!created", so it is true exactly when the caller supplied
        // the transaction. Any type other than 1 to 6 throws InternalError.
        switch (transactionType)
        {
        case 2:
        case 5:
        case 6:
            return "false";
        case 3:
            return "true";
        case 1:
            return "!created";
        case 4:
            return "thread.transaction != null";
        // should be no other types.
        default:
            throw new InternalError("Unknown transaction type: "
                    + transactionType);
        }
    }

    /**
     * Closes the try opened in appendTransactionBegin with a finally block. That finally completes
     * or resumes transactions, restores the context container, ends the call and, where one was
     * opened, closes the retry loop.
     */
    public void appendTransactionEnd()
    {
        EntityBeanDescriptor ebd = ed.getEntityBeanDescriptor();

        source.append("} finally { \n");

        if (containerManagedTransactions())
        {
            //
            // Resume any suspended transaction and complete a transaction
            // created by this call
            //
            if (transactionType == 2)
            {
                String _home = (home ? "this" : "this.getMyHome()");

                // Mirrors the suspend in appendTransactionBegin: an active transaction is resumed
                // through the manager; otherwise the saved one is put back on the thread directly.
                source
                        .append("try { \n"
                                + "if(suspendedTransaction != null && suspendedTransaction.getStatus() == javax.transaction.Status.STATUS_ACTIVE)\n"
                                + "\t " + _home
                                + ".getTransactionManager().resume((Transaction)suspendedTransaction);\n"
                                + "else {\n"
                                + "thread.transaction = suspendedTransaction;\n"
                                + "suspendedTransaction = null;\n"
                                + "}\n"
                                + "} catch (javax.transaction.SystemException e) { \n"
                                + "methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error resuming transaction\", e);\n"
                                + "} catch (javax.transaction.InvalidTransactionException e) { \n"
                                + "methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error resuming transaction\", e);\n"
                                + "}\n");

            }
            else if (transactionType == 1)
            {
                //
                // If this is the transaction that was created, must complete
                // it, if not this will be taken care of by the code that had
                // created the transaction on the way out
                //
                m_sourceAppendCreatedBlock();
            }
            else if (transactionType == 3)
            {
                // Do nothing .. were required to have tx set, were not allowed
                // to create.
                //
                // Nothing needed if not the owner
                //
            }
            else if (transactionType == 6)
            {
                String _home = (home ? "this" : "this.getMyHome()");

                // Only a transaction this call created is completed. The "}\n{\n" closes that if
                // and opens a plain block holding the resume.
                source.append("if(created)\n{\n");
                addCompleteGlobalTransaction();
                source.append("}\n{\n");
                source
                        .append("try { \n"
                                + "if(suspendedTransaction != null)\n"
                                + "\t " + _home
                                + ".getTransactionManager().resume((Transaction)suspendedTransaction);\n"
                                + "else\n" + "thread.transaction = null;\n"
                                + "} catch (javax.transaction.SystemException e) { \n"
                                + "methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error resuming transaction\", e);\n"
                                + "} catch (javax.transaction.InvalidTransactionException e) { \n"
                                + "methodException = new "
                                + (getLocal() ? "javax.ejb.EJBException"
                                        : "com.dorbevel.server.rmi.OrionRemoteException")
                                + "(\"Error resuming transaction\", e);\n"
                                + "}\n");

                source.append("}\n");
            }
            else if (transactionType == 5)
            {
                // Do nothing
            }
        }

        // Runs inside the finally, so the caller's container is restored even when the body threw.
        source.append("thread.contextContainer = previousContainer;\n");

        if (!home)
            source.append("endCall" + (getLocal() ? "Local" : "")
                    + "(isReentrantCall);\n");

        source.append("}\n");

        // Same condition as in appendTransactionBegin, so the do opened there gets its
        // while(redoTX) here.
        if ((ebd.getMaxTXRetries() > 0 && transactionType == 6)
                || transactionType == 1)
        {
            source.append("}\n");

            source.append("while(redoTX);\n\n");
        }

    }

    /**
     * Emits completion guarded by created, so a transaction inherited from the caller is left for
     * its owner to finish.
     */
    private void m_sourceAppendCreatedBlock()
    {
        source.append("if(created)\n{\n");
        addCompleteGlobalTransaction();
        source.append("}\n");
    }

    /**
     * Enlists the wrapper in the thread's transaction, when there is one. A RollbackException
     * becomes methodException through EJBUtils.getUserException or getLocalUserException, passing
     * the type-dependent expression. Because that expression reads transactionType, this may only
     * be called after it is set.
     */
    public void appendRegisterTransaction()
    {
        source
                .append("if(thread.transaction != null) { \n   try { \n"
                        + "       thread.transaction.registerBean(this);\n"
                        + "   }\n"
                        + "   catch(javax.transaction.RollbackException e) {\n"
                        + "       methodException = EJBUtils.get"
                        + (local ? "Local" : "") + "UserException(e, "
                        + getIsUserTransactionExpression() + ");\n" + "   }\n"
                        + "}\n");
    }

    /**
     * Emits code that ends the thread's transaction and turns a rollback or failure into
     * methodException. When retries are configured, it also sets redoTX so the surrounding do-loop
     * runs again.
     */
    public void addCompleteGlobalTransaction()
    {
        EntityBeanDescriptor ebd = ed.getEntityBeanDescriptor();

        source
                .append("try\n"
                        + "{\n"
                        + "ApplicationServerTransaction endTransaction = thread.transaction;\n"
                        + "if(endTransaction != null)\n" + "{\n"
                        + "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Calling transaction.end()\");\n"
                        + "endTransaction.end();\n");

        source.append("if(endTransaction.getRollbackMessage() != null)\n");
        source
                .append("{\ndebug(\"getRollbackMessage() != null\");\n");

        // txRetries is post-incremented before the compare. With a maximum of 2 the test passes
        // for 0 and 1, giving two retries and three attempts in all. methodException is still set,
        // and the next loop pass resets it.
        if (ebd.getMaxTXRetries() > 0)
            source.append("if(txRetries++ < "
                    + ebd.getMaxTXRetries()
                    + ")\n"
                    + "{\n"
                    + "debug(\"IN getRollbackMessage != null:: setting redoTx to TRUE\");\n"
                    + "redoTX = true;\n}\n" + "else\n"
                    + "debug(\"IN getRollbackMessage != null:: txRetries GT descriptor.getMaxTXRetries()\");\n");

        // A missing transaction at this point means something other than this wrapper ended it,
        // and that is reported as an exception.
        source
                .append("methodException = new "
                        + (getLocal() ? "javax.ejb.EJBException"
                                : "com.dorbevel.server.rmi.OrionRemoteException")
                        + "(\"Transaction was rolled back: \" + endTransaction.getRollbackMessage(), com.dorbevel.server.ejb.EJBUtils.makeException(endTransaction.getFirstThrowable()));\n"
                        + "}\n" + "}\n" + "else\n" + "{\n"
                        + "methodException = new "
                        + (getLocal() ? "javax.ejb.EJBException"
                                : "com.dorbevel.server.rmi.OrionRemoteException")
                        + "(\"User interference with CMP transaction (illegal termination of transaction)\");\n"
                        + "methodException.printStackTrace();\n");

        if (ebd.getMaxTXRetries() > 0)
            source.append("if(txRetries++ < " + ebd.getMaxTXRetries()
                    + ") redoTX = true;\n");

        source.append("}\n}\ncatch(Exception e)\n{\n");

        // Home wrappers log through themselves; bean wrappers log through their home.
        if (home)
            source.append("log(e);\n");
        else
            source.append("getMyHome().log(e);\n");

        source.append("methodException = new "
                + (getLocal() ? "javax.ejb.EJBException"
                        : "com.dorbevel.server.rmi.OrionRemoteException")
                + "(\"Transaction was rolled back: \" + e);\n");

        if (ebd.getMaxTXRetries() > 0)
        {
            source.append("if(txRetries++ < " + ebd.getMaxTXRetries()
                    + ")\n" + "{\n");

            // With a configured wait, the emitted code sleeps that many milliseconds before asking
            // for a retry. If the sleep is interrupted, redoTX is not set, so no retry happens.
            if (ebd.getTXRetryWait() > 0)
            {
                long txRetryWait = ebd.getTXRetryWait();

                source
                        .append("try\n"
                                + "{\n"
                                + "Thread.sleep("
                                + txRetryWait
                                + ");\n"
                                + "redoTX = true;\n"
                                + "}\n"
                                + "catch(InterruptedException ie)\n"
                                + "{\n"
                                + "}\n");
            }
            else
                source.append("redoTX = true;\n");

            source.append("}\n");
        }

        source.append("}\nfinally\n{\n");
        // Only type 1 clears the thread's transaction here; type 6 has it reset or replaced by its
        // own resume step.
        if (transactionType == 1)
            source.append("thread.transaction = null;\n");
        source.append("}\n\n");
    }
    
    /**
     * append code for calling a business/home method through the delegating class
     * @param isHome true if a home method is being called
     */
    protected void appendBusinessMethodDelegation(boolean isHome) {
        // Emits a call bracketed by pm.startCall and pm.endCall. Failures from the call are handed
        // to endCall through methodException, and an outer try catches anything thrown by the
        // bracketing itself.
        source.append("try {\n");
        source.append("Object pmCookie = null;\n");
        source.append("// note that PM will take care of this.object == null.\n");
        if (isHome) {
            source.append("WrapperObject _wo = this.createWrapper();\n");
            source.append("pmCookie = pm.startCall(PersistenceManager.HOME_METHOD, _wo);\n");
        } else {
            source.append("pmCookie = pm.startCall(PersistenceManager.BUSINESS_METHOD, this);\n");
        }
        source.append("try {\n");
        if (method.getReturnType() != Void.TYPE) {
            source.append("response = ");
        }
        String methodInvokedNm = null;
        if (isHome) {
            if (local) {
                // Home calls go through a wrapper created per call and cast to the local or remote
                // implementation class. The emitted text is then ((Impl)_wo).object.<method>(...).
                source.append("((" + ed.getLocalImplClassName() + ")" + "_wo).");
            } else {
                source.append("((" + ed.getRemoteImplClassName() + ")" + "_wo).");
            }
            // Home methods map to the ejbHome form with the first letter capitalised, so total
            // becomes ejbHomeTotal.
            methodInvokedNm = "ejbHome" + Character.toUpperCase(getName().charAt(0)) + getName().substring(1);
        } else {
            methodInvokedNm = getName();
        }
        source.append("object." + methodInvokedNm + "(");
        appendParameters(false);
        source.append(");\n");
        source.append("} catch (Throwable t) {\n");
        source.append("// should better log this Throwable\n");
        source.append("methodException = t;\n");
        source.append("}\n");
        if (isHome) {
            source.append("pm.endCall(PersistenceManager.HOME_METHOD, pmCookie, _wo, methodException);\n");
        } else {
            source.append("pm.endCall(PersistenceManager.BUSINESS_METHOD, pmCookie, this, methodException);\n");
        }
        source.append("} catch (Throwable t) {\n");
        source.append("// should better log this Throwable\n");
        source.append("methodException = t;\n");
        source.append("}\n");
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so static field
     * initialisation in appendCopy needs no throws clause.
     */
    static Class classForName(String className)
    {
        try
        {
            return java.lang.Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
