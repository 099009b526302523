/*
 * Defines what a persistence manager implements for entity beans. Deployment hooks take an
 * EntityDescriptor and either prepare state or write generated text to a PrintWriter. Runtime
 * hooks bracket calls, create and remove beans, and run finders. startCall returns an Object, and
 * endCall takes a call type, that Object as a cookie, the wrapper and a Throwable.
 */
package com.oracle.server.ejb.persistence.pm;

import com.oracle.server.ejb.persistence.container.WrapperObject;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface PersistenceManager
{
    // These constants are for the startCall() method

    public static final int CREATE_METHOD = 1;
    /**
     * The three call types are distinct ints, 1 to 3, passed as callType.
     */
    public static final int BUSINESS_METHOD = 2;
    public static final int HOME_METHOD = 3;

    // This constant is for getting the present implementation of the native PM

    public static final String OC4J_NATIVE_PM = "oc4j";

    // Code gen related

    public void getPMDescriptorContents(EntityDescriptor ed, PrintWriter writer);

    /**
     * preInit and postInit both take the same descriptor, with code generation and undeploy
     * handled between and beside them.
     */
    public void preInit(EntityDescriptor ed);

    public void generateBeanSubclass(EntityDescriptor ed, PrintWriter pw);

    public void undeploy(EntityDescriptor ed);

    public void postInit(EntityDescriptor ed);

    // Shutdown

    public void shutdown(int mode);

    // Runtime related

    public Object startCall(int callType, WrapperObject obj);

    /**
     * The err parameter lets endCall learn whether the bracketed call threw.
     */
    public void endCall(int callType, Object cookie, WrapperObject obj, Throwable err);

    public void createBean(WrapperObject obj, Object key) throws CreateException;

    public void removeBean(WrapperObject obj) throws RemoveException;

    /**
     * A single-valued finder yields one WrapperObject, while the multi-valued finder returns a
     * Collection. Arguments arrive as a List in the finder's parameter order, along with the
     * remote flag used elsewhere.
     */
    public WrapperObject findSingleValuedBean(Method finder, List argValues, boolean remote)
            throws FinderException;

    public Collection findMultiValuedBean(Method finder, List argValues, boolean remote)
            throws FinderException;
}
